/*
 * Abstract view that drives an Importer through a button workflow. On setup it builds the buttons,
 * the custom-field and data areas, then parses and matches the source and fills the data area with
 * one document per parsed row. Edit pushes edited rows back into the importer and rematches.
 * Convert turns the selected rows into documents grouped by type, shows them in generated result
 * lists with validation messages, and reveals Import, which saves and closes. Components added on
 * each run are tracked in one list, so every Edit or Convert removes them before rebuilding below
 * the fixed rows counted by row.
 */
package de.norvovex.importer;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.FieldValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.SortOrder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ImportView extends View implements ApplicationComponent {
  protected Importer importer;
  protected ImportSource source;
  protected String documentType;
  /**
   * Documents built from the matched rows by setData. doEdit passes them back to the importer so
   * that grid edits reach the import data.
   */
  private List<Document> importRows = new ArrayList<Document>();
  private String templateName;
  private ViewComponent buttonConvert;
  private ViewComponent buttonImport;
  private ViewComponent dataReport;
  private TableComponent resultTable;
  private FieldComponent editLog;
  /**
   * Next free grid row after the fixed components. Result lists and the edit log start here and
   * are rebuilt from it on each Edit or Convert.
   */
  private int row = 0;
  /**
   * Components added by Convert or by the edit log. They are removed as a group before each
   * rebuild so results do not pile up below the fixed layout.
   */
  private List<ViewComponent> dynamicCmps = new ArrayList<ViewComponent>();
  /**
   * When true, the parsed rows appear in an editable grid, Edit is offered and getSelected reports
   * grid selections. When false, rows and results are rendered as HTML reports and getSelected
   * returns null.
   */
  private boolean provideDataChanges;

  public ImportView(Application application, Importer importer, ImportSource source, boolean provideDataChanges) {
    super(application);
    this.importer = importer;
    this.source = source;
    this.provideDataChanges = provideDataChanges;
  }
  
  /**
   * An explicit template name here stops getTemplateName from deriving the name from documentType.
   */
  public ImportView(Application application, Importer importer, ImportSource source, boolean provideDataChanges, String templateName) {
    this(application, importer, source, provideDataChanges);
    this.templateName = templateName;
  }

  /**
   * The order matters: the document is cleared first so values from an earlier setup do not
   * survive, and components must exist before prepareViewDocument looks up the Data grid by name.
   */
  public final void setup() {
    setCaption("Import");
    setIcon("importing");
    setComponentSpacing(2);
    setActionListener(new ActionListenerHelper(this));
    getDocument().clear();
    prepareViewComponents();
    prepareViewDocument();
    prepareCustom();
  }

  /**
   * Lays out rows from top to bottom: button table, custom-field table, then either a label and
   * the Data grid or an HTML report, then the result table. With data changes these take rows 0 to
   * 4, leaving row at 5; without them they take rows 0 to 3, leaving row at 4.
   */
  private void prepareViewComponents() {
    clear();
    row = 0;
    ViewComponent c = addTable("ButtonTable", new Geometry(1, 1, 0, row));
    ((TableComponent)c).setComponentSpacing(3);
    row += 1;
    if (provideDataChanges) {
      addButton(new Geometry(1, 1, 1, 0), null, "editmode_i1_22.gif", application.getCaption("Tootip","Edit"),
          "actionEvent:DoEdit", "ButtonTable");
    }
    buttonConvert = addButton(new Geometry(1, 1, 2, 0), null, "exchange_b1_lightgray_22.gif", application.getCaption("Tootip","Convert"),
        "actionEvent:DoConvert", "ButtonTable");
    buttonConvert.setVisible(true);
    buttonImport = addButton(new Geometry(1, 1, 3, 0), null, "perform_b1_lightgray_22.gif", application.getCaption("Tootip","Import"),
        "actionEvent:DoImport", "ButtonTable");
    // Import stays hidden until a Convert has produced documents to save.
    buttonImport.setVisible(false);
    c = addTable("CustomTable", new Geometry(1, 1, 0, row));
    ((TableComponent)c).setComponentSpacing(3);
    row += 1;
    Map<String, Byte> custom = getCustomFields();
    if (custom != null) {
      Document document = getDocument();
      int i = 0;
      // Each custom field becomes a document value of the given type and an input placed in the
      // next column of the custom table, in the map's iteration order, starting at column 1.
      for (String name : custom.keySet()) {
        Byte type = custom.get(name);
        document.addValue(name, type);
        addField(new Geometry(1, 1, ++i, 0), name, "CustomTable");
      }
    }
    if (provideDataChanges) {
      // The casts show which component each type code yields: 1 gives a label, 3 a field grid and
      // 14 an HTML component.
      c = createViewComponent((byte) 1, "Label_" + row, 0, row, 1, 1);
      ((LabelComponent)c).setCaption("ImportData");
      row += 1;
      createViewComponent((byte) 3, "Data", 0, row, 1, 1);
      row += 1;
    } else {
      dataReport = createViewComponent((byte) 14, "DataReport", 0, row, 1, 1);
      row += 1;
    }
    resultTable = addTable("ResultTable", new Geometry(1, 1, 0, row));
    resultTable.setComponentSpacing(3);
    row += 1;
    
  }

  /**
   * Subclasses map extra field names to value type codes to get inputs above the data, or return
   * null for none. These values live in the view document, which doConvert passes to the
   * converter.
   */
  protected abstract Map<String, Byte> getCustomFields();

  /**
   * Adds the Data collection value, then parses and matches. With data changes it configures Data
   * as an editor grid of the import template, with paging, quick search, icons and the open action
   * suppressed and columns taken from the matched data.
   */
  private void prepareViewDocument() {
    Document document = getDocument();
    document.addValue("Data", new Value((byte) 7));
    try {
      // A parse failure is logged and shown; match and setData are then skipped.
      importer.parse(source);
    } catch (ImportException e) {
      application.log(e);
      showMessage(String.valueOf(e.getMessage()));
      return;
    }
    ImportData data = importer.match();
    if (!provideDataChanges) {
      document.setProperty("Data", "Visible", false);
    } else {
      CollectionField collectionField = new CollectionField(document, "Data");
      collectionField.hideAllTools();
      // setData and the column config look up this same name, so it is fixed from here on.
      collectionField.setAllowedDocumentType(getTemplateName());
      collectionField.setStyle(ListStyle.EditorGrid);
      FieldComponent gridField = (FieldComponent)getFromTab("0", "Data");
      ListConfig listConfig = new ListConfig();
      listConfig.setShowPagingControls(false);
      listConfig.setShowQuicksearch(false);
      listConfig.setOpenAction("actionEvent:NoAction");
      listConfig.setShowIcon(false);
      gridField.setListConfig(listConfig);
      // Runs before setData, so generateColumnConfig may already build the template from the first
      // matched row that setData then instantiates.
      gridField.setColumnConfig(generateColumnConfig(data));
    }
    setData(data);
  }

  protected abstract void prepareCustom();

  /**
   * Rebuilds importRows from scratch with one import-template document per matched row. Each is
   * filled from its row map and marked unchanged so that only later grid edits count as changes.
   */
  private void setData(ImportData data) {
    // Makes sure a template exists before application.create uses its name. With no registered
    // template and no rows, nothing is built.
    getTemplate(application, data);
    importRows.clear();
    ValueList lines = new ValueList();
    for (int i=0; i<data.size(); i++) {
      Document line = application.create(getTemplateName());
      // The id joins the current milliseconds and the row index; for example, the fourth row gets
      // the millis followed by _3. Ids within one pass therefore differ even when the clock does
      // not advance.
      line.setValue("_Id", "" + new DateTime().getTimeMillis() + "_" + i);
      Map<String, Value> values = data.get(i);
      for (String name : values.keySet()) {
        line.set(name, new Value(values.get(name)));
      }
      line.setUnchanged();
      importRows.add(line);
      // Under gui5 each row is linked as a new document tied to this view's ref and its row index;
      // other clients get ordinary document links.
      if (application.gui5()) {
        lines.add(new NewDocumentLink("Data", i, getRef(), line));
      } else {
        lines.add(line.createDocumentLink());
      }
    }
    // dataReport exists only without data changes, so there the rows are rendered as HTML.
    // Otherwise they become the Data collection behind the grid.
    if (dataReport != null) {
      ((HtmlComponent)dataReport).setRawHTML(createReportData(getTemplateName(), getTemplateName(), lines));
    } else {
      Document document = getDocument();
      document.setValue("Data", lines);
    }
  }

  /**
   * Runs a report named name over the lines with template templateName and returns the text of the
   * first HTML file produced. It returns null when there are no lines or when the report fails,
   * the failure being logged.
   */
  private String createReportData(String name, String templateName, ValueList lines) {
    String data = null;
    if ((lines != null) && (lines.size() > 0)) {
      ReportMaker reportMaker = new ReportMaker(application, new DocumentList(application, lines), name);
      try {
        Fileset files = reportMaker.createReportFileset(templateName, name, "HTML");
        data = FileUtils.getText(files.get(0));
      } catch (Exception e) {
        application.log(e);
      }
    }
    return data;
  }

  /**
   * Columns for the editable Data grid: every template field except _Id, each sortable and with an
   * editor chosen by EditorType from the field.
   */
  private ColumnConfig generateColumnConfig(ImportData data) {
    SimpleColumnConfig scc = new SimpleColumnConfig(application);
    DocumentTemplate template = getTemplate(application, data);
    if (template != null) {
      for (DocumentField field : template) {
        String columnName = field.getName();
        if (J.equal(columnName, "_Id")) continue;
        ListColumn listColumn = null;
        listColumn = new ListColumn(columnName, field.getCaption(), SortOrder.UNSORTED, field, null, ColumnType.VALUE, null, false, EditorType.forField(field), null);
        listColumn.setSortable(true);
        scc.add(listColumn);
      }
    }
    return scc;
  }

  /**
   * Columns for a result list of one document type. Only visible, persistent fields are kept, all
   * are sortable, and only descriptive ones are shown at first.
   */
  protected ColumnConfig generateColumnConfig(String type) {
    SimpleColumnConfig scc = new SimpleColumnConfig(application);
    DocumentTemplate tpl = application.getTemplate(type);
    if (tpl != null) {
      for (DocumentField field : tpl) {
        String columnName = field.getName();
        if (!field.isVisible()) continue;
        if (!field.isPersistent()) continue;
        ListColumn listColumn = null;
        listColumn = new ListColumn(columnName, field.getCaption(), SortOrder.UNSORTED, field, null, ColumnType.VALUE, null, false, EditorType.forField(field), null);
        listColumn.setSortable(true);
        listColumn.setVisible(field.isDescriptive());
        scc.add(listColumn);
      }
    }
    return scc;
  }

  /**
   * Returns the template registered under the import name. If none exists and there is data, it
   * builds one from the first row: an _Id string field plus one field per column, typed after that
   * row's value, or string when the value is null. It then adds the result with Templates. Later
   * rows add no fields.
   */
  private DocumentTemplate getTemplate(Application application, ImportData data) {
    DocumentTemplate template = application.getTemplate(getTemplateName());
    if ((template == null) && (data.size() > 0)) {
      Document templateDocument = new Document(application);
      templateDocument.setType(getTemplateName());
      templateDocument.addValue("_Id", new Value(Value.TYPE_STRING), true);
      Map<String, Value> values = data.get(0);
      for (String name : values.keySet()) {
        Value value = values.get(name);
        templateDocument.addValue(name, new Value((value != null) ? value.getType() : Value.TYPE_STRING));
      }
      template = new DocumentBasedTemplate(templateDocument, "Default", false);
      Templates.addSessionTemplate(application, "Default", template);
    }
    return template;
  }

  /**
   * Cached after the first call, so documentType must already be set if no template name was
   * given.
   */
  public String getTemplateName() {
    if (templateName == null) {
      templateName = "Import" + documentType;
    }
    return templateName;
  }
  
  public Importer getImporter() {
    return importer;
  }

  /**
   * Acts only under gui5. It closes this view's ref in the current reply, drops its JSON and shows
   * it again so the client receives the rebuilt layout; callers then redisplay for every client.
   */
  private void updateStructure() {
    if (application.gui5()) {
      Reply reply = ((Gui5Application)application).getCurrentTransaction();
      reply.close(getRef());
      // die aktuelle View im Json löschen
      this.setGui5Json(null);
      application.show(this);
    }
  }

  /**
   * Sends the grid documents back to the importer, rematches and refills the data, then removes
   * result components and shows the edit log from the fixed row. Import is hidden again because
   * the earlier conversion no longer matches the data.
   */
  public final void doEdit(ActionEvent actionEvent, View view) throws Exception {
    importer.update(importRows);
    setData(importer.match());
    for (ViewComponent vc : dynamicCmps) {
      removeComponent(vc, null);
    }
    // Reset so that showEditLog creates a fresh component instead of reusing the one just removed.
    editLog = null;
    showEditLog(row);
    buttonImport.setVisible(false);
    updateStructure();
    redisplay();
  }

  /**
   * Converts the selected rows together with the view document, validates the result, and rebuilds
   * one result list per document type below the fixed rows, followed by the edit log.
   */
  public final void doConvert(ActionEvent actionEvent, View view) throws Exception {
    CollectionDocument all = importer.convert(getSelected(), getDocument());
    CollectionDocument invalid = importer.validate();
    // Keyed by hashCode, so documents with equal hash codes appear once: at the position of the
    // first one put, but holding the last one put.
    Map<Integer, Document> allSet = new LinkedHashMap<Integer, Document>();
    for (Document doc : all) {
      allSet.put(doc.hashCode(), doc);
    }
    // Groups the documents by type, keeping types in the order they are first seen.
    Map<String, CollectionDocument> perType = new LinkedHashMap<String, CollectionDocument>();
    for (Document doc : allSet.values()) {
      String type = doc.getType();
      CollectionDocument docs = perType.get(type);
      if (docs == null) {
        docs = new CollectionDocument(application);
        perType.put(type, docs);
      }
      docs.addDocument(doc);
    }
    for (ViewComponent vc : dynamicCmps) {
      removeComponent(vc, null);
    }
    editLog = null;
    // The local row starts where the fixed layout ends, so the edit log lands under the last
    // result list.
    int row = createResultLists(perType, this.row);
    showEditLog(row);
    buttonImport.setVisible(true);
    // bei mehr als 10 invaliden Dokumenten nur den Gesamtkommentar je Dokument anzeigen
    if (invalid.getDocumentCount() > 0) {
      // Above ten invalid documents, each contributes one overall comment. At ten or fewer, each
      // contributes its document-level comments, its display name, and one line per invalid field
      // with the localized field name and the comment.
      String message = "";
      for (Document document : invalid) {
        DocumentValidity validity = document.getValidity();
        if (invalid.getDocumentCount() > 10) {
          message +=  validity.getComment(application.getLanguage()) + "\n";
        } else {
          for (FieldValidity fieldValidity : validity.getDocumentValidities()) {
            message +=  fieldValidity.getLocalizedComment().toString(application) + "\n";
          }
          message +=  document.getDisplayName() + ": " + "\n";
          Iterator<String> iterator = validity.invalidFields();
          while (iterator.hasNext()) {
            String fieldname = iterator.next();
            message +=  Loc.name(fieldname).toString(application) + ": " +
              validity.getComment(fieldname, new Language(application.getLanguage())) + "\n";
          }
        }
      }
      showMessage(message);
    }
    updateStructure();
    redisplay();
  }

  /**
   * Saves the result of the last convert. Import is only visible after Convert, which supplies
   * that result.
   */
  public final void doImport(ActionEvent actionEvent, View view) throws Exception {
    importer.importData();
    close();
  }

  /**
   * Returns indices into the Data collection of the rows selected in the grid; selecting the
   * second and fourth rows gives [1, 3].
   */
  private List<Integer> getSelected() {
    List<Integer> selected = null;
    ValueList rows = null;
    ValueList selection = null;
    if (provideDataChanges) {
      Document document = getDocument();
      rows = document.collectionValue("Data");
      selection = rows.getSelected();
      selected = new ArrayList<Integer>();
      for (int i=0; i<rows.size(); i++) {
        Value row = rows.get(i);
        if (selection.contains(row)) selected.add(i);
      }
    }
    return selected;
  }

  /**
   * Adds one labelled list, or one HTML report without data changes, per document type. It starts
   * at row, returns the next free row, and records each added component in dynamicCmps.
   */
  private int createResultLists(Map<String, CollectionDocument> perType, int row) {
    Document document = getDocument();
    for (String type : perType.keySet()) {
      String name = "Result_" + type;
      ValueList documents = null;
      if (application.gui5()) {
        documents = new ValueList(application);
        CommitBuffer commitBuffer = ((Gui5Application)application).getCommitBuffer();
        int i = 0;
        for (Document doc : perType.get(type)) {
          // Under gui5, unsaved documents get a new-document link plus a document view parented
          // here and placed in the commit buffer. The counter i only advances once the view is
          // built. An ApplicationException skips the rest for that document without any message.
          if (doc.getChangeState().notPersistent()) {
            try {
              documents.add(new NewDocumentLink(name + "_", i, getRef(), doc));
              View view = application.createDocumentView(doc);
              view.setParentView(this);
              view.setRef(new Gui5Ref(ImportView.class.getName(), "" + i++));
              commitBuffer.put(view);
            } catch (ApplicationException ex) { }
          } else {
            documents.add(doc.createDocumentLink());
          }
        }
      } else {
        documents = perType.get(type).getCollection();
      }
      if (provideDataChanges) {
        // The value is created once per type, so a repeated Convert reuses it and only replaces
        // its list.
        if (!document.has(name)) {
          document.addValue(name, new Value((byte) 7));
          if (!provideDataChanges && application.gui5()) {
            document.setProperty(name, FieldProperty.ForceReadOnlyList, true);
          }
          CollectionField collectionField = new CollectionField(document, name);
          collectionField.hideAllTools();
          collectionField.setStyle(ListStyle.List);
        }
        document.set(name, documents);
        ViewComponent c = createViewComponent((byte) 1, "Label_" + row, 0, row, 1, 1);
        ((LabelComponent)c).setCaption(name);
        dynamicCmps.add(c);
        row += 1;
        FieldComponent gridField = (FieldComponent)createViewComponent((byte) 3, name, 0, row, 1, 1);
        ListConfig listConfig = new ListConfig();
        listConfig.setShowCheckBox(false);
        listConfig.setShowPagingControls(false);
        listConfig.setShowQuicksearch(false);
        gridField.setListConfig(listConfig);
        gridField.setColumnConfig(generateColumnConfig(type));
        dynamicCmps.add(gridField);
        row += 1;
      } else {
        // Without data changes each type is rendered as an HTML report, using the type itself as
        // the report template.
        ViewComponent c = createViewComponent((byte) 14, name, 0, row, 1, 1);
        dynamicCmps.add(c);
        ((HtmlComponent)c).setRawHTML(createReportData(name, type, documents));
        row++;
      }
    }
    return row;
  }

  /**
   * Shows the importer's log at row when there is any text, creating the document value and the
   * 200 by 20 text field on first use. With no text, an existing field is hidden. Returns the
   * field, or null if none was ever created.
   */
  private FieldComponent showEditLog(int row) {
    String logText = getEditLogText();
    boolean hide = J.isEmpty(logText);
    if (!hide) {
      Document document = getDocument();
      String name = "editLog";
      if (!document.has(name)) {
        document.addValue(name, Value.TYPE_STRING);
      }
      document.set(name, logText);
      if (editLog == null) {
        editLog = (FieldComponent)createViewComponent((byte) 3, name, 0, row++, 1, 1);
        editLog.setTextColumns(200);
        editLog.setTextRows(20);
        dynamicCmps.add(editLog);
      }
    }
    if (editLog != null) {
      editLog.setVisible(!hide);
    }
    return editLog;
  }

  /**
   * Formats the log as one block per logged row: the one-based row number, one message per field,
   * then a blank gap. For example, index 0 with two messages yields "1:", both messages and two
   * empty lines.
   */
  private String getEditLogText() {
    String text = "";
    Map<Integer, Map<String, String>> log = importer.getData().getLog();
    for (Integer idx : log.keySet()) {
      text += (idx + 1) + ":\n";
      Map<String, String> logRow = log.get(idx);
      for (String field : logRow.keySet()) {
        String msg = logRow.get(field);
        text += msg + "\n";
      }
      text +=  "\n\n";
    }
    return text;
  }

}
