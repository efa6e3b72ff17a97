package de.norvovex.gui.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.workflow.ballot.BallotManager;

import com.cyteto.v20.application.Server;

import de.norvovex.builder.ProjectileRunner;
import de.norvovex.gui.mobile.views.DocumentView;
import de.norvovex.gui.mobile.views.IntroView;
import de.norvovex.gui.mobile.views.LoginView;
import de.norvovex.projectile.Projectile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mobile GUI behind the servlet's licence check: an employee logs in and its views are rendered
 * through the view manager from the templates shipped with the application.
 */
class MServletApplicationTest {

   private final Map<String, String> parameters = new HashMap<>();
   private final Map<String, Object> sessionAttributes = new HashMap<>();
   private final boolean[] invalidated = { false };
   private StringWriter written;

   private HttpServletRequest request;
   private HttpServletResponse response;
   private MServletApplication application;

   @BeforeEach
   void setUp() {
      HttpSession session = (HttpSession) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { HttpSession.class }, ( proxy, method, args ) -> {
               switch ( method.getName() ) {
                  case "getAttribute": return sessionAttributes.get( args[0] );
                  case "setAttribute": sessionAttributes.put( (String) args[0], args[1] ); return null;
                  case "removeAttribute": sessionAttributes.remove( args[0] ); return null;
                  case "invalidate": invalidated[0] = true; return null;
                  default: return null;
               }
            } );
      request = (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> {
               switch ( method.getName() ) {
                  case "getParameter": return parameters.get( args[0] );
                  case "getParameterNames": return Collections.enumeration( parameters.keySet() );
                  case "getSession": return session;
                  case "getRequestURI": return "/projectile/mobile";
                  case "getRequestURL": return new StringBuffer( "http://localhost/projectile/mobile" );
                  case "getRemoteAddr": return "127.0.0.1";
                  case "getContentLengthLong": return 0L;
                  default: return null;
               }
            } );
      response = (HttpServletResponse) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, ( proxy, method, args ) -> {
               switch ( method.getName() ) {
                  case "getWriter": written = new StringWriter(); return new PrintWriter( written );
                  case "encodeURL": return args[0];
                  default: return null;
               }
            } );

      application = new MServletApplication( request, response );
      // the host's components the login and the views ask for
      PasswordManager passwordManager = new PasswordManager();
      application.addComponent( passwordManager );
      application.addComponent( new ClientManager() );
      application.addComponent( new BallotManager( application ) );
      application.addComponent( DelegationManager.getInstance() );

      User user = new User( 8101, "0", "mara" );
      AccessManager.getInstance().addUser( user );
      assertTrue( passwordManager.setPassword( user, "Secret-2026", null ) );
   }

   @Test
   void employeeLogsInAndSeesTheMenuThenLogsOut() {
      // the login page, as the servlet shows it before anyone is logged in
      assertFalse( application.isLoggedIn() );
      new LoginView( application, false ).show( response );
      String login = written.toString();
      assertTrue( login.contains( "name=\"login\"" ), login );
      assertTrue( login.contains( "name=\"dologin\"" ), login );
      assertTrue( login.contains( "<option value=\"0\">Default</option>" ), login );

      // a wrong password: nobody is logged in, the page tells so
      assertFalse( application.login( "mara", "wrong", "0", null ) );
      assertFalse( application.login( "nobody", "Secret-2026", "0", null ) );
      assertFalse( application.isLoggedIn() );
      new LoginView( application, true ).show( response );
      assertTrue( written.toString().contains( "Wrong password, please try again" ), written.toString() );

      // the right one: the employee works in the session
      assertTrue( application.login( "mara", "Secret-2026", "0", null ) );
      application.registerInSession( request.getSession() );
      assertTrue( application.isLoggedIn() );
      assertEquals( "mara", application.getUser().getName() );
      assertSame( application, com.cyteto.v20.application.WebBasedApplication.getInstance( request,
            com.cyteto.v20.application.WebApplicationType.MOBILE ) );

      // the start menu through the view manager, its entries offered as commands
      MViewManager views = application.getMViewManager();
      views.setDefault( new IntroView( application ) );
      views.show( null, request, response );
      String menu = written.toString();
      assertSame( views.getDefault(), views.getCurrent() );
      assertTrue( menu.contains( ">Searching</button>" ), menu );
      assertTrue( menu.contains( "value=\"timetracker\"" ), menu );
      assertTrue( menu.contains( "value=\"absence\"" ), menu );
      // no open ballots: shown, but not offered as a command
      assertFalse( menu.contains( "value=\"workflows\"" ), menu );
      assertTrue( menu.contains( "name=\"dologout\"" ), menu );

      // logging out ends the session
      assertTrue( application.logout( new Request( request, 0 ), response ) );
      assertFalse( application.isLoggedIn() );
      assertFalse( application.getUser( true ) != null && application.getUser( true ).isLoggedIn() );
      assertTrue( invalidated[0] );
   }

   @Test
   void viewManagerKeepsTheDefaultViewAndAViewThatRefusesToClose() {
      assertTrue( application.login( "mara", "Secret-2026", "0", null ) );
      MViewManager views = application.getMViewManager();
      IntroView intro = new IntroView( application );
      views.setDefault( intro );
      LoginView login = new LoginView( application, false );
      views.show( login, request, response );
      assertSame( login, views.getCurrent() );

      // the login view refuses to be closed unless forced
      assertFalse( views.close() );
      assertSame( login, views.getCurrent() );
      assertTrue( views.close( true ) );
      assertSame( intro, views.getCurrent() );

      // the default view stays
      assertTrue( views.close() );
      assertTrue( views.closeAll() );
      assertEquals( 1, views.getViews().size() );
      assertSame( intro, views.get( "intro" ) );
   }

   /**
    * On the application server the administrator's session hands out the host's delegations (the
    * menu counts the ballots), its Projectile component sees the administrator, and a document
    * opens with its tabs and fields.
    */
   @Test
   void theAdministratorsSessionOnTheServerShowsTheMenuAndADocument() throws Exception {
      ProjectileRunner runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      try {
         User admin = AccessManager.getInstance().getUserByName( Server.getServer().getClientId(), "admin" );
         assertTrue( Server.getServer().getComponentOfType( PasswordManager.class ).setPassword( admin, "Admin-2026", null ) );
         MServletApplication session = new MServletApplication( request, response );
         assertTrue( session.login( "admin", "Admin-2026", admin.getClientId(), null ) );
         assertEquals( "admin", session.getComponentOfType( Projectile.class ).getEmployee().getKeyValue().stringValue() );

         MViewManager views = session.getMViewManager();
         views.setDefault( new IntroView( session ) );
         views.show( null, request, response );
         assertTrue( written.toString().contains( "Ballots (0)" ), written.toString() );

         DocumentView document = new DocumentView( session.getUserDocument() );
         views.show( document, request, response );
         assertSame( document, views.getCurrent() );
         boolean email = false;
         for( Map<String, Object> item : (List<Map<String, Object>>) document.contextMap.get( "items" ) ) {
            email |= "Email".equals( item.get( "name" ) ) && "admin@example.com".equals( item.get( "value" ) );
         }
         assertTrue( email, document.contextMap.toString() );
      } finally {
         runner.stopServer();
      }
   }

}
