/*
 * Each test runs on the TestServer as its own user and stores an employee and an external, active
 * project with that employee as business development manager, planned from 2026 to 2027. It starts
 * the dialog by a "java:" action on the starter class and confirms with "OK", after which the
 * current view is the distribution. The test reads the first line document from LowerArea, sets
 * the current month's amount and saves. It then checks the stored RevenueForecast documents or the
 * line's RevenueSum.
 */
package de.norvovex.util;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The revenue distribution on the running application server: the dialog offers the user's
 * projects as business development manager, and the distribution opened on them stores the revenue
 * the user plans for the current month as his forecast.
 */
class RevenueDistributionDialogTest {

   @Test
   void theDistributionOfTheUsersProjectsStoresThePlannedRevenue() throws Exception {
      // Each test uses its own numeric id and user name, 7104 to 7106.
      TestServer.runAs( 7104, "dan", application -> {
         Document employee = stored( application, "Employee", "dan" );
         Document project = stored( application, "Project", "R1", "External", true, "Active", "Active",
            "BusinessDevelopmentManager", employee, "ProjectBeginDatePlanning", new DateTime( "1.1.2026", true ),
            "ProjectEndDatePlanning", new DateTime( "31.12.2027", true ) );

         // The action string is "java:" followed by the starter's fully qualified class name.
         application.performAction( "java:" + RevenueDistributionDialogStarter.class.getName() );
         // "OK" confirms the dialog the starter showed; only after that is the current view the
         // distribution.
         application.performViewAction( application.getCurrentView(), "OK" );
         View view = application.getCurrentView();
         assertEquals( RevenueDistributionDialog.class, view.getClass() );
         // The first LowerArea entry is a document link, resolved here to the line document for
         // the stored project.
         Document line = view.getDocument().collectionValue( "LowerArea" ).get( 0 ).documentLinkValue().getDocument();
         assertEquals( project.createDocumentLink(), line.documentLinkValue( "Project" ) );
         // Calendar.MONTH counts from 0, so in March the field is "Amount_2".
         line.setValue( "Amount_" + new DateTime().get( Calendar.MONTH ), new Value( 500.0 ) );
         application.performViewAction( view, "Save" );

         CollectionDocument forecasts = application.performQuery( Query.create( false, "RevenueForecast" ) );
         // Exactly one forecast exists after saving, and it holds the 500 entered for the month.
         assertEquals( 1, forecasts.getDocumentCount() );
         assertEquals( 500.0, forecasts.getDocument( 0 ).doubleValue( "Amount" ), 1e-9 );
      } );
   }

   /**
    * The project's revenue sum holds the forecasts beyond the shown year; saving the month's
    * forecast adds it to them and keeps them.
    */
   @Test
   void aSavedForecastKeepsTheForecastsBeyondTheShownYearInTheProjectRevenue() throws Exception {
      TestServer.runAs( 7105, "greta", application -> {
         Document employee = stored( application, "Employee", "greta" );
         Document project = stored( application, "Project", "R7", "External", true, "Active", "Active",
            "BusinessDevelopmentManager", employee, "ProjectBeginDatePlanning", new DateTime( "1.1.2026", true ),
            "ProjectEndDatePlanning", new DateTime( "31.12.2027", true ) );
         // The stored forecast is dated March of next year, beyond the shown year.
         int year = new DateTime().get( Calendar.YEAR );
         stored( application, "RevenueForecast", null, "Project", project, "Employee", employee,
            "Date", new DateTime( year + 1, Calendar.MARCH, 1 ), "Amount", 300.0 );

         application.performAction( "java:" + RevenueDistributionDialogStarter.class.getName() );
         application.performViewAction( application.getCurrentView(), "OK" );
         View view = application.getCurrentView();
         Document line = view.getDocument().collectionValue( "LowerArea" ).get( 0 ).documentLinkValue().getDocument();
         // Before saving, the line's sum holds only the 300 forecast beyond the shown year.
         assertEquals( 300.0, line.doubleValue( "RevenueSum" ), 1e-9 );
         line.setValue( "Amount_" + new DateTime().get( Calendar.MONTH ), new Value( 500.0 ) );
         application.performViewAction( view, "Save" );

         // Read from the same line document after saving: 300 + 500 = 800.
         assertEquals( 800.0, line.doubleValue( "RevenueSum" ), 1e-9 );
      } );
   }

   /** With the sums hidden, the reloaded distribution still stores the month's forecast. */
   @Test
   void theDistributionReloadedWithTheSumsHiddenStoresTheForecast() throws Exception {
      TestServer.runAs( 7106, "hanno", application -> {
         Document employee = stored( application, "Employee", "hanno" );
         stored( application, "Project", "R8", "External", true, "Active", "Active",
            "BusinessDevelopmentManager", employee, "ProjectBeginDatePlanning", new DateTime( "1.1.2026", true ),
            "ProjectEndDatePlanning", new DateTime( "31.12.2027", true ) );

         application.performAction( "java:" + RevenueDistributionDialogStarter.class.getName() );
         application.performViewAction( application.getCurrentView(), "OK" );
         View view = application.getCurrentView();
         // The sums are hidden first, and the line is fetched only after "Reload", so the amount
         // goes into the reloaded distribution.
         application.performViewAction( view, "HideSum" );
         application.performViewAction( view, "Reload" );
         Document line = view.getDocument().collectionValue( "LowerArea" ).get( 0 ).documentLinkValue().getDocument();
         line.setValue( "Amount_" + new DateTime().get( Calendar.MONTH ), new Value( 250.0 ) );
         application.performViewAction( view, "Save" );

         CollectionDocument forecasts = application.performQuery( Query.create( false, "RevenueForecast" ) );
         // One forecast of 250 shows that the reloaded distribution still saves the month's
         // amount.
         assertEquals( 1, forecasts.getDocumentCount() );
         assertEquals( 250.0, forecasts.getDocument( 0 ).doubleValue( "Amount" ), 1e-9 );
      } );
   }

}
