// Stand-in for the platform's application of a user of the web GUI
// com.cyteto.v20.application.WebBasedApplication (host program not in this repository). The GUI is
// not rebuilt: it is the application of one client as the background one is.
package com.cyteto.v20.application;

public class WebBasedApplication extends Application implements com.cyteto.v20.gui.cgi.html.URLRewriter {

   public WebBasedApplication() {
   }

   protected WebBasedApplication( String clientId ) {
      super( clientId );
   }

   /** The stand-in GUI keeps no session in its URLs, so they stay as they are. */
   public String rewrite( String html ) {
      return html;
   }

}
