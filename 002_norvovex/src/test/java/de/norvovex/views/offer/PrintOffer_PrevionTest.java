/*
 * Stores an offer header with two lines on the test server as "paula", reloads it, and lets
 * PrintOffer_Previon.writeData fill a TemplateReplacer backed by a temporary text file. The test
 * then reads the context value "Test" and checks that it names both lines and their total.
 */
package de.norvovex.views.offer;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The offer print of the Previon template on the running application server. */
class PrintOffer_PrevionTest {

   /** An offer without a project prints its lines as external positions, with their sum. */
   @Test
   void anOfferWithoutAProjectPrintsItsLinesAsExternalPositions() throws Exception {
      TestServer.runAs( 4717, "paula", application -> {
         Document offer = stored( application, "OfferHeader", "PV1", "Description", "Web shop",
            "OfferDate", new DateTime( "1.6.2026", true ) );
         stored( application, "OfferLine", null, "Offer", offer, "Description", "Hosting", "AmountExternal", 120.0 );
         stored( application, "OfferLine", null, "Offer", offer, "Description", "Licences", "AmountExternal", 80.0 );
         // Loads the offer again after both lines are stored, so writeData works on the saved
         // offer and not on the instance held from before the lines existed.
         offer = application.getDocument( offer.createDocumentLink() );
         File text = Files.createTempFile( "offer", ".txt" ).toFile();
         TemplateReplacer template = new TemplateReplacer( text.getPath() );
         PrintOffer_Previon.writeData( template, offer );
         // The printed positions are read from the template context under "Test"; the cast expects
         // writeData to have stored a String there.
         String positions = (String) template.getContext().getValue( "Test" );
         assertTrue( positions.contains( "Hosting" ) && positions.contains( "Licences" ), positions );
         // The two external amounts add up as 120.0 + 80.0 = 200.0, so the sum is expected with
         // two decimals as "200.00".
         assertTrue( positions.contains( "200.00" ), positions );
      } );
   }

}
