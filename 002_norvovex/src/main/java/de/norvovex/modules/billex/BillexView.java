/*
 * Shows a window where the user picks documents to export and already exported documents to cancel
 * ("storno"). The constructor loads the export configuration, builds a BillexModule, declares the
 * view's list fields and installs a layout. find and confirm_Customer call load(), which queries
 * each configured document type by date range and customer and sorts the results into read-only
 * lists. The left and right handlers move entries between those lists and the "ToBe" lists. export
 * turns the ToBe links into documents held in selectedForExport and selectedForStorno, passes
 * itself to module.export as the selection source, shows any failures and then reloads.
 */
package de.norvovex.modules.billex;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;

import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.util.ExportUtils;
import de.norvovex.pmkernel.CreditNoteStatus;
import de.norvovex.pmkernel.InvoiceStatus;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillexView extends BasicView implements ExtendedActionListener, BillexConstants, BillexGuiSelection {

  /**
   * Stays null when no export configuration document is found; the constructor then shows an error
   * and returns before any field or layout is set up.
   */
  private BillexModule module;

  private ActionListenerHelper actionListenerHelper;
  /**
   * Filled by export() just before module.export(this) runs, and handed out by
   * getSelectedForExport; holds resolved Documents, not links.
   */
  private List selectedForExport;
  /**
   * Only assigned when cancelEnabled is true, so with cancelling turned off it stays null.
   */
  private List selectedForStorno;

  /**
   * Decides which layout is installed and whether exported documents whose status allows it go
   * into AvailableForCancel rather than Exported.
   */
  private boolean cancelEnabled;

  /**
   * Must hold the real type before update() runs, because update() compares it with "Opentrans" to
   * choose the layout.
   */
  String exportType = "";

  public BillexView( Application application, String exportType ) {

    this( application, exportType, null );

  }

  /**
   * entryName is passed to ExportUtils together with the export type to select the configuration
   * document; the two-argument constructor passes null.
   */
  public BillexView( Application application, String exportType, String entryName ) {

    super( application );

    actionListenerHelper = new ActionListenerHelper( this );
    setActionListener( this );

    Document configDocument = ExportUtils.getExportConfigDocument( application, exportType, entryName );
    if ( configDocument != null ) {
      module = new BillexModule( application, new DocumentBasedBillexConfig( configDocument ) );
    }

    if ( module == null ) {
      this.showError( "Billex", "Billex module is not installed. Please inform your system administrator." );
      return;
    }

    cancelEnabled = true;
    // A missing ShowStorno value means cancelling is enabled, which is the same rule that
    // DocumentBasedBillexConfig.stornoEnabled applies.
    if ( configDocument.hasValue( "ShowStorno" ) ) {
      cancelEnabled = configDocument.booleanValue( "ShowStorno" );
    }

    Document document = getDocument( true );

    try {

      // The customer field offers only the "Customers" query, and its search, cut, paste and
      // remove buttons are hidden.
      document.addValue( "Customer", Value.create( (byte) 8 ), false );
      document.setProperty( "Customer", "Query", new Value( "Customers" ) );
      document.setProperty( "Customer", "ShowSearch", new Value( "0" ) );
      document.setProperty( "Customer", "ShowCut", new Value( "0" ) );
      document.setProperty( "Customer", "ShowPaste", new Value( "0" ) );
      document.setProperty( "Customer", "ShowRemove", new Value( "0" ) );

      document.addValue( "Start", Value.create( (byte) 4 ), false );
      document.addValue( "End", Value.create( (byte) 4 ), false );

      // Exported documents

      document.addValue( "Exported", Value.create( (byte) 7 ), false );
      document.addValue( "Cancelled", Value.create( (byte) 7 ), false );

      // The six collections form three groups: shown-only results (Exported, Cancelled),
      // candidates (AvailableFor*) and the user's picks (ToBe*), which export() reads.
      document.addValue( "AvailableForExport", Value.create( (byte) 7 ), false );
      document.addValue( "AvailableForCancel", Value.create( (byte) 7 ), false );

      document.addValue( "ToBeExported", Value.create( (byte) 7 ), false );
      document.addValue( "ToBeCancelled", Value.create( (byte) 7 ), false );

      setDefaultProperties( document, "Exported" );
      setDefaultProperties( document, "Cancelled" );
      setDefaultProperties( document, "AvailableForExport" );
      setDefaultProperties( document, "AvailableForCancel" );
      setDefaultProperties( document, "ToBeExported" );
      setDefaultProperties( document, "ToBeCancelled" );

    }
    catch ( DuplicateValueException e ) {

      // Ignore

    }
    // If a DuplicateValueException was thrown, the rest of the field setup was skipped, but the
    // view still gets its type and layout here.
    this.exportType = exportType;

    update();

  }

  private void update() {

    try {

      // Example: with cancelEnabled false the layout is "ExportOnlyBillexView.rav", but an
      // "Opentrans" export type always uses "OpentransBillexView.rav", whatever the cancel
      // setting.
      String rav = cancelEnabled ? "BillexView.rav" : "ExportOnlyBillexView.rav";
      if ( exportType.equals( "Opentrans" ) ) {
        rav = "OpentransBillexView.rav";
      }
      RapidView rapidView = new RapidView( application, this, rav );
      rapidView.install( this );

      redisplay();

    }
    catch ( IOException e ) {

      // A layout that cannot be read is only logged, and the view stays without components.
      application.log( e );

    }

  }

  @Override
  public void actionPerformed( ActionEvent actionEvent ) throws Exception {

    // Every event is handed to the helper created in the constructor; the public handlers below
    // share the (ActionEvent, View) signature.
    actionListenerHelper.handle( actionEvent );

  }

  public void find( ActionEvent actionEvent, View source ) {

    // export() also calls this with null arguments to refresh the lists after a run.
    load( true );

  }

  public void confirm_Customer( ActionEvent actionEvent, View source ) {

    load( true );

  }

  /**
   * Each reload empties all six lists, including the user's ToBe picks, so any selection made
   * before a reload is lost.
   */
  private void load( boolean filterCustomer ) {

    ValueList exported = document.collectionValue( "Exported" );
    ValueList availableForExport = document.collectionValue( "AvailableForExport" );
    ValueList toBeExported = document.collectionValue( "ToBeExported" );

    ValueList cancelled = document.collectionValue( "Cancelled" );
    ValueList availableForCancel = document.collectionValue( "AvailableForCancel" );
    ValueList toBeCancelled = document.collectionValue( "ToBeCancelled" );

    exported.clear();
    availableForExport.clear();
    toBeExported.clear();
    cancelled.clear();
    availableForCancel.clear();
    toBeCancelled.clear();

    // The cast holds because the constructor always wraps the configuration in a
    // DocumentBasedBillexConfig; the "ExportedTypes" values decide which document types are
    // queried.
    ValueList exportedTypes = ( (DocumentBasedBillexConfig) module.getConfig() ).getDocument().collectionValue( "ExportedTypes" );

    for ( int e = 0; e < exportedTypes.size(); e++ ) {

      String exportedType = exportedTypes.get( e ).stringValue();

      // Invoice lines are not listed separately

      if ( exportedType.equals( "InvoiceLine" ) ) {
        continue;
      }
      if ( exportedType.equals( "ForeignInvoiceLine" ) ) {
        continue;
      }

      // One query is run per configured type, so the results are grouped by type in the order of
      // ExportedTypes.
      CollectionDocument documents = find( exportedType, filterCustomer );

      for ( int d = 0; d < documents.getDocumentCount(); d++ ) {

        Document currentDocument = documents.getDocument( d );

        boolean isExported = false;
        boolean isAvailableForExport = false;
        boolean isCancelled = false;
        boolean isAvailableForCancel = false;

        if ( !currentDocument.getValue( "BillexExportDate" ).isNull() ) {
          isExported = true;
        }

        // A cancel date marks the document as exported even if its export date is empty.
        if ( !currentDocument.getValue( "BillexCancelDate" ).isNull() ) {
          isExported = true;
          isCancelled = true;
        }

        // Documents that are not exported: invoices qualify only when BILLED, credit notes only
        // when INCLUDED, and any other type always qualifies.
        if ( !isExported ) {

          if ( currentDocument.getType().equals( "InvoiceHeader" ) || currentDocument.getType().equals( "ForeignInvoice" ) ) {

            // For invoices available if BILLED

            if ( currentDocument.stringValue( "InvoiceStatus" ).equals( InvoiceStatus.BILLED.toString() ) ) {
              isAvailableForExport = true;
            }

          }
          else if ( currentDocument.getType().equals( "CreditNote" ) ) {

            // For credit notes available if INCLUDED

            if ( currentDocument.stringValue( "CreditNoteStatus" ).equals( CreditNoteStatus.INCLUDED.toString() ) ) {
              isAvailableForExport = true;
            }

          }
          else {
            isAvailableForExport = true;
          }

        }
        else {

          // Documents that are exported: invoices qualify for cancelling only when CANCELLED,
          // credit notes only when CANCELLED, and any other type always qualifies.
          if ( currentDocument.getType().equals( "InvoiceHeader" ) || currentDocument.getType().equals( "ForeignInvoice" ) ) {

            // Available for cancellation if the invoice is cancelled

            if ( currentDocument.stringValue( "InvoiceStatus" ).equals( InvoiceStatus.CANCELLED.toString() ) ) {
              isAvailableForCancel = true;
            }

          }
          else if ( currentDocument.getType().equals( "CreditNote" ) ) {

            // For credit notes available for cancellation if CANCELLED

            if ( currentDocument.stringValue( "CreditNoteStatus" ).equals( CreditNoteStatus.CANCELLED.toString() ) ) {
              isAvailableForCancel = true;
            }
          }
          else {

            isAvailableForCancel = true;
          }

        }

        Value link = new Value( new DocumentLink( currentDocument ) );

        // Example: an exported invoice whose status is CANCELLED goes to AvailableForCancel when
        // cancelEnabled is true and to Exported when it is false. An unexported invoice that is
        // not BILLED lands in no list at all.
        if ( isExported ) {
          if ( isCancelled ) {
            cancelled.add( link );
          }
          else {
            if ( isAvailableForCancel && cancelEnabled ) {
              availableForCancel.add( link );
            }
            else {
              exported.add( link );
            }
          }
        }
        else {
          if ( isAvailableForExport ) {
            availableForExport.add( link );
          }
        }

      }

    }

    redisplay();

  }

  /**
   * Builds the query for one document type from the Start and End fields, with both bounds
   * inclusive. An empty bound adds no condition, and types not handled below are returned without
   * any filter.
   */
  private CollectionDocument find( String documentType, boolean filterCustomer ) {

    CollectionDocument documents;

    Query query = Query.create( true, documentType );

    Value start = document.getValue( "Start" );
    Value end = document.getValue( "End" );

    if ( documentType.equals( "InvoiceHeader" ) || documentType.equals( "ForeignInvoice" ) ) {

      if ( !start.isNull() ) {
        query.add( Query.exp( "InvoiceDate", ">=", start ) );
      }
      if ( !end.isNull() ) {
        query.add( Query.exp( "InvoiceDate", "<=", end ) );
      }

      // The customer condition is added only for InvoiceHeader; a ForeignInvoice query ignores the
      // Customer field.
      if ( filterCustomer ) {
        if ( !document.getValue( "Customer" ).isNull() ) {
          if ( documentType.equals( "InvoiceHeader" ) ) {
            // Joins InvoiceHeader to Project so that the Project's customer can be compared with
            // the selected one.
            query.add( Query.exp( "InvoiceHeader.Project", "->", "Project" ) );
            query.add( Query.exp( "Project.Customer", "=", document.getValue( "Customer" ) ) );
          }
        }
      }

    }
    else {

      // Receipts and item sheets are filtered on their single Date field.
      if ( documentType.equals( "Receipt" ) || documentType.equals( "ItemSheet" ) ) {

        if ( !start.isNull() ) {
          query.add( Query.exp( "Date", ">=", start ) );
        }
        if ( !end.isNull() ) {
          query.add( Query.exp( "Date", "<=", end ) );
        }

      }
      else {

        if ( documentType.equals( "Travel" ) ) {

          if ( !start.isNull() ) {
            // The lower bound is tested on TimeBegin and on TimeEnd against start, and
            // either match is enough.
            query.add( Query.or( Query.exp( "TimeBegin", ">=", start ), Query.exp( "TimeEnd", ">=", start ) ) );
          }

          if ( !end.isNull() ) {
            // The upper bound compares both TimeBegin and TimeEnd with end.
            query.add( Query.or( Query.exp( "TimeBegin", "<=", end ), Query.exp( "TimeEnd", "<=", end ) ) );
          }

        }
        else {

          if ( documentType.equals( "Drive" ) ) {

            // Drives follow the same either-end rule as travels, applied to DriveBegin and
            // DriveEnd.
            if ( !start.isNull() ) {
              query.add( Query.or( Query.exp( "DriveBegin", ">=", start ), Query.exp( "DriveEnd", ">=", start ) ) );
            }

            if ( !end.isNull() ) {
              query.add( Query.or( Query.exp( "DriveBegin", "<=", end ), Query.exp( "DriveEnd", "<=", end ) ) );
            }
          }
          else {
            if ( documentType.equals( "CreditNote" ) ){
              if ( !start.isNull() ) {
                query.add( Query.exp( "Date", ">=", start ) );
              }
              if ( !end.isNull() ) {
                query.add( Query.exp( "Date", "<=", end ) );
              }
              if ( filterCustomer ) {
                if ( !document.getValue( "Customer" ).isNull() ) {
                  // Reaches the customer through two joins, from the credit note to its invoice
                  // and from the invoice to its project.
                  query.add( Query.exp( "CreditNote.Invoice", "->", "InvoiceHeader" ) );
                  query.add( Query.exp( "InvoiceHeader.Project", "->", "Project" ) );
                  query.add( Query.exp( "Project.Customer", "=", document.getValue( "Customer" ) ) );
                }
              }
            }
          }
        }
      }

    }

    documents = application.perform( query );

    return documents;

  }

  public void cancel( ActionEvent actionEvent, View source ) {

    // Closes the window; it has nothing to do with cancelling documents.
    application.close( this );

  }

  public void export( ActionEvent actionEvent, View source ) {

    // Any log shown by an earlier run is removed first.
    if ( getLogView() != null ) {
      removeLog();
    }

    try {

      // The gateway archive step runs before the selection is built and before the export itself.
      module.getGateway().archive();

      ValueList collection = document.collectionValue( "ToBeExported" );
      List list = new ArrayList();
      // Links that fail with an access or not-found error are dropped without notice, so the
      // selection can be shorter than the list on screen.
      for ( int i = 0; i < collection.size(); i++ ) {
        try {
          list.add( application.getDocument( collection.get( i ).documentLinkValue() ) );
        }
        catch ( AccessException e ) {
        }
        catch ( DataNotFoundException e1 ) {
        }
      }

      selectedForExport = list;

      if ( cancelEnabled ) {
        collection = document.collectionValue( "ToBeCancelled" );
        list = new ArrayList();
        for ( int i = 0; i < collection.size(); i++ ) {
          try {
            list.add( application.getDocument( collection.get( i ).documentLinkValue() ) );
          }
          catch ( AccessException e ) {
          }
          catch ( DataNotFoundException e1 ) {
          }
        }

        selectedForStorno = list;
      }

      try {
        // A BillexException is only logged, so the failure display and the reload below still run.
        module.export( this );
      }
      catch ( BillexException e ) {
        application.log( e );
      }

      // Each message becomes one line of the form "<type caption>: <Description> (<message>)"; a
      // document with two messages produces two lines.
      Map<Document, List<LocalizeableObject>> failed = module.getFailedDocuments();
      if ( failed != null ) {

        ViewComponent failedInvoices = this.get( "FailedInvoices" );
        // The failure text is written only if the layout contains a LabelComponent named
        // "FailedInvoices".
        if ( ( failedInvoices != null ) && ( failedInvoices instanceof LabelComponent ) ) {

          String html = "";
          for ( Document key : failed.keySet() ) {
            List<LocalizeableObject> messages = failed.get( key );
            for ( LocalizeableObject message : messages ) {
              html += application.getCaption( "Document", key.getType() ) + ": " + key.stringValue( "Description" );
              html += " (" + message + ")";
              html += "<BR>";
            }
          }
          ( (LabelComponent) failedInvoices ).setCaption( html );
        }

      }

      // The reload rebuilds every list and empties the ToBe picks, so exported documents move to
      // their new lists.
      find( null, null );

    }
    catch ( BaseException e2 ) {

      application.show( e2 );

    }

  }

  /* (non-Javadoc)
   * @see de.norvovex.modules.billex.BillexGuiSelection#getSelectedForExport()
   */
  @Override
  public List getSelectedForExport() {

    return selectedForExport;

  }

  /* (non-Javadoc)
   * @see de.norvovex.modules.billex.BillexGuiSelection#getSelectedForStorno()
   */
  @Override
  public List getSelectedForStorno() {

    return selectedForStorno;

  }

  public void exportLeft( ActionEvent actionEvent, View source ) {

    ValueList availableForExport = document.collectionValue( "AvailableForExport" );
    ValueList toBeExported = document.collectionValue( "ToBeExported" );

    // Takes the entries selected in ToBeExported and adds them to AvailableForExport; exportRight
    // does the same in the other direction.
    availableForExport.add( toBeExported.getSelected( true ), false );

    redisplay();

  }

  public void exportRight( ActionEvent actionEvent, View source ) {

    ValueList availableForExport = document.collectionValue( "AvailableForExport" );
    ValueList toBeExported = document.collectionValue( "ToBeExported" );

    toBeExported.add( availableForExport.getSelected( true ), false );

    redisplay();

  }

  public void cancelLeft( ActionEvent actionEvent, View source ) {

    ValueList availableForCancel = document.collectionValue( "AvailableForCancel" );
    ValueList toBeCancelled = document.collectionValue( "ToBeCancelled" );

    // Works like exportLeft for the cancel pair, taking the selection from ToBeCancelled into
    // AvailableForCancel.
    availableForCancel.add( toBeCancelled.getSelected( true ), false );

    redisplay();

  }

  public void cancelRight( ActionEvent actionEvent, View source ) {

    ValueList availableForCancel = document.collectionValue( "AvailableForCancel" );
    ValueList toBeCancelled = document.collectionValue( "ToBeCancelled" );

    toBeCancelled.add( availableForCancel.getSelected( true ), false );

    redisplay();

  }

  /**
   * Makes a collection field a disabled, expanded list of document links that shows document types
   * and hides the paste, cut and remove buttons.
   */
  private void setDefaultProperties( Document document, String field ) {

    document.setProperty( field, "Enabled", new Value( false ) );
    document.setProperty( field, "ShowPaste", new Value( false ) );
    document.setProperty( field, "ShowCut", new Value( false ) );
    document.setProperty( field, "ShowRemove", new Value( false ) );

    document.setProperty( field, "DefaultType", new Value( "DOCUMENT_LINK" ) );
    document.setProperty( field, "ShowDocumentTypes", new Value( true ) );
    document.setProperty( field, "DefaultExpanded", new Value( true ) );

  }

  @Override
  public ExportContext getContext() {
    // This view supplies no export context to the selection interface.
    return null;
  }

  /**
   * Toggles the "DOCUMENTS1" pane and swaps the image and tooltip of "Expand" to match the new
   * visibility; the cast expects "Expand" to be a LabelComponent.
   */
  public void expand( ActionEvent actionEvent, View source ) {
  
    ViewComponent pane = this.get( "DOCUMENTS1" );
    pane.setVisible( ! pane.getVisible() );
    ViewComponent button = this.get( "Expand" );

    ((LabelComponent) button).setImage(pane.getVisible() ? "reduce_b1_lightgray_22.gif" : "expand_b1_lightgray_22.gif");
    ((LabelComponent) button).setToolTip(pane.getVisible() ? "Reduce" : "Expand");

    redisplay();

  }
}
