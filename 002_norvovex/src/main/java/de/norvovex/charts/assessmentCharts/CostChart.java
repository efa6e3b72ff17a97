/*
 * Builds a cost assessment report that compares budget with actual cost for each cost type. The
 * report has one block of rows per project, an all-projects block and a legend table, and can
 * include a chart image. evaluate loads the filtered source data and settles the project list,
 * then calls fillReportDocuments once per project. Each call appends that project's rows to
 * reportData and its legend row to legendData, and merges its per-cost-type totals into a shared
 * sorted map. evaluate then appends the combined rows and a grand sum and renders everything
 * through report definitions. Those definitions rely on the session templates that
 * createSessionTemplates registers during construction.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.chart.ChartReport;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ChartCostFilter;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.Budget;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.ResourceUsage;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CostChart extends AbstractReportBasedChart {

   /**
    * Sort order set to ascending Project in the application constructor; evaluate itself sorts
    * projects by the application's descriptive sorting.
    */
   protected Sorting   sorting;

   /**
    * When true, getCost resolves every cost link to its top cost, so related cost types collapse
    * into one row. evaluate reloads it from the customization on each run.
    */
   protected boolean   groupByTopCost;

   /**
    * Controls whether the second-currency columns are written; defaults to true unless the
    * ShowSecondCurrency system property says otherwise.
    */
   private boolean     secondCurrency;

   /**
    * Row collection for the main report, shared by evaluate and fillReportDocuments; rows appear
    * in the order they are added, so call order sets the report layout.
    */
   CollectionDocument  reportData   = new CollectionDocumentImpl(application, false);

   /**
    * One legend row per project, appended by fillReportDocuments and rendered as a separate report
    * after the main one.
    */
   CollectionDocument  legendData   = new CollectionDocumentImpl(application, false);

   /**
    * Document type of every main report row; with the suffix "legend" it also names the legend row
    * type and the legend report definition.
    */
   private final static String chartDocumentType = "Report_CostChart";

   /**
    * Length of every accumulator array: index 0 is budget, 1 is actual cost, 2 is budget minus
    * cost and 3 is normalized cost. evaluate adds the four indexes by hand, so it expects at least
    * four.
    */
   int maxArray = 4;

   public CostChart() {
      super();
   }

   /**
    * Looks up the projectile component, which supplies currencies, exchange rates and cost helpers
    * for every later step.
    */
   public CostChart(Application application) {
      super(application, "CostChart");
      this.projectile = application.getComponentOfType(Projectile.class);
      sorting = new Sorting(application);
      sorting.sort("Project", true);
      secondCurrency = true;
      // The system property overrides the true default only when it exists and is not null.
      if (application.hasSystemProperty("ShowSecondCurrency") && !application.getSystemProperty("ShowSecondCurrency").isNull()) {
         secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
      }
      groupByTopCost = false;

      // Registers the row and legend templates for this session; the hasValue checks on
      // NormalizedCost fields later depend on whether these templates declared them.
      createSessionTemplates(application);

   }

   /**
    * Fills reportData and legendData, then renders them as a compound report with an optional
    * chart image and adds the generated files to result. Failures while generating are logged and
    * marked on result, but the method still returns true in that branch.
    */
   public boolean evaluate(Document parameters, ChartResult result) {
      boolean takeEmployeeUnit = false;
      if (parameters.hasValue("TakeEmployeeUnit"))
         takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");

      // The filter returns source collections keyed by document type such as Project, Job or
      // ItemSheet; a type missing from the map makes fillReportDocuments query the datastore for
      // it instead.
      ChartInputDataFilter filter = new ChartInputDataFilter(application, new ChartCostFilter(application, takeEmployeeUnit), Fullname.fullname("./config/charts/AssessmentChart_ChartCost.xml"));
      Map<String, CollectionDocument> data = filter.getSourceData(parameters);

      // Print constants and precisions of both currencies; the precisions are passed on to
      // fillReportDocuments.
      String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
      String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
      int precision1 = projectile.getDefaultCurrency().getPrecision();
      int precision2 = projectile.getSecondaryCurrency().getPrecision();

      MoneyExchange moneyExchange = projectile.getMoneyExchange();
      Document config = projectile.getCustomization("Projectile");
      // Read before the project loop because every getCost call inside fillReportDocuments uses
      // the field.
      if (config.hasValue("GroupByTopCost")) {
         groupByTopCost = config.booleanValue("GroupByTopCost");
      }
      // Rate for one unit of the default currency in the secondary currency as of now; every
      // second-currency value is a first-currency value times this. For example, with a rate of
      // 1.1, a budget of 1000 shows as 1100. If no rate exists the exception is ignored and factor
      // stays 0.0, so those columns come out as 0.
      double factor = 0.0;
      try {
         factor = moneyExchange.convert(1.0, fromCurrency, toCurrency, new DateTime());
      } catch (NoExchangeRateException ex) { }

      CollectionDocument projects = data.get("Project");
      // Without prefiltered projects, every Project document is loaded.
      if (projects == null) {
         Query q = new Query();
         q.setSpecialProperty("SQL_LoadAll", new Value(true));
         q.setDocumentType("Project");
         projects = application.performQuery(q);
      }

      // Reduces the list to top projects. Unless TopProjectsOnly is set, subprojects are added
      // back as separate entries. With TopProjectsOnly, fillReportDocuments folds each top
      // project's subprojects into its own query instead.
      projects = projectile.getTopProjects(projects);
      if (!parameters.booleanValue("TopProjectsOnly")) {
         projects = projectile.addSubProjects(projects);
      }
      projects.sort(application.getDescriptiveSorting());
      // Grand totals over all projects, indexed like the accumulator arrays described at maxArray.
      double[] sum = new double[maxArray];
      for (int i = 0; i < maxArray; i++) {
         sum[i] = 0.0;
      }
      // Per-cost-type totals across all projects, keyed by the localized cost type caption; the
      // TreeMap lists the all-projects rows in string order of those captions.
      TreeMap<String, double[]> costMap = new TreeMap<>();
      for (int i = 0; i < projects.getDocumentCount(); i++) {
         double[] localSum = null;
         try {
            // Each project is loaded through its link. Access or not-found errors are handled,
            // localSum stays null, and the project is skipped without affecting the grand sum.
            localSum = fillReportDocuments(application.getDocument(projects.getDocumentLink(i)), parameters.booleanValue("TopProjectsOnly"), data, parameters.dateTimeValue("Start"), parameters.dateTimeValue("End"), factor, precision1, precision2, costMap);
         } catch (AccessException ex) {
            application.handleException(ex);
         } catch (DataNotFoundException ex) {
            application.handleException(ex);
         }
         if (localSum == null) {
            continue;
         }
         sum[0] += localSum[0];
         sum[1] += localSum[1];
         sum[2] += localSum[2];
         sum[3] += localSum[3];
      }
      // Receives only the per-cost-type rows of the all-projects block, so the chart image gets
      // one category per cost type and no header or sum rows.
      CollectionDocument imageData = new CollectionDocumentImpl(application, false);
      // Header row carrying only a caption; it separates the per-project blocks from the
      // all-projects block below.
      Document lineDoc = application.create(chartDocumentType);
      lineDoc.setValue("Project", new Value(application.getCaption("Chart", "AllProjectsTotal")));
      reportData.addDocument(lineDoc);
      lineDoc = application.create(chartDocumentType);

      // One row per cost type from costMap. Only CostType is set, not Project, and a fresh
      // document is created after each add so no added row is changed afterwards.
      Iterator iterator = costMap.keySet().iterator();
      while(iterator.hasNext()) {
         String costType = (String) iterator.next();
         double[] array = costMap.get(costType);
         lineDoc.setValue("CostType", new Value(costType));
         lineDoc.setValue("InternalBudget1", new Value(array[0]));
         lineDoc.setValue("InternalCost1", new Value(array[1]));
         lineDoc.setValue("Differences1", new Value(array[2]));
         if (lineDoc.hasValue("NormalizedCost1")) {
            lineDoc.setValue("NormalizedCost1", new Value(array[3]));
         }
         if (secondCurrency) {
            // Second-currency values are the stored first-currency totals multiplied by factor,
            // not converted per document.
            lineDoc.setValue("InternalBudget2", new Value(array[0] * factor));
            lineDoc.setValue("InternalCost2", new Value(array[1] * factor));
            lineDoc.setValue("Differences2", new Value(array[2] * factor));
            if (lineDoc.hasValue("NormalizedCost2")){
               lineDoc.setValue("NormalizedCost2", new Value(array[3] * factor));
            }
         }
         reportData.addDocument(lineDoc);
         imageData.addDocument(lineDoc);
         lineDoc = application.create(chartDocumentType);
      }
      // Grand sum row; its values equal the sum of every project's Total row, because each
      // fillReportDocuments call returns that row's array.
      lineDoc.setValue("Project", new Value(application.getCaption("Chart", "Sum")));
      lineDoc.setValue("InternalBudget1", new Value(sum[0]));
      lineDoc.setValue("InternalCost1", new Value(sum[1]));
      lineDoc.setValue("Differences1", new Value(sum[2]));
      if (lineDoc.hasValue("NormalizedCost1")) {
         lineDoc.setValue("NormalizedCost1", new Value(sum[3]));
      }
      if (secondCurrency) {
         lineDoc.setValue("InternalBudget2", new Value(sum[0] * factor));
         lineDoc.setValue("InternalCost2", new Value(sum[1] * factor));
         lineDoc.setValue("Differences2", new Value(sum[2] * factor));
         if (lineDoc.hasValue("NormalizedCost1")) {
            lineDoc.setValue("NormalizedCost2", new Value(sum[3] * factor));
         }
      }
      reportData.addDocument(lineDoc);
      lineDoc = application.create(chartDocumentType);

      // Built-in totals are turned off because the rows above already contain explicit Total and
      // Sum lines.
      ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, chartParameters);
      reportDefinition.setShowTotals(ShowSums.NONE);
      if (reportData.getDocumentCount() > 0) {
         // The report template comes from the first row, or is derived from that row's fields when
         // the document has none.
         Document line = reportData.getDocument(0);
         DocumentTemplate template = line.getTemplate();
         if (template == null) {
            template = AbstractReportBasedChart.createChartTemplate(line);
         }
         reportDefinition.setTemplate(template);

         // The legend definition gets a template only when at least one legend row exists.
         ReportDefinition reportDefinitionLegend = getReportDefinition(chartDocumentType+ "legend", chartParameters);
         if (legendData.getDocumentCount() > 0) {
            Document line1 = legendData.getDocument(0);
            DocumentTemplate template1 = line1.getTemplate();
            if (template1 == null) {
               template1 = AbstractReportBasedChart.createChartTemplate(line1);
            }
            reportDefinitionLegend.setTemplate(template1);
         }
         // Used only when WithImage is true; otherwise it is never configured or rendered.
         BasicReportDefinition imageDefinition = new BasicReportDefinition(chartDocumentType+"Image", application);
         if (parameters.hasValue("WithImage") && parameters.booleanValue("WithImage")) {
            // Width is taken from the parameters unconditionally. Height falls back to 600, and
            // chart type falls back to 2 unless ChartType is present and not null, in which case
            // its string is parsed through Value.
            int width = parameters.intValue("Width");
            int height = 600;
            if (parameters.hasValue("Height") && !parameters.getValue("Height").isNull()) {
               height = parameters.intValue("Height");
            }
            int chartType = 2;
            if (parameters.hasValue("ChartType") && !parameters.getValue("ChartType").isNull()) {
               chartType = new Value(parameters.stringValue("ChartType")).intValue();
            }
            imageDefinition.setDocumentType(chartDocumentType);
            imageDefinition.setChartType((byte) chartType);
            imageDefinition.setChartFileFormat((byte) 0);
            imageDefinition.setChartHeight(height);
            imageDefinition.setChartWidth(width);
            // x and y axis are hard coded
            // first column: x range
            String caption = application.getCaption("Document", "CostType");
            // Turns the caption into a column name by changing spaces to underscores and dots to
            // commas; the unchanged caption is still passed as the display title.
            caption = StringUtils.change(" ", "_", caption);
            caption = StringUtils.change(".", ",", caption);
            imageDefinition.add(caption, true, (byte) 0, false, null, application.getCaption("Document", "CostType"), 1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
            // every further column: a data range
            caption = application.getCaption("Document", "InternalBudget1");
            caption = StringUtils.change(" ", "_", caption);
            caption = StringUtils.change(".", ",", caption);
            // The plotted data columns are budget, cost and difference in the first currency only;
            // normalized and second-currency values are not charted.
            imageDefinition.add(caption, true, (byte) 0, false, null, application.getCaption("Document", "InternalBudget1"), -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
            caption = application.getCaption("Document", "InternalCost1");
            caption = StringUtils.change(" ", "_", caption);
            caption = StringUtils.change(".", ",", caption);
            imageDefinition.add(caption, true, (byte) 0, false, null, application.getCaption("Document", "InternalCost1"), -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
            caption = application.getCaption("Document", "Differences1");
            caption = StringUtils.change(" ", "_", caption);
            caption = StringUtils.change(".", ",", caption);
            imageDefinition.add(caption, true, (byte) 0, false, null, application.getCaption("Document", "Differences1"), -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false);
            // The image template is taken from the first image row, following the same fallback as
            // the main template.
            if (imageData.getDocumentCount() > 0) {
               Document line1 = imageData.getDocument(0);
               DocumentTemplate template1 = line1.getTemplate();
               if (template1 == null) {
                  template1 = AbstractReportBasedChart.createChartTemplate(line1);
               }
               imageDefinition.setTemplate(template1);
            }
         }
         // Display selects the output format. CHART is mapped back to DEFAULT because the image is
         // produced separately below, and an unknown format name is logged and also falls back to
         // DEFAULT.
         OutputFormat format = OutputFormat.DEFAULT;
         try {
            if (!parameters.getValue("Display").isNull()) {
               format = OutputFormat.forName(parameters.stringValue("Display"));
               if (format == OutputFormat.CHART) {
                  format = OutputFormat.DEFAULT;
               }
            }
         } catch (ClassNotFoundException ex) {
            application.log(ex);
            format = OutputFormat.DEFAULT;
         }
         // The first downloadable charts directory receives both the report files and the chart
         // image.
         String fileNames[] = application.getDownloadableDirectories("./charts", "$charts", true);
         String outputDirectory = fileNames[0];
         String urlBase = null;
         // Links in the report use the servlet URL when running as a servlet, otherwise the string
         // form of the ApplicationURL property.
         if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
         } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
         }
         try {
            String title = null;
            // A title appears only when ShowTitle is present and true; otherwise the compound
            // report gets null.
            if ((parameters.hasValue("ShowTitle")) && parameters.booleanValue("ShowTitle"))
            {
               title = application.getCaption("Document", getName());
            }
            CompoundReport compoundReport = new CompoundReport(title);
            compoundReport.setSinglePagePerReport((parameters.hasValue("SinglePagePerReport")) && parameters.booleanValue("SinglePagePerReport"));

            // The main report is added before the legend report, which fixes their order in the
            // output.
            FormatingReport report = (FormatingReport) Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
            compoundReport.add(report, false);

            FormatingReport reportLegend = (FormatingReport) Report.createReport(reportDefinitionLegend, legendData, format, urlBase, parameters);
            compoundReport.add(reportLegend, false);

            File imageFile = null;
            try {
               // Collects the new footer: the optional image framed by two one-cell blank tables,
               // then the default parameter info, then the evaluated content of any existing
               // footer.
               TokenStream parameterInfo = new TokenStream();
               if ((parameters.hasValue("WithImage")) && parameters.booleanValue("WithImage")) {
                  Report imageReport = new ChartReport(application, imageData, imageDefinition);
                  // The chart report writes its files to the output directory, and the first file
                  // is taken as the image.
                  Fileset imageReportFiles = imageReport.generate(outputDirectory);
                  imageFile = imageReportFiles.get(0);
                  Image image = new Image(imageFile.getAbsolutePath());
                  Table emptyLine = new Table(1);
                  parameterInfo.write(emptyLine);
                  parameterInfo.write(new SimpleCell(" "));
                  parameterInfo.close(emptyLine);
                  parameterInfo.write(image);
                  parameterInfo.write(emptyLine);
                  parameterInfo.write(new SimpleCell(" "));
                  parameterInfo.close(emptyLine);
               }
               ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

               Block reportFooter = compoundReport.getReportFooter();
               if (reportFooter != null) {
                  reportFooter.evaluate(null).flush(parameterInfo);
               }
               // The assembled stream replaces the compound report's footer, which is why any
               // existing footer is flushed into it first.
               compoundReport.setReportFooter(parameterInfo);
            } catch (BaseException ex) {
               application.log(ex);
            }
            result.addFiles(compoundReport.generate(outputDirectory));
            if (imageFile != null) {
               // The image is also listed in the result, with the flag set only for HTML and VIEW
               // output.
               result.addFile(imageFile, ((format == OutputFormat.HTML) || (format == OutputFormat.VIEW)));
            }
         } catch (ParseException ex) {
            // Parse, application and I/O errors mark the result invalid with the exception
            // message.
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
         } catch (ApplicationException ex) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
         } catch (IOException ex) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
         }
         return true;
      } else {
         result.setValid(false);
         result.setErrorMessage(new LocalizedString("System", "No data found"));
          return false;
      }
   }

   /**
    * Appends one project's block to reportData: a header row, a work-cost row, one row per
    * budgeted cost type, one row per cost type that has cost but no budget, and a Total row. It
    * also appends one legend row. Every cost type row is merged into costMap, and the project
    * totals are returned for evaluate's grand sum.
    */
   protected double[] fillReportDocuments(Document topProject, boolean topProjectsOnly, Map<String, CollectionDocument> data, DateTime begin, DateTime end, double factor, int precision1, int precision2, TreeMap<String, double[]> costMap) {
      Document line = application.create(chartDocumentType);
      // Holds the work-cost values. When the cost type is new, this array is stored in costMap as
      // it is, so later merges for that key change it in place.
      double[] array = new double[maxArray];
      for (int i = 0; i < maxArray; i++) {
         array[i] = 0.0;
      }
      double[] sum = new double[maxArray];
      for (int i = 0; i < maxArray; i++) {
         sum[i] = 0.0;
      }
      Project projectUtil = null;
      projectUtil = new Project(topProject);
      Query q = new Query();
      // With TopProjectsOnly, the query matches the project and all its subprojects. For example,
      // two subprojects give three expressions: slots 0 and 1 for the subprojects and the last
      // slot for the top project, combined into one expression. Otherwise only the project itself
      // matches.
      if (topProjectsOnly) {
         CollectionDocument subProjects = projectUtil.getSubprojects(true);
         if (subProjects.getDocumentCount() != 0) {
            QueryExpression qe[] = new QueryExpression[subProjects.getDocumentCount() + 1];
            for (int i = 0; i < subProjects.getDocumentCount(); i++) {
               qe[i] = new QueryExpression("Project", (byte) 0, new Value(subProjects.getDocumentLink(i)));
            }
            qe[subProjects.getDocumentCount()] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(topProject)));
            q.addQueryExpression(new QueryExpression(false, qe));
         } else {
            q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(topProject))));
         }
      } else {
         q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(topProject))));
      }
      // The same query object is reused for every cost source below, so its document type must be
      // set right before each use.
      q.setSpecialProperty("SQL_LoadAll", new Value(true));

      line.setValue("Project", new Value(topProject.getDisplayName(false)));
      reportData.addDocument(line);
      // The header row was added, so a new row document is started for the work cost.
      line = application.create(chartDocumentType);

      try {
         String costType = application.getCaption("Chart", "WorkCost");
         line.setValue("CostType", new Value(costType));
         CollectionDocument jobs = data.get("Job");
         double internalBudget1 = 0.0;
         double internalCost1 = 0.0;
         double differences1 = 0.0;
         double normalizedCost = 0.0;
         // Without prefiltered jobs, budget and cost come from the project's estimated and actual
         // job cost for the period. With prefiltered jobs, budget is summed per matching job and
         // actual cost comes from getActualJobCost on those jobs.
         if (jobs == null) {
            Cost jobCost = projectUtil.getTotalJobCost(topProjectsOnly, begin, end, projectile.getComputationCache(), new Hashtable<>());
            internalBudget1 = jobCost.getInternalEstimated().doubleValue();
            internalCost1 = jobCost.getInternalActual().doubleValue();
            CollectionDocument projectJobs = projectUtil.getJobs(true, false);
            for (int j = 0; j < projectJobs.getDocumentCount(); j++) {
               Document jobDoc = projectJobs.getDocument(j);
               // Normalized cost is summed only when the row template declares NormalizedCost1,
               // using element 1 of each job's normalized costs.
               if (line.hasValue("NormalizedCost1")) {
                  normalizedCost = normalizedCost + JobUtils.getNormalizedCosts(jobDoc, begin, end)[1];
               }
            }
         } else {
            q.setDocumentType("Job");
            jobs = jobs.filterDocuments(q);
            for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
               Document jobDoc = jobs.getDocument(jobIndex);
               Job jobUtil = new Job(jobDoc);
               internalBudget1 = internalBudget1 + jobUtil.getCostDouble(true, begin, end, projectile.getComputationCache(), false);
               if (line.hasValue("NormalizedCost1")) {
                  normalizedCost = normalizedCost + JobUtils.getNormalizedCosts(jobDoc, begin, end)[1];
               }
            }
            internalCost1 = projectUtil.getActualJobCost(true, "Salary", begin, end, projectile.getComputationCache(), new Hashtable<>(), jobs, true)[0];
         }
         // Budget minus actual cost; for example, a budget of 5000 and a cost of 3200 give 1800,
         // and an overrun gives a negative value.
         differences1 = internalBudget1 - internalCost1;
         line.setValue("InternalBudget1", new Value(internalBudget1));
         line.setValue("InternalCost1", new Value(internalCost1));
         line.setValue("Differences1", new Value(differences1));
         if (line.hasValue("NormalizedCost1")) {
            line.setValue("NormalizedCost1", new Value(normalizedCost));
         }
         array[0] = internalBudget1;
         array[1] = internalCost1;
         array[2] = differences1;
         array[3] = normalizedCost;
         // Adds the work-cost values to the cross-project totals, creating the entry on first use.
         if (!costMap.containsKey(costType)) {
            costMap.put(costType, array);
         } else {
            double[] sumArray = costMap.get(costType);
            sumArray = addArray(sumArray, array);
            costMap.put(costType, sumArray);
         }
         if (secondCurrency) {
            line.setValue("InternalBudget2", new Value(internalBudget1 * factor));
            line.setValue("InternalCost2", new Value(internalCost1 * factor));
            line.setValue("Differences2", new Value(differences1 * factor));
            if (line.hasValue("NormalizedCost2")) {
               line.setValue("NormalizedCost2", new Value(normalizedCost * factor));
            }
         }
         // The project sum starts with the work-cost row; every cost type row below is added to
         // it.
         sum = addArray(sum, array);
         reportData.addDocument(line);
         line = application.create(chartDocumentType);
      } catch (DatastoreException ex) {
         application.handleException(ex);
      }

      // Budgets and actual costs per localized cost type caption. Hashtable enumeration order is
      // unspecified, so the order of these rows within a project is too.
      Hashtable<String, Double> costs = new Hashtable<String, Double>();
      Hashtable<String, Double> budgets = new Hashtable<String, Double>();

      CollectionDocument itemSheets = data.get("ItemSheet");
      CollectionDocument receipts = data.get("Receipt");
      CollectionDocument travels = data.get("Travel");
      CollectionDocument drives = data.get("Drive");
      CollectionDocument directCosts = data.get("DirectCost");
      CollectionDocument resourceUsages = data.get("ResourceUsage");

      // Each budget is scaled by its overlap with the period; for example, 12000 with an overlap
      // of 0.25 counts as 3000. Budgets whose cost cannot be resolved are left out.
      CollectionDocument allBudgets = projectUtil.getActualBudgets(topProjectsOnly);
      for (int i = 0; i < allBudgets.getDocumentCount(); i++) {
         Document budget = allBudgets.getDocument(i);
         double budgetAmount = budget.doubleValue("BudgetIntern");
         double overlap = Budget.getOverlap(budget, begin, end);
         budgetAmount *= overlap;
         DocumentLink link = budget.documentLinkValue("Cost");
         Document costDoc = getCost(application, link, groupByTopCost);
         if (costDoc != null) {
            String costType = application.getCaption("Value.Cost", costDoc.stringValue("Cost"));
            Double temp = budgets.get(costType);
            if (temp == null) {
               temp = new Double(budgetAmount);
               budgets.put(costType, temp);
            } else {
               temp = new Double(temp.doubleValue() + budgetAmount);
               budgets.put(costType, temp);
            }
         }
      }

      // Each source is either narrowed from the prefiltered data by the project query or loaded
      // with that query directly.
      if (itemSheets != null) {
         q.setDocumentType("ItemSheet");
         itemSheets = itemSheets.filterDocuments(q);
      } else {
         q.setDocumentType("ItemSheet");
         itemSheets = application.performQuery(q);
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
      // Travel uses a copy of the query so that the clearance-state exclusion does not stay on q
      // for drives and resource usages.
      if (travels != null) {
         Query qt = new Query(q);
         qt.setDocumentType("Travel");
         qt.add(TravelUtils.getExcludeClearanceStates());
         travels = travels.filterDocuments(qt);
      } else {
         Query qt = new Query(q);
         qt.setDocumentType("Travel");
         qt.add(TravelUtils.getExcludeClearanceStates());
         travels = application.performQuery(qt);
      }
      if (drives != null) {
         q.setDocumentType("Drive");
         drives = drives.filterDocuments(q);
      } else {
         q.setDocumentType("Drive");
         drives = application.performQuery(q);
      }

      if (resourceUsages != null) {
         q.setDocumentType("ResourceUsage");
         resourceUsages = resourceUsages.filterDocuments(q);
      } else {
         q.setDocumentType("ResourceUsage");
         resourceUsages = application.performQuery(q);
      }

      // Sachkost
      double sachKosten = 0;
      // Item sheets count their item's purchase price. Sheets without a Cost value go to the
      // Sachkosten bucket, and sheets whose item cannot be loaded are skipped.
      for (int i = 0; i < itemSheets.getDocumentCount(); i++) {
         Document itemSheet = itemSheets.getDocument(i);
         DocumentLink itemLink = itemSheet.documentLinkValue("Item");
         if (itemLink != null) {
            itemLink.setAccessControl(false);
            Document item = null;
            try {
               item = application.getDocument(itemLink);
            } catch (Exception ex) {
               application.handleException(ex);
               continue;
            }
            double kosten = item.doubleValue("PurchasePrice");
            if ((itemSheet.hasValue("Cost")) && !itemSheet.getValue("Cost").isNull()) {
               DocumentLink link = itemSheet.documentLinkValue("Cost");
               Document costDoc = getCost(application, link, groupByTopCost);
               if (costDoc != null) {
                  String costType = application.getCaption("Value.Cost", costDoc.stringValue("Cost"));
                  Double temp = costs.get(costType);
                  if (temp == null) {
                     temp = new Double(kosten);
                     costs.put(costType, temp);
                  } else {
                     temp = new Double(temp.doubleValue() + kosten);
                     costs.put(costType, temp);
                  }
               }
            } else {
               sachKosten = sachKosten + kosten;
            }
         }
      }
      // merge adds the bucket to an existing entry with the same caption, or creates the entry.
      if (sachKosten != 0) {
         costs.merge(application.getCaption("Value.Cost", "Sachkosten"), sachKosten, Double::sum);
      }
      double fahrtKosten = 0;
      for (int i = 0; i < drives.getDocumentCount(); i++) {
         Document drive = drives.getDocument(i);
         // Only drives without a Travel link are counted. Drives without a Cost value go into the
         // Fahrtkosten bucket.
         if (drive.documentLinkValue("Travel") == null) {
            double kosten = drive.doubleValue("Amount");
            if ((drive.hasValue("Cost")) && !drive.getValue("Cost").isNull()) {
               DocumentLink link = drive.documentLinkValue("Cost");
               Document costDoc = getCost(application, link, groupByTopCost);
               if (costDoc != null) {
                  String costType = application.getCaption("Value.Cost", costDoc.stringValue("Cost"));
                  Double temp = costs.get(costType);
                  if (temp == null) {
                     temp = new Double(kosten);
                     costs.put(costType, temp);
                  } else {
                     temp = new Double(temp.doubleValue() + kosten);
                     costs.put(costType, temp);
                  }
               }
            } else {
               fahrtKosten = fahrtKosten + kosten;
            }
         }
      }
      if (fahrtKosten != 0) {
         costs.merge(application.getCaption("Value.Cost", "Fahrtkosten"), fahrtKosten, Double::sum);
      }
      double reiseKosten = 0;
      // Travels count their Sum. Those without a Cost value go into the Reisekosten bucket.
      for (int i = 0; i < travels.getDocumentCount(); i++) {
         Document travel = travels.getDocument(i);
         double kosten = travel.doubleValue("Sum");
         if ((travel.hasValue("Cost")) && !travel.getValue("Cost").isNull()) {
            DocumentLink link = travel.documentLinkValue("Cost");
            Document costDoc = getCost(application, link, groupByTopCost);
            if (costDoc != null) {
               String costType = application.getCaption("Value.Cost", costDoc.stringValue("Cost"));
               Double temp = costs.get(costType);
               if (temp == null) {
                  temp = new Double(kosten);
                  costs.put(costType, temp);
               } else {
                  temp = new Double(temp.doubleValue() + kosten);
                  costs.put(costType, temp);
               }
            }
         } else {
            reiseKosten = reiseKosten + kosten;
         }
      }
      if (reiseKosten != 0) {
         costs.merge(application.getCaption("Value.Cost", "Reisekosten"), reiseKosten, Double::sum);
      }
      // Receipts linked to a travel are skipped. Receipts with no resolvable cost have no fallback
      // bucket and are dropped.
      for (int i = 0; i < receipts.getDocumentCount(); i++) {
         Document receipt = receipts.getDocument(i);
         if (receipt.documentLinkValue("Travel") == null) {
            double kosten = receipt.doubleValue("Amount");
            DocumentLink link = receipt.documentLinkValue("Cost");
            Document costDoc = getCost(application, link, groupByTopCost);
            if (costDoc != null) {
               String costType = application.getCaption("Value.Cost", costDoc.stringValue("Cost"));
               Double temp = costs.get(costType);
               if (temp == null) {
                  temp = new Double(kosten);
                  costs.put(costType, temp);
               } else {
                  temp = new Double(temp.doubleValue() + kosten);
                  costs.put(costType, temp);
               }
            }
         }
      }
      // Direct costs are booked under their cost type; an unresolvable cost drops the amount.
      for (int i = 0; i < directCosts.getDocumentCount(); i++) {
         Document directCost = directCosts.getDocument(i);
         double kosten = directCost.doubleValue("Amount");
         DocumentLink link = directCost.documentLinkValue("Cost");
         Document costDoc = getCost(application, link, groupByTopCost);
         if (costDoc != null) {
            String costType = application.getCaption("Value.Cost", costDoc.stringValue("Cost"));
            Double temp = costs.get(costType);
            if (temp == null) {
               temp = new Double(kosten);
               costs.put(costType, temp);
            } else {
               temp = new Double(temp.doubleValue() + kosten);
               costs.put(costType, temp);
            }
         }
      }

      CollectionDocument foreignInvoices = new CollectionDocumentImpl(application, false);
      // Foreign invoice lines are included only when the third-party effort setting is
      // ForeignInvoice; otherwise the empty collection makes the loop below do nothing.
      if (projectile.getSettings().getEffortThirdParty().equals("ForeignInvoice")) {
         foreignInvoices = projectUtil.getActualForeignInvoiceLines(topProjectsOnly);
      }
      CollectionDocument employees = data.get("Employee");
      for (int i = 0; i < foreignInvoices.getDocumentCount(); i++) {
         Document foreignInvoice = foreignInvoices.getDocument(i);
         DocumentLink foreignInvoiceHeaderLink = foreignInvoice.documentLinkValue("Invoice");
         try {
            foreignInvoiceHeaderLink.setAccessControl(false);
            Document foreignInvoiceHeader = application.getDocument(foreignInvoiceHeaderLink);
            // A line counts only if its invoice header is BILLED, its invoice date lies within the
            // period (a null bound leaves that side open), and, when employees were prefiltered,
            // the header's employee is among them. A header without an employee passes that last
            // check.
            if ((foreignInvoiceHeader.stringValue("InvoiceStatus") == null) || (!foreignInvoiceHeader.stringValue("InvoiceStatus").equals(InvoiceStatus.BILLED.toString()))) {
               continue;
            }
            if (!foreignInvoiceHeader.getValue("InvoiceDate").isNull()) {
               DateTime foreignInvoiceDate = foreignInvoiceHeader.dateValue("InvoiceDate");
               if ((begin != null && foreignInvoiceDate.compare(begin) < 0)
                || (end != null && end.compare(foreignInvoiceDate) < 0)) {
                  continue;
               }
            }
            if (employees != null) {
               Value empLink = null;
               if (!foreignInvoiceHeader.getValue("Employee").isNull()) {
                  empLink = foreignInvoiceHeader.getValue("Employee");
                  if (!employees.getCollection().contains(empLink)) {
                     continue;
                  }
               }
            }
         } catch (Exception ex) {
            application.handleException(ex);
            continue;
         }
         double kosten = foreignInvoice.doubleValue("AmountInternal");
         DocumentLink link = foreignInvoice.documentLinkValue("Cost");
         Document costDoc = getCost(application, link, groupByTopCost);
         if (costDoc != null) {
            String costType = application.getCaption("Value.Cost", costDoc.stringValue("Cost"));
            Double temp = costs.get(costType);
            if (temp == null) {
               temp = new Double(kosten);
               costs.put(costType, temp);
            } else {
               temp = new Double(temp.doubleValue() + kosten);
               costs.put(costType, temp);
            }
         }
      }
      // Each resource usage contributes the first of its prices and is always booked to the
      // project cost type given by the cost manager.
      CostManager costManager = CostManager.getInstance();
      for (int i = 0; i < resourceUsages.getDocumentCount(); i++){
         Document resourceUsage = resourceUsages.getDocument(i);
         ResourceUsage resUtil = new ResourceUsage(resourceUsage);
         double []prices = resUtil.getPrices(true);
         double kosten = prices[0];
         DocumentLink link = costManager.getProjectCost(application);
         Document costDoc = getCost(application, link, groupByTopCost);
         if (costDoc != null) {
            String costType = application.getCaption("Value.Cost", costDoc.stringValue("Cost"));
            Double temp = costs.get(costType);
            if (temp == null) {
               temp = new Double(kosten);
               costs.put(costType, temp);
            } else {
               temp = new Double(temp.doubleValue() + kosten);
               costs.put(costType, temp);
            }
          }
      }


      // One row per budgeted cost type. Cost defaults to 0 when nothing was booked, and difference
      // is budget minus cost; for example, a budget of 3000 and a cost of 3500 give -500. The
      // normalized column repeats the actual cost.
      Enumeration budgetKeys = budgets.keys();
      while (budgetKeys.hasMoreElements()) {
         String costType = (String) budgetKeys.nextElement();
         line.setValue("CostType", new Value(costType));
         line.setValue("InternalBudget1", new Value(budgets.get(costType).doubleValue()));
         // A new array for each row so that costMap entries never share storage.
         double[] temp = new double[maxArray];
         for (int i = 0; i < maxArray; i++) {
            temp[i] = 0.0;
         }
         temp[0] = budgets.get(costType).doubleValue();
         Double actual = costs.get(costType);
         double internalBudget1 = budgets.get(costType).doubleValue();
         double internalCost1 = 0.0;
         double differences1 = 0.0;
         if (actual == null) {
            differences1 = budgets.get(costType).doubleValue();
         } else {
            internalCost1 = actual;
            differences1 = budgets.get(costType).doubleValue() - actual;
         }
         line.setValue("CostType", new Value(costType));
         line.setValue("InternalBudget1", new Value(internalBudget1));
         line.setValue("InternalCost1", new Value(internalCost1));
         if (line.hasValue("NormalizedCost1")) {
            line.setValue("NormalizedCost1", new Value(internalCost1));
         }
         line.setValue("Differences1", new Value(differences1));

         if (secondCurrency) {
            line.setValue("InternalBudget2", new Value(internalBudget1 * factor));
            line.setValue("InternalCost2", new Value(internalCost1 * factor));
            line.setValue("Differences2", new Value(differences1 * factor));
         }
         temp[0] = internalBudget1;
         temp[1] = internalCost1;
         temp[2] = differences1;
         temp[3] = internalCost1;

         sum = addArray(sum, temp);
         if (!costMap.containsKey(costType)) {
            costMap.put(costType, temp);
         } else {
            double[] sumArray = costMap.get(costType);
            sumArray = addArray(sumArray, temp);
            costMap.put(costType, sumArray);
         }
         reportData.addDocument(line);
         line = application.create(chartDocumentType);
      }

      // Rows for cost types that have cost but no budget. Cost types with a budget were already
      // written above and are skipped; here the budget is 0 and the difference is the negated
      // cost.
      Enumeration costKeys = costs.keys();
      while (costKeys.hasMoreElements()) {
         double[] temp = new double[maxArray];
         for (int i = 0; i < maxArray; i++) {
            temp[i] = 0.0;
         }
         String costType = (String) costKeys.nextElement();
         if (budgets.get(costType) != null) {
            continue;
         }
         double costFigure = costs.get(costType).doubleValue();
         line.setValue("CostType", new Value(costType));
         line.setValue("InternalBudget1", new Value(0.0));
         line.setValue("InternalCost1", new Value(costFigure));
         line.setValue("Differences1", new Value(-costFigure));
         if (line.hasValue("NormalizedCost1")) {
            line.setValue("NormalizedCost1", new Value(costFigure));
         }
         if (secondCurrency) {
            line.setValue("InternalBudget2", new Value(0.0));
            line.setValue("InternalCost2", new Value(costFigure * factor));
            line.setValue("Differences2", new Value(-costFigure * factor));
            if (line.hasValue("NormalizedCost2")) {
               line.setValue("NormalizedCost2", new Value(costFigure * factor));
            }
         }
         temp[1] = costFigure;
         temp[2] = 0.0 - costFigure;
         temp[3] = costFigure;

         sum = addArray(sum, temp);
         if (!costMap.containsKey(costType)) {
            costMap.put(costType, temp);
         } else {
            double[] sumArray = costMap.get(costType);
            sumArray = addArray(sumArray, temp);
            costMap.put(costType, sumArray);
         }
         reportData.addDocument(line);
         line = application.create(chartDocumentType);
      }
      // The project's Total row shows the running sum of its work-cost row and all cost type rows.
      line.setValue("CostType", new Value(application.getCaption("Chart", "Total")));
      line.setValue("InternalBudget1", new Value(sum[0]));
      line.setValue("InternalCost1", new Value(sum[1]));
      line.setValue("Differences1", new Value(sum[2]));
      if (line.hasValue("NormalizedCost1")) {
         line.setValue("NormalizedCost1", new Value(sum[3]));
      }
      if (secondCurrency) {
         line.setValue("InternalBudget2", new Value(sum[0] * factor));
         line.setValue("InternalCost2", new Value(sum[1] * factor));
         line.setValue("Differences2", new Value(sum[2] * factor));
         if (line.hasValue("NormalizedCost2")) {
            line.setValue("NormalizedCost2", new Value(sum[3] * factor));
         }
      }
      reportData.addDocument(line);
      // From here the row document is a legend row, which is added to legendData rather than
      // reportData.
      line = application.create(chartDocumentType + "legend");

      // The project managers are copied into a new list so that the legend row holds its own
      // collection.
      ValueList projectLeaders = new ValueListImpl();
      ValueList pl = null;
      pl = topProject.collectionValue("ProjectManagers");
      if (pl != null) {
         for (int i = 0; i < pl.size(); i++) {
            projectLeaders.add(pl.get(i));
         }
      }

      line.setValue("Project", new Value(topProject.getDisplayName(false)));
      line.setValue("ProjectLeaders", new Value(projectLeaders));
      // Activity shows the caption of the Active value. Customer and Contact are set only when
      // linked, while the currency caption is always set.
      line.setValue("Activity", new Value(application.getCaption("Value.Active", topProject.stringValue("Active"))));
      if (topProject.documentLinkValue("Customer") != null) {
         line.setValue("Customer", new Value(application.getCaption(topProject.documentLinkValue("Customer"), false)));
      }
      if (topProject.documentLinkValue("Contact") != null) {
         line.setValue("Contact", new Value(application.getCaption(topProject.documentLinkValue("Contact"), false)));
      }
      line.setValue("ProjectCurrency", new Value(application.getCaption(topProject.documentLinkValue("Currency"), false)));
      line.setValue("CostCenter", topProject.getValue("CostCenter"));
      line.setValue("EstimatedBegin", topProject.getValue("ProjectBeginDatePlanning"));
      line.setValue("EstimatedEnd", topProject.getValue("ProjectEndDatePlanning"));
      legendData.addDocument(line);
      // evaluate adds this array into its grand sum.
      return sum;
   }

   /**
    * Adds the second array into the first in place and returns the first. The length is taken from
    * the first array, so the second must be at least as long.
    */
   protected double[] addArray(double[] sumArray, double[] addArray) {
      int length = sumArray.length;
      for (int i = 0; i < length; i++) {
         sumArray[i] += addArray[i];
      }
      return sumArray;
   }

   /**
    * In top-cost mode the link is passed to the top-cost lookup as it is. Otherwise a non-null
    * link is loaded with access control off. Errors or a null link give null, and callers then
    * drop the amount.
    */
   public static Document getCost(Application application, DocumentLink costLink, boolean getTopCost) {
      Document costDoc = null;
      if (getTopCost) {
         costDoc = de.norvovex.project.Cost.getTopCost(application, costLink, false);
      } else {
         if (costLink != null) {
            costLink.setAccessControl(false);
            try {
               costDoc = application.getDocument(costLink);
            } catch (AccessException ex) {
               application.handleException(ex);
            } catch (DataNotFoundException ex) {
               application.handleException(ex);
            }
         }
      }
      return costDoc;
   }

   /**
    * Registers this class under AssessmentChart with the key PerformCost.
    */
   @Override
   public void registerChart() {
      ChartRegistry.registerChart("AssessmentChart", "PerformCost", this.getClass());
   }

   public byte getType() {
      return 2;
   }

   /**
    * Samples for the two designable reports, the cost rows and the legend, both taken from the
    * session templates.
    */
   @Override
   public DocumentTemplate[] createReportSamples() {
      DocumentTemplate[] samples = new DocumentTemplate[2];
      samples[0] = application.getTemplate(chartDocumentType);
      samples[1] = application.getTemplate(chartDocumentType + "legend");
      return samples;
   }

   @Override
   public boolean isDesigneableReport() {
      return true;
   }

   /**
    * No global templates; both templates are session templates built in createSessionTemplates.
    */
   @Override
   public void createGlobalTemplates() {
      // nothing to do
   }

   /**
    * Rebuilds the row template on every call, but builds the legend template only when none exists
    * yet. The NormalizedCost fields appear only when the AssessmentChart template declares
    * ShowNormTime, and the second-currency fields only when ShowSecondCurrency allows them.
    */
   @Override
   public void createSessionTemplates(Application application) {
      Projectile projectile = application.getComponentOfType(Projectile.class);
      String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
      String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
      boolean secondCurrency = true;
      if (application.hasSystemProperty("ShowSecondCurrency") && !application.getSystemProperty("ShowSecondCurrency").isNull()) {
         secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
      }
      boolean showNormTime = false;
      // Only the presence of ShowNormTime matters here, not its value.
      DocumentTemplate assTemplate = application.getTemplate("AssessmentChart");
      if (assTemplate.hasValue("ShowNormTime")) {
         showNormTime = true;
      }
      try {
         DocumentHelper dh = new DocumentHelper();
         dh.put("DocumentType=" + chartDocumentType);
         dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
         dh.put("FieldName=CostType IsKey=0 Type=STRING Descriptive=0");
         // The field is named after the default currency's print constant and declared as a
         // string.
         dh.put("FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0");
         dh.put("FieldName=InternalBudget1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
         dh.put("FieldName=InternalCost1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
         if (showNormTime) {
            dh.put("FieldName=NormalizedCost1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
         }
         dh.put("FieldName=Differences1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
         // second currency
         if (secondCurrency) {
            String fieldName = toCurrency;
            // When both currencies print the same, an underscore is appended to keep the field
            // names distinct; for example, two currencies printing as ABC give the fields ABC and
            // ABC_.
            if (fromCurrency.equals(toCurrency)) {
               fieldName = fieldName + "_";
            }
            // Second-currency values use a fixed precision of 2 rather than the money subtype,
            // except NormalizedCost2.
            dh.put("FieldName=" + fieldName + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=InternalBudget2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=InternalCost2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            if (showNormTime) {
               dh.put("FieldName=NormalizedCost2 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
            }
            dh.put("FieldName=Differences2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
         }
         Document template = dh.getDocument(application);
         // The row fields become a chart template registered as a session template under Default.
         Templates.addSessionTemplate(application, "Default", AbstractReportBasedChart.createChartTemplate(template));
      } catch (DuplicateValueException ex) {
         application.log(ex);
      }
      // Skipped when a legend template already exists, so an existing one is kept.
      if (application.getTemplate(chartDocumentType + "legend") == null) {
         try {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=" + chartDocumentType + "legend");
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Activity IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Customer IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Contact IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=ProjectCurrency IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=ProjectLeaders IsKey=0 Type=COLLECTION Descriptive=0");
            dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=EstimatedBegin IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=EstimatedEnd IsKey=0 Type=DATE Descriptive=0");

            Document template = dh.getDocument(application);
            Templates.addSessionTemplate(application, "Default", AbstractReportBasedChart.createChartTemplate(template));

         } catch (DuplicateValueException ex) {
            application.log(ex);
         }
      }
   }

}
