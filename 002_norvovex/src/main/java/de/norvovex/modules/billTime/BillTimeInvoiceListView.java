/*
 * Shows a grid of time-billing invoices from a given collection and lets the user open, print,
 * include (bill) or delete them. The constructor puts each invoice into a Rows model, and install
 * builds the grid from a rav layout, or shows a dialog when the collection is empty.
 * actionPerformed finds the target invoice either from the currently opened list entry or from a
 * link after the first underscore in the command, then dispatches on the command. After a refresh,
 * include, bill or confirmed delete, the current views close and refresh reloads each invoice and
 * shows a new view over the same collection and time frame.
 */
package de.norvovex.modules.billTime;

import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.Rows;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.printing.InvoicePrintOut;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * Acts as its own action listener, so every list, row and dialog action of this view arrives in
 * actionPerformed.
 */
public class BillTimeInvoiceListView extends View implements ExtendedActionListener {
    
    /**
     * Supplies only the entity part of each instance's ref, and the constructor pairs it with a
     * fresh uid entity.
     */
    public static final Gui5Ref REF = new Gui5Ref("BillTimeInvoiceListView");

    /**
     * Filled once in the constructor, then read in install under GUI5 to feed the grid's list.
     */
    Rows rows;
    RapidView rapidView = null;
    /**
     * Shared with the view that refresh creates: refresh clears and refills this same object in
     * place.
     */
    private CollectionDocument invoices;
    /**
     * start and end are used only to pass the same time frame on to the view that refresh builds.
     */
    private DateTime start;
    private DateTime end;
    
    /**
     * The grid field's name, used as the key for the document value, its properties, the component
     * lookup and the Rows model.
     */
    private String editorGrid = "RowsTableGridBillTimeInvoices";
    
    public BillTimeInvoiceListView(Application application, DateTime start, DateTime end,
            CollectionDocument invoices) {
        // Pairing the shared entity with a new uid entity gives each instance its own ref, so
        // several of these lists can be open at once.
        super(application, new Gui5Ref(REF.getEntity(), View.createUidRef().getEntity()));
        this.start = start;
        this.end = end;
        this.invoices = invoices;
        // Rows must exist before install runs, because the GUI5 branch of install reads
        // rows.getList().
        rows = new Rows(getRef(), editorGrid, false);
        for (Document invoice : invoices) {
            rows.addRow(invoice);
        }
        // Installs the layout before the listener is set, so no action can reach actionPerformed
        // while the grid is still being built.
        install();
        setActionListener(this);
    }
    
