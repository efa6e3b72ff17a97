/*
 * Builds a report that lists every budget position of the selected projects with its ordered
 * quantity and amount, the billed turnover against it and the resulting margin. The constructor
 * taking an application registers a session template that describes the report line fields, so
 * they can be laid out in designer mode. evaluate gathers the projects from the chart filter, or
 * else every project without a parent, and hands them to fillReportDocuments, which produces one
 * line document per budget. The lines, the report definition, the chosen output format and a
 * footer with the chart parameters are then rendered into files added to the chart result.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.Map;

/*
 * Report showing the budget positions of the projects together with
 * the billed turnover and the margin per position.
 */
public class OrderPositionChart extends AbstractReportBasedChart {
  
  private static final String chartDocumentType = "OrderPositionChart";

  /**
   * Creates no session template, unlike the constructor taking an application.
   */
  public OrderPositionChart() {
  }

  /**
   * The template registered here lists the fields that fillReportDocuments fills on each line.
   */
  public OrderPositionChart(Application application) {
    super(application, chartDocumentType);
    createSessionTemplates(application);
  }

  public boolean evaluate(Document parameters, ChartResult result) {

    // The source data comes back keyed by document type, and only the "Project" collection is read
    // below.
    ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectEffortFilter(application), Fullname.fullname("./config/charts/Empty.xml"));
    Map<String, CollectionDocument> data = filter.getSourceData(parameters);

    DateTime begin = parameters.dateValue("Start");
    DateTime end = parameters.dateValue("End");

    CollectionDocument projects = data.get("Project");

    // When the filter yields no project collection, the report falls back to all projects.
    if(projects == null){
      //No Projects
      Query q = new Query();
      q.setDocumentType("Project");
      // An empty ParentProject selects only the projects that have no parent project.
      q.add(Query.exp("ParentProject", "=", new Value("")));
      projects = application.performQuery(q);
    }
    
