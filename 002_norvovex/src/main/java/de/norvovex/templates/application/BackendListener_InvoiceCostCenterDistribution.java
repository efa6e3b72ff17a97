/*
 * Keeps an invoice cost-center distribution's Amount and Percent consistent with the linked
 * invoice header's InvoiceAmount, and checks that all distributions of that header together do not
 * exceed it. Before insert and update, calculatePercentAndAmount derives one field from the other.
 * On update it compares with the stored version to see which field changed. validityChecking
 * merges standard validation with this sum check and turns lookup or access failures into
 * document-level invalidity.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;

public class BackendListener_InvoiceCostCenterDistribution extends DefaultTemplateActionListener {

  @Override
  public void beforeInsert( ActionEvent event, Document document ) throws Exception {
    calculatePercentAndAmount( document, true );
  }

  @Override
  public void beforeUpdate( ActionEvent event, Document document ) throws Exception {
    calculatePercentAndAmount( document, false );
  }

  private void calculatePercentAndAmount( Document document, boolean newDocument )
      throws DataNotFoundException, AccessException {

    // On update, doc is reloaded from the datastore so its values are the stored ones; if
    // reloading fails, the error is only logged and doc is used as it stands.
    Document doc = null;
    if ( !newDocument ) {
      doc = new Document( document );
      doc.setNotifyOn( false );
      try {
        doc.cloneFrom( document, true, false );
        doc.reload();
      }
      catch( DatastoreException ex ) {
        document.getApplication().log( ex );
      }
    }

    Value aValue = document.getValue( "Amount" );
    Value bValue = null;
    if ( !newDocument ) {
      bValue = doc.getValue( "Amount" );
    }

    // Amount takes priority: if it is set and the document is new, or the stored Amount is null or
    // differs, Percent is derived from it; Amount 250 on an invoice of 1000 gives 250*100/1000 =
    // 25.
    if ( !J.isNull( aValue ) && ( newDocument || ( !J.isNull( bValue ) && !bValue.equals( aValue ) ) || J.isNull( bValue ) ) ) {
      Document invoiceHeaderDocument = document.followLink( "InvoiceHeader", false );
      double percent = 0;
      // A zero InvoiceAmount leaves Percent at 0 instead of dividing by zero.
      if ( invoiceHeaderDocument.getValue( "InvoiceAmount" ).doubleValue() != 0 ) {
        percent = ( aValue.doubleValue() * 100 ) / invoiceHeaderDocument.getValue( "InvoiceAmount" ).doubleValue();
      }

      document.setValue( "Percent", new Value( percent ) );
    }
    else {
      // Reached only when Amount did not count as changed; Percent 25 on an invoice of 1000 gives
      // 0.25*1000 = 250 as the new Amount.
      aValue = document.getValue( "Percent" );
      bValue = null;
      if ( !newDocument ) {
        bValue = doc.getValue( "Percent" );
      }

      if ( !J.isNull( aValue ) && ( newDocument || ( !J.isNull( bValue ) && !bValue.equals( aValue ) ) || J.isNull( bValue ) ) ) {
        Document invoiceHeaderDocument = document.followLink( "InvoiceHeader", false );
        double invAmount = ( aValue.doubleValue() / 100 ) * invoiceHeaderDocument.getValue( "InvoiceAmount" ).doubleValue();
        document.setValue( "Amount", new Value( invAmount ) );
      }
    }

  }

  @Override
  public boolean validityChecking( ActionEvent event, Document document ) {
    Application app = document.getApplication();
    DocumentValidator val = new DocumentValidator();
    DocumentValidity v = val.validate( document );
    // The standard result is kept in v, and the document's validity is cleared so the merge below
    // sees only what this check stores on it.
    document.setValidity( null );

    Double diff = 0d;
    String strDiff = "";
    try {
      Document invoiceDocument = document.followLink( "InvoiceHeader", false );
      ValueList list = invoiceDocument.collectionValue( "InvoiceCostCenterDistributions" );
      // Starts from this document's edited Amount; siblings are added from their stored documents,
      // and this one is skipped by Id so it is not counted twice.
      double amountCumulated = document.doubleValue( "Amount" );
      double invoiceAmount = invoiceDocument.doubleValue( "InvoiceAmount" );
      for ( int i = 0; i < list.size(); i++ ) {
        Document iccdDoc = app.getDocument( list.get( i ).documentLinkValue() );
        if ( !iccdDoc.getValue( "Id" ).equals( document.getValue( "Id" ) ) ) {
          amountCumulated += iccdDoc.doubleValue( "Amount" );
        }
      }

      // A negative total is compared by magnitude: siblings summing to -1100 against an invoice of
      // -1000 become 1100 against 1000, a difference of 100.00.
      if ( amountCumulated < 0 ) {
        invoiceAmount = Math.abs( invoiceDocument.doubleValue( "InvoiceAmount" ) );
        amountCumulated = Math.abs( amountCumulated );
      }

      if ( MathUtils.greater( amountCumulated, invoiceAmount, 0.002 ) ) {
        diff = amountCumulated - invoiceAmount;
        strDiff = StringUtils.printPrecision( diff, 2 );
        // The field message is added only when standard validation found nothing.
        if ( v == null ) {
          v = new DocumentValidity( document, ( byte ) 2, null );
          v.invalidateField( "Amount", ( byte ) 2, Loc.local( "Validity", "The sum of amounts exeeds the invoice amount by $0 EUR", strDiff ) );
        }
      }
    }
    catch( DataNotFoundException e ) {
      invalidateDocument( v, document, ( byte ) 2, e.getMessageObject() );
    }
    catch( AccessException e ) {
      invalidateDocument( v, document, ( byte ) 2, e.getMessageObject() );
    }

    // When v was null, invalidateDocument stored its validity on the document rather than in v,
    // and reading the document's validity here picks it up.
    if ( v == null ) {
      v = document.getValidity();
    }
    else {
      v.add( document.getValidity() );
    }

    if ( v != null ) {
      document.setValidity( v );
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Reassigning v does not reach the caller, so a newly created validity is passed back only
   * through document.setValidity.
   */
  private void invalidateDocument( DocumentValidity v, Document document, byte reason, LocalizeableObject loc ) {
    if ( v == null ) {
      v = new DocumentValidity( document, reason, loc.toString() );
      document.setValidity( v );
    }
    else {
      v.invalidateDocument( reason, loc );
    }
  }

}
