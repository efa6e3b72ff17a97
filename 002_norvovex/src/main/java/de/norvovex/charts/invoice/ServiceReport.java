/*
 * Builds service report files from tracked working time, one for each employee and project pair
 * that has assessable time in the requested range. evaluate checks the printing settings and picks
 * a report template. It reads the optional Start and End bounds, then takes employees and projects
 * from the filtered input, or runs default queries when they are missing. For each pair it loads
 * the employee's jobs on that project and their done time trackings, and collects placeholder
 * values in a TemplateReplacer. Those values are period rows, per-job positions, grouped periods
 * with break lengths, and header fields. It then hands them to the OpenOffice TemplateProcessor,
 * which writes one output file per pair. getBreakLength supplies the break column, and
 * registerChart registers the chart under the employee charts.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.WorkingTime;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.OfferPrintOut;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This chart performs the service report printout. The needed input data is: <br>
 * Start - Date <br>
 * End - Date <br>
 * Employee - CollectionDocument <br>
 * Project - CollectionDocument <br>
 * The service report templates are read from the configured OpenOffice template directory. The
 * reports are printed in the configured output format.
 * 
 */
public class ServiceReport extends AbstractProjectileChart {

  /**
   * For reflections!
   * 
   */
  public ServiceReport() {

  }

  /**
   * Constructs a new ServiceReport.
   * 
   * @param application
   */
  public ServiceReport( Application application ) {
    // The second argument is the chart name passed to AbstractProjectileChart.
    super( application, "ServiceReport" );
  }

