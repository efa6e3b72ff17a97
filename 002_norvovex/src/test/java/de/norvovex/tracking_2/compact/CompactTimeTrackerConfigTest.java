/*
 * Checks that CompactTimeTrackerConfig turns hours entered per job and day into TimeBit documents
 * and shows them again. The test builds an application with in-memory H2 stores and the Projectile
 * components, a master Default time tracker configuration, and an employee with jobs J1 and J2. A
 * TimeTrackerBase spanning yesterday to tomorrow feeds the compact configuration, whose rows are
 * filled, saved and then checked per job in the store. A second tracker over the same span must
 * show J1's booked hours in its first row.
 */
package de.norvovex.tracking_2.compact;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileConfigRealm;
import de.norvovex.projectile.ProjectileConfigRealmType;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The compact time tracker shows a row per job of the employee with the hours of each day; hours
 * entered in a day cell are booked as a time bit of the job on that day.
 */
class CompactTimeTrackerConfigTest {

   /**
    * The compact rows read a duration from the time of day, e.g. hours( 3, 30 ) is today at 03:30
    * and books 3.5 hours; seconds are cleared so they add nothing.
    */
   private static Value hours( int hours, int minutes ) {
      DateTime time = new DateTime();
      time.set( Calendar.HOUR_OF_DAY, hours );
      time.set( Calendar.MINUTE, minutes );
      time.set( Calendar.SECOND, 0 );
      return new Value( time );
   }

   /**
    * Every TimeBit document in the application, with no filter.
    */
   private static CollectionDocument timeBits( Application application ) {
      Query query = Query.create( false, "TimeBit" );
      return application.performQuery( query );
   }

   @Test
   void hoursEnteredForAJobOnADayAreBookedAsItsTimeBit() throws Exception {
      long run = System.nanoTime();
      // Registers only the three Projectile component classes and gives the application no parent.
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:compact" + run ) );
      application.addDatastore( new SQLDatastore( application, "Temp", "jdbc:h2:mem:compacttemp" + run ) );
      // The clients datastore holds the time tracker configuration that is read back below through
      // ProjectileConfigRealm.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:compactclients" + run ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      stored( application.create( "Clients", "TimeTracker" ), "Default", "Name", "Default" );
      TimeTracker config = (TimeTracker) new ProjectileConfigRealm( clients, new RealmWorld() )
            .find( application.getClientId(), ProjectileConfigRealmType.TIME_TRACKER, "Default" );
      Document employee = stored( application.create( "Default", "Employee" ), "E1" );
      stored( application.create( "Default", "Job" ), "J1", "Employee", employee );
      stored( application.create( "Default", "Job" ), "J2", "Employee", employee );

      // yesterday and today, and tomorrow, on which nothing may be tracked
      DateTime start = new DateTime();
      start.add( Calendar.DAY_OF_MONTH, -1 );
      start.setMidnight( false );
      // end lies two days after start, so the span covers yesterday, today and tomorrow; the rows
      // name these days Day0, Day1 and Day2 in that order.
      DateTime end = new DateTime( start );
      end.add( Calendar.DAY_OF_MONTH, 2 );
      TimeTrackerBase base = new TimeTrackerBase( application, employee, start, end, true, config,
            application.getComponentOfType( Projectile.class ) );
      CompactTimeTrackerConfig compact = new CompactTimeTrackerConfig( application, base );
      // getRowTemplate is called before createRows, both here and for the second tracker.
      compact.getRowTemplate();
      List<Document> rows = new ArrayList<Document>();
      for( Document row : compact.createRows() ) {
         rows.add( row );
      }
      // One row per job of the employee: J1 and J2.
      assertEquals( 2, rows.size() );

      rows.get( 0 ).setValue( "Day0", hours( 3, 30 ) );
      rows.get( 1 ).setValue( "Day1", hours( 1, 15 ) );
      // Day2 is tomorrow, so these two hours must not become a time bit.
      rows.get( 1 ).setValue( "Day2", hours( 2, 0 ) );
      assertTrue( compact.save( new View( application ), application, rows ) );

      // Two bits: J1 on Day0 and J2 on Day1.
      CollectionDocument bits = timeBits( application );
      assertEquals( 2, bits.getDocumentCount() );
      double j1 = 0;
      double j2 = 0;
      for( Document bit : bits ) {
         // The first key of the bit's job link is the job's id.
         String job = bit.documentLinkValue( "Job" ).getKey( 0 );
         if( "J1".equals( job ) ) {
            j1 += bit.doubleValue( "Time" );
         }
         else {
            j2 += bit.doubleValue( "Time" );
         }
      }
      assertEquals( 3.5, j1, 1e-9 );
      // the hours of tomorrow are not booked
      assertEquals( 1.25, j2, 1e-9 );

      // the booked hours show in the rows of a new tracker
      TimeTrackerBase reloaded = new TimeTrackerBase( application, employee, start, end, true, config,
            application.getComponentOfType( Projectile.class ) );
      CompactTimeTrackerConfig shown = new CompactTimeTrackerConfig( application, reloaded );
      shown.getRowTemplate();
      Document first = shown.createRows().iterator().next();
      assertEquals( "J1", first.stringValue( "JobId" ) );
      // Sum holds the row's total as a time of day: 3.5 hours shows as 3:30.
      assertEquals( 3, first.dateTimeValue( "Sum" ).get( Calendar.HOUR_OF_DAY ) );
      assertEquals( 30, first.dateTimeValue( "Sum" ).get( Calendar.MINUTE ) );
   }

}
