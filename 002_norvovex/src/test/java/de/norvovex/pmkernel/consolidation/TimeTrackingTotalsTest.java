/*
 * Builds an application with no registered components on an in-memory H2 datastore, stores jobs J1
 * and J2 and four time bits, and runs ConsolidatorTTT for days 100 to 105 since the epoch. The
 * result gives per-job totals looked up by job key. J1 has 2 hours on day 100 and 3 on day 110, J2
 * has 4 hours on day 101, and one bit has no job.
 */
package de.norvovex.pmkernel.consolidation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.consolidator.Manager;
import com.cyteto.v20.consolidator.base.SimpleRequest;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ConsolidatorTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ResultTTT;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TimeTrackingTotalsTest {

   /**
    * Shared by the helpers; it must be set in the test before store or track is called.
    */
   private Application application;

   /**
    * Milliseconds in a day, 86,400,000; day 100 is therefore 8,640,000,000 ms, 1970-04-11 UTC.
    */
   private static final long DAY = 24L * 3600L * 1000L;

   /**
    * The document's key field has the same name as its type, so a Job's key goes into its Job
    * field.
    */
   private Document store( String type, String key ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      document.save();
      return document;
   }

   private void track( String key, Document job, long day, double time, double assessable ) throws Exception {
      Document bit = new Document( application );
      bit.setType( "TimeBit" );
      bit.setValue( "TimeBit", new Value( key ) );
      // A null job leaves Job unset.
      if( job != null ) {
         bit.setValue( "Job", new Value( job.createDocumentLink() ) );
      }
      bit.setValue( "Date", new Value( new DateTime( new Date( day * DAY ) ) ) );
      bit.setValue( "Time", new Value( time ) );
      bit.setValue( "AssessableTime", new Value( assessable ) );
      bit.save();
   }

   @Test
   void trackedTimeIsTotalledPerJob() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:ttt" + System.nanoTime() ) );

      Document j1 = store( "Job", "J1" );
      Document j2 = store( "Job", "J2" );
      track( "T1", j1, 100, 2.0, 2.0 );
      track( "T2", j1, 110, 3.0, 0.0 );
      track( "T3", j2, 101, 4.0, 1.0 );
      // the harmless mistake: a time bit without a job counts for no job
      track( "T4", null, 101, 8.0, 8.0 );

      ConsolidatorTTT consolidator = new ConsolidatorTTT( application.getDefaultDatastore(),
            new Date( 100 * DAY ), new Date( 105 * DAY ) );
      // The request runs the consolidator against this application, and the result is cast to
      // ResultTTT for the per-job getters.
      ResultTTT result = (ResultTTT) Manager.waitForResult( new SimpleRequest( consolidator, application ), 0L, 3600000L );

      // getTime counts both J1 bits, 2 + 3 = 5, including day 110 outside the range.
      assertEquals( 5.0, result.getTime( "J1" ), 1e-9 );
      // Only the day-100 bit lies between days 100 and 105, so the subrange time is 2.
      assertEquals( 2.0, result.getTimeSubrange( "J1" ), 1e-9 );
      assertEquals( 2.0, result.getAssessableTime( "J1" ), 1e-9 );
      assertEquals( 4.0, result.getTimeSubrange( "J2" ), 1e-9 );
      assertEquals( 1.0, result.getAssessableTime( "J2" ), 1e-9 );
      // A key with no bits gives 0 rather than an error.
      assertEquals( 0.0, result.getTime( "J3" ), 1e-9 );
   }

}
