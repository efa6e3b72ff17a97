// Stand-in for the platform's application of a user of the web GUI
// com.cyteto.v20.application.WebBasedApplication (host program not in this repository). The GUI is
// not rebuilt: it is the application of one client as the background one is. A servlet's application
// keeps its user's session: login through the host's AccessManager and PasswordManager, the session
// it is registered in, the files it offers for download and the rewriting of its URLs.
package com.cyteto.v20.application;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.datastore.DatastoreException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebBasedApplication extends Application implements com.cyteto.v20.gui.cgi.html.URLRewriter,
   com.cyteto.v20.gui.cgi.ServletApplication {

   /** The session attribute the application of a session is kept under. */
   private static final String SESSION_KEY = "bsm.application";

   private GuiLevel guiLevel;

   private String servletURL;

   private String remoteAddress;

   private HttpServletResponse rewriter;

   private User user;

   private boolean loggedIn;

   public WebBasedApplication() {
   }

   protected WebBasedApplication( String clientId ) {
      super( clientId );
   }

   /** The application of a user the host has signed in (e.g. a session of the web GUI). */
   protected WebBasedApplication( User user ) {
      super( user.getClientId() );
      this.user = user;
      this.loggedIn = true;
   }

   /**
    * The application of a servlet's user: shown in that GUI generation, at the URL of the request.
    */
   protected WebBasedApplication( GuiLevel guiLevel, HttpServletRequest request ) {
      this.guiLevel = guiLevel;
      this.servletURL = request.getRequestURI();
      this.browserInfo = new com.cyteto.v20.gui.cgi.BrowserInfo( request );
   }

   private com.cyteto.v20.gui.cgi.BrowserInfo browserInfo;

   /** What the request that made the application tells of the user's browser (nothing known without one). */
   public com.cyteto.v20.gui.cgi.BrowserInfo getBrowserInfo() {
      return browserInfo != null ? browserInfo : new com.cyteto.v20.gui.cgi.BrowserInfo( null );
   }

   /**
    * The application registered in the request's session (see registerInSession); null without one.
    * The stand-in keeps one web application per session, whichever type of servlet asks.
    */
   public static WebBasedApplication getInstance( HttpServletRequest request, WebApplicationType type ) {
      HttpSession session = request.getSession( false );
      return session == null ? null : (WebBasedApplication) session.getAttribute( SESSION_KEY );
   }

   /** Keeps this application in the session, so that the session's next requests find it. */
   public void registerInSession( HttpSession session ) {
      session.setAttribute( SESSION_KEY, this );
   }

   /** Ends the session: its application is logged out and dropped, the session invalidated. */
   public static void clearSession( HttpSession session, HttpServletResponse response ) {
      WebBasedApplication application = (WebBasedApplication) session.getAttribute( SESSION_KEY );
      if( application != null ) {
         application.loggedIn = false;
         application.user = null;
         session.removeAttribute( SESSION_KEY );
      }
      session.invalidate();
   }

   /**
    * Signs the user of the client in when the password is the user's (host's PasswordManager);
    * false, and nobody signed in, otherwise.
    */
   public boolean login( String login, String password, String clientId, GuiRuntime guiRuntime ) {
      PasswordManager passwordManager = getComponentOfType( PasswordManager.class );
      User found = login == null ? null
         : getAccessManager().findUserByLogin( login, clientId, PasswordManager.isLoginCaseSensitive() );
      if( found == null || passwordManager == null || !passwordManager.passwordOK( found, password ) ) {
         return false;
      }
      found.setIsLoggedIn( true );
      try {
         getAccessManager().update( found );
      } catch( DatastoreException ex ) {
         logError( "User could not be marked as logged-in!\n" + ex.getMessage() );
      }
      user = found;
      loggedIn = true;
      return true;
   }

   public boolean isLoggedIn() {
      return loggedIn;
   }

   @Override
   public User getUser() {
      return user;
   }

   /** The client of the user signed in, else the application's. */
   @Override
   public String getClientId() {
      return user == null ? super.getClientId() : user.getClientId();
   }

   /**
    * A signed-in user's application creates the application repository's components (where a
    * server runs) for that user; before the login it has none of its own.
    */
   @Override
   protected java.util.Collection<Class<? extends com.cyteto.v20.application.components.Component>> getRegisteredClasses() {
      Server server = Server.getServer();
      return user == null || server == null
         ? java.util.Collections.<Class<? extends com.cyteto.v20.application.components.Component>>emptyList()
         : server.getApplicationComponentClasses();
   }

   /** A user's web application finds the server's components (where a server runs). */
   @Override
   protected Application getParent() {
      return Server.getServer();
   }

   /**
    * The platform's licence check. The licence of the platform is not available here, so the
    * stand-in always refuses it.
    */
   public boolean isValid() {
      return false;
   }

   public GuiLevel getGuiLevel() {
      return guiLevel;
   }

   /** The URL path of the servlet that shows this application. */
   public String getServletURL() {
      return servletURL;
   }

   public void setRemoteAddress( String remoteAddress ) {
      this.remoteAddress = remoteAddress;
   }

   private final com.cyteto.v20.gui.cgi.GuiHistoryManager guiHistoryManager = new com.cyteto.v20.gui.cgi.GuiHistoryManager();

   private final com.cyteto.v20.gui.cgi.Desktop desktop = new com.cyteto.v20.gui.cgi.Desktop();

   /** The views the user has open. */
   public com.cyteto.v20.gui.cgi.GuiHistoryManager getGuiHistoryManager() {
      return guiHistoryManager;
   }

   /** How the views are laid out for the user. */
   public com.cyteto.v20.gui.cgi.Desktop getDesktop() {
      return desktop;
   }

   /** The response of the request being handled: it rewrites the URLs (null: none). */
   public void setRewriter( HttpServletResponse response ) {
      this.rewriter = response;
   }

   /** The URL with the session added where the response of the current request needs it. */
   public String rewrite( String html ) {
      return rewriter == null ? html : rewriter.encodeURL( html );
   }

}
