/*
 * Builds a per-day table of one employee's tracked hours per project over a date period and
 * renders it as a downloadable report. evaluate picks the employee and period, queries time
 * trackings, and groups them by project or, when no project is reachable, by date. createTemplate
 * then defines one numbered column per project and fills projectColumns, which fillReportDocuments
 * needs, so it must run first. fillReportDocuments adds day lines, a blank line, a sum line and a
 * percent line. createHeader adds a table with the employee's name, function, and vacation,
 * compensation and sickness days.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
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
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimeoutException;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Report that displays the time for every project in the given time period
 * with a separate line for every day.
 */
public class Report_EmployeeOnProjectsPercent
  extends AbstractReportBasedChart
{

  /**
   * Document type name under which createReportSamples looks up the sample template; it is the
   * same name createTemplate gives its generated template.
   */
  private static final String chartDocumentType =
    "EmployeeOnProjectsPercent";


  /**
   * No-argument form that only runs the base constructor; the application-bound constructor below
   * also passes the report name.
   */
  public Report_EmployeeOnProjectsPercent()
  {
    super();
  }


  /**
   * Binds the chart to the application and passes its report name to the base class.
   */
  public Report_EmployeeOnProjectsPercent(Application application)
  {
    super(application, "Report_EmployeeOnProjectsPercent");
  }


  /**
   * Returns false only when no report lines exist. When there are no employees it returns true
   * without adding files, and formatting errors mark the result invalid but still return true.
   */
  public boolean evaluate(Document parameters, ChartResult result)
    throws TimeoutException
  {
    // The Projectile component supplies the duration display style used further down.
    Projectile projectile =
      application.getComponentOfType(Projectile.class);
    // Runs the parameters through a filter built from the Empty.xml chart config to get the source
    // documents, keyed by document type name.
    ChartInputDataFilter filter =
      new ChartInputDataFilter(application, new Filter(application),
        application.fullname("./config/charts/Empty.xml"));
    Map<String, CollectionDocument> parameterData =
      filter.getSourceData(parameters);
    CollectionDocument employees =
      parameterData.get("Employee");
    // With no employee selection in the parameters, every active employee is queried instead.
    if(employees == null)
    {
      Query employeeQuery = new Query();
      employeeQuery.setDocumentType("Employee");
      employeeQuery.add(Query.exp("Active", "=", new Value(true)));
      employees = application
        .performQuery(employeeQuery);
    }
    // Only the first employee of the collection is reported; the others are ignored.
    if(employees.getDocumentCount() > 0)
    {
      Document employeeDoc = employees.getDocument(0);

      DateTime begin = parameters.dateValue("Start");
      // Missing Start defaults to day 1 of the current month.
      if(begin == null)
      {
        begin = new DateTime(application.getLocalTime().now());
        begin.setMidnight(false);
        begin.set(Calendar.DATE, 1);
      }
      DateTime end = parameters.dateValue("End");
      // Missing End becomes one month after begin minus one day, so a begin of 1 March gives an
      // end of 31 March: one full calendar month.
      if(end == null)
      {
        end = new DateTime(begin);
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.DATE, -1);
      }
      
      // Trackings that reach a project are grouped by project link; trackings whose job has no
      // reachable project are grouped by their Date value.
      Map<DocumentLink, CollectionDocument> projectTimeTrackings =
        new HashMap<DocumentLink, CollectionDocument>();
      Map<DateTime, CollectionDocument> otherTimeTrackings =
        new HashMap<DateTime, CollectionDocument>();
      Query queryTimeTracking =
        Query.create(false, DocumentType.TIME_TRACKING_DONE);
      // Joins each tracking to its Job so the filter on Job.Employee can restrict the results to
      // the chosen employee; the two Date conditions include both end days.
      queryTimeTracking.add(Query.exp(
        DocumentType.TIME_TRACKING_DONE + ".Job", "->", "Job"));
      queryTimeTracking.add(Query.exp("Job.Employee", "=", new Value(
        employeeDoc.createDocumentLink())));
      queryTimeTracking.add(Query.exp("Date", ">=", new Value(begin)));
      queryTimeTracking.add(Query.exp("Date", "<=", new Value(end)));

      CollectionDocument timeTrackings =
        application.perform(queryTimeTracking);
      for(int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++)
      {
        Document ttDoc = timeTrackings.getDocument(ttIndex);
        Document jobDoc = null;
        // Any failure to follow the Job link is logged and the tracking is skipped, so it counts
        // neither toward a project nor toward other time.
        try
        {
          jobDoc = ttDoc.followLink("Job", false);
        }
        catch(Exception ex)
        {
          application.log(ex);
        }
        if(jobDoc != null)
        {
          // Only a missing or inaccessible Project is caught here; the tracking then falls into
          // otherTimeTrackings for its day.
          Document projectDoc = null;
          try
          {
            projectDoc = jobDoc.followLink("Project", false);
          }
          catch(DataNotFoundException e)
          {
            application.log(e);
          }
          catch(AccessException e)
          {
            application.log(e);
          }
          if(projectDoc != null)
          {
            DocumentLink projectLink = projectDoc.createDocumentLink();
            if(projectTimeTrackings.containsKey(projectLink))
            {
              projectTimeTrackings.get(projectLink).addDocument(ttDoc);
            }
            else
            {
              CollectionDocument ttCollection =
                new CollectionDocument(application);
              ttCollection.addDocument(ttDoc);
              projectTimeTrackings.put(projectLink, ttCollection);
            }
          }
          else
          {
            // Grouping by the raw Date value; fillReportDocuments later looks these groups up with
            // its day cursor, so the two DateTime values must be equal for the time to count.
            DateTime ttDate = ttDoc.dateValue("Date");
            if(otherTimeTrackings.containsKey(ttDate))
            {
              otherTimeTrackings.get(ttDate).addDocument(ttDoc);
            }
            else
            {
              CollectionDocument ttCollection =
                new CollectionDocument(application);
              ttCollection.addDocument(ttDoc);
              otherTimeTrackings.put(ttDate, ttCollection);
            }
          }
        }
      }
      // Both maps start empty and are filled by createTemplate: project link to generated field
      // name, and field name to column caption.
      Map<DocumentLink, java.lang.String> projectColumns =
        new HashMap<DocumentLink, java.lang.String>();
      Map<java.lang.String, java.lang.String> dynamicColumnsCaptions =
        new HashMap<java.lang.String, java.lang.String>();
      DocumentTemplate chartDocumentDoc =
        createTemplate(projectTimeTrackings, projectColumns,
          dynamicColumnsCaptions, application);
      // Relies on projectColumns having been filled by createTemplate on the previous step;
      // otherwise every project field name would be null.
      CollectionDocument reportData =
        fillReportDocuments(projectTimeTrackings, otherTimeTrackings, begin,
          end, projectColumns, employeeDoc);
      ReportDefinition reportDefinition =
        new StandardReport(application, "EmployeeOnProjectsPercent",
          chartDocumentDoc);
      // Totals from the report engine are turned off because fillReportDocuments writes its own
      // sum and percent lines.
      reportDefinition.setShowTotals(ShowSums.NONE);
      // Matches report columns to template fields by index. Only the generated project columns and
      // DifferenceToOthers get new captions; DifferenceToOthers gets an empty one.
      for(int i = 0; i < chartDocumentDoc.size(); i++)
      {
        ReportColumn rc = reportDefinition.get(i);
        String columnName = rc.getFieldName();
        if(dynamicColumnsCaptions.containsKey(columnName))
        {
          String descriptionProjectColumn =
            dynamicColumnsCaptions.get(columnName);
          rc.setCaption(descriptionProjectColumn);
        }
      }
      DurationDisplayStyle displayStyle =
        projectile.getSettings().getDurationDisplayStyle();
      // In CLASSIC display style the report shows durations in the classic format.
      if(displayStyle == DurationDisplayStyle.CLASSIC)
      {
        reportDefinition.setClassicDurationFormat(true);
      }
      // The template is taken from the first data line, or built from that line if it has none.
      if(reportData.getDocumentCount() > 0)
      {
        Document line = reportData.getDocument(0);
        DocumentTemplate template = line.getTemplate();
        if(template == null)
        {
          template = createChartTemplate(line);
        }
        reportDefinition.setTemplate(template);
      }
      else
      {
        result.setValid(false);
        result.setErrorMessage(new LocalizedString("System", "No data found"));
        return false;
      }

      OutputFormat format = OutputFormat.DEFAULT;
      try
      {
        // Display names the output format; a CHART request is changed to the default format, and
        // an unknown name is logged and also falls back to the default.
        if(!parameters.getValue("Display").isNull())
        {
          format = OutputFormat.forName(parameters.stringValue("Display"));
          if(format == OutputFormat.CHART)
          {
            format = OutputFormat.DEFAULT;
          }
        }
      }
      catch(ClassNotFoundException ex)
      {
        application.log(ex);
        format = OutputFormat.DEFAULT;
      }
      // The first downloadable charts directory receives the generated files.
      String[] fileNames =
        application.getDownloadableDirectories("./charts", "$charts", true);
      String outputDirectory = fileNames[0];
      String urlBase = null;
      // The link base is the servlet URL under a servlet application, otherwise the ApplicationURL
      // system property turned into a string.
      if(application instanceof ServletApplication)
      {
        urlBase = ((ServletApplication)application).getServletURL();
      }
      else
      {
        urlBase = "" + application.getSystemProperty("ApplicationURL");
      }
      try
      {
        CompoundReport compoundReport = new CompoundReport("");
        // One page per report only when SinglePagePerReport is present and true.
        compoundReport.setSinglePagePerReport(
          parameters.hasValue("SinglePagePerReport")
            && parameters.booleanValue("SinglePagePerReport"));
        FormatingReport report =
          (FormatingReport)Report.createReport(reportDefinition, reportData,
            format, urlBase, parameters);

        TokenStream header = createHeader(employeeDoc, begin, end);

        // Any header defined by the report is evaluated and written into the new header stream
        // after the employee table, so it is kept when the header is replaced below.
        Block reportHeader = report.getReportHeader();
        if(reportHeader != null)
        {
          reportHeader.evaluate(null).flush(header);
        }
        // remove title from report itself
        report.setTitle("");

        report.setReportHeader(header);

        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo(this).format(application,
          parameterInfo);

        // Add this Chart as report in the compound report
        compoundReport.add(report, false);

        // The compound report holds only this report, and the files it writes are attached to the
        // result.
        result.addFiles(compoundReport.generate(outputDirectory));
      }
      catch(ParseException ex)
      {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
      catch(ApplicationException ex)
      {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
      catch(IOException ex)
      {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
      catch(BaseException ex)
      {
        application.log(ex);
        result.setValid(false);
        result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
    }
    return true;
  }


  /**
   * Produces one line per day from begin to end inclusive, then a blank line, a sum line and a
   * percent line, so the collection is never empty.
   */
  protected CollectionDocument fillReportDocuments(
    Map<DocumentLink, CollectionDocument> projectTimeTrackings,
    Map<DateTime, CollectionDocument> otherTimeTrackings, DateTime begin,
    DateTime end, Map<DocumentLink, String> projectColumns, Document employee)
  {
    DateTime lineDate = new DateTime(begin);
    CollectionDocument result = new CollectionDocument(application);
    // Running totals across all days: the difference between actual and planned time, and hours
    // per project field name.
    double sumDifference = 0;
    Map<String, Double> projectSums = new HashMap<String, Double>();
    // Day loop. E.g. a day with 4 h on project A, 2 h on B, 1 h without a project and 8 h planned
    // gives Actual 7, Difference -1 and DifferenceToOthers 6 - 7 = -1.
    while(lineDate.compare(end) <= 0)
    {
      Document line = application.createDocument("EmployeeOnProjectsPercent");
      double trackedTimeTotal = 0;
      double trackedTimeProjects = 0;
      // Each project's trackings are scanned in full for every day, so the work grows with the
      // number of days times the number of trackings.
      for(DocumentLink projectLink : projectTimeTrackings.keySet())
      {
        String projectFieldName =
          projectColumns.get(projectLink);
        CollectionDocument projectTimeTrackingDocs =
          projectTimeTrackings.get(projectLink);
        double trackedTimeOneProject = 0;
        for(Document timeTrackingDoc : projectTimeTrackingDocs)
        {
          DateTime timeTrackingDate = timeTrackingDoc.dateValue("Date");
          if(timeTrackingDate.compare(lineDate) == 0)
          {
            trackedTimeOneProject = trackedTimeOneProject
              + timeTrackingDoc.doubleValue("Time");
          }
        }
        // Adds this day's hours to the project's running sum; a day without trackings still adds
        // 0, so every project gets a sum entry.
        if(projectSums.containsKey(projectFieldName))
        {
          double tempSum =
            projectSums.get(projectFieldName).doubleValue();
          tempSum = tempSum + trackedTimeOneProject;
          projectSums.put(projectFieldName, new Double(tempSum));
        }
        else
        {
          projectSums.put(projectFieldName,
            new Double(trackedTimeOneProject));
        }
        line.setValue(projectFieldName,
          trackedTimeOneProject);
        trackedTimeProjects += trackedTimeOneProject;
      }
      // Actual time starts from the project time and then adds the time that has no project on
      // this day.
      trackedTimeTotal += trackedTimeProjects;
      CollectionDocument otherTimeTrackingDocs =
        otherTimeTrackings.get(lineDate);
      if(otherTimeTrackingDocs != null)
      {
        for(Document otherTimeTrackingDoc : otherTimeTrackingDocs)
        {
          trackedTimeTotal = trackedTimeTotal
            + otherTimeTrackingDoc.doubleValue("Time");
        }
      }
      // The weekday number is used as a caption key to get the day name.
      int weekDay = lineDate.get(Calendar.DAY_OF_WEEK);
      String dayString = application.getCaption("Application", "" + weekDay);
      line.setValue("Day", dayString);
      line.setValue("Date", lineDate);
      line.setValue("Actual", trackedTimeTotal);
      // Cache and employee wrapper are rebuilt for every day before the planned working time of
      // that single day is looked up.
      ComputationCache computationCache =
        ComputationCache.getInstance(application);
      SortedMap<DateTime, Document> projectsCache =
        new TreeMap<DateTime, Document>();
      Employee employeeEntity = new EmployeeDocument(employee);
      double plannedHoursDay =
        employeeEntity.findPlannedWorkingTime(projectile, lineDate.getTime(),
          computationCache, true, false, Employee.FindContract.ONLY_SUITABLE,
          projectsCache);
      line.setValue("Expected", plannedHoursDay);
      double difference = trackedTimeTotal - plannedHoursDay;
      line.setValue("Difference", difference);
      sumDifference += difference;
      // Project time minus total time, which equals minus the time without a project on this day.
      line.setValue("DifferenceToOthers",
        trackedTimeProjects - trackedTimeTotal);
      lineDate.add(Calendar.DATE, 1);
      result.addDocument(line);
    }
    // Empty line that separates the day lines from the summary lines.
    result.addDocument(application.createDocument("EmployeeOnProjectsPercent"));
    // Sum line
    Document sumLine = application.createDocument("EmployeeOnProjectsPercent");
    sumLine.setValue("Day", application.getCaption("Chart", "Sum"));
    // In the sum line, DifferenceToOthers holds the total project hours over the period, not a
    // difference.
    double sumAllProject = 0;
    sumLine.setValue("Difference", sumDifference);
    for(String projectFieldName : projectSums.keySet())
    {
      sumLine.setValue(projectFieldName,
        projectSums.get(projectFieldName).doubleValue());
      sumAllProject +=
        projectSums.get(projectFieldName).doubleValue();
    }
    sumLine.setValue("DifferenceToOthers", sumAllProject);
    result.addDocument(sumLine);
    // Percent line
    Document percentLine =
      application.createDocument("EmployeeOnProjectsPercent");
    percentLine.setValue("Day", application.getCaption("Chart", "Percent"));

    // Each project's share of all project hours: sums of 30 h and 10 h give 75 and 25 percent.
    for(String projectFieldName : projectSums.keySet())
    {
      double percentPerProject =
        projectSums.get(projectFieldName).doubleValue()
          / sumAllProject * 100;
      percentLine.setValue(projectFieldName, percentPerProject);
    }
    result.addDocument(percentLine);
    return result;
  }


  /**
   * Builds the template from fixed Day, Date, Actual, Expected and Difference fields, one duration
   * column per project and a final DifferenceToOthers column. It registers the template as session
   * template "Default" and fills both output maps for the caller.
   */
  public DocumentTemplate createTemplate(
    Map<DocumentLink, CollectionDocument> projectTimeTrackings,
    Map<DocumentLink, String> projectColumns,
    Map<String, String> dynamicColumnsCaptions, Application application)
  {
    DocumentHelper dh = new DocumentHelper();
    dh.put("DocumentType=EmployeeOnProjectsPercent");
    dh.put("FieldName=Day IsKey=0 Type=STRING Descriptive=0");
    dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
    dh.put("FieldName=Actual IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
    dh.put("FieldName=Expected IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
    dh.put("FieldName=Difference IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
    Document templateDocument = dh.getDocument(application);
    int projectColumnNumber = 0;
    // Column numbers follow the key order of the map, so the column a project gets is not fixed
    // between runs; projectColumns records the assignment.
    for(DocumentLink projectLink : projectTimeTrackings.keySet())
    {
      Document projectDoc = null;
      try
      {
        // If the project cannot be loaded the failure is logged and the caption shows the word
        // Project with no number.
        projectDoc = application.load(projectLink);
      }
      catch(DataNotFoundException e)
      {
        application.log(e);
      }
      String projectFieldName =
        "DynamicProjectColumn_" + projectColumnNumber;
      projectColumns.put(projectLink, projectFieldName);
      String projectFieldCaption =
        application.getCaption("Document", "Project") + " "
          + (projectDoc != null ? projectDoc.stringValue("Number") : "");
      dynamicColumnsCaptions.put(projectFieldName, projectFieldCaption);
      // a float value
      templateDocument.addValue(projectFieldName, new Value(
        Value.TYPE_DOUBLE), false);
      templateDocument.setProperty(projectFieldName, "SubType", new Value(
        "DURATION"));
      projectColumnNumber++;
    }
    templateDocument.addValue("DifferenceToOthers", new Value(
      Value.TYPE_DOUBLE), false);
    templateDocument.setProperty("DifferenceToOthers", "SubType", new Value(
      "DURATION"));
    dynamicColumnsCaptions.put("DifferenceToOthers", "");
    DocumentTemplate template = createChartTemplate(templateDocument);
    Templates.addSessionTemplate(application, "Default", template);
    return template;
  }


  /**
   * Writes a two-column header table: a bold title spanning both columns, then name, month,
   * function, year, calendar week and the vacation, compensation and sickness days in the period.
   * Empty cells fill the gaps between entries. Month, year and week come from the current time,
   * not from begin or end.
   */
  private TokenStream createHeader(Document employeeDoc, DateTime begin,
    DateTime end)
  {
    DateTime actualDate = application.now();
    TokenStream stream = new TokenStream();
    int columnNumber = 2;
    Table headerInfo = new Table(columnNumber);
    headerInfo.setAlign((byte)1);
    int widthAbsolute = 500;
    headerInfo.setWidthAbsolute(widthAbsolute);
    try
    {
      // The table is opened first; cells written after it belong to it until it is closed at the
      // end.
      stream.write(headerInfo);
      String cellInfo = application.getCaption("Document",
        "EmployeeOnProjectsPercent");
      SimpleCell cell = new SimpleCell(cellInfo);
      new SimpleCell(cellInfo);
      cell.setWidthAbsolute(widthAbsolute / columnNumber);
      cell.setBold(true);
      cell.setFontSize(18);
      cell.setColSpan(columnNumber);
      stream.write(cell);
      String colon = ": ";
      for(int i = 0; i < columnNumber; i++)
      {
        cell = new SimpleCell("");
        cell.setWidthAbsolute(60);
        stream.write(cell);
      }
      cellInfo =
        application.getCaption("Document", "Name")
          + colon
          + employeeDoc.getLocalizedValue("FirstName")
          + " "
          + employeeDoc.getLocalizedValue("Name");
      cell = new SimpleCell(cellInfo);
      cell.setWidthAbsolute(widthAbsolute / columnNumber);
      cell.setBold(true);
      stream.write(cell);
      for(int i = 0; i < (columnNumber - 2); i++)
      {
        cell = new SimpleCell("");
        cell.setWidthAbsolute(60);
        stream.write(cell);
      }
      // The caption key for the month is the raw Calendar.MONTH number of the current date.
      cellInfo =
        application.getCaption("Document", "Month")
          + colon
          + application.getCaption("Value.Month", ""
            + actualDate.get(Calendar.MONTH));
      cell = new SimpleCell(cellInfo);
      cell.setWidthAbsolute(widthAbsolute / columnNumber);
      cell.setBold(true);
      stream.write(cell);
      cellInfo =
        application.getCaption("Document", "Function")
          + colon
          + employeeDoc.getLocalizedValue("Function");
      cell = new SimpleCell(cellInfo);
      cell.setWidthAbsolute(widthAbsolute / columnNumber);
      cell.setBold(true);
      stream.write(cell);
      for(int i = 0; i < (columnNumber - 2); i++)
      {
        cell = new SimpleCell("");
        cell.setWidthAbsolute(60);
        stream.write(cell);
      }
      cellInfo =
        application.getCaption("Document", "Year") + colon
          + actualDate.get(Calendar.YEAR);
      cell = new SimpleCell(cellInfo);
      cell.setWidthAbsolute(widthAbsolute / columnNumber);
      cell.setBold(true);
      stream.write(cell);
      for(int i = 0; i < (columnNumber - 1); i++)
      {
        cell = new SimpleCell("");
        cell.setWidthAbsolute(60);
        stream.write(cell);
      }
      cellInfo =
        application.getCaption("Document", "CalendarWeek") + colon
          + actualDate.get(Calendar.WEEK_OF_YEAR);
      cell = new SimpleCell(cellInfo);
      cell.setWidthAbsolute(widthAbsolute / columnNumber);
      cell.setBold(true);
      stream.write(cell);
      for(int i = 0; i < columnNumber; i++)
      {
        cell = new SimpleCell("");
        cell.setWidthAbsolute(60);
        stream.write(cell);
      }
      double vacationDays = 0;
      double spareTimeCompensationDays = 0;
      double sicknessDays = 0;
      // When project time counts as working time, present working time records are left out of the
      // query.
      boolean projectTimeIsWorkingTime =
        projectile.getSettings().getProjectTimeIsWorkingTime();
      String present = WorkingTimeType.PRESENT.toString();
      Query query = new Query();
      query.setDocumentType("WorkingTime");
      query.setAccessControl(false);
      query.add(Query
        .exp("Employee", "->", new Value(employeeDoc.createDocumentLink())));
      // Exclude Present Working Time Documents if a project time is working
      // time.
      if(projectTimeIsWorkingTime)
      {
        query.add(Query.exp("Presence", "!=", new Value(present)));
      }
      // Exclude all Preliminary Working Time Types
      List<WorkingTimeType> preliminaryAbsences =
        WorkingTimeType.getAllPreliminary(true);
      for(WorkingTimeType type : preliminaryAbsences)
      {
        query.add(Query.exp("Presence", "!=", new Value(type.toString())));
      }
      // Order matters: the counting loop below uses index 0 and 1 for vacation, 2 for
      // compensation, 3 and 4 for sickness.
      String[] neededWorkingTimeTypes =
        new String[] { WorkingTimeType.HOLIDAY.getName(),
          WorkingTimeType.HALF_VACATION.getName(),
          WorkingTimeType.SPARE_TIME_COMPENSATION.getName(),
          WorkingTimeType.SICKNESS.getName(),
          WorkingTimeType.HALF_SICKNESS.getName() };
      // Only records with positive duration and a date within begin and end, inclusive, are read.
      query.add(Query.exp("Duration", ">", new Value(0.00)));
      query.add(Query.exp("Date", ">=", new Value(begin)));
      query.add(Query.exp("Date", "<=", new Value(end)));
      QueryExpression[] workingTimeTypeExp =
        new QueryExpression[neededWorkingTimeTypes.length];
      for(int i = 0; i < neededWorkingTimeTypes.length; i++)
      {
        workingTimeTypeExp[i] =
          Query.exp("Presence", "=", new Value(neededWorkingTimeTypes[i]));
      }
      // The five presence comparisons are grouped into one expression and added to the query
      // alongside the other conditions.
      query.add(new QueryExpression(false, workingTimeTypeExp));
      CollectionDocument workingTimes =
        application.performQuery(query);
      for(Document wtDoc : workingTimes)
      {
        WorkingTime wtUtil = new WorkingTime(wtDoc);
        for(int periodIndexWt = 0; periodIndexWt < wtUtil.getPeriodCount(); periodIndexWt++)
        {
          TimePeriod timePeriodWt =
            wtUtil.getDependentPeriod(periodIndexWt);
          // Hours of each dependent period are divided by 24, so a 24-hour period adds one day.
          int hoursPerDay = 24;
          // Presence values are matched by prefix; vacation and compensation exclude each other,
          // while sickness is checked separately.
          if(wtDoc.stringValue("Presence").startsWith(
            neededWorkingTimeTypes[0])
            || wtDoc.stringValue("Presence").startsWith(
              neededWorkingTimeTypes[1]))
          {
            vacationDays += timePeriodWt.getHours() / hoursPerDay;
          }
          else if(wtDoc.stringValue("Presence").startsWith(
            neededWorkingTimeTypes[2]))
          {
            spareTimeCompensationDays +=
              timePeriodWt.getHours() / hoursPerDay;
          }
          if(wtDoc.stringValue("Presence").startsWith(
            neededWorkingTimeTypes[3])
            || wtDoc.stringValue("Presence").startsWith(
              neededWorkingTimeTypes[4]))
          {
            sicknessDays += timePeriodWt.getHours() / hoursPerDay;
          }
        }
      }
      // Each day count is rounded to two decimals for display.
      vacationDays = Value.round(vacationDays, 2);
      spareTimeCompensationDays = Value.round(spareTimeCompensationDays, 2);
      sicknessDays = Value.round(sicknessDays, 2);
      for(int i = 0; i < (columnNumber - 1); i++)
      {
        cell = new SimpleCell("");
        cell.setWidthAbsolute(60);
        stream.write(cell);
      }
      cellInfo =
        application.getCaption("Value.Presence", "Holyday") + colon
          + vacationDays;
      cell = new SimpleCell(cellInfo);
      cell.setWidthAbsolute(widthAbsolute / columnNumber);
      cell.setBold(true);
      stream.write(cell);
      for(int i = 0; i < (columnNumber - 1); i++)
      {
        cell = new SimpleCell("");
        cell.setWidthAbsolute(60);
        stream.write(cell);
      }
      cellInfo =
        application.getCaption("Value.Presence", "SpareTimeCompensation")
          + colon + spareTimeCompensationDays;
      cell = new SimpleCell(cellInfo);
      cell.setWidthAbsolute(widthAbsolute / columnNumber);
      cell.setBold(true);
      stream.write(cell);
      for(int i = 0; i < (columnNumber - 1); i++)
      {
        cell = new SimpleCell("");
        cell.setWidthAbsolute(60);
        stream.write(cell);
      }
      cellInfo =
        application.getCaption("Value.Presence", "Sickness") + colon
          + sicknessDays;
      cell = new SimpleCell(cellInfo);
      cell.setWidthAbsolute(widthAbsolute / columnNumber);
      cell.setBold(true);
      stream.write(cell);
      // Closing the table ends it; a formatter error is only logged and the stream built so far is
      // still returned.
      stream.close(headerInfo);
    }
    catch(FormatterException e)
    {
      application.log(e);
    }
    return stream;
  }


  /**
   * Registers this class as a chart in the EmployeeChart group under its perform action name.
   */
  @Override
  public void registerChart()
  {
    ChartRegistry.registerChart("EmployeeChart",
      "PerformReport_EmployeeOnProjectsPercent", getClass());
  }


  public byte getType()
  {
    return 2;
  }


  /**
   * The single sample is the application's template for the EmployeeOnProjectsPercent document
   * type.
   */
  @Override
  public DocumentTemplate[] createReportSamples()
  {
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application.getTemplate(chartDocumentType);
    return samples;
  }


  /**
   * Its columns depend on the projects found at run time, so the report is marked as not
   * designable.
   */
  @Override
  public boolean isDesigneableReport()
  {
    return false;
  }


  /**
   * Called with empty maps, this registers a session template that has only the fixed fields plus
   * DifferenceToOthers.
   */
  @Override
  public void createSessionTemplates(Application application)
  {
    createTemplate(new HashMap<DocumentLink, CollectionDocument>(),
      new HashMap<DocumentLink, String>(),
      new HashMap<String, String>(), application);
  }


  @Override
  public void createGlobalTemplates()
  {
   
  }
}
