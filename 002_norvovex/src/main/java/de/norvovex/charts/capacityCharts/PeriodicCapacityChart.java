/*
 * Builds a per-employee capacity report in which each calendar period gets four numbers: project
 * time and working time in person days, utilization in percent, and free capacity. The evaluate
 * method reads the chart parameters and picks the employees, either from the selected jobs or as
 * all active employees. It then calls createTemplate, which builds the column layout and fills a
 * list of periods, and afterwards calls fillReportDocuments, which reads that same list by index.
 * Row values come from getAbsences, getJobTrackedTime and getJobs. When the range spans today, the
 * result can split into a past report and a future report, which are combined into one compound
 * report written to the chart directory.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Report-based chart with one row per employee and a block of four value fields for each period;
 * the employee link is always field 0.
 */
public class PeriodicCapacityChart extends AbstractReportBasedChart
{
  /**
   * Document type for a report over the whole range; every report definition uses it, and rows of
   * this type get both tracked and planned project time.
   */
  private static final String chartDocumentType = "PeriodicCapacityChart_Total";
  /**
   * Rows of this type get tracked time only; planned remaining time is never added for them.
   */
  private static final String chartDocumentTypePast = "PeriodicCapacityChart_Past";
  /**
   * Rows of this type get planned remaining time only; tracked time is never queried for them.
   */
  private static final String chartDocumentTypeFuture = "PeriodicCapacityChart_Future";

  /**
   * Number of value fields per period; the four offsets below sit inside one period block. The
   * field index is period*4 + offset + 1, so for period 2 the utilization field is 2*4+2+1 = 11.
   */
  private final int subColumns = 4;
  private final int subColumnProjectTime = 0;
  private final int subColumnWorkTime = 1;
  private final int subColumnUtilization = 2;
  private final int subColumnCapacity = 3;
  
  public PeriodicCapacityChart() 
  {
    
  }
  
  public PeriodicCapacityChart(Application application)
  {
    // Passes the chart name to the report-based chart base class.
    super(application, "PeriodicCapacityChart");
  }
  
  /**
   * Creates a chart template with a column for each period between begin and end date.
   * @param period Monthly / Quarterly / Yearly
   * @param columnDates Return value - column start and end dates are appended to this list
   * @return Template that has subColumns columns per period column
   */
  public DocumentTemplate createTemplate(DateTime begin, DateTime end, String period, List columnDates, String type, int subColumns, Application application)
  {
    // The template document is built from spec strings; the Employee link is the first field, so
    // generated value fields start at index 1.
    DocumentHelper dh = new DocumentHelper();
    dh.put("DocumentType="+type);
    dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
    
    Document templateDocument = dh.getDocument(application);

    
    // Works on a copy so the caller's begin is not moved, and snaps to the first of the month so
    // periods start on month boundaries even when begin is mid-month.
    DateTime rangeDate = new DateTime(begin);
    rangeDate.set(Calendar.DAY_OF_MONTH, 1);
    
    int periodIndex = 0;    
    
    // Adds periods while a period start lies before end, so the last period may run past end.
    // Example: begin 17 March, end 10 May, Monthly gives Mar1-Apr1, Apr1-May1 and May1-Jun1. If
    // the snapped start is not before end, no periods are added at all.
    while(rangeDate.compare(end)<0)
    {
      // Add capacity column
      for(int i=0;i<subColumns;i++)
      {
        // Column names carry the period index and sub-column index whatever the period length, so
        // evaluate can recover both numbers from the field position.
        String monthColumn1 = "MonthColumn_"+periodIndex+"_"+i;
        templateDocument.addValue(monthColumn1, new Value(Value.TYPE_DOUBLE), false);
        templateDocument.setProperty(monthColumn1, "Precision", new Value("2"));
      }
      
      DateTime beginPeriod = new DateTime(rangeDate);
      // Steps by the calendar field and amount that CapacityChart maps the period name to.
      rangeDate.add(CapacityChart.periodString2Constant(period), CapacityChart.periodString2Factor(period));
      DateTime endPeriod = new DateTime(rangeDate);
      
      // Each entry spans from the period start to the next period's start, which is used as an
      // exclusive end. The list is appended to, and its index matches periodIndex in the column
      // names.
      columnDates.add(new TimePeriod(beginPeriod, endPeriod));
      
      periodIndex++;
    }

    // Turns the assembled document into a template through the base class helper.
    DocumentTemplate template = createChartTemplate(templateDocument);

    // Set template for session
    Templates.addSessionTemplate(application, "Default", template);
    
    // The same template is also registered for the session as "Default", which is a side effect of
    // every call.
    return template;
  }

