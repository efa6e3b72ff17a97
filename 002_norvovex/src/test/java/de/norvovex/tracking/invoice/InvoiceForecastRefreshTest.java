/*
 * Inside a TestServer.runAs session, stores a fixed-price project with a cost ceiling, one job
 * with two months of chargeable time, and one invoice forecast per month. It then refreshes the
 * project's forecasts and reads the recalculated amounts back from storage.
 */
package de.norvovex.tracking.invoice;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * Refreshing the invoice forecasts of a project recalculates the amount still to be billed of each
 * past month from the chargeable turnover of its jobs, within the project's cost ceiling.
 */
class InvoiceForecastRefreshTest {

   @Test
   void theForecastsOfPastMonthsTogetherStayWithinTheCostCeiling() throws Exception {
      TestServer.runAs( 7391, "fiona", application -> {
         Document fiona = stored( application, "Employee", "fiona" );
         Document project = stored( application, "Project", "P91", "TypeCommision", "Festpreis", "PotConfValue", 800.0 );
         Document job = stored( application, "Job", "J91", "Project", project, "Employee", fiona, "ExternalPrice", 100.0 );
         // five chargeable hours at 100 in each of two past months, a ceiling of 800
         DateTime first = new DateTime();
         first.setMidnight( false );
         first.set( Calendar.DAY_OF_MONTH, 1 );
         first.add( Calendar.MONTH, -3 );
         DateTime second = new DateTime( first );
         second.add( Calendar.MONTH, 1 );
         for( DateTime month : new DateTime[] { first, second } ) {
            DateTime day = new DateTime( month );
            day.set( Calendar.DAY_OF_MONTH, 10 );
            // Five hours at the job's price of 100 make 500 of chargeable turnover per month.
            stored( application, "TimeBit", null, "Job", job, "Date", day, "Time", 5.0, "AssessableTime", 5.0 );
         }
         Document firstForecast = stored( application, "InvoiceForecast", "F91", "Project", project, "EstimationDate", first );
         Document secondForecast = stored( application, "InvoiceForecast", "F92", "Project", project, "EstimationDate", second );

         InvoiceForecastRefresh.refresh( application, new ValueList( Arrays.asList( new Value( project.createDocumentLink() ) ) ),
            null, false, true );
         assertEquals( 500.0, application.load( firstForecast.createDocumentLink() ).doubleValue( "ForecastAmount" ), 1e-9 );
         // Each month earned 500, but after the first month's 500 only 800 − 500 = 300 of the
         // ceiling is left for the second.
         assertEquals( 300.0, application.load( secondForecast.createDocumentLink() ).doubleValue( "ForecastAmount" ), 1e-9 );
      } );
   }

}
