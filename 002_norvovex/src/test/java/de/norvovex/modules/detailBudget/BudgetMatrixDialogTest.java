/*
 * Runs as admin and drives the project view's CreateDetailBudget action, which shows a dialog for
 * the period and then the budget matrix of the project. The tests reach the BudgetMatrix through
 * MatrixView's private field model by reflection. One test checks that only budgets inside the
 * chosen period are shown. The other two save cells and read them back, once from a second session
 * and once after saving the same cell twice. Each test uses its own project and occupation.
 */
package de.norvovex.modules.detailBudget;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.matrix.MatrixView;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.tracking.budget.BudgetMatrix;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * The detail budget of a project, from its view with the DetailBudget module of the shipped
 * installation: the dialog asks for the period and opens the budget matrix (employees across,
 * occupations down) holding the project's budgets of that period.
 */
class BudgetMatrixDialogTest {

   @Test
   void theProjectViewOpensTheBudgetMatrixOfTheProject() throws Exception {
      TestServer.runAs( 7304, "admin", application -> {
         Document project = stored( application, "Project", "P1" );
         Document occupation = stored( application, "Occupation", "Developer" );
         // Two budgets of 10 target hours each, one in the third month and one in the fourth, both
         // for the employee "admin" of the Default datastore.
         for( String month : new String[] { "3", "4" } ) {
            stored( application, "DetailBudget", "B" + month, "Project", project,
               "Employee", new DocumentLink( "Default", "Employee", new Value( "admin" ) ), "OccupationJob", occupation,
               "DateBegin", new DateTime( "1." + month + ".2026", true ), "DateEnd", new DateTime( "20." + month + ".2026", true ),
               "TargetTime", 10.0 );
         }

         application.show( project );
         application.performViewAction( application.getCurrentView(), "CreateDetailBudget" );
         View dialog = application.getCurrentView();
         // The dialog comes prefilled with the project whose view opened it.
         assertEquals( project.createDocumentLink(), dialog.getDocument().documentLinkValue( "Project" ) );
         dialog.getDocument().setValue( "Start", new Value( new DateTime( "1.1.2026", true ) ) );
         // The period ends with the third month, so B3 lies inside it and B4 lies outside.
         dialog.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
         application.performViewAction( dialog, "OK" );

         // model is private in MatrixView, so setAccessible is needed before reading it.
         Field model = MatrixView.class.getDeclaredField( "model" );
         model.setAccessible( true );
         BudgetMatrix matrix = (BudgetMatrix) model.get( application.getCurrentView() );
         // One column, since all budgets are for the single employee "admin".
         assertEquals( 1, matrix.getXCount() );
         // the occupations down (the installation's Administration first)
         assertEquals( "Developer", matrix.getYCaption( 1 ) );
         // 10 rather than 20 shows that B4, outside the period, is not counted.
         assertEquals( 10.0, matrix.get( 0, 1 ).doubleValue(), 1e-9 );
      } );
   }

   /** Two cells entered in the matrix are stored by its Save as detail budgets and read back by the matrix of another session. */
   @Test
   void theMatrixSavesItsCellsAsDetailBudgets() throws Exception {
      TestServer.runAs( 7305, "admin", first -> {
         Document project = stored( first, "Project", "P2" );
         stored( first, "Occupation", "Tester" );
         // The first session enters and saves the cells; a second session under another user id
         // then opens the same project and must read them back.
         for( com.cyteto.v20.application.Application application : new com.cyteto.v20.application.Application[] { first,
               TestServer.userApplication( 7306, "admin" ) } ) {
            application.show( application.load( project.createDocumentLink() ) );
            application.performViewAction( application.getCurrentView(), "CreateDetailBudget" );
            View dialog = application.getCurrentView();
            dialog.getDocument().setValue( "Start", new Value( new DateTime( "1.1.2026", true ) ) );
            dialog.getDocument().setValue( "End", new Value( new DateTime( "31.12.2026", true ) ) );
            application.performViewAction( dialog, "OK" );
            Field model = MatrixView.class.getDeclaredField( "model" );
            model.setAccessible( true );
            BudgetMatrix matrix = (BudgetMatrix) model.get( application.getCurrentView() );
            if( application == first ) {
               matrix.set( 0, 0, new Value( 12.0 ) );
               matrix.set( 0, 1, new Value( 30.0 ) );
               application.performViewAction( application.getCurrentView(), "Save" );
               // Each saved cell becomes its own DetailBudget, two in all.
               assertEquals( 2, application.perform( com.cyteto.v20.datastore.Query.create( false, "DetailBudget" ) ).getDocumentCount() );
            } else {
               // The second session sees the first session's values, so they came from the
               // datastore and not from the first session's matrix.
               assertEquals( 12.0, matrix.get( 0, 0 ).doubleValue(), 1e-9 );
               assertEquals( 30.0, matrix.get( 0, 1 ).doubleValue(), 1e-9 );
            }
         }
      } );
   }

   /** A cell entered, saved, changed and saved again is kept in one detail budget that holds its last value. */
   @Test
   void aCellSavedTwiceIsKeptInOneDetailBudget() throws Exception {
      TestServer.runAs( 7307, "admin", application -> {
         Document project = stored( application, "Project", "P3" );
         stored( application, "Occupation", "Architect" );
         application.show( project );
         application.performViewAction( application.getCurrentView(), "CreateDetailBudget" );
         View dialog = application.getCurrentView();
         dialog.getDocument().setValue( "Start", new Value( new DateTime( "1.1.2026", true ) ) );
         dialog.getDocument().setValue( "End", new Value( new DateTime( "31.12.2026", true ) ) );
         application.performViewAction( dialog, "OK" );
         Field model = MatrixView.class.getDeclaredField( "model" );
         model.setAccessible( true );
         BudgetMatrix matrix = (BudgetMatrix) model.get( application.getCurrentView() );
         matrix.set( 0, 1, new Value( 12.0 ) );
         // The first Save stores 12 for the cell.
         application.performViewAction( application.getCurrentView(), "Save" );
         matrix.set( 0, 1, new Value( 20.0 ) );
         // The second Save must change that budget to 20 rather than add a second one.
         application.performViewAction( application.getCurrentView(), "Save" );

         assertEquals( 1, application.perform( com.cyteto.v20.datastore.Query.create( false, "DetailBudget" ) ).getDocumentCount() );
         // reload reads the cells again from the stored budgets, so 20 shows the saved value and
         // not only the value set in memory.
         matrix.reload();
         assertEquals( 20.0, matrix.get( 0, 1 ).doubleValue(), 1e-9 );
      } );
   }

}