    CollectionDocument reportData = fillReportDocuments(projects, begin, end);
    ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);

    // With no lines, evaluate skips the report and returns false with a "No data found" message.
    if(reportData.getDocumentCount() > 0){

      Document line = reportData.getDocument(0);
      DocumentTemplate template = line.getTemplate();

      // The template is taken from the first line, so every line is expected to share its document
      // type.
      if (template == null) {
        template = createChartTemplate(line);
      }

      reportDefinition.setTemplate(template);

      OutputFormat format = OutputFormat.DEFAULT;

      try{
        // An unset Display keeps the default format, and a CHART request is also turned into the
        // default.
        if(!parameters.getValue("Display").isNull()){
          format = OutputFormat.forName(parameters.stringValue("Display"));
          if(format == OutputFormat.CHART){
            format = OutputFormat.DEFAULT;
          }
        }
      }
      catch(ClassNotFoundException ex){
        application.log(ex);
        format = OutputFormat.DEFAULT;
      }
      String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
      // Only the first directory returned is used as the output location.
      String outputDirectory = fileNames[0];
      String urlBase = null;
      if (application instanceof ServletApplication) {
        urlBase = ((ServletApplication) application).getServletURL();
      }
      else {
        urlBase = "" + application.getSystemProperty("ApplicationURL");
      }
      try {
        Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

        // The footer is rebuilt as the chart's parameter info, followed by the evaluated content
        // of any footer the definition already had.
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

        Block reportFooter = report.getReportFooter();
        if (reportFooter != null)
          reportFooter.evaluate(null).flush(parameterInfo);

        report.setReportFooter(parameterInfo);

        // Any failure while building or generating the report is logged and marks the result
        // invalid. evaluate still returns true below, because data was found.
        result.addFiles(report.generate(outputDirectory));
      } catch (ParseException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
      catch (ApplicationException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      } catch (IOException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      } catch (BaseException ex) {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
      return true;
    }
    
    result.setValid(false);
    result.setErrorMessage(new LocalizedString("System", "No data found"));
    return false;

  }

  /**
   * Each project contributes one line per budget, in project order and then budget order. Every
   * line holds the order values, the billed values found through the budget's item, and the margin
   * taken from the budget's extern and intern amounts.
   */
  protected CollectionDocument fillReportDocuments(CollectionDocument projects, DateTime begin, DateTime end) {
    CollectionDocument result = new CollectionDocumentImpl(application);

    for(int p=0; p< projects.getDocumentCount(); p++){

      Document project = projects.getDocument(p);

      Project projectUtil = new Project(project);

      CollectionDocument budgets = projectUtil.getBudgets(true, false);

      for(int b=0; b<budgets.getDocumentCount(); b++) {

        Document budget = budgets.getDocument(b);

        Document line = application.create(chartDocumentType);

        Value unitLink = new Value(Value.TYPE_DOCUMENT_LINK);
        Value projectLink = new Value(Value.TYPE_DOCUMENT_LINK);
        String projDescr = "";
        String itemUnit = "";
        String orderNumber="";
        // The budget's supplier is copied onto the line as it is stored.
        Value supplier = budget.getValue("Supplier");
        double price = 0;
        double orderQuantity = budget.doubleValue("Amount");

        if (project != null) {
          unitLink = project.getValue("Unit");
          projectLink= new Value(project.createDocumentLink());
          projDescr = project.stringValue("Description");
        }
        
        // get the confirmation Number from ConfirmationHeader
        if(budget.hasValue("ConfirmationHeader") && !budget.getValue("ConfirmationHeader").isNull()){
          // The order number stays empty when there is no confirmation, when it has no number, or
          // when following the link fails.
          try{
            Document confirmation = budget.followLink("ConfirmationHeader",false);
            if(confirmation != null && confirmation.hasValue("ConfirmationNumber") && !confirmation.getValue("ConfirmationNumber").isNull()){
              orderNumber = confirmation.stringValue("ConfirmationNumber");
            }
          } catch (DatastoreException ex) {
            application.log(ex);
          } catch (AccessException ex) {
          }
        }

        // a budget line either links an item or describes the position as fulltext
        double orderAmount = 0.0;
        Document item = null;

        // With an item, the item's purchase price times the budget's amount gives the order
        // amount. For example, a price of 12.5 and an amount of 8 give 100.
        if(!budget.getValue("Item").isNull()){
          try {
            item = budget.followLink("Item", false);

            if(item != null){
              itemUnit = item.stringValue("Unit");
              price = item.doubleValue("PurchasePrice");
            }
          } catch (DatastoreException ex) {
            application.log(ex);
          } catch (AccessException ex) {
          }
          orderAmount = price * orderQuantity;
        }
        else{

          /* Without an item the external budget is taken as price
           * if a quantity is given.
           */
          if(orderQuantity !=0){
            // Without an item, price holds the extern budget only when a quantity is set, and the
            // order amount is the intern budget directly, without multiplying by the quantity.
            price = budget.doubleValue("BudgetExtern");
          }
          orderAmount = budget.doubleValue("BudgetIntern");
        }

        line.setValue("Unit", unitLink);
        line.setValue("Project", projectLink);
        line.setValue("OrderNumber", orderNumber);
        line.setValue("Description", projDescr);
        line.setValue("Supplier",supplier);
        line.setValue("PriceUnit", price);
        line.setValue("UnitItem", itemUnit);
        line.setValue("OrderQuantity",orderQuantity);
        line.setValue("OrderAmount",orderAmount);

        /* The billed invoice lines of the top project whose source is an
         * item sheet for the item of this budget are summed up into the
         * turnover of this budget.
         * The query for InvoiceLine joins InvoiceHeader.
         */

        double billedQuantity = 0.0;
        double turnoverAmount = 0.0;

        // Budgets without a linked item get no turnover and no billed quantity, so both stay 0.
        // For budgets with an item, the query runs once per budget.
        if(item !=null){
          Query query = new Query();
          // Access control is switched off, so invoice lines are read whether or not the user may
          // see them.
          query.setAccessControl(false);
          query.setDocumentType("InvoiceLine");
          query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
          query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
          // The invoices are matched against the project's TopProject value, not against the
          // project itself.
          query.add(Query.exp("InvoiceHeader.Project", "=", new Value(project.getValue("TopProject"))));

          CollectionDocument invLines = application.performQuery(query);
          for(int i=0; i<invLines.getDocumentCount(); i++){
            Document invLine = invLines.getDocument(i);

            if(!invLine.getValue("Source").isNull()){
              try {

                Document source = invLine.followLink("Source", false);
                // A line counts only when its source is an ItemSheet whose Item value, compared
                // with a link to this budget's item, matches. Its external amount then adds to the
                // turnover and its hours add to the billed quantity.
                if(source != null && source.getType().equals("ItemSheet") && source.getValue("Item").compareTo((byte) 0, new Value(item.createDocumentLink()))){
                  turnoverAmount+=invLine.doubleValue("AmountExternal");
                  billedQuantity+=invLine.doubleValue("Hours");
                }

              } catch (DatastoreException ex) {
                application.log(ex);
              } catch (AccessException ex) {

              }
            }
          }
        }


        double marginPerc = 0.0;
        double marginAbs = 0.0;


        double extAmount = budget.doubleValue("BudgetExtern");
        double intAmount = budget.doubleValue("BudgetIntern");

        // The margin percent stays 0 when the extern budget is 0, which avoids a division by zero.
        if(extAmount !=0){
          marginPerc = (extAmount - intAmount)/extAmount * 100;
        }

        // The margin amount applies the budget's margin percent to the billed turnover. For
        // example, an extern budget of 1000 and an intern budget of 800 give 20 %, and a turnover
        // of 500 then gives 100.
        marginAbs  = turnoverAmount * marginPerc / 100;

        line.setValue("NumberHours", billedQuantity);
        line.setValue("Turnover", turnoverAmount);
        line.setValue("RebatePercent", marginPerc);
        line.setValue("RebateAmount", marginAbs);

        // The deltas are what remains of the order. For example, 10 ordered and 4 billed leave 6,
        // and the value turns negative when more was billed than ordered.
        line.setValue("DeltaBudgetHours", orderQuantity - billedQuantity);
        line.setValue("DeltaBudgetAmount", orderAmount - turnoverAmount);

        result.addDocument(line);

      }
    }

    return result;
  }

  @Override
  public void registerChart() {
      // Registers this class under the "AssessmentChart" group with the name
      // "PerformOrderPositionChart".
      ChartRegistry.registerChart("AssessmentChart", "PerformOrderPositionChart", getClass());
  }

  public byte getType() {
        return 2;
    }

  @Override
  public DocumentTemplate[] createReportSamples() {
    // The single sample is the template registered for the chart's line document type.
    DocumentTemplate[] samples = new DocumentTemplate[1];

    samples[0] = application.getTemplate(chartDocumentType);
    return samples;
  }

  @Override
  public boolean isDesigneableReport() {
    return true;
  }

  @Override
  public void createGlobalTemplates() {

  }

  /**
   * createSessionTemplate with the ability to change the template in the designermode
   * @param application
   */
  @Override
  public void createSessionTemplates(Application application) {

    try {
      // Each put line defines one field of the line document, so a field set in
      // fillReportDocuments has to appear here as well.
      DocumentHelper dh = new DocumentHelper();

      // fields visible in the designer chart
      dh.put("DocumentType="+chartDocumentType);
      dh.put("FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0");
      dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
      dh.put("FieldName=OrderNumber IsKey=0 Type=STRING Descriptive=0");
      dh.put("FieldName=Description IsKey=0 Type=STRING ");
      dh.put("FieldName=UnitItem IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.Unit ");
      dh.put("FieldName=OrderQuantity IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
      dh.put("FieldName=PriceUnit IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
      // Caption overrides the label shown for a field, as it does for OrderAmount here.
      dh.put("FieldName=OrderAmount Caption=OrderingAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
      dh.put("FieldName=Supplier IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0 Caption=Subcontractor");
      dh.put("FieldName=NumberHours Caption=UnitsTurnover IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      dh.put("FieldName=Turnover IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
      dh.put("FieldName=RebatePercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Caption=MarginPercent");
      dh.put("FieldName=RebateAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Caption=MarginAmount");
      dh.put("FieldName=DeltaBudgetHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      dh.put("FieldName=DeltaBudgetAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
      Document template = dh.getDocument(application);

      // The template is added to the session under the name "Default" after being passed through
      // createChartTemplate.
      Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

    } catch (DuplicateValueException ex) {
      application.log(ex);
    }
  }
  
}
