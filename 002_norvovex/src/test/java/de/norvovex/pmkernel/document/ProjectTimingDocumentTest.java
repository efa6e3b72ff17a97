/*
 * Stores timings between ordered pairs of milestones in an in-memory H2 datastore through
 * ProjectTimingDocument, which is built from a from milestone, a to milestone and the datastore. A
 * new object for a pair reads what was stored for that pair. The tests check stored minimum and
 * maximum times, an unset pair, the reversed pair, and a timing asked about with isEmpty before
 * its setters are called.
 */
package de.norvovex.pmkernel.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import org.junit.jupiter.api.Test;

class ProjectTimingDocumentTest {

   /**
    * Saves a Milestone under the given key and wraps it for use as a timing end.
    */
   private static MilestoneDocument milestone( Application application, String id ) throws Exception {
      Document milestone = application.create( "Milestone" );
      milestone.setValue( "Milestone", new Value( id ) );
      milestone.save();
      return new MilestoneDocument( milestone );
   }

   @Test
   void aTimingIsStoredUnderItsPairAndReadBackByItOnly() throws Exception {
      Application application = new Application();
      SQLDatastore datastore = new SQLDatastore( application, "Default", "jdbc:h2:mem:timing" + System.nanoTime() );
      application.addDatastore( datastore );
      MilestoneDocument a = milestone( application, "A" );
      MilestoneDocument b = milestone( application, "B" );
      MilestoneDocument c = milestone( application, "C" );

      ProjectTimingDocument timing = new ProjectTimingDocument( a, b, datastore );
      timing.setMinTime( 2 );
      timing.setMaxTime( 5 );
      timing.save();
      // Stored with no times set, so the a-to-c maximum reads back as 0.
      new ProjectTimingDocument( a, c, datastore ).save();

      ProjectTimingDocument again = new ProjectTimingDocument( a, b, datastore );
      // A timing exists for a to b, so the new object is not empty.
      assertFalse( again.isEmpty() );
      assertEquals( 2, again.getMinTime() );
      assertEquals( 5, again.getMaxTime() );
      assertEquals( 0, new ProjectTimingDocument( a, c, datastore ).getMaxTime() );
      // the other direction is not the same timing
      assertTrue( new ProjectTimingDocument( b, a, datastore ).isEmpty() );
   }

   @Test
   void aTimingAskedBeforeItsSettersStillStoresWhatIsSet() throws Exception {
      Application application = new Application();
      SQLDatastore datastore = new SQLDatastore( application, "Default", "jdbc:h2:mem:g4timing" + System.nanoTime() );
      application.addDatastore( datastore );
      MilestoneDocument a = milestone( application, "g4A" );
      MilestoneDocument b = milestone( application, "g4B" );

      ProjectTimingDocument timing = new ProjectTimingDocument( a, b, datastore );
      // Nothing is stored yet for this pair when isEmpty is asked.
      assertTrue( timing.isEmpty() );
      timing.setMinTime( 3 );
      timing.save();

      ProjectTimingDocument again = new ProjectTimingDocument( a, b, datastore );
      // reload is called before reading the minimum time.
      again.reload();
      assertEquals( 3, again.getMinTime() );
   }

}
