/*
 * Lets the user edit the prices of every active occupation, either for a parent project or
 * customer, or directly when the parent's type is "undefined". Loading queries the occupations and
 * gives each one editable virtual fields whose names start with "_". These hold the current hourly
 * price and note and, unless pricing is simple, the current price and date of the job price
 * detail, once per currency when multi-currency is on. setup builds a RapidView with an editor
 * grid of occupations and a read-only list of the stored projectwise, customerwise or job price
 * detail rows. save compares the virtual fields with the values captured at load, validates them
 * and writes changes to the x-wise occupation or to the occupation's job price detail. Edits that
 * could not be saved are kept in occupationChangesMap and occupationWithErrors, and reapplied
 * after each reload.
 */
package de.norvovex.views.occupation;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.layouts.ListConfig;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.pmkernel.util.PricingUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditDocumentwiseOccupationsView extends View {

  /**
   * Layout file read by the RapidView in setup; the definitions chosen there select which part of
   * it is shown.
   */
  private static final String RAV_FILE = "EditDocumentwiseOccupations.rav";

  /** The document we're viewing. */
  private Document parent;

  /**
   * Active occupations shown in the editor grid; prepareOccupations adds the "_" virtual fields to
   * these same documents, and save reads the user's edits from them.
   */
  private CollectionDocument occupations = new CollectionDocument (application);

  /**
   * Filled only in "undefined" mode, with each occupation followed by its price details (see
   * expandOccupationDoc).
   */
  private CollectionDocument jobPriceDetails = new CollectionDocument (application);

  /**
   * Stored ProjectwiseOccupation rows of the parent project; getOccupationDoc searches here in
   * "Project" mode.
   */
  private CollectionDocument projectwise = new CollectionDocument (application);

  /**
   * Stored CustomerwiseOccupation rows for the customer; getOccupationDoc searches here in
   * "Customer" mode.
   */
  private CollectionDocument customerwise = new CollectionDocument (application);

  /**
   * The parent's document type. It is compared with "Project", "Customer" and "undefined", used as
   * a field name on x-wise rows, and prefixed to "wiseOccupation" to form a document type.
   */
  private String mode;

  /**
   * True when the Occupation template has no job price link field for the chosen side, in which
   * case no price details are read or written.
   */
  private boolean isSimple;
  private boolean isMultiCurrency;

  /**
   * Selects the "JobPriceExternal" link instead of "JobPriceInternal" everywhere a job price
   * header is followed or created.
   */
  private boolean external;

  /**
   * Start values captured at load, keyed by the occupation's link string and then by virtual field
   * name; getChanges treats a field as changed only when it differs from this entry.
   */
  private Map<String, Map<String, Value>> values;

  /**
   * Currency documents keyed by their PrintConstant; the keys form the suffix of the per-currency
   * fields, for example "_Price_C" and "_Date_C", and save walks these keys.
   */
  private Map<String, Document> currencies = new HashMap<> ();

  /**
   * Details that getCurrentValue picked as current; getRelevantDetail reuses them so an edit
   * updates that detail rather than creating another. Cleared at the start of each load.
   */
  private List<Document> relevantDetails = new ArrayList<> ();

  /**
   * Set once when the view is constructed; details dated after it are not treated as current by
   * getCurrentValue.
   */
  DateTime referenceDate = new DateTime ();

  // Unsaved changes per occupation
  Map<DocumentLink, Map> occupationChangesMap = new HashMap<> ();

  /**
   * Links of occupations that failed validation in getChanges; save skips writing them and keeps
   * their edits for the next reload.
   */
  Set<DocumentLink> occupationWithErrors = new HashSet<> ();

  /** Manages the various buttons depending on the clicked action */
  private ActionListenerHelper actions = new ActionListenerHelper (this);


  /** Initialize View */
  public EditDocumentwiseOccupationsView (Document document, boolean external) {

    // The application must be taken from the document, because the field initializers above and
    // the checks below use it.
    super (document.getApplication ());
    parent = document;
    mode = parent.getType ();

    this.external = external;

    // Simple pricing means the Occupation template has no value for the job price link of the
    // chosen side.
    isSimple = !application.getTemplate ("Occupation").hasValue (external ? "JobPriceExternal" : "JobPriceInternal");
    // Multi-currency handling depends on a server module, not on the data.
    isMultiCurrency = Server.getServer ().hasModule ("MultiCurrency2");

    // Initialize values for the form
    load ();
  }

  /** Load all occupations and specific wise occupations */
  private void load () {
    // Relevant details from an earlier load would otherwise still be matched by getRelevantDetail
    // after reload.
    clearRelevantDetails ();

    // Also builds the virtual fields and start values through prepareOccupations.
    loadOccupations ();
    if (J.equal (mode, "Project")) {
      loadProjectwiseOccupations ();
    } else if (J.equal (mode, "Customer")) {
      loadCustomerwiseOccupations ();
    } else if (J.equal (mode, "undefined")) {
      // In "undefined" mode there is no x-wise table, so the list shows the occupations expanded
      // with their price details.
      jobPriceDetails = expandOccupationDoc (occupations);
    }
  }

  /** Load projectwise occupations */
  private void loadProjectwiseOccupations () {

    // Selects only rows whose Project links to the parent document.
    Query q = new Query ();
    q.setDocumentType ("ProjectwiseOccupation");
    q.add (Query.exp ("Project", "=", new Value (parent)));

    Sorting sorting = new Sorting ();
    sorting.sort ("Project", true);
    sorting.sort ("Occupation", true);
    q.setSorting (sorting);

    // Each projectwise row is followed by its job price details unless pricing is simple.
    projectwise = expandOccupationDoc (application.performQuery (q));
  }

  /** Load customerwise occupations */
  private void loadCustomerwiseOccupations () {

    // When the mode is "Project", the filter uses the project's Customer value; load calls this
    // method only in "Customer" mode, so there the parent itself is the customer.
    boolean isProjectwise = J.equal (mode, "Project");

    Query q = new Query ();
    q.setDocumentType ("CustomerwiseOccupation");
    q.add (Query.exp ("Customer", "=", isProjectwise ? parent.getValue ("Customer")
        : new Value (parent)));

    Sorting sorting = new Sorting ();
    sorting.sort ("Occupation", true);
    q.setSorting (sorting);

    customerwise = expandOccupationDoc (application.performQuery (q));
  }

  /**
   * Returns the input unchanged when pricing is simple. Otherwise it builds a new list where each
   * document is followed by its job price details. Each detail gets the document's descriptive
   * values, and its Price is copied into HourlyPrice so it fits the shared columns. Example:
   * occupations A and B, where A has two details, give A, A-detail1, A-detail2, B.
   */
  private CollectionDocument expandOccupationDoc (CollectionDocument occupationDocs) {

    if (isSimple)
      return occupationDocs;

    CollectionDocument expanded = new CollectionDocument (application);

    for (Document occupationDoc : occupationDocs) {
      expanded.addDocument (occupationDoc);

      CollectionDocument details = getPriceDetails (occupationDoc);
      for (Document detail : details) {

        for (DocumentField field : occupationDoc.getFields ()) {

          if (field.isDescriptive ()) {
            String name = field.getName (); // Load Descriptive Value of Occupation in the DetailDoc
            detail.set (name, occupationDoc.getValue (name));
          }
        }

        // Show the detail price as hourly price
        detail.set ("HourlyPrice", detail.getValue ("Price"));
        expanded.addDocument (detail);
      }
    }
    return expanded;
  }

  /**
   * Follows the header link of the chosen side and loads every detail it lists. A detail that
   * fails to load is logged and skipped. A missing header or a failed link gives an empty
   * collection, never null.
   */
  private CollectionDocument getPriceDetails (Document occupationDoc) {
    CollectionDocument details = new CollectionDocument (application);
    try {
      Document header = occupationDoc.followLink (external ? "JobPriceExternal"
          : "JobPriceInternal");

      if (header != null) {
        ValueList links = header.collectionValue ("JobPriceDetails");
        for (Value link : links) {
          try {
            Document detail = application.load (link.documentLinkValue ());
            if (detail != null) {
              details.addDocument (detail);
            }

          } catch (BsmException e) {
            application.log (e);
          }
        }
      }
    } catch (BsmException e) {
      application.log (e);
    }
    return details;
  }

  /**
   * Only occupations with ActiveOccupation set to true are listed, sorted by their Occupation
   * value.
   */
  private void loadOccupations () {
    Query q = new Query ();
    q.setDocumentType ("Occupation");
    q.add (Query.exp ("ActiveOccupation", "=", new Value (true)));

    Sorting sorting = new Sorting ();
    sorting.sort ("Occupation", true);
    q.setSorting (sorting);

    occupations = application.performQuery (q);

    // Must run after the query, since it adds the virtual fields to these exact documents.
    prepareOccupations ();
  }

  private void prepareOccupations () {

    // Replaced on every load, so start values always match the freshly loaded documents.
    values = new HashMap<String, Map<String, Value>> ();

    DateTime bookingDate = PricingUtils.getCurrentBookingDate (application);
    // With overrideLocks set to true, the booking-date check further down does not apply during
    // preparation.
    boolean overrideLocks = true;

    for (Document occupation : occupations) {

      // Setting VirtualFields Enabled false
      occupation.setAccessRights (IndividualAccessRights.parseWithTolerance ("0:0:0:5555"));
      for (int i = 0; i < occupation.size (); i++) {
        occupation.setProperty (i, "Enabled", new Value (false));
      }

      // The same string key is rebuilt by getChanges to find these start values.
      String key = occupation.createDocumentLink ().toString ();
      Map<String, Value> startValues = new HashMap<String, Value> ();
      values.put (key, startValues);

      // This is the x-wise row for this occupation, or the occupation itself in "undefined" mode.
      // It may be null, and then getCurrentValue returns empty typed values.
      Document occupationDoc = getOccupationDoc (occupation);

      Value value = getCurrentValue ("_HourlyPrice", occupationDoc);
      occupation.addValue ("_HourlyPrice", value);
      startValues.put ("_HourlyPrice", value);

      Value note = getCurrentValue ("_Note", occupationDoc);
      occupation.addValue ("_Note", note);
      startValues.put ("_Note", note);

      // With a single currency there is one "_Price" and one "_Date" field per occupation.
      if (!isSimple && !isMultiCurrency) {

        Value price = getCurrentValue ("_Price", occupationDoc);
        occupation.addValue ("_Price", price);
        startValues.put ("_Price", price);

        Value date = getCurrentValue ("_Date", occupationDoc);
        occupation.addValue ("_Date", date);
        startValues.put ("_Date", date);
      }

      if (!isSimple && isMultiCurrency) {

        // A fresh detail is created only to read the currency choices and the Price and Date field
        // properties; it is never saved here.
        Document jpd = application.create ("JobPriceDetail");
        // This local list shadows the currencies field, which is why the map below is reached
        // through "this".
        ValueList currencies = jpd.getField ("Currency").getAvailableValues (application);

        Map<String, Value> priceProp = jpd.getField ("Price").getPropertiesMap ();
        Map<String, Value> dateProp = jpd.getField ("Date").getPropertiesMap ();

        for (Value link : currencies) {
          try {
            Document currency = application.load (link.documentLinkValue ());
            String constant = currency.stringValue ("PrintConstant");
            // Filled again for every occupation; entries with the same constant simply overwrite
            // each other.
            this.currencies.put (constant, currency);

            // Price
            String name = "_Price_" + constant;
            // Copied so that each currency's field gets its own caption. Example: constant "C"
            // gives the field "_Price_C" with the caption "Price - C", where the word is the
            // localized name of "Price".
            Map<String, Value> priceOptions = new HashMap<> (priceProp);
            priceOptions.put ("Caption", new Value (application.name ("Price") + " - "
                + constant));
            Value currencyPrice = getCurrentValue (name, occupationDoc);
            occupation.addValue (name, currencyPrice, false, false, priceOptions);

            startValues.put (name, currencyPrice);

            // Date
            String nameDate = "_Date_" + constant;
            // Same name as the price field built above; used only to change its Enabled property
            // together with the date.
            String namePrice = "_Price_" + constant;
            Map<String, Value> dateOptions = new HashMap<> (dateProp);
            dateOptions.put ("Caption",
                new Value (application.name ("Date") + " - " + constant));
            Value currencyDate = getCurrentValue (nameDate, occupationDoc);
            occupation.addValue (nameDate, currencyDate, false, false, dateOptions);
            startValues.put (nameDate, currencyDate);

            if (!overrideLocks && currencyDate != null && !currencyDate.isNull ()) {
              DateTime date = currencyDate.dateValue ();
              if (date != null && bookingDate != null) {
                if (date.compareTo (bookingDate) < 0) {
                  occupation.setProperty (nameDate, "Enabled", new Value ("0"));
                  occupation.setProperty (namePrice, "Enabled", new Value ("0"));
                }
              }
            }
          } catch (DataNotFoundException e) {
            application.log (e);
          }
        }
      }
    }
    // Load Changes not Saved
    for (Document occupation : occupations) {
      // Reapplies edits kept from an earlier save attempt. The start values above still hold the
      // stored data, so getChanges counts these edits as changes again.
      Map<String, Value> changes = occupationChangesMap.get (occupation.createDocumentLink ());
      if (changes != null) {
        for (String field : changes.keySet ()) {
          occupation.setValue (field, changes.get (field));
        }
      }
    }
  }

  /**
   * Maps a virtual field name to its stored value. "_HourlyPrice" and "_Note" read the x-wise or
   * occupation document directly. Price and date names read the detail of the chosen header with
   * the latest Date not after referenceDate, filtered by currency when the name carries one and
   * multi-currency is on. Example: details dated on day 10, 20 and 40, with the reference on day
   * 30, give the day-20 detail.
   */
  private Value getCurrentValue (String name, Document occupationDoc) {

    Value value = null;

    if (!J.isEmpty (name) && occupationDoc != null) {
      if (name.equals ("_HourlyPrice")) {
        value = occupationDoc.getValue ("HourlyPrice");
      } else if (name.equals ("_Note")) {
        value = occupationDoc.getValue ("Note");
      } else {
        try {
          Document header = occupationDoc.followLink (external ? "JobPriceExternal"
              : "JobPriceInternal");

          if (header != null) {
            ValueList details = header.collectionValue ("JobPriceDetails");

            Value currency = null;
            if (name.matches ("_(Price|Date)_.*")) {
              // The suffix after "_Price_" or "_Date_" is the PrintConstant key into currencies.
              currency = new Value (currencies.get (name.replaceFirst ("_(Price|Date)_", "")));
            }

            Document detail = null;
            for (Value link : details) {
              try {
                Document d = application.load (link.documentLinkValue ());

                DateTime date = d.dateValue ("Date");
                if (! (isMultiCurrency) || currency == null
                    || J.equal (currency, d.getValue ("Currency"))) {
                  if (date != null) {
                    // A compare result below 1 means the detail's date is on or before the
                    // reference date.
                    if (date.compare (referenceDate) < 1) {
                      if (detail == null
                          || date.compare (detail.dateValue ("Date")) > 0) {
                        detail = d;
                      }
                    }
                  }
                }
              } catch (BsmException e) {
                // If detail not found
              }
            }
            if (detail != null) {
              // Strips the prefix and any currency suffix, so "_Price_C" reads "Price" and "_Date"
              // reads "Date".
              String field = name.replaceFirst ("_(Price|Date).*", "$1");
              value = detail.getValue (field);
              // Remembered so a later save that changes only price or only date updates this
              // detail.
              addRelevantDetail (detail);
            }
          }
        } catch (BsmException e) {
          // If detail not found
        }
      }
    }

    // An empty value of the fitting type keeps grid columns typed even when nothing is stored:
    // double for prices, date for dates, and string otherwise, such as for "_Note".
    if (value == null) {
      if (name.startsWith ("_Price") || name.equals ("_HourlyPrice")) {
        value = new Value ( Value.TYPE_DOUBLE);
      } else if (name.startsWith ("_Date")) {
        value = new Value ( Value.TYPE_DATE);
      } else {
        value = new Value ( Value.TYPE_STRING);
      }
    }

    return value;
  }

  private void addRelevantDetail (Document detail) {
    relevantDetails.add (detail);
  }

  /**
   * Returns the first remembered detail that belongs to this header and, under multi-currency with
   * a currency given, has that currency. When only one of price or date changed, that existing
   * detail is updated; null makes the caller create a new detail.
   */
  private Document getRelevantDetail (Document header, Value price, Value date, Value currency) {
    // With both date and price given a new detail is created
    if (!J.isNull (date) && !J.isNull (price)) {
      return null;
    }

    Value headerLink = new Value (header);

    for (Document d : relevantDetails) {
      if (J.equal (d.getValue ("JobPriceHeader"), headerLink)) {
        if ( (!isMultiCurrency) || currency == null
            || J.equal (d.getValue ("Currency"), currency)) {

          return d;

        }
      }
    }
    return null;
  }

  private void clearRelevantDetails () {
    relevantDetails.clear ();
  }

  /**
   * Searches the x-wise list for the row whose field named after the mode links to the parent and
   * whose Occupation links to this occupation. Returns null when no such row is stored.
   */
  private Document getOccupationDoc (Document occupation) {

    if (J.equal (mode, "undefined")) {
      return occupation;
    }
    for (Document item : J.equal (mode, "Project") ? projectwise : customerwise) {

      Value parentLink = item.getValue (mode);
      Value occLink = item.getValue ("Occupation");
      if (J.equal (parentLink, new Value (parent))
          && J.equal (occLink, new Value (occupation))) {
        return item;
      }
    }
    return null;
  }

  /**
   * Setup the View without reloading the data.
   */
  public void setup () {
    // Keeps the current data and unsaved edits; only redisplay reloads.
    setup (false);
  }

  /**
   * Setup RapidView for the form
   */
  public void setup (boolean reload) {

    if (reload) {
      load ();
    }
    Document doc = getDocument ();

    // Both the view and its backing document are emptied, because the layout and collection fields
    // are built anew below.
    clear ();
    doc.clear ();

    // Get Log from previous attempt from the LogView if available
    MemoryLog currentLog = new MemoryLog ();
    // A log from an earlier save attempt is carried over, so its messages stay visible after
    // rebuilding.
    LogView lv = getLogView ();
    if (lv != null)
      currentLog = lv.getLog ();

    // The warning is added only when data is reloaded, not on a plain setup.
    if (reload) {
      warnCustomerwiseOccupation (currentLog);
    }


    // Setup the Reload action
    doc.setProperty ("AfterShow", "actionEvent:AfterShow");

    // Compute set of needed RAV file definitions.
    Set<String> ravDefinitions = new HashSet<> ();
    // Exactly one definition is chosen, matching the list that is filled for the current mode.
    if (J.equal (mode, "Project")) {
      ravDefinitions.add ("ShowProjectwise");
    } else if (J.equal (mode, "Customer")) {
      ravDefinitions.add ("ShowCustomerwise");
    } else if (J.equal (mode, "undefined")) {
      ravDefinitions.add ("ShowJobPriceDetail");
    }

    // Create the RapidView.
    RapidView rapidView;

    try {
      rapidView = new RapidView (application, this, RAV_FILE, ravDefinitions);
    } catch (IOException ex) {
      application.log (ex);
      // Without the layout the view cannot be built, so the failure is rethrown as unchecked after
      // logging.
      throw new RuntimeException ("Cannot load rav file: " + RAV_FILE + " Reason: "
          + ex.getMessage ());
    }

    rapidView.install (this);

    // Columns are derived from this document's fields, so the first occupation, which carries the
    // virtual fields, defines the grid. A new blank Occupation is used when the query found
    // nothing.
    createCollectionField (occupations.getDocumentCount () > 0 ? occupations.getDocument (0)
        : application.create ("Occupation"));
    doc.setValue ("Occupation", occupations.getCollection ());

    if (J.equal (mode, "Project")) {
      createCollectionField ("ProjectwiseOccupation");
      doc.setValue ("ProjectwiseOccupation", projectwise.getCollection ());
    } else if (J.equal (mode, "Customer")) {
      createCollectionField ("CustomerwiseOccupation");
      doc.setValue ("CustomerwiseOccupation", customerwise.getCollection ());
    } else if (J.equal (mode, "undefined")) {
      createCollectionField ("JobPriceDetail");
      doc.setValue ("JobPriceDetail", jobPriceDetails.getCollection ());
    }

    // Reinstall the Log and its controls of the old view.
    if (currentLog != null && currentLog.size () > 0)
      showLog (currentLog, false);

    setActionListener (actions);
  }

  private void createCollectionField (String documentType) {
    createCollectionField (application.create (documentType));
  }

  /**
   * Adds a collection value named after the document type to the view document and configures its
   * grid. Tools are hidden, and checkboxes, paging and quick search are turned off. Opening a row
   * raises OpenRowDocument. Only occupations get an editable grid style; the other lists use the
   * plain list style.
   */
  private void createCollectionField (Document document) {
    Document doc = getDocument ();

    String documentType = document.getType ();
    doc.addValue (documentType, (byte) 7);
    CollectionField collectionField = new CollectionField (doc, documentType);
    collectionField.hideAllTools ();
    collectionField.setAllowedDocumentType (documentType);
    collectionField.setEnabled (false);

    // The grid component is looked up on tab "0" by the document type name, so the layout must
    // define a field with that name.
    FieldComponent gridField = (FieldComponent) getFromTab ("0", documentType);

    ListConfig listConfig = new ListConfig ();
    listConfig.setShowCheckBox (false);
    listConfig.setButtons (new TemplateBasedButtons (new DocumentBasedField (doc, documentType)));
    listConfig.setShowPagingControls (false);
    listConfig.setShowQuicksearch (false);
    listConfig.setOpenAction ("actionEvent:OpenRowDocument");

    if (J.equal (documentType, "Occupation")) {
      collectionField.setStyle (ListStyle.EditorGrid);
    } else {
      collectionField.setStyle (ListStyle.List);
    }

    gridField.setListConfig (listConfig);
    gridField.setColumnConfig (generateColumnConfig (document));

  }

  /**
   * One sortable, initially unsorted column per entry of getColumns, in the map's order, with an
   * editor chosen from the field; null fields are skipped.
   */
  private ColumnConfig generateColumnConfig (Document document) {
    SimpleColumnConfig scc = new SimpleColumnConfig (application);

    Map<String, DocumentField> columns = getColumns (document);

    for (String columnName : columns.keySet ()) {
      DocumentField field = columns.get (columnName);

      if (field == null)
        continue;

      ListColumn listColumn = new ListColumn (columnName,
          field.getCaption (),
          SortOrder.UNSORTED,
          null,
          null,
          ColumnType.VALUE,
          null,
          false,
          EditorType.forField (field),
          null);
      listColumn.setSortable (true);
      scc.add (listColumn);
    }
    return scc;
  }

  /**
   * Builds ordered columns. For detail rows the occupation name comes first. Then come descriptive
   * fields without a "_" prefix, then type-specific columns, and finally descriptive "_" fields.
   * putAll keeps the position of a key already present but takes the field from the later map.
   */
  private Map<String, DocumentField> getColumns (Document document) {
    Map<String, DocumentField> columns = new LinkedHashMap<> ();
    Map<String, DocumentField> specialCols = new LinkedHashMap<> ();

    if (J.equal (document.getType (), "JobPriceDetail")) {
      columns.put ("Occupation", application.getTemplate ("Occupation").getField ("Occupation"));
    }
    for (DocumentField field : document.getFields ()) {
      if (field.isDescriptive ()) {
        String name = field.getName ();
        if (name.startsWith ("_")) {
          putFieldIfVisible (specialCols, name, field);
        } else {
          putFieldIfVisible (columns, name, field);
        }

      }
    }

    if (J.equal (document.getType (), "Occupation")) {
      DocumentField hp = document.getField ("HourlyPrice");
      // The stored hourly price is shown read-only; edits go to the "_HourlyPrice" column instead.
      hp.setProperty ("Enabled", false); // HourlyPrice , disabled
      putFieldIfVisible (columns, hp.getName (), hp);
      columns.putAll (getExtraFields ());
    } else if (J.equal (document.getType (), "JobPriceDetail")) {
      // The header link is not shown in the detail list.
      columns.remove ("JobPriceHeader");
    } else {
      // The x-wise lists show their hourly price plus detail columns, which come from the
      // JobPriceDetail template and match the fields that expandOccupationDoc copies onto the
      // details.
      putFieldIfVisible (columns, "HourlyPrice", document.getField ("HourlyPrice"));
      if (!isSimple) {
        DocumentTemplate detailTpl = application.getTemplate ("JobPriceDetail");
        if (isMultiCurrency) {
          putFieldIfVisible (columns, "Currency", detailTpl.getField ("Currency"));
        }
        putFieldIfVisible (columns, "Price", detailTpl.getField ("Price"));
        putFieldIfVisible (columns, "Date", detailTpl.getField ("Date"));
        putFieldIfVisible (columns, "Note", detailTpl.getField ("Note"));
      }
    }

    columns.putAll (specialCols);
    return columns;
  }

  /**
   * The captions and editors of the virtual columns are taken from the matching real fields. The
   * map is a HashMap, so these columns follow its iteration order when appended to the grid.
   */
  private Map<String, DocumentField> getExtraFields () {
    Map<String, DocumentField> extraFields = new HashMap<> ();

    DocumentTemplate projectwiseTpl = application.getTemplate ("ProjectwiseOccupation");
    putFieldIfVisible (extraFields, "_HourlyPrice", projectwiseTpl.getField ("HourlyPrice"));
    putFieldIfVisible (extraFields, "_Note", projectwiseTpl.getField ("Note"));

    if (!isSimple && !isMultiCurrency) {
      DocumentTemplate jobPriceDetailTpl = application.getTemplate ("JobPriceDetail");
      putFieldIfVisible (extraFields, "_Price", jobPriceDetailTpl.getField ("Price"));
      putFieldIfVisible (extraFields, "_Date", jobPriceDetailTpl.getField ("Date"));
    }

    return extraFields;
  }

  /**
   * Hidden fields are left out, so they never become columns.
   */
  private void putFieldIfVisible (Map<String, DocumentField> columns,
      String col, DocumentField field) {

    if (field.isVisible ()) {
      columns.put (col, field);
    }
  }

  /**
   * Returns the "_" fields whose value differs from the start value. A value cleared to null is
   * not counted as a change, so clearing a stored value is never saved. Each per-currency price
   * change is validated: a missing matching date, or with locks on a date before the booking date,
   * logs an error when a log is given and marks the occupation in occupationWithErrors. Example:
   * "_Price_C" changed while "_Date_C" is empty gives the error "Date has to be set".
   */
  private Map<String, Value> getChanges (Document document, MemoryLog currentLog) {
    String link = document.createDocumentLink ().toString ();

    Map<String, Value> startValues = values.get (link);
    String priceConst = "_Price_";
    String dateConst = "_Date_";

    DateTime bookingDate = PricingUtils.getCurrentBookingDate (application);
    boolean overrideLocks = PricingUtils.getOverrideLocks (application);

    Map<String, Value> changes = new HashMap<String, Value> ();
    boolean hasError = false;

    for (int i = 0; i < document.size (); i++) {
      String field = document.getName (i);

      if (field.startsWith ("_")) {
        Value value = document.getValue (i);

        Value old = startValues.get (field);

        if ( (J.isNull (value) && !J.isNull (old)) || J.equal (value, old)) {
          changes.remove (field);
        } else {
          // Only the per-currency names carry the "_Price_" prefix; the single-currency "_Price"
          // field is not validated here.
          if (field.startsWith (priceConst)) {
            String currency = field.substring (priceConst.length ());
            String dateField = dateConst + currency;

            DocumentLink ol = document.createDocumentLink ();

            if (document.getValue (dateField).isNull ()) {

              if (currentLog != null) {
                currentLog.log (Log.ERROR,
                    new LocalizedString ("Validity",
                        "Date has to be set : $0",
                        document.getDisplayName ()));
              }
              occupationWithErrors.add (ol);
              hasError = true;

            } else if (! (overrideLocks)) {
              DateTime datePrice = document.dateValue (dateField);

              if (bookingDate != null && datePrice != null) {
                if (datePrice.compareTo (bookingDate) < 0) {
                  if (currentLog != null) {
                    currentLog.log (Log.ERROR,
                        new LocalizedString ("Validity",
                            "Date predates booking date : $0, please contact PMO",
                            document.getDisplayName ()));
                  }
                  occupationWithErrors.add (ol);
                  hasError = true;
                } else if (!hasError) {
                  occupationWithErrors.remove (ol);
                }
              }
            } else if (!hasError) {
              occupationWithErrors.remove (ol);
            }
          }
          changes.put (field, value);
        }
      }
    }

    // In the second pass of save no log is given, so messages are shown only once.
    if (currentLog != null) {
      if (currentLog.size () > 0) {
        showLog (currentLog, false);
      }
    }

    return changes;
  }

  /**
   * Loads the x-wise row keyed by parent and occupation links, for example a
   * "ProjectwiseOccupation" in "Project" mode. If loading fails, a new unsaved row with both links
   * set is returned instead.
   */
  private Document getXWiseOccupation (Document occupation) {
    Document xWise = null;

    Value[] keys = new Value[2];
    keys[0] = new Value (parent.createDocumentLink ());
    keys[1] = new Value (occupation.createDocumentLink ());

    DocumentLink dl = new DocumentLink ("Default", mode + "wiseOccupation", keys);

    try {
      xWise = application.load (dl);
    } catch (BsmException e) {
      xWise = application.create (mode + "wiseOccupation");
      xWise.set (mode, keys[0]);
      xWise.set ("Occupation", keys[1]);
    }
    return xWise;
  }

  /**
   * Returns the header linked on the chosen side, or creates and saves a new one described by the
   * document's caption. The new link is set on the document but is stored only if the caller saves
   * that document. If saving the header fails, the unsaved header is still returned.
   */
  private Document getJobPriceHeader (Document occupationDoc) {
    Document header = null;

    try {
      header = occupationDoc.followLink (external ? "JobPriceExternal" : "JobPriceInternal");
    } catch (BsmException e) {
      // ignore.
      // jumps to next if
    }
    if (header == null) {
      header = application.create ("JobPriceHeader");
      header.setValue ("Description", occupationDoc.getCaption ());

      try {
        header.save (false);
        occupationDoc.setValue (external ? "JobPriceExternal" : "JobPriceInternal", new Value (
            header));
      } catch (BsmException e) {
        e.printStackTrace ();
      }
    }
    return header;
  }

  /**
   * Reuses a remembered detail of this header when getRelevantDetail finds one. Otherwise it
   * returns a new detail linked to the header, which is saved later by setJobPriceDetail.
   */
  private Document getJobPriceDetail (Document header, Value price, Value date, Value currency) {
    Document detail = getRelevantDetail (header, price, date, currency);

    if (detail == null) {
      detail = application.create ("JobPriceDetail");
      detail.setValue ("JobPriceHeader", new Value (header));
    }
    return detail;
  }

  private boolean setJobPriceDetail (Document header, Value price, Value date) {
    return setJobPriceDetail (header, price, date, null);

  }

  /**
   * Returns false without writing when neither price nor date changed. Otherwise it sets only the
   * non-null values, plus the currency under multi-currency, then saves the detail and returns the
   * result of the save. A failed save is logged and counts as unchanged.
   */
  private boolean setJobPriceDetail (Document header, Value price, Value date, String currencyName) {
    if (J.isNull (price) && J.isNull (date)) {
      return false;
    }

    Value currency = new Value (currencies.get (currencyName));

    Document detail = getJobPriceDetail (header, price, date, currency);

    if (!J.isNull (date)) {
      detail.setValue ("Date", date);
    }

    if (!J.isNull (price)) {
      detail.setValue ("Price", price);
    }

    if (isMultiCurrency && ! (J.isNull (currency))) {
      detail.setValue ("Currency", currency);
    }

    try {
      return detail.save (false);
    } catch (BsmException e) {
      application.log (e);
    }

    return false;
  }


  /**
   * Runs in two passes. The first runs getChanges with a log, so every error is collected and
   * shown and occupationWithErrors is complete. The second recomputes the changes and writes only
   * the occupations without errors.
   */
  public void save (ActionEvent actionEvent, View view)
      throws Exception {

    boolean hasChanged = false;

    // Remove any displayed log
    removeLog ();
    // Define a new empty log.
    MemoryLog log = new MemoryLog (application);

    // Validate everything before actually saving and record occupations with errors
    for (Document occupation : occupations) {
      getChanges (occupation, log);
    }

    // Actually saving the document.
    for (Document occupation : occupations) {
      Map<String, Value> changes = getChanges (occupation, null);

      DocumentLink ol = occupation.createDocumentLink ();

      if (changes.size () > 0) {
        // Stored before writing, so a failed occupation keeps its edits, and prepareOccupations
        // reapplies them on the next load.
        occupationChangesMap.put (ol, changes);
      } else {
        occupationChangesMap.remove (ol);
      }

      boolean ok = !occupationWithErrors.contains (ol);

      if (changes.size () > 0 && ok) {
        if (!J.equal (mode, "undefined")) {
          if (saveXWiseOccupation (occupation, changes)) {
            hasChanged = true;
          }
        } else {
          if (saveOccupation (occupation, changes)) {
            hasChanged = true;
          }
        }
      }
      // Once an occupation passes validation, its kept edits and error mark are dropped, even if
      // nothing was written.
      if (ok) {
        occupationChangesMap.remove (ol);
        occupationWithErrors.remove (ol);
      }
    }

    // Redisplay if anything was saved.
    if (hasChanged) {
      // A reload shows the saved values and rebuilds the start values; without a save the grid
      // keeps the user's edits as they are.
      redisplay ();
    }
  }

  /**
   * Writes job price detail changes to a freshly loaded copy of the occupation. "_HourlyPrice" and
   * "_Note" are not copied here. The occupation is saved only when a detail changed, so a new
   * header link is stored only then.
   */
  private boolean saveOccupation (Document rowDocument, Map<String, Value> changes)
      throws DatastoreException, ApplicationException {

    Document occupationDoc = application.load (rowDocument.createDocumentLink ());

    boolean changed = saveJobPriceDetail (occupationDoc, changes);

    return changed ? occupationDoc.save (false) : changed;

  }

  /**
   * Writes detail changes plus any non-null hourly price and note to the x-wise row, which may be
   * newly created. The row is saved only if something changed.
   */
  private boolean saveXWiseOccupation (Document rowDocument, Map<String, Value> changes)
      throws DatastoreException, ApplicationException {

    Document xWiseDoc = getXWiseOccupation (rowDocument);

    boolean changed = saveJobPriceDetail (xWiseDoc, changes);

    Value hourlyPrice = changes.get ("_HourlyPrice");
    Value note = changes.get ("_Note");

    if (! (J.isNull (hourlyPrice))) {
      xWiseDoc.setValue ("HourlyPrice", hourlyPrice);
      changed = true;
    }
    if (! (J.isNull (note))) {
      xWiseDoc.setValue ("Note", note);
      changed = true;
    }

    return changed ? xWiseDoc.save (false) : changed;
  }

  /**
   * Under multi-currency every known currency is tried, and the result is true if any detail was
   * saved.
   */
  private boolean saveJobPriceDetail (Document occupationDoc, Map<String, Value> changes) {
    boolean changed = false;

    if (!isSimple) {
      Document jobPriceHeader = getJobPriceHeader (occupationDoc);

      if (!isMultiCurrency) {
        Value date = changes.get ("_Date");
        Value price = changes.get ("_Price");

        changed = setJobPriceDetail (jobPriceHeader, price, date);
      } else {
        for (String name : currencies.keySet ()) {
          Value price = changes.get ("_Price_" + name);
          Value date = changes.get ("_Date_" + name);

          if (setJobPriceDetail (jobPriceHeader, price, date, name)) {
            changed = true;
          }
        }
      }
    }
    return changed;
  }

  /**
   * Logs a warning if customerwise occupations exist for the customer of the project.
   */
  private void warnCustomerwiseOccupation (MemoryLog currentLog) {
    if (parent.getType ().equals ("Project")) {

      Value warn = parent.getProperty ("WarningCustomerwiseOccupations");
      if (warn != null && !warn.isNull () && warn.booleanValue ()
          && ! (parent.getValue ("Customer").isNull ())) {

        try {
          Document customer = parent.followLink ("Customer", false);
          if (customer != null) {
            Query query = Query.create (false, "CustomerwiseOccupation");
            query.add ("Customer", "=", new Value (customer.createDocumentLink ()));
            CollectionDocument cwos = application.performQuery (query);

            if (cwos.getDocumentCount () > 0) {
              currentLog.log (Log.WARNING, new LocalizedString ("Validity",
                  "Customerwise occupations exist"));
            }
          }
        } catch (Exception ex) {
          application.log (ex);
        }
      }

    }
  }


  /**
   * Opens the row chosen in a list. The link's held document is cleared before the lookup through
   * application.getDocument.
   */
  public void openRowDocument (ActionEvent actionEvent, View view)
      throws Exception {

    Value linkValue = CurrentlyOpenedEntry.getValue (application);
    DocumentLink link = linkValue.documentLinkValue ();

    link.setDocument (null);

    Document rowDocument = application.getDocument (link);
    application.show (rowDocument);
  }



  /**
   * Reload, does nothing but reinitialize this View, which forces reloading of the data.
   */
  public void reload (ActionEvent actionEvent, View view) {
    // Same effect as afterShow: both call redisplay, which reloads.
    redisplay ();
  }

  /**
   * Called after the view is shown; reloads the view
   */
  public void afterShow (ActionEvent actionEvent, View view) {
    redisplay ();
  }

  /**
   * Reloads the data and redisplays the View.
   */
  @Override
  public void redisplay () {

    // Reloads the data and rebuilds the layout before the base class redisplays.
    setup (true);
    super.redisplay (false);
  }
}
