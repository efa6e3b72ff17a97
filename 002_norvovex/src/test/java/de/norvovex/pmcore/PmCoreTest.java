/*
 * Builds an application with no registered components and no parent on an in-memory H2 datastore.
 * It stores three sales pipelines of 1000, 2000 and 3000 at 50 percent probability, dated
 * 2020-01-15, 2020-03-31 and undated, and a customer linking all three. PmCore reads the stored
 * customer and the test checks planned sales, estimated sales and the first sales date.
 */
package de.norvovex.pmcore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.time.PureDate;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class PmCoreTest {

   private static Date day( String date ) throws Exception {
      return new SimpleDateFormat( "yyyy-MM-dd" ).parse( date );
   }

   @Test
   void customerSalesSumTheStoredPipelinesOfThePeriod() throws Exception {
      Application application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:pmcore" + System.nanoTime() ) );
      Document[] pipelines = new Document[3];
      // A null entry leaves DateOfSales unset on the third pipeline.
      String[] dates = { "2020-01-15", "2020-03-31", null };
      for( int i = 0; i < 3; i++ ) {
         pipelines[i] = application.create( "SalesPipeline" );
         if( dates[i] != null ) {
            pipelines[i].setValue( "DateOfSales", new Value( day( dates[i] ) ) );
         }
         // Volumes are 1000 × (i + 1): 1000, 2000 and 3000.
         pipelines[i].setValue( "VolumeOfSales", new Value( 1000.0 * (i + 1) ) );
         pipelines[i].setValue( "SalesProbability", new Value( 50.0 ) );
         pipelines[i].save();
      }
      Document customer = application.create( "Customer" );
      customer.setValue( "SalesPipelines", new Value( Arrays.asList( new Object[] {
         pipelines[0].createDocumentLink(), pipelines[1].createDocumentLink(), pipelines[2].createDocumentLink() } ) ) );
      customer.save();
      // Read back from the datastore, so the summary works on the saved links.
      Document stored = application.getDocument( customer.createDocumentLink() );

      Customer sales = PmCore.getCustomer( stored );
      // both bounds count; the undated pipeline never does
      assertEquals( 3000.0, sales.getPlannedSales( new PureDate( day( "2020-01-15" ) ), new PureDate( day( "2020-03-31" ) ) ), 1e-9 );
      // Only the 2020-01-15 pipeline ends before 2020-03-30, and 1000 × 50% gives 500; the null
      // start does not exclude it.
      assertEquals( 500.0, sales.getEstimatedSales( null, new PureDate( day( "2020-03-30" ) ) ), 1e-9 );
      // The earliest DateOfSales among the linked pipelines.
      assertEquals( new PureDate( day( "2020-01-15" ) ), sales.getFirstSales() );
   }

}
