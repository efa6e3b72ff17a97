package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.CalendarDocument;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.UnitDocument;
import de.norvovex.project.pricing.ExternalJobPricing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Report_UtilizationAndCoverage

  extends AbstractReportBasedChart {

  private final static String chartDocumentType = "Report_UtilizationCoverage";
  
  private final static String NO_UNIT = "Zero no unit membership";
  private final static String SUM_UNITS = "Sum of all units";


  /**
   * Default constructor - empty.
   */
  public Report_UtilizationAndCoverage() {

    // Empty on purpose.
  }


  /**
   * Creates the chart for the given application.
   *
   * @param application the related application
   */
  public Report_UtilizationAndCoverage( Application application ) {

    super( application, chartDocumentType );

    createSessionTemplates(application);

  }


  public boolean evaluate( Document parameters,
                           ChartResult result ) {

    // Standard handling if no date values given.
    //
    DateTime begin = parameters.dateValue( "Start" );
    DateTime end = parameters.dateValue( "End" );
    // With either date missing nothing is produced and true is returned.
    if ( begin == null || end == null ) {
      return true;
    }

    // EmployeeChartFilter is used for storing additional filter parameters like contract, employment, ...
    //
    ChartInputDataFilter filter =
      new ChartInputDataFilter( application, new EmployeeChartFilter( application ),
                                application.fullname( "./config/charts/EmployeeChart.xml" ) );

    // Getting employees using default filters.
    //
    Map<String, CollectionDocument> data = filter.getSourceData( parameters, false );

    CollectionDocument employees = data.get( "Employee" );
    // When the filter gives no Employee entry, all active employees are used, sorted the same way
    // as the filtered list.
    if (employees == null) {
      Query q = new Query();
      q.setDocumentType("Employee");
      q.add( Query.exp( "Active", "=", new Value( true ) ) );
      q.setSorting(new DescriptiveSorting(application));
      employees = application.performQuery(q);
    }
    else {
      employees.getCollection().sort( application.getDescriptiveSorting() );
    }

    // Unit key (and caption if any) are needed for reports header.
    //
    UnitData[] unitData = fillReportDocuments( employees, begin, end);

    // Preparing report data and definition.
    //
    int unitCount = unitData.length;

    CollectionDocument[] reportData = new CollectionDocument[unitCount];
    for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
      reportData[unitIndex] = unitData[unitIndex].getUnitEmployees();
    }

    ReportDefinition[] reportDefinition = new ReportDefinition[unitCount];
    for (int i = 0; i < unitCount; i++) {
      reportDefinition[i] = getReportDefinition("Report_UtilizationCoverage", chartParameters);
      
      // Chart document must have template defined.
      // Default template will be created from given data.
      if (reportData[i].getDocumentCount() > 0) {
        Document line = reportData[i].getDocument(0);
        DocumentTemplate template = line.getTemplate();
        if (template == null) {
          template = createChartTemplate(line);
        }
        reportDefinition[i].setTemplate(template);
      }
      
      reportDefinition[i].setTitle( unitData[i].getUnitCaption() );
    }

    // Default output format - format from report definition.
    OutputFormat format = OutputFormat.DEFAULT;
    try {
      if ( !parameters.getValue( "Display" ).isNull() ) {
        format = OutputFormat.forName( parameters.stringValue( "Display" ) );
        // Chart output is not available for this report, so it falls back to the default format.
        if ( format == OutputFormat.CHART ) {
          format = OutputFormat.DEFAULT;
        }
      }
    }
    catch(ClassNotFoundException ex) {
      application.log(ex);
      format = OutputFormat.DEFAULT;
    }

    String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
    // The first downloadable directory receives the generated files.
    String outputDirectory = fileNames[0];

    String urlBase = null;
    if ( application instanceof ServletApplication ) {
      urlBase = ( (ServletApplication) application ).getServletURL();
    }
    else {
      // Concatenating with "" turns a missing property into the text "null", not a null value.
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }

    try {

      // With no employees there are no units and no files are added; true is still returned.
      if ( unitCount > 0 ) {
        
        // Shared title of the compound report, shown only if requested.
        String title = null;
        if ( parameters.hasValue( "ShowTitle" ) &&
             parameters.booleanValue( "ShowTitle" ) ) {
          title = application.getCaption( "Document", getName());
        }
        
        CompoundReport compoundReport = new CompoundReport(title);
        compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" ) &&
                                               parameters.booleanValue( "SinglePagePerReport" ));

        for (int i = 0; i < unitCount; i++) {
          FormatingReport report = (FormatingReport)Report.createReport(reportDefinition[i], reportData[i], format, urlBase, parameters);
          // Unit reports are added in array order, so the sum entry comes last.
          compoundReport.add(report, false);
        }
        
        // Footer: parameter info followed by the existing report footer, if any.
        //
        TokenStream parameterInfo = new TokenStream();
        
        ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
        
        Block reportFooter = compoundReport.getReportFooter();
        if (reportFooter != null) {
          // Parameter info is placed first and the existing footer is appended after it.
          reportFooter.evaluate(null).flush(parameterInfo);
        }
        compoundReport.setReportFooter(parameterInfo);

        result.addFiles( compoundReport.generate( outputDirectory ) );
      }

    } catch ( ParseException ex ) {

      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

    } catch ( ApplicationException ex ) {

      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

    } catch ( IOException ex ) {

      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

    } catch ( BaseException ex ) {

      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }

    // Errors are reported through the result, not the return value, so this always returns true.
    return true;
  }

  //
  // ----------------------------------------------------------------------
  //


  protected UnitData[] fillReportDocuments(CollectionDocument employees,
                                           DateTime begin, DateTime end
                                           ){

    Date beginDate = begin.getTime();
    Date endDate = end.getTime();
    
    // Needed to speed up work time calculation with contract and holiday calendar taken into account.
    ComputationCache computationCache = ComputationCache.getInstance(application);
    
    // Needed to speed up tracked time calculation.
    TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
    
    // Key - unit, value - list of employees.
    SortedMap<String,List> unitEmployeeMap = new TreeMap();

    // Building unit -> employee map.
    //
    for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {
      Document employeeDoc = employees.getDocument(employeeIndex);  
      String unitKey = getUnitKey(employeeDoc);
      
      List<Document> unitEmployees = new ArrayList<Document>();
      // The list is created once per unit and later employees are appended to it.
      if (unitEmployeeMap.containsKey(unitKey)) {
        unitEmployees = unitEmployeeMap.get(unitKey);
      }
      unitEmployees.add(employeeDoc);
      unitEmployeeMap.put(unitKey, unitEmployees);
    }
    
    int unitCount = unitEmployeeMap.size();
    // It is possible to display one page for one unit.
    // In this case sum of all units will be displayed on a separate page.
    int unitIndex = 0;
    UnitData[] result = new UnitData[unitCount];
    if (unitCount > 1) {
      // With more than one unit an extra last slot holds the "sum of all units" entry, so the
      // array is one longer than the number of units; with one unit or none there is no sum entry.
      result = new UnitData[unitCount+1];
    }
    
    // Sum through all units.
    double plannedTimeSum = 0;
    double absentTimeSum = 0;
    double utilizationPlannedHoursSum = 0;
    double trackedTimeSum = 0;
    double utilizationActualPercentSum = 0;
    double coverageAmount1Sum = 0;
    double coverageAmount2Sum = 0;
    double coverageAmount3Sum = 0;
    
    // Adding unit data.
    Iterator iteratorUnit = unitEmployeeMap.keySet().iterator();
    while (iteratorUnit.hasNext()) {
      String unitKey = (String)iteratorUnit.next();
      // The NO_UNIT caption is the default; it stays in place when the unit cannot be loaded or
      // has no display name.
      String unitCaption = application.getCaption("Application", NO_UNIT);

      if (!unitKey.equals(NO_UNIT)) {
        // Creating unit link to get document from the database.
        //
        DocumentLink unitLink = new DocumentLink("Default", "Unit", new Value(unitKey));
        // Access control is turned off so the unit caption can be read even if the user may not
        // see the unit, which is why AccessException is ignored below.
        unitLink.setAccessControl(false);
        try {
          Document unitDoc = application.getDocument(unitLink);
          if (unitDoc != null) {
            unitCaption = unitDoc.getDisplayName();
        
            // Short name displayed as "Unit: short name".
            //
            if (unitDoc.hasValue("ShortName") && !unitDoc.getValue("ShortName").isNull()) {
              // A short name replaces the display name in the caption.
              unitCaption = "Unit: " + unitDoc.stringValue("ShortName");
            }
          }
        }
        catch (DatastoreException ex) {
          application.log( ex );
        }
        catch (AccessException ex) {
          // Ignored, access control is turned off for this link.
        }      
      }
      
      CollectionDocument unitEmployeeLines = new CollectionDocumentImpl(application, false);
      result[unitIndex] = new UnitData(unitKey, unitCaption, unitEmployeeLines);
      
      // Filling lines with employee data.
      //
      List unitEmployees = unitEmployeeMap.get(unitKey);
      Iterator iteratorEmp = unitEmployees.iterator();
      while (iteratorEmp.hasNext()) {
        Document employeeDoc = (Document)iteratorEmp.next();
        Employee employeeEntity = new EmployeeDocument(employeeDoc);
        
        // All values are initialized to prevent null value error in fields later.
        //
        double plannedTime = 0d;
        double absentTime = 0d;
        double trackedTime = 0d;
        double trackedCost = 0d;
        
        double utilizationPlannedHours = 0d;
        double utilizationActualPercent = 0d;
        
        double coverageAmount1 = 0d;
        double coverageAmount2 = 0d;
        double coverageAmount3 = 0d;
        
        double employeeSalary = 0d;
        double[] surchargesArray = new double[3];

        // Calculating planned time.
        //   Planned work time.
        //
        DateList plannedTimesList = employeeEntity.findPlannedWorkingTimes(projectile, beginDate, endDate,
                                                                           computationCache, Employee.FindContract.ONLY_SUITABLE);
        plannedTime = plannedTimesList.sum(beginDate, endDate);

        // Calculating absent time.
        //   Absent time is counted only as approved working time.
        //
        Query query = new Query();
        query.setAccessControl(false);
        query.setDocumentType("WorkingTime");

        query.add(Query.exp("Employee", "=", new Value(employeeDoc.createDocumentLink())));

        // Not "you must work" presence types
        //
        query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString())));

        query.add(Query.exp("Date", ">=", new Value(begin)));
        query.add(Query.exp("Date", "<=", new Value(end)));

        // Preliminary (not yet approved) absences are not counted as absent.
        List preliminaryAbsences = WorkingTimeType.getAllPreliminary(true);
        Iterator iterator = preliminaryAbsences.iterator();
        while (iterator.hasNext()) {
          WorkingTimeType type = (WorkingTimeType)iterator.next();
          // Each preliminary type is excluded on top of PRESENT, so only approved absences are
          // summed into the absent time.
          query.add(Query.exp("Presence", "!=", new Value(type.toString())));
        }

        CollectionDocument absences = application.performQuery(query);

        for (int absenceIndex = 0; absenceIndex < absences.getDocumentCount(); absenceIndex++) {
          Document absentDoc = absences.getDocument(absenceIndex);
          absentTime += absentDoc.doubleValue("Duration");
        }

        Set<Job> jobs = employeeEntity.getJobs();
        Iterator iteratorJobs = jobs.iterator();
        while (iteratorJobs.hasNext()) {
          Job job = (Job)iteratorJobs.next();
          // Only jobs marked relevant for utilization add to tracked time and tracked cost.
          if (job.getIsRelevantForUtilization()) {
            double trackedTimeJob = job.findTrackedTime(beginDate, endDate, timeTrackingCache);
            double externalCost = 0d;
            try {
              externalCost = ExternalJobPricing.getExternalCost(job.getDocument(), projectile.getSettings(),
                      begin, end, computationCache, false, ExternalJobPricing.PricingMode.ACTUAL_TIME);
            }
            catch (DatastoreException ex) {
              // A pricing failure is logged and the job counts with an external cost of 0, while
              // its tracked time is still added.
              application.log(ex);
            }
            trackedTime += trackedTimeJob;
            trackedCost += externalCost;
          }
        }

        // Calculating utilization amount in planned hours (hours need to be worked).
        //   Utilization volume
        //
        utilizationPlannedHours = plannedTime - absentTime;

        // Calculating utilization volume in actual hours (hours really booked on jobs).
        //   Utilization percent.
        if (utilizationPlannedHours != 0) {
          // Left at 0 when absences cancel out the planned time, which avoids a division by zero.
          utilizationActualPercent = (trackedTime / utilizationPlannedHours) * 100d;
        }

        Document lineDoc = application.create("Report_UtilizationCoverage");
        // Writing data to the employee report line.
        //
        lineDoc.setValue("UnitEmployee", employeeDoc.createDocumentLink());

        //   Planned work time.
        lineDoc.setValue("PlannedWorkHours", plannedTime);
        //   Vacation and sickness time
        lineDoc.setValue("VacationSicknessHours", absentTime);

        //   Utilization volume in planned hours (hours to be worked).
        lineDoc.setValue("UtilizationPlannedHours", utilizationPlannedHours);
        //   Utilization volume in actual hours (tracked hours booked on jobs).
        lineDoc.setValue("UtilizationActualHours", trackedTime);
        //   Utilization percent [%]
        lineDoc.setValue("UtilizationActualPercent", utilizationActualPercent);

        // Calculating coverage amounts.
        // Salary for the whole interval, summed over the contracts.
        employeeSalary = calculateIntervalSalary(begin, end, employeeEntity);

        // Getting unit, total and personnel surcharges.
        surchargesArray = getSurcharges(employeeEntity);
        // Coverage amount 1 is the external value of tracked job time minus the salary for the
        // interval.
        coverageAmount1 = trackedCost - employeeSalary;

        // Unit and total surcharge for planned time.
        double plannedSurcharges1 = plannedTime * (surchargesArray[0] + surchargesArray[1]);
        // Surcharges are rates per planned hour. Example: 100 planned hours with unit 5 and total
        // 3 subtract 800 from coverage amount 1.
        coverageAmount2 = coverageAmount1 - plannedSurcharges1;
        // Personnel surcharge for planned time.
        double plannedSurcharges2 = plannedTime * surchargesArray[2];
        coverageAmount3 = coverageAmount2 -plannedSurcharges2;

        lineDoc.setValue("CoverageAmount1", coverageAmount1);
        lineDoc.setValue("CoverageAmount2", coverageAmount2);
        lineDoc.setValue("CoverageAmount3", coverageAmount3);

        unitEmployeeLines.addDocument(lineDoc);

        // Sums over all units, stored in the last entry.
        plannedTimeSum += plannedTime;
        absentTimeSum += absentTime;
        utilizationPlannedHoursSum += utilizationPlannedHours;
        trackedTimeSum += trackedTime;
        coverageAmount1Sum += coverageAmount1;
        coverageAmount2Sum += coverageAmount2;
        coverageAmount3Sum += coverageAmount3;
      }

      // Sets the same collection again; the lines were already added to the collection passed to
      // the constructor.
      result[unitIndex].setUnitEmployees(unitEmployeeLines);

      unitIndex++;
    }
    
    // No need to display sum of all units on the report if only one unit exists.
    if (unitEmployeeMap.size() > 1) {
      CollectionDocument unitEmployeeLines = new CollectionDocumentImpl(application, false);
      String unitCaption = application.getCaption("Application", SUM_UNITS);
      result[unitIndex] = new UnitData(SUM_UNITS, unitCaption, unitEmployeeLines);
      
      Document lineDoc = application.create("Report_UtilizationCoverage");
      // Writing data to the sum report line.
      //
      //   Planned work time.
      lineDoc.setValue("PlannedWorkHours", plannedTimeSum);
      //   Vacation and sickness time
      lineDoc.setValue("VacationSicknessHours", absentTimeSum);
      //   Utilization volume in planned hours (hours to be worked).
      lineDoc.setValue("UtilizationPlannedHours", utilizationPlannedHoursSum);
      //   Utilization volume in actual hours (tracked hours booked on jobs).
      lineDoc.setValue("UtilizationActualHours", trackedTimeSum);
      //   Utilization percent [%]
      utilizationActualPercentSum = utilizationPlannedHoursSum != 0 ? (trackedTimeSum / utilizationPlannedHoursSum) * 100d : 0d;
      lineDoc.setValue("UtilizationActualPercent", utilizationActualPercentSum);

      lineDoc.setValue("CoverageAmount1", coverageAmount1Sum);
      lineDoc.setValue("CoverageAmount2", coverageAmount2Sum);
      lineDoc.setValue("CoverageAmount3", coverageAmount3Sum);
      unitEmployeeLines.addDocument(lineDoc);
      
      result[unitIndex].setUnitEmployees(unitEmployeeLines);
    }

    return result;
  }


  /**
   * Returns key of unit which is looked in employeeDoc field Unit.
   * If user is not a member of any unit NO_UNIT is returned.
   * 
   * @param employeeDoc the employee document
   * @return the unit key
   */
  private String getUnitKey(Document employeeDoc) {
    String unitKey = NO_UNIT;
    
    // Only first value of unit is checked.
    ValueList units = employeeDoc.collectionValue("Unit");
    // Only the first unit counts, so an employee in several units is listed under the first one
    // only. With no unit, or a key that cannot be resolved, the employee goes to NO_UNIT.
    if (units.size() > 0) {
      DocumentLink unitLink = units.get(0).documentLinkValue();
      unitLink.setAccessControl(false);
      try {
        unitKey = Links.getFirstKey(application, unitLink);
      } catch (DataNotFoundException ex) {
        application.log(ex);
      }
    }
    return unitKey;
  }


  private double calculateIntervalSalary(DateTime begin, DateTime end, Employee employee) {
    // Contains salary for all contracts time intervals.
    double salarySum = 0d;

    // Max end date is used for open contracts.
    DateTime maxEnd = new DateTime();
    maxEnd.add(java.util.Calendar.YEAR, 100);
    
    EntityList contracts = employee.getContracts();
    for (int i = 0; i < contracts.size(); i++) {
      EmployeeContract contract = (EmployeeContract)contracts.getEntity(i);
      
      Date contractBegin = contract.getBegin();
      Date contractEnd = contract.getEnd();
      
      // Salary is counted for the overlap of contract and interval (begin, end).
      
      // Open contract end is replaced by the max end date.
      //
      if (contractEnd == null) {
        // An open contract is treated as ending 100 years from now, so the interval end always
        // wins the minimum below.
        contractEnd = maxEnd.getTime();
      }
      
      double yearlySalary = contract.getYearlySalary();
      
      // Always counted only whole months, days are not counted.
      //
      
      DateTime latestBegin = null;
      DateTime earliestEnd = null;
      
      // Max
      if (begin.compare(new DateTime(contractBegin)) < 0) {
        latestBegin = new DateTime(contractBegin);
      }
      else {
        latestBegin = new DateTime(begin);
      }
      
      // Min
      if (contractEnd == null) {
        earliestEnd = new DateTime(end);
      }
      else if (end.compare(new DateTime(contractEnd)) < 0) {
        earliestEnd = new DateTime(end);
      }
      else {
        earliestEnd = new DateTime(contractEnd);
      }
      
      // Adding yearlySalary and counting months.
      //
      salarySum += yearlySalary / 12d * getFullMonths(latestBegin, earliestEnd);
    }
    return salarySum;
  }
  
  
  private double getFullMonths(DateTime begin, DateTime end) {
    double fullMonths = 0;
    // If begin is not before end, as when a contract lies wholly outside the interval, the result
    // is 0, so that contract adds no salary.
    if (begin.compare(end) < 0) {
      int firstMonth = begin.get(java.util.Calendar.MONTH);
      int lastMonth = end.get(java.util.Calendar.MONTH);
      int firstYear = begin.get(java.util.Calendar.YEAR);
      int lastYear = end.get(java.util.Calendar.YEAR);
      // Both the first and the last month are counted.
      fullMonths = (lastYear - firstYear) * 12;
      // Both end months count as whole months, whatever the day. Example: 15 Jan 2023 to 3 Mar
      // 2024 gives 12 + (2 - 0 + 1) = 15 months.
      fullMonths += (lastMonth - firstMonth + 1);
    }
    return fullMonths;
  }


  /**
   * Returns surcharges as array.
   * @param employee the employee
   * @return unit, total and personnel surcharge
   */
  private double[] getSurcharges(Employee employee) {
    double[] surcharges = new double[3];

    boolean surchargeUnitFound = false;
    boolean surchargeTotalFound = false;
    boolean surchargePersonnelFound = false;

    // Surcharges are taken either from 1) unit or 2) calendar.
    //

    // 1)
    // It is enough to check only first unit here.
    //
    EntityList units = employee.getUnits();
    // Only the first unit is read; an employee without units falls through to the calendar values.
    if ( units.size() > 0 ) {
      Unit unit = (Unit)units.getEntity(0);
      Document unitDoc = ((UnitDocument)unit).getDocument();
      if ( unitDoc.hasValue( "SurchargeUnit" ) && !unitDoc.getValue( "SurchargeUnit" ).isNull() ) {
        surcharges[0] = unitDoc.doubleValue( "SurchargeUnit" );
        surchargeUnitFound = true;
      }
      if ( unitDoc.hasValue( "SurchargeTotal" ) && !unitDoc.getValue( "SurchargeTotal" ).isNull() ) {
        surcharges[1] = unitDoc.doubleValue( "SurchargeTotal" );
        surchargeTotalFound = true;
      }
      if ( unitDoc.hasValue( "SurchargePersonnel" ) && !unitDoc.getValue( "SurchargePersonnel" ).isNull() ) {
        surcharges[2] = unitDoc.doubleValue( "SurchargePersonnel" );
        surchargePersonnelFound = true;
      }
    }

    // 2)
    // Taking holiday calendar into account.
    //
    de.norvovex.pmkernel.Calendar calendar = employee.getCalendar();
    if(calendar != null) {
      Document calendarDoc = ((CalendarDocument)calendar).getDocument();
      // A calendar value is used only where the first unit gave none, so unit values take
      // precedence per surcharge; any still missing stay 0.
      if (!surchargeUnitFound && calendarDoc.hasValue( "SurchargeUnit" ) && !calendarDoc.getValue( "SurchargeUnit" ).isNull() ) {
        surcharges[0] = calendarDoc.doubleValue( "SurchargeUnit" );
        surchargeUnitFound = true;
      }
      if (!surchargeTotalFound && calendarDoc.hasValue( "SurchargeTotal" ) && !calendarDoc.getValue( "SurchargeTotal" ).isNull() ) {
        surcharges[1] = calendarDoc.doubleValue( "SurchargeTotal" );
        surchargeTotalFound = true;
      }
      if (!surchargePersonnelFound && calendarDoc.hasValue( "SurchargePersonnel" ) && !calendarDoc.getValue( "SurchargePersonnel" ).isNull() ) {
        surcharges[2] = calendarDoc.doubleValue( "SurchargePersonnel" );
        surchargePersonnelFound = true;
      }
    }

    return surcharges;
  }
  
  
  @Override
  public void registerChart() {
    
    ChartRegistry.registerChart( "EmployeeChart", "PerformReportUtilizationAndCoverage", getClass() );
  }


  public byte getType() {

    return 2;
  }


  @Override
  public DocumentTemplate[] createReportSamples() {
    
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application.getTemplate( "Report_UtilizationCoverage" );
    
    return samples;
  }


  @Override
  public boolean isDesigneableReport() {

    return true;
  }
  
  
  private class UnitData {
    
    private String unitKey;
    private String unitCaption;
    private CollectionDocument unitEmployees;
    
    public UnitData(String unitKey, String unitCaption, CollectionDocument unitEmployees) {
      
      setUnitKey(unitKey);
      setUnitCaption(unitCaption);
      setUnitEmployees(unitEmployees);
    }
    
    public String getUnitKey() {
      
      return unitKey;
    }
    
    public void setUnitKey(String unitKey) {
      
      this.unitKey = unitKey;
    }
    
    public String getUnitCaption() {
      
      return unitCaption;
    }
    
    public void setUnitCaption(String unitCaption) {
      
      this.unitCaption = unitCaption;
    }
    
    public CollectionDocument getUnitEmployees() {
      
      return unitEmployees;
    }
    
    public void setUnitEmployees(CollectionDocument unitEmployees) {
      
      this.unitEmployees = unitEmployees;
    }
    
  }


  @Override
  public void createGlobalTemplates() {

    // Empty on purpose
  }


  @Override
  public void createSessionTemplates(Application application) {

    // The template is registered only once per session; a DuplicateValueException is logged and
    // otherwise ignored.
    if ( application.getTemplate( "Report_UtilizationCoverage" ) == null ) {
      try {
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=Report_UtilizationCoverage");
        dh.put("FieldName=UnitEmployee Type=DOCUMENT_LINK AllowedDocumentType=Employee");
        dh.put("FieldName=PlannedWorkHours Type=FLOAT SubType=DURATION");
        dh.put("FieldName=VacationSicknessHours Type=FLOAT SubType=DURATION");
        dh.put("FieldName=UtilizationPlannedHours Type=FLOAT SubType=DURATION");
        dh.put("FieldName=UtilizationActualHours Type=FLOAT SubType=DURATION");
        dh.put("FieldName=UtilizationActualPercent Type=FLOAT Precision=2");
        dh.put("FieldName=CoverageAmount1 Type=FLOAT SubType=MONEY");
        dh.put("FieldName=CoverageAmount2 Type=FLOAT SubType=MONEY");
        dh.put("FieldName=CoverageAmount3 Type=FLOAT SubType=MONEY");
        Document template = dh.getDocument(application);
        // The field names here must match those written to the line documents in
        // fillReportDocuments.
        Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
      } catch ( DuplicateValueException ex ) {
        application.log( ex );
      }
    }
  }

}
