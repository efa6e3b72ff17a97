package de.norvovex.tracking_2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

/**
 * Archived time trackings (one "TimeTracking" document per job and day, its periods as text) are
 * turned into the time bits the application stores today.
 */
class TimeBitUtilsTest {

   @Test
   void archivedTimeTrackingsBecomeTimeBitsSplitAtMidnight() throws Exception {
      Application application = new Application();
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:timebits" + System.nanoTime() ) );
      Document job = application.create( "Job" );
      job.setValue( "Job", new Value( "J1" ) );
      job.save();

      Document timeTracking = application.create( "TimeTracking" );
      timeTracking.setValue( "Job", new Value( "J1" ) );
      timeTracking.setValue( "Date", new Value( new DateTime( new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2020-03-02" ) ) ) );
      // two periods, the second one over midnight, with their assessable times after the total
      timeTracking.setValue( "Times", new Value( "8:00-10:00;22:00-1:30" ) );
      timeTracking.setValue( "Time", new Value( 5.5 ) );
      // The total comes first, then one value per period. The night period's 3.5 splits into 2
      // before midnight (22:00 to 24:00) and 1.5 after (0:00 to 1:30).
      timeTracking.setValue( "AssessableTime", new Value( "5.5:2;3.5" ) );
      timeTracking.save();
      CollectionDocument documents = new CollectionDocument( application );
      documents.addDocument( timeTracking );
      documents.addDocument( job );

      // The second argument is true here. The stored bits and the removed time tracking are
      // checked at the end under it.
      CollectionDocument result = new TimeBitUtils().transformTimeTrackings( documents, true );

      // three bits (the night period cut at midnight) and the job, handed on as it is
      assertEquals( 4, result.getDocumentCount() );
      // Each entry is day, start, end and assessable hours. The hours add up to 2 + 2 + 1.5 = 5.5,
      // the total above.
      String[][] expected = { { "02.03.", "0800", "1000", "2" }, { "02.03.", "2200", "0000", "2" }, { "03.03.", "0000", "0130", "1.5" } };
      for( int i = 0; i < 3; i++ ) {
         Document timeBit = result.getDocument( i );
         assertEquals( "TimeBit", timeBit.getType() );
         assertEquals( expected[i][0], new SimpleDateFormat( "dd.MM." ).format( timeBit.dateValue( "Date" ).getTime() ) );
         assertEquals( expected[i][1], timeBit.stringValue( "Start" ) );
         assertEquals( expected[i][2], timeBit.stringValue( "End" ) );
         assertEquals( Double.parseDouble( expected[i][3] ), timeBit.doubleValue( "AssessableTime" ), 1e-9 );
         assertEquals( "J1", timeBit.documentLinkValue( "Job" ).getKey().stringValue() );
      }
      // Documents that are not time trackings follow the bits as the same instances.
      assertSame( job, result.getDocument( 3 ) );
      // saved: the bits are stored in place of the time tracking
      assertEquals( 3, application.performQuery( Query.create( false, "TimeBit" ) ).getDocumentCount() );
      assertEquals( 0, application.performQuery( Query.create( false, "TimeTracking" ) ).getDocumentCount() );
   }

}
