package de.norvovex.views;

import static de.norvovex.charts.ChartTestServer.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import de.norvovex.charts.ChartTestServer;

import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions of a receipt's view, bound by the host to the views of stored receipts.
 */
class ReceiptActionsTest {

   @TempDir
   static File root;

   private static View act( Application application, Document receipt, String command ) throws Exception {
      View view = application.createDocumentView( receipt );
      view.getActionListener().actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, command ) );
      return view;
   }

   private static boolean stored( Application application, Document receipt, String field ) throws Exception {
      return application.load( receipt.createDocumentLink() ).booleanValue( field );
   }

   @Test
   void chosenCostsDecideBillingAndTheFlagsToggleOnStoredReceiptsOnly() throws Exception {
      Application application = ChartTestServer.application( root, "receipts" );
      TemplateListeners.addListenerPackage( "de.norvovex.views" );
      Document hotel = store( application, "Cost", "Cost", new Value( "Hotel" ) );
      Document taxi = store( application, "Cost", "Cost", new Value( "Taxi" ) );
      // the client's hotel costs; the project takes over hotel costs
      Document settings = application.create( ClientsDatastore.DATASTORE_NAME, "ProjectileClient" );
      settings.setValue( "ProjectileClient", new Value( "Default" ) );
      settings.setValue( "TravelCostHotelYes", new Value( new ValueList() ) );
      settings.collectionValue( "TravelCostHotelYes" ).add( new Value( hotel.createDocumentLink() ) );
      settings.save();
      Document project = store( application, "Project", "Project", new Value( "P1" ), "TravelCostHotelYes", new Value( true ) );
      Value onProject = new Value( project.createDocumentLink() );
      Document night = store( application, "Receipt", "Receipt", new Value( "R1" ), "Project", onProject,
         "Cost", new Value( hotel.createDocumentLink() ), "ToBeBilled", new Value( false ), "PayedOffReceipt", new Value( false ) );
      Document ride = store( application, "Receipt", "Receipt", new Value( "R2" ), "Project", onProject,
         "Cost", new Value( taxi.createDocumentLink() ), "ToBeBilled", new Value( true ), "PayedOffReceipt", new Value( false ) );
      Document invoice = store( application, "InvoiceHeader", "InvoiceHeader", new Value( "I1" ) );
      Document billed = store( application, "Receipt", "Receipt", new Value( "R3" ), "Project", onProject,
         "Cost", new Value( taxi.createDocumentLink() ), "ToBeBilled", new Value( false ),
         "InvoiceHeader", new Value( invoice.createDocumentLink() ) );
      assertTrue( application.createDocumentView( night ).getActionListener() instanceof ActionListener_Receipt );

      act( application, night, "OnConfirm_Cost" );
      act( application, ride, "OnConfirm_Cost" );
      assertTrue( night.booleanValue( "ToBeBilled" ) );
      assertFalse( ride.booleanValue( "ToBeBilled" ) );

      act( application, ride, "ChangeToBeBilled" );
      assertTrue( stored( application, ride, "ToBeBilled" ) );
      // on an invoice already: refused with the reason
      View refused = act( application, billed, "ChangeToBeBilled" );
      assertFalse( stored( application, billed, "ToBeBilled" ) );
      assertEquals( 1, refused.getMessages().size() );

      act( application, ride, "NegatePaidOffState" );
      assertTrue( stored( application, ride, "PayedOffReceipt" ) );
      // a receipt with changes not saved yet: asked to save it first, nothing stored
      assertNotNull( act( application, night, "NegatePaidOffState" ).getDialog() );
      assertFalse( stored( application, night, "PayedOffReceipt" ) );
   }

}
