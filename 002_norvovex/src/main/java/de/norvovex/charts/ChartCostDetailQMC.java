/*
 * Builds a project cost report with two worksheets: "Arbeitskosten" holds one row per job with
 * hours, hourly prices and internal and external work cost in the default currency and,
 * optionally, a secondary one; "Kosten" lists expense documents grouped under up to three levels
 * of cost names. The public evaluate loads source data through a filter, then calls the
 * per-project evaluate for each selected project. That call writes the job rows directly and files
 * every expense document into the shared cost maps through classifyCostOfDocument. Once all
 * projects are done, fillCostSheet walks the maps to write the grouped expense rows and their
 * totals, and writeToOne adds headers, currency labels and a sum row. The report window in begin
 * and end is set before the project loop because period costs read it later to prorate their
 * amounts.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Drive;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.PricingPeriod;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Column registration, header generation, field writes and the spreadSheet field are inherited;
 * this class only decides which columns exist and what goes into each row.
 */
public class ChartCostDetailQMC extends AbstractProjectileChart {

  /**
   * Orders the project list before the per-project loop; the application constructor sets it to
   * sort on the "Project" field.
   */
  protected Sorting sorting;
  
  /**
   * Decides whether the second-currency columns are registered and labelled. It is true unless the
   * ShowSecondCurrency system property is present and non-null, in which case its boolean value
   * wins.
   */
  private boolean secondCurrency;
  
  /**
   * Top cost name to a sorted map of second-level cost name to that cost document. Because
   * TreeMaps are used throughout, groups and rows come out in key order, whatever order documents
   * were classified in.
   */
  protected TreeMap<String, TreeMap<String, Document>> topCostMap;
  /**
   * Second-level cost name to a sorted map of third-level cost name to cost document.
   * fillCostSheet reads it only for keys that appear as second-level keys under some top key.
   */
  protected TreeMap<String, TreeMap<String, Document>> level2CostMap;  
  /**
   * Cost name to a TreeMap from document link string to the expense document booked on that cost.
   * Keying by link string means a document that is classified again replaces its own entry instead
   * of adding a row.
   */
  protected Hashtable documentCostHT;
  
  /**
   * Cache of loaded foreign invoices keyed by their link, so many invoice lines of one invoice
   * cause only one load.
   */
  protected Hashtable<DocumentLink, Document> foreignInvoicesHT;
  /**
   * Parent cost documents cached by the child's cost name; filled and read only by getParentCost.
   */
  protected Hashtable<String, Document> parentCostLookUp;
  
  /**
   * Report window taken from the Start and End parameters; either may be null, and then period
   * costs are not prorated.
   */
  protected DateTime begin;
  protected DateTime end;
  
  /**
   * Leaves every field null; the maps and sorting exist only when the application constructor is
   * used, so evaluate needs that constructor.
   */
  public ChartCostDetailQMC() {
    
  }
  
  /**
   * Prepares empty cost maps and caches; they are filled across all projects of one evaluate call
   * and read afterwards by fillCostSheet.
   */
  public ChartCostDetailQMC(Application application) {
    super(application, "ChartCostDetail");
    sorting = new Sorting(application);
    sorting.sort("Project", true);
    secondCurrency = true;
    // Both checks are needed: a property that exists but holds null keeps the default of true
    // instead of being read as a boolean.
    if (application.hasSystemProperty("ShowSecondCurrency") &&
        !application.getSystemProperty("ShowSecondCurrency").isNull()) {
      secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
    }
    topCostMap = new TreeMap<String, TreeMap<String, Document>>();
    level2CostMap = new TreeMap<String, TreeMap<String, Document>>();
    documentCostHT = new Hashtable();
    foreignInvoicesHT = new Hashtable<DocumentLink, Document>();
    parentCostLookUp = new Hashtable<String, Document>();
    begin = null;
    end = null;
  }
  
  /**
   * Registers the columns of both worksheets. Each sheet numbers its columns from 0 on its own, so
   * the x counter restarts for "Kosten".
   */
  protected void addColumns() {
    DurationFormat durationFormat = application.getComponentOfType(DurationFormat.class);    
    // Column order on Arbeitskosten is Project, Job, Employee, then one block of currency, hours,
    // hourly prices and internal and external cost per currency.
    int x = 0;
    addColumn("Arbeitskosten", x++, "Project", new TemplateBasedValueFormat());
    addColumn("Arbeitskosten", x++, "Job", new TemplateBasedValueFormat());
    addColumn("Arbeitskosten", x++, "Employee", new TemplateBasedValueFormat());
    addColumn("Arbeitskosten", x++, "Currency1", new TemplateBasedValueFormat());
    addColumn("Arbeitskosten", x++, "Hours1", durationFormat);    
    addColumn("Arbeitskosten", x++, "HourlyPrice1", new DoubleFormat());
    addColumn("Arbeitskosten", x++, "HourlyPriceExt1", new DoubleFormat());
    addColumn("Arbeitskosten", x++, "Internal1", new DoubleFormat());
    addColumn("Arbeitskosten", x++, "External1", new DoubleFormat());
    // Without a second currency the sheet ends after External1; writes to the second-currency
    // names later go to columns that were never registered.
    if (secondCurrency) {
	    addColumn("Arbeitskosten", x++, "Currency2", new TemplateBasedValueFormat());
	    addColumn("Arbeitskosten", x++, "Hours2", durationFormat);    
	    addColumn("Arbeitskosten", x++, "HourlyPrice2", new DoubleFormat());
	    addColumn("Arbeitskosten", x++, "HourlyPriceExt2", new DoubleFormat());
	    addColumn("Arbeitskosten", x++, "Internal2", new DoubleFormat());
	    addColumn("Arbeitskosten", x++, "External2", new DoubleFormat());
    }
    
    // "Kosten"
    x = 0;
    addColumn("Kosten", x++, "Cost", new TemplateBasedValueFormat());
    addColumn("Kosten", x++, "Description", new TemplateBasedValueFormat());
    addColumn("Kosten", x++, "Total", new DoubleFormat());
    addColumn("Kosten", x++, "Employee", new TemplateBasedValueFormat());
    addColumn("Kosten", x++, "Date", new TemplateBasedValueFormat());
    addColumn("Kosten", x++, "Purpose", new TemplateBasedValueFormat());
    addColumn("Kosten", x++, "Netto", new DoubleFormat());
    addColumn("Kosten", x++, "Brutto", new DoubleFormat());
  }
  
