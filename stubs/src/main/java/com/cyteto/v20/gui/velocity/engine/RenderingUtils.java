// Stand-in for com.cyteto.v20.gui.velocity.engine.RenderingUtils of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.velocity.engine;

public class RenderingUtils {

   public RenderingUtils() {
   }

   /** Utilities for the templates rendered for the application. */
   public RenderingUtils( com.cyteto.v20.application.Application application ) {
   }

}
