/*
 * Builds a spreadsheet chart of included offers and billed invoices, grouped by project category,
 * customer, project number and project description. evaluate(Document, ChartResult) loads offer
 * and invoice headers through a ChartInputDataFilter, or through a full query when the filter
 * yields none, and keeps only included offers and billed invoices. It then merges them through
 * classifyOffers and classifyInvoices into the nested categoryMap. The two classify methods also
 * fill shared caches for project budgets, project managers and customer captions.
 * evaluate(SpreadSheet) reads all of these while writing one row block per category, with
 * subtotals and a grand total. Columns are added first and headers generated last, and the maps
 * keep their contents between calls.
 */
package de.norvovex.charts.orderCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.html.Text;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.util.DoubleFormat;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * chart class for the main page of the order chart
 * shows offers and invoices (revenue) for each category, 
 * grouped by customer and project
 * 
 */
public class OrderChart_ProjectCategory extends AbstractProjectileChart {

    /**
     * Four-level nesting of sorted TreeMaps: category name, then customer caption, then project
     * number, then project description, ending in a Value[3] of {included offer amount, billed
     * invoice amount, open offer amount}. Offers write slots 0 and 2 and invoices write slot 1, so
     * one leaf can combine both.
     */
    protected TreeMap categoryMap;
    /**
     * Maps a project number to the project's Budget Value, keeping the first one seen;
     * evaluate(SpreadSheet) substitutes it for an offer amount that is zero or negative.
     */
    protected Hashtable projectFixedPrices;
    /**
     * Maps a project number to the manager display name and is filled only by classifyOffers, so a
     * project reached only through invoices has no entry here.
     */
    protected Hashtable projectManager;
    /**
     * Caches customer captions keyed by the customer DocumentLink; only classifyOffers reads and
     * fills it.
     */
    protected Hashtable customerNames;

    /**
     * Leaves all four maps null, so evaluate and the classify methods need an instance built with
     * the Application constructor.
     */
    public OrderChart_ProjectCategory() {
    }

    /**
     * Passes the chart name to the base class and creates the empty maps. Nothing clears them
     * afterwards, so evaluating the same instance twice adds the second run's amounts to the
     * first.
     */
    public OrderChart_ProjectCategory(Application application) {
        super(application, "OrderChart_ProjectCategory");
        categoryMap = new TreeMap();
        projectFixedPrices = new Hashtable();
        projectManager = new Hashtable();
        customerNames = new Hashtable();
    }

    /**
     * Declares the eight columns of the "default" worksheet at x positions 0 to 7. The column
     * names are the keys that evaluate(SpreadSheet) passes to setFieldValue, so a name changed
     * here must change there as well.
     */
    protected void addColumns() {

        String section = "default";
        int x = 0;

        addColumn(section, x++, "Topic", new TemplateBasedValueFormat());
        addColumn(section, x++, "CustomerOffer", new TemplateBasedValueFormat());
        addColumn(section, x++, "ProjectLeaders", new TemplateBasedValueFormat());
        addColumn(section, x++, "Description", new TemplateBasedValueFormat());
        addColumn(section, x++, "OfferAmount", new DoubleFormat());
        addColumn(section, x++, "Revenue", new DoubleFormat());
        addColumn(section, x++, "Active Difference", new DoubleFormat());
        addColumn(section, x++, "Open Offers", new TemplateBasedValueFormat());
    }