  /**
   * Columns must exist before any setFieldValue call, so addColumns runs first. The method then
   * loads data, fills both sheets project by project and finishes the cost sheet and sums. It
   * always returns true; per-project access and lookup errors are handed to the application and
   * the loop moves on to the next project.
   */
  public boolean evaluate(Document parameters, ChartResult result) {
    Projectile projectile = application.getComponentOfType(Projectile.class);          
    ComputationCache computationCache = ComputationCache.getInstance(application);
    
    addColumns();
    
    ChartInputDataFilter filter = new
        ChartInputDataFilter(
            application, 
            new ChartCostDetailQMCFilter(application),
            Fullname.fullname("./config/charts/ChartCost.xml"));
    
    // Maps a document type name such as "Project", "Job" or "ItemSheet" to preloaded documents; a
    // missing entry makes the per-project evaluate query the datastore for that type instead.
    Map<String, CollectionDocument> data = filter.getSourceData(parameters);    
    
    // Stored in the fields because fillWorkSheetLine, which receives no window parameters, needs
    // them to prorate period costs.
    begin = parameters.dateTimeValue("Start");
    end = parameters.dateTimeValue("End");
       
    SpreadSheet s = spreadSheet;
    
    String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
    String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
        
    int precision1 = projectile.getDefaultCurrency().getPrecision();
    int precision2 = projectile.getSecondaryCurrency().getPrecision();
        
    MoneyExchange moneyExchange = projectile.getMoneyExchange();
    // Conversion factor for one unit of the default currency into the secondary currency at the
    // current time. If no rate exists the exception is only logged and the factor stays 0, so
    // every second-currency amount and price on the job sheet becomes 0. Example: a rate of 1.1
    // turns an internal cost of 200 into 220.
    double factor = 0;
    try {
      factor = moneyExchange.convert(1.0, fromCurrency, toCurrency, new DateTime());
    } catch (NoExchangeRateException ex) {      
      application.log(ex);      
    }
    
    CollectionDocument projects = data.get("Project");
    
    // Without preloaded projects every Project document is loaded, then reduced to top projects
    // below.
    if (projects == null) {
      Query q = new Query();
      q.setSpecialProperty("SQL_LoadAll", new Value(true));
      q.setDocumentType("Project");
      projects = application.performQuery(q);
    }
    projects = projectile.getTopProjects(projects);
    // With TopProjectsOnly only top projects stay in the list, and the per-project evaluate then
    // pulls their subprojects' data into each top project's rows instead.
    if (!parameters.booleanValue("TopProjectsOnly")) {
      projects = projectile.addSubProjects(projects);
    }    
    projects.sort(sorting.getComparator(application));
    // Each project appends rows below what earlier projects wrote, because the per-project
    // evaluate starts at the sheet's current maximum row plus one.
    for (int i = 0; i < projects.getDocumentCount();i++) {
      try {
        evaluate(
          application.getDocument(projects.getDocumentLink(i)),
          parameters.booleanValue("TopProjectsOnly"),
          s,
          data,
          parameters.dateTimeValue("Start"),
          parameters.dateTimeValue("End"),
          factor, precision1, precision2, computationCache);
      } catch (AccessException ex) {
        application.handleException(ex);
      } catch (DataNotFoundException ex) {
        application.handleException(ex);
      }
    }
    // Runs once after the loop, since the cost maps collect documents from every project and
    // fillCostSheet writes them as one grouped list.
    fillCostSheet(s);
    writeToOne(s, factor, fromCurrency, toCurrency, precision1, precision2);
    return true;
  }
    
	/**
	 * Renders the report: the chart title, a "Costs" caption, the Kosten sheet with a border and
	 * formatted first column and first row, then the Arbeitskosten sheet through ChartUtils and
	 * the default parameter information.
	 */
	public void format(DocumentWriter output) {    
    Text title = new Text(getTitle());
    title.setBold(true);
    output.add(title);
	  output.add(new DocumentWriter.Space());    
	  title = new Text(application.getCaption("Chart", "Costs"));
    title.setBold(true);
    title.setSize(4);
    output.add(title);
    // The sheet must be selected before its property and column and row formats are set, since
    // those calls act on the selected worksheet.
    spreadSheet.selectWorksheet("Kosten");    
    spreadSheet.setWorksheetProperty("BORDER", "1");
    format(spreadSheet.selectColumn(0), (byte) 2);     
    format(spreadSheet.selectRow(0), (byte) 1); 

    output.add(spreadSheet);
    output.add(new DocumentWriter.Space());   
    
    ChartUtils.addWorksheetIfNotEmpty(this, output, application.getCaption("Chart", "Arbeitskosten"), "Arbeitskosten", true);    
        
    ChartUtils.addDefaultParameterInfo(this, output);
	}
  
  /**
   * Finishes both sheets: headers and currency labels for Arbeitskosten plus its sum row, then
   * headers for Kosten. The factor and precision arguments are not read here.
   */
  protected void writeToOne(SpreadSheet s, double factor, String currency1, String currency2, int precision1, int precision2) {
    int currencyID1 = getColumn("Currency1") == null ? -1 : getColumn("Currency1").index;
    int currencyID2 = getColumn("Currency2") == null ? -1 : getColumn("Currency2").index;
    
    // Arbeitskosten
    s.selectWorksheet("Arbeitskosten");
    generateColumnHeaders();
    
    // Indices are read again after generateColumnHeaders; only these values are used for the
    // currency labels. A missing column yields -1.
    currencyID1 = getColumn("Currency1") == null ? -1 : getColumn("Currency1").index;
    currencyID2 = getColumn("Currency2") == null ? -1 : getColumn("Currency2").index;
    
    // The currency codes go into row 0 above the currency columns. Currency2 is written only when
    // the second currency is shown, because otherwise its index is -1.
    s.set(currencyID1, 0, new Cell(currency1));
    if (secondCurrency) s.set(currencyID2, 0, new Cell(currency2));
    
   
    // Sums Arbeitskosten only; the Kosten totals are already written by fillCostSheet.
    createSum(s);
    
    // Kosten
    s.selectWorksheet("Kosten");
    generateColumnHeaders();
  } 
  
