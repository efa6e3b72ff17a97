// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.workqueue.WorkQueueView (the renderer is
// not rebuilt here): a view working through the documents of a queue level by level. Holds only the
// members the project calls.
package com.cyteto.v20.gui.layouts.workqueue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;

public class WorkQueueView extends View {

   private final WorkQueueConfig config;

   public WorkQueueView( Application application, WorkQueueConfig config ) {
      super( application );
      this.config = config;
      setCaption( config.getDisplayName() );
   }

   public WorkQueueConfig getConfig() {
      return config;
   }

}
