/*
 * Stores a project, three travels and a travel header, all confirmed and not yet checked by
 * finance, then opens the travel check through its starter. It sets a period that holds two of the
 * travels and expects exactly two select fields. Selecting the first and confirming sets
 * CheckedByFinance on that travel. Last, the starter of travelChecking2 is shown to open its own
 * TravelCheckView.
 */
package de.norvovex.modules.travelChecking;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;
import de.norvovex.pmkernel2.constants.TravelStatus;

import org.junit.jupiter.api.Test;

/**
 * The travel check of the shipped installation: a user asks for the confirmed travels of a period
 * not checked by finance yet (also one on no project), confirms one listed, and finance has checked it; the travel
 * header check opens on the stored travel headers.
 */
class TravelCheckingTest {

   /**
    * Stores a document of the given type linked to project P1 through a link built from datastore,
    * type and key, with the given begin and end. TravelChecked gets the text of
    * CHECKED_AND_CONFIRMED and CheckedByFinance is false.
    */
   private static Document travel( UserApplication application, String type, String key, String begin, String end ) throws Exception {
      return stored( application, type, key, "Project", new DocumentLink( "Default", "Project", new Value( "P1" ) ),
         "TimeBegin", new DateTime( begin, true ), "TimeEnd", new DateTime( end, true ),
         "TravelChecked", TravelStatus.CHECKED_AND_CONFIRMED.toString(), "CheckedByFinance", false );
   }

   @Test
   void theTravelsOfThePeriodAreListedAndTheConfirmedOneIsChecked() throws Exception {
      TestServer.runAs( 7306, "admin", application -> {
         stored( application, "Project", "P1" );
         Document fair = travel( application, "Travel", "T1", "2.3.2026 08:00", "3.3.2026 18:00" );
         // This travel lies outside the period set below, so it gets no select field.
         travel( application, "Travel", "T2", "2.5.2026 08:00", "3.5.2026 18:00" );
         // a travel of the period booked on no project is listed too
         Document noProject = travel( application, "Travel", "T3", "4.3.2026 08:00", "4.3.2026 18:00" );
         // Replaces the project link with a Value that has only the document-link type set.
         noProject.setValue( "Project", new Value( Value.TYPE_DOCUMENT_LINK ) );
         noProject.save();
         // The header has the same span as the first travel but a different type, and the select
         // count below shows it gets no row in this view.
         travel( application, "TravelHeader", "H1", "2.3.2026 08:00", "3.3.2026 18:00" );

         application.performAction( "java:" + TravelCheckingViewStarter.class.getName() );
         View dialog = application.getCurrentView();
         dialog.getDocument().setValue( "Start", new Value( new DateTime( "1.3.2026", true ) ) );
         dialog.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
         application.performViewAction( dialog, "OK" );
         View check = application.getCurrentView();
         assertTrue( check instanceof TravelCheckView );
         // Select_0 and Select_1 stand for the two travels in the period, and the missing Select_2
         // shows that neither the travel outside it nor the header is listed.
         assertTrue( check.getDocument().has( "Select_0" ) );
         assertTrue( check.getDocument().has( "Select_1" ) );
         assertFalse( check.getDocument().has( "Select_2" ) );
         // The check afterwards loads the first travel, so the first row is expected to be that
         // travel.
         check.getDocument().setValue( "Select_0", new Value( true ) );
         application.performViewAction( check, "Confirm" );
         assertTrue( application.load( fair.createDocumentLink() ).booleanValue( "CheckedByFinance" ) );

         // The name is fully qualified because this package has its own TravelCheckingViewStarter.
         application.performAction( "java:" + de.norvovex.modules.travelChecking2.TravelCheckingViewStarter.class.getName() );
         assertTrue( application.getCurrentView() instanceof de.norvovex.modules.travelChecking2.TravelCheckView );
      } );
   }

}
