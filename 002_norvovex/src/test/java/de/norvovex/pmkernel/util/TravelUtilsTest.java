/*
 * Builds a travel with a catering allowance, one drive, two stored receipts and a link to a
 * receipt that was never stored, all in an in-memory H2 datastore. It then checks the two-element
 * arrays that TravelUtils.travelCost returns for the net case (true) and the gross case (false).
 * The store helper creates, keys and saves a document of any type from alternating field names and
 * values.
 */
package de.norvovex.pmkernel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class TravelUtilsTest {

   private Application application;

   /**
    * The key field is named after the type, as in Receipt with key R1; fields alternates name and
    * value, so an odd count would throw ArrayIndexOutOfBoundsException on the last name.
    */
   private Document store( String type, String key, Object... fields ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      for( int i = 0; i < fields.length; i += 2 ) {
         document.setValue( (String) fields[i], Value.create( fields[i + 1] ) );
      }
      document.save();
      return document;
   }

   @Test
   void travelCostAddsAllowancesDrivesAndReceipts() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:travel" + System.nanoTime() ) );

      // Price 0.3 and PriceExternal 0.5 differ, so the sums below show which of them the drive is
      // priced at.
      Document vehicle = store( "Vehicle", "V1", "Price", 0.3, "PriceExternal", 0.5 );
      Document drive = store( "Drive", "D1", "Distance", 100.0, "Vehicle", vehicle.createDocumentLink() );
      Document receipt1 = store( "Receipt", "R1", "Amount", 10.0, "AmountTotal", 11.9 );
      Document receipt2 = store( "Receipt", "R2", "Amount", 20.0, "AmountTotal", 23.8 );
      // the harmless mistake: a receipt that is not stored any more is left out
      DocumentLink gone = new DocumentLink( "Default", "Receipt", new Value( "R9" ) );
      Document travel = store( "Travel", "T1", "CateringExpenses", 24.0,
         "Drives", new Value( Arrays.asList( drive.createDocumentLink() ) ),
         "Receipts", new Value( Arrays.asList( receipt1.createDocumentLink(), receipt2.createDocumentLink(), gone ) ) );

      double[] net = TravelUtils.travelCost( travel, true );
      // In the gross case the drive still counts at 0.30, since 24 + 30 + 11.90 + 23.80 = 89.70;
      // at PriceExternal 0.5 it would come to 109.70.
      double[] gross = TravelUtils.travelCost( travel, false );

      // allowance 24, drive 100 km at the vehicle's internal 0.30, receipts net 10 + 20
      assertEquals( 84.0, net[0], 1e-9 );
      // Both net indexes hold the same 84, so the allowance, the drive and the receipts reach each
      // of them.
      assertEquals( 84.0, net[1], 1e-9 );
      // externally the receipts count gross: 11.90 + 23.80
      assertEquals( 89.7, gross[1], 1e-9 );
   }

}
