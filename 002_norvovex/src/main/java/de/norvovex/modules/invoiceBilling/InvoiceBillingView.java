package de.norvovex.modules.invoiceBilling;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.InvoiceStatus;

import java.awt.event.ActionEvent;

/**
 * Bills or cancels invoices: the view lists the invoices found for the selection (see
 * findInvoices); on OK each of them is set to billed (bill) or cancelled and saved, then the view
 * closes; Cancel only closes it.
 */
public class InvoiceBillingView extends View implements ExtendedActionListener {

   private final Application application;

   private final CollectionDocument invoices;

   private final boolean bill;

   public InvoiceBillingView( Application application, Document data, CollectionDocument invoices, boolean bill ) {
      // The view shows the given collection, which is the same one OK later works through.
      super( invoices );
      this.application = application;
      this.invoices = invoices;
      this.bill = bill;
      setCaption( application.getCaption( "InvoiceCreation", bill ? "Bill invoices" : "Cancel invoices" ) );
      setActionListener( this );
   }

   /**
    * The invoices (InvoiceHeader) of the selection's Projects (any project when none is
    * selected) dated (InvoiceDate) from Start to End where these are set: with bill those not
    * billed yet, else the billed ones.
    */
   public static CollectionDocument findInvoices( Application application, Document data, boolean bill ) {
      Query query = Query.create( true, "InvoiceHeader" );
      // Billing looks for invoices with status NO_INVOICE, and cancelling for BILLED ones.
      // Statuses are matched by their string form.
      query.add( Query.exp( "InvoiceStatus", "=",
         new Value( ( bill ? InvoiceStatus.NO_INVOICE : InvoiceStatus.BILLED ).toString() ) ) );
      // Both bounds are inclusive. An unset bound leaves that side open.
      if ( !data.getValue( "Start" ).isNull() ) {
         query.add( Query.exp( "InvoiceDate", ">=", data.getValue( "Start" ) ) );
      }
      if ( !data.getValue( "End" ).isNull() ) {
         query.add( Query.exp( "InvoiceDate", "<=", data.getValue( "End" ) ) );
      }
      CollectionDocument found = application.perform( query );
      ValueList projects = data.collectionValue( "Projects" );
      CollectionDocument invoices = new CollectionDocument( application,
         application.getCaption( "Document", "InvoiceHeader" ), false );
      for ( Document invoice : found ) {
         // The project filter is applied to the query result in memory. Null or empty Projects
         // keeps every invoice found.
         if ( projects == null || projects.isEmpty() || projects.contains( invoice.getValue( "Project" ) ) ) {
            invoices.addDocument( invoice );
         }
      }
      return invoices;
   }

   /**
    * Commands other than OK and Cancel do nothing.
    */
   public void actionPerformed( ActionEvent event ) throws Exception {
      if ( "OK".equals( event.getActionCommand() ) ) {
         // Each invoice is saved on its own. An exception stops the loop and leaves the earlier
         // invoices changed and the view open.
         for ( Document invoice : invoices ) {
            invoice.setValue( "InvoiceStatus",
               new Value( ( bill ? InvoiceStatus.BILLED : InvoiceStatus.CANCELLED ).toString() ) );
            invoice.save( true );
         }
         // Closed first, so the info appears on the view underneath, if there is one.
         application.close( this );
         if ( application.getCurrentView() != null ) {
            application.getCurrentView().showInfo( new LocalizedString( "InvoiceCreation",
               bill ? "$0 invoices billed" : "$0 invoices cancelled", String.valueOf( invoices.getDocumentCount() ) ) );
         }
      } else if ( "Cancel".equals( event.getActionCommand() ) ) {
         application.close( this );
      }
   }

}