  /**
   * Calculates the statistics for a given set of parameters.
   *
   */
  public boolean evaluate(Document parameters, ChartResult result)
  {
    // Split into future and past?
    boolean splitPastFuture = false;
    // The split defaults to off when the parameter is absent.
    if(parameters.hasValue("SeparatePastFuture"))
    {
      splitPastFuture = parameters.booleanValue("SeparatePastFuture");
    }

    // Get source data
    ChartInputDataFilter filter = new ChartInputDataFilter(application, new PeriodicCapacityChartFilter(application), application.fullname("./config/charts/Empty.xml"));
    Map<String, CollectionDocument> data = filter.getSourceData(parameters);

    // Start and End are both required; if either is null, the chart fails with "No data found"
    // before any employee work is done.
    DateTime begin = null;
    if(!parameters.getValue("Start").isNull())
    {
      begin = parameters.dateValue("Start");
    }

    DateTime end = null;
    if(!parameters.getValue("End").isNull())
    {
      end = parameters.dateValue("End");
    }

    if(begin == null || end == null)
    {
      result.setValid(false);
      result.setErrorMessage(new LocalizedString("System", "No data found"));

      return false;
    }

    // This flag is only passed on to the planned remaining time calculation in
    // fillReportDocuments.
    boolean useProjectProbability = false;
    if(parameters.hasValue("UseProjectProbability"))
    {
      useProjectProbability = parameters.booleanValue("UseProjectProbability");
    }
    
    // Collect resources to calculate the capacity chart for
    CollectionDocument employees = data.get("Employee");

    CollectionDocument jobs = data.get("Job");
    // Employees found through jobs are added to any employees that were selected directly; the
    // collection is created on first use.
    if(jobs != null)            // use the jobs to get the employees if all employees are not requested
    {
      for(int i=0;i<jobs.getDocumentCount();i++)
      {
        DocumentLink jobLink = jobs.getDocumentLink(i);
        // Access control is turned off on the link so the job can be loaded; an AccessException
        // still skips that job.
        jobLink.setAccessControl(false);
        
        Document jobDoc = null;
        Document employeeDoc = null;
        try
        {
          // If loading fails, employeeDoc stays null and the loop moves on to the next job. A
          // DatastoreException is also passed to the application's handler.
          jobDoc = application.getDocument(jobLink);
          employeeDoc = jobDoc.followLink("Employee");
        }
        catch(AccessException ex)
        {
          // Ignore this employee
        }
        catch(DatastoreException ex)
        {
          application.handleException(ex);
        }
        
        // Only active employees are taken from the selected jobs. Each employee is added only
        // once, as mode 1 skips a document that is already held.
        if(employeeDoc != null && employeeDoc.booleanValue("Active"))
        {
          if(employees == null)
          {
            employees = new CollectionDocument(application);
          }
          
          employees.addDocument(employeeDoc, (byte) 1);
        }
      }
    }
    
    // Also reached when no employees were selected and none of the selected jobs yielded an active
    // employee.
    if(employees == null)        // no employees found: use all active employees
    {
      Query query = new Query();
      query.setDocumentType("Employee");
      query.add(Query.exp("Active", "=", new Value(true)));
      employees = application.performQuery(query);
    }

    // Rows follow this order because fillReportDocuments creates them in the order of this
    // collection.
    employees.sort(application.getDescriptiveSorting());

    // Collect column data (day / month/ quarter / year periods)
    List columnDates = new ArrayList();
    // Filled only when the range spans today, where it holds the future report's periods.
    List columnDates2 = new ArrayList();
    
    // Monthly is the default, and Weekly is replaced by Monthly, so createTemplate never sees
    // Weekly.
    String period = "Monthly";
    if(!parameters.getValue("Period").isNull())
    {
      period = parameters.stringValue("Period");
      
      if(period.equals("Weekly"))
      {
        period = "Monthly";
      }
    }

    // ==================================
    // Create new report documents
    // ==================================
    
    List reportTemplates = new ArrayList();
    // These three lists run in parallel: entry i of the templates, row sets and definitions all
    // belong to the same report.
    List reportDataList = new ArrayList();
    List reportDefinitionsList = new ArrayList();
    
    if(!splitPastFuture)          // 1 chart for complete time range
    {
      // The template must be built before the rows, because createTemplate fills columnDates and
      // fillReportDocuments reads it.
      DocumentTemplate reportTemplate = createTemplate(begin, end, period, columnDates, PeriodicCapacityChart.chartDocumentType, subColumns, application);
      reportTemplates.add(reportTemplate);      
      
      CollectionDocument reportData = fillReportDocuments(employees, begin, end, columnDates, PeriodicCapacityChart.chartDocumentType, useProjectProbability);
      reportDataList.add(reportData);
    }
    else        // Past and future report
    {
      DateTime today = application.now();
      // Today is taken with a different midnight flag than the now value in fillReportDocuments.
      today.setMidnight(false);
      
      // only past report is to be created
      if(end.compare(today)<0)
      {
        DocumentTemplate reportTemplate = createTemplate(begin, end, period, columnDates, PeriodicCapacityChart.chartDocumentType, subColumns, application);
        reportTemplates.add(reportTemplate);      
        
        // The template uses the Total type, but the rows use the Past type, so project time here
        // is tracked time only.
        CollectionDocument reportData = fillReportDocuments(employees, begin, end, columnDates, PeriodicCapacityChart.chartDocumentTypePast, useProjectProbability);
        reportDataList.add(reportData);
      }
      else if(today.compare(begin)<0)      // Only future report
      {
        DocumentTemplate reportTemplate = createTemplate(begin, end, period, columnDates, PeriodicCapacityChart.chartDocumentType, subColumns, application);
        reportTemplates.add(reportTemplate);      
        
        // The rows use the Future type, so project time here is planned remaining time only.
        CollectionDocument reportData = fillReportDocuments(employees, begin, end, columnDates, PeriodicCapacityChart.chartDocumentTypeFuture, useProjectProbability);
        reportDataList.add(reportData);
      }
      else       // create past and future reports
      {
        // Splits at today, and each template gets its own period list. Example: begin 1 Jan, today
        // 15 Mar, end 30 Jun, Monthly gives past Jan, Feb, Mar and future Mar, Apr, May, Jun.
        // Because today is snapped to Mar 1, March appears in both reports.
        DocumentTemplate reportTemplate1 = createTemplate(begin, today, period, columnDates, PeriodicCapacityChart.chartDocumentTypePast, subColumns, application);
        reportTemplates.add(reportTemplate1);      
        
        DocumentTemplate reportTemplate2 = createTemplate(today, end, period, columnDates2, PeriodicCapacityChart.chartDocumentTypeFuture, subColumns, application);
        reportTemplates.add(reportTemplate2);      
        
        // Both row sets receive the full begin and end, but their columns come only from their own
        // period lists.
        CollectionDocument reportData = fillReportDocuments(employees, begin, end, columnDates, PeriodicCapacityChart.chartDocumentTypePast, useProjectProbability);
        reportDataList.add(reportData);
        
        CollectionDocument reportData2 = fillReportDocuments(employees, begin, end, columnDates2, PeriodicCapacityChart.chartDocumentTypeFuture, useProjectProbability);
        reportDataList.add(reportData2);
      }
    }
    
    // Create reports
    for(int templateIndex=0;templateIndex<reportTemplates.size();templateIndex++)
    {
      // The template size counts the employee field plus subColumns fields for each period.
      DocumentTemplate chartDocumentDoc = (DocumentTemplate)reportTemplates.get(templateIndex);
      int templateSize = chartDocumentDoc.size();
      
      ReportDefinition reportDefinition = new BasicReportDefinition(PeriodicCapacityChart.chartDocumentType, application);
      
      // The definition that is kept is the StandardReport built from the template, always under
      // the Total type name.
      reportDefinition = new StandardReport(application, PeriodicCapacityChart.chartDocumentType, chartDocumentDoc); 
      reportDefinitionsList.add(reportDefinition);
      
      // Field 0 is the employee link, so 1 is subtracted before splitting the index. Example:
      // fieldIndex 7 gives period (6/4)=1 and sub-column (6%4)=2, which is utilization.
      for(int fieldIndex=1;fieldIndex < templateSize;fieldIndex++)
      {
        ReportColumn rc = reportDefinition.get(fieldIndex);     
        int periodIndex = (fieldIndex-1)/subColumns;
        int subPeriodIndex = (fieldIndex-1)%subColumns;
        
        TimePeriod columnPeriod = null;
        // Template 0 takes columnDates; in the single-report cases it is the only template, and in
        // the split case template 1 takes columnDates2.
        if(templateIndex==0)
        {
          columnPeriod = (TimePeriod) columnDates.get(periodIndex);
        }
        else 
        {
          columnPeriod = (TimePeriod) columnDates2.get(periodIndex);
        }
        // The caption is the period text plus the sub-column's label.
        String columnCaption = CapacityChart.getPeriodStatementString(period, columnPeriod.getStart(), columnPeriod.getEnd(), application, true);
        
        switch(subPeriodIndex)
        {
          case subColumnProjectTime:
          {
            columnCaption += " "+application.getCaption("Document", "Project time total [pd]");
            break;
          }
          case subColumnWorkTime:
          {
            columnCaption += " "+application.getCaption("Document", "Working time total [pd]");
            break;
          }
          case subColumnUtilization:
          {
            columnCaption += " "+application.getCaption("Document", "Max. utilization [%]");
            // Percent columns are set to no aggregation so that no total is formed for them; the
            // time columns keep the definition's default.
            rc.setAggreagate(Aggregator.Type.AGG_NO);
            break;
          }
          case subColumnCapacity:
          {
            columnCaption += " "+application.getCaption("Document", "Max. capacity [%]");
            rc.setAggreagate(Aggregator.Type.AGG_NO);
            break;
          }
          // subPeriodIndex is always 0 to 3 here, so this branch is never taken.
          default:
        }
        
        rc.setCaption(columnCaption);       
      }
    }
   
    // An empty row set ends the whole evaluation with "No data found", even if the other report
    // has rows, and no files are generated.
    for(int dataIndex=0;dataIndex<reportDataList.size();dataIndex++)
    {
      CollectionDocument reportData = (CollectionDocument)reportDataList.get(dataIndex);
  
      if(reportData.getDocumentCount() <= 0)
      {
        result.setValid(false);
        result.setErrorMessage(new LocalizedString("System", "No data found"));
  
        return false;
      }
      
      // The first row's template is used for the definition; if the row has none, one is built
      // from the row itself.
      Document line = reportData.getDocument(0);
  
      DocumentTemplate template = line.getTemplate();
      if(template == null)
      {
        template = createChartTemplate(line);
      }
      
      // The definition at the same index as the row set gets the template, and its title comes
      // from the chart caption for the row's document type (Total, Past or Future).
      ReportDefinition reportDefinition = (ReportDefinition)reportDefinitionsList.get(dataIndex);
      reportDefinition.setTemplate(template);
  
      reportDefinition.setTitle(application.getCaption("Chart", line.getType()));
    }
   
    // The Display parameter selects the output format for every report.
    byte format = Report.outputFormat(parameters.stringValue("Display"));
    String fileNames[] = application.getDownloadableDirectories("./charts", "$charts", true);

    // Output goes to the first directory that getDownloadableDirectories returns.
    String outputDirectory = fileNames[0];

    String urlBase = null;

    // Links in the reports use the servlet URL when running as a servlet application, and the
    // ApplicationURL system property otherwise.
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
      String title = null;
      // The title stays null unless ShowTitle is present and true.
      if(parameters.hasValue("ShowTitle"))
      {
        if(parameters.booleanValue("ShowTitle"))
        {
          title = application.getCaption("Document", getName());
        }
      }
      
      CompoundReport compoundReport = new CompoundReport(title);
      // SinglePagePerReport is on only if the parameter is present and true.
      compoundReport.setSinglePagePerReport(parameters.hasValue("SinglePagePerReport") && parameters.booleanValue("SinglePagePerReport"));
      
      for(int e=0;e < reportDataList.size();e++)
      {
        // Each report pairs the definition and the row set at the same index, and both use the
        // shared format, URL base and parameters.
        FormatingReport report = (FormatingReport)Report.createReport((ReportDefinition)reportDefinitionsList.get(e), (CollectionDocument)reportDataList.get(e), format, urlBase, parameters);
        compoundReport.add(report, false);
      }
      
      try
      {
        // Add parameter information as footer
        TokenStream parameterInfo = new TokenStream();
        // The parameter summary is written first, and then any existing footer is evaluated and
        // flushed after it, so the new footer shows the parameters followed by the old footer.
        ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
        
        Block reportFooter = compoundReport.getReportFooter();
        if(reportFooter != null)
        {
          reportFooter.evaluate(null).flush(parameterInfo);
        }
        
        compoundReport.setReportFooter(parameterInfo);
      }
      catch(BaseException ex)
      {
        // A footer failure is only logged; the compound report is still generated without the new
        // footer.
        application.log(ex);
      }
        
      // The generated files are attached to the chart result.
      result.addFiles(compoundReport.generate(outputDirectory));
    }
    catch(ParseException ex)
    {
      // These failures mark the result invalid with the exception message, and the method still
      // reaches the final return true; callers see the failure through the result's valid flag.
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

    return true;
  }
  
