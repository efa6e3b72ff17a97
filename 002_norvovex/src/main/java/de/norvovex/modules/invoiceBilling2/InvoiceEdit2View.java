/*
 * Shows every InvoiceHeader whose InvoiceStatus equals NO_INVOICE in an editable grid, optionally
 * limited to a date range, and handles the grid's commands. The constructor queries the invoices
 * once through fetchInvoices. install then turns them into document links, stores them in list and
 * in the InvoiceList field, loads the EditInvoices2.rav layout and configures the grid.
 * actionPerformed finds the invoice of the clicked row and dispatches on the command prefix.
 * Refresh, include and save end by closing this view and showing a new one built from the same
 * data and beforeDialog, so the list is queried again rather than updated in place.
 */
package de.norvovex.modules.invoiceBilling2;

import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.invoice.ReportTimeSheet;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.printing.InvoicePrintOut;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * View shows editable list of invoices. These invoices are
 * documents of type InvoiceHeader.
 *
 */
public class InvoiceEdit2View extends View implements ExtendedActionListener {

    RapidView rapidView = null;
    /**
     * Reference for this view class; install uses it to key the gui5 row links.
     */
    private static final Gui5Ref REF = new Gui5Ref( InvoiceEdit2View.class );

    private static final String USER_PREF_PREFIX = "projectile.views.invoiceEditAndPrintView.";
    private static final String DEFAULT_OUTPUT_FORMAT = "OPENOFFICE";

    private UserPreferences userPreferences;
    /**
     * Links to the shown invoices, filled by install; SaveInvoice walks this list to save each
     * row.
     */
    private ValueList list = new ValueList();
    /**
     * data and beforeDialog are kept so that a rebuilt view can repeat the same query.
     */
    private Document data;
    private Boolean beforeDialog;
    /**
     * Assigned only in the constructor, so this instance never queries the invoices again.
     */
    private CollectionDocument invoices;


    /**
     * Constructor. Constructs the editor view for invoices.
     *
     * @param application - the application that serves
     */
    public InvoiceEdit2View( Application application, Document data, Boolean beforeDialog ) {

        super( application, REF );

        this.data = data;
        this.beforeDialog = beforeDialog;
        // Invoices must be fetched before install, which reads them; a null beforeDialog fails
        // here because fetchInvoices unboxes it.
        this.invoices = fetchInvoices( application, data, beforeDialog );

        userPreferences = application.getComponentOfType( UserPreferences.class );

        // Called before install, which clears and fills document.
        getDocument( true );
        install();

        // Sends the view's commands, including the grid's open and row actions, to
        // actionPerformed.
        setActionListener( this );
    }


