/*
 * Exercises the REST API end to end over HTTP against one server started once for the whole class.
 * startServer runs a ProjectileRunner with the REST server on a temporary directory. It then adds
 * the host user "rest" and an Employee document with the same key. Most tests send requests
 * through call, which signs in with basic authentication and returns the status code and the body.
 * id takes the first id value from a reply. All tests share one datastore, so each test works with
 * descriptions or keys of its own and checks for presence and absence of those. Some tests seed or
 * read documents directly through Server.getServer(). Tests that open ballots close every open
 * ballot of client "0" at their end.
 */
package de.norvovex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.builder.ProjectileRunner;
import de.norvovex.restclient.RestClient;
import de.norvovex.restclient.sync.GSyncInfo;
import de.norvovex.restclient.sync.SyncInfoManager;
import de.norvovex.restclient.team.CalendarEntryManager;
import de.norvovex.restclient.team.GCalendarEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API as the application server serves it: calls over HTTP to /projectile/rest, through
 * the resources and the backend into the datastore.
 */
public class RestApiTest {

   /**
    * Shared by all tests; it stays null when an assumption aborts the start, which stopServer
    * checks.
    */
   private static ProjectileRunner runner;

   @BeforeAll
   public static void startServer() throws Exception {
      // runs once the REST API (api/**) and the application's components (the Projectile component
      // the backend works through) are in the build
      assumeTrue( RestApiTest.class.getClassLoader().getResource( "de/norvovex/api/rest/ProjectileRestletApplication.class" ) != null );
      // A failed assumption in the @BeforeAll method aborts the class, so its tests are reported
      // as skipped rather than failed.
      assumeTrue( RestApiTest.class.getClassLoader().getResource( "de/norvovex/projectile/ProjectileComponents.class" ) != null );
      File dir = Files.createTempDirectory( "run" ).toFile();
      runner = new ProjectileRunner( dir, null );
      // The flag is set before startServer, so the start includes the REST server that call
      // reaches through getTomcatPort.
      runner.setStartRestServer( true );
      runner.startServer();
      // the host's directory of users (the sign-in the REST calls name)
      AccessManager.getInstance().addUser( new User( 7001, "0", "rest" ) );
      // the user is an employee (the Employee of its name), who e.g. reports the tickets it files
      Document employee = Server.getServer().create( "Employee" );
      // The key "rest" matches the login, so the Employee links with key rest used later (loading
      // the member, FoundBy, ReportedBy) resolve to this document.
      employee.setValue( "Employee", new Value( "rest" ) );
      employee.save();
   }

   @AfterAll
   public static void stopServer() {
      // No runner exists when startServer was aborted by an assumption, so there is nothing to
      // stop.
      if( runner != null ) {
         runner.stopServer();
      }
   }

   private String call( String login, String method, String path, String body ) throws Exception {
      // The full address is the runner's web port, then /projectile/rest, then the given path,
      // such as /json/HR/Employee.
      HttpURLConnection con = (HttpURLConnection) new URL(
         "http://localhost:" + runner.getTomcatPort() + "/projectile/rest" + path ).openConnection();
      con.setRequestMethod( method );
      // Every login is sent with the password "secret", Base64-encoded in UTF-8, so only the login
      // differs between callers.
      con.setRequestProperty( "Authorization",
         "Basic " + Base64.getEncoder().encodeToString( ( login + ":secret" ).getBytes( "UTF-8" ) ) );
      // Only a non-null body turns on output and the JSON content type; GET and DELETE calls pass
      // null and send no body.
      if( body != null ) {
         con.setDoOutput( true );
         con.setRequestProperty( "Content-Type", "application/json" );
         con.getOutputStream().write( body.getBytes( "UTF-8" ) );
      }
      // Reading the response code is what sends the request and waits for the answer.
      int code = con.getResponseCode();
      // For status 400 or higher the body is read from the error stream, because getInputStream
      // throws for error codes; the error stream may be null.
      InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // A null stream starts the loop at -1, so the body comes back empty. Otherwise 4096-byte
      // chunks are copied until read returns -1.
      for( int n = in == null ? -1 : in.read( buffer ); n >= 0; n = in.read( buffer ) ) {
         out.write( buffer, 0, n );
      }
      // The result is the status code, one space, then the body. For a 401 with body B it is "401
      // B", which is why refusesAnUnknownLogin checks the first three characters.
      return code + " " + out.toString( "UTF-8" );
   }

   @Test
   public void createsListsAndReadsEmployees() throws Exception {
      // Two employees are posted with explicit ids, so the list and single reads below can look
      // for exactly those ids.
      assertTrue( call( "rest", "POST", "/json/HR/Employee",
         "{\"id\":\"E1\",\"firstName\":\"Ann\",\"name\":\"Lee\"}" ).contains( "\"statusCode\":\"OK\"" ) );
      assertTrue( call( "rest", "POST", "/json/HR/Employee",
         "{\"id\":\"E2\",\"firstName\":\"Bob\",\"name\":\"Hill\"}" ).contains( "\"statusCode\":\"OK\"" ) );

      String list = call( "rest", "GET", "/json/HR/Employee", null );
      // The list must both succeed with 200 and contain both ids.
      assertTrue( list.startsWith( "200 " ) && list.contains( "\"id\":\"E1\"" ) && list.contains( "\"id\":\"E2\"" ), list );

      String one = call( "rest", "GET", "/json/HR/Employee/E2", null );
      // A single read returns only the requested employee, so the other id must be absent.
      assertTrue( one.contains( "\"name\":\"Hill\"" ) && !one.contains( "\"id\":\"E1\"" ), one );

      // An unknown key is answered with the DATA_NOT_FOUND code in the body, not with a thrown
      // exception on the client side.
      assertTrue( call( "rest", "GET", "/json/HR/Employee/NOPE", null ).contains( "DATA_NOT_FOUND" ) );
   }

   /** An employee made through the REST API has the status the shipped administrator has, which the Gantt table reads of a job's employee. */
   @Test
   public void theGanttTableShowsTheJobOfAnEmployeeMadeThroughRest() throws Exception {
      // The employee G1 exists only through this REST call; the job below links to it by key.
      assertTrue( call( "rest", "POST", "/json/HR/Employee", "{\"id\":\"G1\",\"firstName\":\"Gil\",\"name\":\"Ray\"}" )
         .contains( "\"statusCode\":\"OK\"" ) );
      Server server = Server.getServer();
      com.cyteto.v20.application.UserApplication admin = new com.cyteto.v20.application.UserApplication(
         AccessManager.getInstance().findUserByLogin( "admin", server.getClientId(), false ) );
      // The server itself serves as the Application that TestServer.stored creates and saves into.
      Document project = de.norvovex.TestServer.stored( server, "Project", "G1" );
      DateTime begin = new DateTime();
      DateTime end = new DateTime();
      end.add( java.util.Calendar.DAY_OF_MONTH, 10 );
      // The job spans the same ten days as the chart. It carries a planned time, the project link,
      // and an Employee link that resolves to the employee made through REST.
      de.norvovex.TestServer.stored( server, "Job", "G1", "Project", project, "EstimatedTime", 10.0, "BeginDatePlanning", begin,
         "EndDatePlanning", end, "Employee", new DocumentLink( "Default", "Employee", new Value( "G1" ) ) );
      // The chart shows jobs over the same period, and its input data is a list that holds the
      // project's link.
      Document chart = de.norvovex.TestServer.stored( server, "GanttChart", "G1", "ShowJobs", true, "Start", begin, "End", end,
         "Inputdata", Arrays.asList( project.createDocumentLink() ) );
      // The consolidator is switched off in the administrator's current transaction for the run
      // and switched back on in finally, so it is active again for later tests even if execute
      // throws.
      de.norvovex.consolidator.TimeTrackingConsolidator.setActive( false, admin.currentTransaction() );
      try {
         // The test passes when the Gantt table returns a valid result for the chart's parameters.
         assertTrue( new de.norvovex.charts.ganttCharts.GanttTable( admin )
            .execute( new com.cyteto.v20.chart.base.DocumentBasedChartParameters( chart ), false ).getValid() );
      } finally {
         de.norvovex.consolidator.TimeTrackingConsolidator.setActive( true, admin.currentTransaction() );
      }
   }

