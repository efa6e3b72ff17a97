/*
 * Builds an in-memory application with a default SQL datastore and a clients datastore, defines a
 * TimeEntry type, stores employees, appointments, a calendar setup and two holidays, then drives a
 * TeamCalendar through the calls the calendar page makes. The helpers store, at and links turn
 * short argument lists into saved documents, dates and link lists. The single test first reads
 * each employee's entries and the holidays for March 2021. It then checks that a period in another
 * format is flagged, that cached employee changes show before saving, and that a split entry keeps
 * its end. Each of these later steps works on the state the earlier ones leave in the calendar.
 */
package de.norvovex.calendar.ajax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.TeamCalendar2Config;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.ProjectileImpl;

import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;

class TeamCalendarTest {

   /**
    * Creates the document in the default datastore when datastore is null, else in the named one,
    * sets the field named like the type to the key, then applies values as alternating name and
    * value pairs before saving. A name that is not a String fails the cast, and an odd count
    * throws ArrayIndexOutOfBoundsException on the missing value. Values that already are a Value
    * are kept as they are; others go through Value.create.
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
    * Parses minute-precision text in the JVM's default time zone; any other format throws
    * ParseException.
    */
   private static DateTime at( String time ) throws Exception {
      return new DateTime( new SimpleDateFormat( "yyyy-MM-dd HH:mm" ).parse( time ) );
   }

   /**
    * Wraps each document's link in a Value and collects them, in argument order, into one list
    * value for multi-valued link fields such as Users.
    */
   private static Value links( Document... documents ) {
      ValueList list = new ValueList();
      for ( Document document : documents ) {
         list.add( new Value( document.createDocumentLink() ) );
      }
      return new Value( list );
   }

   @Test
   void theCalendarPageGetsTheEntriesOfEachEmployeeAndTheHolidaysOfAPeriod() throws Exception {
      // The nanoTime suffix gives each run its own client id and so its own named H2 in-memory
      // databases, apart from those of other tests in the same JVM.
      String clientId = "ajaxcalendar" + System.nanoTime();
      // The anonymous subclass limits the registered components to these four classes.
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( TeamCalendar2Config.class, ProjectileImpl.class,
               ProjectileDefault.class, ProjectileClients.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      // The clients datastore is added both as a datastore and as a component; the calendar setup
      // documents below are stored in it under its DATASTORE_NAME.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      // Defines TimeEntry for the Default datastore: the "Type" property makes Date and DateEnd
      // date-time fields and Users a collection, so the entries below can hold times and several
      // employees.
      Document definition = new DocumentImpl( application );
      definition.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( "TimeEntry" ) );
      for ( String[] field : new String[][] { { "Date", "DATETIME" }, { "DateEnd", "DATETIME" }, { "Users", "COLLECTION" } } ) {
         definition.setValue( field[0], new Value( Value.TYPE_STRING ) );
         definition.setProperty( field[0], "Type", field[1] );
      }
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( definition, "Default", false ) );
      // The Berlin branch set here is what makes only the Berlin holiday count in the assertion
      // below, although the Hamburg one lies in the period too.
      store( application, null, "Config", "Config", "Filiale", "Berlin" );

      Document alice = store( application, null, "Employee", "alice" );
      Document bob = store( application, null, "Employee", "bob" );
      // Maps the TimeEntry fields to the calendar's roles: Start to Date, End to DateEnd and User
      // to Users.
      Document appointments = store( application, ClientsDatastore.DATASTORE_NAME, "TeamCalendar2Type", "1", "Type", "TimeEntry",
         "Start", "Date", "End", "DateEnd", "User", "Users", "Createable", true );
      store( application, ClientsDatastore.DATASTORE_NAME, "TeamCalendar2", "Team", "Types", links( appointments ),
         "DefaultTypes", new Value( new ValueList( Arrays.asList( new Value( "TimeEntry" ) ) ) ) );
      // The meeting belongs to both employees and the dentist only to alice, which gives the
      // expected counts of two for alice and one for bob.
      store( application, null, "TimeEntry", "meeting", "Date", at( "2021-03-02 10:00" ), "DateEnd", at( "2021-03-02 11:00" ),
         "Users", links( alice, bob ) );
      Document dentist = store( application, null, "TimeEntry", "dentist", "Date", at( "2021-03-04 08:00" ), "DateEnd", at( "2021-03-04 09:00" ),
         "Users", links( alice ) );
      store( application, null, "Holyday", "easter", "Filiale", "Berlin", "DateBegin", at( "2021-03-12 00:00" ), "Mode", 2,
         "Description", "Holiday" );
      store( application, null, "Holyday", "hamburg", "Filiale", "Hamburg", "DateBegin", at( "2021-03-15 00:00" ), "Mode", 2 );

      TeamCalendar calendar = new TeamCalendar( application );
      // Periods are passed as yyyy-MM-dd text and the employee as the text of its document link.
      JSONArray alices = calendar.getData( "2021-03-01", "2021-03-31", alice.createDocumentLink().toString() );
      JSONArray bobs = calendar.getData( "2021-03-01", "2021-03-31", bob.createDocumentLink().toString() );
      assertEquals( 2, alices.length() );
      assertEquals( 1, bobs.length() );
      assertEquals( "meeting", bobs.getJSONObject( 0 ).getString( "title" ) );
      assertEquals( "2021-03-02 10:00:00", bobs.getJSONObject( 0 ).getString( "start" ) );
      JSONArray holidays = calendar.getHolidays( "2021-03-01", "2021-03-31" );
      assertEquals( 1, holidays.length() );
      // "value" is compared as text, so the expected form is "1.0".
      assertEquals( "1.0", holidays.getJSONObject( 0 ).getString( "value" ) );

      // a period the page sends in another form is reported, not loaded
      assertEquals( 0, calendar.getData( "01.03.2021", "31.03.2021", alice.createDocumentLink().toString() ).length() );
      assertTrue( calendar.hasProblems() );

      // the page gives the dentist to bob too: until it is saved, alice and bob see it once each
      calendar.cacheData( "{\"" + dentist.createDocumentLink() + "\":{\"emp\":[\"" + alice.createDocumentLink() + "\",\""
         + bob.createDocumentLink() + "\"]}}" );
      assertEquals( 2, calendar.getData( "2021-03-01", "2021-03-31", alice.createDocumentLink().toString() ).length() );
      assertEquals( 2, calendar.getData( "2021-03-01", "2021-03-31", bob.createDocumentLink().toString() ).length() );

      // a new entry split by days that starts and ends on one day keeps its end
      calendar.setData( "{\"TimeEntry.1\":{\"start\":\"2021-03-05 10:00:00\",\"end\":\"2021-03-05 11:00:00\",\"split\":true,"
         + "\"emp\":[\"" + bob.createDocumentLink() + "\"]}}", false );
      JSONArray split = calendar.getData( "2021-03-01", "2021-03-31", bob.createDocumentLink().toString() );
      assertEquals( 3, split.length() );
      assertEquals( "2021-03-05 11:00:00", split.getJSONObject( 2 ).getString( "end" ) );
   }

}
