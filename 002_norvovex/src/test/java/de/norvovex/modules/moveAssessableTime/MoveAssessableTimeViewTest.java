/*
 * Each test runs inside TestServer.runAs, which hands it the application of a user given by id and
 * name. The test stores the documents it needs through stored, starts a view starter by its class
 * name, and fills the dialog's period and selection fields. It then confirms with OK, edits the
 * rows of the view that opens, and triggers Save. Results are checked by reloading the stored time
 * bits, or by counting time bits per job, not by reading the view back. The first two tests share
 * one setup and differ only in the amount entered on the row.
 */
package de.norvovex.modules.moveAssessableTime;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.modules.moveTimeTrackings.MoveTimeTrackingViewStarter;

import org.junit.jupiter.api.Test;

/**
 * Moving assessable time on the running application server: the view lists the time bits of the
 * chosen projects in the period, and saving moves the amount a row names to its target time bit;
 * moving times books a time bit on the new job a row names instead of its old one.
 */
class MoveAssessableTimeViewTest {

   /**
    * Source B1 holds 5 assessable hours and target B2 holds 2. Moving 3 should leave 5 - 3 = 2 on
    * the source and give 2 + 3 = 5 to the target, which the two final assertions check.
    */
   @Test
   void savingMovesTheAmountOfARowToItsTargetTimeBit() throws Exception {
      TestServer.runAs( 7101, "ann", application -> {
         // The employee is stored under the same name as the user the test runs as.
         Document employee = stored( application, "Employee", "ann" );
         Document project = stored( application, "Project", "P1" );
         // The project is made its own TopProject by linking to itself, which needs the stored
         // document, and is then saved a second time.
         project.setValue( "TopProject", new Value( project.createDocumentLink() ) );
         project.save();
         // Both jobs belong to the same project and employee, so both time bits fall under the one
         // project chosen in the dialog.
         Document design = stored( application, "Job", "J1", "Project", project, "Employee", employee );
         Document review = stored( application, "Job", "J2", "Project", project, "Employee", employee );
         // The source is dated 2 March and the target 3 March, both inside the period set below,
         // and each starts with Time equal to AssessableTime.
         Document source = stored( application, "TimeBit", "B1", "Job", design, "Date", new DateTime( "2.3.2026", true ),
            "Time", 5.0, "AssessableTime", 5.0 );
         Document target = stored( application, "TimeBit", "B2", "Job", review, "Date", new DateTime( "3.3.2026", true ),
            "Time", 2.0, "AssessableTime", 2.0 );

         // The starter is invoked by its class name behind a "java:" prefix, and its dialog
         // becomes the current view.
         application.performAction( "java:" + MoveAssessableTimeViewStarter.class.getName() );
         View dialog = application.getCurrentView();
         // Source and target periods start on the same day, 1 March 2026.
         for( String field : new String[] { "StartSource", "StartTarget" } ) {
            dialog.getDocument().setValue( field, new Value( new DateTime( "1.3.2026", true ) ) );
         }
         // Both periods end on 31 March 2026, so the dates 2 and 3 March lie inside them.
         for( String field : new String[] { "EndSource", "EndTarget" } ) {
            dialog.getDocument().setValue( field, new Value( new DateTime( "31.3.2026", true ) ) );
         }
         // Only P1 is chosen, and both time bits are booked on its jobs, hence the two rows
         // expected below.
         dialog.getDocument().collectionValue( "Projects" ).add( new Value( project.createDocumentLink() ) );
         // OK on the dialog opens the move view, which then becomes the current view.
         application.performViewAction( dialog, "OK" );
         View view = application.getCurrentView();
         ValueList rows = view.getDocument().collectionValue( "RowsTableGridMoveAssTimes" );
         // There is one row for each of the two time bits, B1 and B2.
         assertEquals( 2, rows.size() );
         // each row has a number of its own
         assertNotEquals( rows.get( 0 ), rows.get( 1 ) );
         // The test works on the first row and relies on it being the row of B1, which the next
         // assertion checks.
         Document row = rows.get( 0 ).documentLinkValue().getDocument();
         assertEquals( source.createDocumentLink(), row.documentLinkValue( "TimeBitSource" ) );
         // Only the row document is changed: its target and its amount are all that Save reads
         // here.
         row.setValue( "TimeBitTarget", new Value( target.createDocumentLink() ) );
         row.setValue( "AssessableTime", new Value( 3.0 ) );
         application.performViewAction( view, "Save" );

         // The 1e-9 delta absorbs rounding in the stored doubles.
         assertEquals( 2.0, application.load( source.createDocumentLink() ).doubleValue( "AssessableTime" ), 1e-9 );
         assertEquals( 5.0, application.load( target.createDocumentLink() ).doubleValue( "AssessableTime" ), 1e-9 );
      } );
   }

