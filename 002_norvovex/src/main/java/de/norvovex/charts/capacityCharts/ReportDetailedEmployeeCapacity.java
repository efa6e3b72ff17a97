/*
 * Builds a detailed capacity report per employee. evaluate reads the chart parameters and gathers
 * employees, either the selected active ones or all active ones filtered by unit.
 * fillReportDocuments then turns each employee's PeriodicEmployeeCapacity into report lines: one
 * line per job of each relevant project, plus an absence line. createReportDocument builds every
 * line from the fixed fields, followed by the periodic fields repeated once per period with an
 * "_<index>" suffix. evaluate formats each resulting column from two designable report
 * definitions, matched by field-name prefix, and writes the report files. evaluate sets the
 * capacityDisplayMode field, which the fill methods then read.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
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
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.CapacityDisplayMode;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.io.IOException;

public class ReportDetailedEmployeeCapacity extends AbstractReportBasedChart {

   /**
    * Document type of the periodic part. createSessionTemplates gives it PeriodName, EstimatedTime
    * and ActualTime, and createReportDocument repeats these fields once per period.
    */
   private static final String partDocumentType = "ReportDetailedCapacity";
   /**
    * Document type of the fixed columns on the left of each line: Employee, TopProject, Project,
    * Job, Customer and Status.
    */
   private static final String chartDocumentType = "ReportDetailedCapacityLine";
   /**
    * Unit for all capacity values read from PeriodicEmployeeCapacity. evaluate overwrites it only
    * when DisplayCapacity is given, so on the same instance a mode chosen in an earlier call stays
    * in effect for later calls without that parameter.
    */
   private CapacityDisplayMode capacityDisplayMode = CapacityDisplayMode.HOURS;


   public ReportDetailedEmployeeCapacity() {
      super();
   }


   /**
    * Registers the session templates here, so that later application.create calls for both
    * document types find a template.
    */
   public ReportDetailedEmployeeCapacity(Application application) {
      super(application, partDocumentType);
      createSessionTemplates(application);
   }


   @Override
   public boolean evaluate(Document parameters, ChartResult result) {
      // Shared cache, handed to every PeriodicEmployeeCapacity built in fillReportDocuments.
      ComputationCache computationCache = ComputationCache.getInstance(application);

      // The period string is later converted into a period constant and factor by CapacityChart,
      // and it is also used to name each period column.
      String period = parameters.stringValue("Period");

      DateTime begin = null;

      // Start and End stay null when unset and are passed on to PeriodicEmployeeCapacity
      // unchanged.
      if (!parameters.getValue("Start").isNull())
         begin = parameters.dateValue("Start");

      DateTime end = null;

      if (!parameters.getValue("End").isNull())
         end = parameters.dateValue("End");

      boolean topProjectsOnly = false;

      if (parameters.hasValue("TopProjectsOnly"))
         topProjectsOnly = parameters.booleanValue("TopProjectsOnly");

      boolean useProjectProbability = false;

      if (parameters.hasValue("UseProjectProbability"))
         useProjectProbability = parameters.booleanValue("UseProjectProbability");

      // Inputdata can mix Unit and Employee links. The two loops below pick out each kind, and any
      // other value is ignored.
      ValueList inputData = parameters.collectionValue("Inputdata");

      // Relevant project states

      ValueList relevantProjectActivities = null;

      if (parameters.hasValue("RelevantProjectActivities"))
         relevantProjectActivities = parameters.collectionValue("RelevantProjectActivities");

      // A missing or empty list falls back to the union of the active, closed, design and passive
      // states from the workflow config. fillReportDocuments keeps only projects whose Active
      // value is in this list.
      if ((relevantProjectActivities == null) || (relevantProjectActivities.size() == 0)) {
         relevantProjectActivities = new ValueList();
         ProjectWorkflowConfig config = application.getComponentOfType(ProjectWorkflowConfig.class);
         relevantProjectActivities.addAll(config.getActiveStates());
         relevantProjectActivities.addAll(config.getClosedStates());
         relevantProjectActivities.addAll(config.getDesignStates());
         relevantProjectActivities.addAll(config.getPassiveStates());
      }

      // An unknown name makes forName throw, and the mode falls back to hours. PERCENT is also
      // turned into hours, so this report never shows percentages.
      if (parameters.hasValue("DisplayCapacity")) {
         try {
            capacityDisplayMode = CapacityDisplayMode.forName(parameters.stringValue("DisplayCapacity"));
            if (capacityDisplayMode == CapacityDisplayMode.PERCENT)
               capacityDisplayMode = CapacityDisplayMode.HOURS;
         } catch (Exception ex) {
            capacityDisplayMode = CapacityDisplayMode.HOURS;
         }
      }

      ValueList units = null;

      // units stays null when no Unit link is given, and then the fallback query below has no unit
      // condition.
      if (inputData != null) {

         for (int i = 0; i < inputData.size(); i++) {
            Value value = inputData.get(i);
            // type 8: document link
            if ((value.getType() == 8) && value.documentLinkValue().getType().equals("Unit")) {
               if (units == null)
                  units = new ValueList();
               units.add(value, (byte) 1);

            }
         }
      }

      CollectionDocument employees = null;

      // employees stays null only when no Employee link is present. If links are present but every
      // employee is inactive or fails to load, employees is an empty collection: the fallback
      // query is skipped and evaluate ends with "No data found".
      if (inputData != null) {
         for (int i = 0; i < inputData.size(); i++) {
            Value value = inputData.get(i);
            if ((value.getType() == 8) && value.documentLinkValue().getType().equals("Employee")) {

               if (employees == null) {
                  employees = new CollectionDocument(application, false);
                  employees.sort(application.getDescriptiveSorting());
               }

               try {
                  DocumentLink link = value.documentLinkValue();
                  // Access control is switched off on the link before loading, so every selected
                  // employee is read without further permission checks.
                  link.setAccessControl(false); // we now allow access to selected Employees without further checks

                  Document employeeDoc = application.getDocument(link);

                  // Inactive employees are dropped. An AccessException or DatastoreException skips
                  // just that employee and the loop goes on.
                  if (employeeDoc.booleanValue("Active"))
                     employees.addDocument(employeeDoc, (byte) 1);

               } catch (AccessException ex) {
               } catch (DatastoreException ex) {}

            }
         }
      }

      // if there are no employees selected, we take all that are 'Active'

      if (employees == null) {

         // Fallback: query every employee whose Active value is true.
         Query q = new Query();

         q.setDocumentType("Employee");
         q.add(Query.exp("Active", "=", new Value(true)));

         if (units != null) {
            // One unit gives a single contains condition. Several units give one contains
            // expression each, joined into a single grouped QueryExpression; for example, two
            // units produce a group of two expressions.
            if (units.size() == 1)
               q.add(Query.exp("Unit", "contains", units.get(0)));
            else {
               int unitCount = units.size();
               QueryExpression[] exp = new QueryExpression[unitCount];
               for (int i = 0; i < unitCount; i++) {
                  exp[i] = Query.exp("Unit", "contains", units.get(i));
               }
               q.add(new QueryExpression(false, exp));
            }
         }

         q.setSpecialProperty("SQL_LoadAll", new Value(true));
         q.setSorting(new DescriptiveSorting());

         employees = new CollectionDocument(application, false);

         // The query result is copied document by document into the collection that is passed on.
         CollectionDocument temp = application.performQuery(q);

         for (int i = 0; i < temp.getDocumentCount(); i++)
            employees.addDocument(temp.getDocument(i), (byte) 1);

      }

      // now we fill in all data necessary

      CollectionDocument reportData = fillReportDocuments(employees, period, begin, end, topProjectsOnly, relevantProjectActivities, computationCache, useProjectProbability);

      // The fixed document's field count is the offset. createReportDocument adds the fixed fields
      // first, so any line field below offset is fixed and the rest are periodic. For instance,
      // with six fixed fields and two periods of three fields each, a line has 12 fields and index
      // 6 is PeriodName_0.
      Document fixedPartDoc = application.create(chartDocumentType);

      int offset = fixedPartDoc.size();

      // These two definitions come from the report design for the fixed and periodic types. Their
      // columns supply the visibility and formatting copied onto matching line columns below.
      ReportDefinition reportFixedDefinition = getReportDefinition(chartDocumentType, parameters);
      int reportFixedSize = reportFixedDefinition.size();

      ReportDefinition reportPeriodicDefinition = getReportDefinition(partDocumentType, parameters);
      int reportPeriodicSize = reportPeriodicDefinition.size();

      ReportDefinition reportDefinition = null;

      // With no lines the result is marked invalid and the method returns false. This is the only
      // path that returns false.
      if (reportData.getDocumentCount() == 0) {
         result.setValid(false);
         result.setErrorMessage(new LocalizedString("System", "No data found"));
         return false;
      }

      // The report's columns are taken from the first line's template only.
      Document line = reportData.getDocument(0);

      DocumentTemplate template = line.getTemplate();

      if (template == null)
         template = createChartTemplate(line);

      reportDefinition = new StandardReport(application, chartDocumentType, template);
      reportDefinition.setTemplate(template);

      // Holds the value of the most recent PeriodName_<n> field. Because PeriodName comes first in
      // each period group, the columns after it are captioned with that period's name. Fixed
      // columns come before any period, so their prefix is still "".
      String lastPeriodName = "";

      for (int fieldIndex = 0; fieldIndex < template.size(); fieldIndex++) {

         String fieldName = template.getName(fieldIndex);

         if (fieldName.startsWith("PeriodName"))
            lastPeriodName = line.stringValue(fieldIndex);

         ReportColumn rcLine = reportDefinition.get(fieldIndex);
         // Every column starts hidden and becomes visible only if a matching definition column is
         // visible.
         rcLine.setVisible(false); // Don't 'captionVisible'

         // search for a corresponding column in the respective subreport
         // (periodic or fixed)

         if (fieldIndex < offset) {

            // search for a corresponding column in the fixed part report

            for (int columnIndex = 0; columnIndex < reportFixedSize; columnIndex++) {

               ReportColumn rcFixed = reportFixedDefinition.get(columnIndex);
               String rcField = rcFixed.fieldName(application, false);

               // Matching is by prefix, so a line field "EstimatedTime_3" matches the definition
               // field "EstimatedTime". If several definition columns match, the last one's
               // settings win.
               if (fieldName.startsWith(rcField)) {
                  rcLine.setVisible(rcFixed.isVisible());
                  rcLine.setAggreagate(rcFixed.getAggregate());
                  rcLine.setColumnWidth(rcFixed.getColumnWidth());
                  rcLine.setNumberFormat(rcFixed.getNumberFormat());
                  rcLine.setValueBasedFormats(rcFixed.getValueBasedFormats());

                  // With no caption set on the definition column, the caption comes from the
                  // application's "Document" captions for the full line field name.
                  String fieldCaption = fieldName;
                  String rcCaption = rcFixed.getCaption();

                  if (rcCaption != null)
                     rcLine.setCaption(lastPeriodName + " " + rcCaption);
                  else
                     rcLine.setCaption(lastPeriodName + " " + application.getCaption("Document", fieldCaption));
               }
            }

         } else {

            // search for a corresponding column in the periodic part report

            for (int columnIndex = 0; columnIndex < reportPeriodicSize; columnIndex++) {

               ReportColumn rcPeriodic = reportPeriodicDefinition.get(columnIndex);
               String rcField = rcPeriodic.fieldName(application, false);

               if (fieldName.startsWith(rcField)) {
                  rcLine.setVisible(rcPeriodic.isVisible());
                  rcLine.setAggreagate(rcPeriodic.getAggregate());
                  rcLine.setColumnWidth(rcPeriodic.getColumnWidth());

                  rcLine.setNumberFormat(rcPeriodic.getNumberFormat());
                  rcLine.setValueBasedFormats(rcPeriodic.getValueBasedFormats());

                  String rcCaption = rcPeriodic.getCaption();

                  // The fallback caption for a periodic column puts the period name on its own
                  // line, then the field caption and the display unit in brackets. With a period
                  // name "P1", the result is "P1", a newline, the EstimatedTime caption and then
                  // "[<unit>]".
                  if (rcCaption != null)
                     rcLine.setCaption(lastPeriodName + " " + rcCaption);
                  else
                     rcLine.setCaption(lastPeriodName + "\n" + application.getCaption("Document", rcField) + " [" + capacityDisplayMode.toString(application) + "]");
               }
            }
         }

      }

      // The Display parameter chooses the output format. An unknown name throws
      // ClassNotFoundException, which is logged, and the default format is used.
      OutputFormat format = OutputFormat.DEFAULT;

      try {
         if (!parameters.getValue("Display").isNull())
            format = OutputFormat.forName(parameters.stringValue("Display"));
      } catch (ClassNotFoundException ex) {
         application.log(ex);
         format = OutputFormat.DEFAULT;
      }

      // Report files are written into the first downloadable directory returned for the charts
      // path.
      String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
      String outputDirectory = fileNames[0];
      String urlBase = null;

      // Links in the report are based on the servlet URL when running as a servlet, and otherwise
      // on the ApplicationURL system property.
      if (application instanceof ServletApplication)
         urlBase = ((ServletApplication)application).getServletURL();
      else
         urlBase = "" + application.getSystemProperty("ApplicationURL");

      try {

         Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

         // Builds a new footer: the chart's default parameter info first, then the output of the
         // designed footer, if any, flushed after it. The combined stream replaces the report's
         // footer.
         TokenStream parameterInfo = new TokenStream();
         ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

         Block reportFooter = report.getReportFooter();

         if (reportFooter != null)
            reportFooter.evaluate(null).flush(parameterInfo);

         report.setReportFooter(parameterInfo);

         // Each generated file is added to the chart result.
         result.addFiles(report.generate(outputDirectory));

      } catch (ParseException ex) {
         // Every failure type is handled the same way: it is logged, the result is marked invalid,
         // and the exception message becomes the error text.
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

      // Returns true even when generating the report failed; the failure is reported through
      // result's validity and message.
      return true;

   }


   protected CollectionDocument fillReportDocuments(CollectionDocument employees,
                                                    String period,
                                                    DateTime begin,
                                                    DateTime end,
                                                    boolean topProjectsOnly,
                                                    ValueList relevantProjectActivities,
                                                    ComputationCache computationCache,
                                                    boolean useProjectProbability) {

      CollectionDocument reportDocuments = new CollectionDocument(application, false);

      // Filling in the periodic part of report

      int periodConstant = CapacityChart.periodString2Constant(period);
      // The period constant and factor both go to each PeriodicEmployeeCapacity, which divides the
      // time range into periods.
      int periodFactor = CapacityChart.periodString2Factor(period);

      for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {

         Document employeeDoc = employees.getDocument(empIndex);

         PeriodicEmployeeCapacity result = null;

         try {

            // A DataNotFoundException anywhere in this block skips the rest of this employee, is
            // passed to handleException, and the loop moves on to the next employee.
            result = new PeriodicEmployeeCapacity(employeeDoc, begin, end, periodConstant, periodFactor, relevantProjectActivities, computationCache, useProjectProbability);

            ValueList projects = result.getProjects(!topProjectsOnly);

            for (int projectIndex = 0; projectIndex < projects.size(); projectIndex++) {

               DocumentLink projectLink = projects.get(projectIndex).documentLinkValue();
               projectLink.setAccessControl(false); // we now allow access to these projects without further checks

               Document projectDoc = null;

               // If loading fails because of access or a missing document, projectDoc stays null
               // and the project gives no lines.
               try {
                  projectDoc = application.getDocument(projectLink);
               } catch (AccessException ex) {
                  application.handleException(ex);
               } catch (DataNotFoundException ex) {
                  application.handleException(ex);
               }

               // A project is kept only when its Active value is set and appears in
               // relevantProjectActivities. For example, a project in a state missing from the
               // list produces no job lines.
               if ((projectDoc != null) && !projectDoc.getValue("Active").isNull() && relevantProjectActivities.contains(projectDoc.getValue("Active"))) {

                  CollectionDocument joblines = fillJobLines(employeeDoc, projectDoc, result, period, topProjectsOnly);

                  if (joblines != null)
                     reportDocuments.add(joblines, true);
               }

            }

            // process Absences --------------------------------------------------------------------------------------------------------

            double[] absenceCapacities = result.getAbsenceCapacity(capacityDisplayMode);
            // An absence line is added only when at least one period has a nonzero absence value,
            // so an all-zero or empty array adds nothing.
            boolean absenceFound = false;

            for (int capaIndex = 0; capaIndex < absenceCapacities.length; capaIndex++) {
               double factor = absenceCapacities[capaIndex];
               if (factor != 0) {
                  absenceFound = true;
               }
            }

            if (absenceFound)
               reportDocuments.addDocument(fillAbsenceLine(employeeDoc, result, period));

         } catch (DataNotFoundException ex) {
            application.handleException(ex);
         }
      }

      return reportDocuments;
   }


   protected CollectionDocument fillJobLines(Document employeeDoc,
                                             Document projectDoc,
                                             PeriodicEmployeeCapacity result,
                                             String period,
                                             boolean topProjectsOnly) {

      CollectionDocument jobLines = new CollectionDocument(application, false);
      Document lineDoc = createReportDocument(result, period);

      // Each job line gets one EstimatedTime_p and ActualTime_p pair for every p below this count.
      int periodCount = result.periodCount();

      // process Jobs ------------------------------------------------------------------------------------------------------------

      Project projectUtil = new Project(projectDoc);

      CollectionDocument jobs = projectUtil.getJobs(topProjectsOnly, false);

      for (int i = 0; i < jobs.getDocumentCount(); i++) {

         DocumentLink jobLink = jobs.getDocumentLink(i);

         // Both arrays are indexed by period and expressed in the current capacityDisplayMode.
         double[] jobCapacity = result.getCapacity(jobLink, capacityDisplayMode);
         double[] jobTrackedTimes = result.getTrackedTimes(jobLink, capacityDisplayMode);

         // Each job gets a new line document, so values from the previous job never carry over.
         lineDoc = createReportDocument(result, period);

         // Each fixed field is written only when lineDoc.hasValue reports it.
         if (lineDoc.hasValue("Employee"))
            lineDoc.setValue("Employee", employeeDoc.createDocumentLink());
         if (lineDoc.hasValue("Project"))
            lineDoc.setValue("Project", projectDoc.createDocumentLink());
         if (lineDoc.hasValue("TopProject"))
            lineDoc.setValue("TopProject", projectDoc.getLocalizedValue("TopProject"));
         if (lineDoc.hasValue("Job"))
            lineDoc.setValue("Job", jobLink);
         if (lineDoc.hasValue("Customer"))
            lineDoc.setValue("Customer", projectDoc.getValue("Customer"));
         // Status copies the project's Active value, the same value that was checked against the
         // relevant activities.
         if (lineDoc.hasValue("Status"))
            lineDoc.setValue("Status", projectDoc.getValue("Active"));


         // A job whose capacity or tracked-time array is null produces no line. Otherwise both
         // arrays are read for every index from 0 to periodCount - 1.
         if ((jobCapacity != null) && (jobTrackedTimes != null)) {

            for (int p = 0; p < periodCount; p++) {

               // The column names follow the name + "_" + index pattern created in
               // createReportDocument.
               lineDoc.setValue("EstimatedTime_" + p, jobCapacity[p]);
               lineDoc.setValue("ActualTime_" + p, jobTrackedTimes[p]);

            }

            jobLines.addDocument(lineDoc);
         }

      } // end of for (int i =

      // The collection may be empty if no job has data. fillReportDocuments merges it into the
      // report lines either way.
      return jobLines;
   }


   /**
    * One line per employee with absences. TopProject holds the "Absences" caption, and Project,
    * Job, Customer and Status keep their default values.
    */
   protected Document fillAbsenceLine(Document employeeDoc, PeriodicEmployeeCapacity result, String period) {

      int periodCount = result.periodCount();

      double[] capacity = result.getAbsenceCapacity(capacityDisplayMode);
      Document lineDoc = createReportDocument(result, period);

      lineDoc.setValue("Employee", employeeDoc.createDocumentLink());
      lineDoc.setValue("TopProject", application.getCaption("Chart", "Absences"));

      for (int p = 0; p < periodCount; p++) {

         double hours = capacity[p];
         lineDoc.setValue("EstimatedTime_" + p, hours);
         // The absence value is written to both the estimated and the actual column of each
         // period, so absences show up equally in planned and actual time.
         lineDoc.setValue("ActualTime_" + p, hours);
      }

      return lineDoc;
   }


   protected Document createReportDocument(PeriodicEmployeeCapacity result, String period) {

      // The periodic part document supplies the names, types and SubType properties of the
      // per-period fields.
      Document linePart = application.create(partDocumentType);

      ReportDefinition reportDefinition = getReportDefinition(partDocumentType, parameters());

      int periodCount = result.periodCount();

      DocumentTemplate template = linePart.getTemplate();

      if (template == null)
         template = createChartTemplate(linePart);

      reportDefinition.setTemplate(template);

      // d-Column for Employee Name, Jobname

      Document lineDoc = new Document(application);
      // The line document uses the same datastore as the part document it copies fields from.
      lineDoc.setDatastore(linePart.getDatastore());

      // create field list for the topic columns on the left side of the chart

      Document fixedPartDoc = application.create(chartDocumentType);

      // The fixed fields are added first, with their default values. evaluate's offset depends on
      // this order. A duplicate field is logged and skipped.
      for (int f = 0; f < fixedPartDoc.size(); f++) {
         try {
            DocumentField df = fixedPartDoc.getField(f);
            lineDoc.add(df, df.getDefaultValue());
         } catch (DuplicateValueException ex) {
            application.log(ex);
         }
      }

      // Each period adds a copy of every periodic field with its index as suffix. With two periods
      // this gives PeriodName_0, EstimatedTime_0, ActualTime_0, then PeriodName_1, EstimatedTime_1
      // and ActualTime_1.
      for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {

         String periodName = "";

         TimePeriod interval = result.getPeriodInterval(periodIndex);

         DateTime start = interval.getStart();
         DateTime end = interval.getEnd();

         periodName = CapacityChart.getPeriodStatement(period, start, end);

         for (int docIndex = 0; docIndex < linePart.size(); docIndex++) {

            String name = linePart.getName(docIndex);

            String columnName = name + "_" + periodIndex;
            byte type = linePart.getType(docIndex);

            lineDoc.addValue(columnName, new Value(type), false);

            // Only the first part field is filled here. That field is PeriodName, as declared
            // first in createSessionTemplates, so it receives the period's name.
            if (docIndex == 0)
               lineDoc.setValue(columnName, periodName);

            // The SubType (DURATION for the time fields) is copied onto each suffixed column, so
            // the new columns are formatted like the template fields.
            Value subType = linePart.getProperty(name, "SubType");

            if (subType != null)
               lineDoc.setProperty(columnName, "SubType", subType);

         }
      }

      return lineDoc;

   }


   public void registerChart() {
      // Registers this class under the "CapacityChart" category with the name
      // "PerformReportDetailedCapacity".
      ChartRegistry.registerChart("CapacityChart", "PerformReportDetailedCapacity", getClass());
   }


   public byte getType() {
      return 2;
   }


   /**
    * Returns the fixed template first and the periodic template second, the two document types the
    * report definitions are designed on.
    */
   public DocumentTemplate[] createReportSamples() {
      DocumentTemplate[] samples = new DocumentTemplate[2];
      samples[0] = application.getTemplate(chartDocumentType);
      samples[1] = application.getTemplate(partDocumentType);
      return samples;
   }


   public boolean isDesigneableReport() {
      return true;
   }


   /**
    * Does nothing at global level, since both templates are registered per session in
    * createSessionTemplates.
    */
   public void createGlobalTemplates() {}


   public void createSessionTemplates(Application application) {
      // The periodic template is added only when it is not yet known. The fixed template below is
      // added on every call, and a DuplicateValueException from either one is ignored.
      if (application.getTemplate(partDocumentType) == null) {
         try {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=" + partDocumentType);

            // PeriodName must stay the first field, because createReportDocument writes the period
            // name into field index 0 of each period group.
            dh.put("FieldName=PeriodName IsKey=0 Type=STRING Descriptive=0 Visible=0");
            dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

            Document template = dh.getDocument(application);

            Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

         } catch (DuplicateValueException ex) {}

      }

      try {
         DocumentHelper dh = new DocumentHelper();
         dh.put("DocumentType=" + chartDocumentType);

         dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
         dh.put("FieldName=TopProject IsKey=0 Type=STRING Descriptive=0");
         dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
         dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
         dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0");
         // The Status field holds the project's activity state and takes its value formats from
         // ProjectActivity.
         dh.put("FieldName=Status IsKey=0 Type=STRING Collection=Activity ValueBasedFormats=ProjectActivity CaptionsCategory=Value.Active Descriptive=0");

         Document template = dh.getDocument(application);

         Templates.addSessionTemplate(application, "Default", createChartTemplate(template));

      } catch (DuplicateValueException ex) {}
   }

}
