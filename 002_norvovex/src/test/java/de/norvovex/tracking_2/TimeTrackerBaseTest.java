/*
 * Builds TimeTrackerBase directly over fresh in-memory databases to check the break rules applied
 * on saveAndCheck and the free jobs a tracker lists. Every test stores a master TimeTracker
 * document named Default, reads it back as a TimeTracker through ProjectileConfigRealm and creates
 * an employee before building a tracker for a span of days. The break tests add presences with
 * present, call saveAndCheck, and after reload count and print the stored periods. The last test
 * instead registers components, a Project template field and a pool employee holding a free job,
 * and counts the rows of FreeJobsView.
 */
package de.norvovex.tracking_2;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.ProjectileConfigRealm;
import de.norvovex.projectile.ProjectileConfigRealmType;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.projectile.TimeTracker;

import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.jupiter.api.Test;

/**
 * The tracked times of a day are checked against the configured break rules before they are
 * saved; the free jobs a tracker offers are listed to take over.
 */
class TimeTrackerBaseTest {

   /**
    * works on a copy, so day itself keeps its time; only hour and minute are set, the other fields
    * stay as in day.
    */
   private static DateTime at( DateTime day, int hour, int minute ) {
      DateTime time = new DateTime( day );
      time.set( Calendar.HOUR_OF_DAY, hour );
      time.set( Calendar.MINUTE, minute );
      return time;
   }

   /**
    * books a presence "Present" at index 0 from fromHour:00 to toHour:00 with every optional
    * argument null or false; the tests expect 0 back when the period is accepted.
    */
   private static byte present( TimeTrackerBase tracker, DateTime day, int fromHour, int toHour ) {
      return tracker.addPeriod( 0, TTType.PRESENCE, "Present", null, null, null, null,
            new TimePeriod( at( day, fromHour, 0 ), at( day, toHour, 0 ) ), null, null, null, null, null, null, null,
            (byte) 0, true, null, null, null, null, null, null, null, null, null, false );
   }

