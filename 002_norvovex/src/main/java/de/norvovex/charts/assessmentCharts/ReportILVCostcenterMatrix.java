/*
 * Builds a cost-center-by-cost-center report of internal effort transfers over an optional date
 * range and renders it to files through the report framework. evaluate runs the steps in a fixed
 * order. loadCosts sums time-bit and travel costs into interCostCenterCostMap and collects the
 * cost centers involved. createTemplate then sorts those cost centers and gives each one a money
 * column named CC_ plus its index. fillReportDocuments turns the summed pairs into four lines per
 * cost center and adds line totals. These instance fields carry state from one step to the next,
 * so each step depends on the one before it.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The central data structure of this matrix is the map
 * interCostCenterCostMap. Two cost centers are associated
 * with a value; one is the employee's cost center and the
 * other is the cost center of the project unit the employee
 * works on. The value is the sum of the costs of all time bits
 * and travels. Time bits and travels are associated with the
 * cost center of the project's unit.
 *
 * To create the result document, we first create documents for
 * each cost center. Each document has four lines. The first line
 * contains the label (= the cost center's name). The second line
 * contains the name 'Received efforts'. The third line says
 * 'Given efforts'. The last line is empty. Then we add the
 * matrix of efforts for each cost center combination. We give
 * labels to these matrix columns that start with the string
 * 'CC_' followed by the cost center's column index.
 *
 */
public class ReportILVCostcenterMatrix extends AbstractReportBasedChart {

   /**
    * Used three ways: as the template's DocumentType, as the report name, and as the document type
    * of every report line created in fillReportDocuments.
    */
   private static final String chartDocumentType =
         "ReportILVCostcenterMatrix";

   // The rows that exist for each cost center
   private static int NAME_LINE = 0;
   private static int RECEIVE_LINE = 1;
   private static int GIVE_LINE = 2;
   /**
    * fillReportDocuments creates block indexes from 0 up to and including GAP_LINE, so this must
    * stay the largest of the four line constants.
    */
   private static int GAP_LINE = 3;

   // Prefix for the column in which effort transfers are mirrored
   private static final String COSTCENTER_PREFIX = "CC_";

   /**
    * Filled by loadCosts and sorted in place by createTemplate; the row order and the CC_ column
    * numbers both follow this sorted order. Only the Application constructor assigns it.
    */
   private ValueList costCenters;

   /**
    * Maps a cost center to its CC_ column index. createTemplate fills it, and fillReportDocuments
    * uses it to find the column for the other side of a pair.
    */
   private Map<Value,Integer> ccColumnIndexMap = new HashMap<Value,Integer>();
   /**
    * Reverse of ccColumnIndexMap, holding the cost center as a string; evaluate uses it to caption
    * the CC_ columns.
    */
   private Map<Integer,String> indexColumnCCMap = new HashMap<Integer,String>();

   // This map maps (employeeCostCenter, projectUnitCostCenter)
   // to the cost of the efforts performed by the employee for the project unit.
   private Map<SimpleCompoundKey,Double> interCostCenterCostMap =
         new HashMap<SimpleCompoundKey,Double>();



   /**
    * Leaves application and costCenters unset, so evaluate and loadCosts need an instance built
    * with the Application constructor.
    */
   public ReportILVCostcenterMatrix() {
   }


   /**
    * Registers this chart's document type with the base class and starts an empty cost center
    * list.
    */
   public ReportILVCostcenterMatrix(Application application) {
      super(application, chartDocumentType);
      costCenters = new ValueList(application);

   }