  /**
   * Fills the data documemts.
   */
  protected CollectionDocument fillReportDocuments(CollectionDocument employees, DateTime begin, DateTime end, List columnDates, String type, boolean useProjectProbability)
  {
    // One computation cache instance comes from the application, while the time tracking cache is
    // new for each call and shared by all employees and periods in that call.
    ComputationCache computationCache = ComputationCache.getInstance(application);
    TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
    
    CollectionDocument result = new CollectionDocument(application);

    // current date
    DateTime now = application.now();
    // Used to skip planned time for periods that end at or before this point.
    now.setMidnight(true);
    
    // Create employee lines in report document;
    for(int empIndex=0;empIndex < employees.getDocumentCount();empIndex++)
    {
      Document employeeDoc = employees.getDocument(empIndex);

      // One row per employee, of the document type passed in, so Past, Future and Total rows
      // differ only in which time sources feed them.
      Document lineDoc = application.createDocument(type);
      lineDoc.setValue("Employee", employeeDoc.createDocumentLink());

      Employee employeeEntity = new EmployeeDocument(employeeDoc);
      
      // Hours per day for this employee
      double hoursPerDay = employeeEntity.getCalendar().getWorkingHoursDay();
      
      // by default: 8 hours per day
      if(hoursPerDay == 0)
      {
        hoursPerDay = 8;
      }

      // Column for each date in columnDates list
      for(int periodIndex=0;periodIndex < columnDates.size();periodIndex++)
      {
        TimePeriod columnPeriod = (TimePeriod)columnDates.get(periodIndex);
        
        Date periodBeginDate = columnPeriod.getStart().getTime();
        Date periodEndDate = columnPeriod.getEnd().getTime();
        // Despite its name, this value is the last day of the period (end minus one day), which is
        // the inclusive end the planning calls expect. Example: for the period Mar1-Apr1 it is Mar
        // 31. The sums and queries below use the exclusive end instead.
        DateTime periodEndExclusive = new DateTime(periodEndDate);
        periodEndExclusive.add(Calendar.DAY_OF_MONTH, -1);
        DateTime periodEndDateTime = new DateTime(periodEndDate);
        
        // Planned working time is taken only from suitable contracts, and the result is summed
        // over the period.
        DateList dateList = employeeEntity.findPlannedWorkingTimes(projectile, periodBeginDate, periodEndExclusive.getTime(), computationCache, Employee.FindContract.ONLY_SUITABLE);
        double estimatedTime = dateList.sum(periodBeginDate, periodEndDate);
        
        // Consider absences
        double absenceTime = getAbsences(employeeDoc, periodBeginDate, periodEndDate);
        // Absence durations from getAbsences reduce the planned working time, and the utilization
        // below uses this reduced value.
        estimatedTime -= absenceTime;
        
        // Put "planned working time" into column. Store value in person days
        lineDoc.setValue((periodIndex*subColumns)+subColumnWorkTime+1, estimatedTime / hoursPerDay);
       
        // Put "planned project time" into column. Store value in person days
        double jobTrackedTime = 0;
        // Time booked in the whole period is counted for Total and Past rows.
        if(!type.equals(PeriodicCapacityChart.chartDocumentTypeFuture))
        {
          jobTrackedTime = getJobTrackedTime(employeeDoc, periodBeginDate, periodEndDate, parameters());
        }
  
        double jobPlannedTime = 0;
        // Planned time is added only for non-Past rows whose period ends after now. Example: with
        // now at 15 Mar, the March period gets planned time added to its tracked time, while
        // February gets none.
        if(!type.equals(PeriodicCapacityChart.chartDocumentTypePast) && (now.compare(periodEndDateTime)<0))
        {
          CollectionDocument employeeJobs = getJobs(employeeDoc, periodBeginDate, periodEndDate, parameters());
          
          for(int jobIndex=0;jobIndex < employeeJobs.getDocumentCount();jobIndex++)
          {
            // Handle single job and sum up the planned time
            Document jobDoc = employeeJobs.getDocument(jobIndex);
            
            Job job = new Job(jobDoc);
            de.norvovex.pmkernel.Job jobEntity = new JobDocument(jobDoc);
            
            // The remaining estimated time is limited to the period using its inclusive last day,
            // with the probability flag passed through.
            double plannedTime = JobUtils.calculateEstimatedRemainingTime(jobEntity, projectile,
                periodBeginDate, periodEndExclusive.getTime(), computationCache, timeTrackingCache, false, false, false, useProjectProbability);

            jobPlannedTime += plannedTime;
          }
        }
        
        // Project time in person days; for the current period it is tracked plus planned time.
        lineDoc.setValue((periodIndex*subColumns)+subColumnProjectTime+1, (jobTrackedTime + jobPlannedTime) / hoursPerDay);

        // Utilization
        double utilization = 0.0;
        // Utilization is 0 when there is no working time, so an employee who is absent all period
        // shows 0% rather than dividing by zero. Example: 40 tracked + 32 planned = 72 against 144
        // gives 50%.
        if(estimatedTime > 0)
        {
          utilization = (jobTrackedTime + jobPlannedTime) / estimatedTime * 100;
        }
        lineDoc.setValue((periodIndex*subColumns)+subColumnUtilization+1, utilization);
        
        // Capacity
        double maxCapacity = employeeEntity.getMaxCapability();
        // Free capacity is maximum capability minus utilization. Example: if getMaxCapability
        // gives 100 and utilization is 50, the result is 50; it goes below zero when utilization
        // exceeds the maximum.
        double freeCapacity = maxCapacity - utilization;
        lineDoc.setValue((periodIndex*subColumns)+subColumnCapacity+1, freeCapacity);
      }
      
      result.addDocument(lineDoc);
    }

    return result;
  }
  
