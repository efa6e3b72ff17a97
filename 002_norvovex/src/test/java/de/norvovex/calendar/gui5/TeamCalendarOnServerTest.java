/*
 * Checks the team calendar backend of a running server against stored employees, time entries,
 * working times and holidays. It tests which entries the backend lists for a set of employees and
 * a period, and how dragging an entry to a new start moves the stored time entry. The first test
 * runs inside TestServer.runAs as a signed-in user. The second starts the server through a runner,
 * registers its own user, opens a web GUI session and stops the server in a finally block. Both
 * read the entries first and pass one of them to move, so move gets an entry link as the backend
 * hands it out.
 */
package de.norvovex.calendar.gui5;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The team calendar of a user of the running application server, over the entry types its
 * settings ship (appointments and absences).
 */
class TeamCalendarOnServerTest {

   /**
    * Parses "yyyy-MM-dd HH:mm" in the JVM's default time zone, as in "2026-03-02 10:00"; any other
    * form throws a ParseException and fails the test.
    */
   private static DateTime at( String time ) throws Exception {
      return new DateTime( new SimpleDateFormat( "yyyy-MM-dd HH:mm" ).parse( time ) );
   }

   /**
    * Turns the backend's entries into their link keys, in the order the backend returns them, so
    * an assertion on the list also checks that order.
    */
   private static List<String> keys( ValueList entries ) {
      List<String> keys = new ArrayList<String>();
      for ( Value entry : entries ) {
         keys.add( entry.documentLinkValue().getKey().stringValue() );
      }
      return keys;
   }

   @Test
   void showsTheEntriesAbsencesAndHolidaysOfSeveralEmployeesAndMovesAnEntry() throws Exception {
      TestServer.runAs( 7301, "ann", application -> {
         Value ann = new Value( stored( application, "Employee", "ann" ).createDocumentLink() );
         Value bob = new Value( stored( application, "Employee", "bob", "Active", true, "WorkTime", 100.0 ).createDocumentLink() );
         Value carl = new Value( stored( application, "Employee", "carl" ).createDocumentLink() );
         // The meeting is shared by ann and bob, april lies outside March, and carls belongs to
         // carl, who is never asked for; only the meeting is expected among the time entries.
         Document meeting = stored( application, "TimeEntry", "meeting", "Date", at( "2026-03-02 10:00" ), "DateEnd", at( "2026-03-02 11:00" ),
            "Users", new Value( new ValueList( Arrays.asList( ann, bob ) ) ) );
         stored( application, "TimeEntry", "april", "Date", at( "2026-04-02 10:00" ), "DateEnd", at( "2026-04-02 11:00" ),
            "Users", new Value( new ValueList( Arrays.asList( ann ) ) ) );
         stored( application, "TimeEntry", "carls", "Date", at( "2026-03-03 10:00" ), "DateEnd", at( "2026-03-03 11:00" ),
            "Users", new Value( new ValueList( Arrays.asList( carl ) ) ) );
         // Of the two working times only bob's sickness is expected as an entry; ann's presence is
         // not listed.
         Document sick = stored( application, "WorkingTime", "sick", "Employee", bob, "Date", at( "2026-03-05 00:00" ), "Presence", "Sickness" );
         stored( application, "WorkingTime", "present", "Employee", ann, "Date", at( "2026-03-06 00:00" ), "Presence", "Present" );
         // Two holidays of different Filiale values fall in March; the assertion below expects
         // only one of them.
         stored( application, "Holyday", "easter", "Filiale", "Standard", "DateBegin", at( "2026-03-20 00:00" ), "Mode", 2 );
         stored( application, "Holyday", "elsewhere", "Filiale", "Hamburg", "DateBegin", at( "2026-03-21 00:00" ), "Mode", 2 );

         ProjectileTeamCalendarBackend backend = application.getComponentOfType( ProjectileTeamCalendarBackend.class );
         new TeamCalendar( backend );
         ValueList employees = new ValueList( Arrays.asList( ann, bob ) );
         // Each key joins the source document's link and the employee's link with "|", so the
         // shared meeting yields one entry per employee and the period yields three keys in all.
         ValueList entries = backend.getEntries( employees, at( "2026-03-01 00:00" ), at( "2026-03-31 23:59" ) );
         String link = meeting.createDocumentLink().toString();
         assertEquals( Arrays.asList( link + "|" + ann.documentLinkValue(), link + "|" + bob.documentLinkValue(),
            sick.createDocumentLink() + "|" + bob.documentLinkValue() ), keys( entries ) );
         assertEquals( 1, backend.getHoliday( at( "2026-03-01 00:00" ), at( "2026-03-31 23:59" ) ).size() );

         // ann drags the meeting a day on: moved for both, keeping its times
         backend.move( entries.get( 0 ).documentLinkValue(), at( "2026-03-03 10:00" ), employees, new Reply() );
         Document moved = application.load( meeting.createDocumentLink() );
         // From 2 March 10:00 to 11:00 with a new start of 3 March 10:00, the end follows to
         // 11:00: the one-hour length is kept.
         assertEquals( at( "2026-03-03 11:00" ).getTime(), moved.dateTimeValue( "DateEnd" ).getTime() );
         // The meeting for ann and for bob; carls lies on the same day but stays out because carl
         // is not among the employees.
         assertEquals( 2, backend.getEntries( employees, at( "2026-03-03 00:00" ), at( "2026-03-03 23:59" ) ).size() );
         // an entry no longer stored is not moved
         backend.move( new DocumentLink( "TeamCalendar", "TeamCalendarEntry", new Value( "Default/TimeEntry/gone|" + ann.documentLinkValue() ) ),
            at( "2026-03-04 10:00" ), employees, new Reply() );
         assertEquals( 2, backend.getEntries( employees, at( "2026-03-03 00:00" ), at( "2026-03-03 23:59" ) ).size() );
      } );
   }

