/*
 * Drives a receipt view's actions through the action listener the host binds to the view of a
 * stored receipt. The first test builds costs, a client setting and a project in the chart test
 * server's application. It checks that confirming a cost sets ToBeBilled and that the ToBeBilled
 * and paid-off toggles reach the store only when allowed. The second test builds a user
 * application with its own datastores, copies an RTF template into place, prints a receipt and
 * reads the statement written under the user's chart directory. Both tests share the static root
 * and the listener package registration, and the second also sets a system property.
 */
package de.norvovex.views;

import static de.norvovex.charts.ChartTestServer.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

import de.norvovex.charts.ChartTestServer;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions of a receipt's view, bound by the host to the views of stored receipts.
 */
class ReceiptActionsTest {

   // kept: the host may still write the printed statement below it when the tests end
   @TempDir( cleanup = CleanupMode.NEVER )
   static File root;

   /**
    * Creates the view the host assigns to the receipt and fires the named command on its listener,
    * as a click would; the view is returned so its messages and dialog can be checked.
    */
   private static View act( Application application, Document receipt, String command ) throws Exception {
      View view = application.createDocumentView( receipt );
      view.getActionListener().actionPerformed( new ActionEvent( view, ActionEvent.ACTION_PERFORMED, command ) );
      return view;
   }

   /**
    * Reads the field from a freshly loaded copy of the receipt, so the assertion sees what was
    * saved and not unsaved changes on the in-memory document.
    */
   private static boolean stored( Application application, Document receipt, String field ) throws Exception {
      return application.load( receipt.createDocumentLink() ).booleanValue( field );
   }

   @Test
   void chosenCostsDecideBillingAndTheFlagsToggleOnStoredReceiptsOnly() throws Exception {
      Application application = ChartTestServer.application( root, "receipts" );
      // Registers this package with TemplateListeners; the assertion below then shows the receipt
      // view gets ActionListener_Receipt.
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
      // night and ride start opposite to what confirming the cost should give: night is a hotel
      // cost on a project that takes hotel costs but starts unbilled, ride is a taxi cost that
      // starts billed.
      Document night = store( application, "Receipt", "Receipt", new Value( "R1" ), "Project", onProject,
         "Cost", new Value( hotel.createDocumentLink() ), "ToBeBilled", new Value( false ), "PayedOffReceipt", new Value( false ) );
      Document ride = store( application, "Receipt", "Receipt", new Value( "R2" ), "Project", onProject,
         "Cost", new Value( taxi.createDocumentLink() ), "ToBeBilled", new Value( true ), "PayedOffReceipt", new Value( false ) );
      Document invoice = store( application, "InvoiceHeader", "InvoiceHeader", new Value( "I1" ) );
      // R3 is linked to an invoice, which is why its ToBeBilled toggle below is refused.
      Document billed = store( application, "Receipt", "Receipt", new Value( "R3" ), "Project", onProject,
         "Cost", new Value( taxi.createDocumentLink() ), "ToBeBilled", new Value( false ),
         "InvoiceHeader", new Value( invoice.createDocumentLink() ) );
      assertTrue( application.createDocumentView( night ).getActionListener() instanceof ActionListener_Receipt );

      act( application, night, "OnConfirm_Cost" );
      act( application, ride, "OnConfirm_Cost" );
      // These read the in-memory documents, not the store: hotel on a hotel-taking project becomes
      // billed, taxi becomes unbilled.
      assertTrue( night.booleanValue( "ToBeBilled" ) );
      assertFalse( ride.booleanValue( "ToBeBilled" ) );

      // ride's form says false after the confirm; the toggle result is checked on the stored copy.
      act( application, ride, "ChangeToBeBilled" );
      assertTrue( stored( application, ride, "ToBeBilled" ) );
      // on an invoice already: refused with the reason
      View refused = act( application, billed, "ChangeToBeBilled" );
      assertFalse( stored( application, billed, "ToBeBilled" ) );
      assertEquals( 1, refused.getMessages().size() );

      // ride, stored with PayedOffReceipt false, has the flag flipped to true in the store.
      act( application, ride, "NegatePaidOffState" );
      assertTrue( stored( application, ride, "PayedOffReceipt" ) );
      // a receipt with changes not saved yet: asked to save it first, nothing stored
      assertNotNull( act( application, night, "NegatePaidOffState" ).getDialog() );
      assertFalse( stored( application, night, "PayedOffReceipt" ) );
   }

   @Test
   void printingAStoredReceiptFillsTheExpenseStatement() throws Exception {
      // the application path with the template and its setting, as the host installs them
      ApplicationPath.setApplicationPath( root.getAbsolutePath() );
      // The template is copied from the test class path into templates/ under the root, the
      // relative path the property below names.
      new File( root, "templates" ).mkdirs();
      try( java.io.InputStream template = getClass().getClassLoader().getResourceAsStream( "templates/ReceiptCost.rtf" ) ) {
         Files.copy( template, new File( root, "templates/ReceiptCost.rtf" ).toPath() );
      }
      // A system property stays set for the rest of the JVM, including any later test that prints.
      System.setProperty( "bsm.ReceiptCostTemplate", "templates/ReceiptCost.rtf" );
      // The nano-time suffix makes the client id, and with it both in-memory database names,
      // unique for each run.
      String clientId = "print" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class,
               ProjectileClients.class, PMEntityRealm.class );
         }
      };
      // The clients datastore is added both as a datastore and as a component, the same way as in
      // the other user-application tests.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      application.addComponent( new ProjectileDirectoryService( application ) );
      TemplateListeners.addListenerPackage( "de.norvovex.views" );
      // The employee's key alice matches the user's login, and the statement is expected to carry
      // this employee's first and last name, "Alice Hill".
      store( application, "Employee", "Employee", new Value( "alice" ), "FirstName", new Value( "Alice" ), "Name", new Value( "Hill" ) );
      Document hotel = store( application, "Cost", "Cost", new Value( "Hotel" ) );
      Document receipt = store( application, "Receipt", "Receipt", new Value( "R7" ), "Description", new Value( "Fair" ),
         "Cost", new Value( hotel.createDocumentLink() ), "Amount", new Value( 100.0 ), "AmountTotal", new Value( 119.0 ),
         "Advance", new Value( 150.0 ) );

      // The statement is written to charts/alice, the user's directory, named after the receipt
      // key R7.
      act( application, receipt, "PrintReceipt" );
      // ISO-8859-1 maps each byte to one character, so the text search works whatever bytes the
      // RTF holds.
      String statement = new String( Files.readAllBytes( new File( root, "charts/alice/Belegabrechnung_R7.rtf" ).toPath() ),
         StandardCharsets.ISO_8859_1 );
      // 119.00 is AmountTotal written with two decimals.
      assertTrue( statement.contains( "Fair" ) && statement.contains( "Hotel" ) && statement.contains( "119.00" ), statement );
      // the advance exceeds the receipt: paid back
      assertTrue( statement.contains( "-31.00" ), statement );
      assertTrue( statement.contains( "Alice Hill" ), statement );
   }

}