   @Test
   void aBreakIsInsertedIntoALongPresenceAsConfigured() throws Exception {
      long run = System.nanoTime();
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:breaks" + run ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:breaksclients" + run ) );
      application.addDatastore( clients );
      // after 6 hours of work a break of half an hour, placed 6 hours after the start
      Document master = application.create( "Clients", "TimeTracker" );
      master.setValue( "TimeTracker", new Value( "Default" ) );
      master.setValue( "Name", new Value( "Default" ) );
      for( String day : new String[] { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" } ) {
         // the same rule on all seven days, so it holds whichever weekday two days back falls on.
         master.setValue( "Breaks" + day, new Value( "BreakTime=6;MaxTime=10;Interval=6:0.5" ) );
      }
      master.save();
      // the configuration is found in the clients datastore only after master.save() above, so the
      // save must come first.
      TimeTracker config = (TimeTracker) new ProjectileConfigRealm( clients, new RealmWorld() )
            .find( application.getClientId(), ProjectileConfigRealmType.TIME_TRACKER, "Default" );
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( "E1" ) );
      employee.save();

      DateTime day = new DateTime();
      // day is two days back and nextDay one day back, both days in the past.
      day.add( Calendar.DAY_OF_MONTH, -2 );
      day.setMidnight( false );
      DateTime nextDay = new DateTime( day );
      nextDay.add( Calendar.DAY_OF_MONTH, 1 );
      TimeTrackerBase tracker = new TimeTrackerBase( application, employee, day, nextDay, true, config, null );
      // 8:00 to 16:00 is 8 hours, beyond the 6-hour limit of the rule.
      assertEquals( 0, present( tracker, day, 8, 16 ) );
      assertTrue( tracker.saveAndCheck() );

      tracker.reload( false, true );
      // the presence is expected split in two: 08:00 to 14:00, 6 hours after the start, then 14:30
      // to 16:00 after the half hour break.
      assertEquals( 2, tracker.periodCount( 0, -2, true, true ) );
      // substring(0, 11) compares only the "HH:MM-HH:MM" start of the period's text.
      assertEquals( "08:00-14:00", tracker.getPeriod( 0, 0, -2, true, true ).toString().substring( 0, 11 ) );
      assertEquals( "14:30-16:00", tracker.getPeriod( 0, 1, -2, true, true ).toString().substring( 0, 11 ) );
      int warnings = 0;
      for( LogMessage message : tracker.getMessages() ) {
         // getMessages is only iterated, so the messages are counted one by one; exactly one is
         // expected.
         warnings++;
      }
      assertEquals( 1, warnings );
      // a presence short of the first limit is saved as it is
      TimeTrackerBase nextDayTracker = new TimeTrackerBase( application, employee, nextDay, nextDay, true, config, null );
      assertEquals( 0, present( nextDayTracker, nextDay, 8, 13 ) );
      assertTrue( nextDayTracker.saveAndCheck() );
      nextDayTracker.reload( false, true );
      assertEquals( 1, nextDayTracker.periodCount( 0, -2, true, true ) );
   }

   @Test
   void aLongEarlierBreakDoesNotCoverTooShortALastBreak() throws Exception {
      long run = System.nanoTime();
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:lastbreak" + run ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:lastbreakclients" + run ) );
      application.addDatastore( clients );
      Document master = application.create( "Clients", "TimeTracker" );
      master.setValue( "TimeTracker", new Value( "Default" ) );
      master.setValue( "Name", new Value( "Default" ) );
      for( String day : new String[] { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" } ) {
         master.setValue( "Breaks" + day, new Value( "BreakTime=6;MaxTime=10;Interval=6:0.5" ) );
      }
      master.save();
      TimeTracker config = (TimeTracker) new ProjectileConfigRealm( clients, new RealmWorld() )
            .find( application.getClientId(), ProjectileConfigRealmType.TIME_TRACKER, "Default" );
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( "E7" ) );
      employee.save();

      DateTime day = new DateTime();
      day.add( Calendar.DAY_OF_MONTH, -2 );
      day.setMidnight( false );
      // the tracker covers this one day only.
      TimeTrackerBase tracker = new TimeTrackerBase( application, employee, day, day, true, config, null );
      // an hour's break after the first hour, then 7 hours of work with no break between them
      assertEquals( 0, present( tracker, day, 7, 8 ) );
      assertEquals( 0, present( tracker, day, 9, 13 ) );
      assertEquals( 0, present( tracker, day, 13, 16 ) );
      assertFalse( tracker.saveAndCheck() );
   }

   @Test
   void theFreeJobsAreListedOutsideTheWebGuiWhereProjectsHaveTheInnerOrderId() throws Exception {
      long run = System.nanoTime();
      // the client id includes the run's nanoTime, so this client is new in every run.
      Application application = new UserApplication( new User( 1, "freejobs" + run, "admin" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:freejobs" + run ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:freejobsclients" + run ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      // the configuration datastore and the visual configuration are added as components over
      // their own in-memory connection.
      application.addComponent( new ConfigDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:freejobsconfig" + run ) ) );
      application.addComponent( new VisualConfig() );
      stored( application.create( "Clients", "TimeTracker" ), "Default", "Name", "Default" );
      stored( application.create( "Clients", "Projectile" ), "Default" );
      TimeTracker config = (TimeTracker) new ProjectileConfigRealm( clients, new RealmWorld() )
            .find( application.getClientId(), ProjectileConfigRealmType.TIME_TRACKER, "Default" );
      // the projects have the inner order id; a free job of project P1 held by the placeholder of unit U1
      Document definition = new DocumentImpl( application );
      definition.setValue( DocumentHelper.DOCUMENT_TYPE, new Value( "Project" ) );
      definition.setValue( "InnerOrderId2", new Value( Value.TYPE_STRING ) );
      Templates.addSessionTemplate( application, "Default", new DocumentBasedTemplate( definition, "Default", false ) );
      Value unit = new Value( Arrays.asList( new Value( "U1" ) ) );
      // the pool employee has Status Abstract and unit U1 and holds the free job J1 of project P1;
      // E9 shares unit U1.
      Document pool = stored( application, "Employee", "U1 pool", "Status", "Abstract", "Unit", unit );
      stored( application, "Job", "J1", "Free", true, "Employee", pool, "Project", stored( application, "Project", "P1" ) );
      Document employee = stored( application, "Employee", "E9", "Unit", unit );

      TimeTrackerBase tracker = new TimeTrackerBase( application, employee, new DateTime(), new DateTime(), true, config, null );
      // the tracker of E9 for today is expected to list exactly one free job, J1, in the button
      // view of JobsTable.
      assertEquals( 1, new FreeJobsView( tracker ).getAll( View.BUTTON, "JobsTable" ).size() );
   }

}