    private void install() {
        // Clearing both the document and the components lets install build from scratch each time.
        document.clear();
        clear();
        // With no invoices, only the message dialog is shown and no grid is configured, though
        // redisplay still runs below.
        if (invoices.getDocumentCount() < 1) {
            String message = application.getCaption("InvoiceCreation", "No invoices found matching time frame");
            showDialog(new ViewDialog((byte) 1, message.toString(), null));
        } else {
            try {
                rapidView = new RapidView(application, this, "EditAndPrintInvoices.rav");
            } catch (IOException ex) {
                application.log(ex);
                // Wraps the IOException as an unchecked exception, so constructing the view fails
                // outright when the layout file cannot be read.
                throw new RuntimeException("Cannot load rav file: EditAndPrintInvoices.rav" +
                        ". Reason: " + ex.getMessage());
            }
            rapidView.install(this);
            setCaption(application.getCaption("InvoiceCreation", "Invoice editing"));
            document.addValue(editorGrid, (byte) 7, false);
            // The "1" and "0" flags turn on sorting, list tags and selection, and turn off cut,
            // remove, delete, paste, new, find and invert in the grid toolbar.
            document.setProperty(editorGrid, "Type", new Value("COLLECTION"));
            document.setProperty(editorGrid, "ShowSort", new Value("1"));
            document.setProperty(editorGrid, "ShowListTag", new Value("1"));
            document.setProperty(editorGrid, "ShowCut", new Value("0"));
            document.setProperty(editorGrid, "ShowRemove", new Value("0"));
            document.setProperty(editorGrid, "ShowDelete", new Value("0"));
            document.setProperty(editorGrid, "ShowSelect", new Value("1"));
            document.setProperty(editorGrid, "ShowPaste", new Value("0"));
            document.setProperty(editorGrid, "ShowNew", new Value("0"));
            document.setProperty(editorGrid, "ShowFind", new Value("0"));
            document.setProperty(editorGrid, "ShowInvert", new Value("0"));
            document.setProperty(editorGrid, "AllowedDocumentType", new Value("InvoiceHeader"));
            document.setValue(editorGrid, new Value(invoices.getCollection()));
            // Taken from the collection before the GUI5 grid update and passed to it together with
            // the current collection.
            ValueList old = new ValueList(invoices.getCollection());
            if (application.gui5()) {
                document.set(editorGrid, rows.getList());
                GUI5.updateGrid((Gui5Application) application, this, editorGrid,
                        old, invoices.getCollection(), false);
                document.setProperty("_Height", 75);
                document.setProperty(editorGrid, "FullWidth", true);
            }
            // The cast assumes the component registered under editorGrid is a FieldComponent, so
            // any other type throws ClassCastException.
            FieldComponent gridField = (FieldComponent) get(editorGrid);
            ListConfig listConfig = new ListConfig();
            listConfig = new ListConfig();
            // Opening a row fires EditInvoice, which actionPerformed resolves to the opened
            // invoice and shows.
            listConfig.setOpenAction("actionEvent:EditInvoice");
            listConfig.setRowsClickable(true);
            listConfig.setShowSum(true);
            listConfig.setShowCheckBox(true);
            listConfig.setShowIcon(false);
            listConfig.setEnableColumnHide(true);
            if (application.gui5()) {
                listConfig.setTemplate("InvoiceHeader");
            }
            // Each row action is added only when the ACL check on its menu key passes, so the row
            // buttons can differ per user.
            if (application.getAcl().enabledOrNull(new MenuEntryKey("InvoiceListPrintInvoice"), true)) {
                RowAction rowAction = new RowAction("PrintInvoice",
                        "bill",
                        new LocalizedString("InvoiceCreation", "Print invoice"),
                        "actionEvent:PrintInvoice");
                listConfig.addRowAction(rowAction);
            }
            if (application.getAcl().enabledOrNull(new MenuEntryKey("InvoiceListInclude"), true)) {
                RowAction rowAction = new RowAction("IncludeInvoice",
                        "ok",
                        new LocalizedString("Document", "AddInvoice"),
                        "actionEvent:IncludeInvoice");
                listConfig.addRowAction(rowAction);
            }
            gridField.setListConfig(listConfig);
            gridField.setColumnConfig(generateColumnConfig());
        }
        redisplay();
    }
    
