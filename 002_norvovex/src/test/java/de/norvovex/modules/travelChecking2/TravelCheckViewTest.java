package de.norvovex.modules.travelChecking2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.builder.ProjectileRunner;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Travel checking of travel headers on the running application server: the view lists the headers
 * their employees confirmed in the period, and confirming a selected one marks it and its travels
 * checked by finance.
 */
class TravelCheckViewTest {

   @Test
   void confirmingASelectedHeaderMarksItAndItsTravelsCheckedByFinance() throws Exception {
      ProjectileRunner runner = new ProjectileRunner( Files.createTempDirectory( "run" ).toFile(), null );
      try {
         runner.startServer();
         User user = new User( 7103, Server.getServer().getClientId(), "cid" );
         Server.getServer().getAccessManager().addUser( user );
         UserApplication application = new UserApplication( user );
         Document employee = application.createDocument( "Employee" );
         employee.setValue( "Employee", new Value( "cid" ) );
         employee.save();
         Document travel = application.createDocument( "Travel" );
         travel.setValue( "Travel", new Value( "T1" ) );
         travel.setValue( "Employee", new Value( employee.createDocumentLink() ) );
         travel.setValue( "Destination", new Value( "Berlin" ) );
         travel.save();
         Document header = application.createDocument( "TravelHeader" );
         header.setValue( "TravelHeader", new Value( "H1" ) );
         header.setValue( "Employee", new Value( employee.createDocumentLink() ) );
         header.setValue( "TimeBegin", new Value( new DateTime( "3.3.2026 08:00", true ) ) );
         header.setValue( "TimeEnd", new Value( new DateTime( "4.3.2026 18:00", true ) ) );
         header.setValue( "TravelChecked", new Value( "checked and confirmed" ) );
         header.collectionValue( "Travels" ).add( new Value( travel.createDocumentLink() ) );
         header.save();

         application.performAction( "java:" + TravelCheckingViewStarter.class.getName() );
         View view = application.getCurrentView();
         view.getDocument().setValue( "Start", new Value( new DateTime( "1.3.2026", true ) ) );
         view.getDocument().setValue( "End", new Value( new DateTime( "31.3.2026", true ) ) );
         application.performViewAction( view, "Refresh" );
         ValueList headers = view.getDocument().collectionValue( "DocumentList" );
         assertEquals( 1, headers.size() );
         headers.select( 0, true );
         application.performViewAction( view, "ConfirmSelected" );

         assertEquals( "checked by finance", application.load( header.createDocumentLink() ).stringValue( "TravelChecked" ) );
         assertEquals( "checked by finance", application.load( travel.createDocumentLink() ).stringValue( "TravelChecked" ) );
      } finally {
         runner.stopServer();
      }
   }

}