   // --------------------------------------------------------------------------
   // creating a runtime template
   // --------------------------------------------------------------------------
   public DocumentTemplate createTemplate(
         ValueList costCenters,
         Map<Value,Integer> ccColumnIndexMap,
         Map<Integer,String> indexColumnCCMap,
         Application application) {

      // Fixed fields. CostCenter and BlockIndex are hidden but are how fillReportDocuments finds a
      // cost center's given and received lines; Total holds the per-line sum.
      DocumentHelper dh = new DocumentHelper();
      dh.put("DocumentType=" + chartDocumentType);
      dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0 Visible=0");
      dh.put("FieldName=BlockIndex IsKey=0 Type=INTEGER Descriptive=0 Visible=0");
      dh.put("FieldName=Name IsKey=0 Type=STRING Descriptive=0");
      dh.put("FieldName=Total IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

      Document templateDocument = dh.getDocument(application);

      // Sorting happens here, before the indexes are assigned, so CC_0 is the first cost center in
      // the application's descriptive order, and fillReportDocuments emits rows in that same
      // order.
      costCenters.sort(application.getDescriptiveSorting());

      for (int ccIndex=0; ccIndex<costCenters.size(); ccIndex++) {
         Value costCenter = costCenters.get(ccIndex);
         // For example, the third sorted cost center gets column CC_2; evaluate later parses the 2
         // back out to set the caption.
         String name = COSTCENTER_PREFIX + ccIndex;

         templateDocument.addValue(
               name,
               new Value(Value.TYPE_DOUBLE),
               false);
         templateDocument.setProperty(name, "SubType", new Value("MONEY"));
         templateDocument.setValue(
               name,
               new Value((double) 0));

         // Both maps are filled in the same pass, so a column index and its cost center always
         // match in both directions.
         ccColumnIndexMap.put(costCenter, new Integer(ccIndex));
         indexColumnCCMap.put(new Integer(ccIndex), costCenter.stringValue());
      }

      // The finished template is registered as a session template under "Default"; when called
      // with an empty list, as createSessionTemplates does, it has only the four fixed fields.
      DocumentTemplate template = createChartTemplate(templateDocument);
      Templates.addSessionTemplate(application, "Default", template);
      return template;
   }



   // --------------------------------------------------------------------------
   // public evaluator
   // --------------------------------------------------------------------------
   public boolean evaluate(Document parameters, ChartResult result) {

      // A missing Start or End leaves the bound null, which drops that side of the date filter in
      // loadCosts and suppresses the Total caption below.
      DateTime start = null;
      Value startValue = parameters.getValue("Start");
      if (!startValue.isNull()) {
         start = parameters.dateValue("Start");
      }

      DateTime end = null;
      Value endValue = parameters.getValue("End");
      if (!endValue.isNull()) {
         end = parameters.dateValue("End");
      }

      parameters.collectionValue("Inputdata");

      // The order is required: createTemplate needs the cost centers collected by loadCosts, and
      // fillReportDocuments needs the column indexes assigned by createTemplate.
      loadCosts(start, end);

      DocumentTemplate chartTemplate =
            createTemplate(costCenters, ccColumnIndexMap,
                  indexColumnCCMap, application);

      CollectionDocument reportData = fillReportDocuments(start, end);
      ReportDefinition reportDefinition = new StandardReport(
            application, chartDocumentType, chartTemplate);

      // The framework's own sums are switched off; the Total column is computed per line in
      // fillReportDocuments instead.
      reportDefinition.setShowTotals(ShowSums.NONE);

      int defSize = reportDefinition.size();
      for (int i=0; i<defSize; i++) {
         ReportColumn rc = reportDefinition.get(i);
         String columnName = rc.getFieldName();
         String caption = null;

         if (columnName.equals("Name")) {
            // The Name column gets a blank caption, since it holds both cost center labels and the
            // received/given row labels.
            caption = "   ";
            rc.setCaption(caption);
         } else if (columnName.equals("Total")) {
            // This caption is set only when both bounds are present; otherwise the Total column
            // keeps the caption from the report definition.
            if (start != null && end != null) {
               int monthBegin = start.get(Calendar.MONTH) + 1;
               int yearBegin = start.get(Calendar.YEAR);
               int monthEnd = end.get(Calendar.MONTH) + 1;
               int yearEnd = end.get(Calendar.YEAR);
               String totalInterval = "" + monthBegin + "/" + yearBegin;

               // The month distance between the two bounds. For a start in month 11 of year Y and
               // an end in month 2 of year Y+1, diff = 12(Y+1)+2 − (12Y+11) = 3, giving "total
               // 11/Y - 2/Y+1". A diff of zero or less shows only the start month.
               int diff = (yearEnd * 12 + monthEnd) - (yearBegin * 12 + monthBegin);

               if (diff > 0) {
                  totalInterval += " - " + monthEnd + "/" + yearEnd;
               }

               caption = "total " + totalInterval;
               rc.setCaption(caption);
            }
         } else if (columnName.startsWith(COSTCENTER_PREFIX)) {
            // Takes the digits after the first underscore, which is the one in the prefix. For
            // example, "CC_4" gives 4, and the caption becomes the name of the cost center at
            // index 4.
            Integer ci = new Integer(columnName.substring(
                  columnName.indexOf("_") + 1));

            caption = indexColumnCCMap.get(ci);
            rc.setCaption(caption);
         }
      }

      // The Display parameter picks the output format. CHART is mapped back to DEFAULT, and an
      // unknown format name is logged and also falls back to DEFAULT.
      OutputFormat format = OutputFormat.DEFAULT;
      try {
         if (!parameters.getValue("Display").isNull()) {
            format = OutputFormat.forName(parameters.stringValue("Display"));
            // We don't generate charts as report
            if (format == OutputFormat.CHART) {
               format = OutputFormat.DEFAULT;
            }
         }
      } catch (ClassNotFoundException ex) {
         application.log(ex);
         format = OutputFormat.DEFAULT;
      }

      // the output to be used for is the report
      String[] fileNames = application.getDownloadableDirectories(
              "./charts", "$charts", true);
      // Only the first downloadable directory is used for the generated files.
      String outputDirectory = fileNames[0];
      String urlBase = null;
      // Links in the report are based on the servlet URL when running as a servlet, and on the
      // ApplicationURL system property otherwise.
      if (application instanceof ServletApplication) {
         urlBase = ((ServletApplication)application).getServletURL();
      } else {
         urlBase = "" + application.getSystemProperty("ApplicationURL");
      }

      try {
         Report report = Report.createReport(
               reportDefinition,
               reportData,
               format,
               urlBase,
               parameters
         );

         // The default parameter description is formatted first, and any footer the report already
         // has is flushed after it. The combined stream then replaces the footer, so the parameter
         // info comes before the original footer text.
         TokenStream parameterInfo = new TokenStream();
         ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

         Block reportFooter = report.getReportFooter();
         if (reportFooter != null) {
            reportFooter.evaluate(null).flush(parameterInfo);

         }

         report.setReportFooter(parameterInfo);

         // The files that generate writes into outputDirectory are handed to the chart result.
         result.addFiles(report.generate(outputDirectory));
      } catch (ParseException ex) {
         // Each of the four exception types is handled the same way: logged, the result marked
         // invalid, and the exception message passed on as the error text.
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
      } catch (BaseException ex) {
         application.log(ex);
         result.setValid(false);
         result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }

      // Returns true even after a failure; the outcome is carried by the validity flag on result.
      return true;
   }
   // --------------------------------------------------------------------------



   // --------------------------------------------------------------------------
   // PROTECTED
   // --------------------------------------------------------------------------
   /**
    * Load the costs between cost centers from time bits and travels.
    * The map will contain the summed cost per pair of cost centers.
    * @param start start date
    * @param end end date
    */
   protected void loadCosts(DateTime start, DateTime end) {

      // Shared with JobPricing so that salary lookups for many time bits can reuse computed
      // values.
      ComputationCache recalculateCache = projectile.getComputationCache();

      // Only time bits with positive Time count. Both date bounds are inclusive and are added only
      // when present.
      Query query = Query.create(false, DocumentType.TIME_BIT);
      query.add("Time", ">", new Value( (double) 0));
      if (start != null) {
         query.add("Date", ">=", new Value(start));
      }
      if (end != null) {
         query.add("Date", "<=", new Value(end));
      }

      CollectionDocument tts = application.performQuery(query);

      // Lookup caches for TimeTracking. The project cache is also passed for travels, though the
      // travel branch of getProjectUnitCostCenter follows the Project link directly.
      Map ttEmployeeCache = new HashMap();
      Map ttProjectCache = new HashMap();

      for (int t=0; t<tts.getDocumentCount(); t++) {
         Document ttDoc = tts.getDocument(t);

         Value employeeCostCenter = null;
         Value projectUnitCostCenter = null;

         // A time bit with no employee is skipped.
         Document employee = TimeTracking.getEmployee(ttDoc, ttEmployeeCache);
         if (employee != null) {
            DateTime date = ttDoc.dateValue("Date");
            Employee empUtil = new Employee(employee);
            // The employee's cost center comes from the contract valid on the time bit's date, so
            // a time bit on a day with no contract, or a contract without a CostCenter,
            // contributes nothing.
            Document contract = empUtil.getContract(date);

            if (contract != null) {
               if (contract.hasValue("CostCenter") &&
                     !contract.getValue("CostCenter").isNull()) {
                  employeeCostCenter = contract.getValue("CostCenter");
               }
            }

            projectUnitCostCenter = getProjectUnitCostCenter(ttDoc, ttProjectCache, date);


            // A pair is accepted only when both cost centers are set and non-null and the library
            // comparison with mode 1 succeeds.
            if ((employeeCostCenter != null) &&
                  (projectUnitCostCenter != null) &&
                  !employeeCostCenter.isNull() &&
                  !projectUnitCostCenter.isNull() &&
                  (employeeCostCenter.compareTo((byte)1, projectUnitCostCenter))) {


               // Collect cost Centers:
               if (!costCenters.contains(employeeCostCenter)) {
                  // Cost centers are added before the cost is computed, so a cost center can get
                  // rows even if the job lookup or pricing below fails.
                  costCenters.add(employeeCostCenter);
               }
               if (!costCenters.contains(projectUnitCostCenter))
                  costCenters.add(projectUnitCostCenter);

               // Compute cost for the cost center pair
               try {
                  Document job = null;
                  try {
                     // A failing Job link is only logged; job stays null and the time bit adds no
                     // cost.
                     job = ttDoc.followLink("Job", false);
                  } catch (Exception ex) {
                     application.log(ex);
                  }
                  if (job != null) {
                     double time = ttDoc.doubleValue("Time");
                     double hourlyPriceInternal = 0d;

                     // Uses the job's hourly salary at the time bit's date, taken through the
                     // shared cache.
                     hourlyPriceInternal = JobPricing.getHourlySalary(
                           application,
                           job,
                           date,
                           recalculateCache,
                           true,
                           true
                     ).doubleValue();

                     // For example, 4.5 hours at an hourly salary of 60 gives 270, which is added
                     // to the sum for the (employee cost center, project unit cost center) key.
                     double cost = time * hourlyPriceInternal;
                     SimpleCompoundKey sck =
                           new SimpleCompoundKey(
                                 employeeCostCenter,
                                 projectUnitCostCenter);
                     // Starts at 0 for a pair seen for the first time; otherwise it continues from
                     // the stored sum, so repeated pairs accumulate.
                     Double sumCost = new Double(0d);
                     if (interCostCenterCostMap.containsKey(sck)) {
                        sumCost = interCostCenterCostMap.get(sck);
                     }
                     sumCost = new Double(sumCost.doubleValue() + cost);
                     interCostCenterCostMap.put(sck, sumCost);
                  }
               } catch (Exception ex) {
                  // A pricing failure skips only this time bit; the loop goes on.
                  application.log(ex);
               }
            }
         }
      }

      // travels
      query = Query.create(false, "Travel");
      // Travels are filtered on TimeBegin with inclusive bounds; they have no positive-time
      // condition.
      if (start != null) {
         query.add(Query.exp("TimeBegin", ">=", new Value(start)));
      }
      if (end != null) {
         query.add(Query.exp("TimeBegin", "<=", new Value(end)));
      }

      // Each travel needs both its Project and Employee links. A failure in either link is logged
      // and the travel is skipped.
      CollectionDocument travels = application.performQuery(query);

      for (int t=0; t<travels.getDocumentCount(); t++) {
         Document travel = travels.getDocument(t);

         Value employeeCostCenter = null;
         Value projectUnitCostCenter = null;

         Document project = null;
         Document employee = null;
         try {
            project = travel.followLink("Project", false);
            employee = travel.followLink("Employee", false);
         } catch (Exception ex) {
            application.log(ex);
         }

         if ((employee != null) && (project != null)) {
            // The contract and the project unit are both resolved at the travel's start time.
            DateTime date = travel.dateTimeValue("TimeBegin");
            Employee empUtil = new Employee(employee);
            Document contract = empUtil.getContract(date);

            if (contract != null) {
               if (contract.hasValue("CostCenter") &&
                     !contract.getValue("CostCenter").isNull()) {
                  employeeCostCenter = contract.getValue("CostCenter");
               }
            }

            projectUnitCostCenter = getProjectUnitCostCenter(travel,
                  ttProjectCache, date);

            if ((employeeCostCenter != null) &&
                  (projectUnitCostCenter != null) &&
                  !employeeCostCenter.isNull() &&
                  !projectUnitCostCenter.isNull() &&
                  (employeeCostCenter.compareTo((byte)1, projectUnitCostCenter))) {

               if (!costCenters.contains(employeeCostCenter)) {
                  costCenters.add(employeeCostCenter);
               }
               if (!costCenters.contains(projectUnitCostCenter))
                  costCenters.add(projectUnitCostCenter);

               // accumulate travel cost
               try {
                  // The travel's SumGros amount goes straight into the same pair sums as time bit
                  // costs, so one map cell can mix both kinds of cost.
                  double cost = travel.doubleValue("SumGros");

                  SimpleCompoundKey sck =
                        new SimpleCompoundKey(
                              employeeCostCenter,
                              projectUnitCostCenter);
                  Double sumCost = new Double(0d);
                  if (interCostCenterCostMap.containsKey(sck)) {
                     sumCost = interCostCenterCostMap.get(sck);
                  }
                  sumCost = new Double(sumCost.doubleValue() + cost);
                  interCostCenterCostMap.put(sck, sumCost);
               } catch (Exception ex) {
                  application.log(ex);
               }
            }
         }
      }
   }


   /**
    * Fill the documents for the collection document
    * @param start start date
    * @param end end date
    * @return the report lines
    */
   protected CollectionDocument fillReportDocuments(
         DateTime start,
         DateTime end) {

      // The result holds, for each cost center in costCenters order, a block of lines with
      // BlockIndex 0 to GAP_LINE: name, received, given, and an empty gap line.
      CollectionDocument result =
            new CollectionDocument(application);

      // First create the labels.
      for (int u=0; u<costCenters.size(); u++) {

         Value costCenter = costCenters.get(u);
         // The gap line gets only CostCenter and BlockIndex and no Name.
         for (int blockIndex=0; blockIndex<=GAP_LINE; blockIndex++) {

            Document line = application.create(chartDocumentType);
            line.setValue("CostCenter", costCenter);
            line.setValue("BlockIndex", blockIndex);

            if (blockIndex == NAME_LINE) {
               line.setValue("Name", costCenter);
            } else if (blockIndex == RECEIVE_LINE) {
               line.setValue("Name", application.getCaption(
                     "Chart", "Received efforts"));
            } else if (blockIndex == GIVE_LINE) {
               line.setValue("Name", application.getCaption(
                     "Chart", "Given efforts"));
            }

            result.addDocument(line);
         }
      }

      // Now fill the values from map
      for (SimpleCompoundKey sck : interCostCenterCostMap.keySet()) {
         // Key position 0 is the employee's cost center and position 1 is the project unit's,
         // matching the order used in loadCosts.
         Value employeeCC = (Value) sck.get(0);
         Value projectUnitCC = (Value) sck.get(1);

         // The cost an employee of the first cost center spent for the
         // second one is given by the first cost center and received
         // (as negative amount) by the second one.

         for (int lineIndex=0; lineIndex<result.getDocumentCount(); lineIndex++) {
            // Every line is scanned for every pair, so the work grows with the number of pairs
            // times four times the number of cost centers.
            Document line = result.getDocument(lineIndex);

            // Effort transfer
            if ((line.getValue("CostCenter").compareTo((byte)0, employeeCC)) &&
                  (line.intValue("BlockIndex") == GIVE_LINE)) {
               // Complete the given expenses for each cost center.
               Integer columnIndex = ccColumnIndexMap.get(projectUnitCC);
               // Worked case: pair (A,B) with sum 200, where A has index 0 and B index 1. A's
               // given line gets CC_1 = 200. Each key is a distinct pair, so no cell is written
               // twice.
               if (columnIndex != null) {
                  line.setValue(
                        COSTCENTER_PREFIX + columnIndex,
                        interCostCenterCostMap.get(sck).doubleValue());
               }
            }

            // Complete the received expenses for each project unit entry
            if ((line.getValue("CostCenter").compareTo((byte)0, projectUnitCC)) &&
                  (line.intValue("BlockIndex") == RECEIVE_LINE)) {
               // In the same case, B's received line gets CC_0 = −200: the amount is mirrored with
               // a negative sign into the employee side's column.
               Integer columnIndex = ccColumnIndexMap.get(employeeCC);
               if (columnIndex != null) {
                  line.setValue(
                        COSTCENTER_PREFIX + columnIndex,
                        0 - interCostCenterCostMap.get(sck).doubleValue());
               }
            }
         }
      }

      // Now compute the sums for each line
      for (int lineIndex=0; lineIndex<result.getDocumentCount(); lineIndex++) {
         // For example, a received line with −200 in CC_0 and −50 in CC_2 gets a Total of −250.
         Document line = result.getDocument(lineIndex);
         double lineSum = 0d;

         // Only given and received lines are summed; name and gap lines get a Total of 0.
         if ((line.intValue("BlockIndex") == GIVE_LINE) ||
               (line.intValue("BlockIndex") == RECEIVE_LINE)) {
            for (int columnIndex=0; columnIndex<line.size(); columnIndex++) {
               DocumentField df = line.getField(columnIndex);
               if (df.getName().startsWith(COSTCENTER_PREFIX)) {
                  lineSum += line.doubleValue(columnIndex);
               }
            }
         }

         // Total is written on every line, including name and gap lines.
         line.setValue("Total", lineSum);
      }

      return result;
   }



   /**
    * Resolves the project behind a time bit (through TimeTracking and the cache) or a travel
    * (through its Project link). It then returns the linked Unit.CostCenter. Any other document
    * type, a missing project, a project without a Unit, or a failing lookup returns null after
    * logging.
    */
   static public Value getProjectUnitCostCenter(Document document,
         Map ttProjectCache, DateTime date) {
      Value projectUnitCostCenter = null;

      Application application = document.getApplication();
      try {
         Document project = null;
         if (document.getType().equals(DocumentType.TIME_BIT)) {
            project = TimeTracking.getProject(document, ttProjectCache);
         } else if (document.getType().equals("Travel")) {
            project = document.followLink("Project", false);
         }

         if ((project != null) && (!project.getValue("Unit").isNull())) {
            try {
               projectUnitCostCenter = project.getLinked(
                     "Unit.CostCenter", false);
            } catch (Exception ex) {
               application.log(ex);
            }
         }
      } catch (Exception ex) {
         application.log(ex);
      }

      return projectUnitCostCenter;
   }


   @Override
   public void registerChart() {
      // Makes the chart available under the "AssessmentChart" group with this name, bound to this
      // class.
      ChartRegistry.registerChart("AssessmentChart",
            "PerformReportILVCostcenterMatrix", getClass());
   }

   public byte getType() {
      return 2;
   }


   @Override
   public DocumentTemplate[] createReportSamples() {
      DocumentTemplate[] samples = new DocumentTemplate[1];
      // The single sample is the template registered under this chart's document type name.
      samples[0] = application.getTemplate("ReportILVCostcenterMatrix");

      return samples;
   }



   @Override
   public boolean isDesigneableReport() {
      // This chart type does not offer the full functionality of
      // a designeable report.
      return false;
   }


   @Override
   public void createSessionTemplates(Application application) {

      // Passing an empty list and empty maps registers a template with only the fixed fields and
      // no CC_ columns.
      createTemplate(new ValueList(),
            new HashMap<Value,Integer>(),
            new HashMap<Integer, String>(),
            application);
   }

   /**
    * No global templates; the template is only created per session.
    */
   @Override
   public void createGlobalTemplates() {
   }
}