   @Test
   void aWebGuiSessionMovesAnEntryOfTwoEmployeesToTheTargetDay() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      try {
         runner.startServer();
         User user = new User( 7302, Server.getServer().getClientId(), "ann" );
         // The user is registered with the server's access manager before the session is built on
         // it.
         Server.getServer().getAccessManager().addUser( user );
         Gui5Application session = new Gui5Application( user );
         Value ann = new Value( stored( session, "Employee", "ann" ).createDocumentLink() );
         Value bob = new Value( stored( session, "Employee", "bob" ).createDocumentLink() );
         Document meeting = stored( session, "TimeEntry", "meeting", "Date", at( "2026-03-02 10:00" ), "DateEnd", at( "2026-03-02 11:00" ),
            "Users", new Value( new ValueList( Arrays.asList( ann, bob ) ) ) );
         ProjectileTeamCalendarBackend backend = session.getComponentOfType( ProjectileTeamCalendarBackend.class );
         new TeamCalendar( backend );
         ValueList employees = new ValueList( Arrays.asList( ann, bob ) );
         ValueList entries = backend.getEntries( employees, at( "2026-03-01 00:00" ), at( "2026-03-31 23:59" ) );

         // dropped five days later, an hour before its start: on that day, at its times
         backend.move( entries.get( 0 ).documentLinkValue(), at( "2026-03-07 09:00" ), employees, new Reply() );
         Document moved = session.load( meeting.createDocumentLink() );
         assertEquals( at( "2026-03-07 10:00" ).getTime(), moved.dateTimeValue( "Date" ).getTime() );
         assertEquals( at( "2026-03-07 11:00" ).getTime(), moved.dateTimeValue( "DateEnd" ).getTime() );
         assertEquals( 2, backend.getEntries( employees, at( "2026-03-07 00:00" ), at( "2026-03-07 23:59" ) ).size() );
      } finally {
         // Runs even when an assertion fails, so the server never outlives the test.
         runner.stopServer();
      }
   }

}