  /**
   * Evaluate the chart.
   * 
   * Template columns: Zeiten= {Tag, Zeit, KostenTag, IstZeit,IstKostenTag}
   * 
   */
  public boolean evaluate( Document parameters, ChartResult result ) {

    // The Projectile component supplies the printing settings, the computation cache, the pricing
    // settings and the invoice output path used further down.
    Projectile projectile = application.getComponentOfType( Projectile.class );
    PrintingSettings settings = projectile.getPrintingSettings();
    // This one format prints every number in the report, hours as well as costs, always with a
    // precision of two.
    DecimalFormat currencyFormat = settings.createDecimalFormat();

    // check for OpenOffice: ==========================================
    boolean useOpenOffice = settings.getEnableOpenOffice();
    // This is the only path that returns false. The result is marked invalid with a localized
    // message, and no queries run.
    if ( !useOpenOffice ) {
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "OpenOffice not enabled" ) );
      return false;
    }

    // check for default output format: ==============================
    OOFilters.Format outputFormat = settings.getOutputFormat();

    // check for specific ServiceReport format: ======================
    if ( settings.getOutputFormatServiceReport() != null )
      outputFormat = settings.getOutputFormatServiceReport();

    // check for default openoffice template: ========================
    String oOTemplateDir = settings.getOOTemplateDir();
    // openOfficeTemplate stays null when no service report template name is configured. Each
    // report starts from this value and swaps it only for a weekly or customer template file that
    // exists on disk.
    File openOfficeTemplate = null;
    String openOfficeTemplateFileName = settings.getOOServiceReportTemplate();

    if ( !StringUtils.isEmpty( openOfficeTemplateFileName ) )
      openOfficeTemplate = new File(
          Fullname.fullname( oOTemplateDir + "/" + openOfficeTemplateFileName ) );

    // A missing Start or End leaves its bound null. A null bound drops that side of the date
    // filter, suppresses planned time, and skips the Start* or End* placeholders.
    DateTime start = null;
    DateTime end = null;
    if ( !parameters.getValue( "Start" ).isNull() )
      start = parameters.dateValue( "Start" );

    if ( !parameters.getValue( "End" ).isNull() )
      end = parameters.dateValue( "End" );

    // Initialize the filter chain ===================================
    ChartInputDataFilter filter = new ChartInputDataFilter(
        application,
        new Filter( application ),
        application.fullname( "./config/charts/Empty.xml" ) );

    // Filter input data (Employee ) ===============================
    Map<String, CollectionDocument> inputData = filter.getSourceData( parameters );

    // Get the corresponding projects:
    CollectionDocument projects = inputData.get( "Project" );

    // With no Project input, every project matching a fixed ParentProject byte value is reported.
    if ( projects == null ) {
      Query query = new Query();
      query.setType( "Project" );
      query.add( Query.exp( "ParentProject", "=", Value.create( (byte) 8 ) ) );
      projects = application.perform( query );
    }

    // Get the corresponding employees ============================
    CollectionDocument employees = inputData.get( "Employee" );

    // Default if no employees selected
    if ( employees == null ) {
      // With no Employee input, the default is every employee whose Active flag is true.
      Query query = new Query();
      query.setType( "Employee" );
      query.add( Query.exp( "Active", "=", new Value( true ) ) );
      employees = application.perform( query );
    }

    // Example: with both bounds set, timeFrame is "<start date> <end date>". With only Start it is
    // "<start date> " with a trailing space, and with neither it stays empty.
    String timeFrame = "";
    if ( start != null )
      timeFrame = start.getDateString() + " ";

    if ( end != null )
      timeFrame = timeFrame + end.getDateString();

    // Month captions are looked up by the Calendar.MONTH number as text, which is zero based, so
    // the first month uses key "0".
    String timeFrameM = "";
    // This block runs only when both bounds fall in one year. For the same month, timeFrame
    // becomes "<month caption> <year>" and timeFrameM holds that month's caption. Otherwise
    // timeFrameM becomes "<start month> - <end month>". For different years, timeFrameM stays
    // empty.
    if ( start != null && end != null && start.get( Calendar.YEAR ) == end.get( Calendar.YEAR ) ) {
      timeFrameM = application.getCaption( "Value.Month", "" + start.get( Calendar.MONTH ) );
      if ( start.get( Calendar.MONTH ) == end.get( Calendar.MONTH ) )
        timeFrame = application.getCaption( "Value.Month", "" + start.get( Calendar.MONTH ) ) + " "
            + start.get( Calendar.YEAR );
      else
        timeFrameM = timeFrameM + " - " + application.getCaption( "Value.Month",
            "" + end.get( Calendar.MONTH ) );
    }

    // For all previously extracted employees do: =====================
    for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
      // ---------------------------------------------------------
      Document employee = employees.getDocument( employeeIndex );

      // Get suitable working time of the employee: ==============
      String plannedTimeStr = "";
      // Planned time is computed only for a closed range. Otherwise the PlannedTime placeholder
      // receives an empty string.
      if ( start != null && end != null ) {
        Employee employeeEntity = (Employee) DocumentEntityFactory.create( employee );

        // The lookup is restricted to suitable contracts and uses the shared computation cache.
        // The booleans are passed through to Employee as given.
        DateList<Double> dates = employeeEntity.findPlannedWorkingTimes(
            projectile,
            start.getTime(),
            end.getTime(),
            projectile.getComputationCache(),
            false,
            true,
            Employee.FindContract.ONLY_SUITABLE );

        // The daily planned hours are summed and then formatted. For example, five days of 8.0
        // give 40.0, printed with two decimals.
        double plannedTime = CollectionUtils.sumDouble( dates.values() );
        plannedTimeStr = StringUtils.printPrecision( plannedTime, 2, currencyFormat );

      }
      // Get the name of the employee ============================
      String employeeName = "";
      // A present FirstName is always followed by a space, so an employee with only a first name
      // gets a trailing blank.
      if ( !employee.getValue( "FirstName" ).isNull() )
        employeeName = employee.stringValue( "FirstName" ) + " ";

      if ( !employee.getValue( "Name" ).isNull() )
        employeeName = employeeName + employee.stringValue( "Name" );

      // For all previously extracted projects do: ===============
      for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
        // A fresh ComputationCache instance per project is passed to every external price lookup
        // for that project's periods.
        Document project = projects.getDocument( projectIndex );
        ComputationCache recalculateCache = ComputationCache.getInstance( application );

        Project projectUtil = new Project( project );
        // The project's Description fills the ProjektName placeholder.
        String projectName = project.stringValue( "Description" );

        // Get corresponding jobs of this employee: ===========
        Vector<QueryExpression> jobClauses = new Vector<QueryExpression>();
        // This single clause restricts the project's jobs to those whose Employee link points at
        // the current employee.
        jobClauses.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
        CollectionDocument jobs = new CollectionDocument( application );

        // The jobs are the project's actual documents of type Job matching jobClauses. The empty
        // Vector and the two flags are passed through unchanged.
        jobs = projectUtil.getActualOfType(
            true,
            false,
            "Job",
            new Vector(),
            jobClauses );
        // jobCount bounds both the time-tracking query and the Positionen rows. A pair with no
        // jobs produces no report.
        int jobCount = jobs.getDocumentCount();

        if ( jobCount > 0 ) {
          // Get the time trackings of these jobs

          double assessHoursSum = 0.0;
          double trackHoursSum = 0.0;
          double assessCostSum = 0.0;
          double trackCostSum = 0.0;

          // These three maps are keyed by job link and hold assessable hours, tracked hours and
          // assessable cost per job. They feed the Positionen rows after the time-tracking loop.
          Map<DocumentLink, Double> jobAssessHoursMap = new HashMap<DocumentLink, Double>();
          Map<DocumentLink, Double> jobTrackHoursMap = new HashMap<DocumentLink, Double>();
          Map<DocumentLink, Double> jobCostMap = new HashMap<DocumentLink, Double>();
          // Sorted by an 11-part text key so that identical period rows merge. Each value array
          // holds assessable hours, tracked hours, assessable cost, tracked cost, group start and
          // group end, at indexes 0 to 5.
          SortedMap<SimpleCompoundComparable, Value[]> groupedPeriodsMap = new TreeMap<SimpleCompoundComparable, Value[]>();

          // Access control is turned off, so trackings are read regardless of the caller's rights.
          // Only done time trackings whose Date is greater than zero qualify.
          Query query = new Query();
          query.setAccessControl( false );
          query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
          query.add( Query.exp( "Date", ">", new Value( 0 ) ) );
          if ( jobCount > 0 ) {

            // A single job gets a plain Job equality clause. Several jobs get one clause per job,
            // gathered into exp and added as one combined QueryExpression at the end.
            QueryExpression[] exp = new QueryExpression[jobCount];
            for ( int jobIndex = 0; jobIndex < jobCount; jobIndex++ ) {
              Document job = jobs.getDocument( jobIndex );
              if ( jobCount > 1 )
                exp[jobIndex] = Query.exp( "Job", "=", new Value( job.createDocumentLink() ) );
              else
                query.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
            }
            if ( jobCount > 1 )
              query.add( new QueryExpression( false, exp ) );
          }

          // Both bounds are inclusive, and a null bound adds no clause.
          if ( start != null )
            query.add( Query.exp( "Date", ">=", new Value( start ) ) );

          if ( end != null )
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );

          // The Date sort orders the trackings, and so the order in which rows are written to the
          // Zeiten position.
          query.sort( "Date", true );

          // tts holds the matching time-tracking documents, which TimeTracking.getTimeTrackings
          // wraps below.
          CollectionDocument tts = application.performQuery( query );

          // timeSum adds up the assessable time of all trackings. A report is built only when it
          // is positive, so trackings with purely non-assessable time produce no file.
          double timeSum = 0;
          Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );

          for ( TimeTracking ttUtil : timeTrackingUtils )
            timeSum += ttUtil.getAssessableTime();

          // if there are any time trackings then continue
          if ( ( tts.getDocumentCount() > 0 ) && ( timeSum > 0 ) ) {

            // Start from the default template for every report
            File reportTemplate = openOfficeTemplate;

            // The weekly template is considered only when both bounds are present.
            if ( start != null && end != null ) {
              long startMillliseconds = start.getTime().getTime();
              long endMillliseconds = end.getTime().getTime();

              // The millisecond difference is divided as a long before it becomes a double, so
              // partial days are dropped. For example, 6 days and 23 hours gives 6, which still
              // selects the weekly view.
              double daysBetweenStartEnd = ( endMillliseconds - startMillliseconds ) / 86400000;

              // This is a span of at most six whole days. The weekly template replaces the default
              // only if its file exists. openOfficeTemplateFileName is overwritten here but is not
              // read again to resolve the default.
              if ( daysBetweenStartEnd <= 6 ) {
                openOfficeTemplateFileName = "ServiceReport.WeeklyView.odt";
                File temp = new File( Fullname.fullname( oOTemplateDir + "/"
                    + openOfficeTemplateFileName ) );
                if ( temp.exists() )
                  reportTemplate = temp;
              }
            }

            // check for customer specific openoffice template: ===========
            Document customer = projectUtil.getCustomer();
            // The customer check runs after the weekly check, so an existing customer file wins
            // over both. For example, ContactNumber "K42" looks for "ServiceReport_K42.odt" in the
            // template directory.
            if ( customer != null ) {
              String customerKey = customer.stringValue( "ContactNumber" );
              openOfficeTemplateFileName = "ServiceReport_" + customerKey + ".odt";
              File temp = new File( Fullname.fullname( oOTemplateDir + "/"
                  + openOfficeTemplateFileName ) );
              if ( temp.exists() )
                reportTemplate = temp;
            }

            // The replacer is bound to the project document and gathers every placeholder and row
            // value until ooTemplate.replace consumes it.
            TemplateReplacer template = new TemplateReplacer( project );

            // Write the address ===============================
            Map addressFieldMap = OfferPrintOut.writeAddress( null, projectUtil, application,
                (byte) 0, useOpenOffice );

            // Each entry returned by OfferPrintOut.writeAddress becomes a placeholder named by its
            // key, so the address fields depend on that map's keys.
            Iterator addressFieldIterator = addressFieldMap.keySet().iterator();

            while ( addressFieldIterator.hasNext() ) {
              String addressFieldKey = (String) addressFieldIterator.next();
              String addressField = (String) addressFieldMap.get( addressFieldKey );
              template.replace( addressFieldKey, addressField );
            }
            // ---------------------------------------------------------

            // Write the Bearbeiter =======================================
            String unitManager = "";
            // Write the Telefonnummer =======================================
            String telephone = "";
            // Write the Bestellung =======================================
            String order = "";
            String orderDate = "";

            String unitSpecial = "";
            String projectManagerName = "";

            // The unit lookup fills the unit manager's name and work phone from the first
            // UnitManagers entry, plus UnitSpecial. Access control is disabled on both links.
            if ( !project.getValue( "Unit" ).isNull() ) {
              try {
                DocumentLink unitLink = project.documentLinkValue( "Unit" );
                unitLink.setAccessControl( false );
                Document unitDoc = application.getDocument( unitLink );
                if ( unitDoc != null ) {
                  ValueList unitManagers = unitDoc.collectionValue( "UnitManagers" );
                  // Only the first unit manager is used, and an empty list leaves unitManager and
                  // telephone empty.
                  if ( unitManagers.size() > 0 ) {
                    DocumentLink managerLink = unitManagers.get( 0 ).documentLinkValue();
                    managerLink.setAccessControl( false );
                    Document managerDoc = application.getDocument( managerLink );
                    if ( managerDoc != null ) {
                      if ( !managerDoc.getValue( "FirstName" ).isNull() )
                        unitManager = managerDoc.stringValue( "FirstName" ) + " ";
                      if ( !managerDoc.getValue( "Name" ).isNull() )
                        unitManager = unitManager + managerDoc.stringValue( "Name" );
                      if ( !managerDoc.getValue( "WorkPhone" ).isNull() )
                        telephone = managerDoc.stringValue( "WorkPhone" );
                    }
                  }
                  // UnitSpecial is read in its localized form and only when the unit document has
                  // that value.
                  if ( unitDoc.hasValue( "UnitSpecial" ) )
                    unitSpecial = unitDoc.getLocalizedValue( "UnitSpecial" );
                }
              }
              catch ( DatastoreException ex ) {
                // A datastore failure is logged and an AccessException is swallowed. Either way
                // the affected fields keep their values up to the failing step, which may still be
                // empty.
                application.log( ex );
              }
              catch ( AccessException ex ) {
              }
            }

            // Only the first ProjectManagers entry is loaded. If it is not found, the failure is
            // logged and IhrAnsprechpartner stays empty.
            if ( !project.getValue( "ProjectManagers" ).isNull() ) {
              ValueList projectManagers = project.collectionValue( "ProjectManagers" );
              if ( projectManagers.size() > 0 ) {
                Document projectManagerDoc = null;
                try {
                  projectManagerDoc = application.load( projectManagers.get( 0 ).documentLinkValue() );
                }
                catch ( DataNotFoundException e ) {
                  application.log( e );
                }
                if ( projectManagerDoc != null ) {
                  if ( !projectManagerDoc.getValue( "FirstName" ).isNull() )
                    projectManagerName = projectManagerDoc.stringValue( "FirstName" ) + " ";
                  if ( !projectManagerDoc.getValue( "Name" ).isNull() )
                    projectManagerName = projectManagerName
                        + projectManagerDoc.stringValue( "Name" );
                }
              }
            }
            // OrderNumber and OrderDate are copied as strings only when present and non-null.
            // Otherwise Bestellung and BestellDatum receive empty strings.
            if ( project.hasValue( "OrderNumber" )
                && !project.getValue( "OrderNumber" ).isNull() )
              order = project.stringValue( "OrderNumber" );

            if ( project.hasValue( "OrderDate" )
                && !project.getValue( "OrderDate" ).isNull() )
              orderDate = project.stringValue( "OrderDate" );

            // For all previously extracted time trackings do: ===

            for ( TimeTracking ttUtil : timeTrackingUtils ) {

              // The tracking's job document keys the per-job maps and feeds the external price
              // lookup for every period of this tracking.
              Document jobDoc = ttUtil.getJob();

              // The row date comes from the first time bit only. A tracking whose date is null
              // adds no rows and no sums.
              Document ttDoc = ttUtil.getTimeBit( 0 );
              DateTime date = ttDoc.dateValue( "Date" );

              if ( date != null ) {
                // Days below ten are padded with a zero, so the 7th becomes "07". dayString is
                // "<weekday caption> 07", with the caption looked up by the Calendar.DAY_OF_WEEK
                // number.
                int day = date.get( Calendar.DAY_OF_MONTH );
                String add1 = "";
                if ( day < 10 )
                  add1 = new String( "0" );

                int weekDay = date.get( Calendar.DAY_OF_WEEK );
                String dayString = application.getCaption( "Application", "" + weekDay ) + " "
                    + add1 + day;

                // Each period of the tracking is one candidate row, with its own assessable time,
                // tracked hours, note and travel fields read by index.
                int periodCount = ttUtil.getPeriodCount();
                for ( int periodIndex = 0; periodIndex < periodCount; periodIndex++ ) {
                  double assesstime = ttUtil.getDependentPeriod( periodIndex ).getAssessableTime()
                      .doubleValue();
                  double trackedTime = ttUtil.getDependentPeriod( periodIndex ).getHours();
                  String description = ttUtil.getNote( periodIndex );
                  String asshours = StringUtils.printPrecision( assesstime, 2, currencyFormat );
                  String trackhours = StringUtils.printPrecision( trackedTime, 2, currencyFormat );

                  String location = "";
                  // A null location becomes an empty string, so the Arbeitsort cell and the
                  // grouping key never hold null.
                  if ( ttUtil.getLocation( periodIndex ) != null )
                    location = ttUtil.getLocation( periodIndex );

                  String assessCosts = "";
                  String trackedCosts = "";

                  double externalPrice = 0.0;
                  // The price is looked up per period for the tracking date. If the lookup fails,
                  // it is logged and the price stays 0.0, so that period's costs become zero.
                  try {
                    externalPrice = ExternalJobPricing.getExternalPrice(
                        jobDoc,
                        projectile.getSettings(),
                        date,
                        recalculateCache,
                        false );
                  }
                  catch ( DatastoreException ex ) {
                    application.log( ex );
                  }
                  // Costs are hours times the price. For example, 2.5 assessable hours at 80.0
                  // give 200.00, added to assessCostSum and printed as the KostenTag cell.
                  double assesCost = assesstime * externalPrice;
                  assessCostSum += assesCost;
                  assessCosts = StringUtils.printPrecision(
                      assesstime * externalPrice,
                      2,
                      currencyFormat );

                  double trackCost = trackedTime * externalPrice;
                  trackCostSum += trackCost;
                  trackedCosts = StringUtils.printPrecision(
                      trackedTime * externalPrice,
                      2,
                      currencyFormat );

                  // The three per-job maps are updated by read, add, put. For example, a job
                  // already at 3.0 hours gains a period of 1.5 and is stored as 4.5. The cost map
                  // accumulates assessable cost only.
                  DocumentLink jobLink = jobDoc.createDocumentLink();
                  Double jobAssessSum = new Double( 0 );
                  if ( jobAssessHoursMap.containsKey( jobLink ) )
                    jobAssessSum = jobAssessHoursMap.get( jobLink );

                  jobAssessSum = new Double( jobAssessSum.doubleValue() + assesstime );
                  jobAssessHoursMap.put( jobLink, jobAssessSum );

                  Double jobTrackSum = new Double( 0 );
                  if ( jobTrackHoursMap.containsKey( jobLink ) )
                    jobTrackSum = jobTrackHoursMap.get( jobLink );

                  jobTrackSum = new Double( jobTrackSum.doubleValue() + trackedTime );
                  jobTrackHoursMap.put( jobLink, jobTrackSum );

                  Double jobCost = new Double( 0 );
                  if ( jobCostMap.containsKey( jobLink ) )
                    jobCost = jobCostMap.get( jobLink );

                  jobCost = new Double( jobCost.doubleValue() + assesCost );
                  jobCostMap.put( jobLink, jobCost );

                  // The report totals include every period. A period with zero assessable but
                  // positive tracked time still raises the tracked totals, although it gets no row
                  // below.
                  assessHoursSum += assesstime;
                  trackHoursSum += trackedTime;

                  String startPeriodStr = "";
                  String endPeriodStr = "";
                  String datePeriodStr = date.getDateString();
                  String weekDayStr = application.getCaption( "Application", "" + weekDay );

                  // Start and end times are printed through getManualDateTimeString with the same
                  // flags, and become empty strings when the period has no start or end.
                  DateTime startPeriod = ttUtil.getPeriod( periodIndex ).getStart();
                  if ( startPeriod != null )
                    startPeriodStr = startPeriod.getManualDateTimeString(
                        false,
                        true,
                        false );

                  DateTime endPeriod = ttUtil.getPeriod( periodIndex ).getEnd();
                  if ( endPeriod != null )
                    endPeriodStr = endPeriod.getManualDateTimeString( false, true, false );

                  String jobDescription = "";
                  String clearance = "";
                  String travelResource = "";
                  String kilometers = "";
                  String travelType = "";
                  String networkSection = "";

                  // The job-dependent fields stay empty strings when the tracking has no job.
                  // kilometers is taken from toString only when non-null.
                  if ( ttUtil.getJob() != null ) {
                    jobDescription = ttUtil.getJob().stringValue( "Description" );
                    clearance = ttUtil.getClearance( periodIndex );
                    travelResource = ttUtil.getTravelResource( periodIndex );
                    if ( ttUtil.getKilometers( periodIndex ) != null )
                      kilometers = ttUtil.getKilometers( periodIndex ).toString();

                    travelType = ttUtil.getTravelType( periodIndex );
                    networkSection = ttUtil.getNetworkSection( periodIndex );
                  }

                  // Only periods with positive assessable time become Zeiten rows and enter the
                  // grouping.
                  if ( assesstime > 0 ) {
                    String positionStr = "Zeiten";
                    template.replacePosition( positionStr, "Tag", dayString );
                    template.replacePosition( positionStr, "Zeit", asshours );
                    template.replacePosition( positionStr, "IstZeit", trackhours );

                    template.replacePosition( positionStr, "Arbeitsort", location );
                    template.replacePosition( positionStr, "Bemerkung", description );
                    template.replacePosition( positionStr, "KostenTag", assessCosts );
                    template.replacePosition( positionStr, "IstKostenTag", trackedCosts );
                    template.replacePosition( positionStr, "JobDescription", jobDescription );
                    template.replacePosition( positionStr, "WeekDay", weekDayStr );
                    template.replacePosition( positionStr, "PeriodDate", datePeriodStr );
                    template.replacePosition( positionStr, "PeriodStart", startPeriodStr );
                    template.replacePosition( positionStr, "PeriodEnd", endPeriodStr );
                    template.replacePosition( positionStr, "Clearance", clearance );
                    template.replacePosition( positionStr, "TravelResource", travelResource );
                    template.replacePosition( positionStr, "Kilometers", kilometers );
                    template.replacePosition( positionStr, "TravelType", travelType );
                    template.replacePosition( positionStr, "NetworkSection", networkSection );

                    // The key order fixes the positions read back at 700 to 720: date, day,
                    // location, note, job description, weekday, clearance, travel resource,
                    // kilometers, travel type, network section. Periods equal in all eleven parts
                    // merge into one group.
                    SimpleCompoundComparable groupedPeriodComparable = new SimpleCompoundComparable();
                    groupedPeriodComparable.add( datePeriodStr );
                    groupedPeriodComparable.add( dayString );
                    groupedPeriodComparable.add( location );
                    groupedPeriodComparable.add( description );
                    groupedPeriodComparable.add( jobDescription );
                    groupedPeriodComparable.add( weekDayStr );
                    groupedPeriodComparable.add( clearance );
                    groupedPeriodComparable.add( travelResource );
                    groupedPeriodComparable.add( kilometers );
                    groupedPeriodComparable.add( travelType );
                    groupedPeriodComparable.add( networkSection );
                    // This fresh array is stored only when the key is new. Otherwise it is
                    // replaced by the existing array, which is updated in place.
                    Value[] groupedPeriodValues = {
                        new Value( assesstime ), new Value( trackedTime ),
                        new Value( assesstime * externalPrice ),
                        new Value( trackedTime * externalPrice ),
                        new Value( startPeriod ), new Value( endPeriod ) };

                    // Merging example: an existing group with 2.0 assessable hours and a new
                    // period with 3.0 gives 5.0. Tracked hours add the same way.
                    if ( groupedPeriodsMap.containsKey( groupedPeriodComparable ) ) {
                      groupedPeriodValues = groupedPeriodsMap.get( groupedPeriodComparable );
                      double asshoursSum = groupedPeriodValues[0].doubleValue() + assesstime;
                      groupedPeriodValues[0] = new Value( asshoursSum );

                      double trackhoursSum = groupedPeriodValues[1].doubleValue() + trackedTime;
                      groupedPeriodValues[1] = new Value( trackhoursSum );

                      // The group costs are recomputed from the summed hours times this period's
                      // price, not by adding the per-period costs. For example, 5.0 hours at 80.0
                      // give 400.0.
                      double assessCostsSum = asshoursSum * externalPrice;
                      groupedPeriodValues[2] = new Value( assessCostsSum );

                      double trackedCostsSum = trackhoursSum * externalPrice;
                      groupedPeriodValues[3] = new Value( trackedCostsSum );

                      DateTime groupedPeriodStart = groupedPeriodValues[4].dateTimeValue();
                      // The group start is the earliest non-null start and the group end is the
                      // latest non-null end, using compare results of -1 and 1. A null start or
                      // end stored by the first period is replaced by a later period's value.
                      if ( ( startPeriod != null ) && ( groupedPeriodStart == null || startPeriod.compare( groupedPeriodStart ) == -1 ) )
                        groupedPeriodStart = startPeriod;

                      groupedPeriodValues[4] = new Value( groupedPeriodStart );

                      DateTime groupedPeriodEnd = groupedPeriodValues[5].dateTimeValue();
                      if ( ( endPeriod != null ) && ( groupedPeriodEnd == null || endPeriod.compare( groupedPeriodEnd ) == 1 ) )
                        groupedPeriodEnd = endPeriod;

                      groupedPeriodValues[5] = new Value( groupedPeriodEnd );

                    }

                    // The put either stores the new array or stores the updated existing array
                    // again under its key.
                    groupedPeriodsMap.put( groupedPeriodComparable, groupedPeriodValues );
                  }

                } // end periods

              } // end if date is not null

              // These summary placeholders are set inside the time-tracking loop with the running
              // totals. After the last tracking, the sums cover every period visited.
              template.replace(
                  "StundenSumme",
                  StringUtils.printPrecision( assessHoursSum, 2, currencyFormat ) );
              template.replace(
                  "KostenSumme",
                  StringUtils.printPrecision( assessCostSum, 2, currencyFormat ) );
              template.replace(
                  "IstStundenSumme",
                  StringUtils.printPrecision( trackHoursSum, 2, currencyFormat ) );
              template.replace(
                  "IstKostenSumme",
                  StringUtils.printPrecision( trackCostSum, 2, currencyFormat ) );
              // Zeitraum and ZeitraumM take the strings built before the employee loop and are the
              // same for every report in this run.
              template.replace( "Zeitraum", timeFrame );
              template.replace( "ZeitraumM", timeFrameM );
              template.replace( "Bearbeiter", unitManager );
              template.replace( "IhrAnsprechpartner", projectManagerName );
              template.replace( "UnitSpecial", unitSpecial );
              template.replace( "Telefon", telephone );
              template.replace( "Bestellung", order );
              template.replace( "BestellDatum", orderDate );
              template.replace( "ProjektName", projectName );
              template.replace( "Mitarbeiter", employeeName );
              // Heute is the date at the moment the report is filled.
              template.replace( "Heute", new DateTime().getDateString() );
              template.replace( "PlannedTime", plannedTimeStr );

              // The Start* placeholders are set only when Start is given.
              if ( start != null ) {
                template.replace( "Start", start.getDateString() );

                String frontZero = "";
                // Week numbers below ten get a leading zero, so week 7 prints as "07". The year
                // keeps only the characters after its first two digits.
                if ( start.get( Calendar.WEEK_OF_YEAR ) < 10 )
                  frontZero = "0";
                template.replace( "StartWeekNr", frontZero + start.get( Calendar.WEEK_OF_YEAR ) );
                template.replace( "StartYear", ( "" + start.get( Calendar.YEAR ) ).substring( 2 ) );
                template.replace(
                    "StartMonth",
                    application.getCaption( "Value.Month", "" + start.get( Calendar.MONTH ) ) );
              }
              // EndMonth and EndYear are set only when End is given, using the same month caption
              // lookup and year truncation as the Start placeholders.
              if ( end != null ) {
                template.replace(
                    "EndMonth",
                    application.getCaption( "Value.Month", "" + end.get( Calendar.MONTH ) ) );
                template.replace( "EndYear", ( "" + end.get( Calendar.YEAR ) ).substring( 2 ) );
              }

            } // end time trackings

            // After the tracking loop, each job of the pair gets one Positionen row numbered from
            // 1. Jobs with no periods in range show 0.00 hours and costs.
            List<String> assignTeamList = new ArrayList<String>();

            for ( int jobIndex = 0; jobIndex < jobCount; jobIndex++ ) {
              Document job = jobs.getDocument( jobIndex );
              DocumentLink jobLink = job.createDocumentLink();

              double hours = 0.0;
              double costs = 0.0;

              // A job missing from the maps had no period visited, and its hours and costs stay
              // 0.0.
              if ( jobAssessHoursMap.containsKey( jobLink ) ) {
                Double jobSum = jobAssessHoursMap.get( jobLink );
                hours = jobSum.doubleValue();
              }
              if ( jobCostMap.containsKey( jobLink ) ) {
                Double jobSum = jobCostMap.get( jobLink );
                costs = jobSum.doubleValue();
              }

              String positionStr = "Positionen";
              template.replacePosition( positionStr, "Position", "" + ( jobIndex + 1 ) );
              template.replacePosition(
                  positionStr,
                  "Bezeichnung",
                  job.stringValue( "Description" ) );
              template.replacePosition(
                  positionStr,
                  "Stunden",
                  StringUtils.printPrecision( hours, 2, currencyFormat ) );
              template.replacePosition(
                  positionStr,
                  "Kosten",
                  StringUtils.printPrecision( costs, 2, currencyFormat ) );

              // Collecting Assignment Team entries of all jobs
              if ( job.hasValue( "AssignmentTeam" ) && !job.getValue( "AssignmentTeam" ).isNull() ) {
                // AssignmentTeam values of all jobs are collected without duplicates, and the
                // first occurrence keeps its position.
                for ( Value value : job.collectionValue( "AssignmentTeam" ) ) { // for all entries of
                  // multi select box
                  if ( !assignTeamList.contains( value.stringValue() ) )
                    // only add if doesn't exist yet
                    assignTeamList.add( value.stringValue() );
                }
              }
            }

            String assignmentTeam = "";
            String assignmentTeamNewLine = "";

            // The join puts separators only between entries. For example, A, B and C give "A, B,
            // C" and "A,\nB,\nC", and an empty list gives two empty strings.
            for ( int i = 0; i < assignTeamList.size(); i++ ) {
              assignmentTeam = assignmentTeam + assignTeamList.get( i );
              assignmentTeamNewLine = assignmentTeamNewLine + assignTeamList.get( i );
              if ( i < ( assignTeamList.size() - 1 ) ) {
                assignmentTeam = assignmentTeam + ", ";
                assignmentTeamNewLine = assignmentTeamNewLine + ",\n";
              }
            }
            template.replace( "AssignmentTeam", assignmentTeam );
            template.replace( "AssignmentTeamNewLine", assignmentTeamNewLine );

            // The groups are re-keyed with the group start in front, so rows are emitted in start
            // order. The remaining parts repeat the old key in full, so no two groups collapse
            // into one.
            SortedMap<SimpleCompoundComparable, Value[]> periodsGroupedByPeriodStart = new TreeMap<SimpleCompoundComparable, Value[]>();

            for ( SimpleCompoundComparable groupedPeriodsComparable : groupedPeriodsMap.keySet() ) {
              // Parts 0 to 10 are read back in the order they were added at 537, with null turned
              // into an empty string.
              String datePeriodStr = groupedPeriodsComparable.get( 0 ) != null ? groupedPeriodsComparable.get(
                  0 ).toString() : "";
              String dayString = groupedPeriodsComparable.get( 1 ) != null ? groupedPeriodsComparable.get(
                  1 ).toString() : "";
              String location = groupedPeriodsComparable.get( 2 ) != null ? groupedPeriodsComparable.get(
                  2 ).toString() : "";
              String description = groupedPeriodsComparable.get( 3 ) != null ? groupedPeriodsComparable.get(
                  3 ).toString() : "";
              String jobDescription = groupedPeriodsComparable.get( 4 ) != null ? groupedPeriodsComparable.get(
                  4 ).toString() : "";
              String weekDayStr = groupedPeriodsComparable.get( 5 ) != null ? groupedPeriodsComparable.get(
                  5 ).toString() : "";
              String clearance = groupedPeriodsComparable.get( 6 ) != null ? groupedPeriodsComparable.get(
                  6 ).toString() : "";
              String travelResource = groupedPeriodsComparable.get( 7 ) != null ? groupedPeriodsComparable.get(
                  7 ).toString() : "";
              String kilometers = groupedPeriodsComparable.get( 8 ) != null ? groupedPeriodsComparable.get(
                  8 ).toString() : "";
              String travelType = groupedPeriodsComparable.get( 9 ) != null ? groupedPeriodsComparable.get(
                  9 ).toString() : "";
              String networkSection = groupedPeriodsComparable.get( 10 ) != null ? groupedPeriodsComparable.get(
                  10 ).toString() : "";

              DateTime groupedPeriodStart = null;

              Value[] groupedPeriodsValues = groupedPeriodsMap.get( groupedPeriodsComparable );
              // Index 4 holds the group's earliest start and becomes the first part of the new
              // sort key.
              if ( groupedPeriodsValues[4] != null )
                groupedPeriodStart = groupedPeriodsValues[4].dateTimeValue();

              SimpleCompoundComparable scc = new SimpleCompoundComparable();
              scc.add( groupedPeriodStart );
              scc.add( datePeriodStr );
              scc.add( dayString );
              scc.add( location );
              scc.add( description );
              scc.add( jobDescription );
              scc.add( weekDayStr );
              scc.add( clearance );
              scc.add( travelResource );
              scc.add( kilometers );
              scc.add( travelType );
              scc.add( networkSection );

              periodsGroupedByPeriodStart.put( scc, groupedPeriodsValues );
            }

            // In this key the group start sits at index 0, so every text part is read one index
            // higher than in the loop above.
            for ( SimpleCompoundComparable groupedPeriodsComparable : periodsGroupedByPeriodStart.keySet() ) {
              String datePeriodStr = groupedPeriodsComparable.get( 1 ) != null ? groupedPeriodsComparable.get(
                  1 ).toString() : "";
              String dayString = groupedPeriodsComparable.get( 2 ) != null ? groupedPeriodsComparable.get(
                  2 ).toString() : "";
              String location = groupedPeriodsComparable.get( 3 ) != null ? groupedPeriodsComparable.get(
                  3 ).toString() : "";
              String description = groupedPeriodsComparable.get( 4 ) != null ? groupedPeriodsComparable.get(
                  4 ).toString() : "";
              String jobDescription = groupedPeriodsComparable.get( 5 ) != null ? groupedPeriodsComparable.get(
                  5 ).toString() : "";
              String weekDayStr = groupedPeriodsComparable.get( 6 ) != null ? groupedPeriodsComparable.get(
                  6 ).toString() : "";
              String clearance = groupedPeriodsComparable.get( 7 ) != null ? groupedPeriodsComparable.get(
                  7 ).toString() : "";
              String travelResource = groupedPeriodsComparable.get( 8 ) != null ? groupedPeriodsComparable.get(
                  8 ).toString() : "";
              String kilometers = groupedPeriodsComparable.get( 9 ) != null ? groupedPeriodsComparable.get(
                  9 ).toString() : "";
              String travelType = groupedPeriodsComparable.get( 10 ) != null ? groupedPeriodsComparable.get(
                  10 ).toString() : "";
              String networkSection = groupedPeriodsComparable.get( 11 ) != null ? groupedPeriodsComparable.get(
                  11 ).toString() : "";

              String groupedAsshours = "";
              String groupedTrackhours = "";
              String groupedAssessCosts = "";
              String groupedTrackedCosts = "";
              String groupedPeriodStart = "";
              String groupedPeriodEnd = "";
              double asshoursSum = 0.0;
              double trackhoursSum = 0.0;

              DateTime groupedStart = null;
              DateTime groupedEnd = null;

              Value[] groupedPeriodsValues = periodsGroupedByPeriodStart.get( groupedPeriodsComparable );
              // The four numeric slots are formatted with the shared two-decimal format.
              if ( groupedPeriodsValues[0] != null ) {
                asshoursSum = groupedPeriodsValues[0].doubleValue();
                groupedAsshours = StringUtils.printPrecision( asshoursSum, 2, currencyFormat );
              }

              if ( groupedPeriodsValues[1] != null ) {
                trackhoursSum = groupedPeriodsValues[1].doubleValue();
                groupedTrackhours = StringUtils.printPrecision( trackhoursSum, 2, currencyFormat );
              }

              if ( groupedPeriodsValues[2] != null )
                groupedAssessCosts = StringUtils.printPrecision(
                    groupedPeriodsValues[2].doubleValue(),
                    2,
                    currencyFormat );
              if ( groupedPeriodsValues[3] != null )
                groupedTrackedCosts = StringUtils.printPrecision(
                    groupedPeriodsValues[3].doubleValue(),
                    2,
                    currencyFormat );

              // groupedStart and groupedEnd stay null when the group has no start or end.
              // getBreakLength then returns 0 and the BreakLength cell stays blank.
              if ( groupedPeriodsValues[4] != null ) {
                groupedStart = groupedPeriodsValues[4].dateTimeValue();
                if ( groupedStart != null )
                  groupedPeriodStart = groupedStart.getManualDateTimeString( false, true, false );
              }

              if ( groupedPeriodsValues[5] != null ) {
                groupedEnd = groupedPeriodsValues[5].dateTimeValue();
                if ( groupedEnd != null )
                  groupedPeriodEnd = groupedEnd.getManualDateTimeString( false, true, false );
              }

              // Note the column name ArbeitsOrt here, which differs in case from Arbeitsort in the
              // Zeiten rows. A template must use the spelling of the matching position.
              String positionStr = "GroupedPeriods";
              template.replacePosition( positionStr, "Tag", dayString );
              template.replacePosition( positionStr, "ArbeitsOrt", location );
              template.replacePosition( positionStr, "Bemerkung", description );
              template.replacePosition( positionStr, "JobDescription", jobDescription );
              template.replacePosition( positionStr, "WeekDay", weekDayStr );
              template.replacePosition( positionStr, "PeriodDate", datePeriodStr );
              template.replacePosition( positionStr, "Clearance", clearance );
              template.replacePosition( positionStr, "TravelResource", travelResource );
              template.replacePosition( positionStr, "Kilometers", kilometers );
              template.replacePosition( positionStr, "TravelType", travelType );
              template.replacePosition( positionStr, "NetworkSection", networkSection );
              template.replacePosition( positionStr, "Zeit", groupedAsshours );
              template.replacePosition( positionStr, "IstZeit", groupedTrackhours );
              template.replacePosition( positionStr, "KostenTag", groupedAssessCosts );
              template.replacePosition( positionStr, "IstKostenTag", groupedTrackedCosts );
              template.replacePosition( positionStr, "PeriodStart", groupedPeriodStart );
              template.replacePosition( positionStr, "PeriodEnd", groupedPeriodEnd );

              // A break length of zero or below prints as an empty cell rather than a number.
              double breakLength = getBreakLength( groupedStart, groupedEnd, employee );
              String breakLengthStr = breakLength <= 0 ? "" : StringUtils.printPrecision(
                  breakLength,
                  2,
                  currencyFormat );
              template.replacePosition( positionStr, "BreakLength", breakLengthStr );

            }

            // -----------------------------------------
            String fileIdent = "_" + employee.getDisplayName( false );
            // The file identifier is "_<employee display name>_<project number>", cleaned for file
            // names, with blanks turned into underscores. For example, "_A B_P17" becomes
            // "_A_B_P17".
            fileIdent = fileIdent + "_" + project.stringValue( "Number" );
            fileIdent = FileUtils.cleanFileName( fileIdent );
            fileIdent = StringUtils.replace( fileIdent, " ", "_" );

            // The output file goes to the invoice path, named by the Printing.ServiceReport
            // caption plus the identifier, with the extension of the chosen output format.
            OOConnectionPool connectionPool = application.getComponentOfType( OOConnectionPool.class );
            EasyFile printFile = new EasyFile(
                new File( projectile.getInvoicePath() ),
                application.getCaption( "Printing", "ServiceReport" ) + fileIdent,
                OOFilters.getExtension( outputFormat ) );
            printFile.setDir( new File( projectile.getInvoicePath() ) );
            TemplateProcessor ooTemplate = new TemplateProcessor();

            // Only a successful template run adds the file to the result. A failed run adds
            // nothing, and evaluate still returns true.
            if ( ooTemplate.replace(
                application,
                connectionPool,
                template,
                reportTemplate,
                printFile,
                outputFormat ) )
              result.addFile( printFile.getFile(), true );

          }

        }

      }

    }

    // This is reached after all pairs, even when no file was produced.
    return true;

  }

  /**
   * The break length in hours is the span from groupedStart to groupedEnd, minus the tracked hours
   * of the employee's time-tracking periods lying wholly inside it, minus the hours of the
   * employee's working-time periods lying wholly inside it.
   */
  private double getBreakLength( DateTime groupedStart, DateTime groupedEnd, Document employee ) {
    double result = 0.0;

    // A null start, end or employee yields 0.0 without running any query.
    if ( groupedStart != null && groupedEnd != null && employee != null ) {

      // TimeTrackingDone in die angegebene Zeitspanne
      Query queryTimeTracking = Query.create( false, DocumentType.TIME_TRACKING_DONE );
      // The time trackings are joined to their Job so the next clause can filter on the job's
      // Employee, covering all of the employee's trackings and not just the current project.
      queryTimeTracking.add( Query.exp( DocumentType.TIME_TRACKING_DONE + ".Job", "->", "Job" ) );
      queryTimeTracking.add( Query.exp( "Job.Employee", "=", new Value(
          employee.createDocumentLink() ) ) );
      queryTimeTracking.add( Query.exp( "Date", ">=", new Value( groupedStart ) ) );
      queryTimeTracking.add( Query.exp( "Date", "<=", new Value( groupedEnd ) ) );

      CollectionDocument timeTrackings = application.perform( queryTimeTracking );

      double trackedHoursGroupedPeriod = 0.0;
      double startMillliseconds = groupedStart.getTime().getTime();
      double endMillliseconds = groupedEnd.getTime().getTime();

      // The span is divided in double arithmetic, so fractions remain. For example, 08:00 to 16:30
      // gives 8.5 hours.
      double totalHoursGroupedPeriod = ( endMillliseconds - startMillliseconds ) / 3600000;

      Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( timeTrackings );

      for ( TimeTracking ttUtil : timeTrackingUtils ) {
        for ( int periodIndex = 0; periodIndex < ttUtil.getPeriodCount(); periodIndex++ ) {
          TimePeriod timePeriod = ttUtil.getDependentPeriod( periodIndex );
          DateTime timePeriodStart = timePeriod.getStart();
          DateTime timePeriodEnd = timePeriod.getEnd();

          // Periods without a start or end are skipped. A period counts only if it starts at or
          // after groupedStart and ends at or before groupedEnd, so periods crossing a boundary
          // are ignored.
          if ( timePeriodStart != null && timePeriodEnd != null ) {
            if ( ( timePeriodStart.compare( groupedStart ) >= 0 )
                && ( timePeriodEnd.compare( groupedEnd ) <= 0 ) ) {
              trackedHoursGroupedPeriod = trackedHoursGroupedPeriod + timePeriod.getHours();
            }
          }
        }
      }

      // Example: a span of 9.0 hours with 7.5 tracked hours inside leaves 1.5 before working times
      // are subtracted.
      result = totalHoursGroupedPeriod - trackedHoursGroupedPeriod;

      // WorkingTimes in die angegebene Zeitspanne
      Query queryWorkingTime = Query.create(
          false,
          "WorkingTime" );
      // Working-time documents of the same employee whose Date falls within the span are loaded
      // for the second subtraction.
      queryWorkingTime.add( Query.exp(
          "Employee",
          "=",
          new Value( employee.createDocumentLink() ) ) );
      queryWorkingTime.add( Query.exp( "Date", ">=", new Value( groupedStart ) ) );
      queryWorkingTime.add( Query.exp( "Date", "<=", new Value( groupedEnd ) ) );

      CollectionDocument workingTimes = application.perform( queryWorkingTime );

      for ( int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++ ) {
        Document wtDoc = workingTimes.getDocument( wtIndex );
        WorkingTime wtUtil = new WorkingTime( wtDoc );
        for ( int periodIndexWt = 0; periodIndexWt < wtUtil.getPeriodCount(); periodIndexWt++ ) {
          TimePeriod timePeriodWt = wtUtil.getDependentPeriod( periodIndexWt );
          DateTime timePeriodStart = timePeriodWt.getStart();
          DateTime timePeriodEnd = timePeriodWt.getEnd();

          // The same containment rule as for trackings applies. Continuing the example, 1.0 hour
          // of working time inside the span leaves a break of 0.5.
          if ( timePeriodStart != null && timePeriodEnd != null ) {
            if ( ( timePeriodStart.compare( groupedStart ) >= 0 )
                && ( timePeriodEnd.compare( groupedEnd ) <= 0 ) ) {
              result = result - timePeriodWt.getHours();
            }
          }
        }
      }

      return result;
    }
    else {
      return 0.0;
    }
  }

  /**
   * Registers the chart.
   */
  @Override
  public void registerChart() {
    // The chart is registered in the EmployeeChart group under the name PerformServiceReport, with
    // this class as the implementation.
    ChartRegistry.registerChart( "EmployeeChart", "PerformServiceReport", this.getClass() );
  }

  public byte getType() {
    return 3;
  }

}
