package de.norvovex.views.occupation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import de.norvovex.builder.ProjectileRunner;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The occupations view of the menu on the running application server: opened on no document, it
 * lists the active occupations and their prices, again when the host reloads it after showing.
 */
class EditDocumentwiseOccupationsViewTest {

   @Test
   void theViewOfTheMenuListsTheActiveOccupationsWithTheirPrices() throws Exception {
      ProjectileRunner runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         User user = new User( 7105, Server.getServer().getClientId(), "fay" );
         Server.getServer().getAccessManager().addUser( user );
         UserApplication application = new UserApplication( user );
         Document occupation = application.createDocument( "Occupation" );
         occupation.setValue( "Occupation", new Value( "Dev" ) );
         occupation.setValue( "ActiveOccupation", new Value( true ) );
         occupation.save();

         application.performAction( "java:" + EditOccupationsViewStarter.class.getName() );
         View view = application.getCurrentView();
         application.performViewAction( view, "AfterShow" );
         for( String grid : new String[] { "Occupation", "JobPriceDetail" } ) {
            ValueList rows = view.getDocument().collectionValue( grid );
            assertEquals( 1, rows.size() );
            assertEquals( occupation.createDocumentLink(), rows.get( 0 ).documentLinkValue() );
         }
      } finally {
         runner.stopServer();
      }
   }

}