   @Test
   public void keepsTheSyncRecordsOfTheExchangeSync() throws Exception {
      // The sync client talks to the same REST base URL as the user "rest".
      SyncInfoManager sync = new SyncInfoManager( new RestClient(
         "http://localhost:" + runner.getTomcatPort() + "/projectile/rest", "rest", "secret" ) );
      GSyncInfo first = record( "cal-a", "X1" );
      // Only the record returned by create carries the id that the meta read, update and delete
      // below use.
      GSyncInfo created = sync.create( first );
      sync.create( record( "cal-b", "X2" ) );

      // The find arguments are interface class, instance, message class, a further criterion and
      // external id. Null leaves a criterion out, so both searches match exactly one of the two
      // records.
      assertEquals( 1, sync.find( "Exchange", "cal-a", "Appointment", null, null ).size() );
      assertEquals( 1, sync.find( "Exchange", null, null, null, "X2" ).size() );

      // the records stored after a time, by their Created and LastModified stamps
      Thread.sleep( 1100 );
      String since = new java.text.SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" ).format( new Date() );
      sync.create( record( "cal-c", "X3" ) );
      // The later record must be found through both the creation stamp filter and the modification
      // stamp filter, and the earlier one through neither.
      for( String filter : new String[] { "createdStart", "lastModifiedStart" } ) {
         String later = call( "rest", "GET", "/json/Sync/SyncInfos?" + filter + "=" + since, null );
         assertTrue( later.contains( "X3" ) && !later.contains( "X2" ), later );
      }
      // The meta description of one sync record must name its messageCode field.
      assertTrue( call( "rest", "GET", "/json/Sync/SyncInfo/" + created.getId() + "/meta", null ).contains( "\"messageCode\"" ) );

      created.setMessageCode( "42" );
      // The update's reply must already carry the changed code.
      assertEquals( "42", sync.update( created ).getMessageCode() );
      sync.delete( created.getId() );
      // After the delete, the search by the first record's instance finds nothing.
      assertEquals( 0, sync.find( "Exchange", "cal-a", null, null, null ).size() );
   }

   @Test
   public void keepsTheCalendarEntriesOfTheSyncInTheTeamCalendar() throws Exception {
      // the installation's administrator and its appointments (installation.settings)
      CalendarEntryManager entries = new CalendarEntryManager( new RestClient(
         "http://localhost:" + runner.getTomcatPort() + "/projectile/rest", "admin", "admin" ) );
      // Tomorrow at nine o'clock sharp, with seconds and milliseconds cleared.
      java.util.Calendar tomorrow = java.util.Calendar.getInstance();
      tomorrow.add( java.util.Calendar.DAY_OF_MONTH, 1 );
      tomorrow.set( java.util.Calendar.HOUR_OF_DAY, 9 );
      tomorrow.set( java.util.Calendar.MINUTE, 0 );
      tomorrow.set( java.util.Calendar.SECOND, 0 );
      tomorrow.set( java.util.Calendar.MILLISECOND, 0 );
      Date day = tomorrow.getTime();
      GCalendarEntry review = entries.create( entry( "Review", day ) );
      // The second entry starts 7200000 ms (two hours) later, so with one-hour entries the two do
      // not overlap.
      entries.create( entry( "Planning", new Date( day.getTime() + 7200000 ) ) );
      // Even with the same instant passed as both bounds, the entry two hours later is found, so
      // the search covers more than that instant.
      assertEquals( 2, entries.findAllBetween( "admin", day, day ).size() );

      // the id the sync keeps reads the entry again, also after a change
      review.setTimeEntry_Name( "Review moved" );
      // The renamed entry is checked both in the update's reply and in a fresh read by the same
      // id.
      assertEquals( "Review moved", entries.update( review ).getTimeEntry_Name() );
      assertEquals( "Review moved", entries.get( review.getId() ).getTimeEntry_Name() );
      entries.delete( review.getId() );
      // After the delete, a read by its id returns null, and the day's search finds only the other
      // entry.
      assertNull( entries.get( review.getId() ) );
      assertEquals( 1, entries.findAllBetween( "admin", day, day ).size() );
   }

   /**
    * Builds an unsaved TimeEntry for the administrator that ends 3600000 ms (one hour) after its
    * start.
    */
   private static GCalendarEntry entry( String name, Date start ) {
      GCalendarEntry entry = new GCalendarEntry();
      entry.setType( "TimeEntry" );
      entry.setTimeEntry_Name( name );
      entry.setStart( start );
      entry.setEnd( new Date( start.getTime() + 3600000 ) );
      entry.setEmployees( Arrays.asList( "admin" ) );
      return entry;
   }

   /**
    * Builds an unsaved sync record with a fixed interface class and message class, so records
    * differ only in instance and external id.
    */
   private static GSyncInfo record( String instance, String externalId ) {
      GSyncInfo info = new GSyncInfo();
      info.setInterfaceClass( "Exchange" );
      info.setInterfaceInstance( instance );
      info.setMessageClass( "Appointment" );
      info.setExternalEntityId( externalId );
      return info;
   }

   @Test
   public void refusesAnUnknownLogin() throws Exception {
      // An unknown login must be refused with HTTP 401, and the body must name LOGIN_FAILED.
      String reply = call( "nobody", "GET", "/json/HR/Employee", null );
      assertEquals( "401", reply.substring( 0, 3 ) );
      assertTrue( reply.contains( "LOGIN_FAILED" ), reply );
   }