  /**
   * Adds a total row just below the last filled row of the selected sheet. Every numeric cell from
   * row 0 down is added per column; empty cells are skipped, and columns not registered on the
   * sheet resolve to -1 and are left out.
   */
  protected void createSum(SpreadSheet s, int precision1, int precision2) {
    // getMaxY is the last used row index, so the total row lands one below it, e.g. rows 0 to 7
    // used puts the totals on row 8.
    int lines = s.getMaxY();     
    lines ++;        
    
    int internal1 = getColumn("Internal1") == null ? -1 : getColumn("Internal1").index;
    int internal2 = getColumn("Internal2") == null ? -1 : getColumn("Internal2").index;
    int external1 = getColumn("External1") == null ? -1 : getColumn("External1").index;
    int external2 = getColumn("External2") == null ? -1 : getColumn("External2").index;
    
    int netto1 = getColumn("Netto1") == null ? -1 : getColumn("Netto1").index;
    int netto2 = getColumn("Netto2") == null ? -1 : getColumn("Netto2").index;
    int brutto1 = getColumn("Brutto1") == null ? -1 : getColumn("Brutto1").index;
    int brutto2 = getColumn("Brutto2") == null ? -1 : getColumn("Brutto2").index;
    
    int hours = getColumn("Hours1") == null ? -1 : getColumn("Hours1").index;
    
    double sum1 = 0, sum2 = 0, sum3 = 0, sum4 = 0, sum5 = 0, sum6 = 0,
           sum7 = 0, sum8 = 0, sum9 = 0;
    for (int i = 0; i < lines; i++) {
      if (internal1 != -1) {
        Cell cell = s.get(internal1, i);
        if (cell != null) sum1 += cell.getNumber();
      }
      if (internal2 != -1) {
        Cell cell = s.get(internal2, i);
        if (cell != null) sum2 += cell.getNumber();
      }
      if (external1 != -1) {
        Cell cell = s.get(external1, i);
        if (cell != null) sum3 += cell.getNumber();
      }
      if (external2 != -1) {
        Cell cell = s.get(external2, i);
        if (cell != null) sum4 += cell.getNumber();
      }
      if (netto1 != -1) {
        Cell cell = s.get(netto1, i);
        if (cell != null) sum5 += cell.getNumber();
      }
      if (netto2 != -1) {
        Cell cell = s.get(netto2, i);
        if (cell != null) sum6 += cell.getNumber();
      }
      if (brutto1 != -1) {
        Cell cell = s.get(brutto1, i);
        if (cell != null) sum7 += cell.getNumber();
      }
      if (brutto2 != -1) {
        Cell cell = s.get(brutto2, i);
        if (cell != null) sum8 += cell.getNumber();
      }
      if (hours != -1) {
        Cell cell = s.get(hours, i);
        if (cell != null) sum9 += cell.getNumber();
      }
    }
    // The Currency1 cell of the total row carries the "Total" caption instead of a currency code.
    setFieldValue("Currency1", lines, application.getCaption("Chart", "Total"));
    setFieldValue("Internal1", lines, sum1);    
    setFieldValue("Internal2", lines, sum2);
    setFieldValue("External1", lines, sum3);
    setFieldValue("External2", lines, sum4);
    setFieldValue("Netto1", lines, sum5);
    setFieldValue("Netto2", lines, sum6);
    setFieldValue("Brutto1", lines, sum7);
    setFieldValue("Brutto2", lines, sum8);
    setFieldValue("Hours1", lines, sum9);
    // Hours2 repeats the Hours1 sum because every job row writes the same actual time into both
    // hour columns.
    setFieldValue("Hours2", lines, sum9);        
  }
  
