/*
 * Runs each test inside TestServer.runAs, which hands the callback an application for the user
 * fay, and stores documents through stored. The first test opens the occupations view through its
 * starter action, sends AfterShow and reads two grids of the view. The second calls
 * getOccupationSkillLevels of OccupationSkillLevelRelationView directly and compares the keys
 * found.
 */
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
         Document occupation = stored( application, "Occupation", "Dev", "ActiveOccupation", true );

         // performAction logs a failing action instead of throwing it, so a broken starter shows
         // up only as a missing or wrong current view.
         application.performAction( "java:" + EditOccupationsViewStarter.class.getName() );
         View view = application.getCurrentView();
         // Both grids are checked after AfterShow: each must hold exactly one row, linking the
         // stored occupation.
         application.performViewAction( view, "AfterShow" );
         for( String grid : new String[] { "Occupation", "JobPriceDetail" } ) {
            ValueList rows = view.getDocument().collectionValue( grid );
            assertEquals( 1, rows.size() );
            assertEquals( occupation.createDocumentLink(), rows.get( 0 ).documentLinkValue() );
         }
      } );
   }

   /** The skill levels of an occupation with sub-occupations are those of the occupation and of its sub-occupations. */
   @Test
   void theSkillLevelsOfAnOccupationIncludeThoseOfItsSubOccupations() throws Exception {
      TestServer.runAs( 7106, "fay", application -> {
         Document sub = stored( application, "Occupation", "Frontend" );
         // Dev lists Frontend as a sub-occupation; Sales stands apart, so its level Sales1 must
         // not be found.
         Document occupation = stored( application, "Occupation", "Dev", "SubOccupations", java.util.Arrays.asList( sub.createDocumentLink() ) );
         stored( application, "OccupationSkillLevel", "Frontend1", "Occupation", sub );
         stored( application, "OccupationSkillLevel", "Sales1", "Occupation", stored( application, "Occupation", "Sales" ) );
         // The levels are looked up from Dev1, a level of Dev; the keys are sorted because the
         // result's order is not asserted.
         ValueList found = new de.norvovex.modules.occupationSkillLevelRelation.OccupationSkillLevelRelationView( application )
            .getOccupationSkillLevels( stored( application, "OccupationSkillLevel", "Dev1", "Occupation", occupation ), 0 );
         java.util.List<String> keys = new java.util.ArrayList<>();
         for( int i = 0; i < found.size(); i++ ) {
            keys.add( found.get( i ).documentLinkValue().getKey().stringValue() );
         }
         java.util.Collections.sort( keys );
         assertEquals( java.util.Arrays.asList( "Dev1", "Frontend1" ), keys );
      } );
   }

}