   /** The access groups (documents Group of the datastore Rights): the role Admin and the projects' manager and team groups. */
   @Test
   public void listsAndReadsTheAccessGroups() throws Exception {
      Server server = Server.getServer();
      String list = null;
      // The checks run for two projects, so the list must hold the groups of each project, not
      // just the first.
      for( String name : new String[] { "Grouped", "Grouped too" } ) {
         String project = id( call( "rest", "POST", "/json/ProjectManagement/Project", "{\"description\":\"" + name + "\"}" ) );
         // the groups as a change of the project's managers makes them
         new de.norvovex.project.Project( server.load( new DocumentLink( "Default", "Project", new Value( project ) ) ) )
            .generateAccessGroups( null, null, true );
         // After generateAccessGroups, the group list names a Managers group and a Team group
         // built from the project's id.
         list = call( "rest", "GET", "/json/HR/Group", null );
         assertTrue( list.contains( "\"name\":\"Project_" + project + "_Managers\"" ) && list.contains( "\"name\":\"Project_" + project + "_Team\"" ), list );
         // The team group's numeric id comes from the server's access manager, looked up by name,
         // and is turned into a string for the path.
         String team = "" + server.getAccessManager().getGroupByName( server.getClientId(), "Project_" + project + "_Team" ).getId();
         // The team group is read three ways by that id: the whole group, its meta data, and its
         // local name field.
         assertTrue( call( "rest", "GET", "/json/HR/Group/" + team, null ).contains( "\"name\":\"Project_" + project + "_Team\"" ) );
         assertTrue( call( "rest", "GET", "/json/HR/Group/" + team + "/meta", null ).contains( "\"statusCode\":\"OK\"" ) );
         assertTrue( call( "rest", "GET", "/json/HR/Group/" + team + "/local/name", null ).contains( "\"name\":\"Project_" + project + "_Team\"" ) );
      }
      // With rolesOnly, the list keeps the Admin role and drops every project group.
      String roles = call( "rest", "GET", "/json/HR/Group?rolesOnly=true", null );
      // The full list from the last iteration must also hold Admin.
      assertTrue( list.contains( "\"name\":\"Admin\"" ) && roles.contains( "\"name\":\"Admin\"" ) && !roles.contains( "Project_" ), roles );
      // A group id that no group has is answered with DATA_NOT_FOUND.
      assertTrue( call( "rest", "GET", "/json/HR/Group/99999", null ).contains( "DATA_NOT_FOUND" ) );
   }

   @Test
   public void managesProjectsWithTheirMetaAndLocalData() throws Exception {
      // Each POST without an id gets one from the server, which id reads from the reply.
      String alpha = id( call( "rest", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Alpha\"}" ) );
      String beta = id( call( "rest", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Beta\"}" ) );
      // showMine=false lists all projects whatever their team.
      String list = call( "rest", "GET", "/json/ProjectManagement/Projects?showMine=false", null );
      assertTrue( list.contains( "\"description\":\"Alpha\"" ) && list.contains( "\"description\":\"Beta\"" ), list );
      // showMine (the default) lists only the projects whose team holds the caller
      assertTrue( !call( "rest", "GET", "/json/ProjectManagement/Projects", null ).contains( "Alpha" ) );

      // The PUT sends only the description, and the read below checks the new value.
      call( "rest", "PUT", "/json/ProjectManagement/Project/" + alpha, "{\"description\":\"Alpha 2\"}" );
      assertTrue( call( "rest", "GET", "/json/ProjectManagement/Project/" + alpha, null ).contains( "\"description\":\"Alpha 2\"" ) );
      String meta = call( "rest", "GET", "/json/ProjectManagement/Project/" + alpha + "/meta", null );
      // The meta reply must mark the project writeable for this user and describe its description
      // field.
      assertTrue( meta.contains( "\"writeable\":true" ) && meta.contains( "\"description\"" ), meta );
      assertTrue( call( "rest", "GET", "/json/ProjectManagement/Project/" + alpha + "/meta/description", null )
         .contains( "\"type\":\"STRING\"" ) );
      // A local read of one field returns the field wrapped in a "local" object.
      assertTrue( call( "rest", "GET", "/json/ProjectManagement/Project/" + alpha + "/local/description", null )
         .contains( "\"local\":{\"description\":\"Alpha 2\"}" ) );

      // Deleting one project leaves the other; the deleted one is then answered with
      // DATA_NOT_FOUND.
      assertTrue( call( "rest", "DELETE", "/json/ProjectManagement/Project/" + beta, null ).contains( "\"statusCode\":\"OK\"" ) );
      assertTrue( call( "rest", "GET", "/json/ProjectManagement/Project/" + beta, null ).contains( "DATA_NOT_FOUND" ) );

      // the jobs of the project, listed by the employee they are assigned to
      String dig = id( call( "rest", "POST", "/json/ProjectManagement/Job",
         "{\"description\":\"Dig\",\"project\":\"" + alpha + "\",\"employee\":\"admin\"}" ) );
      String fill = id( call( "rest", "POST", "/json/ProjectManagement/Job",
         "{\"description\":\"Fill\",\"project\":\"" + alpha + "\",\"employee\":\"admin\"}" ) );
      call( "rest", "PUT", "/json/ProjectManagement/Job/" + dig, "{\"description\":\"Dig deeper\"}" );
      call( "rest", "DELETE", "/json/ProjectManagement/Job/" + fill, null );
      // The list by employee must show the renamed job and not the deleted one.
      String jobs = call( "rest", "GET", "/json/ProjectManagement/Jobs?employeeId=admin", null );
      assertTrue( jobs.contains( "\"description\":\"Dig deeper\"" ) && !jobs.contains( "Fill" ), jobs );
      assertTrue( call( "rest", "GET", "/json/ProjectManagement/Job/" + fill, null ).contains( "DATA_NOT_FOUND" ) );
   }

   @Test
   public void tracksTimesOnAJob() throws Exception {
      // the administrator is an employee (installation.settings) and tracks his own times
      String project = id( call( "admin", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Tracked\"}" ) );
      String job = id( call( "admin", "POST", "/json/ProjectManagement/Job",
         "{\"description\":\"Build\",\"project\":\"" + project + "\",\"employee\":\"admin\"}" ) );
      // Two times of two and three hours are tracked on consecutive days for the same job.
      String first = id( call( "admin", "POST", "/json/Tracking/TimeBit",
         "{\"job\":\"" + job + "\",\"employee\":\"admin\",\"date\":\"2026-11-10\",\"duration\":2.0,\"note\":\"first\"}" ) );
      String second = id( call( "admin", "POST", "/json/Tracking/TimeBit",
         "{\"job\":\"" + job + "\",\"employee\":\"admin\",\"date\":\"2026-11-11\",\"duration\":3.0,\"note\":\"second\"}" ) );
      // A range that starts at the second time's date leaves the first time out.
      String later = call( "admin", "GET", "/json/Tracking/TimeBits?startDate=2026-11-11&endDate=2026-11-30", null );
      assertTrue( later.contains( "\"note\":\"second\"" ) && !later.contains( "first" ), later );

      // the id read from the list finds the time again
      call( "admin", "PUT", "/json/Tracking/TimeBit/" + first,
         "{\"job\":\"" + job + "\",\"employee\":\"admin\",\"date\":\"2026-11-10\",\"duration\":2.0,\"note\":\"changed\"}" );
      assertTrue( call( "admin", "GET", "/json/Tracking/TimeBit/" + first, null ).contains( "\"note\":\"changed\"" ) );
      call( "admin", "DELETE", "/json/Tracking/TimeBit/" + second, null );
      String all = call( "admin", "GET", "/json/Tracking/TimeBits?startDate=2026-11-01&endDate=2026-11-30", null );
      assertTrue( all.contains( "changed" ) && !all.contains( "second" ), all );
      // Listing times without a date range is refused with INVALID_PARAMETERS.
      assertTrue( call( "admin", "GET", "/json/Tracking/TimeBits", null ).contains( "INVALID_PARAMETERS" ) );
      // the signed-in user's own time (no employee given) is found again by the id it is given
      String own = id( call( "admin", "POST", "/json/Tracking/TimeBit",
         "{\"job\":\"" + job + "\",\"date\":\"2026-11-12\",\"duration\":1.0,\"note\":\"own\"}" ) );
      // The id given for the signed-in user's own time must find it again and delete it.
      assertTrue( call( "admin", "GET", "/json/Tracking/TimeBit/" + own, null ).contains( "\"note\":\"own\"" ), own );
      assertTrue( call( "admin", "DELETE", "/json/Tracking/TimeBit/" + own, null ).contains( "\"statusCode\":\"OK\"" ), own );
      // A date seven days (7 × 86400000 ms) ahead must be refused with the server's message about
      // future times.
      String nextWeek = new java.text.SimpleDateFormat( "yyyy-MM-dd" ).format( new Date( System.currentTimeMillis() + 7 * 86400000L ) );
      assertTrue( call( "admin", "POST", "/json/Tracking/TimeBit", "{\"job\":\"" + job + "\",\"date\":\"" + nextWeek
         + "\",\"duration\":1.0}" ).contains( "Times in the future may not be tracked" ) );
      // the job's todo of today started: its time runs
      String today = new java.text.SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() );
      String started = call( "admin", "PUT", "/json/Tracking/Todo/" + today + "_" + job, "{\"running\":true}" );
      assertTrue( started.contains( "\"running\":true" ), started );

