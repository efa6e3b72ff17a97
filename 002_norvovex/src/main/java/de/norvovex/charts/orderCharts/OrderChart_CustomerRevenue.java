/*
 * Builds a per-customer revenue sheet from offers and invoices. evaluate(Document, ChartResult)
 * gets the offers and invoices, keeping only offers with status "Offer Included" and BILLED
 * invoices. classifyOffers and then classifyInvoices merge these into one nested sorted map:
 * customer name to project number to project description to a six-slot Value array. The same pass
 * fills lookup maps for project managers, project budgets and customer captions.
 * evaluate(SpreadSheet, ...) then walks the nested map in key order and writes detail rows, a
 * subtotal row per customer and a final total row.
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
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class OrderChart_CustomerRevenue extends AbstractProjectileChart {

  /**
   * True only when the OfferHeader template has a Probability value. It decides whether addColumns
   * adds the ProbableOfferAmount column and whether classifyOffers computes probable amounts; the
   * no-argument constructor leaves it false.
   */
  private boolean hasProbability;

  public OrderChart_CustomerRevenue() {
  }

  /**
   * Registers the chart name with the base class, then checks the OfferHeader template once so
   * every later evaluation uses the same column layout.
   */
  public OrderChart_CustomerRevenue(Application application) {
    super(application, "OrderChart_CustomerRevenue");
    hasProbability = application.getTemplate("OfferHeader").hasValue("Probability");
  }

  /**
   * Column positions are handed out in order by x++, so the optional probability column shifts
   * every later column. With hasProbability true, Revenue is column 7 and Open Offers column 9;
   * without it they are 6 and 8.
   */
  protected void addColumns() {
    DurationFormat durationFormat = application.getComponentOfType(DurationFormat.class);

    int x = 0;
    addColumn("default", x++, "CustomerOffer", new TemplateBasedValueFormat());
    addColumn("default", x++, "ProjectLeaders", new TemplateBasedValueFormat());
    addColumn("default", x++, "Description", new TemplateBasedValueFormat());
    addColumn("default", x++, "Planned End", new TemplateBasedValueFormat());
    addColumn("default", x++, "Project Hours", durationFormat);
    addColumn("default", x++, "OfferAmount", new DoubleFormat());
    if (hasProbability)
      addColumn("default", x++, "ProbableOfferAmount", new DoubleFormat());
    addColumn("default", x++, "Revenue", new DoubleFormat());
    addColumn("default", x++, "Active Difference", new DoubleFormat());
    addColumn("default", x++, "Open Offers", new TemplateBasedValueFormat());
  }

  /**
   * Runs the whole chart: define columns, load and filter documents, classify offers, then
   * invoices, write rows and finally the headers. The four maps are created here and shared by all
   * three helper calls. It returns true in every case.
   */
  public boolean evaluate(Document parameters, ChartResult result) {    
    SortedMap customersMap = new TreeMap();
    Map projectFixedPrices = new HashMap();
    Map projectManager = new HashMap();
    Map customerNames = new HashMap();

    // Defines the named columns that every later setFieldValue call writes into, so it has to run
    // before any row is written.
    addColumns(); // generate structure of output columns

    ChartInputDataFilter filter = new ChartInputDataFilter(application,
        new OrderChartFilter(application), application
            .fullname("./config/charts/OrderChartRevenue.xml"));

    // Source data comes from OrderChartFilter and the OrderChartRevenue.xml configuration, keyed
    // by document type name.
    Map data = filter.getSourceData(parameters);

    SpreadSheet s = spreadSheet;
    s.setWorksheetProperty("BORDER", "1");

    CollectionDocument offers = (CollectionDocument) data.get("OfferHeader");
    // If the filter returned no OfferHeader entry, the code queries every OfferHeader document
    // instead, so the chart then covers all offers.
    if (offers == null) {
      Query q = new Query();
      q.setDocumentType("OfferHeader");
      offers = application.performQuery(q);
    }

    // Only offers whose OfferStatus equals "Offer Included" reach classifyOffers; offers with any
    // other status are left out of the sheet.
    Query included = new Query();
    included.add(Query.exp("OfferStatus", "=",
        new Value("Offer Included")));

    CollectionDocument includedOffers = offers
        .filterDocuments(included);

    // Offers are classified first because only this pass fills projectManager and the customer
    // caption cache.
    classifyOffers(includedOffers, customersMap, projectManager,
        projectFixedPrices, customerNames);

    CollectionDocument invoices = (CollectionDocument) data.get("InvoiceHeader");
    // Same fallback as for offers: no InvoiceHeader entry in the filtered data means all
    // InvoiceHeader documents are queried.
    if (invoices == null) {
      Query q = new Query();
      q.setDocumentType("InvoiceHeader");
      invoices = application.performQuery(q);
    }

    // The query variable is reused, now matching only invoices whose InvoiceStatus is the BILLED
    // constant's string form.
    included = new Query();
    included.add(Query.exp("InvoiceStatus", "=",
        new Value(InvoiceStatus.BILLED.toString())));

    CollectionDocument includedInvoices = invoices
        .filterDocuments(included);
    // Invoices merge into the same nested map. An invoice for a customer, project and description
    // already created by an offer adds to that entry's invoice slot instead of making a new row.
    classifyInvoices(includedInvoices, customersMap, projectManager,
        projectFixedPrices, customerNames);

    // write output result

    evaluate(s, customersMap, projectManager, projectFixedPrices, customerNames);

    // Column headers are generated only after all rows have been written.
    generateColumnHeaders();

    return true;
  }

  /**
   * Writes the nested map as rows: a bold customer row, then for each project a manager row, then
   * for each description a description row followed by its figures row. Per-customer sums and
   * grand totals are added up as it goes. Each customer ends with a subtotal row and one empty
   * row, and a total row closes the sheet.
   */
  protected void evaluate(SpreadSheet s, SortedMap customersMap,
      Map projectManager, Map projectFixedPrices, Map customerNames) {
    // Starts one row below the last row already used in the worksheet, so earlier content is not
    // overwritten.
    int row = s.getMaxY() + 1;
    double totalHoursSum = 0.0;
    double totalOfferSum = 0.0;
    double totalInvoiceSum = 0.0;
    double totalOpenOfferSum = 0.0;
    double totalProbableOfferSum = 0.0;

    for (Iterator iteratorCust = customersMap.keySet().iterator(); iteratorCust
        .hasNext();) {

      String customerName = (String) iteratorCust.next();
      TreeMap projectsMap = (TreeMap) customersMap.get(customerName);
      Cell cell = new Cell(customerName);
      cell.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("CustomerOffer", row, cell);
      row++;
      double hoursSum = 0.0;
      double offerSum = 0.0;
      double invoiceSum = 0.0;
      double diffSum = 0.0;
      double openOfferSum = 0.0;
      double probableOfferSum = 0.0;

      for (Iterator iteratorPro = projectsMap.keySet().iterator(); iteratorPro
          .hasNext();) {

        String projectNumber = (String) iteratorPro.next();
        // A project whose entries came only from invoices, or whose project had no managers, has
        // no projectManager entry, so a single space is shown.
        String managerName = " ";
        if (projectManager.containsKey(projectNumber))
          managerName = (String) projectManager.get(projectNumber);

        cell = new Cell(managerName);
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("ProjectLeaders", row, cell);
        row++;
 // {projectdescription, <planned end date, hours, offer amount, invoice amount, open offers, probable offer amount>}
        TreeMap offersMap = (TreeMap) projectsMap.get(projectNumber);

        for (Iterator iteratorOffer = offersMap.keySet().iterator(); iteratorOffer
            .hasNext();) {
          String projectDescription = (String) iteratorOffer.next();
          cell = new Cell(projectDescription);
          cell.setProperty("FONT.STYLE", "BOLD");
          setFieldValue("Description", row, cell);
          row++;
// <planned end date, hours, offer amount, invoice amount, open offers, probable offer amount>

          Value[] array = (Value[])offersMap.get(projectDescription);
          // Slots are 0 planned end, 1 hours, 2 offer amount, 3 invoice amount, 4 open offers and
          // 5 probable offer amount, as filled by classifyOffers and classifyInvoices.
          DateTime plannedEnd = array[0].dateValue();
          cell = new Cell(plannedEnd == null ? "" : plannedEnd.getDateString());
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("FONT.STYLE", "BOLD");
          setFieldValue("Planned End", row, cell);
          
          double hours = array[1].doubleValue();
          cell = new Cell(hours);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("FONT.STYLE", "BOLD");
          cell.setProperty("PRECISION", "2");
          setFieldValue("Project Hours", row, cell);
          hoursSum += hours;
          totalHoursSum += hours;
          
          double offerAmount = array[2].doubleValue();
          // When the summed offer amount is zero or negative, the project's Budget recorded during
          // classification is shown instead and counted in all sums. Example: an entry with offer
          // 0 and Budget 5000 shows 5000, and its difference becomes 5000 minus the invoiced
          // amount.
          if(offerAmount <= 0 && projectFixedPrices.containsKey(projectNumber)){
            offerAmount = ((Value)projectFixedPrices.get(projectNumber)).doubleValue();
          }
          
          // Slot 5 stays 0 when hasProbability is false and for entries created only by invoices.
          double probableOfferAmount = array[5].doubleValue();
          
          cell = new Cell(offerAmount);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("FONT.STYLE", "BOLD");
          cell.setProperty("PRECISION", "2");
          setFieldValue("OfferAmount", row, cell);
          offerSum += offerAmount;
          totalOfferSum += offerAmount;

          cell = new Cell(probableOfferAmount);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("FONT.STYLE", "BOLD");
          cell.setProperty("PRECISION", "2");
          setFieldValue("ProbableOfferAmount", row, cell);
          probableOfferSum += probableOfferAmount;
          totalProbableOfferSum += probableOfferAmount;
          
          double invoiceAmount = array[3].doubleValue();
          cell = new Cell(invoiceAmount);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("FONT.STYLE", "BOLD");
          cell.setProperty("PRECISION", "2");
          setFieldValue("Revenue", row, cell);
          invoiceSum += invoiceAmount;
          totalInvoiceSum += invoiceAmount;

          // Difference between the (possibly budget-substituted) offer amount and the billed
          // amount. Example: offer 10000 and invoices 4000 give 6000.
          double diffAmount = offerAmount - invoiceAmount;
          cell = new Cell(diffAmount);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("FONT.STYLE", "BOLD");
          cell.setProperty("PRECISION", "2");
          setFieldValue("Active Difference", row, cell);
          diffSum += diffAmount;
          
          double openOfferAmount = array[4].doubleValue();
          cell = new Cell(openOfferAmount);
          cell.setProperty("ALIGN", "RIGHT");
          cell.setProperty("FONT.STYLE", "BOLD");
          cell.setProperty("PRECISION", "2");
          setFieldValue("Open Offers", row, cell);
          openOfferSum += openOfferAmount;
          totalOpenOfferSum += openOfferAmount;

          row++;
        }
      }
      // Subtotal row label is the "Result" caption followed by the customer name, written in the
      // first column.
      cell = new Cell(application.getCaption("Chart", "Result") + " " + customerName);
      cell.setProperty("FONT.STYLE", "BOLD");
      setFieldValue("CustomerOffer", row, cell);
      cell = new Cell(hoursSum);
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("PRECISION", "2");
      setFieldValue("Project Hours", row, cell);
      cell = new Cell(offerSum);
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("PRECISION", "2");
      setFieldValue("OfferAmount", row, cell);
      cell = new Cell(probableOfferSum);
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("PRECISION", "2");
      setFieldValue("ProbableOfferAmount", row, cell);
      cell = new Cell(invoiceSum);
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("PRECISION", "2");
      setFieldValue("Revenue", row, cell);
      cell = new Cell(diffSum);
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("PRECISION", "2");
      setFieldValue("Active Difference", row, cell);
      cell = new Cell(openOfferSum);
      cell.setProperty("ALIGN", "RIGHT");
      cell.setProperty("FONT.STYLE", "BOLD");
      cell.setProperty("PRECISION", "2");
      setFieldValue("Open Offers", row, cell);
      // The second increment leaves an empty row between customers.
      row++;
      row++;
    }
    // Grand total row under the last customer. With no customers it goes on the first free row and
    // all totals are 0.
    Cell cell = new Cell(application.getCaption("Chart", "TotalResult"));
    cell.setProperty("FONT.STYLE", "BOLD");
    setFieldValue("CustomerOffer", row, cell);
    cell = new Cell(totalHoursSum);
    cell.setProperty("ALIGN", "RIGHT");
    cell.setProperty("FONT.STYLE", "BOLD");
    cell.setProperty("PRECISION", "2");
    setFieldValue("Project Hours", row, cell);
    cell = new Cell(totalOfferSum);
    cell.setProperty("ALIGN", "RIGHT");
    cell.setProperty("FONT.STYLE", "BOLD");
    cell.setProperty("PRECISION", "2");
    setFieldValue("OfferAmount", row, cell);
    cell = new Cell(totalProbableOfferSum);
    cell.setProperty("ALIGN", "RIGHT");
    cell.setProperty("FONT.STYLE", "BOLD");
    cell.setProperty("PRECISION", "2");
    setFieldValue("ProbableOfferAmount", row, cell);
    cell = new Cell(totalInvoiceSum);
    cell.setProperty("ALIGN", "RIGHT");
    cell.setProperty("FONT.STYLE", "BOLD");
    cell.setProperty("PRECISION", "2");
    setFieldValue("Revenue", row, cell);
    // The total difference is taken from the offer and invoice totals rather than from a separate
    // running sum. Its value matches the sum of the per-row differences apart from floating-point
    // rounding.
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
   * Resolves each included offer to its project and adds the offer's amount into the nested map.
   * Offers that fail to load, have no project, or whose project has no customer are logged or
   * skipped and never appear. Planned end and hours come from the project and are stored only when
   * an entry is first created.
   */
  protected void classifyOffers(CollectionDocument offers,
      SortedMap customersMap, Map projectManager, Map projectFixedPrices, Map customerNames) {

    for (int i = 0; i < offers.getDocumentCount(); i++) {

      Document offerDoc = null;
      DocumentLink link = offers.getDocumentLink(i);
      // Access control is switched off on the link before loading; load failures are logged and
      // the offer is skipped.
      link.setAccessControl(false);
      try {
        offerDoc = application.getDocument(link);
      } catch (AccessException ex) {
        application.log(ex);
      } catch (DataNotFoundException ex) {
        application.log(ex);
      }

      if (offerDoc != null) {
        Document projectDoc = null;

        try {
          if (!offerDoc.getValue("Project").isNull())
            projectDoc = application.getDocument(offerDoc
                .documentLinkValue("Project"));
        } catch (AccessException ex) {
          application.log(ex);
        } catch (DataNotFoundException ex) {
          application.log(ex);
        }

        double offerAmount = 0.0;
        double probableOfferAmount = 0.0;
        double offerAmountOpen = 0.0;
        String customerName = null;
        String projectNumber = null;
        String projectDescription = "";
        String projectState = "";
        DateTime projectEnd = null;
        double projectHours = 0.0;

        if (projectDoc != null) {

          projectNumber = projectDoc.stringValue("Project");
          if (!projectDoc.getValue("Description").isNull())
            projectDescription = projectDoc.stringValue("Description");

          if (!projectDoc.getValue("Customer").isNull()) {
        	DocumentLink custLink = projectDoc
                .documentLinkValue("Customer");
        	// customerNames caches captions by customer link. A link that is missing, or stored
        	// with a null caption, is looked up through getCaption and stored. Later offers for
        	// the same customer reuse the cached caption.
        	if (!customerNames.containsKey(custLink)) {
              customerName = application.getCaption(custLink);
              customerNames.put(custLink, customerName);
            } else{
              customerName = (String)customerNames.get(custLink);
              if (customerName == null){
                customerName = application.getCaption(custLink);
                customerNames.put(custLink, customerName);            	
              }
            }
          }
          
          if (!projectDoc.getValue("ProjectEndDatePlanning").isNull())
            projectEnd = projectDoc
                .dateValue("ProjectEndDatePlanning");

          if (!projectDoc.getValue("ProjectTimePlanning").isNull())
            projectHours = projectDoc.doubleValue("ProjectTimePlanning");

          if (!projectDoc.getValue("Active").isNull())
            projectState = projectDoc.stringValue("Active");

          String managerName = "";
          // Only the first offer seen for a project number resolves its manager. Later offers for
          // the same project keep that name.
          if(!projectManager.containsKey(projectNumber)){
              ValueList managers = projectDoc
                  .collectionValue("ProjectManagers");
              // Only the first entry of ProjectManagers is used, written as "FirstName Name". An
              // empty list stores no entry, and evaluate then shows a blank.
              if (managers.size() > 0) {
                DocumentLink managerLink = managers.get(0)
                    .documentLinkValue();
                managerLink.setAccessControl(false);

                Document managerDoc = null;
                try {
                  managerDoc = application.getDocument(managerLink);
                } catch (AccessException ex) {
                  application.log(ex);
                } catch (DataNotFoundException ex) {
                  application.log(ex);
                }
          
                // If the manager document could not be loaded, an empty name is still stored for
                // the project.
                if (managerDoc != null) {
                  if (!managerDoc.getValue("FirstName").isNull())
                    managerName += managerDoc.stringValue("FirstName")+" ";
                  if (!managerDoc.getValue("Name").isNull())
                    managerName += managerDoc.stringValue("Name");
                }
                if (!projectManager.containsKey(projectNumber))
                  projectManager.put(projectNumber, managerName);
              }
          }
        }

        // Projects whose Active value is PASSIVE or ADVANCE put the offer Amount into the
        // open-offers slot and get no probable amount. Any other state, including a missing one,
        // counts it as offer amount. Example: Amount 10000 on a PASSIVE project gives offer 0 and
        // open 10000.
        if (!(projectState.equals(ProjectActivity.PASSIVE.toString()) || projectState
            .equals(ProjectActivity.ADVANCE.toString()))) {
          offerAmount = offerDoc.doubleValue("Amount");
          // Probability is treated as a percentage: Amount 10000 with Probability 40 gives 10000 *
          // 40 / 100 = 4000.
          if (hasProbability)
            probableOfferAmount = offerAmount
                * offerDoc.doubleValue("Probability") / 100.0;
        } else
          offerAmountOpen = offerDoc.doubleValue("Amount");

        // A non-null project number means projectDoc was loaded, so reading Budget from it below
        // is reached only with a project document.
        if (customerName != null && projectNumber != null) {

          // The first Budget found for a project number is kept. Later offers or invoices of the
          // same project do not replace it.
          if (!projectFixedPrices.containsKey(projectNumber))
            if (!projectDoc.getValue("Budget").isNull())
              projectFixedPrices.put(projectNumber, projectDoc
                .getValue("Budget"));

          // Three branches create whichever level of the nesting is missing (customer, project,
          // description) and start a fresh array with invoice slot 0.
          if (!customersMap.containsKey(customerName)) {

        	// {customer=TreeMap(<projectnumber, TreeMap(<projectdescription, array>)>)}
        	// array: <planned end date, hours, offer amount, invoice amount, open offers, probable offer amount>

            TreeMap offersMap = new TreeMap();

            Value[] array = new Value[6];
            array[0] = new Value(projectEnd);
            array[1] = new Value(projectHours);
            array[2] = new Value(offerAmount);
            array[3] = new Value(0.0);
            array[4] = new Value(offerAmountOpen);
            array[5] = new Value(probableOfferAmount);
            offersMap.put(projectDescription, array);

            TreeMap projectsMap = new TreeMap();
            projectsMap.put(projectNumber, offersMap);
            customersMap.put(customerName, projectsMap);

          } else {

            TreeMap projectsMap = (TreeMap) customersMap.get(customerName);
            if (!projectsMap.containsKey(projectNumber)) {

              TreeMap offersMap = new TreeMap();

              Value[] array = new Value[6];
              array[0] = new Value(projectEnd);
              array[1] = new Value(projectHours);
              array[2] = new Value(offerAmount);
              array[3] = new Value(0.0);
              array[4] = new Value(offerAmountOpen);
              array[5] = new Value(probableOfferAmount);
              offersMap.put(projectDescription, array);
              projectsMap.put(projectNumber, offersMap);

            } else {

              TreeMap offersMap = (TreeMap) projectsMap.get(projectNumber);
              if (!offersMap.containsKey(projectDescription)) {

                Value[] array = new Value[6];
                array[0] = new Value(projectEnd);
                array[1] = new Value(projectHours);
                array[2] = new Value(offerAmount);
                array[3] = new Value(0.0);
                array[4] = new Value(offerAmountOpen);
                array[5] = new Value(probableOfferAmount);
                offersMap.put(projectDescription, array);
              } else {

                // Same customer, project and description: the offer, open and probable amounts are
                // added. Example: offers of 3000 and 2000 give 5000 in slot 2.
                Value[] array = (Value[]) offersMap.get(projectDescription);
                double sum = array[2].doubleValue();
                sum += offerAmount;
                array[2] = new Value(sum);

                sum = array[4].doubleValue();
                sum += offerAmountOpen;
                array[4] = new Value(sum);

                array[5] = new Value(array[5].doubleValue() + probableOfferAmount);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Works like classifyOffers, but takes InvoiceAmount into slot 3. It reads the customer caption
   * directly without the customerNames cache and records no managers. Entries it creates get 0 in
   * the offer, open and probable slots.
   */
  protected void classifyInvoices(CollectionDocument invoices,
      SortedMap customersMap, Map projectManager, Map projectFixedPrices,Map customerNames) {
    for (int i = 0; i < invoices.getDocumentCount(); i++) {

      Document invoiceDoc = null;
      DocumentLink link = invoices.getDocumentLink(i);
      // Access control is switched off before loading; invoices that fail to load are logged and
      // skipped.
      link.setAccessControl(false);
      try {
        invoiceDoc = application.getDocument(link);
      } catch (AccessException ex) {
        application.log(ex);
      } catch (DataNotFoundException ex) {
        application.log(ex);
      }

      if (invoiceDoc != null) {
        Document projectDoc = null;

        try {
          if (!invoiceDoc.getValue("Project").isNull())
            projectDoc = application.getDocument(invoiceDoc
                .documentLinkValue("Project"));
        } catch (AccessException ex) {
          application.log(ex);
        } catch (DataNotFoundException ex) {
          application.log(ex);
        }

        double invoiceAmount = 0.0;
        String customerName = null;
        String projectNumber = null;
        String projectDescription = "";
        String projectState = "";
        DateTime projectEnd = null;
        double projectHours = 0.0;

        if (projectDoc != null) {

          projectNumber = projectDoc.stringValue("Project");
          if (!projectDoc.getValue("Description").isNull())
            projectDescription = projectDoc.stringValue("Description");

          if (!projectDoc.getValue("Customer").isNull())
            customerName = application.getCaption(projectDoc
                .documentLinkValue("Customer"));

          if (!projectDoc.getValue("ProjectEndDatePlanning").isNull())
            projectEnd = projectDoc
                .dateValue("ProjectEndDatePlanning");

          if (!projectDoc.getValue("ProjectTimePlanning").isNull())
            projectHours = projectDoc.doubleValue("ProjectTimePlanning");

          if (!projectDoc.getValue("Active").isNull())
            projectState = projectDoc.stringValue("Active");

        }

        // The invoice amount is counted whatever the project's Active state is.
        invoiceAmount = invoiceDoc.doubleValue("InvoiceAmount");

        // Invoices without a project or without a project customer are dropped, just like offers.
        if (customerName != null && projectNumber != null) {

          if (!projectFixedPrices.containsKey(projectNumber))
            if (!projectDoc.getValue("Budget").isNull())
              projectFixedPrices.put(projectNumber, projectDoc
                .getValue("Budget"));

          if (!customersMap.containsKey(customerName)) {

        	// {customer=TreeMap(<projectnumber, TreeMap(<projectdescription, array>)>)}
        	// array: <planned end date, hours, offer amount, invoice amount, open offers, probable offer amount>

            TreeMap invoicesMap = new TreeMap();

            Value[] array = new Value[6];
            array[0] = new Value(projectEnd);
            array[1] = new Value(projectHours);
            array[2] = new Value(0.0);
            array[3] = new Value(invoiceAmount);
            array[4] = new Value(0.0);
            array[5] = new Value(0.0);
            invoicesMap.put(projectDescription, array);

            TreeMap projectsMap = new TreeMap();
            projectsMap.put(projectNumber, invoicesMap);
            customersMap.put(customerName, projectsMap);

          } else {

            TreeMap projectsMap = (TreeMap) customersMap.get(customerName);
            if (!projectsMap.containsKey(projectNumber)) {

              TreeMap invoicesMap = new TreeMap();

              Value[] array = new Value[6];
              array[0] = new Value(projectEnd);
              array[1] = new Value(projectHours);
              array[2] = new Value(0.0);
              array[3] = new Value(invoiceAmount);
              array[4] = new Value(0.0);
              array[5] = new Value(0.0);
              invoicesMap.put(projectDescription, array);
              projectsMap.put(projectNumber, invoicesMap);

            } else {

              TreeMap invoicesMap = (TreeMap) projectsMap.get(projectNumber);
              if (!invoicesMap.containsKey(projectDescription)) {

                Value[] array = new Value[6];
                array[0] = new Value(projectEnd);
                array[1] = new Value(projectHours);
                array[2] = new Value(0.0);
                array[3] = new Value(invoiceAmount);
                array[4] = new Value(0.0);
                array[5] = new Value(0.0);
                invoicesMap.put(projectDescription, array);
              } else {

                // Only slot 3 is added to. Example: an entry from an offer with invoice 0 plus
                // invoices of 1200 and 800 ends with 2000 in slot 3.
                Value[] array = (Value[]) invoicesMap.get(projectDescription);
                double sum = array[3].doubleValue();
                sum += invoiceAmount;
                array[3] = new Value(sum);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Registers this class under the "OrderChart" group with the key "CustomerRevenueChart".
   */
  @Override
  public void registerChart() {
    ChartRegistry.registerChart("OrderChart", "CustomerRevenueChart", this
        .getClass());
  }

  /**
   * Renders the chart: a bold title and a space, then the "default" worksheet, then the standard
   * parameter summary below it.
   */
  public void format(DocumentWriter output) {
    Text title = new Text(getTitle());
    title.setBold(true);
    output.add(title);
    output.add(new DocumentWriter.Space());

    ChartUtils.addWorksheet(this, output, null, "default");

    ChartUtils.addDefaultParameterInfo(this, output);

  }

}
