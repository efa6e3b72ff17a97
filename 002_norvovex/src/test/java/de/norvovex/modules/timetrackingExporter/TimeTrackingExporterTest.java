/*
 * Two tests of the time tracking exporter module, each storing a pending TimeBit with its own
 * transaction id. The first writes a TimeTracking record with status Ok into the Export datastore
 * and runs the module's database listener by a direct call. It checks that status and message
 * reached the booking and that the record now reads Completed. The second passes notify a
 * Notification that carries only a message and checks that the booking keeps Pending.
 */
package de.norvovex.modules.timetrackingExporter;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;

import de.norvovex.TestServer;
import de.norvovex.api.timetracking.Notification;

import org.junit.jupiter.api.Test;

/**
 * The time tracking exporter of the shipped installation watches its export datastore: the feedback
 * of an exported booking's record (here: booked) is written back to the booking, and the record
 * is completed.
 */
class TimeTrackingExporterTest {

   @Test
   void theFeedbackOfAnExportedBookingIsWrittenBackToIt() throws Exception {
      TestServer.runAs( 7312, "ann", application -> {
         Document booking = stored( application, "TimeBit", "B1", "Time", 4.0, "Transaction", "T1", "ExportStatus", "Pending" );
         // The record is created in the Export datastore, which is also where the query below
         // reads it back.
         Document record = application.create( application.getDatastore( "Export" ), "TimeTracking" );
         // The record and the booking are tied only by the shared Transaction value T1.
         stored( record, null, "Transaction", "T1", "ExportStatus", "Ok", "ExportStatusMessage", "booked" );
         TimeTrackingExporterModule module = (TimeTrackingExporterModule) application.getModule( TimeTrackingExporterModule.MODULE_NAME );

         ( (DatabaseTrackingListener) module.trackingListener ).notificationService();
         Document fedBack = application.load( booking.createDocumentLink() );
         assertEquals( "Ok", fedBack.stringValue( "ExportStatus" ) );
         assertEquals( "booked", fedBack.stringValue( "ExportStatusMessage" ) );
         // Queries TimeTracking in Export, and getDocument(0) is the single record stored above.
         Query query = Query.create( false, "TimeTracking" );
         query.setDatastore( "Export" );
         assertEquals( "Completed", application.performQuery( query ).getDocument( 0 ).stringValue( "ExportStatus" ) );
      } );
   }

   /** Feedback without a status still writes its message to the booking, whose status stays. */
   @Test
   void theMessageOfAFeedbackWithoutStatusIsWrittenBack() throws Exception {
      TestServer.runAs( 7313, "g2ann", application -> {
         // The g2 keys and the separate client number keep this booking apart from the first
         // test's data.
         Document booking = stored( application, "TimeBit", "g2B1", "Time", 4.0, "Transaction", "g2T1", "ExportStatus", "Pending" );
         TimeTrackingExporterModule module = (TimeTrackingExporterModule) application.getModule( TimeTrackingExporterModule.MODULE_NAME );
         // The notification carries the transaction id and a message but no status.
         Notification notification = new Notification( "g2T1" );
         notification.setMessage( "in progress" );

         module.notify( notification );
         Document fedBack = application.load( booking.createDocumentLink() );
         assertEquals( "Pending", fedBack.stringValue( "ExportStatus" ) );
         assertEquals( "in progress", fedBack.stringValue( "ExportStatusMessage" ) );
      } );
   }

}
