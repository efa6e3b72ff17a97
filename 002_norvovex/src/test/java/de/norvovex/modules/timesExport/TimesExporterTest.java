/*
 * Runs the times exporter for one employee over one month and finds the booking dialog among the
 * open SimpleInputDialog views by its Zeiten field. The first test counts the two offered time
 * bits, presses OK and reloads each bit to find a ConfirmDate. The second adds a job without a
 * project and expects its bit to be left out. Each test uses its own client number, user and keys,
 * with a g2 prefix in the second.
 */
package de.norvovex.modules.timesExport;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The times export of an employee's time bits on the running application server: the booking
 * dialog offers the time bits it summed, and booking marks each with its confirm date.
 */
class TimesExporterTest {

   @Test
   void theSummedTimeBitsOfAnEmployeeAreOfferedAndBooked() throws Exception {
      TestServer.runAs( 7102, "tess", application -> {
         Document employee = stored( application, "Employee", "tess", "Name", "Hill", "CostCenter", "CC1" );
         Document project = stored( application, "Project", "P1", "CostUnit", "CU7" );
         Document job = stored( application, "Job", "J1", "Project", project, "Employee", employee );
         // Both bits lie inside the export range, on two days in a row, with 2.0 and 3.5 hours.
         Document[] bits = { stored( application, "TimeBit", "B1", "Job", job, "Date", new DateTime( "2.3.2026", true ), "Time", 2.0 ),
            stored( application, "TimeBit", "B2", "Job", job, "Date", new DateTime( "3.3.2026", true ), "Time", 3.5 ) };

         CollectionDocument employees = new CollectionDocument( application );
         employees.addDocument( employee );
         // The test calls nothing on the new exporter, so constructing it is what leads to the
         // booking dialog found below. The empty collection goes in the fourth argument and the
         // employees in the fifth.
         new TimesExporter( application, new DateTime( "1.3.2026", true ), new DateTime( "31.3.2026", true ),
            new CollectionDocument( application ), employees, TimesExportStarter.EXPORT );

         View booking = null;
         // Keeps the last view whose document has a Zeiten field. If none has one, booking stays
         // null and the next assertion fails with a NullPointerException.
         for( View view : application.getViewsImplementing( SimpleInputDialog.class ) ) {
            booking = view.getDocument().has( "Zeiten" ) ? view : booking;
         }
         assertEquals( 2, booking.getDocument().collectionValue( "Zeiten" ).size() );
         // OK books the offered bits, and each is reloaded by its link so the check reads the
         // saved ConfirmDate.
         application.performViewAction( booking, "OK" );
         for( Document bit : bits ) {
            assertFalse( application.load( bit.createDocumentLink() ).getValue( "ConfirmDate" ).isNull() );
         }
      } );
   }

   /** A time bit on a job of no project is left out; the other time bits are still offered. */
   @Test
   void aTimeBitOnAJobWithoutProjectIsLeftOut() throws Exception {
      TestServer.runAs( 7103, "g2tess", application -> {
         Document employee = stored( application, "Employee", "g2tess", "Name", "Hill", "CostCenter", "CC1" );
         Document project = stored( application, "Project", "g2P1", "CostUnit", "CU7" );
         Document job = stored( application, "Job", "g2J1", "Project", project, "Employee", employee );
         // This job has an employee but no Project field, which is the case the test is about.
         Document loose = stored( application, "Job", "g2J2", "Employee", employee );
         stored( application, "TimeBit", "g2B1", "Job", job, "Date", new DateTime( "2.3.2026", true ), "Time", 2.0 );
         // Its bit lies in the export range just like the other one, so only the missing project
         // can leave it out.
         stored( application, "TimeBit", "g2B2", "Job", loose, "Date", new DateTime( "3.3.2026", true ), "Time", 3.5 );

         CollectionDocument employees = new CollectionDocument( application );
         employees.addDocument( employee );
         new TimesExporter( application, new DateTime( "1.3.2026", true ), new DateTime( "31.3.2026", true ),
            new CollectionDocument( application ), employees, TimesExportStarter.EXPORT );

         View booking = null;
         for( View view : application.getViewsImplementing( SimpleInputDialog.class ) ) {
            booking = view.getDocument().has( "Zeiten" ) ? view : booking;
         }
         // One entry remains, the 2.0-hour bit on the job with a project.
         assertEquals( 1, booking.getDocument().collectionValue( "Zeiten" ).size() );
      } );
   }

}
