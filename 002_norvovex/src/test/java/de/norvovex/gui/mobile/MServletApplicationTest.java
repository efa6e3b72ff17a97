package de.norvovex.gui.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.workflow.ballot.BallotManager;

import de.norvovex.builder.ProjectileRunner;
import de.norvovex.gui.mobile.views.IntroView;
import de.norvovex.gui.mobile.views.LoginView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mobile GUI behind the servlet's licence check: an employee logs in and its views are rendered
 * through the view manager from the templates shipped with the application. The views of the
 * administrator run in the application server (ProjectileRunner with the shipped installation),
 * each request handled as the servlet handles it once the licence is checked.
 */
class MServletApplicationTest {

   private static ProjectileRunner runner;

   private static Server server;

   @BeforeAll
   static void start() throws Exception {
      runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      runner.startServer();
      server = Server.getServer();
      // the administrator's password, until the installation gives one
      server.getComponentOfType( PasswordManager.class ).setPassword(
         AccessManager.getInstance().findUserByLogin( "admin", "0", false ), ADMIN_PASSWORD, null );
   }

   @AfterAll
   static void stop() throws Exception {
      runner.stopServer();
      TemplateListeners.reset();
   }

   private static final String ADMIN_PASSWORD = "Admin-2026";

   private final MServlet servlet = new MServlet();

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


   /** The session's application, as the servlet finds or makes it. */
   private MServletApplication session() {
      MServletApplication session = (MServletApplication) WebBasedApplication.getInstance( request, WebApplicationType.MOBILE );
      if ( session == null ) {
         session = new MServletApplication( request, response );
         session.getMViewManager().setDefault( new IntroView( session ) );
         session.addComponent( DelegationManager.getInstance() );
      }
      return session;
   }

   /** One request of the session, handled as MServlet.doPost handles it behind the licence check; the page. */
   private String post( String... nameValues ) throws Exception {
      parameters.clear();
      for ( int i = 0; i < nameValues.length; i += 2 ) {
         parameters.put( nameValues[i], nameValues[i + 1] );
      }
      Field field = MServlet.class.getDeclaredField( "application" );
      field.setAccessible( true );
      field.set( servlet, session() );
      Method work = MServlet.class.getDeclaredMethod( "work", HttpServletRequest.class, HttpServletResponse.class );
      work.setAccessible( true );
      work.invoke( servlet, request, response );
      return written.toString();
   }

   /** The name of the form's input the view reads under the caption. */
   @SuppressWarnings( "unchecked" )
   private String input( String caption ) throws Exception {
      Field field = InputTags.class.getDeclaredField( "tags" );
      field.setAccessible( true );
      int index = ( (List<String>) field.get( session().getTags() ) ).indexOf( caption );
      assertTrue( index >= 0, caption );
      return session().getTags().prefix + index;
   }

   /** Presses the page's button of the value, with the inputs given by caption and value. */
   private String press( String page, String value, String... captionValues ) throws Exception {
      Matcher button = Pattern.compile( "name=\"([^\"]+)\" value=\"" + Pattern.quote( value ) + "\"" ).matcher( page );
      assertTrue( button.find(), value + " not offered: " + page );
      String[] nameValues = new String[captionValues.length + 2];
      nameValues[0] = button.group( 1 );
      nameValues[1] = value;
      for ( int i = 0; i < captionValues.length; i += 2 ) {
         nameValues[i + 2] = input( captionValues[i] );
         nameValues[i + 3] = captionValues[i + 1];
      }
      return post( nameValues );
   }

   /** The administrator signed in: the start menu. */
   private String signIn() throws Exception {
      assertTrue( post().contains( "name=\"dologin\"" ) );
      return post( "login", "admin", "password", ADMIN_PASSWORD, "dologin", "Login" );
   }

   private static Document stored( String type, String key, Object... values ) throws Exception {
      Document document = server.create( type );
      document.setValue( type, new Value( key ) );
      for ( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   @Test
   void theAdministratorSignsInToTheStartMenu() throws Exception {
      assertTrue( post( "login", "admin", "password", "wrong", "dologin", "Login" ).contains( "Wrong password" ) );
      String menu = signIn();
      assertTrue( menu.contains( "Ballots (0)" ), menu );
      for ( String command : new String[] { "charts", "search", "timetracker", "absence", "newdocument" } ) {
         assertTrue( menu.contains( "value=\"" + command + "\"" ), command + ": " + menu );
      }
   }

   @Test
   void searchFindsTheStoredProjects() throws Exception {
      stored( "Project", "MOB1", "Name", "Harbour crane" );
      stored( "Project", "MOB2", "Name", "Bridge survey" );
      String search = press( signIn(), "search" );
      String hits = press( search, "dosearch", "sType", "Project", "sPattern", "crane" );
      assertTrue( hits.contains( "value=\"document-Default/Project/MOB1\"" ), hits );
      assertFalse( hits.contains( "MOB2" ), hits );
   }

   @Test
   void theAbsenceViewShowsTheEntitlementAndTheAbsencesChart() throws Exception {
      String absence = press( signIn(), "absence" );
      assertTrue( absence.contains( "<h1>Absence application</h1>" ), absence );
      assertTrue( absence.contains( "Days</td>" ) && absence.contains( "?file=$APPREG_" ), absence );
      assertTrue( absence.contains( "<option value=\"Holiday\">" ) && absence.contains( "value=\"apply\"" ), absence );
   }

   @Test
   void theChartsViewListsTheChartTypes() throws Exception {
      String charts = press( signIn(), "charts" );
      assertTrue( charts.contains( "value=\"chartConfig-ContactChart\"" ), charts );
      assertTrue( charts.contains( "value=\"chartConfig-ProjectChart\"" ), charts );
   }

}
