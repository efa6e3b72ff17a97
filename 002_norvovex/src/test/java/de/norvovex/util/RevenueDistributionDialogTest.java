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
      TestServer.runAs( 7104, "dan", application -> {
         Document employee = stored( application, "Employee", "dan" );
         Document project = stored( application, "Project", "R1", "External", true, "Active", "Active",
            "BusinessDevelopmentManager", employee, "ProjectBeginDatePlanning", new DateTime( "1.1.2026", true ),
            "ProjectEndDatePlanning", new DateTime( "31.12.2027", true ) );

         application.performAction( "java:" + RevenueDistributionDialogStarter.class.getName() );
         application.performViewAction( application.getCurrentView(), "OK" );
         View view = application.getCurrentView();
         assertEquals( RevenueDistributionDialog.class, view.getClass() );
         Document line = view.getDocument().collectionValue( "LowerArea" ).get( 0 ).documentLinkValue().getDocument();
         assertEquals( project.createDocumentLink(), line.documentLinkValue( "Project" ) );
         line.setValue( "Amount_" + new DateTime().get( Calendar.MONTH ), new Value( 500.0 ) );
         application.performViewAction( view, "Save" );

         CollectionDocument forecasts = application.performQuery( Query.create( false, "RevenueForecast" ) );
         assertEquals( 1, forecasts.getDocumentCount() );
         assertEquals( 500.0, forecasts.getDocument( 0 ).doubleValue( "Amount" ), 1e-9 );
      } );
   }

}