      // the absences the workflow settings name as relevant (installation.settings), the presence left out
      absence( "2026-11-16", "Holiday" );
      absence( "2026-11-17", "Sickness" );
      absence( "2026-11-18", "Present" );
      String absences = call( "admin", "GET", "/json/Tracking/Absences?startDate=2026-11-01&endDate=2026-11-30", null );
      assertTrue( absences.contains( "\"absenceType\":\"Holiday\"" ) && absences.contains( "\"absenceType\":\"Sickness\"" )
         && !absences.contains( "Present" ), absences );
      // The search starts at the text Holiday and takes the next id after it, which relies on an
      // absence's id being written after its absenceType in the reply.
      String holiday = id( absences.substring( absences.indexOf( "\"id\":\"", absences.indexOf( "Holiday" ) ) ) );
      assertTrue( call( "admin", "GET", "/json/Tracking/Absence/" + holiday, null ).contains( "\"absenceType\":\"Holiday\"" ), holiday );
      // An employee filter that names no employee is answered with DATA_NOT_FOUND.
      assertTrue( call( "admin", "GET", "/json/Tracking/Absences?showMine=false&employeeId=NOPE", null ).contains( "DATA_NOT_FOUND" ) );
   }

   /** The todo of another employee's job is not in the signed-in user's tracker: changing it is answered, not failed. */
   @Test
   public void aTodoOfAnotherEmployeesJobIsNotFoundForTheSignedInUser() throws Exception {
      String project = id( call( "admin", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Theirs\"}" ) );
      String job = id( call( "admin", "POST", "/json/ProjectManagement/Job",
         "{\"description\":\"Paint\",\"project\":\"" + project + "\",\"employee\":\"rest\"}" ) );
      String today = new java.text.SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() );
      String reply = call( "admin", "PUT", "/json/Tracking/Todo/" + today + "_" + job, "{\"running\":true}" );
      // The reply carries DATA_NOT_FOUND instead of an HTTP failure, as the test's comment above
      // it requires.
      assertTrue( reply.contains( "DATA_NOT_FOUND" ), reply );
   }

   @Test
   public void listsTheKeywordCategoriesOfTheInstallation() throws Exception {
      // The reply must begin with status 200 and, as its first field, the OK status code.
      assertTrue( call( "admin", "GET", "/json/InfoMarket/KeywordCategory", null ).startsWith( "200 {\"statusCode\":\"OK\"" ) );
   }

   /** An absence applied for by a member of a unit is a ballot of the unit's manager (the installation's workflow config). */
   @Test
   public void anAbsenceAppliedForIsABallotOfTheUnitManager() throws Exception {
      Server server = Server.getServer();
      // The unit Team names admin as its manager, and the employee "rest" becomes its member.
      Document unit = server.create( "Unit" );
      unit.setValue( "Unit", new Value( "Team" ) );
      unit.collectionValue( "UnitManagers" ).add( new Value( new DocumentLink( "Default", "Employee", new Value( "admin" ) ) ) );
      unit.save();
      Document member = server.load( new DocumentLink( "Default", "Employee", new Value( "rest" ) ) );
      member.collectionValue( "Unit" ).add( new Value( unit.createDocumentLink() ) );
      member.save();
      // The applicant is "rest", so the ballot lands with the unit's manager, admin.
      assertTrue( call( "rest", "POST", "/json/Tracking/AbsenceApplication", "{\"employee\":\"rest\",\"absenceType\":\"Holiday\","
         + "\"startDate\":\"2027-03-01\",\"endDate\":\"2027-03-02\",\"isDeleteRequest\":false}" ).contains( "\"statusCode\":\"OK\"" ) );
      String ballots = call( "admin", "GET", "/json/Team/Ballot", null );
      // Admin's ballots must name the UnitManagers ballot and the applicant's employee link.
      assertTrue( ballots.contains( "\"name\":\"UnitManagers\"" ) && ballots.contains( "Default/Employee/rest" ), ballots );
      // the workflow container is the host's: the ballot left open ends with the test
      for( com.cyteto.v20.workflow.Ballot ballot : com.cyteto.v20.workflow.WorkflowContainer.getInstance().getOpenBallots( "0", null ) ) {
         com.cyteto.v20.workflow.WorkflowContainer.getInstance().close( ballot.getWorkflowId(), "cancelled" );
      }
   }

   /** The administrator applies for another employee: the employee's days are applied for and the unit manager votes. */
   @Test
   public void theAdministratorAppliesForAnotherEmployeesAbsence() throws Exception {
      Server server = Server.getServer();
      // A second user is added with an Employee document of the same key, in a unit managed by
      // "rest".
      AccessManager.getInstance().addUser( new User( 7002, "0", "abby" ) );
      Document unit = server.create( "Unit" );
      unit.setValue( "Unit", new Value( "Crew" ) );
      unit.collectionValue( "UnitManagers" ).add( new Value( new DocumentLink( "Default", "Employee", new Value( "rest" ) ) ) );
      unit.save();
      Document abby = server.create( "Employee" );
      abby.setValue( "Employee", new Value( "abby" ) );
      abby.collectionValue( "Unit" ).add( new Value( unit.createDocumentLink() ) );
      // The new employee gets active, status, branch and work-time values before the application,
      // as the applied days below depend on them.
      abby.setValue( "Active", new Value( true ) );
      abby.setValue( "Status", new Value( "Fixed" ) );
      abby.setValue( "Filiale", new Value( "Standard" ) );
      abby.setValue( "WorkTime", new Value( 100.0 ) );
      abby.save();
      // Admin applies on the new employee's behalf, which the server must accept.
      assertTrue( call( "admin", "POST", "/json/Tracking/AbsenceApplication", "{\"employee\":\"abby\",\"absenceType\":\"Holiday\","
         + "\"startDate\":\"2027-04-05\",\"endDate\":\"2027-04-06\",\"isDeleteRequest\":false}" ).contains( "\"statusCode\":\"OK\"" ) );
      // Reads the WorkingTime documents that link the new employee; each applied day yields one,
      // marked AppliedForHoliday.
      com.cyteto.v20.datastore.Query days = com.cyteto.v20.datastore.Query.create( false, "WorkingTime" );
      days.add( "Employee", "=", new Value( abby.createDocumentLink() ) );
      java.util.List<String> presences = new java.util.ArrayList<String>();
      for( Document day : server.perform( days ) ) {
         presences.add( day.stringValue( "Presence" ) );
      }
      // The application spans two days, so exactly two presences are expected.
      assertEquals( Arrays.asList( "AppliedForHoliday", "AppliedForHoliday" ), presences );
      // The ballot reaches "rest" as the unit's manager and names the new employee's link.
      String ballots = call( "rest", "GET", "/json/Team/Ballot", null );
      assertTrue( ballots.contains( "\"name\":\"UnitManagers\"" ) && ballots.contains( "Default/Employee/abby" ), ballots );
      // As in the previous test, every open ballot of client "0" is closed as cancelled so that no
      // ballot outlives the test.
      for( com.cyteto.v20.workflow.Ballot ballot : com.cyteto.v20.workflow.WorkflowContainer.getInstance().getOpenBallots( "0", null ) ) {
         com.cyteto.v20.workflow.WorkflowContainer.getInstance().close( ballot.getWorkflowId(), "cancelled" );
      }
   }

   /**
    * Stores one eight-hour WorkingTime of admin on the given date with the given presence, keyed
    * by date and presence joined.
    */
   private static void absence( String date, String presence ) throws Exception {
      Server server = Server.getServer();
      Document time = server.create( "WorkingTime" );
      time.setValue( "WorkingTime", new Value( date + presence ) );
      time.setValue( "Employee", new Value( new DocumentLink( "Default", "Employee", new Value( "admin" ) ) ) );
      time.setValue( "Date", new Value( new DateTime( new java.text.SimpleDateFormat( "yyyy-MM-dd" ).parse( date ) ) ) );
      time.setValue( "Presence", new Value( presence ) );
      time.setValue( "Duration", new Value( 8.0 ) );
      time.save();
   }

   @Test
   public void readsTheCurrenciesOfTheInstallation() throws Exception {
      // The shipped currencies include EUR and USD; USD is marked as not the euro, and CHF is not
      // present.
      String all = call( "rest", "GET", "/json/BaseData/Currencies", null );
      assertTrue( all.contains( "\"id\":\"EUR\"" ) && all.contains( "\"id\":\"USD\"" ), all );
      assertTrue( call( "rest", "GET", "/json/BaseData/Currency/USD", null ).contains( "\"euro\":false" ) );
      assertTrue( call( "rest", "GET", "/json/BaseData/Currency/CHF", null ).contains( "DATA_NOT_FOUND" ) );
   }

   @Test
   public void keepsInfoNodesUnderTheirKeywords() throws Exception {
      String java = id( call( "rest", "POST", "/json/InfoMarket/InfoNode",
         "{\"keywordText\":\"Java\",\"category\":\"howto\",\"content\":\"first\"}" ) );
      String maven = id( call( "rest", "POST", "/json/InfoMarket/InfoNode",
         "{\"keywordText\":\"Maven\",\"category\":\"howto\",\"content\":\"second\"}" ) );
      // Posting info nodes under new keyword texts also adds those keywords to the keyword list.
      String keywords = call( "rest", "GET", "/json/InfoMarket/Keywords", null );
      assertTrue( keywords.contains( "\"keyword\":\"Java\"" ) && keywords.contains( "\"keyword\":\"Maven\"" ), keywords );

      call( "rest", "PUT", "/json/InfoMarket/InfoNode/" + java, "{\"content\":\"changed\",\"category\":\"howto\"}" );
      assertTrue( call( "rest", "GET", "/json/InfoMarket/InfoNode/" + java, null ).contains( "\"content\":\"changed\"" ) );
      call( "rest", "DELETE", "/json/InfoMarket/InfoNode/" + maven, null );
      // The category filter must show the changed node and not the deleted one.
      String howto = call( "rest", "GET", "/json/InfoMarket/InfoNodes?category=howto", null );
      assertTrue( howto.contains( "changed" ) && !howto.contains( "second" ), howto );
      assertTrue( call( "rest", "GET", "/json/InfoMarket/InfoNode/" + maven, null ).contains( "DATA_NOT_FOUND" ) );
   }

   @Test
   public void makesOneFileFolderPerProject() throws Exception {
      String first = id( call( "rest", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Filed\"}" ) );
      String second = id( call( "rest", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Filed too\"}" ) );
      // A folder is made for a project by its link; a second folder for the same project is
      // refused with DUPLICATE_KEY.
      String firstFolder = call( "rest", "POST", "/json/Flyer/Folder", "{\"link\":\"Default/Project/" + first + "\"}" );
      String secondFolder = call( "rest", "POST", "/json/Flyer/Folder", "{\"link\":\"Default/Project/" + second + "\"}" );
      assertTrue( firstFolder.contains( "\"statusCode\":\"OK\"" ) && secondFolder.contains( "\"statusCode\":\"OK\"" ), firstFolder );
      assertTrue( call( "rest", "POST", "/json/Flyer/Folder", "{\"link\":\"Default/Project/" + first + "\"}" )
         .contains( "DUPLICATE_KEY" ) );
      // A link to a project that does not exist is answered with DATA_NOT_FOUND.
      assertTrue( call( "rest", "POST", "/json/Flyer/Folder", "{\"link\":\"Default/Project/NOPE\"}" ).contains( "DATA_NOT_FOUND" ) );

      // folders in the projects' folders, found again by their name
      call( "rest", "POST", "/json/Flyer/Folder", "{\"name\":\"Specs\",\"parent\":\"" + id( firstFolder ) + "\"}" );
      call( "rest", "POST", "/json/Flyer/Folder", "{\"name\":\"Specs\",\"parent\":\"" + id( secondFolder ) + "\"}" );
      String plans = id( call( "rest", "POST", "/json/Flyer/Folder", "{\"name\":\"Plans\",\"parent\":\"" + id( firstFolder ) + "\"}" ) );
      // a sub folder's and a project's folder's description is changed
      for( String folder : new String[] { plans, id( secondFolder ) } ) {
         assertTrue( call( "rest", "PUT", "/json/Flyer/Folder/" + folder, "{\"description\":\"drafts (old)\"}" )
            .contains( "\"statusCode\":\"OK\"" ), folder );
         assertTrue( call( "rest", "GET", "/json/Flyer/Folder/" + folder, null ).contains( "\"description\":\"drafts (old)\"" ), folder );
      }
      String specs = call( "rest", "GET", "/json/Flyer/Folders?name=Specs", null );
      // Splitting with limit -1 keeps trailing pieces, so exactly three pieces means exactly two
      // Specs folders are listed.
      assertTrue( specs.split( "\"name\":\"Specs\"", -1 ).length == 3 && !specs.contains( "Plans" ), specs );
      // Listing folders without a name filter is refused with INVALID_PARAMETERS.
      assertTrue( call( "rest", "GET", "/json/Flyer/Folders", null ).contains( "INVALID_PARAMETERS" ) );

      // a project's folder deleted with what it holds; the project stays
      assertTrue( call( "rest", "DELETE", "/json/Flyer/Folder/" + id( firstFolder ), null ).contains( "\"statusCode\":\"OK\"" ) );
      assertTrue( call( "rest", "GET", "/json/Flyer/Folder/" + id( firstFolder ), null ).contains( "DATA_NOT_FOUND" ) );
      assertTrue( call( "rest", "GET", "/json/Flyer/Folders?name=Plans", null ).contains( "\"statusCode\":\"OK\"" )
         && !call( "rest", "GET", "/json/Flyer/Folders?name=Plans", null ).contains( "\"name\":\"Plans\"" ) );
      // The project itself survives the deletion of its folder.
      assertTrue( call( "rest", "GET", "/json/ProjectManagement/Project/" + first, null ).contains( "\"description\":\"Filed\"" ) );
   }

   @Test
   public void listsTicketsByStatus() throws Exception {
      call( "rest", "POST", "/json/ProductManagement/Ticket", "{\"nameLong\":\"Crash\",\"status\":\"open\"}" );
      String slow = id( call( "rest", "POST", "/json/ProductManagement/Ticket", "{\"nameLong\":\"Slow\",\"status\":\"open\"}" ) );
      // Only the second ticket is closed, so the open filter must list the first and not the
      // second.
      call( "rest", "PUT", "/json/ProductManagement/Ticket/" + slow, "{\"status\":\"closed\"}" );
      String open = call( "rest", "GET", "/json/ProductManagement/Tickets?statuses=open", null );
      assertTrue( open.contains( "Crash" ) && !open.contains( "Slow" ), open );
      // Statuses are given as a comma-separated list, so open,closed lists both tickets.
      assertTrue( call( "rest", "GET", "/json/ProductManagement/Tickets?statuses=open,closed", null ).contains( "Slow" ) );
   }

   /** A ticket posted with an id, as one posted without, is read, changed and deleted by the id its list shows. */
   @Test
   public void aTicketIsFoundByTheIdItIsListedWith() throws Exception {
      call( "rest", "POST", "/json/ProductManagement/Ticket", "{\"id\":\"T1\",\"nameLong\":\"Named\"}" );
      String numbered = id( call( "rest", "POST", "/json/ProductManagement/Ticket", "{\"nameLong\":\"Numbered\"}" ) );
      // The status filter 00 is the status that a new ticket is stored with, as the FoundBy test
      // checks, so both new tickets are listed.
      String tickets = call( "rest", "GET", "/json/ProductManagement/Tickets?statuses=00", null );
      assertTrue( tickets.contains( "\"id\":\"T1\"" ) && tickets.contains( "\"id\":\"" + numbered + "\"" ), tickets );
      // The same read, change and delete steps must work for the given id and for the server-made
      // id.
      for( String id : new String[] { "T1", numbered } ) {
         call( "rest", "PUT", "/json/ProductManagement/Ticket/" + id, "{\"nameLong\":\"Changed " + id + "\"}" );
         assertTrue( call( "rest", "GET", "/json/ProductManagement/Ticket/" + id + "/local/nameLong", null ).contains( "Changed " + id ), id );
         call( "rest", "DELETE", "/json/ProductManagement/Ticket/" + id, null );
         assertTrue( call( "rest", "GET", "/json/ProductManagement/Ticket/" + id, null ).contains( "DATA_NOT_FOUND" ), id );
      }
   }

   /** A ticket filed through the API is found and reported by the employee of the user who files it. */
   @Test
   public void aFiledTicketIsReportedByTheEmployeeOfItsUser() throws Exception {
      // The ticket is loaded directly from the Default datastore to check the stored links, not
      // the REST view.
      String id = id( call( "rest", "POST", "/json/ProductManagement/Ticket", "{\"nameLong\":\"Hangs\"}" ) );
      Document ticket = Server.getServer().load( new DocumentLink( "Default", "Ticket", new Value( id ) ) );
      // Both FoundBy and ReportedBy must link the Employee whose key is the caller's login.
      assertEquals( "rest", ticket.documentLinkValue( "FoundBy" ).getKey().stringValue() );
      assertEquals( "rest", ticket.documentLinkValue( "ReportedBy" ).getKey().stringValue() );
      assertEquals( "00", ticket.stringValue( "Status" ) );
   }

   @Test
   public void managesCustomersAndFiltersThemByName() throws Exception {
      String acme = id( call( "rest", "POST", "/json/CRM/Company", "{\"name\":\"Acme\",\"city\":\"Bonn\"}" ) );
      call( "rest", "POST", "/json/CRM/Company", "{\"name\":\"Zeta\",\"city\":\"Kiel\"}" );
      // a customer of another datastore (e.g. an import's staging one) is none of the Default datastore's
      Document staged = Server.getServer().create( "Temp", "Customer" );
      staged.setValue( "Name", new Value( "Zeta staged" ) );
      staged.save();
      // The name filter matches the start of a name, so the three-letter prefix finds the full
      // name but not the staged customer.
      String found = call( "rest", "GET", "/json/CRM/Companies?name=Zet", null );
      assertTrue( found.contains( "\"name\":\"Zeta\"" ) && !found.contains( "Acme" ) && !found.contains( "staged" ), found );

      call( "rest", "PUT", "/json/CRM/Company/" + acme, "{\"name\":\"Acme Ltd\",\"city\":\"Bonn\"}" );
      assertTrue( call( "rest", "GET", "/json/CRM/Company/" + acme, null ).contains( "\"name\":\"Acme Ltd\"" ) );
      call( "rest", "DELETE", "/json/CRM/Company/" + acme, null );
      String all = call( "rest", "GET", "/json/CRM/Companies", null );
      assertTrue( all.contains( "Zeta" ) && !all.contains( "Acme" ), all );
      // a contact of a company that does not exist
      assertTrue( call( "rest", "POST", "/json/CRM/Contact", "{\"company\":\"NOPE\"}" ).contains( "DATA_NOT_FOUND" ) );
      // a contact of a company is one of its Contacts
      String zeta = id( found );
      assertTrue( call( "rest", "GET", "/json/CRM/Company/" + zeta + "/local/name", null ).contains( "\"local\":{\"name\":\"Zeta\"}" ) );
      String contact = id( call( "rest", "POST", "/json/CRM/Contact", "{\"company\":\"" + zeta + "\",\"contactName\":\"Lee\"}" ) );
      assertTrue( call( "rest", "GET", "/json/CRM/Contact/" + contact, null ).contains( "\"contactName\":\"Lee\"" ) );
      // The customer's Contacts collection must hold exactly the one link to the new contact.
      assertEquals( Arrays.asList( new Value( new DocumentLink( "Default", "Contact", new Value( contact ) ) ) ),
         Server.getServer().load( new DocumentLink( "Default", "Customer", new Value( zeta ) ) ).collectionValue( "Contacts" ) );
      // a company under the number it is given
      call( "rest", "POST", "/json/CRM/Company", "{\"id\":\"ACME\",\"name\":\"Acme numbered\"}" );
      assertTrue( call( "rest", "GET", "/json/CRM/Company/ACME", null ).contains( "\"name\":\"Acme numbered\"" ) );
      // a second company under that number is refused, the first is kept
      assertFalse( call( "rest", "POST", "/json/CRM/Company", "{\"id\":\"ACME\",\"name\":\"Acme again\"}" ).contains( "\"statusCode\":\"OK\"" ) );
      String numbered = call( "rest", "GET", "/json/CRM/Companies?name=Acme", null );
      assertTrue( numbered.contains( "Acme numbered" ) && !numbered.contains( "Acme again" ), numbered );
   }

   /** A user who may only read a customer cannot delete it; its owner and the administrator can. */
   @Test
   public void aCustomerIsDeletedOnlyByTheUsersWhoMayDeleteIt() throws Exception {
      // A third user, with no other role, is added as the reader.
      AccessManager.getInstance().addUser( new User( 7003, "0", "reader" ) );
      // The check runs twice, once with the owner "rest" deleting and once with admin.
      for( String deleter : new String[] { "rest", "admin" } ) {
         String customer = id( call( "rest", "POST", "/json/CRM/Company", "{\"name\":\"Read only\"}" ) );
         com.cyteto.v20.access.model.IndividualAccessRights rights = Server.getServer()
            .load( new DocumentLink( "Default", "Customer", new Value( customer ) ) ).getAccessRights();
         // The owner is set to the id that startServer gave the user "rest", and everyone else
         // gets READ.
         rights.setOwner( 7001 );
         rights.setOthersAccess( AccessManager.READ );
         // The reader may read the customer but is refused the delete with ACCESS_DENIED.
         assertTrue( call( "reader", "DELETE", "/json/CRM/Company/" + customer, null ).contains( "ACCESS_DENIED" ) );
         assertTrue( call( "reader", "GET", "/json/CRM/Company/" + customer, null ).contains( "\"name\":\"Read only\"" ) );
         assertTrue( call( deleter, "DELETE", "/json/CRM/Company/" + customer, null ).contains( "\"statusCode\":\"OK\"" ) );
         // After the permitted delete, the reader's read finds nothing.
         assertTrue( call( "reader", "GET", "/json/CRM/Company/" + customer, null ).contains( "DATA_NOT_FOUND" ) );
      }
   }

   @Test
   public void keepsOffersAndForumEntries() throws Exception {
      String project = id( call( "rest", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Offered\"}" ) );
      call( "rest", "POST", "/json/Accounting/OfferHeader", "{\"description\":\"Offer A\",\"project\":\"" + project + "\"}" );
      call( "rest", "POST", "/json/Accounting/OfferHeader", "{\"description\":\"Offer B\",\"project\":\"" + project + "\"}" );
      String offers = call( "rest", "GET", "/json/Accounting/OfferHeaders", null );
      assertTrue( offers.contains( "Offer A" ) && offers.contains( "Offer B" ), offers );

      // an offer read, changed and deleted by the id its list gives
      String offer = id( call( "rest", "GET", "/json/Accounting/OfferHeaders", null ) );
      assertTrue( call( "rest", "GET", "/json/Accounting/OfferHeader/" + offer, null ).contains( "Offer " ), offer );
      call( "rest", "PUT", "/json/Accounting/OfferHeader/" + offer, "{\"description\":\"Offer C\"}" );
      assertTrue( call( "rest", "GET", "/json/Accounting/OfferHeaders", null ).contains( "Offer C" ) );
      call( "rest", "DELETE", "/json/Accounting/OfferHeader/" + offer, null );
      // The deleted offer is answered with DATA_NOT_FOUND.
      assertTrue( call( "rest", "GET", "/json/Accounting/OfferHeader/" + offer, null ).contains( "DATA_NOT_FOUND" ) );

      call( "rest", "POST", "/json/Forum/ForumEntry", "{\"text\":\"Hello\",\"topic\":\"Welcome\"}" );
      // Two entries on two topics give the topic list and the title filter something to tell
      // apart.
      String monday = id( call( "rest", "POST", "/json/Forum/ForumEntry", "{\"text\":\"Release on Monday\",\"topic\":\"Release\"}" ) );
      assertTrue( call( "rest", "GET", "/json/Forum/ForumEntries", null ).contains( "\"text\":\"Hello\"" ) );
      // stamped with the employee of the user who wrote it
      assertTrue( call( "rest", "GET", "/json/Forum/ForumEntry/" + monday, null ).contains( "\"lastModifiedBy\":\"rest\"" ) );
      assertTrue( call( "rest", "GET", "/json/Forum/ForumEntry/" + monday + "/meta", null ).contains( "\"text\"" ) );
      // the topics of the entries
      String topics = call( "rest", "GET", "/json/Forum/Topics", null );
      assertTrue( topics.contains( "\"title\":\"Welcome\"" ) && topics.contains( "\"title\":\"Release\"" ), topics );
      // The title filter matches the start of a title, so it finds Release and not Welcome.
      String release = call( "rest", "GET", "/json/Forum/Topics?title=Rel", null );
      assertTrue( release.contains( "Release" ) && !release.contains( "Welcome" ), release );
      // the topic goes with its last entry
      call( "rest", "DELETE", "/json/Forum/ForumEntry/" + monday, null );
      assertTrue( !call( "rest", "GET", "/json/Forum/Topics", null ).contains( "Release" ) );
   }

   /** The filters of the lists compare the links the documents hold (the types declare the fields links). */
   @Test
   public void listsTheDocumentsThatLinkTheFilteredOne() throws Exception {
      String acme = id( call( "admin", "POST", "/json/CRM/Company", "{\"name\":\"Linked Ltd\"}" ) );
      // A project whose customer key links to no customer fails validation with VALIDITY_ERROR.
      assertTrue( call( "admin", "POST", "/json/ProjectManagement/Project", "{\"customer\":\"NOPE\"}" ).contains( "VALIDITY_ERROR" ) );
      String project = id( call( "admin", "POST", "/json/ProjectManagement/Project",
         "{\"description\":\"Team work\",\"customer\":\"" + acme + "\",\"projectTeam\":[\"admin\"]}" ) );
      call( "admin", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Solo work\"}" );
      // With employeeId=admin, only the project whose team holds admin is listed.
      String teams = call( "admin", "GET", "/json/ProjectManagement/Projects?showMine=false&employeeId=admin", null );
      assertTrue( teams.contains( "Team work" ) && !teams.contains( "Solo work" ), teams );
      // The default showMine gives the same project for admin, who is in its team.
      assertTrue( call( "admin", "GET", "/json/ProjectManagement/Projects", null ).contains( "Team work" ) );

      String other = id( call( "admin", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Other\"}" ) );
      // Offers and confirmations are checked alike, each with one document on each project.
      for( String type : new String[] { "OfferHeader", "ConfirmationHeader" } ) {
         call( "admin", "POST", "/json/Accounting/" + type, "{\"description\":\"Mine\",\"project\":\"" + project + "\"}" );
         call( "admin", "POST", "/json/Accounting/" + type, "{\"description\":\"Theirs\",\"project\":\"" + other + "\"}" );
         // The project filter compares the document's project link.
         String found = call( "admin", "GET", "/json/Accounting/" + type + "s?project=" + project, null );
         assertTrue( found.contains( "Mine" ) && !found.contains( "Theirs" ), found );
         // joined through the project to its customer
         found = call( "admin", "GET", "/json/Accounting/" + type + "s?customer=" + acme, null );
         assertTrue( found.contains( "Mine" ) && !found.contains( "Theirs" ), found );
      }
      // Only the first ticket links the customer, so the customerId filter must leave out the
      // second.
      call( "admin", "POST", "/json/ProductManagement/Ticket", "{\"nameLong\":\"Printer jam\",\"customer\":\"" + acme + "\"}" );
      call( "admin", "POST", "/json/ProductManagement/Ticket", "{\"nameLong\":\"Paper out\"}" );
      String tickets = call( "admin", "GET", "/json/ProductManagement/Tickets?customerId=" + acme, null );
      assertTrue( tickets.contains( "Printer jam" ) && !tickets.contains( "Paper out" ), tickets );

      // For travels, drives and food, one document is made for admin and one for "rest" on the
      // same project.
      for( String type : new String[] { "Travel", "Drive", "Food" } ) {
         String mine = id( call( "admin", "POST", "/json/Tracking/" + type, "{\"employee\":\"admin\",\"project\":\"" + project + "\"}" ) );
         String theirs = id( call( "admin", "POST", "/json/Tracking/" + type, "{\"employee\":\"rest\",\"project\":\"" + project + "\"}" ) );
         // The explicit employee filter and the default showMine must both list admin's document
         // and not the other.
         for( String query : new String[] { "?showMine=false&employeeId=admin", "" } ) {
            String found = call( "admin", "GET", "/json/Tracking/" + type + "s" + query, null );
            assertTrue( found.contains( "\"id\":\"" + mine + "\"" ) && !found.contains( "\"id\":\"" + theirs + "\"" ), type + query + found );
         }
      }
   }

   /**
    * A comment of a ticket is read, changed and deleted by the id (number and ticket) it is given,
    * and listed with or without its ticket's id.
    */
   @Test
   public void keepsTheCommentsOfATicketUnderTheirNumbers() throws Exception {
      String ticket = id( call( "rest", "POST", "/json/ProductManagement/Ticket", "{\"nameLong\":\"Commented\"}" ) );
      // A comment id contains a "|" that is escaped as %7C for the path; the id ends with "|" and
      // the ticket id.
      String first = id( call( "rest", "POST", "/json/ProductManagement/Comment",
         "{\"ticket\":\"" + ticket + "\",\"title\":\"first\",\"text\":\"Seen here\"}" ) ).replace( "|", "%7C" );
      String second = id( call( "rest", "POST", "/json/ProductManagement/Comment",
         "{\"ticket\":\"" + ticket + "\",\"title\":\"second\",\"text\":\"Seen there\"}" ) ).replace( "|", "%7C" );
      // Two comments of one ticket must get different ids, both ending with that ticket's id.
      assertTrue( !first.equals( second ) && first.endsWith( "%7C" + ticket ), first );
      assertTrue( call( "rest", "GET", "/json/ProductManagement/Comment/" + first, null ).contains( "\"text\":\"Seen here\"" ) );
      String changed = call( "rest", "PUT", "/json/ProductManagement/Comment/" + first, "{\"text\":\"Seen again\"}" );
      // The PUT's reply carries the id with a plain "|", not the escaped form.
      assertTrue( changed.contains( "\"id\":\"" + first.replace( "%7C", "|" ) + "\"" ), changed );
      call( "rest", "DELETE", "/json/ProductManagement/Comment/" + second, null );
      // The list with the ticket filter and the list without it must agree.
      for( String filter : new String[] { "?ticketId=" + ticket, "" } ) {
         String comments = call( "rest", "GET", "/json/ProductManagement/Comments" + filter, null );
         assertTrue( comments.contains( "Seen again" ) && !comments.contains( "Seen there" ), comments );
      }
   }

   /** A forum conversation is the chain of entries an entry replies to, up to the first one. */
   @Test
   public void followsAConversationToItsFirstEntry() throws Exception {
      // Three entries form a chain: the answer replies to the question, and the thanks reply to
      // the answer.
      String question = id( call( "rest", "POST", "/json/Forum/ForumEntry", "{\"text\":\"Why?\",\"topic\":\"Chain\"}" ) );
      String answer = id( call( "rest", "POST", "/json/Forum/ForumEntry",
         "{\"text\":\"Because\",\"topic\":\"Chain\",\"inReplyTo\":\"" + question + "\"}" ) );
      String thanks = id( call( "rest", "POST", "/json/Forum/ForumEntry",
         "{\"text\":\"Thanks\",\"topic\":\"Chain\",\"inReplyTo\":\"" + answer + "\"}" ) );
      // The conversation of the last entry lists the entries it replies to, nearest first, without
      // the entry itself.
      assertTrue( call( "rest", "GET", "/json/Forum/Conversation/" + thanks, null )
         .contains( "\"entries\":[\"" + answer + "\",\"" + question + "\"]" ) );
   }

   /** A project changes into a state its workflow allows from the state it is in, and no other. */
   @Test
   public void changesTheStateOfAProject() throws Exception {
      // The project starts in Open; moving it to Active is allowed and shows in a fresh read.
      String project = id( call( "admin", "POST", "/json/ProjectManagement/Project", "{\"description\":\"Stated\",\"active\":\"Open\"}" ) );
      assertTrue( call( "admin", "POST", "/json/ProjectManagement/ProjectStateChange",
         "{\"project\":\"" + project + "\",\"state\":\"Active\"}" ).contains( "\"statusCode\":\"OK\"" ) );
      assertTrue( call( "admin", "GET", "/json/ProjectManagement/Project/" + project, null ).contains( "\"active\":\"Active\"" ) );
      // Moving it back to Open is refused with INVALID_PARAMETERS.
      assertTrue( call( "admin", "POST", "/json/ProjectManagement/ProjectStateChange",
         "{\"project\":\"" + project + "\",\"state\":\"Open\"}" ).contains( "INVALID_PARAMETERS" ) );
   }

   @Test
   public void describesItsModulesAndAnswersInXml() throws Exception {
      // The HR module description lists the Employee operations and names no other module.
      String hr = call( "rest", "GET", "/json/System/Module/HR", null );
      assertTrue( hr.contains( "Employee [list, create, read, update, delete]" ) && !hr.contains( "Accounting" ), hr );
      // The same resource can be read as XML by switching the path prefix from /json to /xml.
      assertTrue( call( "rest", "GET", "/xml/HR/Employee/admin", null ).contains( "<firstName>Admin</firstName>" ) );
      // a body that is no JSON
      assertTrue( !call( "rest", "POST", "/json/HR/Employee", "{broken" ).contains( "\"statusCode\":\"OK\"" ) );
   }

   private static String id( String reply ) {
      // The 6 skips the six characters of the opening "id":" text. For a reply containing
      // "id":"E1", the substring runs from E up to the next quote and gives E1.
      int at = reply.indexOf( "\"id\":\"" ) + 6;
      return reply.substring( at, reply.indexOf( '"', at ) );
   }

}
