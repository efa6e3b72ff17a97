/*
 * Lists invoice headers from a stored query in a grid, adds project data and summed time and cost
 * figures to each one, and lets the user edit, print, print a time sheet or include an invoice
 * from row actions. The constructor runs the query, fills the display fields with
 * createDisplayDocuments, and then calls install, which builds the grid from a layout file and a
 * column configuration. actionPerformed turns the currently opened grid row into an invoice
 * document for the row commands, and also handles closing, refreshing and the output format
 * preference. Editing locks an invoice to the current user through EditEmployee and a being-edited
 * status, and closing the view releases the locks this user still holds.
 */
package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.charts.invoice.ReportTimeSheetDSK;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.printing.InvoicePrintOut;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class InvoiceEditAndPrintView
  extends View
  implements ExtendedActionListener
{
  /**
   * Created in install only when there is at least one invoice, so it stays null when the
   * no-invoices dialog is shown.
   */
  RapidView rapidView = null;
  
  
  /**
   * Name of the stored query, looked up per client; its result is used only when the query's type
   * is InvoiceHeader.
   */
  private static final String INVOICE_QUERY = "InvoicesNotIncluded";
  /**
   * Joined with DEFAULT_OUTPUT_FORMAT to form the preference key
   * "projectile.views.invoiceEditAndPrintView.DefaultOutputFormat".
   */
  private static final String USER_PREF_PREFIX = "projectile.views.invoiceEditAndPrintView."; 
  private static final String DEFAULT_OUTPUT_FORMAT = "DefaultOutputFormat";
 
  
  /**
   * Read by install and by the PrintTimeSheet command, and written by selectDefaultOutputFormat.
   */
  private UserPreferences     userPreferences;
  
  /**
   * Query result shared by the grid, by createDisplayDocuments, which writes display values into
   * these same documents, and by Close, which walks them to release locks.
   */
  private CollectionDocument invoices;
  
  
  /**
   * Order matters here: invoices must be queried and enriched before install, because install
   * decides between dialog and grid from invoices and the grid columns read the computed Current*
   * fields.
   */
  public InvoiceEditAndPrintView (Application application) {
    super(application);

    Query query =
      application.getQueryManager().getQuery(application.getClientId(),
          INVOICE_QUERY);
    
    // The query result is used only when the query exists and yields InvoiceHeader documents;
    // otherwise invoices stays null and the view is treated as having no invoices.
    if (query != null && query.getType().equals("InvoiceHeader")) {
      query.setApplicationVariables(application);
      invoices = application.performQuery(query);
    }
    
    userPreferences = application.getComponentOfType(UserPreferences.class);
    getDocument(true);
    if (invoices != null) {
      createDisplayDocuments(invoices);
    }
    install();
    setActionListener(this);
  }
  
  /**
   * Rebuilds the view from scratch by clearing the document and components, then shows either an
   * info dialog or the configured grid, and redisplays in both cases.
   */
  private void install () {
    
    document.clear();
    clear();
    
    // A missing query result and an empty one are handled alike: only a message dialog is shown
    // and no grid is built.
    if (invoices == null || invoices.getDocumentCount() < 1) {
      String message = application.getCaption("InvoiceCreation","No invoices found matching time frame");
      showDialog(new ViewDialog((byte) 1, message.toString(), null));
    } else {
      try {
        rapidView = new RapidView(application, this, "EditAndPrintInvoices.rav");
      } catch (IOException ex) {
        application.log(ex);
        // The IOException is rethrown unchecked, so the constructor fails instead of leaving a
        // view without a layout.
        throw new RuntimeException("Cannot load rav file: EditAndPrintInvoices.rav. Reason: " + ex.getMessage());
      }
      rapidView.install(this);
      setCaption(application.getCaption("InvoiceCreation", "Invoice editing"));
      
  
      // When no preference is stored the choice falls back to "RTF"; the PrintTimeSheet command
      // uses the same fallback.
      Value outputFormat = userPreferences.get(USER_PREF_PREFIX+DEFAULT_OUTPUT_FORMAT);
      if (outputFormat == null || outputFormat.isNull()) {
        outputFormat = new Value("RTF",Value.TYPE_STRING); 
      } 
      document.addValue("DefaultOutputFormat", outputFormat, false);
      // Confirming a choice in this field fires selectDefaultOutputFormat, which saves the value
      // back to the user preferences.
      document.setProperty("DefaultOutputFormat", "Collection",new Value("Chart_DisplayMode"));
      document.setProperty("DefaultOutputFormat", "onConfirm",new Value("actionEvent:selectDefaultOutputFormat"));

  
      //Configure grid
      //set Grid specifics;
      document.addValue("InvoiceList",(byte) 7,false);    
      // The list shows sorting and list tags, while every editing button (cut, remove, delete,
      // paste, new, find, invert) is hidden.
      document.setProperty("InvoiceList","Type",new Value("COLLECTION"));
      document.setProperty("InvoiceList","ShowSort",new Value("1"));
      document.setProperty("InvoiceList","ShowListTag",new Value("1"));
      document.setProperty("InvoiceList","ShowCut",new Value("0"));
      document.setProperty("InvoiceList","ShowRemove",new Value("0"));
      document.setProperty("InvoiceList","ShowDelete",new Value("0"));
      document.setProperty("InvoiceList","ShowPaste",new Value("0"));
      document.setProperty("InvoiceList","ShowNew",new Value("0"));
      document.setProperty("InvoiceList","ShowFind",new Value("0"));
      document.setProperty("InvoiceList","ShowInvert",new Value("0"));
      // The grid is bound to the query's own collection, so it shows the same documents that
      // createDisplayDocuments enriched.
      document.setValue("InvoiceList",new Value(invoices.getCollection()));
    
      FieldComponent grid = (FieldComponent)get("InvoiceList");
    
      ListConfig lc = new ListConfig();
      lc = new ListConfig();
      // Opening a row sends EditInvoice to actionPerformed, which then reads the row through
      // CurrentlyOpenedEntry.
      lc.setOpenAction("actionEvent:EditInvoice");
      lc.setRowsClickable(true);
      lc.setShowSum(true);
      lc.setShowCheckBox(false);
      lc.setShowIcon(false);
      lc.setEnableColumnHide(true);
      
      // Each row action is added only when the access check for its menu entry key passes, and
      // each action string matches a command handled in actionPerformed.
      if (application.getAcl().enabledOrNull(new MenuEntryKey("InvoiceListPrintInvoice"), true)) {
        RowAction ra = new RowAction("PrintInvoice","bill",new LocalizedString("InvoiceCreation","Print invoice"),"actionEvent:PrintInvoice");
        lc.addRowAction(ra);
      }
      
      if (application.getAcl().enabledOrNull(new MenuEntryKey("InvoiceListPrintTimeSheet"), true)) {
        RowAction ra2 = new RowAction("PrintTimeSheet","billred",new LocalizedString("InvoiceCreation","Print time sheet"),"actionEvent:PrintTimeSheet");
        lc.addRowAction(ra2);
      }
      
      if (application.getAcl().enabledOrNull(new MenuEntryKey("InvoiceListInclude"), true)) {
        RowAction ra3 = new RowAction("IncludeInvoice","ok",new LocalizedString("Document","AddInvoice"),"actionEvent:IncludeInvoice");
        lc.addRowAction(ra3);
      }
      
      grid.setListConfig(lc);
    
      ColumnConfig cc = generateColumnConfig();
      grid.setColumnConfig(cc);
      
    }
    
    redisplay();
  }

  /**
   * Builds the grid columns in display order. Invoice fields are formatted with the InvoiceHeader
   * template, and the project-derived Current* columns use the Project template field they were
   * copied from. The time and cost columns show the values computed in createDisplayDocuments.
   */
  private ColumnConfig generateColumnConfig () {
    SimpleColumnConfig scc =
      new SimpleColumnConfig(application);

    ValueFormatContainer vfc = 
      application.getComponentOfType(ValueFormatContainer.class);
    DocumentTemplate templateProject = application.getTemplate("Project");
    // Visual formats for the project's Active field and the invoice's InvoiceStatus field; only
    // those two columns get a visual format.
    ValueBasedFormats format = vfc.getVisualFormat(application, templateProject, "Active");
    
    DocumentTemplate templateInvoice = application.getTemplate("InvoiceHeader");
    ValueBasedFormats formatInvoice = vfc.getVisualFormat(application, templateInvoice, "InvoiceStatus");

    ListColumn col;
    
        col = new ListColumn("InvoiceStatus", new LocalizedString("Document","InvoiceStatus"), SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateInvoice,"InvoiceStatus"), formatInvoice,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);


        col = new ListColumn("EditEmployee", new LocalizedString("Document","EditEmployee"), SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateInvoice,"EditEmployee"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);

        col = new ListColumn("ProcessingState", new LocalizedString("Document","ProcessingState"), SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateInvoice,"ProcessingState"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);

        
        col = new ListColumn("CurrentProjectTypeCommission",new LocalizedString("Document","TypeCommision"),SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateProject,"TypeCommision"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        
        col = new ListColumn("CurrentProjectBillingType", new LocalizedString("Document","BillingType"), SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateProject,"BillingType"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);

        // Column key CurrentProjectActive holds the project's Active value, which is why it takes
        // the Project format.
        col = new ListColumn("CurrentProjectActive", new LocalizedString("InvoiceCreation","Project state"), SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateProject,"Active"), format,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);

        col = new ListColumn("CurrentProjectNumber",new LocalizedString("Document","Number"),SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateProject,"Number"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);

        col = new ListColumn("DateBegin",new LocalizedString("Document","DateBegin"),SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateInvoice,"DateBegin"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("DateEnd",new LocalizedString("Document","DateEnd"),SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateInvoice,"DateEnd"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("CurrentProjectDescription",new LocalizedString("Document","Description"),SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateProject,"Description"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("CurrentCustomer",new LocalizedString("Document","Customer"),SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateInvoice,"Customer"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("InvoiceAmount",new LocalizedString("Document","Net"),SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateInvoice,"InvoiceAmount"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);
        col = new ListColumn("InvoiceTotal",new LocalizedString("Document","InvoiceTotal"),SortOrder.UNSORTED,
                             new TemplateBasedValueFormat(templateInvoice,"InvoiceTotal"), null,
                             ColumnType.VALUE, null, false, null, null);
        scc.add(col);       
        
        // The time columns show sums of time-tracking Time and AssessableTime within the invoice's
        // date frame.
        col = new ListColumn("CurrentActualTime",new LocalizedString("InvoiceCreation","Actual time"),SortOrder.UNSORTED,
            new TemplateBasedValueFormat(templateInvoice,"CurrentActualTime"), null,
            ColumnType.VALUE, null, false, null, null);         
        scc.add(col);     
        
        col = new ListColumn("CurrentAssTime",new LocalizedString("InvoiceCreation","Assessable time"),SortOrder.UNSORTED,
            new TemplateBasedValueFormat(templateInvoice,"CurrentAssTime"), null,
            ColumnType.VALUE, null, false, null, null);     
        scc.add(col);         
          
        // These amount columns show AmountExternal sums grouped by the source type of each invoice
        // line.
        col = new ListColumn("CurrentTravelCosts",new LocalizedString("InvoiceCreation","Travel costs"),SortOrder.UNSORTED,
            new TemplateBasedValueFormat(templateInvoice,"CurrentTravelCosts"), null,
            ColumnType.VALUE, null, false, null, null);  
        scc.add(col);     
        
        col = new ListColumn("CurrentThirdPartyCosts",new LocalizedString("InvoiceCreation","Thirdparty costs"),SortOrder.UNSORTED,
            new TemplateBasedValueFormat(templateInvoice,"CurrentThirdPartyCosts"), null,
            ColumnType.VALUE, null, false, null, null);  
        scc.add(col); 
        
        col = new ListColumn("CurrentContractAmount",new LocalizedString("Document","Contract"),SortOrder.UNSORTED,
            new TemplateBasedValueFormat(templateInvoice,"CurrentContractAmount"), null,
            ColumnType.VALUE, null, false, null, null);  
        scc.add(col); 
        
        col = new ListColumn("CurrentPaymentPlan",new LocalizedString("Document","PaymentPlan"),SortOrder.UNSORTED,
            new TemplateBasedValueFormat(templateInvoice,"CurrentPaymentPlan"), null,
            ColumnType.VALUE, null, false, null, null);  
        scc.add(col); 
        
    return scc;
  }

  /**
   * Handles every action of the view, both from the grid row actions and from the layout's buttons
   * and fields.
   */
  @Override
  public void actionPerformed (ActionEvent e) throws Exception {
    
    Projectile projectile = application.getComponentOfType(Projectile.class);
    Document user = projectile.getUser();
    String command = e.getActionCommand();
    
    View classSource = (View) e.getSource();
    
    
    //the following commands work for the invoice selected in the grid and currently being edited
    Document invoice = null;
    // Only the four row commands need an invoice, which is resolved from the link stored in the
    // currently opened grid entry.
    if (command.equals("EditInvoice") || 
        command.equals("PrintInvoice") || 
        command.equals("PrintTimeSheet") ||
        command.equals("IncludeInvoice")) {
      Value displayDocument = CurrentlyOpenedEntry.getValue(application);
      invoice = application.getDocument(
                                        displayDocument.documentLinkValue());
    } 
    
    // Closing also releases the edit locks this user still holds on the listed invoices.
    if (command.equals("Close")) {
      //close this view
      application.close(this);
      
      //release invoices still being edited by the current user
      for (int i = 0; invoices != null && i < invoices.getDocumentCount(); i++) {
        Document invoiceDoc = invoices.getDocument(i);
        // The document is reloaded first so that the status and editor are checked against the
        // stored state rather than values from when the view opened.
        invoiceDoc.reload();
        // A lock is released only when an editor is set, the status is BEING_EDITED and, according
        // to compareTo, the editor is the current user; other users' locks are left alone.
        if (invoiceDoc.hasValue("EditEmployee") && 
            invoiceDoc.stringValue("InvoiceStatus").equals(InvoiceStatus.BEING_EDITED.toString()) &&
            invoiceDoc.getValue("EditEmployee").compareTo((byte) 0,new Value(user.createDocumentLink()))) {
          // Clears the editor with an empty link and sets the status back to NO_INVOICE, then
          // saves and tells the document its rights changed.
          invoiceDoc.setValue("EditEmployee", new Value(Value.TYPE_DOCUMENT_LINK)) ;
          invoiceDoc.setValue("InvoiceStatus",InvoiceStatus.NO_INVOICE.toString());
          invoiceDoc.save(true,false);
          invoiceDoc.rightsChanged();
        }
      } 
    }
    
    // Refresh opens a new instance, which reruns the query and recomputes every display value.
    if (command.equals("Refresh")) {
      application.close(this);
      application.show(new InvoiceEditAndPrintView(application));
     
    } else if (command.equals("EditInvoice") && invoice != null) { 
      // Editing is allowed for an invoice with status NO_INVOICE or one already BEING_EDITED by
      // this user. BILLED or CANCELLED invoices open without a lock, and any other case shows the
      // restricted-access dialog.
      if (invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.NO_INVOICE.toString()) ||
          ((invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.BEING_EDITED.toString())) &&
          invoice.getValue("EditEmployee").compareTo((byte) 0,new Value(user.createDocumentLink())))){
        
        // The lock is written and the invoice opened only when EditEmployee has a value; if it has
        // none, nothing happens.
        if (invoice.hasValue("EditEmployee")) {
      
          // Saving the editor together with BEING_EDITED is what later lets Close release this
          // lock and keeps other users from editing the invoice.
          invoice.setValue("EditEmployee", user.createDocumentLink());
          invoice.setValue("InvoiceStatus", InvoiceStatus.BEING_EDITED.toString());
          invoice.save(true, false);
          application.show(invoice);
        } 
      } else if (invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.BILLED.toString()) ||
                 invoice.stringValue("InvoiceStatus").equals(InvoiceStatus.CANCELLED.toString())) {
           application.show(invoice);
      }else {
        String message = application.getCaption("InvoiceCreation","Access to invoice is restricted, editing is not permitted");
        showDialog(new ViewDialog((byte) 2, message.toString(), null));
      }
    } else if (e.getActionCommand().equals("PrintInvoice")) { // quick print
      // A new "Print" event with the same source is handed to InvoicePrintOut, which does the
      // printing.
      ActionEvent quickPrint = new ActionEvent(classSource, 0, "Print");
      InvoicePrintOut.readAction(this,invoice, quickPrint);
      ActionReply reply =
          new ActionReply(ReloadInfo.Submit, null, Severity.Info);
        application.setActionReply(reply);
    } else if (e.getActionCommand().equals("PrintTimeSheet") && invoice != null) {
      // Same "RTF" fallback as in install, so the time sheet uses the format shown in the
      // selector.
      Value outputFormat = userPreferences.get(USER_PREF_PREFIX+DEFAULT_OUTPUT_FORMAT);
      if (outputFormat == null || outputFormat.isNull()) {
        outputFormat = new Value("RTF",Value.TYPE_STRING); 
      }
      
      // The chart parameters ask for the DSK time sheet report in the chosen display format, with
      // an empty report selection and the current time as start.
      Document parameter = application.createDocument("ProjectChart");    
      parameter.setValue("ChartAction","PerformReportDSKTimeSheet");
      parameter.setValue("Display",outputFormat.stringValue());
      parameter.setValue("Inputdata", new Value((byte) 7));
      // The input data collection holds exactly one link, to the selected invoice.
      parameter.getValue("Inputdata").collectionValue().add(new Value(invoice.createDocumentLink()));
      parameter.setValue("ReportSelection",new Value(Value.TYPE_STRING));
      parameter.setValue("Start",new DateTime());
      ReportTimeSheetDSK chart = new ReportTimeSheetDSK(application);
      chart.doChart(new DocumentBasedChartParameters(parameter),this);
      ActionReply reply =
        new ActionReply(ReloadInfo.Submit, null, Severity.Info);
      application.setActionReply(reply);
    } else if (e.getActionCommand().equals("IncludeInvoice") && invoice != null) {
      application.showDocument(invoice);
      View v = application.getViewManager().getViewForDocument(new DocumentLink(invoice));
      application.performViewAction(v, "actionEvent:IncludeInvoice");
      ActionReply reply = null;
      // If the invoice view has a log view, its log text is returned as an error with no reload;
      // otherwise the grid component is reloaded.
      LogView lv = v.getLogView();
      if (lv != null) {
        MemoryLog log = lv.getLog();
        reply =new ActionReply(ReloadInfo.NoReload, log.toString(application), Severity.Error);
      } else {
        reply =new ActionReply(ReloadInfo.ReloadComponent, null, Severity.Info);
      }
      application.close(v);
      application.setActionReply(reply);
      
    } else if (command.equals("selectDefaultOutputFormat")) {
      
      // Stores the value currently selected in the source view's DefaultOutputFormat field.
      userPreferences.set(USER_PREF_PREFIX+DEFAULT_OUTPUT_FORMAT, ((View) e.getSource()).getDocument().getValue("DefaultOutputFormat"));
    }
  }
  
  /**
   * For each invoice, copies project fields into Current* values and totals time and costs from
   * its lines. The values are set on the invoice documents but not saved here.
   */
  private void createDisplayDocuments (CollectionDocument invoices) {
    
    for (int i = 0; i < invoices.getDocumentCount();i++) {
      Document invoice = invoices.getDocument(i);
      
      Document project = null;
      // A failed reload or link lookup is logged and leaves project null, so the empty defaults
      // below are used.
      try {
        invoice.reload();                       
        project = invoice.followLink("Project", false);
      } catch (Exception ex) {
        application.log(ex);
      }
      
      // Empty defaults make the project columns show blank when an invoice has no readable
      // project.
      Value projectType = new Value("");
      Value billingType = new Value("");
      Value projectActivity = new Value("");
      Value projectNumber = new Value("");
      Value projectDescription = new Value("");
      Value customer = new Value(Value.TYPE_DOCUMENT_LINK);
      if (project != null) {
        projectType = project.getValue("TypeCommision");
        // BillingType is copied only when the project has one and stays empty otherwise.
        if (project.hasValue("BillingType"))
          billingType = project.getValue("BillingType");
        projectActivity = project.getValue("Active");
        projectNumber = project.getValue("Number");
        projectDescription = project.getValue("Description");
        customer = project.getValue("Customer");
        
      }
      
      double actualTime = 0; 
      double assTime = 0;
      double travelCosts = 0;
      double thirdPartyCosts = 0;
      double contractAmount = 0;
      double paymentPlan = 0;
      
      InvoiceHeader invUtil = new InvoiceHeader(invoice);
      
      // The invoice's begin and end dates limit which time trackings of a job are counted.
      DateTime [] timeFrame = InvoiceHeader.getInvoiceDateFrame(invoice);
      
      DateTime start = timeFrame[0];
      DateTime end = timeFrame[1];
      
      CollectionDocument lines = invUtil.getLines();
      
      for (int l = 0; l < lines.getDocumentCount(); l++) {
        Document line = lines.getDocument(l);
        // Lines without a Source are skipped entirely.
        if (   !line.getValue("Source").isNull()){
          if (line.documentLinkValue("Source").getType().equals("Job")) {
      
            Document job = null;
            try {
              job = line.followLink("Source", false);
            } catch (Exception ex) {
              application.log(ex);
            } 
            if (job != null) {
              // For example, two trackings with Time 2.5 and 1.5 and AssessableTime 2.0 and 1.0
              // give actualTime 4.0 and assTime 3.0.
              CollectionDocument tts =  BillingUtils.getTimeTrackings(job, null, start, end,false, true,  null);
              for (int t = 0; t < tts.getDocumentCount(); t++) {
                Document tt = tts.getDocument(t);
                actualTime += tt.doubleValue("Time");
                assTime += tt.doubleValue("AssessableTime");
              }
            }
          } else if (line.documentLinkValue("Source").getType().equals("Travel")) {
            travelCosts += line.doubleValue("AmountExternal");
          } else if (line.documentLinkValue("Source").getType().equals("ForeignInvoiceLine")) {
            thirdPartyCosts += line.doubleValue("AmountExternal");
          } else if (line.documentLinkValue("Source").getType().equals("Contract")) {
            contractAmount += line.doubleValue("AmountExternal");
          } else if (line.documentLinkValue("Source").getType().equals("PaymentPlan")) {
            paymentPlan += line.doubleValue("AmountExternal");
          }  
       }
      }
      // These fields are the ones the grid columns read.
      invoice.setValue("CurrentProjectTypeCommission", projectType);
      invoice.setValue("CurrentProjectActive", projectActivity);
      invoice.setValue("CurrentProjectBillingType", billingType);
      invoice.setValue("CurrentProjectNumber", projectNumber);
      invoice.setValue("CurrentProjectDescription", projectDescription);
      invoice.setValue("CurrentCustomer", customer);
      
      invoice.setValue("CurrentActualTime",actualTime);
      invoice.setValue("CurrentAssTime",assTime);
      invoice.setValue("CurrentTravelCosts",travelCosts);
      invoice.setValue("CurrentThirdPartyCosts",thirdPartyCosts);
      invoice.setValue("CurrentContractAmount",contractAmount);
      invoice.setValue("CurrentPaymentPlan",paymentPlan);
    }
  }

}