    /**
     * Builds the grid's columns in display order, formatting project fields with the Project
     * template and time and status fields with the InvoiceHeader template.
     */
    private ColumnConfig generateColumnConfig() {
        SimpleColumnConfig scc = new SimpleColumnConfig(application);
        ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
        DocumentTemplate projectTemplate = application.getTemplate("Project");
        DocumentTemplate invoiceTemplate = application.getTemplate("InvoiceHeader");
        // These visual formats are attached only to the InvoiceStatus column at the end.
        ValueBasedFormats invoiceStatusFormats = valueFormatContainer.getVisualFormat(application, invoiceTemplate, "InvoiceStatus");
        
        ListColumn col = new ListColumn("Description",
            new LocalizedString("BillTimes", "InvoiceNumber"),
            SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, null, null);
        // The invoice-number column is added but disabled.
        col.setEnabled(false);
        scc.add(col);
        col = new ListColumn("CurrentProjectOrderNumber",
            new LocalizedString("Document", "OrderNumber"),
            SortOrder.UNSORTED,
            new TemplateBasedValueFormat(projectTemplate, "OrderNumber"), null, ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("CurrentProjectNumber",
            new LocalizedString("BillTimes", "Project"),
            SortOrder.UNSORTED,
            new TemplateBasedValueFormat(projectTemplate, "Description"), null, ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("CurrentProjectDescription",
            new LocalizedString("BillTimes", "ProjectDescription"),
            SortOrder.UNSORTED,
            new TemplateBasedValueFormat(projectTemplate, "Description"), null, ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("CurrentCommTime",
            new LocalizedString("BillTimes", "Commissioned time"),
            SortOrder.UNSORTED,
            new TemplateBasedValueFormat(invoiceTemplate, "CurrentCommTime"), null, ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("CurrentBilledTime",
            new LocalizedString("BillTimes", "Billed time"),
            SortOrder.UNSORTED,
            new TemplateBasedValueFormat(invoiceTemplate, "CurrentBilledTime"), null, ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("CurrentAssTime",
            new LocalizedString("BillTimes", "Assessable time"),
            SortOrder.UNSORTED,
            new TemplateBasedValueFormat(invoiceTemplate, "CurrentAssTime"), null, ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("InvoiceStatus",
            new LocalizedString("Document", "InvoiceStatus"),
            SortOrder.UNSORTED,
            new TemplateBasedValueFormat(invoiceTemplate, "InvoiceStatus"), invoiceStatusFormats, ColumnType.VALUE, null, false, null, null);
        scc.add(col);

        return scc;
    }

    @Override
    public void actionPerformed(ActionEvent e) throws Exception {
        // The source view is closed later by the refresh, include and bill branches, so it must be
        // a View.
        View view = (View) e.getSource();
        String command = e.getActionCommand();
        Document invoice = null;
        // The invoice is resolved only for the three row commands, so for every other command it
        // stays null.
        if(command.equals("EditInvoice")
                || command.startsWith("PrintInvoice")
                || command.startsWith("IncludeInvoice")) {
            Value displayDocument = CurrentlyOpenedEntry.getValue(application);
            if (displayDocument != null) {
                // If looking up the opened entry through the application throws, the code falls
                // back to resolving the link directly with checkDocument.
                try {
                    invoice = application.getDocument(displayDocument.documentLinkValue());                    
                } catch (Exception ex) {
                    invoice = displayDocument.documentLinkValue().checkDocument();
                }
                // When the opened entry is missing or is not an InvoiceHeader, the code falls back
                // to the link in the command; for example, "PrintInvoice_" followed by a link uses
                // everything after the first underscore.
                if(invoice == null || !(invoice.getType().equals("InvoiceHeader"))) {                    
                    // the command may carry a document link after the first underscore
                    int g = command.indexOf("_");
                    if(g > -1) {
                        String link = command.substring(g + 1);
                        DocumentLink dl = new DocumentLink(link);
                        invoice = application.getDocument(dl);
                    }
                }
            } else {
                int g = command.indexOf("_");
                if(g > -1) {
                    String link = command.substring(g + 1);
                    DocumentLink dl = new DocumentLink(link);
                    invoice = application.getDocument(dl);
                } else {
                    // A row command with no opened entry and no underscore has no target, so it is
                    // ignored without a message.
                    return;                    
                }                
            }
        }
        if(command.equals("Close")) {
            application.close(this);            
        } else if(command.equals("Refresh")) {
            application.close(view);
            application.close(this);
            refresh();
        } else if(command.equals("EditInvoice") && invoice != null) {
            application.show(invoice);            
        } else if(command.startsWith("PrintInvoice")) {
            // Passes the print request on as a "Print" event carrying the source view, then asks
            // for a submit reload.
            ActionEvent actionEvent = new ActionEvent(view, 0, "Print");
            InvoicePrintOut.readAction(this, invoice, actionEvent);
            ActionReply reply = new ActionReply(ReloadInfo.Submit, null, Severity.Info);
            application.setActionReply(reply);
        } else if(command.startsWith("IncludeInvoice") && invoice != null) {
            billInvoice(invoice);
            application.close(view);
            application.close(this);
            refresh();
        } else if (e.getActionCommand().equals("Delete")) {
            // Asks for confirmation first; the branch that handles "ReallyDeleteYes" does the
            // actual deletion.
            showDialog(new ViewDialog((byte) 4,
                    application.getCaption("Mail", "Really delete"),
                    "actionEvent:ReallyDelete", ViewDialog.yesNoOptions(),
                    ViewDialog.yesNoCaptions(application)));
        } else if (e.getActionCommand().equals("ReallyDeleteYes")) {
            // Walks the selected grid rows and deletes only invoices whose status is NO_INVOICE. A
            // failure on one row is logged and the loop goes on with the rest.
            ValueList vl = document.collectionValue(editorGrid);
            for (int i = 0; i < vl.size(); i++) {
                if (vl.isSelected(i)) {
                    try {
                        Document selectedInvoice = vl.get(i).documentLinkValue().checkDocument();
                        if(selectedInvoice != null
                                && selectedInvoice.stringValue("InvoiceStatus").equals(InvoiceStatus.NO_INVOICE.toString())) {
                            selectedInvoice.delete(true, true, "Shredder");
                        }
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
            }            
            application.close(view);
            application.close(this);
            refresh();
        } else if (e.getActionCommand().equals("BillInvoices")) {
            // Bills each selected invoice with NO_INVOICE status and logs failures per row.
            // Because billInvoice sets the action reply each time, the reply of the last billed
            // invoice is the one that stays.
            ValueList vl = document.collectionValue(editorGrid);
            for (int i = 0; i < vl.size(); i++) {
                if (vl.isSelected(i)) {
                    try {
                        Document selectedInvoice = vl.get(i).documentLinkValue().checkDocument();
                        if(selectedInvoice != null
                                && selectedInvoice.stringValue("InvoiceStatus").equals(InvoiceStatus.NO_INVOICE.toString())) {
                            // Marks the invoice as Saved before billing it.
                            selectedInvoice.setChangeState(ChangeState.Saved);
                            billInvoice(selectedInvoice);
                        }
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
            }
            application.close(view);
            application.close(this);
            refresh();
        }
    }

    /**
     * Copies the collection first, because clearing invoices would otherwise empty the loop's
     * source. Any invoice whose reload throws is dropped from the list; for example, of three
     * invoices where one was deleted, two stay.
     */
    private void refresh() {
        CollectionDocument temp = new CollectionDocument(invoices);
        invoices.clear();
        for (Document i : temp) {
            boolean add = true;
            try {
                i.reload();
            } catch (Exception ex) {
                add = false;
            }
            if (add) {
                invoices.addDocument(i);
            }
        }
        application.show(new BillTimeInvoiceListView(application, start, end, invoices));
    }
    
    /**
     * Opens the invoice's own view, runs its IncludeInvoice action, and turns the outcome into the
     * action reply. The view is found through the GUI5 ref or the view manager depending on the
     * GUI mode.
     */
    private void billInvoice(Document invoice) throws Exception {
        application.showDocument(invoice);
        View view = null;
        if (application.gui5()) {
            view = (View) ((Gui5Application) application).getView(new Gui5Ref(invoice), false);
        } else {
            view = application.getViewManager().getViewForDocument(invoice.createDocumentLink());
        }
        application.performViewAction(view, "actionEvent:IncludeInvoice");
        ActionReply reply = null;
        LogView lv = view.getLogView();
        // A log view on the invoice view is taken as failure: its log text becomes an error reply
        // with no reload. Without one, the reply reloads the page.
        if(lv != null) {
            MemoryLog log = lv.getLog();
            reply = new ActionReply(ReloadInfo.NoReload, log.toString(application), Severity.Error);
        } else {
            reply = new ActionReply(ReloadInfo.ReloadPage, null, Severity.Info);
        }
        // Closes the invoice view before setting the reply, so only the reply is left after
        // billing.
        application.close(view);
        
        application.setActionReply(reply);
    }
}