  /**
   * Get jobs that are relevant for this employee
   */
  protected CollectionDocument getJobs(Document employee, Date begin, Date end, Document parameters)
  {
    CollectionDocument employeeJobs = new CollectionDocument(application);
    
    Query query = new Query();
    query.setDocumentType("Job");
    query.setAccessControl(false);
    // Only jobs assigned to this employee are read, with access control off.
    query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
    
    // A job is kept if its planning range overlaps the period in one of three ways: it covers
    // begin, it covers end, or it lies inside the period. Example for Mar1-Apr1: Feb10-Mar5
    // matches the first, Mar20-May1 the second, Mar3-Mar20 the third, and Jan-Feb matches none.
    // Since end is exclusive, a job starting exactly Apr 1 still matches the second.
    if(begin != null && end != null)
    {
      QueryExpression[] qes1 = new QueryExpression[2];
      QueryExpression[] qes2 = new QueryExpression[2];
      QueryExpression[] qes3 = new QueryExpression[2];
      
      QueryExpression[] qesCompound = new QueryExpression[3];
      
      qes1[0] = Query.exp("EndDatePlanning", ">=", new Value(new DateTime(begin)));
      qes1[1] = Query.exp("BeginDatePlanning", "<=", new Value(new DateTime(begin)));      
      qesCompound[0] = new QueryExpression(true, qes1);

      qes2[0] = Query.exp("EndDatePlanning", ">=", new Value(new DateTime(end)));
      qes2[1] = Query.exp("BeginDatePlanning", "<=", new Value(new DateTime(end)));      
      qesCompound[1] = new QueryExpression(true, qes2);

      qes3[0] = Query.exp("EndDatePlanning", "<=", new Value(new DateTime(end)));
      qes3[1] = Query.exp("BeginDatePlanning", ">=", new Value(new DateTime(begin)));      
      qesCompound[2] = new QueryExpression(true, qes3);

      query.add(new QueryExpression(false, qesCompound));
    }
    
    // Use Job.Project for join
    boolean useProjectFilter = false;
    QueryExpression costCenterExpr = null;
    QueryExpression categoryProjectExpr = null;
    QueryExpression externalProjectExpr = null;
    QueryExpression activityProjectExpr = null;

    // An absent or empty list adds no restriction.
    ValueList costCenters = parameters.hasValue("CostCenter") ? parameters.collectionValue("CostCenter") : null;
    if(costCenters!=null && costCenters.size()>0)
    {
      useProjectFilter = true;

      if(costCenters.size()==1)
      {
        costCenterExpr = Query.exp("Project.CostCenter", "=", costCenters.get(0));
      }
      else
      {
        QueryExpression[] expressions = new QueryExpression[costCenters.size()];

        for(int i=0;i<costCenters.size();i++)
        {
          expressions[i] = Query.exp("Project.CostCenter", "=", costCenters.get(i));
        }

        costCenterExpr = new QueryExpression(false, expressions);
      }
    }

    ValueList categoryProjects = parameters.hasValue("CategoryProject") ? parameters.collectionValue("CategoryProject") : null;
    if(categoryProjects!=null && categoryProjects.size()>0)
    {
      useProjectFilter = true;

      if(categoryProjects.size()==1)
      {
        categoryProjectExpr = Query.exp("Project.Category", "=", categoryProjects.get(0));
      }
      else
      {
        QueryExpression[] expressions = new QueryExpression[categoryProjects.size()];

        for(int i=0;i<categoryProjects.size();i++)
        {
          expressions[i] = Query.exp("Project.Category", "=", categoryProjects.get(i));
        }

        categoryProjectExpr = new QueryExpression(false, expressions);
      }
    }

    ValueList externalProjects = parameters.hasValue("External") ? parameters.collectionValue("External") : null;
    if(externalProjects!=null && externalProjects.size()>0)
    {
      useProjectFilter = true;

      if(externalProjects.size()==1)
      {
        externalProjectExpr = Query.exp("Project.External", "=", externalProjects.get(0));
      }
      else
      {
        QueryExpression[] expressions = new QueryExpression[externalProjects.size()];

        for(int i=0;i<externalProjects.size();i++)
        {
          expressions[i] = Query.exp("Project.External", "=", externalProjects.get(i));
        }

        externalProjectExpr = new QueryExpression(false, expressions);
      }

    }

    // RelevantProjectActivities values are compared with Project.Active.
    ValueList activityProjects = parameters.hasValue("RelevantProjectActivities") ? parameters.collectionValue("RelevantProjectActivities") : null;
    if(activityProjects!=null && activityProjects.size()>0)
    {
      useProjectFilter = true;

      if(activityProjects.size()==1)
      {
        activityProjectExpr = Query.exp("Project.Active", "=", activityProjects.get(0));
      }
      else
      {
        QueryExpression[] expressions = new QueryExpression[activityProjects.size()];

        for(int i=0;i<activityProjects.size();i++)
        {
          expressions[i] = Query.exp("Project.Active", "=", activityProjects.get(i));
        }

        activityProjectExpr = new QueryExpression(false, expressions);
      }
    }

    if(useProjectFilter)
    {
      // The join is added once, however many project filters are present.
      query.add(Query.exp("Job.Project", "->", "Project.Project"));
    }

    if(costCenterExpr!=null)
    {
      query.add(costCenterExpr);
    }

    if(categoryProjectExpr!=null)
    {
      query.add(categoryProjectExpr);
    }

    if(externalProjectExpr!=null)
    {
      query.add(externalProjectExpr);
    }

    if(activityProjectExpr!=null)
    {
      query.add(activityProjectExpr);
    }

    // Inputdata is read without a hasValue check, unlike the filters above. Only document links
    // that point to Occupation documents are kept.
    ValueList inputData = parameters.collectionValue("Inputdata");
    ValueList occupations = new ValueListImpl(application);
    for(int i=0;i<inputData.size();i++)
    {
      // document link values only
      if(inputData.get(i).getType()==8)
      {
        DocumentLink link = inputData.get(i).documentLinkValue();
        if(link.getType().equals("Occupation"))
        {
          occupations.add(inputData.get(i));
        }
      }
    }

    QueryExpression occupationExpression = null;
    if(occupations.size()>0)
    {
      if(occupations.size()==1)
      {
        occupationExpression = Query.exp("Job.Occupation", "=", occupations.get(0));
      }
      else
      {
        QueryExpression[] expressionsJoin = new QueryExpression[occupations.size()];

        for(int i=0;i<occupations.size();i++)
        {
          expressionsJoin[i] = Query.exp("Job.Occupation", "=", occupations.get(i));
        }

        occupationExpression = new QueryExpression(false, expressionsJoin);
      }
    }

    // The selected occupations restrict Job.Occupation and need their own join.
    if(occupationExpression!=null)
    {
      query.add(Query.exp("Job.Occupation", "->", "Occupation.Occupation"));
      query.add(occupationExpression);
    }

    // The query result replaces the empty collection created at the start.
    employeeJobs = application.performQuery(query);

    return employeeJobs;
  }
  