  /**
   * Handles one project: gathers its expense documents of every type and files them into the cost
   * maps, then appends one Arbeitskosten row per job. The Start and End arguments carry the same
   * values as the begin and end fields.
   */
  protected void evaluate(
      Document project, 
      boolean topProjectsOnly,
      SpreadSheet s, 
      Map<String, CollectionDocument> data, 
      DateTime begin, 
      DateTime end,
      double factor,
      int precision1,
      int precision2,
      ComputationCache recalculateCache) {
    
    Project projectUtil = new Project(project);
    
    // One project filter is built once and reused for every document type below; only the document
    // type changes between uses.
    Query q = new Query();
    // For a top project with subprojects, one match expression per subproject plus one for the
    // project itself are combined into a single expression, so data booked on any of them is
    // gathered under this project.
    if (topProjectsOnly) {
      CollectionDocument subProjects = projectUtil.getSubprojects(true);
      if (subProjects.getDocumentCount() != 0) {
        QueryExpression[] qe = new QueryExpression[subProjects.getDocumentCount() + 1];
        for (int i = 0; i < subProjects.getDocumentCount(); i++) {
          qe[i] = new QueryExpression("Project", (byte) 0, new Value(subProjects.getDocumentLink(i)));
        }
        qe[subProjects.getDocumentCount()] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project)));
        QueryExpression qe3 = new QueryExpression(false, qe);
        q.addQueryExpression(qe3);
      } else {
        q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
      }
    } else { 
      q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
    }
        
    CollectionDocument itemSheets = data.get("ItemSheet");
    CollectionDocument receipts = data.get("Receipt");
    CollectionDocument travels = data.get("Travel");
    CollectionDocument drives = data.get("Drive");
    CollectionDocument jobs = data.get("Job");
    CollectionDocument directCosts = data.get("DirectCost");
    
    // evtl. auch ForeignInvoices
    CollectionDocument foreignInvoiceLines = 
        new CollectionDocumentImpl(application, false);
    // Foreign invoice lines count as expenses only when the third-party effort setting is
    // "ForeignInvoice"; otherwise the empty collection created above keeps the later loop from
    // running.
    if (projectile.getSettings().getEffortThirdParty().equals("ForeignInvoice")) {
      foreignInvoiceLines = projectUtil.getActualForeignInvoiceLines(topProjectsOnly);
    }            
    
    // multiple days costs
    CollectionDocument periodCosts = data.get("PeriodCosts");    
    
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    
    // Each type is either filtered from the preloaded collection or, when none was preloaded,
    // queried from the datastore with the same project filter.
    if (itemSheets != null) {
      q.setDocumentType("ItemSheet");
      itemSheets = itemSheets.filterDocuments(q);
    } else {
      q.setDocumentType("ItemSheet");
      itemSheets = application.performQuery(q);
    }
    
    if (jobs != null) {
      q.setDocumentType("Job");
      jobs = jobs.filterDocuments(q);
    }
    else {
      q.setDocumentType("Job");
      jobs = application.performQuery(q);
    }
    
    if (receipts != null) {
      q.setDocumentType("Receipt");
      receipts = receipts.filterDocuments(q);
    } else {
      q.setDocumentType("Receipt");
      receipts = application.performQuery(q);
    }
    
    if (directCosts != null) {
      q.setDocumentType("DirectCost");
      directCosts = directCosts.filterDocuments(q);
    } else {
      q.setDocumentType("DirectCost");
      directCosts = application.performQuery(q);
    }
    
    if (travels != null) {
      q.setDocumentType("Travel");
      travels = travels.filterDocuments(q);
    } else {
      q.setDocumentType("Travel");
      travels = application.performQuery(q);
    }
    
    if (drives != null) {
      q.setDocumentType("Drive");
      drives = drives.filterDocuments(q);
    } else {
      q.setDocumentType("Drive");
      drives = application.performQuery(q);
    }
    
    // Period costs use a fresh query with no project expression, so for every project all
    // PeriodCosts documents from the source data or the datastore are classified. Because
    // documents are keyed by link in the cost maps, repeating this per project does not add rows.
    Query query = new Query();
    query.setSpecialProperty("SQL_LoadAll", new Value(true));
    if (periodCosts != null) {
      query.setDocumentType("PeriodCosts");
      periodCosts = periodCosts.filterDocuments(query);
    } else {
      query.setDocumentType("PeriodCosts");
      periodCosts = application.performQuery(query);
    }
    
    // Each document is only filed into the cost maps here; rows on the Kosten sheet are written
    // later by fillCostSheet. The loop order does not affect output, because the maps are sorted.
    for (int i = 0; i < travels.getDocumentCount(); i++) {
      Document d = travels.getDocument(i);
      classifyCostOfDocument(application, d);
    }
    
    // Dienstreisen
    for (int i = 0; i < drives.getDocumentCount(); i++) {
      Document d = drives.getDocument(i);
      classifyCostOfDocument(application, d);
    }
    
    // Direkte Kosten
    for (int i = 0; i < directCosts.getDocumentCount(); i++) {
      Document d = directCosts.getDocument(i);
      classifyCostOfDocument(application, d);
    }
    
    // Belege      
    for (int i = 0; i < receipts.getDocumentCount(); i++) {
      Document d = receipts.getDocument(i);
      classifyCostOfDocument(application, d);
    }
    
    for (int i = 0; i < itemSheets.getDocumentCount(); i++) {
      Document d = itemSheets.getDocument(i);   
      classifyCostOfDocument(application, d);
    }
    
    for (int i = 0; i < foreignInvoiceLines.getDocumentCount(); i++) {
      Document d = foreignInvoiceLines.getDocument(i);
      classifyCostOfDocument(application, d);
    }
    
    // multi day costs
    for (int i = 0; i < periodCosts.getDocumentCount(); i++) {
      Document d = periodCosts.getDocument(i);
      classifyCostOfDocument(application, d);
    }
    
    /*** Arbeitskosten ***/
     
    s.selectWorksheet("Arbeitskosten");
    // Job rows start directly below the rows of earlier projects.
    int row = s.getMaxY() + 1;  
    
    // The project name goes on the same row as its first job and is left out entirely for a
    // project without jobs.
    if (jobs.getDocumentCount() != 0)
      setFieldValue("Project", row, project.getDisplayName(false));
    
    for (int i = 0; i < jobs.getDocumentCount(); i++) {
      
      Document d = jobs.getDocument(i);
      
      Job jobUtil = new Job(d);
      
      try {
      
        // Internal and external work cost for the report window, read through the shared
        // computation cache; the boolean flags select which cost the job utility computes.
        double costInternal = jobUtil.getWorkCostDouble(true, true, begin, end, recalculateCache, false);
        double costExternal = jobUtil.getWorkCostDouble(false, false, begin, end, recalculateCache, false);
        // Parallel lists of hourly prices, the second converted by the factor. Each period adds an
        // entry to both, with an empty string for a period without price, so positions stay
        // aligned. Example: periods priced 80 and 90 with a factor of 1.1 give "80.00; 90.00" and
        // "88.00; 99.00".
        StringList hourlyPricesInternalPartial = new StringList("; ");        
        StringList hourlyPricesInternalPartial2 = new StringList("; ");        
        JobPricing pricingInformationInternal = jobUtil.getJobPricing(recalculateCache, false);        
        for (int j = 0; j < pricingInformationInternal.getSalaryPeriodsSize(); j++) {
          PricingPeriod element = pricingInformationInternal.getSalaryPeriod(j);
          // With a full window only salary periods that overlap it contribute a price; if either
          // bound is missing, every salary period is listed.
          if (begin != null && end != null) {
            TimePeriod an = new TimePeriod(element.getBeginDate(), element.getEndDate());
            TimePeriod oh = new TimePeriod(begin, end);            
            if (an.overlaps(oh)) {
              Value hourlyPrice = element.getHourlyPrice();
              if (!hourlyPrice.isNull()) {
                hourlyPricesInternalPartial.add(StringUtils.printPrecision(hourlyPrice.doubleValue(), 2));
                hourlyPricesInternalPartial2.add(StringUtils.printPrecision(hourlyPrice.doubleValue()*factor, 2));
              } else {
                hourlyPricesInternalPartial.add("");
                hourlyPricesInternalPartial2.add(""); 
              }
            }
          } else {
            Value hourlyPrice = element.getHourlyPrice();
            if (!hourlyPrice.isNull()) {
              hourlyPricesInternalPartial.add(StringUtils.printPrecision(hourlyPrice.doubleValue(), 2));
              hourlyPricesInternalPartial2.add(StringUtils.printPrecision(hourlyPrice.doubleValue()*factor, 2));
            } else {
              hourlyPricesInternalPartial.add("");
              hourlyPricesInternalPartial2.add(""); 
            }
          }
        }
     
        // The external hourly price is looked up for the window start only, so a price change
        // inside the window is not shown in this column.
        double hourlyPriceExt = 
          ExternalJobPricing.getExternalPrice(
            d, 
            projectile.getSettings(), 
            begin, 
            recalculateCache, 
            false);
              
        double actualTime = jobUtil.getWorkingTime(begin, true, end, true, null, false);      
        
        // Both currencies' values are written even when the second currency is hidden.
        setFieldValue("Employee", row, application.getCaption(d.documentLinkValue("Employee"), false));
        setFieldValue("Job", row, d.getDisplayName(false));        
        setFieldValue("Internal1", row, costInternal);        
        setFieldValue("External1", row, costExternal);
        setFieldValue("Hours1", row, actualTime);        
        setFieldValue("HourlyPrice1", row, hourlyPricesInternalPartial.toString());        
        setFieldValue("HourlyPriceExt1", row, hourlyPriceExt);        
        setFieldValue("Internal2", row, costInternal * factor);        
        setFieldValue("External2", row, costExternal * factor);
        setFieldValue("Hours2", row, actualTime);        
        setFieldValue("HourlyPrice2", row, hourlyPricesInternalPartial2.toString());        
        setFieldValue("HourlyPriceExt2", row, hourlyPriceExt * factor);
        // The row advances only after a job succeeds, so when a datastore error occurs the next
        // job writes into the same row.
        row++;
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }    
    }
  }
  
  /**
   * Writes the grouped expense list. Each top cost name gets a header row, then its directly
   * booked documents, then each second-level name with "...." and its documents, then each
   * third-level name with "........" and its documents. Every group's total is written into its
   * header row once its children are done and uses brutto only; netto is summed only for the final
   * row.
   */
  protected void fillCostSheet(SpreadSheet s) {
    s.selectWorksheet("Kosten");
    int row = s.getMaxY() + 1;
    
    double overallSumNetto = 0.0;
    double overallSumBrutto = 0.0;
    
    Iterator iterator = topCostMap.keySet().iterator();
    while (iterator.hasNext()) {
      String costKey = (String) iterator.next();
      // The header row is remembered because its total is known only after all nested documents
      // are written.
      int topCostRow = row;
      double topCostSum = 0.0;
      setFieldValue("Cost", row, costKey);
      row++;
      
      if (documentCostHT.containsKey(costKey)) {
        TreeMap topDocuments = (TreeMap) documentCostHT.get(costKey);
        
        Iterator iteratorDoc = topDocuments.keySet().iterator();
        while (iteratorDoc.hasNext()) {
          
          String link = (String) iteratorDoc.next();
          Document doc = (Document) topDocuments.get(link);
          
          // fillWorkSheetLine returns netto at index 0 and brutto at index 1 after writing the
          // document's row.
          double[] topCostAmount = fillWorkSheetLine(doc, row);
          topCostSum += topCostAmount[1];
          overallSumNetto += topCostAmount[0];
          overallSumBrutto += topCostAmount[1];
          row++;
        }
      }
      
      TreeMap subCostMap = topCostMap.get(costKey);
      Iterator iteratorSub = subCostMap.keySet().iterator();
      while (iteratorSub.hasNext()) {
        String subCostKey = (String) iteratorSub.next();
        int costRow = row;
        double costSum = 0.0;
        setFieldValue("Cost", row, "...." + subCostKey);
        row++;
        
        if (documentCostHT.containsKey(subCostKey)) {
          TreeMap topDocuments = (TreeMap) documentCostHT.get(subCostKey);
          
          Iterator iteratorDoc = topDocuments.keySet().iterator();
          while (iteratorDoc.hasNext()) {
            
            String link = (String) iteratorDoc.next();
            Document doc = (Document) topDocuments.get(link);
          

            double[] costAmount = fillWorkSheetLine(doc, row);
            costSum += costAmount[1];
            // A document's brutto counts toward its own group and every enclosing group. Example:
            // 100 booked on top key A, 50 on its child B and 20 on B's child C give C 20, B 70, A
            // 170 and an overall brutto of 170.
            topCostSum += costAmount[1];
            overallSumNetto += costAmount[0];
            overallSumBrutto += costAmount[1];
            row++;
          }
        }
        
        
        if (level2CostMap.containsKey(subCostKey)) {
          TreeMap subSubCostMap = level2CostMap.get(subCostKey);
          Iterator iteratorSubSub = subSubCostMap.keySet().iterator();
          while (iteratorSubSub.hasNext()) {
            String subSubCostKey = (String) iteratorSubSub.next();
            // A third-level name is printed only when documents are booked on it, unlike the first
            // two levels, whose headers always appear.
            if (documentCostHT.containsKey(subSubCostKey)) {
              int subCostRow = row;
              double subCostSum = 0.0;
              setFieldValue("Cost", row, "........" + subSubCostKey);
              row++;
              
              TreeMap topDocuments = (TreeMap) documentCostHT.get(subSubCostKey);
              Iterator iteratorDoc = topDocuments.keySet().iterator();
              while (iteratorDoc.hasNext()) {
                String link = (String) iteratorDoc.next();
                Document doc = (Document) topDocuments.get(link);
                
                double[] subCostAmount = fillWorkSheetLine(doc, row);
                subCostSum += subCostAmount[1];
                costSum += subCostAmount[1];
                topCostSum += subCostAmount[1];
                overallSumNetto += subCostAmount[0];
                overallSumBrutto += subCostAmount[1];
                row++;
              }
              setFieldValue("Total", subCostRow, subCostSum);
            }           
          }          
        }        
        setFieldValue("Total", costRow, costSum);
      }   
      setFieldValue("Total", topCostRow, topCostSum);
      // Each top group ends with one extra row carrying the cost name in the column named " ",
      // which keeps the next group from starting directly below.
      setFieldValue(" ", row, costKey);      
      row ++;
    }
    // The final row holds the overall netto and brutto of every document written above.
    setFieldValue("Cost", row, application.getCaption("Chart", "Total"));
    setFieldValue("Netto", row, overallSumNetto);
    setFieldValue("Brutto", row, overallSumBrutto);
  }
  
  /**
   * Same column-by-column summing as the overload with precision arguments; this is the version
   * writeToOne calls for the Arbeitskosten sheet, adding the total row below the last filled row.
   */
  protected void createSum(SpreadSheet s) {
    int lines = s.getMaxY();     
    lines ++;        
    
    int internal1 = getColumn("Internal1") == null ? -1 : getColumn("Internal1").index;
    int internal2 = getColumn("Internal2") == null ? -1 : getColumn("Internal2").index;
    int external1 = getColumn("External1") == null ? -1 : getColumn("External1").index;
    int external2 = getColumn("External2") == null ? -1 : getColumn("External2").index;
    
    int netto1 = getColumn("Netto1") == null ? -1 : getColumn("Netto1").index;
    int netto2 = getColumn("Netto2") == null ? -1 : getColumn("Netto2").index;
    int brutto1 = getColumn("Brutto1") == null ? -1 : getColumn("Brutto1").index;
    int brutto2 = getColumn("Brutto2") == null ? -1 : getColumn("Brutto2").index;
    
    // Only Hours1 is read; its sum is written to both hour columns below, matching the rows, where
    // both carry the same value.
    int hours = getColumn("Hours1") == null ? -1 : getColumn("Hours1").index;
    
    double sum1 = 0, sum2 = 0, sum3 = 0, sum4 = 0, sum5 = 0, sum6 = 0,
           sum7 = 0, sum8 = 0, sum9 = 0;
    for (int i = 0; i < lines; i++) {
      if (internal1 != -1) {
        Cell cell = s.get(internal1, i);
        if (cell != null) sum1 += cell.getNumber();
      }
      if (internal2 != -1) {
        Cell cell = s.get(internal2, i);
        if (cell != null) sum2 += cell.getNumber();
      }
      if (external1 != -1) {
        Cell cell = s.get(external1, i);
        if (cell != null) sum3 += cell.getNumber();
      }
      if (external2 != -1) {
        Cell cell = s.get(external2, i);
        if (cell != null) sum4 += cell.getNumber();
      }
      if (netto1 != -1) {
        Cell cell = s.get(netto1, i);
        if (cell != null) sum5 += cell.getNumber();
      }
      if (netto2 != -1) {
        Cell cell = s.get(netto2, i);
        if (cell != null) sum6 += cell.getNumber();
      }
      if (brutto1 != -1) {
        Cell cell = s.get(brutto1, i);
        if (cell != null) sum7 += cell.getNumber();
      }
      if (brutto2 != -1) {
        Cell cell = s.get(brutto2, i);
        if (cell != null) sum8 += cell.getNumber();
      }
      if (hours != -1) {
        Cell cell = s.get(hours, i);
        if (cell != null) sum9 += cell.getNumber();
      }
    }
    setFieldValue("Currency1", lines, application.getCaption("Chart", "Total"));
    setFieldValue("Internal1", lines, sum1);    
    setFieldValue("Internal2", lines, sum2);
    setFieldValue("External1", lines, sum3);
    setFieldValue("External2", lines, sum4);
    setFieldValue("Netto1", lines, sum5);
    setFieldValue("Netto2", lines, sum6);
    setFieldValue("Brutto1", lines, sum7);
    setFieldValue("Brutto2", lines, sum8);
    setFieldValue("Hours1", lines, sum9);
    setFieldValue("Hours2", lines, sum9);        
  }
  
  /**
   * Fill the cost maps with data to receive a structure
   * like this:
   * 
   * topCostMap:
   * --> level2CostMap:
   * ---> documentCostHT:
   */
  protected void classifyCostOfDocument(Application application, Document d) {
    
    // Documents without a Cost field, with a null Cost or whose cost document cannot be loaded are
    // left out of the Kosten sheet.
    if (d.hasValue("Cost")) {
      Document costDoc = null;
      if (!d.getValue("Cost").isNull()) {
        DocumentLink costLink = d.documentLinkValue("Cost");
        // Access control is switched off only for this load and switched back on right after, so
        // the link is restored whether or not the load succeeded.
        costLink.setAccessControl(false);
        try {
         costDoc = application.getDocument(costLink);
        } catch (DataNotFoundException ex) {
         application.handleException(ex);
        } catch (AccessException ex) {
         application.handleException(ex);
        }
        costLink.setAccessControl(true);
      }
      if (costDoc != null) {        
        // All grouping uses the cost document's "Cost" string, so two cost documents with the same
        // name fall into one group.
        String costKey = costDoc.stringValue("Cost");      
        
        TreeMap documentsMap = new TreeMap();
        if (documentCostHT.containsKey(costKey)) {
          documentsMap = (TreeMap) documentCostHT.get(costKey);
        } 
        // The expense is filed under its cost name before the hierarchy is worked out, so it is
        // kept even when the early return below is taken.
        documentsMap.put(new DocumentLink(d).toString(), d);
        documentCostHT.put(costKey, documentsMap);
        
        // A cost without a parent becomes a top key; otherwise its parent and grandparent decide
        // the level.
        if (costDoc.getValue("ParentCost").isNull()) {
          if (!topCostMap.containsKey(costKey))
            topCostMap.put(costKey, new TreeMap<String, Document>());
          
        } else {
          Document parentCostDoc = getParentCost(costDoc);
          // getParentCost returns null for a null argument, so a failed parent load also leaves
          // topCostDoc null.
          Document topCostDoc = getParentCost(parentCostDoc);
          
          // If the parent cannot be loaded, the cost is listed as a top key of its own.
          if (parentCostDoc == null) {
            if (!topCostMap.containsKey(costKey))
              topCostMap.put(costKey, new TreeMap<String, Document>());
            return;
          }
          String parentCostKey = parentCostDoc.stringValue("Cost");
          
          // With a parent but no grandparent, the parent is the top key and this cost sits below
          // it as a second-level key.
          if (topCostDoc == null) {
           if (!topCostMap.containsKey(parentCostKey)) {           
             TreeMap<String, Document> subCostMap = new TreeMap<String, Document>();
             subCostMap.put(costKey, costDoc);
             topCostMap.put(parentCostKey, subCostMap);
           } else {
             TreeMap<String, Document> subCostMap = topCostMap.get(parentCostKey);
             if (!subCostMap.containsKey(costKey)) {
              subCostMap.put(costKey, costDoc);
              topCostMap.put(parentCostKey, subCostMap);
             }
           } 
          } else {
            // With a grandparent, that grandparent becomes the top key, the parent goes under it
            // and this cost goes into level2CostMap under the parent. Ancestors above the
            // grandparent are never looked up, so a deeper cost is still shown only three levels
            // deep.
            String topCostKey = topCostDoc.stringValue("Cost");
            if (!topCostMap.containsKey(topCostKey)) {           
              TreeMap<String, Document> subCostMap = new TreeMap<String, Document>();
              subCostMap.put(parentCostKey, parentCostDoc);
              topCostMap.put(topCostKey, subCostMap);
            } else {
              TreeMap treeMap = topCostMap.get(topCostKey);
              TreeMap<String, Document> subCostMap = treeMap;
              if (!subCostMap.containsKey(parentCostKey)) {
               subCostMap.put(parentCostKey, parentCostDoc);
               topCostMap.put(topCostKey, subCostMap);
              }
            }
            if (!level2CostMap.containsKey(parentCostKey)) {
              TreeMap<String, Document> subSubCostMap = new TreeMap<String, Document>();
              subSubCostMap.put(costKey, costDoc);
              level2CostMap.put(parentCostKey, subSubCostMap);
            } else {              
              TreeMap<String, Document> subSubCostMap = level2CostMap.get(parentCostKey);
              if (!subSubCostMap.containsKey(costKey)) {
               subSubCostMap.put(costKey, costDoc);
               level2CostMap.put(parentCostKey, subSubCostMap);
              }
            }
          }          
        } 
      }
    }
  }
  
  /**
   * Write the detail values of a cost document into the given line
   * of the cost sheet.
   * 
   * @param d
   * @param line
   * @return netto and brutto as double[]
   */
  protected double[] fillWorkSheetLine(Document d, int line) {
    
    // Types not matched below leave these empty strings and zero amounts, which are still written
    // to the row.
    String description = "";
    String employee = "";
    String date = "";
    String purpose = "";
    double netto = 0.0;
    double brutto = 0.0;
    
    if (d.getType().equals("Travel")) {
      description = d.getDisplayName(true);
      if (!d.getValue("Employee").isNull())
        employee = application.getCaption(d.documentLinkValue("Employee"), false);
      if (!d.getValue("TimeBegin").isNull())
        date = d.dateValue("TimeBegin").getDateString();
      if (!d.getValue("Purpose").isNull())
        purpose = d.stringValue("Purpose");
      // A travel's Sum is reduced by the Amount of each linked receipt and drive, and brutto
      // equals the remaining netto. Example: Sum 500 with a receipt of 120 and a drive of 80 gives
      // 300 for both. Those receipts and drives appear in their own rows when they carry a Cost.
      netto = d.doubleValue("Sum");
      ValueList receipts = d.collectionValue("Receipts");
      for (int i = 0; i < receipts.size(); i++) {
        DocumentLink receiptLink = receipts.get(i).documentLinkValue();
        receiptLink.setAccessControl(false);
        Document receiptDoc = null;
        try {
          receiptDoc = application.getDocument(receiptLink);
        } catch (DataNotFoundException ex) {
          application.handleException(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        } 
        receiptLink.setAccessControl(true);
        // A linked receipt that cannot be loaded or has no Amount is not subtracted.
        if (receiptDoc != null) {
          double receiptNet = 0.0;
          if (!receiptDoc.getValue("Amount").isNull()) {
            receiptNet = receiptDoc.doubleValue("Amount");
            netto -= receiptNet;
          }
        }
      }
      ValueList drives = d.collectionValue("Drives");
      for (int i = 0; i < drives.size(); i++) {
        DocumentLink driveLink = drives.get(i).documentLinkValue();
        driveLink.setAccessControl(false);
        Document driveDoc = null;
        try {
          driveDoc = application.getDocument(driveLink);
        } catch (DataNotFoundException ex) {
          application.handleException(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        } 
        driveLink.setAccessControl(true);
        if (driveDoc != null) {
          double driveNet = 0.0;
          if (!driveDoc.getValue("Amount").isNull()) {
            driveNet = driveDoc.doubleValue("Amount");
            netto -= driveNet;
          }
        }
      }
      brutto = netto;
    } else if (d.getType().equals("Drive")) {
      description = d.getDisplayName(true);
      if (!d.getValue("Employee").isNull())
        employee = application.getCaption(d.documentLinkValue("Employee"), false);
      if (!d.getValue("DriveBegin").isNull())
        date = d.dateValue("DriveBegin").getDateString();
      if (!d.getValue("Purpose").isNull())
        purpose = d.stringValue("Purpose");
      netto = d.doubleValue("Amount");
      Drive driveUtil = new Drive(d);
      // Brutto is the second element of the array that the drive utility computes for its cost.
      brutto = driveUtil.driveCost()[1];
    } else if (d.getType().equals("Receipt")) {
      description = d.getDisplayName(true);
      if (!d.getValue("Employee").isNull())
        employee = application.getCaption(d.documentLinkValue("Employee"), false);
      if (!d.getValue("Date").isNull())
        date = d.dateValue("Date").getDateString();
      if (!d.getValue("Description").isNull())
        purpose = d.stringValue("Description");
      netto = d.doubleValue("Amount");
      brutto = d.doubleValue("AmountTotal");
    } else if (d.getType().equals("DirectCost")) {
      description = d.getDisplayName(true);
      if (!d.getValue("Employee").isNull())
        employee = application.getCaption(d.documentLinkValue("Employee"), false);
      if (!d.getValue("Date").isNull())
        date = d.dateValue("Date").getDateString();
      if (!d.getValue("Description").isNull())
        purpose = d.stringValue("Description");
      netto = d.doubleValue("Amount");
      brutto = d.doubleValue("AmountTotal");
    } else if (d.getType().equals("PeriodCosts")) {
      description = d.getDisplayName(true);
      if (!d.getValue("ReceiptDate").isNull())
        date = d.dateValue("ReceiptDate").getDateString();
      else if (!d.getValue("DateBegin").isNull())
        date = d.dateValue("DateBegin").getDateString();
      if (!d.getValue("Description").isNull())
        purpose = d.stringValue("Description");
      
      // Missing period dates stay null, which makes comparePeriods return a full share of 1.0.
      DateTime beginDate = null;
      if (!d.getValue("DateBegin").isNull())
        beginDate = d.dateValue("DateBegin");
      
      DateTime endDate = null;
      if (!d.getValue("DateEnd").isNull())
        endDate = d.dateValue("DateEnd");
            
      // The initial 1 is replaced straight away; comparePeriods itself yields 1.0 when any bound
      // is missing.
      double periodQuota = 1;
      periodQuota = comparePeriods(begin, end, beginDate, endDate);

      netto = d.doubleValue("Amount");
      double subBrutto = d.doubleValue("AmountTotal");
      // Brutto is Total prorated to the window, and netto is scaled by the same ratio of brutto to
      // AmountTotal. Example: Amount 840, AmountTotal 1000, Total 1000 and a share of 0.5 give
      // brutto 500 and netto 500 / 1000 * 840 = 420. With AmountTotal 0 or below, netto stays the
      // unscaled Amount.
      brutto = d.doubleValue("Total") * periodQuota;
      if (subBrutto > 0)
        netto = (brutto / subBrutto) * netto;
      
    } else if (d.getType().equals("ForeignInvoiceLine")) {
      description = d.getDisplayName(true);
      // Employee and date come from the invoice the line belongs to, loaded through the invoice
      // cache.
      if (!d.getValue("Invoice").isNull()) {
        DocumentLink foreignInvoiceLink = d.documentLinkValue("Invoice");
        Document foreignInvoice = getForeignInvoice(application, foreignInvoiceLink);
        if (foreignInvoice != null) {
          if (!foreignInvoice.getValue("Employee").isNull())
            employee = application.getCaption(foreignInvoice.documentLinkValue("Employee"), false);
          if (!foreignInvoice.getValue("InvoiceDate").isNull())
            date = foreignInvoice.dateValue("InvoiceDate").getDateString();
        }
      }
      if (!d.getValue("Description").isNull())
        purpose = d.stringValue("Description");
      // For invoice lines the internal and external amounts fill the netto and brutto columns.
      netto = d.doubleValue("AmountInternal");
      brutto = d.doubleValue("AmountExternal");
    } else if (d.getType().equals("ItemSheet")) {
      description = d.getDisplayName(true);    
      if (!d.getValue("Employee").isNull())
        employee = application.getCaption(d.documentLinkValue("Employee"), false);
      if (!d.getValue("Date").isNull())
        date = d.dateValue("Date").getDateString();
      if (!d.getValue("Item").isNull())
        purpose = application.getCaption(d.documentLinkValue("Item"), false);
      // For item sheets the selling price is used as netto and AmountTotal as brutto.
      netto = d.doubleValue("SellingPrice");
      brutto = d.doubleValue("AmountTotal");
    }
    setFieldValue("Description", line, description);
    setFieldValue("Employee", line, employee);
    setFieldValue("Date", line, date);
    setFieldValue("Purpose", line, purpose);
    setFieldValue("Netto", line, netto);
    setFieldValue("Brutto", line, brutto);
    // Returned so fillCostSheet can add the same amounts to group and overall totals without
    // reading the sheet back.
    double[] result = new double[2];
    result[0] = netto;
    result[1] = brutto;
    return result;
  }


  /**
   * Loads the cost document named by ParentCost with access control off for that one load. Null is
   * returned for a null document, a missing or null ParentCost, or a failed load.
   */
  protected Document getParentCost(Document doc) {
    if (doc == null) return null;
    Value temp = doc.getValue("ParentCost");
    if (temp == null || temp.isNull()) return null;
    Document parent = null;
    String key = doc.stringValue("Cost");
    // The parent cache is keyed by the child's cost name, not by the parent link. Two cost
    // documents with the same "Cost" string therefore share one cached parent. A failed load is
    // not cached (Hashtable takes no null), so it is tried again.
    if (parentCostLookUp.containsKey(key)) {
      parent = parentCostLookUp.get(key);
    } else {
      Application app = doc.getApplication();
      DocumentLink parentLink = temp.documentLinkValue();
      parentLink.setAccessControl(false);
      try {
        parent = app.getDocument(parentLink);
      } catch (AccessException ex) {
        app.handleException(ex);
      } catch (DataNotFoundException ex) {
        app.handleException(ex);
      }
      parentLink.setAccessControl(true);
      if (parent != null)
        parentCostLookUp.put(key, parent);
    }
    return parent;
  }
  
  /**
   * Loads each foreign invoice once with access control off for the load, and answers later lines
   * of the same invoice from foreignInvoicesHT.
   */
  protected Document getForeignInvoice(Application app, DocumentLink link) {
      Document foreignInvoice = null;
      if (foreignInvoicesHT.containsKey(link)) {
        foreignInvoice = foreignInvoicesHT.get(link);
        if (foreignInvoice != null) return foreignInvoice;
      } else {
        link.setAccessControl(false);
        try {
          foreignInvoice = app.getDocument(link);
        } catch (DataNotFoundException ex) {
          app.handleException(ex);        
        } catch (AccessException ex) {
          app.handleException(ex);
        }
        link.setAccessControl(true);
        foreignInvoicesHT.put(link, foreignInvoice);
      }
      return foreignInvoice;
  }
  
  /**
   * Returns the fraction of the second period, the cost's own dates, that falls inside the first,
   * the report window. Both are compared as epoch milliseconds. Either period lacking a bound
   * gives 1.0, so the cost is taken in full.
   */
  protected double comparePeriods(DateTime begin1, DateTime end1, DateTime begin2, DateTime end2) {
    double result = 1.0;
    if (begin1 == null || end1 == null)
      return result;
    else {
      if (begin2 == null || end2 == null)
        return result;
      else {
        // The overlap runs from the later of the two starts to the earlier of the two ends; it is
        // empty when its end is not after its start.
        long overlapBegin = Math.max(begin1.getTime().getTime(), begin2.getTime().getTime());
        long overlapEnd = Math.min(end1.getTime().getTime(), end2.getTime().getTime());
        long msecs2 = end2.getTime().getTime() - begin2.getTime().getTime();
        // Share of the cost's own period that overlaps the report window, used to prorate a
        // period cost. Example: a 30-day overlap with a 90-day cost gives 30/90 = 0.333, so a
        // Total of 900 becomes a brutto of 300. A cost with no period length counts fully when
        // its date lies in the window, and a cost outside the window counts nothing.
        if (msecs2 <= 0)
          return (overlapEnd >= overlapBegin) ? 1.0 : 0.0;
        if (overlapEnd <= overlapBegin)
          return 0.0;
        result = (double) (overlapEnd - overlapBegin) / (double) msecs2;
        return result;
      }
    }
  }

  
  /**
   * Registers this class under the "AssessmentChart" group with the action name
   * "PerformChartCostDetailQMC".
   */
  @Override
  public void registerChart() {
    ChartRegistry.registerChart("AssessmentChart", "PerformChartCostDetailQMC", getClass());
  }

}
