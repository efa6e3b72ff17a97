package de.norvovex.tracking_2.timeTrackerCopyDays;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.builder.ProjectileRunner;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * Copying a tracked day in a signed-in employee's time tracker of the week: the day's bookings are
 * stored again on the chosen days (the working days without bookings), a day without holiday too.
 */
class CopyDayViewTest {

   @Test
   void theBookingsOfTheDayAreCopiedToTheOtherWorkingDaysOfTheWeek() throws Exception {
      ProjectileRunner runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         User user = new User( 7371, Server.getServer().getClientId(), "cara" );
         Server.getServer().getAccessManager().addUser( user );
         UserApplication application = new UserApplication( user );
         Document cara = application.createDocument( "Employee" );
         cara.setValue( "Employee", new Value( "cara" ) );
         cara.save();
         Document job = application.createDocument( "Job" );
         job.setValue( "Job", new Value( "J1" ) );
         job.setValue( "Employee", new Value( cara.createDocumentLink() ) );
         job.save();
         DateTime monday = new DateTime( 2026, Calendar.NOVEMBER, 16 );
         DateTime friday = new DateTime( 2026, Calendar.NOVEMBER, 20 );
         Document booked = application.createDocument( "TimeBit" );
         booked.setValue( "Job", new Value( job.createDocumentLink() ) );
         booked.setValue( "Date", new Value( monday ) );
         booked.setValue( "Start", new Value( "0800" ) );
         booked.setValue( "End", new Value( "1000" ) );
         booked.setValue( "Time", new Value( 2.0 ) );
         booked.save();

         Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
         TimeTrackerBase tracker = new TimeTrackerBase( application, cara, monday, friday, true,
            (TTConfigAdapter) application.getComponentOfType( TTConfigAdapter.class ), projectile );
         CopyDayView view = new CopyDayView( application, new TimeTrackerBasedModel( tracker, 0 ) );
         application.performViewAction( view, "Confirm" );

         Query copies = Query.create( false, "TimeBit" );
         copies.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
         assertEquals( 5, application.performQuery( copies ).getDocumentCount() );
      } finally {
         runner.stopServer();
      }
   }

}