    /**
     * Runs the whole chart in a fixed order. Columns must exist before any cell is written, both
     * classify passes must finish before evaluate(SpreadSheet) walks categoryMap, and column
     * headers are generated after the data rows. Returns true whenever it completes; document read
     * failures go to application.handleException, and the affected document is skipped.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        addColumns();

        // The filter takes its settings from the OrderChartRevenue.xml config and returns, for the
        // request parameters, source collections looked up below by the names OfferHeader and
        // InvoiceHeader.
        ChartInputDataFilter filter = new ChartInputDataFilter(application, new OrderChartFilter(application), application.fullname("./config/charts/OrderChartRevenue.xml"));
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);

        SpreadSheet s = spreadSheet;
        s.setWorksheetProperty("BORDER", "1");

        CollectionDocument offers = data.get("OfferHeader");
        // When the filter supplies no OfferHeader collection, every OfferHeader document is
        // queried instead, so the chart then covers all offers regardless of the filter
        // parameters.
        if (offers == null) {
            Query q = new Query();
            q.setDocumentType("OfferHeader");
            offers = application.performQuery(q);
        }

        // Only offers whose OfferStatus matches "Offer Included" are classified; all other offers
        // never reach categoryMap.
        Query included = new Query();
        included.addQueryExpression(new QueryExpression("OfferStatus", (byte) 0, "Offer Included"));
        offers = offers.filterDocuments(included);
        classifyOffers(offers);

        CollectionDocument invoices = data.get("InvoiceHeader");
        // Same fallback as for offers: without a filtered InvoiceHeader collection, every
        // InvoiceHeader document is queried.
        if (invoices == null) {
            Query q = new Query();
            q.setDocumentType("InvoiceHeader");
            invoices = application.performQuery(q);
        }

        // Only invoices in the BILLED status count as revenue.
        included = new Query();
        included.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, InvoiceStatus.BILLED.toString()));
        invoices = invoices.filterDocuments(included);
        classifyInvoices(invoices);

        evaluate(s);
        generateColumnHeaders();
        return true;
    }

    /**
     * Renders a bold title, a spacer, the "default" worksheet and the parameter summary; the
     * worksheet shows whatever evaluate left in the spreadsheet.
     */
    public void format(DocumentWriter output) {
        Text title = new Text(getTitle());
        title.setBold(true);
        output.add(title);
        output.add(new DocumentWriter.Space());
        ChartUtils.addWorksheet(this, output, null, "default");
        ChartUtils.addDefaultParameterInfo(this, output);
    }

