// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.BrowserInfo (the renderer is not rebuilt here):
// what the web GUI knows of the user's browser from its user agent. Holds only the members the project
// calls.
package com.cyteto.v20.gui.cgi;

import javax.servlet.http.HttpServletRequest;

public class BrowserInfo {

   /** Browser classes. */
   public static final byte DESKTOP = 0;
   public static final byte MOBILE = 1;

   private final String userAgent;

   public BrowserInfo( HttpServletRequest request ) {
      String agent = request == null ? null : request.getHeader( "User-Agent" );
      this.userAgent = agent == null ? "" : agent;
   }

   public byte getBrowserClass() {
      String agent = userAgent.toLowerCase();
      return agent.contains( "mobile" ) || agent.contains( "android" ) || agent.contains( "iphone" ) ? MOBILE : DESKTOP;
   }

   public boolean getIE6() {
      return userAgent.contains( "MSIE 6." );
   }

}