   /**
    * The same setup as the first test, but the row asks for 8 hours while the source holds only 5.
    */
   @Test
   void movingMoreThanTheSourceHoldsMovesOnlyWhatItHolds() throws Exception {
      TestServer.runAs( 7980, "gus", application -> {
         Document employee = stored( application, "Employee", "gus" );
         Document project = stored( application, "Project", "P80" );
         project.setValue( "TopProject", new Value( project.createDocumentLink() ) );
         project.save();
         Document design = stored( application, "Job", "J80", "Project", project, "Employee", employee );
         Document review = stored( application, "Job", "J81", "Project", project, "Employee", employee );
         Document source = stored( application, "TimeBit", "B80", "Job", design, "Date", new DateTime( "2.3.2026", true ),
            "Time", 5.0, "AssessableTime", 5.0 );
         Document target = stored( application, "TimeBit", "B81", "Job", review, "Date", new DateTime( "3.3.2026", true ),
            "Time", 2.0, "AssessableTime", 2.0 );

         application.performAction( "java:" + MoveAssessableTimeViewStarter.class.getName() );
         View dialog = application.getCurrentView();
         for( String field : new String[] { "StartSource", "StartTarget" } ) {
            dialog.getDocument().setValue( field, new Value( new DateTime( "1.3.2026", true ) ) );
         }
         for( String field : new String[] { "EndSource", "EndTarget" } ) {
            dialog.getDocument().setValue( field, new Value( new DateTime( "31.3.2026", true ) ) );
         }
         dialog.getDocument().collectionValue( "Projects" ).add( new Value( project.createDocumentLink() ) );
         application.performViewAction( dialog, "OK" );
         View view = application.getCurrentView();
         ValueList rows = view.getDocument().collectionValue( "RowsTableGridMoveAssTimes" );
         // Unlike the first test, the row count is not asserted; only the first row is used and
         // checked to be the source.
         Document row = rows.get( 0 ).documentLinkValue().getDocument();
         assertEquals( source.createDocumentLink(), row.documentLinkValue( "TimeBitSource" ) );
         row.setValue( "TimeBitTarget", new Value( target.createDocumentLink() ) );
         // 8 exceeds the 5 hours of B1 by 3.
         row.setValue( "AssessableTime", new Value( 8.0 ) );
         application.performViewAction( view, "Save" );

         // the 5 hours of the source move, no more: the total stays 7
         assertEquals( 0.0, application.load( source.createDocumentLink() ).doubleValue( "AssessableTime" ), 1e-9 );
         // The target gains the 5 hours, 2 + 5 = 7, not 2 + 8 = 10.
         assertEquals( 7.0, application.load( target.createDocumentLink() ).doubleValue( "AssessableTime" ), 1e-9 );
      } );
   }

   /**
    * The time bit B3 books 9:00 to 12:00, 3 hours, on job J3. After NewJob is set to J4 and saved,
    * a query must find no time bit on J3 and one on J4, so the booking is moved, not copied.
    */
   @Test
   void savingMovesATimeBookingToTheNewJobOfItsRow() throws Exception {
      TestServer.runAs( 7102, "bob", application -> {
         // The employee carries a TrackingRestriction date equal to the end of the period used
         // below.
         Document employee = stored( application, "Employee", "bob", "TrackingRestriction", new DateTime( "31.3.2026", true ) );
         Document project = stored( application, "Project", "P2" );
         Document design = stored( application, "Job", "J3", "Project", project, "Employee", employee );
         Document review = stored( application, "Job", "J4", "Project", project, "Employee", employee );
         // Start and End are given as "0900" and "1200", matching Time 3.0; no AssessableTime is
         // set here.
         stored( application, "TimeBit", "B3", "Job", design, "Date", new DateTime( "2.3.2026", true ), "Start", "0900",
            "End", "1200", "Time", 3.0 );

         // This starter belongs to the moveTimeTrackings module and is used from this test as
         // well.
         application.performAction( "java:" + MoveTimeTrackingViewStarter.class.getName() );
         View dialog = application.getCurrentView();
         // This dialog has one Start and End and selects by employee, unlike the source and target
         // fields of the other dialog.
         dialog.getDocument().setValue( "Start", new Value( new DateTime( "1.3.2026", true ) ) );
         dialog.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
         dialog.getDocument().collectionValue( "Employees" ).add( new Value( employee.createDocumentLink() ) );
         application.performViewAction( dialog, "OK" );
         View view = application.getCurrentView();
         ValueList rows = view.getDocument().collectionValue( "RowsTableGridMoveTimes" );
         // bob has exactly one time bit in March, so the view shows one row.
         assertEquals( 1, rows.size() );
         // Only the row's NewJob is set before Save.
         rows.get( 0 ).documentLinkValue().getDocument().setValue( "NewJob", new Value( review.createDocumentLink() ) );
         application.performViewAction( view, "Save" );

         // For each of the two jobs, time bits are counted by a query on their Job link.
         for( Document job : new Document[] { design, review } ) {
            Query query = Query.create( false, "TimeBit" );
            query.add( "Job", "=", new Value( job.createDocumentLink() ) );
            // The == comparison works because the array holds the very same two document objects,
            // so it picks out review exactly.
            assertEquals( job == review ? 1 : 0, application.performQuery( query ).getDocumentCount() );
         }
      } );
   }

}
