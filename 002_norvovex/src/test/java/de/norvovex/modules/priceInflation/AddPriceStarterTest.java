/*
 * Stores a price header with one detail of 100 dated 1 March 2026, then runs the starter and sets
 * the start and end years in its dialog. After OK, the header's detail list is reloaded.
 */
package de.norvovex.modules.priceInflation;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The price inflation (the starter's dialog, OK): the latest price of the start year of a price
 * list gets a successor at the end date, raised by the installation's inflation rate (2.5 %).
 */
class AddPriceStarterTest {

   @Test
   void aPriceListGetsTheInflatedPriceAtTheEndDate() throws Exception {
      TestServer.runAs( 4702, "admin", application -> {
         Document header = stored( application, "JobPriceHeader", null, "Description", "Consultant" );
         // GregorianCalendar months are zero-based, so 2 is March here and 0 is January below.
         stored( application, "JobPriceDetail", null, "JobPriceHeader", header, "Date",
            new GregorianCalendar( 2026, 2, 1 ).getTime(), "Price", 100.0 );
         application.performAction( AddPriceStarter.class.getName() );
         View dialog = application.getCurrentView();
         dialog.getDocument().setValue( "StartYear", new GregorianCalendar( 2026, 0, 1 ).getTime() );
         dialog.getDocument().setValue( "EndYear", new GregorianCalendar( 2027, 0, 1 ).getTime() );
         application.performViewAction( dialog, "OK" );

         ValueList prices = application.load( header.createDocumentLink() ).collectionValue( "JobPriceDetails" );
         // The original price plus one added successor.
         assertEquals( 2, prices.size() );
         Document added = application.load( prices.get( 1 ).documentLinkValue() );
         // 100 × 1.025 = 102.5.
         assertEquals( 102.5, added.doubleValue( "Price" ), 1e-9 );
         // The successor is dated in 2027, the year given as EndYear.
         assertEquals( 2027, added.dateValue( "Date" ).get( java.util.Calendar.YEAR ) );
      } );
   }

}
