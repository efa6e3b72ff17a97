package de.norvovex.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.projectile.Projectile;

/**
 * For complex or flow-specific processing related to Payment documents: the payment expected for
 * (Sum) and received on (Receipt) an invoice.
 */
public class Payment extends BusinessObjectImpl {

    public Payment( Document bobData ) {
        super( bobData );
    }

    /**
     * The payments of the down-payment invoices (BillingPeriod DownPayment) of the invoice's
     * project, e.g. to deduct them on its final invoice.
     */
    public static java.util.List<Document> getDownPayments( Document invoice ) {
        Application application = invoice.getApplication();
        java.util.List<Document> downPayments = new java.util.ArrayList<Document>();
        // Without a project there are no down payments: an empty list rather than a query over
        // every invoice.
        if ( invoice.getValue( "Project" ).isNull() ) {
            return downPayments;
        }
        com.cyteto.v20.datastore.Query query = com.cyteto.v20.datastore.Query.create( false, "InvoiceHeader" );
        // If the invoice itself has BillingPeriod DownPayment, its own payments are included too.
        query.add( "Project", "=", invoice.getValue( "Project" ) );
        query.add( "BillingPeriod", "=", new Value( "DownPayment" ) );
        // One payment query runs per down-payment invoice; the list is grouped by invoice in query
        // order.
        for ( Document downPaymentInvoice : application.performQuery( query ) ) {
            com.cyteto.v20.datastore.Query payments = com.cyteto.v20.datastore.Query.create( false, "Payment" );
            payments.add( "Invoice", "=", new Value( downPaymentInvoice.createDocumentLink() ) );
            for ( Document payment : application.performQuery( payments ) ) {
                downPayments.add( payment );
            }
        }
        return downPayments;
    }

    /**
     * Creates and stores the payment of the given percentage of the invoice's InvoiceTotal for the
     * invoice (Invoice, Project, InvoiceTotals, Sum) and adds it to the invoice's Payments. With
     * received, the sum counts as paid today (Receipt, Date). Failures are logged; null then.
     */
    public static Document createPayment( Document invoice, Projectile projectile, double percentage, boolean received ) {
        Application application = invoice.getApplication();
        try {
            Document payment = application.create( "Payment" );
            double total = invoice.doubleValue( "InvoiceTotal" );
            // Example: an InvoiceTotal of 1190.00 at 30 percent gives a Sum of 357.00, rounded to
            // two decimal places.
            double sum = Value.round( total * percentage / 100.0, 2 );
            payment.setValue( "Invoice", new Value( invoice.createDocumentLink() ) );
            payment.setValue( "Project", invoice.getValue( "Project" ) );
            payment.setValue( "InvoiceTotals", new Value( total ) );
            payment.setValue( "Sum", new Value( sum ) );
            if ( received ) {
                payment.setValue( "Receipt", new Value( sum ) );
                payment.setValue( "Date", new Value( application.now() ) );
            }
            // The payment is stored before it is added to Payments; the invoice itself is not
            // saved here.
            payment.save( true, false );
            // Without a Payments field the payment is still created and stored, just not listed on
            // the invoice.
            if ( invoice.hasValue( "Payments" ) ) {
                invoice.collectionValue( "Payments" ).add( new Value( payment.createDocumentLink() ) );
            }
            return payment;
        } catch ( Exception ex ) {
            // A failure after the save still returns null, even though the payment is already
            // stored.
            application.log( ex );
            return null;
        }
    }

    /**
     * The amount received (Receipt) as actual external cost: gross as received, net without the
     * value added tax of its invoice (Invoice).
     */
    public de.norvovex.projectile.Cost getCosts() {
        double brutto = bobData.doubleValue( "Receipt" );
        double netto = brutto;
        if ( !bobData.getValue( "Invoice" ).isNull() ) {
            com.cyteto.v20.document.DocumentLink link = bobData.documentLinkValue( "Invoice" );
            link.setAccessControl( false );
            // When checkDocument gives null the invoice is loaded; if that load also fails, net
            // stays equal to gross.
            Document invoice = link.checkDocument();
            if ( invoice == null ) {
                try {
                    invoice = getApplication().load( link );
                } catch ( com.cyteto.v20.datastore.DatastoreException ex ) {
                    getApplication().log( ex );
                }
            }
            if ( invoice != null && !invoice.getValue( "ValueAddedTax" ).isNull() ) {
                // Example: a Receipt of 119 with 19 percent VAT gives a net of 119 / 1.19 = 100.
                netto = brutto / ( ( 100 + CreditNoteHeader.getVatAmount( invoice ) ) / 100 );
            }
        }
        Value zero = new Value( 0.0 );
        return new de.norvovex.projectile.Cost( zero, zero, zero, new Value( brutto ), zero, new Value( netto ),
            getApplication().getComponentOfType( Projectile.class ) );
    }

}
