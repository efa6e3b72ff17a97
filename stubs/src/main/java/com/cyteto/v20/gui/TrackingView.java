// Stand-in for com.cyteto.v20.gui.TrackingView of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;

/**
 * A view that shows and saves the rows its config gives.
 */
public class TrackingView extends com.cyteto.v20.gui.View {

   private TrackingViewConfig config;

   public TrackingView() {
   }

   public TrackingView( Application application, TrackingViewConfig config ) {
      super( application );
      this.config = config;
   }

}