    /**
     * Actually builds the UI.
     */
    private void install() {

    	// Both the field document and the view's components are cleared before either the list or
    	// the empty-result dialog is built.
    	document.clear();
        clear();

        // With no matching invoice only a dialog with the message is shown; no grid, layout or row
        // actions are set up.
        if ( invoices.getDocumentCount() < 1 ) {

            String message = application.getCaption( "InvoiceCreation", "No invoices found matching time frame" );

            showDialog( new ViewDialog( (byte) 1, message.toString(), null ) );
        } else {

            setCaption( application.getCaption( "InvoiceCreation", "Invoice editing" ) );

            // The collection field holds InvoiceHeader links and hides every list tool except
            // sorting and list tags.
            document.addValue( "InvoiceList", (byte) 7, false );
            document.setProperty( "InvoiceList", "Type", new Value( "COLLECTION" ) );
            document.setProperty( "InvoiceList", "AllowedDocumentType", new Value( "InvoiceHeader" ) );
            document.setProperty( "InvoiceList", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            document.setProperty( "InvoiceList", "ShowSort", new Value( "1" ) );
            document.setProperty( "InvoiceList", "ShowListTag", new Value( "1" ) );
            document.setProperty( "InvoiceList", "Enabled", new Value( "1" ) );
            document.setProperty( "InvoiceList", "ShowCut", new Value( "0" ) );
            document.setProperty( "InvoiceList", "ShowRemove", new Value( "0" ) );
            document.setProperty( "InvoiceList", "ShowDelete", new Value( "0" ) );
            document.setProperty( "InvoiceList", "ShowPaste", new Value( "0" ) );
            document.setProperty( "InvoiceList", "ShowNew", new Value( "0" ) );
            document.setProperty( "InvoiceList", "ShowFind", new Value( "0" ) );
            document.setProperty( "InvoiceList", "ShowInvert", new Value( "0" ) );

            // Add link for each invoice.
            int lineIndex = 0;
            // Copy of list taken before new links are added; gui5 compares it with the filled list
            // to update the grid. Since install runs only from the constructor, this copy is
            // empty.
            ValueList old = new ValueList( list );

            if ( application.gui5() ) {

            	for ( Document invoice : invoices ) {

                    // In gui5 each link carries its row index, counted from 0 in invoice order.
                    list.add( new NewDocumentLink( "InvoiceList", lineIndex, REF, invoice ));
                    lineIndex++;
            	}
            } else {

            	for ( Document invoice : invoices ) {

                    list.add( invoice.createDocumentLink() );
            	}
            }

            // The same list becomes the field's value, so the links SaveInvoice iterates are the
            // ones shown in the grid.
            document.setValue( "InvoiceList", new Value( list ) );

            if ( application.gui5() ) {

                GUI5.updateGrid( (Gui5Application) application, this, "InvoiceList", old, list, true );
                document.setProperty( "InvoiceList", "FullWidth", true );
            }

            // Index 0 exists here because this branch runs only when at least one invoice was
            // found.
            String documentType = invoices.getDocument( 0 ).getType();

            CollectionField collectionField = new CollectionField( document, "InvoiceList" );
            collectionField.setAllowedDocumentType( documentType );
            collectionField.setStyle( ListStyle.EditorGrid );
            collectionField.hideAllTools();

            // Config gui5 grid.
            collectionField.setEnabled( true );

            // raw als Oberflaechen objekt erstellen
            try {

                // The layout file is required: a read failure is logged and rethrown unchecked, so
                // the constructor fails and no view is shown.
                rapidView = new RapidView( application, this, "EditInvoices2.rav" );

            } catch ( IOException ex ) {

                application.log( ex );
                throw new RuntimeException( "Cannot load rav file: EditInvoices2.rav Reason: " + ex.getMessage() );
            }

            // RapidView installieren
            rapidView.install( this );

            // RapidView (Liste/Grid) konfigurieren
            FieldComponent gridField = (FieldComponent) getFromTab( "0", "InvoiceList" );
            ListConfig listConfig = new ListConfig();
            listConfig = new ListConfig();

            // Liste konfigurieren
            listConfig.setOpenAction( "actionEvent:EditInvoice" );
            listConfig.setAllowAddRow( false );
            collectionField.setShowSort( true );
            listConfig.setShowCheckBox( false );
            listConfig.setRowsClickable( true );
            listConfig.setShowIcon( false );
            listConfig.setShowIndex( true );
            listConfig.setGroupSummary( false );
            listConfig.setShowSum( true );
            listConfig.setShowPagingControls( false );
            listConfig.setShowQuicksearch( false );

            // Each row action is added only when the ACL check for its menu entry key passes; the
            // print action sends actionEvent:PrintInvoice back to actionPerformed.
            if ( application.getAcl().enabledOrNull( new MenuEntryKey( "InvoiceListPrintInvoice" ), true ) ) {

                RowAction rowAction = new RowAction( "PrintInvoice", "bill", new LocalizedString( "InvoiceCreation", "Print invoice" ), "actionEvent:PrintInvoice" );
                listConfig.addRowAction( rowAction );
            }

            if ( application.getAcl().enabledOrNull( new MenuEntryKey( "InvoiceListInclude" ), true ) ) {

                RowAction rowAction = new RowAction( "IncludeInvoice", "ok", new LocalizedString( "Document", "AddInvoice" ), "actionEvent:IncludeInvoice" );
                listConfig.addRowAction( rowAction );
            }

            // Set listConfig.
            gridField.setListConfig( listConfig );

            generateColumnConfig();
        }

        // Runs in both the empty case and the filled case.
        redisplay();
    }


    /**
     * Sets the column config of the invoice list from the property
     * ColumnConfig_InvoiceEditList of the InvoiceHeader template.
     */
    private void generateColumnConfig() {

        DocumentTemplate invoiceTemplate = application.getTemplate( "InvoiceHeader" );

        Value columnsTemplate = invoiceTemplate.getProperty( "ColumnConfig_InvoiceEditList" );

        document.setProperty( "InvoiceList", "ColumnConfig", columnsTemplate );
    }


    /**
     * Acttions: EditInvoice, CloseInvoiceEdit.
     */
    public void actionPerformed( ActionEvent ae ) throws Exception {

        String command = ae.getActionCommand();
        View view = (View) ae.getSource();
        Document invoice = null;

        // The row invoice is looked up only for these four row commands; for every other command
        // invoice stays null.
        if ( command.startsWith( "EditInvoice" ) || command.startsWith( "PrintInvoice" ) || command.startsWith("PrintTimeSheet") || command.startsWith( "IncludeInvoice" ) ) {

            // In gui5, every command except the exact EditInvoice is read as name_context. For
            // example, PrintInvoice_r1 gives the context r1, which is parsed as a Gui5Ref and
            // looked up in the commit buffer.
            if ( application.gui5() && ! command.equals( "EditInvoice" ) ) {

                String context = StringUtils.afterFirst( command, "_" );
                Gui5Ref ref = new Gui5Ref( context );
                Gui5EnabledView row = ((Gui5Application) application).getCommitBuffer().find( ref );

                // If no row matches the reference, invoice stays null, and the edit, time sheet
                // and include commands then do nothing.
                if ( row != null ) {
                    invoice = row.getDocument();
                }
            } else {
                // Get the document within the table row.
                Value displayDocument = CurrentlyOpenedEntry.getValue( application );

                // Outside gui5, and for the plain EditInvoice command, the invoice is loaded from
                // the link of the entry the list currently has open.
                invoice = application.getDocument( displayDocument.documentLinkValue() );
            }
        }


        // Commands are matched by prefix in this order, so a suffixed command such as
        // EditInvoice_r1 still reaches its branch.
        if ( command.startsWith( "CloseInvoiceEdit" ) ){

            application.close( this );
        } else if ( command.startsWith( "RefreshInvoiceEdit" ) ) {

            // Refreshing replaces this view with a new one, which queries the invoices again with
            // the same filter.
            application.close( this );
            application.show( new InvoiceEdit2View( application, data, beforeDialog ) );
        } else if ( command.startsWith( "EditInvoice" ) && ( invoice != null ) ) {

            // Call the function edit invoice.
            if ( invoice.stringValue( "InvoiceStatus" ).equals( InvoiceStatus.NO_INVOICE.toString() ) ) {

                // Reached only for invoices whose status text equals NO_INVOICE; invoices with any
                // other status are not opened.
                application.show( invoice );
            }
        } else if ( command.startsWith( "PrintInvoice" ) ) {

            // InvoicePrintOut receives a Print event whose source is this view, as if print had
            // been pressed there.
            ActionEvent actionEvent = new ActionEvent( view, 0, "Print" );

            InvoicePrintOut.readAction( view, invoice, actionEvent );

            ActionReply reply = new ActionReply( ReloadInfo.Submit, null, Severity.Info );
            application.setActionReply ( reply );

        }  else if ( command.startsWith("PrintTimeSheet") && ( invoice != null ) ) {

            // The time sheet always uses the OPENOFFICE display format, the same text as
            // DEFAULT_OUTPUT_FORMAT.
            Value outputFormat = new Value( "OPENOFFICE", Value.TYPE_STRING );
            Document parameters = application.createDocument( "AssessmentChart" );
            parameters.setValue( "ChartAction", "ReportTimeSheet" );
            parameters.setValue( "Display", outputFormat.stringValue() );
            parameters.setValue( "Inputdata", new Value( (byte) 7 ) );
            // Inputdata holds a collection with a single link to the chosen invoice, and Start is
            // set to the current time.
            parameters.getValue( "Inputdata" ).collectionValue().add( new Value( invoice.createDocumentLink() ) );
            parameters.setValue( "ReportSelection", new Value( Value.TYPE_STRING ) );
            parameters.setValue( "Start", new DateTime() );

            ReportTimeSheet chart = new ReportTimeSheet( application );

            // The chart is produced with this view as its target; a Submit reply with Info
            // severity follows.
            chart.doChart( new DocumentBasedChartParameters( parameters ), this );

            ActionReply reply = new ActionReply( ReloadInfo.Submit, null, Severity.Info );
            application.setActionReply ( reply );

        } else if ( command.startsWith( "IncludeInvoice" ) && ( invoice != null ) ) {

            // Display the handled invoice.
            application.showDocument( invoice );
            // The include action runs on whichever view is current after showDocument, and this
            // code takes that view to be the invoice view.
            View invoiceView = application.getCurrentView();

            // Run the action edit position.
            application.performViewAction( invoiceView, "actionEvent:IncludeInvoice" );

            ActionReply reply = null;

            // A log view on the invoice view is treated as failure: its log text is returned as an
            // Error reply without reload. Otherwise the page is reloaded with an Info reply.
            LogView lv = invoiceView.getLogView();
            if ( lv != null ) {

            	MemoryLog log = lv.getLog();
                reply = new ActionReply( ReloadInfo.NoReload, log.toString( application ), Severity.Error );
            } else {

                reply = new ActionReply( ReloadInfo.ReloadPage, null, Severity.Info );
            }

            // Close the action reloadable.
            application.close( invoiceView );
            // The reply is set after the invoice view is closed. Then the source view and this
            // view are closed and a fresh list is shown.
            application.setActionReply( reply );

            application.close( view );
            application.close( this );
            application.show( new InvoiceEdit2View( application, data, beforeDialog ) );

        } else if ( command.startsWith( "SaveInvoice" ) ) {

            // Each row is saved separately; a row that fails is logged and reported after the loop.
            boolean saveFailed = false;
            for ( int i = 0; i < list.size(); i++ ) {

            	try {

                    Document invoiceRow = list.get( i ).documentLinkValue().checkDocument();

                    invoiceRow.save( true, false );
            	} catch ( Exception e ) {

            		application.log( e );
            		// A failed save only sets the flag, so one Error reply covers all failures;
            		// for example, two of five rows failing gives a single message.
            		saveFailed = true;
            	}
            }

            // When every save succeeds no reply is set, and the view is simply rebuilt.
            if ( saveFailed ) {

                String message = application.getCaption( "InvoiceCreation", "Not all invoices could be saved" );
                application.setActionReply( new ActionReply( ReloadInfo.ReloadPage, message, Severity.Error ) );
            }

            // The rebuilt view shows the invoices as stored and drops any that no longer have
            // status NO_INVOICE.
            application.close( this );
            application.show( new InvoiceEdit2View( application, data, beforeDialog ) );
        }
	}


    /**
     * Find all invoices with status InvoiceStatus.NO_INVOICE. If beforeDialog is set,
     * only invoices within the time frame given by Start and End of data are found.
     * @param application
     * @param data
     * @param beforeDialog
     */
    private CollectionDocument fetchInvoices( Application application, Document data, Boolean beforeDialog ) {

        CollectionDocument invoices = new CollectionDocumentImpl( application );
        Query query = Query.create( false, "InvoiceHeader" );

        // beforeDialog is unboxed here, so it must not be null. When it is false, data is never
        // read and may be null, as InvoiceEdit2ViewStarter passes it.
        if ( beforeDialog ) {

            DateTime start = null;
            if ( ! data.getValue( "Start" ).isNull() ) {

                start = data.dateValue( "Start" );
            }

            DateTime end = null;
            if ( ! data.getValue( "End" ).isNull() ) {

                end = data.dateValue( "End" );
            }

            // Each bound is inclusive and is used only when set; for example, Start set and End
            // empty gives only InvoiceDate >= Start.
            if ( start != null )
                query.add( Query.exp( "InvoiceDate", ">=", new Value( start ) ) );

            if ( end != null )
                query.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
        }

        // The status filter applies in every case, so without a date range all invoices with
        // status NO_INVOICE are listed.
        query.add( Query.exp( "InvoiceStatus", "==", new Value( InvoiceStatus.NO_INVOICE.toString() ) ) );

        invoices.add( application.performQuery( query ), false );

        return invoices;
    }
}
