/*
 * Checks which ForeignInvoiceLine documents InvoiceHeader.showInvoiceableForeignInvoiceLines
 * offers for an unsaved March 2026 invoice of one project. Four lines link the project. They
 * differ in the CashUp flag, in the date of their foreign invoice, and in whether that invoice
 * still exists. Only L1 is expected back. The store helper saves a document of the given type from
 * alternating field names and values and wraps Date values itself.
 */
package de.norvovex.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class InvoiceHeaderTest {

   private Application application;

   /**
    * Day-only pattern parsed in the default time zone, so the period bounds below are midnight of
    * their days.
    */
   private static Date date( String text ) throws Exception {
      return new SimpleDateFormat( "yyyy-MM-dd" ).parse( text );
   }

   /**
    * No key is set from the type; callers pass the key field themselves, as "Project", "P1". Dates
    * get new Value(Date) directly, and every other value goes through Value.create.
    */
   private Document store( String type, Object... fieldsAndValues ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      for( int i = 0; i < fieldsAndValues.length; i += 2 ) {
         Object value = fieldsAndValues[i + 1];
         document.setValue( (String) fieldsAndValues[i], value instanceof Date ? new Value( (Date) value ) : Value.create( value ) );
      }
      document.save();
      return document;
   }

   @Test
   void anInvoiceTakesUpTheUnbilledForeignInvoiceLinesOfItsPeriod() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:invoiceable" + System.nanoTime() ) );

      Document project = store( "Project", "Project", "P1" );
      DocumentLink projectLink = project.createDocumentLink();
      Document march = store( "ForeignInvoice", "ForeignInvoice", "F1", "InvoiceDate", date( "2026-03-10" ) );
      Document may = store( "ForeignInvoice", "ForeignInvoice", "F2", "InvoiceDate", date( "2026-05-10" ) );
      // F0's date lies inside March, so L4 can be left out only because F0 is deleted, not because
      // of its date.
      Document gone = store( "ForeignInvoice", "ForeignInvoice", "F0", "InvoiceDate", date( "2026-03-11" ) );
      DocumentLink goneLink = gone.createDocumentLink();
      gone.delete();

      store( "ForeignInvoiceLine", "ForeignInvoiceLine", "L1", "Project", projectLink, "Invoice", march.createDocumentLink(),
         "CashUp", false );
      // already billed
      store( "ForeignInvoiceLine", "ForeignInvoiceLine", "L2", "Project", projectLink, "Invoice", march.createDocumentLink(),
         "CashUp", true );
      // outside the invoice period
      store( "ForeignInvoiceLine", "ForeignInvoiceLine", "L3", "Project", projectLink, "Invoice", may.createDocumentLink(),
         "CashUp", false );
      // the harmless mistake: a line whose foreign invoice is gone is logged and left out
      store( "ForeignInvoiceLine", "ForeignInvoiceLine", "L4", "Project", projectLink, "Invoice", goneLink, "CashUp", false );

      // The invoice is never saved; its project link and its period 2026-03-01 to 2026-03-31 are
      // only set on this instance.
      Document invoice = new Document( application );
      invoice.setType( "InvoiceHeader" );
      invoice.setValue( "Project", new Value( projectLink ) );
      invoice.setValue( "DateBegin", new Value( date( "2026-03-01" ) ) );
      invoice.setValue( "DateEnd", new Value( date( "2026-03-31" ) ) );

      // F1 on 2026-03-10 lies inside the period and L1 has CashUp false, so L1 is the single line;
      // L3's invoice on 2026-05-10 falls after DateEnd.
      CollectionDocument lines = InvoiceHeader.showInvoiceableForeignInvoiceLines( invoice, false );
      assertEquals( 1, lines.getDocumentCount() );
      assertEquals( "L1", lines.getDocument( 0 ).stringValue( "ForeignInvoiceLine" ) );
   }

}
