/*
 * Drives the mobile servlet GUI end to end against an application server that is started once for
 * the whole class. Each test gets its own request, response and session, built as dynamic proxies
 * whose state lives in the test's own maps. The servlet reads its parameters from `parameters`,
 * finds its application through `sessionAttributes`, and writes each page into a new `written`
 * buffer. The helpers act like a browser: press reads the last page's HTML for its form fields and
 * the pressed button, and post hands the session's application to the servlet and runs its private
 * request handler by reflection. Each page returned feeds the next press, and results are checked
 * both in the HTML and by querying the server.
 */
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
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.ballot.BallotManager;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;
import de.norvovex.gui.mobile.views.IntroView;
import de.norvovex.gui.mobile.views.LoginView;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.ShowPasswordDialog;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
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

   /**
    * Shared by all tests: started in start and stopped in stop.
    */
   private static ProjectileRunner runner;

   /**
    * Set only after the runner has started, so stored, count and admin work only once start has
    * run.
    */
   private static Server server;

   @BeforeAll
   static void start() throws Exception {
      // The runner must start the server before Server.getServer is asked for it. The Employee
      // document stored next has the same key as the login of the User that setUp creates, so that
      // login finds an employee document.
      runner = TestServer.runner();
      runner.startServer();
      server = Server.getServer();
      stored( "Employee", "mara" );
   }

   @AfterAll
   static void stop() throws Exception {
      runner.stopServer();
      // Runs after the server is stopped; reset is a static call, so what it clears outlives the
      // test instances.
      TemplateListeners.reset();
   }

   /** The administrator's password, as the installation gives it. */
   private static final String ADMIN_PASSWORD = "Admin2026";

   /**
    * JUnit makes a new test instance for each test, so each test gets a fresh servlet; post
    * overwrites its private application field before every request.
    */
   private final MServlet servlet = new MServlet();

   /**
    * Backs getParameter and getParameterNames of the request proxy. post clears and refills it, so
    * no parameter is carried over from one request to the next.
    */
   private final Map<String, String> parameters = new HashMap<>();
   /**
    * Backs the session proxy. An application registered here is found again by later posts of the
    * same test; clearing this map makes the next post start in a new session.
    */
   private final Map<String, Object> sessionAttributes = new HashMap<>();
   /**
    * A one-element array, so that the session proxy's invalidate can set it. Tests reset it to
    * false before they check a second logout.
    */
   private final boolean[] invalidated = { false };
   /**
    * Replaced on every getWriter call, so it holds only what was written since the servlet or view
    * last asked for a writer.
    */
   private StringWriter written;

   private HttpServletRequest request;
   private HttpServletResponse response;
   private MServletApplication application;

   @BeforeEach
   void setUp() {
      // Only the attribute methods and invalidate are emulated; every other HttpSession method
      // answers null.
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
      // Each other request method answers null. getContentLengthLong returns a boxed 0L instead,
      // because a proxy that returns null for a primitive long return type throws
      // NullPointerException.
      request = (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> {
               switch ( method.getName() ) {
                  case "getParameter": return parameters.get( args[0] );
                  // Enumerates the live key set, so it always shows the parameters of the current
                  // post.
                  case "getParameterNames": return Collections.enumeration( parameters.keySet() );
                  case "getSession": return session;
                  case "getRequestURI": return "/projectile/mobile";
                  case "getRequestURL": return new StringBuffer( "http://localhost/projectile/mobile" );
                  case "getRemoteAddr": return "127.0.0.1";
                  case "getContentLengthLong": return 0L;
                  default: return null;
               }
            } );
      // getWriter starts a new buffer on each call. encodeURL hands URLs back unchanged, so the
      // links in a page can be matched literally.
      response = (HttpServletResponse) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, ( proxy, method, args ) -> {
               switch ( method.getName() ) {
                  case "getWriter": written = new StringWriter(); return new PrintWriter( written );
                  case "encodeURL": return args[0];
                  default: return null;
               }
            } );

      // This instance serves the direct calls in the first two tests; post instead uses whatever
      // session() finds or builds.
      application = new MServletApplication( request, response );
      // the host's components the login and the views ask for
      PasswordManager passwordManager = new PasswordManager();
      application.addComponent( passwordManager );
      application.addComponent( new ClientManager() );
      application.addComponent( new BallotManager( application ) );
      application.addComponent( DelegationManager.getInstance() );

      // The client "0" given here is the client the logins pass, and it is the value of the login
      // page's Default option.
      User user = new User( 8101, "0", "mara" );
      AccessManager.getInstance().addUser( user );
      // The password must be set for the logins in the first two tests to succeed.
      assertTrue( passwordManager.setPassword( user, "Secret-2026", null ) );
   }

   @Test
   void employeeLogsInAndSeesTheMenuThenLogsOut() {
      // the login page, as the servlet shows it before anyone is logged in
      assertFalse( application.isLoggedIn() );
      // show writes through response.getWriter, so written now holds exactly this page.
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
      // Registering puts the application into the session map, which is why getInstance returns
      // this very object afterwards.
      application.registerInSession( request.getSession() );
      assertTrue( application.isLoggedIn() );
      assertEquals( "mara", application.getUser().getName() );
      assertSame( application, com.cyteto.v20.application.WebBasedApplication.getInstance( request,
            com.cyteto.v20.application.WebApplicationType.MOBILE ) );

      // the start menu through the view manager, its entries offered as commands
      MViewManager views = application.getMViewManager();
      // The default must be set before show(null), because a null view shows the default.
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
      // Passes when either no user is left or the remaining user is no longer logged in.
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
      // Showing a view makes it the current one, placed above the default.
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
      // This is the same lookup the servlet makes. If no application is registered in the session
      // (the first post, or after sessionAttributes is cleared), a new one is built with the intro
      // view as its default, so every call before registration gets a fresh instance.
      MServletApplication session = (MServletApplication) WebBasedApplication.getInstance( request, WebApplicationType.MOBILE );
      if ( session == null ) {
         session = new MServletApplication( request, response );
         session.getMViewManager().setDefault( new IntroView( session ) );
      }
      return session;
   }

   /** One request of the session, handled as MServlet.doPost handles it behind the licence check; the page. */
   private String post( String... nameValues ) throws Exception {
      // Takes alternating names and values; an odd count throws ArrayIndexOutOfBoundsException,
      // and no arguments send an empty request, which shows the first page.
      Map<String, String> request = new HashMap<>();
      for ( int i = 0; i < nameValues.length; i += 2 ) {
         request.put( nameValues[i], nameValues[i + 1] );
      }
      return post( request );
   }

   private String post( Map<String, String> request ) throws Exception {
      parameters.clear();
      parameters.putAll( request );
      // The servlet's private application field is set to the session's application, and its
      // private work method is invoked directly, skipping doPost. An exception thrown inside work
      // arrives wrapped in InvocationTargetException.
      Field field = MServlet.class.getDeclaredField( "application" );
      field.setAccessible( true );
      field.set( servlet, session() );
      Method work = MServlet.class.getDeclaredMethod( "work", HttpServletRequest.class, HttpServletResponse.class );
      work.setAccessible( true );
      work.invoke( servlet, this.request, response );
      // The servlet asked for the writer during work, so written holds only this request's page.
      return written.toString();
   }

   /** The first caption of the form's inputs that ends so. */
   @SuppressWarnings( "unchecked" )
   private String caption( String end ) throws Exception {
      // Reads the private caption list of the session application's input tags; its order is the
      // order in which the inputs were registered. The first match wins, and an AssertionError
      // naming the suffix is thrown when none matches.
      Field field = InputTags.class.getDeclaredField( "tags" );
      field.setAccessible( true );
      for ( String caption : (List<String>) field.get( session().getTags() ) ) {
         if ( caption.endsWith( end ) ) {
            return caption;
         }
      }
      throw new AssertionError( end );
   }

   /** The value of the option of the choice (the input of the caption) that shows the text. */
   private String tagOption( String page, String caption, String text ) throws Exception {
      // Without DOTALL, the lazy .*? cannot cross a line break, so the select and the option must
      // stand on one line of the page. The text is quoted so that it matches literally.
      Matcher option = Pattern.compile( "<select name=\"" + input( caption ) + "\">.*?<option value=\"([^\"]*)\">"
         + Pattern.quote( text ) + "</option>" ).matcher( page );
      assertTrue( option.find(), text + ": " + page );
      return option.group( 1 );
   }

   /** The name of the form's input the view reads under the caption. */
   @SuppressWarnings( "unchecked" )
   private String input( String caption ) throws Exception {
      Field field = InputTags.class.getDeclaredField( "tags" );
      field.setAccessible( true );
      // The input's name is the tags' prefix followed by the caption's index: a caption at index 3
      // gives the prefix followed by "3". The assertion fails when the caption was never
      // registered.
      int index = ( (List<String>) field.get( session().getTags() ) ).indexOf( caption );
      assertTrue( index >= 0, caption );
      return session().getTags().prefix + index;
   }

   /**
    * Presses the page's button of the value (none: a choice that sends the form), with the inputs
    * given by caption and value.
    */
   private String press( String page, String value, String... captionValues ) throws Exception {
      // Finds the first name attribute that is directly followed by the quoted value. With a null
      // value the pattern looks for the text "null", but the short-circuit in the next line skips
      // the search altogether.
      Matcher button = Pattern.compile( "name=\"([^\"]+)\" value=\"" + Pattern.quote( String.valueOf( value ) ) + "\"" ).matcher( page );
      assertTrue( value == null || button.find(), value + " not offered: " + page );
      // as a browser sends the form: its fields with their values, and the button pressed
      Map<String, String> form = new HashMap<>();
      // Four alternatives, each tied to this exact attribute order: groups 1-2 are a text input,
      // 3-4 a checked checkbox, 5-6 a textarea and its text, and 7-8 a select and its body.
      // Unchecked checkboxes match none of them and are not sent, as in a browser.
      Matcher fields = Pattern.compile( "<input type=\"text\" name=\"([^\"]+)\" value=\"([^\"]*)\""
         + "|<input type=\"checkbox\" name=\"([^\"]+)\"(?: value=\"([^\"]*)\")? checked"
         + "|<textarea name=\"([^\"]+)\">([^<]*)<|<select name=\"([^\"]+)\"[^>]*>(.*?)</select>" ).matcher( page );
      while ( fields.find() ) {
         if ( fields.group( 1 ) != null ) {
            form.put( fields.group( 1 ), fields.group( 2 ) );
         } else if ( fields.group( 3 ) != null ) {
            // A checked checkbox without a value attribute is sent as "on", as browsers do.
            form.put( fields.group( 3 ), fields.group( 4 ) == null ? "on" : fields.group( 4 ) );
         } else if ( fields.group( 5 ) != null ) {
            form.put( fields.group( 5 ), fields.group( 6 ) );
         } else {
            // A select sends its selected option, else its first option, else an empty string. For
            // example, a choice whose options are "" and "Active", with none selected, sends "".
            Matcher option = Pattern.compile( "<option value=\"([^\"]*)\" selected" ).matcher( fields.group( 8 ) );
            Matcher first = Pattern.compile( "<option value=\"([^\"]*)\"" ).matcher( fields.group( 8 ) );
            form.put( fields.group( 7 ), option.find() ? option.group( 1 ) : first.find() ? first.group( 1 ) : "" );
         }
      }
      // button.group(1) is safe here because find ran whenever value is not null. The button is
      // put after the fields, so it wins over a field of the same name.
      if ( value != null ) {
         form.put( button.group( 1 ), value );
      }
      // The given values are put last, so they override what the page showed. Their captions are
      // resolved through the session's tags, which must already hold those captions.
      for ( int i = 0; i < captionValues.length; i += 2 ) {
         form.put( input( captionValues[i] ), captionValues[i + 1] );
      }
      return post( form );
   }

   /** The administrator signed in: the start menu. */
   private String signIn() throws Exception {
      // The first, empty post must show the login form before the administrator's credentials are
      // sent.
      assertTrue( post().contains( "name=\"dologin\"" ) );
      return post( "login", "admin", "password", ADMIN_PASSWORD, "dologin", "Login" );
   }

   /** A stored document of the type and key with the values (a document as its link, a list as links). */
   private static Document stored( String type, String key, Object... values ) throws Exception {
      // The key is written under the type's own key field. The remaining arguments go in
      // name/value pairs: a Document becomes its link, a List of documents becomes a list of
      // links, and anything else is passed to Value.create. Every list element must be a Document,
      // or the cast fails.
      Document document = server.create( type );
      document.setValue( document.getKeyName(), new Value( key ) );
      for ( int i = 0; i < values.length; i += 2 ) {
         Object value = values[i + 1];
         if ( value instanceof Document ) {
            value = new Value( ( (Document) value ).createDocumentLink() );
         } else if ( value instanceof List ) {
            ValueList links = new ValueList();
            for ( Object linked : (List<?>) value ) {
               links.add( new Value( ( (Document) linked ).createDocumentLink() ) );
            }
            value = new Value( links );
         }
         document.setValue( (String) values[i], Value.create( value ) );
      }
      // Saved before it is returned, so the views and queries of the test can find it.
      document.save();
      return document;
   }

   private static int count( String type, String field, Value value ) {
      Query query = Query.create( false, type );
      query.add( Query.exp( field, "=", value ) );
      // Counts the stored documents of the type whose field equals the value; used to check the
      // effects of a post on the store.
      return server.perform( query ).getDocumentCount();
   }

   private static Document admin() throws Exception {
      return server.load( new DocumentLink( "Default", "Employee", new Value( "admin" ) ) );
   }

   /**
    * The tests treat today(n, 0) as 00:00 of the day n days from now and add the hours to that.
    * For example, today(1, 10) is 10:00 tomorrow, which the appointments test sees listed as
    * 10:00.
    */
   private static DateTime today( int days, int hour ) {
      DateTime time = new DateTime();
      time.setMidnight( false );
      time.add( Calendar.DAY_OF_MONTH, days );
      time.add( Calendar.HOUR_OF_DAY, hour );
      return time;
   }

   @Test
   void theAdministratorSignsInToTheStartMenuWithItsCountsAndOut() throws Exception {
      // One entry today with the administrator among its users, so the menu's appointment count
      // reads (1).
      stored( "TimeEntry", "MENU1", "Name", "Standup", "Date", today( 0, 0 ), "DateEnd", today( 0, 0 ),
         "Users", Arrays.asList( admin() ) );
      // A wrong password runs before any application is registered in the session, and the login
      // page reports it.
      assertTrue( post( "login", "admin", "password", "wrong", "dologin", "Login" ).contains( "Wrong password" ) );
      String menu = signIn();
      assertTrue( menu.contains( "value=\"appointments\">TimeEntries</button> (1)" ), menu );
      assertTrue( menu.contains( "Ballots (0)" ), menu );
      for ( String command : new String[] { "charts", "search", "timetracker", "absence", "newdocument" } ) {
         assertTrue( menu.contains( "value=\"" + command + "\"" ), command + ": " + menu );
      }
      // Logging out through the form goes back to the login page and invalidates the session.
      assertTrue( post( "dologout", "Logout" ).contains( "name=\"dologin\"" ) );
      assertTrue( invalidated[0] );
   }

   @Test
   void theTimeTrackerShowsTodaysBookingsBooksADayAndListsTheJobs() throws Exception {
      Document project = stored( "Project", "TTP", "Name", "Harbour crane" );
      // The job is linked to the project and to the administrator, so it is offered in the
      // tracker. Today's booking of 1.5 hours appears as 1:30, since 1.5 h is 90 minutes.
      Document job = stored( "Job", "TTJ", "Project", project, "Employee", admin() );
      stored( "TimeBit", "TTB", "Job", job, "Date", today( 0, 0 ), "Time", 1.5 );
      String tracker = press( signIn(), "timetracker" );
      assertTrue( tracker.contains( "<option value=\"1\" selected=\"selected\">TTJ</option>" ), tracker );
      assertTrue( tracker.contains( "value=\"1:30\"" ), tracker );

      // yesterday's times, booked from the first free row
      tracker = press( tracker, "start.backward" );
      // The caption of the first row's start has the form of a row prefix followed by ".from";
      // dropping ".from" leaves the prefix, which then addresses that row's from, to, job and note
      // inputs.
      String row = caption( "-0.from" ).replace( ".from", "" );
      tracker = press( tracker, "save", row + ".from", "9:00", row + ".to", "10:30", row + ".job", "1", row + ".note", "Sketches" );
      assertTrue( tracker.contains( "value=\"9:00\"" ) && tracker.contains( "value=\"Sketches\"" ), tracker );
      // Two bookings now exist for the job: today's stored one and yesterday's one saved through
      // the form.
      assertEquals( 2, count( "TimeBit", "Job", new Value( job.createDocumentLink() ) ) );

      // The mode switch lists the jobs under their project, each offered by its link.
      String jobs = press( tracker, "ttmode" );
      assertTrue( jobs.contains( "<h2>Project: TTP</h2>" ) && jobs.contains( "value=\"Default/Job/TTJ\"" ), jobs );
   }

   @Test
   void theAppointmentsListTheEntriesAndOpenOneWithItsUsers() throws Exception {
      // a Saturday and the Sunday after it, each under its day by its name
      DateTime saturday = today( 1, 10 );
      // Starting from 10:00 tomorrow, steps forward day by day to the next Saturday, so the
      // entries always lie ahead and start at 10:00.
      while ( saturday.get( Calendar.DAY_OF_WEEK ) != Calendar.SATURDAY ) {
         saturday.add( Calendar.DAY_OF_MONTH, 1 );
      }
      DateTime end = new DateTime( saturday );
      end.add( Calendar.HOUR_OF_DAY, 1 );
      // The Sunday entry begins 23 hours after 11:00 on Saturday, so at 10:00 on Sunday, and it
      // starts and ends at the same moment.
      DateTime sunday = new DateTime( end );
      sunday.add( Calendar.HOUR_OF_DAY, 23 );
      stored( "TimeEntry", "APT1", "Name", "Site visit", "Date", saturday, "DateEnd", end, "Users", Arrays.asList( admin() ) );
      stored( "TimeEntry", "APT2", "Name", "Review", "Date", sunday, "DateEnd", sunday, "Users", Arrays.asList( admin() ) );
      String appointments = press( signIn(), "appointments" );
      // With DOTALL set, the Saturday heading must come before the Sunday heading. An entry with
      // an end is listed as 10:00-11:00; one whose end equals its start shows only 10:00.
      assertTrue( Pattern.compile( "<h2>" + Pattern.quote( saturday.getDateString() ) + ", Saturday</h2>\\s*<ul>\\s*<li>[^<]*<img[^>]*>\\s*"
         + "<button[^>]*value=\"document-Default/TimeEntry/APT1\">10:00-11:00 Site visit</button>.*<h2>"
         + Pattern.quote( sunday.getDateString() ) + ", Sunday</h2>\\s*<ul>\\s*<li>[^<]*<img[^>]*>\\s*"
         + "<button[^>]*value=\"document-Default/TimeEntry/APT2\">10:00 Review</button>", Pattern.DOTALL ).matcher( appointments ).find(), appointments );
      String entry = press( appointments, "document-Default/TimeEntry/APT1" );
      assertTrue( entry.contains( "<h1>TimeEntry APT1</h1>" ) && entry.contains( "value=\"Site visit\"" ), entry );
      // The Users field of the entry opens a list of its users, each offered by its link and with
      // a remove button.
      String users = press( entry, "field-Users-Default/TimeEntry/APT1" );
      assertTrue( users.contains( "value=\"document-Default/Employee/admin\"" ), users );
      assertTrue( users.contains( "value=\"remove\"" ), users );
   }

   @Test
   void anEntryEndingOnTheNextDayBeforeItsStartTimeIsListedOnBothDays() throws Exception {
      // The entry starts at 14:00 and ends at 10:00 on the following day, so it ends before its
      // own start time of day.
      DateTime start = today( 10, 14 );
      DateTime end = today( 11, 10 );
      stored( "TimeEntry", "4840", "Name", "Night shift", "Date", start, "DateEnd", end, "Users", Arrays.asList( admin() ) );
      // an entry ending at 00:00 of the next day takes no time on that day
      stored( "TimeEntry", "4841", "Name", "Night watch", "Date", today( 10, 20 ), "DateEnd", today( 11, 0 ), "Users", Arrays.asList( admin() ) );
      String appointments = press( signIn(), "appointments" );
      for ( DateTime day : new DateTime[] { start, end } ) {
         // (?:(?!<h2>).)* stops at the next heading, so an entry matches only when it is listed
         // inside that day's section.
         assertTrue( Pattern.compile( "<h2>" + Pattern.quote( day.getDateString() ) + ", [^<]*</h2>(?:(?!<h2>).)*"
            + "value=\"document-Default/TimeEntry/4840\">[^<]*Night shift</button>", Pattern.DOTALL ).matcher( appointments ).find(),
            day.getDateString() + ": " + appointments );
         // The entry ending at 00:00 must be found under its start day and never under its end
         // day.
         assertEquals( day == start, Pattern.compile( "<h2>" + Pattern.quote( day.getDateString() ) + ", [^<]*</h2>(?:(?!<h2>).)*"
            + "value=\"document-Default/TimeEntry/4841\">[^<]*Night watch</button>", Pattern.DOTALL ).matcher( appointments ).find(),
            day.getDateString() + ": " + appointments );
      }
   }

   @Test
   void searchFindsTheStoredProjectsAndOpensOneWithItsJobs() throws Exception {
      Document crane = stored( "Project", "MOB1", "Name", "Harbour crane" );
      // The project is saved again after its Jobs list is set, because the job linking back to it
      // can only be stored once the project exists.
      crane.setValue( "Jobs", new Value( new ValueList( Arrays.asList( new Value( stored( "Job", "MOBJ", "Project", crane )
         .createDocumentLink() ) ) ) ) );
      crane.save();
      stored( "Project", "MOB2", "Name", "Bridge survey" );
      String search = press( signIn(), "search" );
      // Only the first project's name contains "crane", so the second must be missing from the
      // hits.
      String hits = press( search, "dosearch", "sType", "Project", "sPattern", "crane" );
      assertTrue( hits.contains( "value=\"document-Default/Project/MOB1\"" ), hits );
      assertFalse( hits.contains( "MOB2" ), hits );
      String project = press( hits, "document-Default/Project/MOB1" );
      assertTrue( project.contains( "value=\"Harbour crane\"" ) && project.contains( "value=\"delete\"" ), project );
      // a new project is passive, and may be activated
      assertTrue( project.contains( "<option value=\"Active\">" ), project );
      String jobs = press( project, "field-Jobs-Default/Project/MOB1" );
      assertTrue( jobs.contains( "value=\"document-Default/Job/MOBJ\"" ), jobs );

      // the query editor: a type picked is added to the query text
      String editor = press( press( jobs, "search" ), "toggleAdvanced" );
      // The option value for the type is looked up by its shown text, since the choice sends
      // values, not texts.
      editor = press( editor, "aAddType", "aType", tagOption( editor, "aType", "Project" ) );
      assertTrue( editor.contains( "Project: </textarea>" ) && editor.contains( "value=\"aSave\"" ), editor );
   }

   @Test
   void aDocumentIsDeletedFromItsView() throws Exception {
      stored( "Customer", "GONE", "Customer1", "Old customer" );
      // The search pattern "old" finds the customer by the text of its Customer1 field.
      String hits = press( press( signIn(), "search" ), "dosearch", "sType", "Customer", "sPattern", "old" );
      // the customer described by its name, in the hits and in the view deleting it
      assertTrue( hits.contains( "<th>Customer1</th>" ) && hits.contains( "<td>Old customer</td>" ), hits );
      String delete = press( press( hits, "document-Default/Customer/GONE" ), "delete" );
      assertTrue( delete.contains( "<h2>Customer GONE</h2>" ) && delete.contains( "value=\"Shredder\"" ), delete );
      assertTrue( delete.contains( "<th>Customer1</th><td>Old customer</td>" ), delete );
      // After the deletion is confirmed, the store must hold no such customer.
      press( delete, "dodelete" );
      assertEquals( 0, count( "Customer", "ContactNumber", new Value( "GONE" ) ) );
   }

   @Test
   void theFlyerOfADocumentListsItsFiles() throws Exception {
      Document customer = stored( "Customer", "FLY", "Name", "Flyer customer" );
      // Two files are added to the customer's folder directly through the Flyer module, before the
      // GUI is used at all.
      com.cyteto.v20.flyer.Folder folder = ( (Flyer) server.getModule( "Flyer" ) ).getFolder( customer );
      folder.addFile( "offer.txt", new ByteArrayInputStream( "offer".getBytes( "UTF-8" ) ), null, "first" );
      folder.addFile( "order.txt", new ByteArrayInputStream( "order".getBytes( "UTF-8" ) ), null, "first" );
      String hits = press( press( signIn(), "search" ), "dosearch", "sType", "Customer", "sPattern", "flyer" );
      String flyer = press( press( hits, "document-Default/Customer/FLY" ), "flyer-Default/Customer/FLY" );
      assertTrue( flyer.contains( "<option value=\"Files\">" ), flyer );
      // A null value presses no button: the form is sent with its tab choice changed to Files, as
      // a choice that submits the form would.
      String files = press( flyer, null, "tab", "Files" );
      assertTrue( files.contains( "offer.txt</a>" ) && files.contains( "?file=$APPREG_" ), files );
      // logging out from the files leaves the folder as it was
      String name = folder.getDocument().stringValue( "Name" );
      assertTrue( press( press( files, "intro" ), "Logout" ).contains( "name=\"dologin\"" ) );
      folder = ( (Flyer) server.getModule( "Flyer" ) ).getFolder( customer );
      assertEquals( name, folder.getDocument().stringValue( "Name" ) );
      assertEquals( 2, folder.getFiles().length );
   }

   @Test
   void anEmployeesHolidayApplicationIsAgreedToByItsUnitManager() throws Exception {
      Document unit = stored( "Unit", "MOBU", "UnitManagers", Arrays.asList( admin() ) );
      User holly = new User( 8201, server.getClientId(), "holly" );
      AccessManager.getInstance().addUser( holly );
      assertTrue( server.getComponentOfType( PasswordManager.class ).setPassword( holly, "Holly-2026!", null ) );
      // The employee belongs to the unit whose manager is the administrator, so her application
      // reaches the administrator as a ballot.
      stored( "Employee", "holly", "Active", true, "WorkTime", 100.0, "Unit", Arrays.asList( unit ) );
      // a Monday of this year, whose vacation account the view shows
      DateTime monday = today( 1, 0 );
      while ( monday.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY ) {
         monday.add( Calendar.DAY_OF_MONTH, 1 );
      }
      if ( monday.get( Calendar.YEAR ) != today( 0, 0 ).get( Calendar.YEAR ) ) {
         monday.add( Calendar.DAY_OF_MONTH, -7 );
      }

      // holly applies for a holiday in her session
      assertTrue( post().contains( "name=\"dologin\"" ) );
      // The employee's own login, in a session that has no registered application yet.
      String absence = press( post( "login", "holly", "password", "Holly-2026!", "dologin", "Login" ), "absence" );
      absence = press( absence, "apply", "type", "Holiday", "apply.from", monday.getDateString(), "apply.to",
         monday.getDateString(), "note", "Family" );
      // A single Monday from and to gives one applied day.
      assertTrue( absence.contains( "Applied for</th><td>1 Days" ), absence );

      // the administrator, her unit's manager, finds the ballot and agrees
      sessionAttributes.clear();
      String menu = signIn();
      assertTrue( menu.contains( "value=\"workflows\">Ballots</button> (1)" ), menu );
      String workflows = press( menu, "workflows" );
      // Without DOTALL, the employee's cell and the workflow button must stand on the same line of
      // the page.
      Matcher ballot = Pattern.compile( "<td>holly</td>.*value=\"(workflow-[^\"]+)\"" ).matcher( workflows );
      assertTrue( ballot.find(), workflows );
      String workflow = press( workflows, ballot.group( 1 ) );
      assertTrue( workflow.contains( "<th>Presence</th><td>Holiday" ) && workflow.contains( "value=\"agree\"" ), workflow );
      // her note, the comment the workflow started with
      assertTrue( workflow.contains( "):<br />Family</p>" ), workflow );
      // Agreeing with a comment sends the administrator back to the menu, where no ballot is open
      // any more.
      assertTrue( press( workflow, "agree", "comment", "Enjoy" ).contains( "Ballots (0)" ) );
      // The agreed holiday must exist as a WorkingTime of that employee with presence Holiday.
      Query holiday = Query.create( false, "WorkingTime" );
      holiday.add( Query.exp( "Employee", "=", new Value( new DocumentLink( "Default", "Employee", new Value( "holly" ) ) ) ) );
      holiday.add( Query.exp( "Presence", "=", new Value( "Holiday" ) ) );
      assertEquals( 1, server.perform( holiday ).getDocumentCount() );
   }

   /** A changed name sent with the project's form (its state choice left empty) is kept and saved. */
   @Test
   void aProjectsChangedNameIsKeptUntilItIsSaved() throws Exception {
      stored( "Project", "4841", "Name", "Quay wall" );
      String hits = press( press( signIn(), "search" ), "dosearch", "sType", "Project", "sPattern", "Quay" );
      // A null value sends the form only with the name changed; the returned page must still show
      // that name although nothing has been saved yet.
      String project = press( press( hits, "document-Default/Project/4841" ), null, "field_Name", "Quay wall north" );
      assertTrue( project.contains( "value=\"Quay wall north\"" ), project );
      press( project, "save" );
      assertEquals( "Quay wall north", server.load( new DocumentLink( "Default", "Project", new Value( "4841" ) ) ).stringValue( "Name" ) );
   }

   /** The administrator activates a project from its view: once he agrees as its unit's manager. */
   @Test
   void aProjectIsActivatedFromItsViewWhenTheUnitManagerAgrees() throws Exception {
      Document admin = admin();
      // The administrator is made a member of a unit he manages himself, so he is the one asked to
      // agree to the activation.
      admin.setValue( "Unit", new Value( new ValueList( Arrays.asList( new Value( stored( "Unit", "MOBA",
         "UnitManagers", Arrays.asList( admin() ) ).createDocumentLink() ) ) ) ) );
      admin.save();
      stored( "Project", "MOB4", "Description", "Pier" );
      String hits = press( press( signIn(), "search" ), "dosearch", "sType", "Project", "sPattern", "Pier" );
      // Choosing Active starts a workflow instead of changing the state, and the page tells so.
      String project = press( press( hits, "document-Default/Project/MOB4" ), null, "setState", "Active" );
      assertTrue( project.contains( "Workflow has been started" ), project );
      String workflows = press( press( project, "intro" ), "workflows" );
      Matcher ballot = Pattern.compile( "value=\"(workflow-[^\"]+)\">ProjectActivityConfirmation" ).matcher( workflows );
      assertTrue( ballot.find(), workflows );
      String workflow = press( workflows, ballot.group( 1 ) );
      assertTrue( workflow.contains( "<th>Active state new</th><td>Active" ), workflow );
      // The project is Active in the store only once the workflow is agreed to.
      press( workflow, "agree" );
      assertEquals( "Active", server.load( new DocumentLink( "Default", "Project", new Value( "MOB4" ) ) ).stringValue( "Active" ) );
   }

   @Test
   void theAbsenceViewShowsTheEntitlementAndTheAbsencesChart() throws Exception {
      String absence = press( signIn(), "absence" );
      assertTrue( absence.contains( "<h1>Absence application</h1>" ), absence );
      // The entitlement is shown in days, and the chart is embedded through a file link.
      assertTrue( absence.contains( "Days</td>" ) && absence.contains( "?file=$APPREG_" ), absence );
      assertTrue( absence.contains( "<option value=\"Holiday\">" ) && absence.contains( "value=\"apply\"" ), absence );
   }

   @Test
   void theChartsViewListsTheChartTypesAndAChartShowsTheStoredData() throws Exception {
      Document contact = stored( "Contact", "K1", "Customer", "Alpha Tools" );
      stored( "Action", "A1", "Date", today( -1, 9 ), "ToDo", "Call back", "Contact", contact, "Checked", 0L );
      String charts = press( signIn(), "charts" );
      assertTrue( charts.contains( "value=\"chartConfig-ProjectChart\"" ), charts );
      String config = press( charts, "chartConfig-ContactChart" );
      assertTrue( config.contains( "<option value=\"ContactChart\">" ), config );
      // the new chart's button names it by the key it has once linked
      int button = config.indexOf( "chart-Default/ContactChart/" );
      String name = config.substring( button, config.indexOf( '"', button ) );
      String chart = press( config, name, "field_ChartAction", "ContactChart" );
      assertTrue( chart.contains( "<div class=\"chart\">" ) && chart.contains( "Call back" ), chart );
      // the chart by its name, opened again from its link on the configuration
      assertTrue( chart.contains( "<h1>Chart ContactChart " + name.substring( name.lastIndexOf( '/' ) + 1 ) + "</h1>" ), chart );
      // The view manager keeps the chart's view under the button's name, so opening it again from
      // the configuration shows the very same view instance.
      MView shown = session().getMViewManager().getCurrent();
      assertSame( shown, session().getMViewManager().get( name ) );
      press( press( chart, "chartConfig-" + name.substring( "chart-".length() ) ), name );
      assertSame( shown, session().getMViewManager().getCurrent() );
   }

   /** A document found opens with its fields, in a session whose components see the administrator. */
   @Test
   void aFoundDocumentOpensWithItsFields() throws Exception {
      stored( "Project", "MOB3", "Name", "Lighthouse" );
      String hits = press( press( signIn(), "search" ), "dosearch", "sType", "Project", "sPattern", "Lighthouse" );
      String document = press( hits, "document-Default/Project/MOB3" );
      assertTrue( document.contains( "Lighthouse" ), document );
      // The session's components must see the administrator as their employee, not some other
      // user.
      assertEquals( "admin", session().getComponentOfType( Projectile.class ).getEmployee().getKeyValue().stringValue() );
   }

   /**
    * The administrator sets an employee's password with the password dialog: the employee signs in
    * with it, until the administrator disables him.
    */
   @Test
   void aPasswordTheAdministratorSetsIsAcceptedAtTheNextLogin() throws Exception {
      // A second user and an Employee document with the same key, which the password dialog is set
      // to.
      AccessManager.getInstance().addUser( new User( 8102, "0", "ann" ) );
      Document employee = stored( "Employee", "ann" );
      UserApplication admin = new UserApplication( AccessManager.getInstance().findUserByLogin( "admin", "0", false ) );
      // The dialog makes itself the administrator's current view; OK confirms the chosen employee,
      // and PW_OK sets the password and closes the dialog.
      new ShowPasswordDialog( admin );
      View dialog = admin.getCurrentView();
      dialog.getDocument().setValue( "Employee", new Value( employee.createDocumentLink() ) );
      admin.performViewAction( dialog, "OK" );
      dialog.setDialogValue( new Value( "Ann-2026-pw" ) );
      admin.performViewAction( dialog, "PW_OK" );
      assertFalse( admin.getViews().contains( dialog ) );
      // Logging in with the new password reaches the start menu.
      assertTrue( post( "login", "ann", "password", "Ann-2026-pw", "dologin", "Login" ).contains( "Ballots (0)" ) );

      // After the employee is disabled, the same login must fail. The flag and the session are
      // reset first, so that this login runs in a fresh session.
      admin.getComponentOfType( Projectile.class ).disableUser( employee );
      invalidated[0] = false;
      sessionAttributes.clear();
      assertTrue( post( "login", "ann", "password", "Ann-2026-pw", "dologin", "Login" ).contains( "Wrong password" ) );
   }

}
