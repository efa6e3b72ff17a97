/*
 * Writes the travel cost sheet for an invoice and checks the RTF it produces. The test builds a
 * user application with three Projectile components, an H2 in-memory default datastore and a
 * separate clients datastore. A System document points the invoice path at a temp directory. Two
 * employees' travels are stored with catering, receipts, a priced drive and a project share. An
 * invoice links them through its lines, and a third line points at worked time. `costSheet` then
 * writes TravelCostSheet.rtf into that directory, and the test reads it back to check the order of
 * the names and the amounts.
 */
package de.norvovex.charts.invoice;

import static de.norvovex.charts.ChartTestServer.store;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The travel cost sheet of an invoice sums the stored travels of its lines per employee and cost
 * type, weighted by the project's share of each travel.
 */
class InvoiceSicnumCostSheetTest {

   /**
    * Serves as the InvoicePath in the System document, so the sheet file is written here and read
    * from here.
    */
   @TempDir
   static File invoices;

   private static Value link( Document document ) {
      return new Value( document.createDocumentLink() );
   }

   @Test
   void travelsOfTheInvoiceLinesAreSummedPerEmployeeAndCostType() throws Exception {
      // The nanoTime suffix keeps the named H2 in-memory databases of this run apart from any
      // others open in the same JVM.
      String clientId = "sicnum" + System.nanoTime();
      // Only these three component classes are registered; `getComponentOfType( Projectile.class
      // )` further down looks the Projectile component up among them.
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Arrays.<Class<? extends Component>>asList( ProjectileImpl.class, ProjectileDefault.class, ProjectileClients.class );
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      // The clients datastore runs on its own in-memory database and is added both as a datastore
      // and as a component.
      ClientsDatastore clients = new ClientsDatastore( application, DriverManager.getConnection( "jdbc:h2:mem:clients" + clientId ) );
      application.addDatastore( clients );
      application.addComponent( clients );
      store( application, "System", "System", new Value( invoices.getPath() ), "InvoicePath", new Value( invoices.getPath() ) );
      store( application, "Config", "Config", new Value( "Default" ) );

      Document project = store( application, "Project", "Project", new Value( "P1" ) );
      Document smith = store( application, "Employee", "Employee", new Value( "E1" ), "FirstName", new Value( "Anna" ), "Name", new Value( "Smith" ) );
      Document jones = store( application, "Employee", "Employee", new Value( "E2" ), "FirstName", new Value( "Ben" ), "Name", new Value( "Jones" ) );
      Document travelCost = store( application, "Cost", "Cost", new Value( "Reisekosten" ) );
      Document parking = store( application, "Cost", "Cost", new Value( "Parking" ) );
      // Receipts carry a net Amount and a gross AmountTotal. At Smith's 50 % share the sheet shows
      // the gross halves 119.0 / 2 = 59.50 and 11.9 / 2 = 5.95.
      Document hotel = store( application, "Receipt", "Receipt", new Value( "R1" ), "Cost", link( travelCost ),
         "Amount", new Value( 100.0 ), "AmountTotal", new Value( 119.0 ) );
      Document park = store( application, "Receipt", "Receipt", new Value( "R2" ), "Cost", link( parking ),
         "Amount", new Value( 10.0 ), "AmountTotal", new Value( 11.9 ) );
      // Smith's catering of 24.0 at the 50 % share gives 12.00. The net total is 12 + (100 + 10) /
      // 2 = 67.00.
      Document trip = store( application, "Travel", "Travel", new Value( "T1" ), "Employee", link( smith ),
         "CateringExpenses", new Value( 24.0 ), "Receipts", new Value( Arrays.asList( hotel.createDocumentLink(), park.createDocumentLink() ) ) );
      // a drive of 100 km priced by its vehicle (0.50 per km), in the row of travel costs (3)
      Document car = store( application, "Vehicle", "Vehicle", new Value( "V1" ), "Price", new Value( 0.5 ), "PriceExternal", new Value( 0.5 ) );
      // 100 km at the vehicle price of 0.5 gives 50.00.
      Document drive = store( application, "Drive", "Drive", new Value( "D1" ), "Cost", link( store( application, "Cost", "Cost", new Value( "3" ) ) ),
         "Vehicle", link( car ), "Distance", new Value( 100.0 ) );
      // No TravelProjectPart names this travel, and the test expects its catering of 14.00 and its
      // drive of 50.00 in full. Added to Smith's 67.00 they give 131.00.
      Document visit = store( application, "Travel", "Travel", new Value( "T2" ), "Employee", link( jones ),
         "CateringExpenses", new Value( 14.0 ), "Drives", new Value( Arrays.asList( drive.createDocumentLink() ) ) );
      // the project bears half of Smith's trip
      store( application, "TravelProjectPart", "TravelProjectPart", new Value( "TP1" ), "Travel", link( trip ),
         "Project", link( project ), "Percentage", new Value( 50.0 ) );
      // Three hours of time; the check that "3.00" is absent shows this line adds nothing to the
      // sheet. None of the expected amounts contains "3.00" either.
      Document work = store( application, "TimeBit", "TimeBit", new Value( "B1" ), "Time", new Value( 3.0 ) );
      Document[] lines = {
         store( application, "InvoiceLine", "InvoiceLine", new Value( "L1" ), "Source", link( trip ) ),
         store( application, "InvoiceLine", "InvoiceLine", new Value( "L2" ), "Source", link( visit ) ),
         // a line of worked time: no travel, left out of the sheet
         store( application, "InvoiceLine", "InvoiceLine", new Value( "L3" ), "Source", link( work ) ) };
      Document invoice = store( application, "InvoiceHeader", "InvoiceHeader", new Value( "I1" ), "Project", link( project ),
         "InvoiceLines", new Value( Arrays.asList( lines[0].createDocumentLink(), lines[1].createDocumentLink(), lines[2].createDocumentLink() ) ) );

      // Runs the sheet for the invoice with the Projectile component of the same application.
      new InvoiceSicnum_CostSheet( application ).costSheet( invoice, application.getComponentOfType( Projectile.class ), application );

      // The RTF bytes are decoded as ISO-8859-1, so each byte becomes one character.
      String rtf = new String( Files.readAllBytes( new File( invoices, "TravelCostSheet.rtf" ).toPath() ), StandardCharsets.ISO_8859_1 );
      // "B. Jones" must come before "A. Smith", so the order does not follow the first initials.
      // The check `> 0` is needed because `indexOf` returns -1 for a missing name, which would
      // pass the first comparison.
      assertTrue( rtf.indexOf( "B. Jones" ) < rtf.indexOf( "A. Smith" ) && rtf.indexOf( "B. Jones" ) > 0, rtf );
      // Smith's half: catering 12.00, the hotel 59.50 gross, parking 5.95 gross, 67.00 net; with Jones' 14.00 and his drive's 50.00: 131.00
      for( String amount : new String[] { "12.00", "59.50", "5.95", "67.00", "14.00", "50.00", "131.00" } ) {
         assertTrue( rtf.contains( amount ), amount + " in " + rtf );
      }
      assertFalse( rtf.contains( "3.00" ), rtf );
   }

}
