/*
 * Tests time booking. The first test builds a bare UserApplication on an in-memory H2 store, with
 * three registered component classes and a proxied ProjectWorkflowConfig. It then drives the
 * starter dialog and the booking view through their action listeners. The second test runs on the
 * test server and books time from one job onto another. A refused step shows up as an open dialog
 * with the current view unchanged.
 */
package de.norvovex.modules.timeBitBooking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * "Book times" asks for employee, job and period and opens the booking of the job's tracked time
 * only where the job has times in the period; the booking refuses more source time than tracked.
 */
class TimeBitBookingStarterTest {

   /**
    * Returns a date shifted from today by the given number of days. Because the dates are relative
    * to today, the periods always cover the time bits, whatever day the tests run.
    */
   private static DateTime day( int offset ) {
      DateTime day = new DateTime();
      day.setMidnight( false );
      day.add( Calendar.DAY_OF_MONTH, offset );
      return day;
   }

   @Test
   void theBookingOpensOnlyForAJobWithTimesInThePeriod() throws Exception {
      // The nanoTime suffix makes both the client id and the H2 database name unique, so no other
      // test's in-memory database is shared.
      String clientId = "timebitbooking" + System.nanoTime();
      // The anonymous subclass limits the registered components to ProjectileImpl,
      // ProjectileDefault and PMEntityRealm.
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         @SuppressWarnings( "unchecked" )
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               PMEntityRealm.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      // the project states the booking offers jobs of
      application.addComponent( Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { ProjectWorkflowConfig.class },
         ( Object proxy, Method method, Object[] args ) -> method.getReturnType() == Collection.class
            ? Collections.singletonList( new Value( "Active" ) ) : null ) );
      Document alice = application.create( "Employee" );
      alice.setValue( "Employee", new Value( "alice" ) );
      alice.save();
      Document tracked = application.create( "Job" );
      tracked.setValue( "Employee", new Value( alice ) );
      tracked.save();
      Document idle = application.create( "Job" );
      idle.setValue( "Employee", new Value( alice ) );
      idle.save();
      // Two unbooked time bits on the tracked job: 1.5 hours yesterday and 3.0 hours the day
      // before. Together they make the 4.5 hours checked below.
      for( int i = 1; i <= 2; i++ ) {
         Document timeBit = application.create( "TimeBit" );
         timeBit.setValue( "Job", new Value( tracked ) );
         timeBit.setValue( "Date", new Value( day( -i ) ) );
         timeBit.setValue( "Time", new Value( 1.5 * i ) );
         timeBit.setValue( "BookedTime", new Value( false ) );
         timeBit.save();
      }

      new SimpleAction( TimeBitBookingStarter.class ).perform( application );
      View dialog = application.getCurrentView();
      Document data = dialog.getDocument();
      data.setValue( "Employee", new Value( alice ) );
      // The period runs from three days ago to today, so it covers both time bits.
      data.setValue( "Start", new Value( day( -3 ) ) );
      data.setValue( "End", new Value( day( 0 ) ) );

      // a job without times in the period: refused
      data.setValue( "Job", new Value( idle ) );
      // "Ok" with the idle job must be refused: a dialog opens and the starter stays the current
      // view.
      dialog.getActionListener().actionPerformed( new ActionEvent( dialog, 0, "Ok" ) );
      assertNotNull( dialog.getDialog() );
      assertTrue( application.getCurrentView() == dialog );

      // The refusal dialog is removed first, so the null check after the next "Ok" tests only that
      // second action.
      dialog.removeDialog();
      data.setValue( "Job", new Value( tracked ) );
      dialog.getActionListener().actionPerformed( new ActionEvent( dialog, 0, "Ok" ) );
      assertNull( dialog.getDialog() );
      View booking = application.getCurrentView();
      assertTrue( booking instanceof TimeBookingView );

      // more source time than the 4.5 hours tracked: refused
      booking.getDocument().setValue( "TimeTracked", new Value( 5d ) );
      booking.getActionListener().actionPerformed( new ActionEvent( booking, 0, "ConfirmData" ) );
      assertNotNull( booking.getDialog() );
      assertEquals( booking, application.getCurrentView() );
   }

   /** Time moved from a job to another is booked on the other one, naming the job it came from. */
   @Test
   void theBookingOfTheTargetJobNamesTheSourceJob() throws Exception {
      de.norvovex.TestServer.runAs( 7201, "bob", application -> {
         // A session template on "Default" adds the BookingSourceJob link field to TimeBit.
         // Without it the moved time bit would have no field to name its source.
         com.cyteto.v20.document.DocumentHelper types = new com.cyteto.v20.document.DocumentHelper();
         types.put( "DocumentType=TimeBit" );
         types.put( "FieldName=BookingSourceJob Type=DOCUMENT_LINK AllowedDocumentType=Job" );
         com.cyteto.v20.document.template.Templates.addSessionTemplate( application, "Default",
            new com.cyteto.v20.document.template.impl.DocumentBasedTemplate( types.getDocument( null ), "Default", false ) );
         Document bob = de.norvovex.TestServer.stored( application, "Employee", "bob" );
         Document source = de.norvovex.TestServer.stored( application, "Job", "J1", "Employee", bob );
         Document target = de.norvovex.TestServer.stored( application, "Job", "J2", "Employee", bob );
         // A single unbooked 3-hour time bit from yesterday on the source job.
         de.norvovex.TestServer.stored( application, "TimeBit", null, "Job", source, "Date", day( -1 ), "Time", 3.0, "BookedTime", false );
         Document data = new Document( application );
         data.setValue( "Employee", new Value( bob.createDocumentLink() ) );
         data.setValue( "Job", new Value( source.createDocumentLink() ) );
         data.setValue( "Start", new Value( day( -3 ) ) );
         data.setValue( "End", new Value( day( 0 ) ) );
         data.setValue( "TargetDate", new Value( day( 0 ) ) );
         // The booking view is built directly from a data document here, bypassing the starter
         // dialog.
         View booking = new TimeBookingView( application, data );
         // All 3 tracked hours are moved onto the target job through the fields Job_0 and Time_0.
         booking.getDocument().setValue( "Job_0", new Value( target ) );
         booking.getDocument().setValue( "Time_0", new Value( 3d ) );
         booking.getActionListener().actionPerformed( new ActionEvent( booking, 0, "ConfirmData" ) );
         com.cyteto.v20.datastore.Query query = com.cyteto.v20.datastore.Query.create( false, "TimeBit" );
         query.add( "Job", "=", new Value( target.createDocumentLink() ) );
         // The first TimeBit whose Job is the target must carry the 3 hours and link back to the
         // source job.
         Document moved = application.perform( query ).getDocument( 0 );
         assertEquals( 3d, moved.doubleValue( "Time" ) );
         assertEquals( source.createDocumentLink(), moved.getValue( "BookingSourceJob" ).documentLinkValue() );
      } );
   }

}