  /**
   * Calculates the time reported to jobs that are relevant to this employee.
   */
  protected double getJobTrackedTime(Document employee, Date begin, Date end, Document parameters)
  {
    double jobTime = 0.0;
    
    // Select all time reports of the given employee
    Query query = new Query();    
    // Reads time tracking entries with non-zero Time on jobs whose Employee is this employee, in
    // the half-open date range [begin, end).
    query.setDocumentType(DocumentType.TIME_TRACKING);
    query.setAccessControl(false);
    query.add(Query.exp("Time", "!=", new Value(0.0)));
    query.add(Query.exp(DocumentType.TIME_TRACKING+".Job", "->", "Job"));
    query.add(Query.exp("Job.Employee", "=", new Value(employee.createDocumentLink())));
    
    if(begin != null)
    {
      query.add(Query.exp("Date", ">=",new Value(new DateTime(begin))));
    }
    
    if(end != null)
    {
      query.add(Query.exp("Date", "<",new Value(new DateTime(end))));
    }

    // Use Job.Project for join
    boolean useProjectFilter = false;
    QueryExpression costCenterExpr = null;
    QueryExpression categoryProjectExpr = null;
    QueryExpression externalProjectExpr = null;
    QueryExpression activityProjectExpr = null;
    
    // The same project filters as in getJobs, so any change there has to be mirrored here to keep
    // tracked and planned time consistent.
    ValueList costCenters = parameters.hasValue("CostCenter") ? parameters.collectionValue("CostCenter") : null;
    if(costCenters!=null && costCenters.size()>0)
    {
      useProjectFilter = true;

      if(costCenters.size()==1)
      {
        costCenterExpr = Query.exp("Project.CostCenter", "=", costCenters.get(0));
      }
      else
      {
        QueryExpression[] expressions = new QueryExpression[costCenters.size()];

        for(int i=0;i<costCenters.size();i++)
        {
          expressions[i] = Query.exp("Project.CostCenter", "=", costCenters.get(i));
        }

        costCenterExpr = new QueryExpression(false, expressions);
      }
    }
    
    ValueList categoryProjects = parameters.hasValue("CategoryProject") ? parameters.collectionValue("CategoryProject") : null;
    if(categoryProjects!=null && categoryProjects.size()>0)
    {
      useProjectFilter = true;

      if(categoryProjects.size()==1)
      {
        categoryProjectExpr = Query.exp("Project.Category", "=", categoryProjects.get(0));
      }
      else
      {
        QueryExpression[] expressions = new QueryExpression[categoryProjects.size()];

        for(int i=0;i<categoryProjects.size();i++)
        {
          expressions[i] = Query.exp("Project.Category", "=", categoryProjects.get(i));
        }

        categoryProjectExpr = new QueryExpression(false, expressions);
      }
    }
    
    ValueList externalProjects = parameters.hasValue("External") ? parameters.collectionValue("External") : null;
    if(externalProjects!=null && externalProjects.size()>0)
    {
      useProjectFilter = true;

      if(externalProjects.size()==1)
      {
        externalProjectExpr = Query.exp("Project.External", "=", externalProjects.get(0));
      }
      else
      {
        QueryExpression[] expressions = new QueryExpression[externalProjects.size()];

        for(int i=0;i<externalProjects.size();i++)
        {
          expressions[i] = Query.exp("Project.External", "=", externalProjects.get(i));
        }

        externalProjectExpr = new QueryExpression(false, expressions);
      }

    }
    
    ValueList activityProjects = parameters.hasValue("RelevantProjectActivities") ? parameters.collectionValue("RelevantProjectActivities") : null;
    if(activityProjects!=null && activityProjects.size()>0)
    {
      useProjectFilter = true;

      if(activityProjects.size()==1)
      {
        activityProjectExpr = Query.exp("Project.Active", "=", activityProjects.get(0));
      }
      else
      {
        QueryExpression[] expressions = new QueryExpression[activityProjects.size()];

        for(int i=0;i<activityProjects.size();i++)
        {
          expressions[i] = Query.exp("Project.Active", "=", activityProjects.get(i));
        }

        activityProjectExpr = new QueryExpression(false, expressions);
      }
    }
    
    if(useProjectFilter)
    {
      query.add(Query.exp("Job.Project", "->", "Project.Project"));
    }
    
    if(costCenterExpr!=null)
    {
      query.add(costCenterExpr);
    }
    
    if(categoryProjectExpr!=null)
    {
      query.add(categoryProjectExpr);
    }
    
    if(externalProjectExpr!=null)
    {
      query.add(externalProjectExpr);
    }
    
    if(activityProjectExpr!=null)
    {
      query.add(activityProjectExpr);
    }

    // Occupation filtering works the same way as in getJobs.
    ValueList inputData = parameters.collectionValue("Inputdata");
    ValueList occupations = new ValueListImpl(application);
    for(int i=0;i<inputData.size();i++)
    {
        // document link values only
        if(inputData.get(i).getType()==8)
        {
            DocumentLink link = inputData.get(i).documentLinkValue();
            if(link.getType().equals("Occupation"))
            {
                occupations.add(inputData.get(i));
            }
        }
    }

    QueryExpression occupationExpression = null;
    if(occupations.size()>0)
    {
        if(occupations.size()==1)
        {
            occupationExpression = Query.exp("Job.Occupation", "=", occupations.get(0));
        }
        else
        {
            QueryExpression[] expressionsJoin = new QueryExpression[occupations.size()];

            for(int i=0;i<occupations.size();i++)
            {
                expressionsJoin[i] = Query.exp("Job.Occupation", "=", occupations.get(i));
            }

            occupationExpression = new QueryExpression(false, expressionsJoin);
        }
    }

    if(occupationExpression!=null)
    {
        query.add(Query.exp("Job.Occupation", "->", "Occupation.Occupation"));
        query.add(occupationExpression);
    }
    
    CollectionDocument tts = application.performQuery(query);
    
    // The result is the plain sum of Time over all matching entries; it is 0 when there are none.
    for(int i=0;i<tts.getDocumentCount();i++)
    {
      // Summarize value of time tracking documents
      jobTime += tts.getDocument(i).doubleValue("Time");
    }

    return jobTime;
  }  
  