    /**
     * Writes categoryMap into the worksheet below any existing rows, walking the sorted keys
     * depth-first. Each category gets a Topic heading row, each customer a CustomerOffer row, each
     * project a ProjectLeaders row, and each description a Description row followed by one amounts
     * row. Example with one category, customer, project and description and s.getMaxY() of 0:
     * category at 1, customer 2, manager 3, description 4, amounts 5, blank 6, subtotal 7, blank
     * 8, grand total 9.
     */
    protected void evaluate(SpreadSheet s) {
        int row = s.getMaxY() + 1;
        Cell cell;
        // Grand totals across every category; the sums declared inside the category loop restart
        // at zero for each category.
        double totalOfferSum = 0;
        double totalInvoiceSum = 0;
        double totalOpenOfferSum = 0;
        Iterator iteratorCat = categoryMap.keySet().iterator();

        while (iteratorCat.hasNext()) {
            String categoryName = (String) iteratorCat.next();
            TreeMap customersMap = (TreeMap) categoryMap.get(categoryName);
            cell = new Cell(categoryName);
            cell.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Topic", row, cell);
            row = row + 1;

            double offerSum = 0;
            double invoiceSum = 0;
            double diffSum = 0;
            double openOfferSum = 0;

            Iterator iteratorCust = customersMap.keySet().iterator();
            while (iteratorCust.hasNext()) {
                String customerName = (String) iteratorCust.next();
                TreeMap projectsMap = (TreeMap) customersMap.get(customerName);
                cell = new Cell(customerName);
                cell.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("CustomerOffer", row, cell);
                row = row + 1;

                Iterator iteratorPro = projectsMap.keySet().iterator();
                while (iteratorPro.hasNext()) {
                    String projectNumber = (String) iteratorPro.next();
                    // A project without a cached manager, such as one known only from invoices or
                    // one with an empty ProjectManagers list, gets a single-space cell.
                    String managerName = " ";
                    if (projectManager.containsKey(projectNumber)) {
                        managerName = (String) projectManager.get(projectNumber);
                    }
                    cell = new Cell(managerName);
                    cell.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("ProjectLeaders", row, cell);
                    row = row + 1;

                    // Descriptions of one project come out in sorted order, each with its own
                    // amounts row.
                    TreeMap offersMap = (TreeMap) projectsMap.get(projectNumber);
                    Iterator iteratorOffer = offersMap.keySet().iterator();
                    while (iteratorOffer.hasNext()) {
                        String projectDescription = (String) iteratorOffer.next();
                        cell = new Cell(projectDescription);
                        cell.setProperty("FONT.STYLE", "BOLD");
                        setFieldValue("Description", row, cell);
                        row = row + 1;

                        // Slot 0 is the included offer amount, slot 1 the billed invoice amount
                        // and slot 2 the open offer amount, as stored by the classify methods.
                        Value array[] = (Value[]) offersMap.get(projectDescription);
                        double offerAmount = array[0].doubleValue();
                        // A zero or negative offer amount falls back to the project's cached
                        // Budget when there is one. Example: offer 0, revenue 1200 and budget 5000
                        // give OfferAmount 5000 and Active Difference 3800, and the 5000 also
                        // enters both offer sums.
                        if (offerAmount <= 0 && projectFixedPrices.containsKey(projectNumber)) {
                            offerAmount = ((Value)projectFixedPrices.get(projectNumber)).doubleValue();
                        }
                        cell = new Cell(offerAmount);
                        cell.setProperty("ALIGN", "RIGHT");
                        cell.setProperty("FONT.STYLE", "BOLD");
                        cell.setProperty("PRECISION", "2");
                        setFieldValue("OfferAmount", row, cell);
                        offerSum += offerAmount;
                        totalOfferSum += offerAmount;

                        double invoiceAmount = array[1].doubleValue();
                        cell = new Cell(invoiceAmount);
                        cell.setProperty("ALIGN", "RIGHT");
                        cell.setProperty("FONT.STYLE", "BOLD");
                        cell.setProperty("PRECISION", "2");
                        setFieldValue("Revenue", row, cell);
                        invoiceSum += array[1].doubleValue();
                        totalInvoiceSum += array[1].doubleValue();

                        // The difference uses the offer amount after any budget substitution, so
                        // it can be nonzero even when the project has no included offer.
                        double diffAmount = offerAmount - invoiceAmount;
                        cell = new Cell(diffAmount);
                        cell.setProperty("ALIGN", "RIGHT");
                        cell.setProperty("FONT.STYLE", "BOLD");
                        cell.setProperty("PRECISION", "2");
                        setFieldValue("Active Difference", row, cell);
                        diffSum += diffAmount;

                        // Open amounts come from offers on PASSIVE or ADVANCE projects; they are
                        // summed separately and never enter the difference.
                        double openOfferAmount = array[2].doubleValue();
                        cell = new Cell(openOfferAmount);
                        cell.setProperty("ALIGN", "RIGHT");
                        cell.setProperty("FONT.STYLE", "BOLD");
                        cell.setProperty("PRECISION", "2");
                        setFieldValue("Open Offers", row, cell);
                        openOfferSum += openOfferAmount;
                        totalOpenOfferSum += openOfferAmount;
                        row = row + 1;
                   }
                    // Leaves an empty row after each project's descriptions.
                    row = row + 1;
                }
            }
            // Category subtotal row. Its difference is offerSum minus invoiceSum, which equals the
            // sum of that category's per-row differences.
            cell = new Cell(application.getCaption("Chart", "Result") + " " + categoryName);
            cell.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Topic", row, cell);
            cell = new Cell(offerSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("OfferAmount", row, cell);
            cell = new Cell(invoiceSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("Revenue", row, cell);
            cell = new Cell(offerSum - invoiceSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("Active Difference", row, cell);
            cell = new Cell(openOfferSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("Open Offers", row, cell);
            // The first increment moves past the subtotal row, and the second leaves a blank row
            // before the next category or the grand total.
            row = row + 1;
            row = row + 1;
        }
        // Grand total row over every category, placed on the row left free after the last
        // category. With an empty categoryMap it lands on the first free row and shows zeros.
        cell = new Cell(application.getCaption("Chart", "TotalResult"));
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Topic", row, cell);
        cell = new Cell(totalOfferSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("OfferAmount", row, cell);
        cell = new Cell(totalInvoiceSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("Revenue", row, cell);
        cell = new Cell(totalOfferSum - totalInvoiceSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("Active Difference", row, cell);
        cell = new Cell(totalOpenOfferSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("Open Offers", row, cell);
    }

    /**
     * Turns each offer into a category/customer/project/description leaf. Each offer is read with
     * access control switched off; an AccessException or DataNotFoundException goes to
     * application.handleException, and that offer is skipped. The linked project supplies the
     * number, manager, description, customer, activity state, category and budget used as keys and
     * values.
     */
    protected void classifyOffers(CollectionDocument offers) {
        for (int i = 0; i < offers.getDocumentCount(); i++) {
            Document offerDoc = null;
            DocumentLink link = offers.getDocumentLink(i);
            link.setAccessControl(false);
            try {

                offerDoc = application.getDocument(link);

            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }

            if (offerDoc != null) {
                Document projectDoc = null;
                try {
                    // If an offer has no Project link or its project cannot be read, projectDoc
                    // stays null. customerName and projectNumber then stay null, and the offer is
                    // dropped at the check further down.
                    if (!offerDoc.getValue("Project").isNull()) {
                        projectDoc = application.getDocument(offerDoc.documentLinkValue("Project"));
                    }
                } catch (AccessException ex) {
                    application.handleException(ex);
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                }
                double offerAmount = 0;
                double offerAmountOpen = 0;
                // Default category caption, used only when the project has no Category value.
                String categoryName = application.getCaption("Application", "no category");
                String customerName = null;
                String projectNumber = null;
                // A project without a Description is stored under the empty string, so all such
                // offers of one project share a single leaf.
                String projectDescription = "";
                String projectState = "";
                String managerName = "";

                if (projectDoc != null) {
                    projectNumber = projectDoc.stringValue("Project");
                    // The manager is resolved once per project number. The first ProjectManagers
                    // entry is loaded and formatted as first name, a space, then last name. If the
                    // manager document cannot be read, the empty string is cached, so later offers
                    // of the same project do not retry.
                    if (!projectManager.containsKey(projectNumber)) {
                        ValueList managers = projectDoc.collectionValue("ProjectManagers");
                        // With an empty ProjectManagers list nothing is cached, so the lookup
                        // repeats for the next offer of the same project.
                        if (managers.size() > 0) {
                            DocumentLink managerLink = managers.get(0).documentLinkValue();
                            managerLink.setAccessControl(false);
                            Document managerDoc = null;
                            try {
                                    managerDoc = application.getDocument(managerLink);
                            } catch (AccessException ex) {
                                    application.handleException(ex);
                            } catch (DataNotFoundException ex) {
                                    application.handleException(ex);
                            }
                            if (managerDoc != null) {
                                if (!managerDoc.getValue("FirstName").isNull()) {
                                    managerName = managerName + managerDoc.stringValue("FirstName") + " ";
                                }
                                if (!managerDoc.getValue("Name").isNull()) {
                                    managerName = managerName + managerDoc.stringValue("Name");
                                }
                            }
                            if (!projectManager.containsKey(projectNumber)) {
                                projectManager.put(projectNumber, managerName);
                            }
                        }
                    }
                    if (!projectDoc.getValue("Description").isNull()) {
                        projectDescription = projectDoc.stringValue("Description");
                    }
                    // Customer captions are looked up once per customer link, and later offers for
                    // the same customer reuse the first caption.
                    if (!projectDoc.getValue("Customer").isNull()) {
                        DocumentLink custLink = projectDoc.documentLinkValue("Customer");
                        if (!customerNames.containsKey(custLink)) {
                            customerName = application.getCaption(custLink, false);
                            customerNames.put(custLink, customerName);
                        }
                        else {
                            customerName = (String)customerNames.get(custLink);
                            if (customerName == null) {
                                customerName = application.getCaption(custLink, false);
                                customerNames.put(custLink, customerName);
                            }
                        }
                    }
                    if (!projectDoc.getValue("Active").isNull()) {
                        projectState = projectDoc.stringValue("Active");
                    }
                    if (!projectDoc.getValue("Category").isNull()) {
                        categoryName = projectDoc.stringValue("Category");
                    }
                }

                // The project's Active value decides where the Amount counts. PASSIVE or ADVANCE
                // sends it to the open slot; any other value sends it to the offer slot, including
                // the empty default when the project is missing or has no Active value. Example:
                // Amount 800 on a PASSIVE project contributes {0, 0, 800}.
                if (projectState.equals(ProjectActivity.PASSIVE.toString()) || projectState.equals(ProjectActivity.ADVANCE.toString())) {
                    offerAmountOpen = offerDoc.doubleValue("Amount");
                }
                else {
                    offerAmount = offerDoc.doubleValue("Amount");
                }

                // Offers are recorded only when both a customer caption and a project number
                // exist. The project's Budget is cached the first time the project appears with a
                // non-null Budget.
                if (customerName != null && projectNumber != null) {
                    if (!projectFixedPrices.containsKey(projectNumber) && !projectDoc.getValue("Budget").isNull()) {
                        projectFixedPrices.put(projectNumber, projectDoc.getValue("Budget"));
                    }
                    // Creates whichever levels are missing down to the description leaf. A new
                    // leaf starts with this offer's offer and open amounts and a revenue of 0.
                    if (!categoryMap.containsKey(categoryName)) {

                        //########## put new entry for category ##########
                        
                        TreeMap offersMap = new TreeMap();
                        Value array[] = new Value[3];
                        array[0] = new Value(offerAmount);
                        array[1] = new Value(0.0);
                        array[2] = new Value(offerAmountOpen);
                        offersMap.put(projectDescription, array);
                        TreeMap projectsMap = new TreeMap();
                        projectsMap.put(projectNumber, offersMap);
                        TreeMap customersMap = new TreeMap();
                        customersMap.put(customerName, projectsMap);
                        categoryMap.put(categoryName, customersMap);
                    }
                    else {
                        TreeMap customersMap = (TreeMap) categoryMap.get(categoryName);
                        if (!customersMap.containsKey(customerName)) {

                            //########## put new entry for customer ##########
                            
                            TreeMap offersMap = new TreeMap();
                            Value array[] = new Value[3];
                            array[0] = new Value(offerAmount);
                            array[1] = new Value(0.0);
                            array[2] = new Value(offerAmountOpen);
                            offersMap.put(projectDescription, array);
                            TreeMap projectsMap = new TreeMap();
                            projectsMap.put(projectNumber, offersMap);
                            customersMap.put(customerName, projectsMap);
                        }
                    else {
                            TreeMap projectsMap = (TreeMap) customersMap.get(customerName);
                            if (!projectsMap.containsKey(projectNumber)) {

                                //########## put new entry for project ##########
                                
                                TreeMap offersMap = new TreeMap();
                                Value array[] = new Value[3];
                                array[0] = new Value(offerAmount);
                                array[1] = new Value(0.0);
                                array[2] = new Value(offerAmountOpen);
                                offersMap.put(projectDescription, array);
                                projectsMap.put(projectNumber, offersMap);
                            }
                    else {
                                TreeMap offersMap = (TreeMap) projectsMap.get(projectNumber);
                                if (!offersMap.containsKey(projectDescription)) {

                                    //########## put new entry for offer ##########

                                    Value array[] = new Value[3];
                                    array[0] = new Value(offerAmount);
                                    array[1] = new Value(0.0);
                                    array[2] = new Value(offerAmountOpen);
                                    offersMap.put(projectDescription, array);
                                }
                    else {

                                    //########## update total offer amounts in offer map ##########
                                    
                                    Value array[] = (Value[]) offersMap.get(projectDescription);
                                    // An existing leaf accumulates: two included offers of 1000
                                    // and 500 on an active project with the same description give
                                    // slot 0 = 1500. Slot 1 is left untouched here.
                                    double sum = array[0].doubleValue();
                                    sum += offerAmount;
                                    array[0] = new Value(sum);
                                    sum = array[2].doubleValue();
                                    sum += offerAmountOpen;
                                    array[2] = new Value(sum);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges billed invoices into the same tree as classifyOffers, adding InvoiceAmount to slot 1
     * of the leaf; new leaves get 0 offer and open amounts. Unlike classifyOffers, it neither uses
     * the customerNames cache nor resolves managers, and it ignores the project's Active state.
     * Read failures go to application.handleException, and the invoice is skipped.
     */
    protected void classifyInvoices(CollectionDocument invoices) {
        for (int i = 0; i < invoices.getDocumentCount(); i++) {
            Document invoiceDoc = null;
            DocumentLink link = invoices.getDocumentLink(i);
            link.setAccessControl(false);
            try {
                
                invoiceDoc = application.getDocument(link);
                
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
            
            if (invoiceDoc != null) {
                Document projectDoc = null;
                try {
                    // An invoice without a readable project keeps customerName and projectNumber
                    // null, is dropped below, and appears in no total.
                    if (!invoiceDoc.getValue("Project").isNull()) {
                        projectDoc = application.getDocument(invoiceDoc.documentLinkValue("Project"));
                    }
                } catch (AccessException ex) {
                    application.handleException(ex);
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                }
                
                double invoiceAmount = 0;
                String categoryName = application.getCaption("Application", "no category");
                String customerName = null;
                String projectNumber = null;
                String projectDescription = "";

                if (projectDoc != null) {
                    projectNumber = projectDoc.stringValue("Project");
                    if (!projectDoc.getValue("Description").isNull()) {
                        projectDescription = projectDoc.stringValue("Description");
                    }
                    if (!projectDoc.getValue("Customer").isNull()) {
                        customerName = application.getCaption(projectDoc.documentLinkValue("Customer"), false);
                    }
                    if (!projectDoc.getValue("Category").isNull()) {
                        categoryName = projectDoc.stringValue("Category");
                    }
                }
                
                // InvoiceAmount is read even for invoices that are dropped later; only invoices
                // passing the customer and project check are merged.
                invoiceAmount = invoiceDoc.doubleValue("InvoiceAmount");
                
                // The Budget cache is shared with classifyOffers, so a project seen only through
                // invoices still gets its budget as the offer-amount fallback in
                // evaluate(SpreadSheet).
                if (customerName != null && projectNumber != null) {
                    if (!projectFixedPrices.containsKey(projectNumber) && !projectDoc.getValue("Budget").isNull()) {
                        projectFixedPrices.put(projectNumber, projectDoc.getValue("Budget"));
                    }
                    // Missing category, customer, project or description levels are created on the
                    // way down, so an invoice for a project with no included offer still yields
                    // its own leaf with a zero offer amount.
                    if (!categoryMap.containsKey(categoryName)) {

                        //########## put new entry for category ##########
                        
                        TreeMap invoicesMap = new TreeMap();
                        Value array[] = new Value[3];
                        array[0] = new Value(0.0);
                        array[1] = new Value(invoiceAmount);
                        array[2] = new Value(0.0);
                        invoicesMap.put(projectDescription, array);
                        TreeMap projectsMap = new TreeMap();
                        projectsMap.put(projectNumber, invoicesMap);
                        TreeMap customersMap = new TreeMap();
                        customersMap.put(customerName, projectsMap);
                        categoryMap.put(categoryName, customersMap);
                    }
                    else {
                        TreeMap customersMap = (TreeMap) categoryMap.get(categoryName);
                        if (!customersMap.containsKey(customerName)) {

                            //########## put new entry for customer ##########
                            
                            TreeMap invoicesMap = new TreeMap();
                            Value array[] = new Value[3];
                            array[0] = new Value(0.0);
                            array[1] = new Value(invoiceAmount);
                            array[2] = new Value(0.0);
                            invoicesMap.put(projectDescription, array);
                            TreeMap projectsMap = new TreeMap();
                            projectsMap.put(projectNumber, invoicesMap);
                            customersMap.put(customerName, projectsMap);
                        }
                        else {
                            TreeMap projectsMap = (TreeMap) customersMap.get(customerName);
                            if (!projectsMap.containsKey(projectNumber)) {

                                //########## put new entry for project ##########
                                
                                TreeMap invoicesMap = new TreeMap();
                                Value array[] = new Value[3];
                                array[0] = new Value(0.0);
                                array[1] = new Value(invoiceAmount);
                                array[2] = new Value(0.0);
                                invoicesMap.put(projectDescription, array);
                                projectsMap.put(projectNumber, invoicesMap);
                            }
                            else {
                                TreeMap invoicesMap = (TreeMap) projectsMap.get(projectNumber);
                                if (!invoicesMap.containsKey(projectDescription)) {

                                    //########## put new entry for invoice ##########

                                    Value array[] = new Value[3];
                                    array[0] = new Value(0.0);
                                    array[1] = new Value(invoiceAmount);
                                    array[2] = new Value(0.0);
                                    invoicesMap.put(projectDescription, array);
                                }
                                else {

                                    //########## update total invoice amount in invoice map ##########
                                    
                                    Value array[] = (Value[]) invoicesMap.get(projectDescription);
                                    // Repeated invoices for the same leaf add up: invoices of 300
                                    // and 700 give slot 1 = 1000, while slots 0 and 2 keep their
                                    // offer values.
                                    double sum = array[1].doubleValue();
                                    sum += invoiceAmount;
                                    array[1] = new Value(sum);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers this class in ChartRegistry under the keys "OrderChart" and "CategoryChart".
     */
    @Override
    public void registerChart() {
        ChartRegistry.registerChart("OrderChart", "CategoryChart", getClass());
    }
}
