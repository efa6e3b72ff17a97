// Stand-in for the platform's application of a user of the web GUI
// com.cyteto.v20.application.WebBasedApplication (host program not in this repository). The GUI is
// not rebuilt: it is the application of one client as the background one is.
package com.cyteto.v20.application;

public class WebBasedApplication extends Application {

   public WebBasedApplication() {
   }

   protected WebBasedApplication( String clientId ) {
      super( clientId );
   }

}