  /**
   * Calculates accumulated time of all do-not-work times (= absences) for this employee
   * @return Accumulated duration of all absences
   */
  protected double getAbsences(Document employee, Date begin, Date end)
  {
    double absences = 0.0;
    
    // Select all work time that are not working time
    Query query = new Query();
    // Sets the query's SQL_LoadAll special property.
    query.setSpecialProperty("SQL_LoadAll", new Value(true));

    // Everything that is not present, overtime, special time or a preliminary type counts as an
    // absence, in the range [begin, end).
    query.setType("WorkingTime");
    query.setAccessControl(false);
    query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
    query.add(Query.exp("Date", ">=",new Value(new DateTime(begin))));
    query.add(Query.exp("Date", "<",new Value(new DateTime(end))));
    query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString())));
    query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.OVERTIME.toString())));
    query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.SPECIAL_TIME.toString())));
    
    // Every preliminary working time type adds one more exclusion.
    List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
    Iterator iterator = preliminaryAbsences.iterator();
    while(iterator.hasNext())
    {
      WorkingTimeType type = (WorkingTimeType) iterator.next();
      query.add(Query.exp("Presence", "!=", new Value(type.toString())));
    }
        
    CollectionDocument wts = application.performQuery(query);
    
    for(int i=0;i<wts.getDocumentCount();i++)
    {
      Document wt = wts.getDocument(i);
      
      // Durations are summed as stored, and fillReportDocuments subtracts them directly from
      // planned working time.
      absences += wt.doubleValue("Duration");
    }
    
    return absences;
  }  
  
  @Override
  public void registerChart() 
  {
    // Registers this class in the chart registry under the "CapacityChart" group and the
    // "PerformPeriodicCapacityChart" action.
    ChartRegistry.registerChart("CapacityChart", "PerformPeriodicCapacityChart", getClass());
  }
  
  public byte getType() 
  {
    return 2;
  }

  @Override
  public DocumentTemplate[] createReportSamples()
  {
    DocumentTemplate[] samples = new DocumentTemplate[1];

    // The only sample is the application's template of the Total type.
    samples[0] = application.getTemplate(PeriodicCapacityChart.chartDocumentType);
    
    return samples;
  }
  
  @Override
  public boolean isDesigneableReport()
  {
    // The layout is built from the date range at run time, so it is not offered for design.
    return false;
  }
  
  /**
   * Nothing is created here; the templates are registered per session by createTemplate.
   */
  @Override
  public void createGlobalTemplates()
  {
  }  
  
  @Override
  public void createSessionTemplates(Application application)
  {
    // Begin and end are both today and the sub-column count is 0, so the template holds only the
    // employee field. One period is still appended to a throwaway list unless today is the first
    // of the month.
    DateTime today = new DateTime();
    String period = "Monthly";
    
    createTemplate(today, today, period, new ArrayList(), PeriodicCapacityChart.chartDocumentType, 0, application);
  }  
}
