/*
 * Checks that the travel and drive entry views save each row the user enters, as documents linked
 * to the user's employee. Form fields carry a row suffix (_0, _1), and the views save on the
 * "confirm" action. Each test fills the view's form document, fires that action and then queries
 * the saved type. The travel test confirms the same form twice: first with row 1 ending before it
 * begins, then with that row corrected.
 */
package de.norvovex.modules.enterTravelsDialog;

import static de.norvovex.TestServer.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The travel entry view on the running application server: the travels a user enters are saved
 * for him, and none while a row's end lies before its begin.
 */
class EnterTravelDataViewTest {

   /**
    * Access control is off, so the count covers every stored Travel, not only those the running
    * user may read.
    */
   private static CollectionDocument travels( UserApplication application ) throws Exception {
      Query query = new Query();
      query.setAccessControl( false );
      query.setDocumentType( "Travel" );
      return application.performQuery( query );
   }

   @Test
   void savesTheTravelsTheUserEntersOnlyWhenTheyAreValid() throws Exception {
      // The employee's key is the login passed to runAs, and every saved travel is expected to
      // link to this employee, although the form never names it.
      TestServer.runAs( 7101, "ann", application -> {
         Document employee = stored( application, "Employee", "ann" );
         Document project = stored( application, "Project", "P1" );

         EnterTravelDataView view = new EnterTravelDataView( application, true );
         Document form = view.getDocument();
         // Row 0 is valid: it begins and ends on the same day, ten hours apart.
         form.setValue( "Project_0", new Value( new DocumentLink( project ) ) );
         form.setValue( "TimeBegin_0", new Value( new DateTime( "3.3.2026 08:00", true ) ) );
         form.setValue( "TimeEnd_0", new Value( new DateTime( "3.3.2026 18:00", true ) ) );
         form.setValue( "Destination_0", new Value( "Berlin" ) );
         form.setValue( "Project_1", new Value( new DocumentLink( project ) ) );
         form.setValue( "TimeBegin_1", new Value( new DateTime( "5.3.2026 08:00", true ) ) );
         // Row 1 ends the day before it begins, which is the one invalid row.
         form.setValue( "TimeEnd_1", new Value( new DateTime( "4.3.2026 18:00", true ) ) );
         view.actionPerformed( new java.awt.event.ActionEvent( view, 0, "confirm" ) );
         // The expected count is zero, not one: the invalid row keeps the valid row 0 from being
         // saved as well.
         assertEquals( 0, travels( application ).getDocumentCount() );

         // This moves row 1's end to the evening of its begin day. The same form is confirmed
         // again, so row 0 still holds its earlier values.
         form.setValue( "TimeEnd_1", new Value( new DateTime( "5.3.2026 18:00", true ) ) );
         view.actionPerformed( new java.awt.event.ActionEvent( view, 0, "confirm" ) );
         CollectionDocument saved = travels( application );
         // Exactly two saved travels also shows that the rejected confirm left nothing behind.
         assertEquals( 2, saved.getDocumentCount() );
         // The order of the saved travels isn't fixed, so each one is checked for both links.
         for( int i = 0; i < 2; i++ ) {
            assertEquals( new DocumentLink( employee ), saved.getDocument( i ).documentLinkValue( "Employee" ) );
            assertEquals( new DocumentLink( project ), saved.getDocument( i ).documentLinkValue( "Project" ) );
         }
      } );
   }

   /** The drives a user enters are saved for him, with his vehicle, as the installation's Drive type holds them. */
   @Test
   void savesTheDrivesTheUserEnters() throws Exception {
      TestServer.runAs( 7102, "dan", application -> {
         Document employee = stored( application, "Employee", "dan" );
         // The vehicle is linked to the employee only. The form never names it, yet the saved
         // drive is expected to point at it.
         Document vehicle = application.createDocument( "Vehicle" );
         vehicle.setValue( "Employee", new Value( new DocumentLink( employee ) ) );
         vehicle.save();
         Document project = application.createDocument( "Project" );
         project.save();

         EnterDriveDataView view = new EnterDriveDataView( application, true );
         Document form = view.getDocument();
         form.setValue( "Project_0", new Value( new DocumentLink( project ) ) );
         form.setValue( "DriveBegin_0", new Value( new DateTime( "3.3.2026 08:00", true ) ) );
         form.setValue( "DriveEnd_0", new Value( new DateTime( "3.3.2026 09:00", true ) ) );
         form.setValue( "Distance_0", new Value( 42.0 ) );
         view.actionPerformed( new java.awt.event.ActionEvent( view, 0, "confirm" ) );
         // Access control is off here too, so the count is not limited by the user's read rights.
         Query query = new Query();
         query.setAccessControl( false );
         query.setDocumentType( "Drive" );
         CollectionDocument drives = application.performQuery( query );
         assertEquals( 1, drives.getDocumentCount() );
         assertEquals( new DocumentLink( employee ), drives.getDocument( 0 ).documentLinkValue( "Employee" ) );
         // The user's vehicle ends up in the field CarCharacteristic.
         assertEquals( new DocumentLink( vehicle ), drives.getDocument( 0 ).documentLinkValue( "CarCharacteristic" ) );
         assertEquals( 42.0, drives.getDocument( 0 ).doubleValue( "Distance" ), 1e-9 );
      } );
   }

}
