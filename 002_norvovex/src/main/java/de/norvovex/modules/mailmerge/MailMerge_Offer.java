/*
 * Builds an offer printout as an XLS report from an offer document, using an external template and
 * the settings of a mail-merge dialog. createLetterSourceCSV stores the choice, offer header and
 * view in fields and shows a MailMerge_View that is given this instance. saveLetterData reads the
 * header and view that createLetterSourceCSV set, so it needs that call first. It copies the
 * dialog settings into fields and then calls print. print loads the template, fills it through
 * writeAddress, writeInfoLine and writeData in that order, and builds the position documents from
 * the result. It then groups, sorts and numbers those documents and runs the report. The grouping,
 * sorting and cost-separation fields are shared state between saveLetterData, print and writeData.
 */
package de.norvovex.modules.mailmerge;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.project.Employee;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MailMerge_Offer implements MailMerge {

    /**
     * Set from the "InvoicePositionSorting" config value, which print compares with "Project",
     * "Occupation" and "Employee". Null skips sorting entirely, and any other string still sorts
     * with a Sorting that has no key added.
     */
    protected String sortingClause;
    /**
     * Holds column captions, not the raw config names. print groups only by the first entry, but
     * every entry is marked as a grouping column in the report. Entries are appended on each
     * saveLetterData call and never removed, so they accumulate across calls on one instance.
     */
    protected Vector groupingVector;
    /**
     * When false, print makes the report show sums only. saveLetterData reads it from the config
     * only when at least one grouping entry is present.
     */
    protected boolean showSinglePositions;
    /**
     * Read in writeData for Item and Budget source lines only. When false, those lines keep their
     * project caption and their own caption as occupation.
     */
    protected boolean separateJobsAndCosts;
    /**
     * Has an effect only when separateJobsAndCosts is true. It then replaces each cost line's
     * project and occupation with a shared "Item costs" or "Budget costs" caption.
     */
    protected boolean groupCostDocuments;
    protected Projectile projectile;
    protected Application application;
    protected String choice;
    /**
     * Read by saveLetterData for its save state and its "Offer" name. print itself works on the
     * view's document instead.
     */
    protected Document offerHeader;
    protected View view;

    /**
     * Starts with no sorting, no grouping, single positions shown and jobs and costs not
     * separated. saveLetterData overrides these only for config values that are not null.
     */
    public MailMerge_Offer (final Application application) {
        this.application = application;
        // writeData takes its currencies and money exchange from this component. writeInfoLine
        // looks the component up again from the document's application.
        projectile = application.getComponentOfType(Projectile.class);
        sortingClause = null;
        groupingVector = new Vector();
        showSinglePositions = true;
        separateJobsAndCosts = false;
        groupCostDocuments = false;
    }

    /**
     * Only stores its arguments and opens the dialog. Nothing is printed until saveLetterData runs
     * with the dialog's config.
     */
    public void createLetterSourceCSV(final String choice,
                                      final Document offerHeader,
                                      final View view) {
        this.choice = choice;
        this.offerHeader = offerHeader;
        this.view = view;
        MailMerge_View mailMergeView = new MailMerge_View(offerHeader, this);
        application.show(mailMergeView);
    }

    @Override
    public String saveLetterData(Document mailMergeConfig) {
        if (mailMergeConfig != null) {
            if ( ! mailMergeConfig.getValue("InvoicePositionSorting").isNull() ) {
                sortingClause = mailMergeConfig.stringValue("InvoicePositionSorting");
            }
            if ( ! mailMergeConfig.getValue("InvoicePositionGrouping").isNull() ) {
                // Each known grouping name is mapped to the caption of its position column, and
                // unknown names are skipped. Example: ["Employee", "Project"] adds the
                // EmployeePosition caption, then the ProjectPosition caption, so print groups by
                // employee.
                ValueList groupings = mailMergeConfig.collectionValue("InvoicePositionGrouping");
                for ( int i = 0; i < groupings.size(); i++ ) {
                    String string = groupings.get(i).stringValue();
                    if ( string.equals("Project") ) {
                        groupingVector.addElement(application.getCaption("MailMerge", "ProjectPosition"));
                    }
                    if ( string.equals("Occupation") ) {
                        groupingVector.addElement(application.getCaption("MailMerge", "OccupationPosition"));
                    }
                    if ( string.equals("Employee") ) {
                        groupingVector.addElement(application.getCaption("MailMerge", "EmployeePosition"));
                    }
                }
                // ShowSinglePositions is honoured only when at least one grouping was configured.
                // Without groupings the report keeps showing single positions.
                if ( groupings.size() > 0 && ! mailMergeConfig.getValue("ShowSinglePositions").isNull() ) {
                    showSinglePositions = mailMergeConfig.booleanValue("ShowSinglePositions");
                }
            }
            if ( ! mailMergeConfig.getValue("SeparateJobsAndCosts").isNull() ) {
                separateJobsAndCosts = mailMergeConfig.booleanValue("SeparateJobsAndCosts");
            }
            if ( ! mailMergeConfig.getValue("GroupCostDocuments").isNull() ) {
                groupCostDocuments = mailMergeConfig.booleanValue("GroupCostDocuments");
            }
        }
        String offerStatus = "";
        offerStatus = offerHeader.stringValue("OfferStatus");
        if (offerStatus == null) {
            offerStatus = OfferStatus.NO_OFFER.toString();
        }
        //state 0: document has not been saved yet
        if (offerHeader.getState() == 0) {
            // An unsaved offer stops here before any directory is created or any report is built.
            return application.getCaption("System",
                                          "Please save the Document before performing Actions with it");
        }
        // Only a ServletApplication goes on to print. Any other application returns "" with
        // nothing written.
        if ( ! (application instanceof ServletApplication) ) {
            return "";
        }
        String name = offerHeader.stringValue("Offer");
        name = StringUtils.purifyFileName(name);
        // The invoice path is created with its parent directories before use, so the report run
        // below has a target directory.
        String printFileName = projectile.getInvoicePath();
        String fileServlet = FileUtils.getUrlBase(application, true);
        //create directory
        new File(printFileName).mkdirs();
        printFileName += File.separator + "offer.xls";
        String raw = fileServlet + "?f=" + "$invoices/offer.xls";
        raw = ((URLRewriter)application).rewrite(raw);
        // Passes the view's document, not the offerHeader field, so the printout reflects what the
        // view currently holds.
        print(printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer" );
        return "";
    }

  protected void print(String file, Document document, String link){
    // Works in this order: load the template, fill its placeholders and position rows, and build
    // the OfferPositions collection. Then it groups, sorts and numbers that collection, defines
    // one report column per field and writes the XLS report. The template is finalized at the end,
    // including after a report exception that was caught and handled.
    Application application = document.getApplication();
    // The OfferHeader helper yields the project document. The Project helper built from it
    // supplies the customer and contact for writeAddress.
    OfferHeader offerUtil = new OfferHeader(document);
    Document project = offerUtil.getProjectDocument();
    Project projectUtil = new Project(project);
    /* Template aus PMSystemProperties holen */
    String offerTemplate = "";
    // The template path is the full name of the current directory, a separator and the
    // "OfferTemplate" system property.
    offerTemplate = Fullname.fullname(".") + File.separatorChar + application.getSystemProperty("OfferTemplate").stringValue();
    TemplateReplacer template = new TemplateReplacer(offerTemplate);
        // All three writers run before buildLetterData, so the "Positionen" collection is built
        // from the already filled template.
        this.writeAddress(document, template, projectUtil, application);
        this.writeInfoLine(template,document);
        this.writeData(template, document);

        String documentType = "OfferPositions";
        CollectionDocument data = template.buildLetterData(application, "Positionen", documentType);

    // Grouping uses only the first caption in groupingVector. Groups are built from the string
    // value of that field in each position document.
    if(groupingVector.size() > 0){
      Hashtable groupDocumentHT = new Hashtable();
      String key;
      Vector v;
      Document doc;
      String groupingExpression;
      String groupingField = (String) groupingVector.elementAt(0);
      /* Find documents with equal criterion */
      for(int i=0; i<data.getDocumentCount(); i++){
        Document doc2  = data.getDocument(i);
        if(doc2.hasValue(groupingField)){
          if(!doc2.getValue(groupingField).isNull()){
            groupingExpression = doc2.stringValue(groupingField);
            if(!groupDocumentHT.containsKey(groupingExpression)){
              v = new Vector();
              v.addElement(doc2);
              groupDocumentHT.put(groupingExpression, v);
            }
            else {
              v = (Vector) groupDocumentHT.get(groupingExpression);
              v.addElement(doc2);
              groupDocumentHT.put(groupingExpression, v);
            }
          }
        }
      }
      // Hashtable key order is unspecified. That does not matter here, because each group's price
      // depends only on its own documents.
      Enumeration keys = groupDocumentHT.keys();
      while(keys.hasMoreElements()){
        key = (String) keys.nextElement();
        v = (Vector) groupDocumentHT.get(key);
        double sumTotal = 0.0;
        double sumHours = 0.0;
        double price;
        /* Sum up documents in one group */
        for(int i=0; i<v.size(); i++){
          doc = (Document) v.elementAt(i);
          sumTotal += doc.doubleValue(application.getCaption("MailMerge", "TotalAmountPosition"));
          sumHours += doc.doubleValue(application.getCaption("MailMerge", "NumberPosition"));
        }
        // Divides by the summed hours. Example: totals 300.0 and 200.0 over 2.0 and 2.0 hours give
        // 500.0 / 4.0 = 125.0 per hour. A group whose hours sum to 0.0 gets the price 0.
        price = sumHours != 0.0 ? sumTotal/sumHours : 0.0;
        // Rounds to two decimals through Value. Example: 100.0 / 3.0 = 33.333… becomes 33.33.
        Value value = new Value(price);
        value.round(2);
        price = value.doubleValue();
        /* Calculate Hourly price for all positions in same group */
        for(int i=0; i<v.size(); i++){
          doc = (Document) v.elementAt(i);
          doc.setValue(application.getCaption("MailMerge", "GroupedHourlyPrice"), new Value(price));
        }
      }
    }
      //Sort documents
    if(sortingClause != null){
      // Ascending sort on the chosen column. Nulls go last because setNullsFirst(false) is applied
      // before the comparator is taken.
      Sorting s = new Sorting(application);
      if(sortingClause.equals("Project"))
        s.sort(application.getCaption("MailMerge", "ProjectPosition"), true);
      if(sortingClause.equals("Occupation"))
        s.sort(application.getCaption("MailMerge", "OccupationPosition"), true);
      if(sortingClause.equals("Employee"))
        s.sort(application.getCaption("MailMerge", "EmployeePosition"), true);
      s.setNullsFirst(false);
      data.sort(s.getComparator(application));
    }
    /* Number documents (for use in reports without table) */
    for(int i=0; i<data.getDocumentCount(); i++){
      Document doc = data.getDocument(i);
      if(doc.hasValue("Position")){
        doc.setValue("Position", new Value(i+1));
      }
    }
    // The report has no page counter, no line limit per page, no authoring information and no
    // totals row. Sums-only mode is on exactly when single positions are hidden.
    BasicReportDefinition reportDefinition = new BasicReportDefinition("Offer", application);
    reportDefinition.setPageCounter(false);
    reportDefinition.setLinesPerPage(0);
    reportDefinition.setShowAutoringInformation(false);
    reportDefinition.setShowTotals(ShowSums.NONE);
    reportDefinition.setDocumentType(documentType);
    reportDefinition.setSumsOnly(!showSinglePositions);
    // The first document's template is used, or a chart template built from that document when it
    // has none. For an empty collection, neither a template nor any column is set.
    if(data.getDocumentCount() > 0){
      Document example = data.getDocument(0);
      DocumentTemplate exampleTemplate = example.getTemplate();
      if(exampleTemplate == null)
        exampleTemplate = AbstractReportBasedChart.createChartTemplate(example);
      reportDefinition.setTemplate(exampleTemplate);
    }
    if(data.getDocumentCount() > 0){
      Document doc = data.getDocument(0);

      // One column per field of the first document, in field order. LineType always gets code 0.
      // Grouping captions get code 2 with the fourth flag set. Without grouping, every other field
      // gets code 0. With grouping, the amount and number fields get 1; unit price, position and
      // description get 0; and all other fields get 2.
      for(int i=0; i<doc.size(); i++){
        String fieldName = doc.getName(i);
        if(fieldName.equals(application.getCaption("MailMerge", "LineType")))
          reportDefinition.add(fieldName, true, (byte) 0, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
        else if(groupingVector.contains(fieldName))
          reportDefinition.add(fieldName, true, (byte) 2, true, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
        else if(groupingVector.size() > 0){
          if(fieldName.equals(application.getCaption("MailMerge", "TotalAmountPosition")) ||
                 fieldName.equals(application.getCaption("MailMerge", "NumberPosition")))
            reportDefinition.add(fieldName, true, (byte) 1, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
          else if(fieldName.equals(application.getCaption("MailMerge", "Price/UnitPosition")) ||
                 fieldName.equals(application.getCaption("MailMerge", "Position")) ||
                 fieldName.equals(application.getCaption("MailMerge", "DescriptionPosition")))
            reportDefinition.add(fieldName, true, (byte) 0, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
          else
            reportDefinition.add(fieldName, true, (byte) 2, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
        }
        else
          reportDefinition.add(fieldName, true, (byte) 0, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
      }
    }
    // Index 0 is used as the output directory and index 1 as the download directory for the
    // report.
    String[] fileNames = application.getDownloadableDirectories("./invoices", "$invoices", true);
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];
    try {
      //Create a report
      ReportResult result = Report.perform(reportDefinition, data, OutputFormat.XLS, outputDirectory, downloadDirectory, null);
      application.showView(result.getView());
    } catch (ParseException ex) {
      application.handleException(ex);
    } catch (ApplicationException ex) {
      application.handleException(ex);
    } catch (IOException ex) {
      application.handleException(ex);
    }
    template.finalize();
  }

  /**
   * Write address of customer into template.
   * */
  protected void writeAddress(Document document,
                              TemplateReplacer template,
                              Project projectUtil,
                              Application application) {
      // Either helper may return null. A null customer leaves firm and address lines as blanks,
      // and a null contact leaves the name line blank.
      Document customer = projectUtil.getCustomer();
      Document contact = projectUtil.getContact();
      Document address = null;
      String firmLine = null;
      String nameLine = null;
      String streetLine = null;
      String cityLine = null;
      String postalLine = null;
      // Defaults of a single space. zusatzHerr becomes "r" only for a male contact, and abteilung
      // becomes the contact's department when one is set.
      String zusatzHerr= " ";
      String land = "";
      String abteilung = " ";
      String kundenZusatzNummer = "";
      String unsereLieferantenNummer = "";

            //Get addresses of customer
            if (customer != null && customer.hasValue("Addresses") &&
                                    ! customer.getValue("Addresses").isNull()) {
                ValueList addresses = customer.collectionValue("Addresses");
                for(int addressIndex = 0; addressIndex < addresses.size(); addressIndex++) {
                    Value addressValue = addresses.get(addressIndex);
                    DocumentLink link = addressValue.documentLinkValue();
                    link.setAccessControl(false);
                    Document currentAddressDoc = null;
                    try {
                        currentAddressDoc = application.getDocument(link);
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    } catch (AccessException ex) {
                        application.handleException(ex);
                    }
                    //if there is a billing address, take it
                    if (currentAddressDoc != null && currentAddressDoc.hasValue("AddressType") &&
                        ! currentAddressDoc.getValue("AddressType").isNull() &&
                        currentAddressDoc.stringValue("AddressType").equals("Fakturaanschrift")) {
                        address = currentAddressDoc;
                    }
                }
            }
            //Get address elements or take each element from customer if not set in address
            if (address != null) {
                Value temp = null;
                if (streetLine == null) {
                    temp = (address.hasValue("Street")) ? address.getValue("Street") : null;
                    if ((temp != null) && (!temp.isNull())) {
                     streetLine = temp.stringValue();
                    }
                }

                if (postalLine == null) {
                   temp = (address.hasValue("PostalCode")) ? address.getValue("PostalCode") : null;
                    if ((temp != null) && (!temp.isNull())) {
                        postalLine = temp.stringValue().trim();
                    }
                }
                if (cityLine == null) {
                    temp = (address.hasValue("City")) ? address.getValue("City") : null;
                    if ((temp != null) && (!temp.isNull())) {
                        cityLine = temp.stringValue();
                    } else {
                        cityLine = null;
                    }
                }
                // The country value is turned into its "Value.Country" caption. The customer's own
                // Country, when set, overwrites it below.
                temp = (address.hasValue("Country")) ? address.getValue("Country") : null;
                if (temp != null && !temp.isNull()) {
                    land = temp.stringValue();
                    land = application.getCaption("Value.Country", land);
                }
            }
            //Get contact details of contact person (if above exists)
            if (contact != null) {
                 // The name line is the caption of the contact's Title, a space and ContactName.
                 nameLine = application.getCaption("Value.Title", contact.stringValue("Title"));
                 // Gender "Male" sets zusatzHerr to "r". Only when Gender is missing or null does
                 // a Title starting with "Mister" do the same. Any other gender leaves the
                 // default.
                 if (contact.hasValue("Gender") && ! contact.getValue("Gender").isNull()) {
                    if (contact.stringValue("Gender").equals("Male")) {
                        //MISTER
                        zusatzHerr = "r";
                    }
                } else {
                    //in this case check the title
                    if (contact.hasValue("Title") &&  ! contact.getValue("Title").isNull() &&
                        contact.stringValue("Title").startsWith("Mister")) {
                        zusatzHerr = "r";
                    }
                }
                if (contact.hasValue("Department") && ! contact.getValue("Department").isNull()) {
                    abteilung = contact.stringValue("Department");
                }
                //now add name of contact person
                nameLine += " " + contact.stringValue("ContactName");
            }//contact
            String newLine = "\n";
            // The firm line is built only when Customer1 has a value. Customer2 and Customer3 are
            // then appended on new lines when they are not blank after trimming.
            if (customer != null) {
                Value temp = (customer.hasValue("Customer1")) ?
                              customer.getValue("Customer1") : null;
                if (temp != null && !temp.isNull()) {
                    //in this case add every mandatory information to firmline
                   if (! temp.stringValue().trim().equals("")) {
                        firmLine = temp.stringValue();
                    }
                   temp = (customer.hasValue("Customer2")) ?
                              customer.getValue("Customer2") : null;

                   if (temp != null && ! temp.isNull() &&
                       ! temp.stringValue().trim().equals("")) {
                       firmLine += newLine + temp.stringValue();
                   }
                   temp = (customer.hasValue("Customer3")) ?
                                       customer.getValue("Customer3") : null;
                   if (temp != null && ! temp.isNull() &&
                       ! temp.stringValue().trim().equals("")) {
                      firmLine += newLine + temp.stringValue();
                   }
               }
  			// Customer fields fill only the lines the billing address left null. For example, a
  			// billing address without City takes City from the customer.
  			if (streetLine == null) {
                temp = (customer.hasValue("Address")) ?
                    customer.getValue("Address") : null;
                if ((temp != null) && (!temp.isNull())) {
                    streetLine = temp.stringValue();
                }
            }
            if (postalLine == null) {
                temp = (customer.hasValue("PostalCode")) ?
                    customer.getValue("PostalCode") : null;
                if ((temp != null) && (!temp.isNull())) {
                    postalLine = temp.stringValue().trim();
                }
            }
            if (cityLine == null) {
                temp = (customer.hasValue("City")) ?
                    customer.getValue("City") : null;
                if ((temp != null) && (!temp.isNull())) {
                    cityLine = temp.stringValue();
                } else {
                    cityLine = null;
                }
            }

            // Runs whether or not a billing address was found, so a set customer Country always
            // decides the printed country.
            temp = (customer.hasValue("Country")) ?
                customer.getValue("Country") : null;
            if (temp != null && !temp.isNull()) {
                land = temp.stringValue();
                land = application.getCaption("Value.Country", land);
            }
        }
        if (customer != null && customer.hasValue("OwnSupplierNumber") &&
            ! customer.getValue("OwnSupplierNumber").isNull()) {

            unsereLieferantenNummer = customer.stringValue("OwnSupplierNumber");
        }
        if (customer != null && customer.hasValue("CustomerNumber") &&
            ! customer.getValue("CustomerNumber").isNull()) {

            kundenZusatzNummer = customer.stringValue("CustomerNumber");
        }
        //check if lines are empty -> don't write empty lines into template
        if (firmLine == null) {
            firmLine = " ";
        }
        if (nameLine == null) {
            nameLine = " ";
        }
        if (streetLine == null) {
            streetLine = " ";
        }
        if (cityLine == null) {
            cityLine = " ";
        }
        if (postalLine == null) {
            postalLine = " ";
        }
        //firmline: contains the information from the customer data card at the single fields CustomerA, CustomerB, CustomerC.
    //Sometimes this is more information that it should be in the final printout.
    template.replace(application.getCaption("MailMerge", "Customer"), new Value(firmLine));
    template.replace(application.getCaption("MailMerge", "Name"), new Value(nameLine));
    template.replace(application.getCaption("MailMerge", "Street"), new Value(streetLine));
    template.replace(application.getCaption("MailMerge", "PostalCode"), new Value(postalLine));
    template.replace(application.getCaption("MailMerge", "City"), new Value(cityLine));
    template.replace(application.getCaption("MailMerge", "TitleSupplement"), new Value(zusatzHerr));
    template.replace(application.getCaption("MailMerge", "CustomerNumber"), new Value(kundenZusatzNummer));
    template.replace(application.getCaption("MailMerge", "OwnSupplierNumber"), new Value(unsereLieferantenNummer));
    template.replace(application.getCaption("MailMerge", "Country"), new Value(land));
    template.replace(application.getCaption("MailMerge", "Department"), new Value(abteilung));
    template.replace(application.getCaption("MailMerge", "LineType"), new Value("normal"));
    template.replace(application.getCaption("MailMerge", "GroupedHourlyPrice"), new Value(0.0d));
  }

  /**
   * Write info line (bottom line) of offer document into template.
   * */
    protected void writeInfoLine(TemplateReplacer template, Document document){
    // Without an offer employee, the Employee, Phone, Email and EmployeeShortSign placeholders are
    // left untouched. The user, description and date placeholders are still written.
    Application application = document.getApplication();
    OfferHeader offerUtil = new OfferHeader(document);
    Document employee = offerUtil.getEmployee();
    if(employee != null){
      String name = "";
      // FirstName and Name are joined with no separator. Example: "A" and "B" give "AB".
      if(!employee.getValue("FirstName").isNull())
        name = employee.stringValue("FirstName");
      name = name + employee.stringValue("Name");
      template.replace(application.getCaption("MailMerge", "Employee"), new Value(name));
      String telefon = "";
      if(!employee.getValue("WorkPhone").isNull())
        telefon = employee.stringValue("WorkPhone");
      template.replace(application.getCaption("MailMerge", "Phone"), new Value(telefon));
      String email = "";
      if(!employee.getValue("Email").isNull())
        email = employee.stringValue("Email");
      template.replace(application.getCaption("MailMerge", "Email"), new Value(email));
      String mitarbeiterKuerzel = "";
      // The short-sign placeholder is replaced only when the employee document has a ShortSign
      // field. That field's value may be null, which writes "".
      if (employee.hasValue("ShortSign")) {
        if (! employee.getValue("ShortSign").isNull()) {
          mitarbeiterKuerzel = employee.stringValue("ShortSign");
        }
        template.replace(application.getCaption("MailMerge", "EmployeeShortSign"), new Value(mitarbeiterKuerzel));
      }
    }
    Projectile projectile = application.getComponentOfType(Projectile.class);
    // CurrentUser gets the user's Employee value. Without a user, or with no or null Employee, it
    // gets an empty string.
    Document user = projectile.getUser();
    String userName = "";
    if(user != null)
      if(user.hasValue("Employee"))
        if(!user.getValue("Employee").isNull())
          userName = user.stringValue("Employee");
    template.replace(application.getCaption("MailMerge", "CurrentUser"), new Value(userName));
    // writeData, which print runs after this method, replaces OfferDescription again with the
    // Description as a string.
    template.replace(application.getCaption("MailMerge", "OfferDescription"), document.getValue("Description"));
    // DateOffer uses the OfferDate as text. It falls back to the current date as a date-typed
    // value when OfferDate is missing or null.
    Value temp = document.hasValue("OfferDate") ? document.getValue("OfferDate") : null;
    if(temp != null && !temp.isNull())
      template.replace(application.getCaption("MailMerge", "DateOffer"), new Value(temp.stringValue()));
    else
      template.replace(application.getCaption("MailMerge", "DateOffer"), new Value(new DateTime(), Value.TYPE_DATE));
    template.replace(application.getCaption("MailMerge", "DateToday"), new Value(new DateTime().getDateString()));
    template.replace(application.getCaption("MailMerge", "YearToday"),
               new Value(new Value(new DateTime().get(Calendar.YEAR)).stringValue()));
  }

  /**
   * Write offer data into template.
   * */
  protected void writeData(TemplateReplacer template, Document document){
    // Writes the position rows and the offer totals. A second set of totals is written in an
    // alternative currency when an exchange rate exists. Then project, customer and offer key data
    // are written.
    Application application = document.getApplication();
    OfferHeader offerUtil = new OfferHeader(document);
    CollectionDocument allLines = offerUtil.getLines();
    String positionNumber;
    double singlePrice;
    double quant;
    String projektBezeichnung;
    String bezeichnung;
    String bemerk;
    double amountTotalPosition;
    double priceUnit;

    double sum;
    double total;
    // Currency setup. Amounts are printed in the project currency when the project has one that
    // differs from the default. Otherwise the default currency is used. The alternative currency
    // is then the default or the secondary currency respectively.
    double rate=0.0;
    int precision = 2;
    //variables for multi-currency support
    int printPrecision = 2;
    int printPrecision2 = 2;
    String printConstant = "";
    String symbol2;
    double projectCurrencyRate = 1.0;
    boolean setProjectCurrency = false;
    String symbol1 = "";
    Document offerProject = null;
    Currency projectCurrency = null;
    //project is set, get its currency
    if(document.hasValue("Project") && !document.getValue("Project").isNull()){
        // The project lookup only picks the currency. On an access or datastore error,
        // projectCurrency stays null and the default currency is used.
        try{
            offerProject = application.getDocument(document.documentLinkValue("Project"));
            if(offerProject != null)
              if(offerProject.hasValue("Currency") && !offerProject.getValue("Currency").isNull())
                projectCurrency = projectile.getCurrencyByLink(offerProject.documentLinkValue("Currency"));
        } catch (AccessException ex) {
            application.handleException(ex);
        } catch (DatastoreException ex) {
            application.handleException(ex);
        }
    }
    // setProjectCurrency becomes true only when a project currency exists and differs from the
    // default currency.
    if((projectCurrency != null) && (projectCurrency.equals(projectile.getDefaultCurrency())== false))
      setProjectCurrency=true;
    if(setProjectCurrency == false){
      printPrecision = projectile.getDefaultCurrency().getPrecision();
      printConstant = projectile.getDefaultCurrency().getPrintConstant();
      symbol1 = printConstant;

    }else{
      printPrecision = projectCurrency.getPrecision();
      printConstant = projectCurrency.getPrintConstant();
      symbol1 = printConstant;
    }
    // With a project currency, projectCurrencyRate converts 1.0 unit of the default currency into
    // the project currency at the current time. Example: a rate of 1.1 turns 100.00 into 110.00.
    // If no rate exists, the error is logged and the factor stays 1.0.
    MoneyExchange moneyExchange = projectile.getMoneyExchange();
    if(setProjectCurrency == false){
      printPrecision2 = projectile.getSecondaryCurrency().getPrecision();
      symbol2 = projectile.getSecondaryCurrency().getPrintConstant();
    }else{
      printPrecision2 = projectile.getDefaultCurrency().getPrecision();
      symbol2 = projectile.getDefaultCurrency().getPrintConstant();
      try {
        projectCurrencyRate = moneyExchange.convert(1.0, symbol2, printConstant, new DateTime());
      } catch (NoExchangeRateException ex) {
          application.log(ex);
      }
    }
    // The offer date, or now when none is set, is the date used for every alternative-currency
    // conversion below.
    DateTime date = null;
    Value temp = document.hasValue("OfferDate") ? document.getValue("OfferDate") : null;
    if(temp != null && !temp.isNull())
      date = temp.dateTimeValue();
    else
      date = new DateTime();
    /*read the net amount and the total amount*/
    sum = document.doubleValue("Amount");
    total = document.doubleValue("OfferTotal");

    template.replace(application.getCaption("MailMerge", "Currency"), new Value(symbol1));
    // Carriage return is the break used in notes and additional texts. writeAddress uses "\n" for
    // its firm line.
    String newLine = "\r";
     /*occupation, employee*/
    String names = "";
    String occupationPosition;
    String employeePosition;
    //Collect occupation employees
    Hashtable hash = new Hashtable();
    for(int lineIndex = 0; lineIndex < allLines.getDocumentCount(); lineIndex++) {
        Document line = allLines.getDocument(lineIndex);
        Document sourceDoc = null;
        try {
            // A line whose source is not found is skipped in this pass. An access error is handled
            // and also leaves the source null.
            sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
        } catch (DataNotFoundException ex) {
            //ignore
        } catch (AccessException ex) {
            application.handleException(ex);
        }
        if (sourceDoc != null) {
            if (sourceDoc.getType().equals("Job")) {
               String occupationName = null;
               if (! sourceDoc.getValue("Occupation").isNull()) {
                   occupationName = application.getCaption(sourceDoc.
                                                          documentLinkValue("Occupation"), false);
               }
               String employeeName = null;
               if (! sourceDoc.getValue("Employee").isNull()) {
                   employeeName = application.getCaption(sourceDoc.
                                                          documentLinkValue("Employee"), false);
               }
               // The table is keyed by the occupation caption.
               if (occupationName == null || employeeName == null) {
                   // Jobs without occupation or employee are not listed.
               } else if (! hash.containsKey(occupationName)) {
                   hash.put(occupationName, employeeName);
               } else {
                   String names2 = (String)hash.get(occupationName);
                   // Duplicates are detected by substring. An employee caption that already occurs
                   // inside the list, even as part of a longer caption, is not appended again.
                   if (names2.indexOf(employeeName) < 0) {
                       names2 += ", " + employeeName;
                   }
                   //put names with grouped occupation into hashtable
                   hash.put(occupationName,names2);
               }
            }//Job
       }
    }
    // With no offer lines, exactly one position row is written, with blanks and zeros in every
    // column.
    if(allLines.getDocumentCount() < 1){
    //this case only appears when there are no offer lines available
    template.replacePosition("Positionen", application.getCaption("MailMerge", "Position"), new Value(" ") );
    template.replacePosition("Positionen", application.getCaption("MailMerge", "DescriptionPosition"), new Value(" ") );
    template.replacePosition("Positionen", application.getCaption("MailMerge", "NumberPosition"), new Value(0.0d) );
    template.replacePosition("Positionen", application.getCaption("MailMerge", "Price/UnitPosition"), new Value(0.0d) );
    template.replacePosition("Positionen", application.getCaption("MailMerge", "TotalAmountPosition"), new Value(0.0d) );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "NotePosition"), new Value(" ") );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "AdditionalTextPosition"), new Value(" ") );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-Price/UnitPosition"), new Value(0.0d) );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-TotalAmountPosition"), new Value(0.0d) );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "Unit"), new Value(" ") );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "ProjectPosition"), new Value(" ") );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPosition"), new Value(" ") );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPrice"), new Value(0.0d) );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeePosition"), new Value(" ") );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeeNumber"), new Value(" ") );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "Names"), new Value(" ") );
    }
    // Second pass. For each line, one row of the "Positionen" block is filled column by column.
    // The running number is lineIndex + 1, formatted by StringUtils.writeDigits with precision 2.
    for(int lineIndex = 0; lineIndex < allLines.getDocumentCount(); lineIndex++) {
      positionNumber = "";
      positionNumber = StringUtils.writeDigits(lineIndex+1,precision);
      template.replacePosition("Positionen", application.getCaption("MailMerge", "Position"), new Value(positionNumber));
      Document line = allLines.getDocument(lineIndex);
      Document sourceDoc = null;
      try {
          sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
      } catch (DataNotFoundException ex) {
          //ignore
      } catch (AccessException ex) {
          application.handleException(ex);
      }
      // The unit price is the external amount divided by the hours. Example: 250.0 / 2.5 = 100.0.
      // Zero hours would divide to infinity or NaN, so the price is reset to 0.0.
      singlePrice = line.doubleValue("AmountExternal") / line.doubleValue("Hours");
      if(line.doubleValue("Hours") == 0.0)
        singlePrice = 0.0;
      Value.round(singlePrice, printPrecision);

      // Quantity defaults to 1.0 when Hours is missing or null. It is rounded to the print
      // precision.
      quant = 1.0;
      if(line.hasValue("Hours") && !line.getValue("Hours").isNull())
        quant = line.doubleValue("Hours");
      bezeichnung = "";
      //texts will be added only if textfield is not empty
      if(line.hasValue("Description") && !line.getValue("Description").isNull()){
        // Only "\n" is removed from the description, so its lines run together in one cell.
        bezeichnung = line.stringValue("Description");
        //remove line breaks from the description
        bezeichnung = StringUtils.change("\n","",bezeichnung);
      }
      template.replacePosition("Positionen", application.getCaption("MailMerge", "DescriptionPosition"), new Value(bezeichnung));
      quant = Value.round(quant, printPrecision);
      template.replacePosition("Positionen", application.getCaption("MailMerge", "NumberPosition"), new Value(quant));
      priceUnit = singlePrice;
      // Unit price and line total are multiplied by projectCurrencyRate and then rounded. Example:
      // 100.0 × 1.1 at precision 2 gives 110.0.
      priceUnit = Value.round(priceUnit * projectCurrencyRate, printPrecision);
      template.replacePosition("Positionen", application.getCaption("MailMerge", "Price/UnitPosition"), new Value(priceUnit));
      //compute the amount of current position
      amountTotalPosition = line.doubleValue("AmountExternal");
      amountTotalPosition = Value.round(amountTotalPosition * projectCurrencyRate, printPrecision);
      template.replacePosition("Positionen", application.getCaption("MailMerge", "TotalAmountPosition"), new Value(amountTotalPosition));
      bemerk = "";
      if(line.hasValue("Note") && !line.getValue("Note").isNull()){
            bemerk = line.stringValue("Note");
            // Line breaks in the note are turned into the carriage return chosen above.
            bemerk = StringUtils.change("\n", newLine, bemerk);
      }
      template.replacePosition("Positionen", application.getCaption("MailMerge", "NotePosition"), new Value(bemerk));
      //get additional information of line
      Document detail = line.getAdditionalInformation(false);
      String additionalText = "";
      if (detail != null) {
        for (int addIndex = 1; addIndex < 10; addIndex++) {
          if(detail.hasValue("Text0"+new Value(addIndex).stringValue()) &&
             ! detail.getValue("Text0"+new Value(addIndex).stringValue()).isNull()) {
            additionalText += detail.getValue("Text0"+new Value(addIndex).stringValue()).stringValue() + " " + newLine;
          }
        }
        //write Text10 if exists
        if (detail.hasValue("Text10") && ! detail.getValue("Text10").isNull()) {
          additionalText += detail.getValue("Text10").stringValue() + " " + newLine;
        }
      }
    template.replacePosition("Positionen", application.getCaption("MailMerge", "AdditionalTextPosition"), new Value(additionalText));
      //convert the amounts of the position into the alternative currency (only if exchange rate exists)
      double priceUnitAC=0.0;
      double amountTotalPositionAC=0.0;
      try {
          // The conversion goes from printConstant to symbol2 at the offer date. If no rate
          // exists, priceUnitAC and amountTotalPositionAC stay 0.0 and the AC columns print 0.
          priceUnitAC = setProjectCurrency ? singlePrice : moneyExchange.convert(singlePrice, printConstant, symbol2, date);
          amountTotalPositionAC = setProjectCurrency ? line.doubleValue("AmountExternal") : moneyExchange.convert(line.doubleValue("AmountExternal"), printConstant, symbol2, date);
      } catch (NoExchangeRateException ex) {
          application.log(ex);
      }
      priceUnitAC = Value.round(priceUnitAC, printPrecision);
      template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-Price/UnitPosition"), new Value(priceUnitAC));
      amountTotalPositionAC = Value.round(amountTotalPositionAC, printPrecision);
      template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-TotalAmountPosition"), new Value(amountTotalPositionAC));

      /*occupation, employee*/
      /*set default values */
      String gruppierung = "St.";
      projektBezeichnung = "";
      occupationPosition = "";
      employeePosition = application.getCaption("MailMerge", "No employee assigned");
      names = "";

      double occPrice = line.doubleValue("AmountExternal");

      DocumentLink employeeLink = null;

      if(sourceDoc != null){
       // Job lines use unit "h" and the captions of their project, occupation and employee. Names
       // come from the first pass.
       if(sourceDoc.getType().equals("Job") == true ){
             gruppierung = "h";
             //get project
             if(!sourceDoc.getValue("Project").isNull()){
                projektBezeichnung = application.getCaption(sourceDoc.documentLinkValue("Project"), false);
             }
             //get occupation
             if(!sourceDoc.getValue("Occupation").isNull()){
                 occupationPosition = application.getCaption(sourceDoc.documentLinkValue("Occupation"), false);
                 //get names from hashtable
                 String namesOfOccupationEmployees = null;
                 namesOfOccupationEmployees =
                 (String)hash.get(occupationPosition);
                 if (namesOfOccupationEmployees != null) {
                     names = namesOfOccupationEmployees;
                 }
                 Document occupationDoc = null;
                 try {
                     occupationDoc = application.getDocument(sourceDoc.getValue("Occupation").documentLinkValue());
                 } catch (DataNotFoundException ex) {
                     //ignore
                 } catch (AccessException ex) {
                     application.handleException(ex);
                 }
                 // The occupation's HourlyPrice replaces the default occupation price when the
                 // occupation can be loaded and the price is not null.
                 if (occupationDoc != null && ! occupationDoc.getValue("HourlyPrice").isNull()) {
                     occPrice = occupationDoc.doubleValue("HourlyPrice");
                 }
             }
             //get employee
             if(!sourceDoc.getValue("Employee").isNull()){
                 employeePosition = application.getCaption(sourceDoc.documentLinkValue("Employee"), false);
                 employeeLink = sourceDoc.documentLinkValue("Employee");
             }
        }else{
          // Only Item and Budget sources reach this branch. There are three modes: their own
          // project caption and line caption, their line caption in both columns, or a shared cost
          // caption, chosen by separateJobsAndCosts and groupCostDocuments.
          if(sourceDoc.getType().equals("Item") == true || sourceDoc.getType().equals("Budget") == true ){
             if (! this.separateJobsAndCosts) {
                 //Separate job and cost lines is not activated -> write original settings into template
                 if(sourceDoc.hasValue("Project") && ! sourceDoc.getValue("Project").isNull()){
                     projektBezeichnung = application.getCaption(sourceDoc.documentLinkValue("Project"), false);
                     //no occupation set, write remarks field with process caption
                     occupationPosition = application.getCaption(new DocumentLink(sourceDoc));
                 }
             } else {
                 //separation of costs and job hours is activated
                 //check if group cost documents is activated
                 if (! this.groupCostDocuments) {
                     //write each document into template
                     projektBezeichnung = application.getCaption(new DocumentLink(sourceDoc));
                     //set occupation caption to the caption of the line
                     occupationPosition = application.getCaption(new DocumentLink(sourceDoc));
                 } else {
                     //grouping is activated
                     //write grouping description
                     if (sourceDoc.getType().equals("Item")) {
                         //write "Item costs" in project and occupation position
                         projektBezeichnung = application.getCaption(
                                              "MailMerge", "Item costs");
                         occupationPosition = application.getCaption(
                                              "MailMerge", "Item costs");
                     }
                     if (sourceDoc.getType().equals("Budget")) {
                         projektBezeichnung = application.getCaption(
                                              "MailMerge", "Budget costs");
                         occupationPosition = application.getCaption(
                                              "MailMerge", "Budget costs");
                     }
                 }
             }//if:separation of costs and job division 
             // An employee on an Item or Budget source is shown and used for the employee number,
             // as it is for jobs.
             if (sourceDoc.hasValue("Employee") &&
                 ! sourceDoc.getValue("Employee").isNull()) {
                 employeePosition = application.getCaption(
                                    sourceDoc.documentLinkValue("Employee"), false);
                 employeeLink = sourceDoc.documentLinkValue("Employee");
             }
          }//if:item or budget
        }//if: job or cost
      }//sourceDoc != null
      template.replacePosition("Positionen", application.getCaption("MailMerge", "Unit"), new Value(gruppierung));
      template.replacePosition("Positionen", application.getCaption("MailMerge", "ProjectPosition"), new Value(projektBezeichnung));
      template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPosition"), new Value(occupationPosition));
      template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPrice"), new Value(occPrice));
      template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeePosition"), new Value(employeePosition));
      // The customer-specific employee number is looked up only when both an employee link and the
      // offer's customer exist. Otherwise a single space is written.
      String employeeNumber = " ";
      if (employeeLink != null) {
          Document customer = null;
          customer = offerUtil.getCustomer();
          if (customer != null) {
              employeeNumber = Employee.getCustomerEmployeeNumber(application, employeeLink,
                                                            new DocumentLink(customer));
          }
      }
      template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeeNumber"), new Value(employeeNumber));
      template.replacePosition("Positionen", application.getCaption("MailMerge", "Names"), new Value(names));
    }

    // The converted and rounded net also serves as the base for the VAT amount below.
    sum = Value.round(sum * projectCurrencyRate, printPrecision);
    template.replace(application.getCaption("MailMerge", "NetAmount"), new Value(sum));
    // The tax document's TaxAmount is written as VatPercent. If the fetch fails, the exception is
    // handled and 0.0 is written.
    DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
    Document taxDocument = null;
    try {
        taxDocument = application.getDocument(taxLink);
    } catch (AccessException ex) {
        application.handleException(ex);
    } catch (DataNotFoundException ex) {
        application.handleException(ex);
    }
    double tax = 0.0;
    if (taxDocument != null) {
        tax = taxDocument.doubleValue("TaxAmount");
    }
    template.replace(application.getCaption("MailMerge", "VatPercent"), new Value(tax));
    // The VAT amount is the converted, rounded total minus the converted net. Example: 119.00 -
    // 100.00 = 19.00. VatPercent above holds the rate from the tax document, not this amount.
    tax = Value.round(total * projectCurrencyRate, printPrecision) - sum;
    tax = Value.round(tax, printPrecision);
    template.replace(application.getCaption("MailMerge", "VatSurcharge"), new Value(tax));
    // total is converted and rounded the same way as inside the VAT computation, so net + VAT
    // equals this total.
    total = Value.round(total * projectCurrencyRate, printPrecision);
    template.replace(application.getCaption("MailMerge", "TotalAmount"), new Value(total));
    //get other currency values and rate
    boolean rateFound = true;
    try {
        sum = moneyExchange.convert(sum, printConstant, symbol2, date);
        tax = moneyExchange.convert(tax, printConstant, symbol2, date);
        total = moneyExchange.convert(total, printConstant, symbol2, date);
        rate = moneyExchange.convert(1.0, symbol2, printConstant, date);
    } catch (NoExchangeRateException ex) {
        // On a missing rate, "n/a" is written and the replace calls below are skipped.
        rateFound = false;
        template.replace(application.getCaption("MailMerge", "AlternativeCurrency"),
                                                          new Value(symbol2));
        template.replace(application.getCaption("MailMerge", "Rate"),
                                                          new Value("n/a"));
        template.replace(application.getCaption("MailMerge", "AC-NetAmount"),
                                                          new Value("n/a"));
        template.replace(application.getCaption("MailMerge", "AC-VatSurcharge"),
                                                          new Value("n/a"));
        template.replace(application.getCaption("MailMerge", "AC-TotalAmount"),
                                                          new Value("n/a"));
        application.log(ex);
    }

    // This code is reached only when a rate exists.
    if (rateFound) {
    // The rate is shown with six decimals. The alternative amounts use the alternative currency's
    // precision.
    Value v = new Value(rate);
    v.round(6);
    template.replace(application.getCaption("MailMerge", "AlternativeCurrency"),
                                                          new Value(symbol2));
    template.replace(application.getCaption("MailMerge", "Rate"),
                                                          new Value(v));
    sum = Value.round(sum, printPrecision2);
    template.replace(application.getCaption("MailMerge", "AC-NetAmount"),
                                                        new Value(sum));
    tax = Value.round(tax, printPrecision2);
    total = Value.round(total, printPrecision2);
    template.replace(application.getCaption("MailMerge", "AC-VatSurcharge"),
                                                        new Value(tax));
    template.replace(application.getCaption("MailMerge", "AC-TotalAmount"),
                                                        new Value(total));
    }
    // Project-related placeholders default to empty strings. ProjectBegin and ProjectEnd are
    // written with these empty values.
    String projektNummer = "";
    projektBezeichnung = "";
    String projektBeginn = "";
    String projektEnde = "";
    String kundenNummer = "";
    String auftragsNummer = "";
    String auftragsDatum = "";
    String bestellNummer = "";
    String kostenstelle = "";
    String managerName = "";
    String besteller = "";
    String costCenter = "";
    String kundenNummerEigen = "";
    /*get needed project documents*/
    temp = document.hasValue("Project") ? document.getValue("Project") : null;
    if(temp != null && !temp.isNull()){
      try {
          DocumentLink projectLink = temp.documentLinkValue();
          projectLink.setAccessControl(false);
          Document project = application.getDocument(projectLink);
          temp = project.hasValue("Customer") ? project.getValue("Customer") : null;
          if(temp != null && !temp.isNull()){
              DocumentLink customerLink = temp.documentLinkValue();
              customerLink.setAccessControl(false);
              Document customer = application.getDocument(customerLink);
              // ContactNumber feeds the ContactNumber placeholder, while CustomerNumber feeds
              // OwnCustomerNumber.
              temp = customer.hasValue("ContactNumber") ? customer.getValue("ContactNumber") : null;
              if(temp != null && !temp.isNull())
                kundenNummer = temp.stringValue();
              temp = customer.hasValue("CustomerNumber") ? customer.getValue("CustomerNumber") : null;
              if(temp != null && !temp.isNull())
                kundenNummerEigen = temp.stringValue();
          }
          projektNummer = project.stringValue("Project");
          projektBezeichnung = project.stringValue("Description");

          kostenstelle = project.stringValue("CostUnit");
          costCenter = project.stringValue("CostCenter");
          if(project.hasValue("OrderNumber") && project.hasValue("OrderNumber") && !project.getValue("OrderNumber").isNull())
            bestellNummer = project.stringValue("OrderNumber");
          // The order contact's first name, if set, a space and ContactName form the OrderContact
          // text. A failed fetch is handled and leaves it empty.
          if(project.hasValue("OrderContact") && !project.getValue("OrderContact").isNull()) {
              DocumentLink link = project.documentLinkValue("OrderContact");
              link.setAccessControl(false);
              Document contactDoc = null;
              try {
                  contactDoc = application.getDocument(link);
              } catch (DatastoreException ex) {
                  application.handleException(ex);
              } catch (AccessException ex) {
                  application.handleException(ex);
              }
              if (contactDoc != null) {
                 if (! contactDoc.getValue("ContactFirstName").isNull()) {
                   besteller = contactDoc.stringValue("ContactFirstName");
                 }
                 besteller += " "+contactDoc.stringValue("ContactName");
              }
          }
          //get commission number and commission date
          if(project.hasValue("CommissionNumber") &&
             !project.getValue("CommissionNumber").isNull()){
             auftragsNummer = project.stringValue("CommissionNumber");
          }
          if(project.hasValue("CommissionDate") &&
             !project.getValue("CommissionDate").isNull()){
             auftragsDatum = project.stringValue("CommissionDate");
          }
          //read the first project manager
          Project projectUtil = new Project(project);
          ValueList managers = projectUtil.getProjectManagers();
          if ( managers.size() > 0 )
          {
            DocumentLink managerLink =
                   managers.get(0).documentLinkValue();
              Document manager = null;
              managerLink.setAccessControl(false);
              try {
                  manager = application.getDocument(managerLink);
              } catch (AccessException e) {
                  //ignore
              } catch (DatastoreException e) {
                  application.handleException(e);
              }
              if(manager!=null )
            {
                if ( manager.hasValue("FirstName") && !manager.getValue(
                    "FirstName").isNull())
                    managerName = managerName + manager
                                                .stringValue("FirstName");
                if(manager.hasValue("Name") && !manager.getValue("Name").isNull())
                    managerName = managerName + " " + manager.stringValue("Name");
            }
        }
      } catch (AccessException ex) {
      } catch (DataNotFoundException ex) {
      }
    }
    template.replace(application.getCaption("MailMerge", "PurchaseNumber"), new Value(bestellNummer));
    template.replace(application.getCaption("MailMerge", "OrderContact"), new Value(besteller));
    template.replace(application.getCaption("MailMerge", "CommissionNumber"), new Value(auftragsNummer));
    template.replace(application.getCaption("MailMerge", "CommissionDate"), new Value(auftragsDatum));
    template.replace(application.getCaption("MailMerge", "ManagerName"), new Value(managerName));
    //get the primary key from offer document
    String angebotsNummer = "";
    // OfferDescription is written again here from Description as a string. OfferNumber gets the
    // offer's "Offer" value.
    angebotsNummer = document.stringValue("Description");
    String angebotsSchluessel = "";
    angebotsSchluessel = document.stringValue("Offer");
    //replace the text with the numbers
    template.replace(application.getCaption("MailMerge", "ProjectNumber"), new Value(projektNummer));
    template.replace(application.getCaption("MailMerge", "ProjectDescription"), new Value(projektBezeichnung));
    template.replace(application.getCaption("MailMerge", "OfferDescription"), new Value(angebotsNummer));
    template.replace(application.getCaption("MailMerge", "OfferNumber"), new Value(angebotsSchluessel));
    template.replace(application.getCaption("MailMerge", "ContactNumber"), new Value(kundenNummer));
    template.replace(application.getCaption("MailMerge", "OwnCustomerNumber"), new Value(kundenNummerEigen));
    template.replace(application.getCaption("MailMerge", "CostCentre"), new Value(costCenter));
    template.replace(application.getCaption("MailMerge", "CostUnit"), new Value(kostenstelle));
    template.replace(application.getCaption("MailMerge", "ProjectBegin"), new Value(projektBeginn));
    template.replace(application.getCaption("MailMerge", "ProjectEnd"), new Value(projektEnde));
    /* valid-until date of the offer */
    String gueltigBis = "";
    // ValidUntil stays empty unless the offer has a ValidUntilDate that is not null.
    if(document.hasValue("ValidUntilDate") && !document.getValue("ValidUntilDate").isNull())
    {
        gueltigBis = document.stringValue("ValidUntilDate");
    }
    template.replace(application.getCaption("MailMerge", "ValidUntil"), new Value(gueltigBis));
  }
}
