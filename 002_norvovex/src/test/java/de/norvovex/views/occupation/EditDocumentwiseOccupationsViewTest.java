package de.norvovex.views.occupation;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The occupations view of the menu on the running application server: opened on no document, it
 * lists the active occupations and their prices, again when the host reloads it after showing.
 */
class EditDocumentwiseOccupationsViewTest {

   @Test
   void theViewOfTheMenuListsTheActiveOccupationsWithTheirPrices() throws Exception {
      TestServer.runAs( 7105, "fay", application -> {
         // The only active occupation stored here, so each grid must hold exactly this one row.
         Document occupation = stored( application, "Occupation", "Dev", "ActiveOccupation", true );

         // Opens the view through its starter class, with no document.
         application.performAction( "java:" + EditOccupationsViewStarter.class.getName() );
         View view = application.getCurrentView();
         // The reload the host performs after showing; the grids must still list the occupation
         // afterwards.
         application.performViewAction( view, "AfterShow" );
         for( String grid : new String[] { "Occupation", "JobPriceDetail" } ) {
            ValueList rows = view.getDocument().collectionValue( grid );
            assertEquals( 1, rows.size() );
            assertEquals( occupation.createDocumentLink(), rows.get( 0 ).documentLinkValue() );
         }
      } );
   }

}
