/*
 * Checks that the customer plausibility check named in a stored master time tracker configuration
 * decides whether a day's presence periods are saved. The test sets up in-memory H2 datastores,
 * stores the master configuration and reads it back through ProjectileConfigRealm, then books
 * presences two days back through one TimeTrackerBase. A day whose periods all carry an internal
 * note and a location is saved. After one more period without a location, saveAndCheck fails with
 * a single error, and a reload still finds only the two saved periods.
 */
package de.norvovex.tracking_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.ProjectileConfigRealm;
import de.norvovex.projectile.ProjectileConfigRealmType;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.customized.NetcolognePlausiCheck;

import java.sql.DriverManager;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The customer plausibility check named in the time tracker configuration checks the periods of
 * each changed day before they are saved.
 */
class CustomerPlausiCheckTest {

   /**
    * Works on a copy, so the shared day is not moved by each call; only the hour of day changes,
    * and the other fields come from day.
    */
   private static DateTime at( DateTime day, int hour ) {
      DateTime time = new DateTime( day );
      time.set( Calendar.HOUR_OF_DAY, hour );
      return time;
   }

   /**
    * Books one presence named Present from fromHour to toHour with the given internal note and
    * location, with every other argument left null, zero or false; the test expects the returned
    * byte to be 0 for a period the tracker accepts.
    */
   private static byte present( TimeTrackerBase tracker, DateTime day, int fromHour, int toHour, String internalNote,
         String location ) {
      return tracker.addPeriod( 0, TTType.PRESENCE, "Present", null, internalNote, null, null,
            new TimePeriod( at( day, fromHour ), at( day, toHour ) ), null, null, null, location, null, null, null,
            (byte) 0, true, null, null, null, null, null, null, null, null, null, false );
   }

   @Test
   void aPeriodWithAnInternalNoteButNoLocationIsNotSaved() throws Exception {
      // The nanosecond stamp goes into both H2 database names, so each run opens fresh in-memory
      // databases instead of sharing ones that another test left open.
      long run = System.nanoTime();
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:plausi" + run ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:plausiclients" + run ) );
      application.addDatastore( clients );
      Document master = application.create( "Clients", "TimeTracker" );
      master.setValue( "TimeTracker", new Value( "Default" ) );
      master.setValue( "Name", new Value( "Default" ) );
      // The check is named by its fully qualified class name in the configuration's
      // CustomerPlausiCheck field.
      master.setValue( "CustomerPlausiCheck", new Value( NetcolognePlausiCheck.class.getName() ) );
      master.save();
      TimeTracker config = (TimeTracker) new ProjectileConfigRealm( clients, new RealmWorld() )
            .find( application.getClientId(), ProjectileConfigRealmType.TIME_TRACKER, "Default" );
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( "E1" ) );
      employee.save();
      DateTime day = new DateTime();
      day.add( Calendar.DAY_OF_MONTH, -2 );
      day.setMidnight( false );

      // both filled on both periods: saved
      TimeTrackerBase tracker = new TimeTrackerBase( application, employee, day, day, true, config, null );
      assertEquals( 0, present( tracker, day, 8, 10, "Visit", "Cologne" ) );
      assertEquals( 0, present( tracker, day, 11, 12, "Call", "Bonn" ) );
      assertTrue( tracker.saveAndCheck() );
      tracker.reload( false, true );
      // After the reload both periods come back from the store, not from memory.
      assertEquals( 2, tracker.periodCount( 0, -2, true, true ) );

      // the location forgotten on one more period: the day is refused with one error
      assertEquals( 0, present( tracker, day, 13, 14, "Workshop", null ) );
      // The third period has a note but no location, which the configured check refuses.
      assertFalse( tracker.saveAndCheck() );
      assertTrue( tracker.getMessages().hasErrors() );
      assertEquals( 1, tracker.getMessages().size() );
      // Reloading drops the refused period held in memory, so the count shows only what reached
      // the store.
      tracker.reload( false, true );
      assertEquals( 2, tracker.periodCount( 0, -2, true, true ) );
   }

}
