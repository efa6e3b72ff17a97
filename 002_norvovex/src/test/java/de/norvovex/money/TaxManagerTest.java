/*
 * Stores three value added taxes for country DE in an in-memory H2 database and asks TaxManager
 * which tax applies on a day. These are Standard at 19 from 2019-01-01, Reduced at 7 from
 * 2019-01-01 and Standard at 16 from 2020-07-01. The tests check the change on 2020-07-01, a
 * lowest-tax request through a property on the line's field, and a country with no taxes.
 */
package de.norvovex.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.time.PureDate;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TaxManagerTest {

   private static Date day( String date ) throws Exception {
      return new SimpleDateFormat( "yyyy-MM-dd" ).parse( date );
   }

   private static void tax( Application application, String name, String date, double amount ) throws Exception {
      Document tax = application.create( "ValueAddedTax" );
      tax.setValue( "ValueAddedTax", new Value( name ) );
      tax.setValue( "Country", new Value( "DE" ) );
      tax.setValue( "Date", new Value( day( date ) ) );
      tax.setValue( "TaxAmount", new Value( amount ) );
      tax.save();
   }

   @Test
   void theNewestRateOfEachKindCountsAndTheHighestIsTaken() throws Exception {
      Application application = new Application();
      // nanoTime in the database name gives each run its own in-memory database.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:tax" + System.nanoTime() ) );
      tax( application, "Standard", "2019-01-01", 19 );
      tax( application, "Reduced", "2019-01-01", 7 );
      tax( application, "Standard", "2020-07-01", 16 );
      Document line = application.create( "InvoiceLine" );

      TaxManager taxes = new TaxManager();
      // On 2020-08-01 the 16 from 2020-07-01 is in force, and 16 is above the Reduced 7.
      DocumentLink link = taxes.getTax( application, null, "DE", new PureDate( day( "2020-08-01" ) ), line, false );
      assertEquals( 16.0, application.getDocument( link ).doubleValue( "TaxAmount" ), 1e-9 );
      // On 2020-06-30 the 16 is not yet in force, so the 19 and 7 from 2019 remain and 19 is
      // taken.
      link = taxes.getTax( application, null, "DE", new PureDate( day( "2020-06-30" ) ), line, false );
      assertEquals( 19.0, application.getDocument( link ).doubleValue( "TaxAmount" ), 1e-9 );

      // The line's ValueAddedTax field gets an empty link value, then the LowestTax property, then
      // the link found above.
      line.setValue( "ValueAddedTax", new Value( Value.TYPE_DOCUMENT_LINK ) );
      line.setProperty( "ValueAddedTax", "LowestTax", new Value( true ) );
      line.setValue( "ValueAddedTax", new Value( link ) );
      // With LowestTax on the field, the same day yields the Reduced 7 instead of 16.
      link = taxes.getTax( application, null, "DE", new PureDate( day( "2020-08-01" ) ), line, false );
      assertEquals( 7.0, application.getDocument( link ).doubleValue( "TaxAmount" ), 1e-9 );

      // a country without taxes is an error
      assertThrows( NullPointerException.class,
                    () -> taxes.getTax( application, null, "FR", new PureDate( day( "2020-08-01" ) ), line, false ) );
   }

}
