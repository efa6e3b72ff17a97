/*
 * Exercises a virtual "TeamCalendar" datastore that presents documents of configured types as
 * uniform TeamCalendarEntry documents with Start, End, Employee, Title and Link fields. Each test
 * defines source types and stores employees in the default datastore. It also stores
 * TeamCalendar2Type documents in "Clients", each naming a source type and the source fields that
 * serve as start, end and user, and links them from one TeamCalendar2 document. Querying the
 * virtual store yields one entry per employee of a source document. Saving an entry writes the
 * times back to the source and records a change time per employee in TeamCalendarManager. The last
 * test runs the same kind of data through the team calendar backend.
 */
package de.norvovex.calendar.gui5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.DateTime;

import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar;

import de.norvovex.calendar.TeamCalendar2Config;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;

import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class TeamCalendarDatastoreTest {

   /**
    * Parses in the default time zone; the assertions compare getTime milliseconds, so the zone is
    * the same on both sides.
    */
   private static DateTime at( String time ) throws Exception {
      return new DateTime( new SimpleDateFormat( "yyyy-MM-dd HH:mm" ).parse( time ) );
   }

   /**
    * Creates the document in the named datastore, or in the default one when the name is null, and
    * keys it by a field named like its type. The trailing arguments are name/value pairs; a value
    * that is not already a Value is wrapped by Value.create. An odd count of pairs makes values[i
    * + 1] throw ArrayIndexOutOfBoundsException. For example, store(app, null, "Employee", "alice")
    * saves an Employee keyed "alice" with no other fields.
    */
   private static Document store( Application application, String datastore, String type, String key, Object... values ) throws Exception {
      Document document = datastore == null ? application.create( type ) : application.create( datastore, type );
      document.setValue( type, new Value( key ) );
      for ( int i = 0; i < values.length; i += 2 ) {
         document.setValue( (String) values[i], values[i + 1] instanceof Value ? (Value) values[i + 1] : Value.create( values[i + 1] ) );
      }
      document.save();
      return document;
   }

   /**
    * Wraps a document's link as a Value, which is the form that the Employee fields, the list
    * elements and the Employee query conditions use here.
    */
   private static Value link( Document document ) {
      return new Value( document.createDocumentLink() );
   }

   /**
    * Builds a list value of links in argument order; the Users and Types fields take this form.
    */
   private static Value links( Document... documents ) {
      ValueList list = new ValueList();
      for ( Document document : documents ) {
         list.add( link( document ) );
      }
      return new Value( list );
   }

   /** The type of documents with the field types given as name, type name, ... */
   private static void define( Application application, String type, String... fields ) {
      // Each field gets a string value plus a "Type" property holding the paired type name; for
      // example "Date", "DATETIME" marks Date as a date-time field. The definition is registered
      // as a session template of this application under "Default".
      Document definition = new DocumentImpl( application );
      definition.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( type ) );
      for ( int i = 0; i < fields.length; i += 2 ) {
         definition.setValue( fields[i], new Value( Value.TYPE_STRING ) );
         definition.setProperty( fields[i], "Type", fields[i + 1] );
      }
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( definition, "Default", false ) );
   }

   /**
    * Renders each entry as employee key, a colon and the title, for example "alice:meeting". The
    * order follows the collection, so comparing these lists also checks the query's sort.
    */
   private static List<String> titles( CollectionDocument entries ) {
      List<String> titles = new ArrayList<String>();
      for ( Document entry : entries ) {
         titles.add( entry.documentLinkValue( "Employee" ).getKey().stringValue() + ":" + entry.stringValue( "Title" ) );
      }
      return titles;
   }

   @Test
   void theEntriesOfSeveralEmployeesInAPeriodAreListedAndAnEntryIsMoved() throws Exception {
      String clientId = "teamcalendar" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            // Only the team calendar config and datastore are registered; the datastore is reached
            // later through getInstance.
            return Arrays.<Class<? extends Component>>asList( TeamCalendar2Config.class, TeamCalendarDatastore.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      // "Clients" holds the calendar configuration, kept apart from the default datastore that
      // holds employees and source documents.
      application.addDatastore( new SQLDatastore( application, "Clients", "jdbc:h2:mem:clients" + clientId ) );
      define( application, "TimeEntry", "Date", "DATETIME", "DateEnd", "DATETIME", "Users", "COLLECTION" );
      define( application, "Absence", "DateBegin", "DATETIME", "DateEnd", "DATETIME", "Employee", "DOCUMENT_LINK" );

      Document alice = store( application, null, "Employee", "alice" );
      Document bob = store( application, null, "Employee", "bob" );
      Document carol = store( application, null, "Employee", "carol" );
      // Type "1" maps TimeEntry's Date, DateEnd and Users fields onto the entry's start, end and
      // user. Createable is set only on this type.
      Document appointments = store( application, "Clients", "TeamCalendar2Type", "1", "Type", "TimeEntry",
         "Start", "Date", "End", "DateEnd", "User", "Users", "Createable", true );
      // Type "2" maps Absence, whose single Employee link serves as the user field.
      Document absences = store( application, "Clients", "TeamCalendar2Type", "2", "Type", "Absence",
         "Start", "DateBegin", "End", "DateEnd", "User", "Employee" );
      // The TeamCalendar2 document keyed "Team" lists both types, tying them to this calendar.
      store( application, "Clients", "TeamCalendar2", "Team", "Types", links( appointments, absences ) );

      store( application, null, "TimeEntry", "meeting", "Date", at( "2021-03-02 10:00" ), "DateEnd", at( "2021-03-02 11:00" ),
         "Users", links( alice, bob ) );
      Document dentist = store( application, null, "TimeEntry", "dentist", "Date", at( "2021-03-04 08:00" ),
         "DateEnd", at( "2021-03-04 09:00" ), "Users", links( alice ) );
      // This entry lies in the following month, past the query's end bound, so it is expected not
      // to appear.
      store( application, null, "TimeEntry", "april", "Date", at( "2021-04-01 10:00" ), "DateEnd", at( "2021-04-01 11:00" ),
         "Users", links( alice, bob ) );
      // This entry falls in the period, but its only user is the third employee, whom the employee
      // condition does not match.
      store( application, null, "TimeEntry", "carols", "Date", at( "2021-03-03 10:00" ), "DateEnd", at( "2021-03-03 11:00" ),
         "Users", links( carol ) );
      // The absence lies within the period and belongs to the second employee only.
      store( application, null, "Absence", "holiday", "DateBegin", at( "2021-03-08 00:00" ), "DateEnd", at( "2021-03-10 00:00" ),
         "Employee", link( bob ) );

      // the query of the team calendar backend: the employees' entries from start to end
      TeamCalendarDatastore.getInstance( application );
      Query query = Query.create( "TeamCalendarEntry" );
      query.setDatastore( "TeamCalendar" );
      query.add( Query.exp( "Start", ">=", new Value( at( "2021-03-01 00:00" ) ) ) );
      query.add( Query.exp( "End", "<=", new Value( at( "2021-03-31 23:59" ) ) ) );
      // Either employee matches. The meeting linked to both of them therefore yields two entries,
      // one per employee.
      query.add( Query.or( Query.exp( "Employee", "=", link( alice ) ), Query.exp( "Employee", "=", link( bob ) ) ) );
      query.sort( "Start", true );
      CollectionDocument entries = application.perform( query );
      // Sorted ascending by start: the meeting for each employee, then the dentist appointment,
      // then the absence. The order of the two meeting entries, which share one start, is fixed by
      // this assertion.
      assertEquals( Arrays.asList( "alice:meeting", "bob:meeting", "alice:dentist", "bob:holiday" ), titles( entries ) );

      // moving alice's dentist appointment by a day stores the appointment and tells the calendars
      Document entry = entries.getDocument( 2 );
      // The entry's Link field points back to its source TimeEntry.
      assertEquals( dentist.createDocumentLink(), entry.documentLinkValue( "Link" ) );
      entry.setValue( "Start", new Value( at( "2021-03-05 08:00" ) ) );
      entry.setValue( "End", new Value( at( "2021-03-05 09:00" ) ) );
      // Saving writes Start back to the source's Date field and End to its DateEnd, following type
      // "1"'s mapping, as the reload below checks.
      entry.save();
      Document moved = application.load( dentist.createDocumentLink() );
      assertEquals( at( "2021-03-05 08:00" ).getTime(), moved.dateTimeValue( "Date" ).getTime() );
      // A positive timestamp shows a change was recorded for this client and employee.
      assertTrue( TeamCalendarManager.getLastChange( clientId, link( alice ) ) > 0 );
      // Looking up the saved entry through its own link gives back a document with the same link.
      assertEquals( entry.createDocumentLink(), application.getDocument( entry.createDocumentLink() ).createDocumentLink() );

      // an entry of a type the team calendar is not configured for is not stored
      Document unknown = TeamCalendarDatastore.getInstance( application ).createNewEntry( application,
         at( "2021-03-06 08:00" ).getTime(), at( "2021-03-06 09:00" ).getTime(), new ValueList( Arrays.asList( link( alice ) ) ) );
      unknown.setValue( "Type", new Value( "Meeting" ) );
      assertThrows( DatastoreException.class, () -> unknown.save() );
   }

   @Test
   void anEmployeeTakenOffAnEntryIsToldOfTheChange() throws Exception {
      String clientId = "teamcalendarusers" + System.nanoTime();
      Application application = new UserApplication( new User( 7720, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( TeamCalendar2Config.class, TeamCalendarDatastore.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      application.addDatastore( new SQLDatastore( application, "Clients", "jdbc:h2:mem:clients" + clientId ) );
      define( application, "TimeEntry", "Date", "DATETIME", "DateEnd", "DATETIME", "Users", "COLLECTION" );
      Document alice = store( application, null, "Employee", "alice" );
      Document bob = store( application, null, "Employee", "bob" );
      Document appointments = store( application, "Clients", "TeamCalendar2Type", "1", "Type", "TimeEntry",
         "Start", "Date", "End", "DateEnd", "User", "Users" );
      // Only the TimeEntry type is configured for this calendar.
      store( application, "Clients", "TeamCalendar2", "Team", "Types", links( appointments ) );
      store( application, null, "TimeEntry", "meeting", "Date", at( "2021-03-02 10:00" ), "DateEnd", at( "2021-03-02 11:00" ),
         "Users", links( alice ) );

      TeamCalendarDatastore.getInstance( application );
      Query query = Query.create( "TeamCalendarEntry" );
      query.setDatastore( "TeamCalendar" );
      query.add( Query.exp( "Employee", "=", link( alice ) ) );
      // the meeting handed from alice to bob leaves alice's calendar too
      Document entry = application.perform( query ).getDocument( 0 );
      // Replacing the user list hands the meeting from the first employee to the second. Both then
      // need a change time: the second employee gained the entry and the first lost it.
      entry.setValue( "User", links( bob ) );
      entry.save();
      assertTrue( TeamCalendarManager.getLastChange( clientId, link( bob ) ) > 0 );
      assertTrue( TeamCalendarManager.getLastChange( clientId, link( alice ) ) > 0 );
   }

   @Test
   void theExpressionOfATypeLeavesOutTheDocumentsItDoesNotMatch() throws Exception {
      String clientId = "teamcalendarexpression" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( TeamCalendar2Config.class, TeamCalendarDatastore.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      application.addDatastore( new SQLDatastore( application, "Clients", "jdbc:h2:mem:clients" + clientId ) );
      define( application, "TimeEntry", "Date", "DATETIME", "DateEnd", "DATETIME", "Users", "COLLECTION", "Kind", "STRING" );
      Document alice = store( application, null, "Employee", "alice" );
      Document appointments = store( application, "Clients", "TeamCalendar2Type", "1", "Type", "TimeEntry",
         "Start", "Date", "End", "DateEnd", "User", "Users", "Expression", "Kind != \"Private\"" );
      store( application, "Clients", "TeamCalendar2", "Team", "Types", links( appointments ) );
      store( application, null, "TimeEntry", "meeting", "Date", at( "2021-03-02 10:00" ), "DateEnd", at( "2021-03-02 11:00" ),
         "Users", links( alice ), "Kind", "Work" );
      store( application, null, "TimeEntry", "doctor", "Date", at( "2021-03-03 10:00" ), "DateEnd", at( "2021-03-03 11:00" ),
         "Users", links( alice ), "Kind", "Private" );

      TeamCalendarDatastore.getInstance( application );
      Query query = Query.create( "TeamCalendarEntry" );
      query.setDatastore( "TeamCalendar" );
      query.add( Query.exp( "Start", ">=", new Value( at( "2021-03-01 00:00" ) ) ) );
      query.add( Query.exp( "End", "<=", new Value( at( "2021-03-31 23:59" ) ) ) );
      query.add( Query.exp( "Employee", "=", link( alice ) ) );
      // Only the Work meeting is listed, although both source documents fall in the period and
      // belong to the same employee.
      assertEquals( Arrays.asList( "alice:meeting" ), titles( application.perform( query ) ) );
   }


   @Test
   void theBackendShowsTheEntriesAndHolidaysOfAPeriodAndMovesAnEntry() throws Exception {
      String clientId = "teamcalendarbackend" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            // Besides the calendar classes, the backend and the project components are registered.
            // A clients datastore and a directory service are also added below.
            return Arrays.<Class<? extends Component>>asList( TeamCalendar2Config.class, TeamCalendarDatastore.class,
               ProjectileTeamCalendarBackend.class, ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      define( application, "TimeEntry", "Date", "DATETIME", "DateEnd", "DATETIME", "Users", "COLLECTION" );
      // The Config document names the branch; of the two stored holidays only the one for that
      // branch is expected from getHoliday.
      store( application, null, "Config", "Config", "Filiale", "Berlin" );
      Document alice = store( application, null, "Employee", "alice" );
      Document bob = store( application, null, "Employee", "bob" );
      Document appointments = store( application, "Clients", "TeamCalendar2Type", "1", "Type", "TimeEntry",
         "Start", "Date", "End", "DateEnd", "User", "Users" );
      store( application, "Clients", "TeamCalendar2", "Team", "Types", links( appointments ) );
      Document meeting = store( application, null, "TimeEntry", "meeting", "Date", at( "2021-03-02 10:00" ),
         "DateEnd", at( "2021-03-02 11:00" ), "Users", links( alice, bob ) );
      store( application, null, "TimeEntry", "dentist", "Date", at( "2021-03-04 08:00" ), "DateEnd", at( "2021-03-04 09:00" ),
         "Users", links( alice ) );
      // A mode-2 holiday of the configured branch, inside the queried period.
      store( application, null, "Holyday", "easter", "Filiale", "Berlin", "DateBegin", at( "2021-03-12 00:00" ), "Mode", 2 );
      // Another branch's holiday in the same period; getHoliday is expected to leave it out.
      store( application, null, "Holyday", "elsewhere", "Filiale", "Hamburg", "DateBegin", at( "2021-03-15 00:00" ), "Mode", 2 );

      ProjectileTeamCalendarBackend backend = application.getComponentOfType( ProjectileTeamCalendarBackend.class );
      // The TeamCalendar is built around the backend before the backend is queried; the instance
      // is not kept.
      new TeamCalendar( backend );
      ValueList employees = new ValueList( Arrays.asList( link( alice ), link( bob ) ) );
      ValueList entries = backend.getEntries( employees, at( "2021-03-01 00:00" ), at( "2021-03-31 23:59" ) );
      // Three entries: the shared meeting once for each of the two employees, plus the dentist
      // appointment once.
      assertEquals( 3, entries.size() );
      assertEquals( 1, backend.getHoliday( at( "2021-03-01 00:00" ), at( "2021-03-31 23:59" ) ).size() );

      // dragging bob's meeting two days on moves the appointment for both, keeping its times
      DocumentLink bobsMeeting = null;
      // An entry's key is the source link, a "|" and the employee link, so this loop picks the
      // meeting's entry for the second employee.
      for ( Value entry : entries ) {
         if ( entry.documentLinkValue().getKey().stringValue().equals( meeting.createDocumentLink() + "|" + bob.createDocumentLink() ) ) {
            bobsMeeting = entry.documentLinkValue();
         }
      }
      // Moving one employee's entry moves the shared source document, so the change holds for both
      // employees. The end shifts by the same amount, keeping the one-hour length: a new start at
      // 10:00 gives an end at 11:00.
      backend.move( bobsMeeting, at( "2021-03-04 10:00" ), employees, new Reply() );
      Document moved = application.load( meeting.createDocumentLink() );
      assertEquals( at( "2021-03-04 10:00" ).getTime(), moved.dateTimeValue( "Date" ).getTime() );
      assertEquals( at( "2021-03-04 11:00" ).getTime(), moved.dateTimeValue( "DateEnd" ).getTime() );
   }

}
