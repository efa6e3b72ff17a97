/*
 * Builds a per-employee capacity spreadsheet over a Start–End period and can render its totals as
 * an image. For each employee it compares the estimated remaining hours of that employee's jobs
 * with the planned working time minus absences. The entry evaluate fetches job data through a
 * chart filter and groups the jobs by employee in sort. It then calls the per-employee evaluate,
 * which appends one row per job and a closing Total row to the shared spreadsheet, and finish
 * writes the column headers. format and createImage read back those rows and the parameters stored
 * by evaluate, so evaluate must run first; the usePd and useTopProject flags decide which optional
 * columns exist.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Address;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.GraphicChart;
import com.cyteto.v20.chart.Selection;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart whose columns are laid out by addColumns, whose rows are written by the per-employee
 * evaluate, and whose image is built from the Total rows only.
 */
@SuppressWarnings("rawtypes")
public class EmployeeCapacityChart extends AbstractProjectileChart {

   /**
    * Set only in the constructor, from the "ShowTopProjectInChart" customization; enables the
    * TopProject column and the walk up the parent-project chain.
    */
   private boolean useTopProject;
   /**
    * Kept from the last evaluate call so that format and createImage can later read WithImage,
    * Width, Height and ChartType.
    */
   private Document parameters;
   /**
    * Values of a project's "Active" field that let its jobs be listed; when the parameter is
    * absent or empty, evaluate fills it with the workflow's passive, design and active states.
    */
   private ValueList relevantProjectActivities;
   /**
    * Adds the person-day and free-hour columns; evaluate only ever switches it on, and it must be
    * decided before addColumns runs, because the row writers assume these columns exist.
    */
   private boolean usePd = false;

   public EmployeeCapacityChart( ) {
   }

   public EmployeeCapacityChart( Application application ) {
      super( application, "EmployeeCapacityChart" );

      // A missing customization document, or a missing or false flag, leaves top projects switched
      // off.
      Document config = projectile.getCustomization( "Projectile" );
      if ( config != null ) {
         if ( config.hasValue( "ShowTopProjectInChart" ) && config.booleanValue( "ShowTopProjectInChart" ) ) {
            useTopProject = true;
         }
      }
   }

   @SuppressWarnings("unchecked")
   protected void addColumns( ) {
      // Column indexes follow the order of the addColumn calls, so each optional column shifts the
      // indexes of all later ones; createImage therefore looks columns up by name.
      DurationFormat durationFormat = application.getComponentOfType( DurationFormat.class );
      int x = 0;

      addColumn( "default", x++, "Employee", new TemplateBasedValueFormat( ) );
      if ( useTopProject ) {
         addColumn( "default", x++, "TopProject", new TemplateBasedValueFormat( ) );
      }
      addColumn( "default", x++, "Project", new TemplateBasedValueFormat( ) );
      addColumn( "default", x++, "Job", new TemplateBasedValueFormat( ) );
      addColumn( "default", x++, "Customer", new TemplateBasedValueFormat( ) );
      addColumn( "default", x++, "ProjectTime[h]", durationFormat );
      if ( usePd ) {
         addColumn( "default", x++, "ProjectTime[Pd]", durationFormat );
      }
      addColumn( "default", x++, "WorkingTime[h]", durationFormat );
      if ( usePd ) {
         addColumn( "default", x++, "WorkingTime[Pd]", durationFormat );
      }
      addColumn( "default", x++, "MaxCapability[%]", new DoubleFormat( ) );
      addColumn( "default", x++, "EstCapability[%]", new DoubleFormat( ) );
      if ( usePd ) {
         addColumn( "default", x++, "FreeCapability[h]", durationFormat );
         addColumn( "default", x++, "FreeCapability[Pd]", durationFormat );
      }
      addColumn( "default", x++, "FreeCapability[%]", new DoubleFormat( ) );
   }

   @SuppressWarnings("unchecked")
   public boolean evaluate( Document parameters, ChartResult result ) {
      // Stored before anything else because format and createImage, called after this method, read
      // it again.
      this.parameters = parameters;
      // Read before addColumns so that the optional person-day columns are created only when
      // requested.
      if ( parameters != null && parameters.hasValue( "UsePdColumns" )
            && !parameters.getValue( "UsePdColumns" ).isNull( ) && parameters.booleanValue( "UsePdColumns" ) ) {
         usePd = true;
      }
      addColumns( );

      ChartInputDataFilter filter = new ChartInputDataFilter( application, new EmployeeCapacityChartFilter( application ),
            application.fullname( "./config/charts/EmployeeCapacityChart.xml" ) );
      // Only the "Job" collection of the filtered source data is used below.
      Map<String, CollectionDocument> data = filter.getSourceData( parameters, false );

      SpreadSheet sheet = spreadSheet;

      if ( parameters.hasValue( "RelevantProjectActivities" ) ) {
         relevantProjectActivities = parameters.collectionValue( "RelevantProjectActivities" );
      }

      // Without an explicit activity list every passive, design and active workflow state counts,
      // so only projects in other states are filtered out.
      if ( relevantProjectActivities == null || relevantProjectActivities.size( ) == 0 ) {
         relevantProjectActivities = new ValueListImpl( application );

         ProjectWorkflowConfig projectWorkflowConfig = application
               .getComponentOfType( ProjectWorkflowConfig.class );
         Collection passiveStates = projectWorkflowConfig.getPassiveStates( );
         Collection designedStates = projectWorkflowConfig.getDesignStates( );
         Collection activeStates = projectWorkflowConfig.getActiveStates( );

         for ( Iterator i = passiveStates.iterator( ); i.hasNext( ); ) {
            relevantProjectActivities.add( (Value) i.next( ) );
         }
         for ( Iterator i = designedStates.iterator( ); i.hasNext( ); ) {
            relevantProjectActivities.add( (Value) i.next( ) );
         }
         for ( Iterator i = activeStates.iterator( ); i.hasNext( ); ) {
            relevantProjectActivities.add( (Value) i.next( ) );
         }
      }

      CollectionDocument jobs = data.get( "Job" );
      // Groups the jobs by a "name|||key" string per employee; the TreeMap keeps the groups, and
      // so the employee blocks, sorted by that string.
      TreeMap sorted = sort( jobs );
      for ( Iterator<String> i = sorted.keySet( ).iterator( ); i.hasNext( ); ) {
         String employeeLinkString = i.next( );
         // The part after the separator is the employee key, e.g. "Alpha|||42" yields "42"; a
         // string without separator is used whole.
         int separatorIndex = employeeLinkString.indexOf( "|||" );
         String key = separatorIndex < 0 ? employeeLinkString : employeeLinkString.substring( separatorIndex + 3 );
         boolean useProjectProbability = false;
         if ( parameters.hasValue( "UseProjectProbability" ) ) {
            useProjectProbability = parameters.booleanValue( "UseProjectProbability" );
         }

         try {
            DocumentLink employeeLink = new DocumentLink( "Default", "Employee", new Value( key ) );
            // The employee is loaded without access control; any exception for one employee is
            // logged and the loop continues with the next, so one bad record does not stop the
            // chart.
            employeeLink.setAccessControl( false );
            evaluate( employeeLink, sorted, sheet, parameters.dateTimeValue( "Start" ),
                  parameters.dateTimeValue( "End" ), useProjectProbability );
         }
         catch ( Exception ex ) {
            application.log( ex );
         }
      }

      // Headers are generated only after all rows have been written.
      finish( sheet );

      return true;
   }

   /**
    * Writes one block for a single employee. It takes the available hours from planned working
    * times minus absences, and a contract-weighted maximum capacity. It then adds one row per job
    * with that job's share of the available hours, followed by a Total row. Employees that are
    * inaccessible, missing or inactive produce no rows.
    */
   protected void evaluate( DocumentLink employeeLink, TreeMap data, SpreadSheet sheet, DateTime begin, DateTime end,
         boolean useProjectProbability ) {
      Document employee = null;
      try {
         employee = application.getDocument( employeeLink );
      }
      catch ( AccessException e ) {
         // Employees the current user may not read are skipped silently, without logging.
         return;
      }
      catch ( DatastoreException e ) {
         application.handleException( e );
         return;
      }

      if ( employee == null ) return;

      if ( !employee.booleanValue( "Active" ) ) {
         return;
      }

      String employeeKey = null;
      try {
         // If the key cannot be found it stays null and is still concatenated into the lookup
         // string below.
         employeeKey = Links.getFirstKey( application, employeeLink );
      }
      catch ( DataNotFoundException ex ) {
         application.log( ex );
      }

      // Must reproduce exactly the "name|||key" format built in sort, otherwise data.get finds no
      // job collection for this employee.
      String employeeString = employee.getDisplayName( false ) + "|||" + employeeKey;

      // Each block starts below everything already on the sheet, so employees appear in the order
      // this method is called.
      int row = sheet.getMaxY( ) + 1;
      // The calendar is used only to convert hours into person-days; when it is null those cells
      // stay empty.
      Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
      Employee employeeUtil = new Employee( employee );
      DateTime realEnd = new DateTime( end );

      EmployeeDocument employeeDocument = new EmployeeDocument( employee );
      // Only suitable contracts are considered; the returned list maps dates to planned hours, and
      // their sum is the gross available time.
      DateList dates = employeeDocument.findPlannedWorkingTimes( projectile, begin.getTime( ), end.getTime( ),
            projectile.getComputationCache( ), de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE );
      double totalTime = CollectionUtils.sumDouble( dates.values( ) );

      double workingTimePt = 0.0;
      // Counts every date with positive planned hours as one person-day, e.g. 20 days of 8 h plus
      // 2 days of 0 h give 20.
      for ( Iterator it = dates.values( ).iterator( ); it.hasNext( ); ) {
         if ( ( (Number) it.next( ) ).doubleValue( ) > 0.0 ) {
            workingTimePt += 1.0;
         }
      }
      double totalTimePlanned = 0.0;

      // Reducing working time by absences
      Query query = new Query( );
      query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      query.setType( "WorkingTime" );
      query.setAccessControl( false );
      // The date range is half-open: entries on begin are included, entries on end are not.
      query.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
      query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
      query.add( Query.exp( "Date", "<", new Value( end ) ) );
      // Presence values that are not absences (present, overtime, special time) are excluded, so
      // only absence entries remain.
      query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString( ) ) ) );
      query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.OVERTIME.toString( ) ) ) );
      query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.SPECIAL_TIME.toString( ) ) ) );

      /**
       * Adding preliminary absence reasons as excluded presence values if they are not used for capacity computation
       */
      List preliminaryAbsences = WorkingTimeType.getAllPreliminary( true );
      // Preliminary absence types are excluded from the query unless the settings list them as
      // additional absences for capacity, in which case they stay and reduce the available time.
      List<WorkingTimeType> addPresences = projectile.getSettings( ).getAdditionalAbsencesForCapacity( );
      for ( Iterator iterator = preliminaryAbsences.iterator( ); iterator.hasNext( ); ) {
         WorkingTimeType type = (WorkingTimeType) iterator.next( );
         if ( addPresences != null && addPresences.contains( type ) ) continue;
         query.add( Query.exp( "Presence", "!=", new Value( type.toString( ) ) ) );
      }

      CollectionDocument absences = application.performQuery( query );
      SortedMap<DateTime, Document> projectsCache = new TreeMap<>( );
      for ( int absenceIndex = 0; absenceIndex < absences.getDocumentCount( ); absenceIndex++ ) {
         double duration = absences.getDocument( absenceIndex ).doubleValue( "Duration" );
         // E.g. 160 planned hours minus one 8-hour absence leaves 152 available hours.
         totalTime -= duration;
         if ( usePd ) {
            DateTime absenceDate = absences.getDocument( absenceIndex ).dateValue( "Date" );
            // Converts each absence into a day fraction by that day's planned time, e.g. 4 h on an
            // 8-hour day removes 0.5 person-days; days with zero planned time are skipped so there
            // is no division by zero.
            double pwt = employeeDocument.findPlannedWorkingTime( projectile, absenceDate.getTime( ),
                  projectile.getComputationCache( ), de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE,
                  projectsCache );
            if ( pwt != 0.0 ) {
               workingTimePt -= duration / pwt;
            }
         }
      }

      CollectionDocument allJobs = (CollectionDocument) data.get( employeeString );
      // Sorting before grouping keeps the jobs in descriptive order inside each project group.
      allJobs.sort( application.getDescriptiveSorting( ) );

      // The employee name shares its row with the first job; later job rows leave this column
      // empty, which createImage relies on.
      setFieldValue( "Employee", row, employee.getDisplayName( false ) );
      double estCapacity = 0.0;

      // Groups the jobs by project caption; the TreeMap orders the projects alphabetically, and
      // jobs whose project has no caption are grouped under "".
      TreeMap projectMap = new TreeMap( );
      for ( int jobIndex = 0; jobIndex < allJobs.getDocumentCount( ); jobIndex++ ) {
         Document job = allJobs.getDocument( jobIndex );
         DocumentLink project = job.documentLinkValue( "Project" );
         String projectName = application.getCaption( project );
         if ( projectName == null ) {
            projectName = "";
         }
         Vector jobsForProject = (Vector) projectMap.get( projectName );
         if ( jobsForProject == null ) {
            jobsForProject = new Vector( );
            projectMap.put( projectName, jobsForProject );
         }
         jobsForProject.addElement( job );
      }

      Collection projectCollection = projectMap.values( );
      boolean haveLineFeed = false;

      ComputationCache computationCache = ComputationCache.getInstance( application );
      TimeTrackingCache timeTrackingCache = new TimeTrackingCache( );

      // Defaults to full capacity; e.g. a stored value of 80 gives 0.8. It covers only the parts
      // of the chart period that no contract covers.
      double employeeCapacity = 1.0d;
      if ( !employee.getValue( "MaxCapability" ).isNull( ) ) {
         // capacity in percent values (%)
         employeeCapacity = employee.doubleValue( "MaxCapability" ) / 100d;
      }

      // find overlap with contracts (base for max capability)
      double maxEmployeeCapacity = 0.0;
      // Sum of the chart-period shares covered by contracts; the share still missing is filled
      // with the employee-level capacity below.
      double sumParts = 0.0;
      TimePeriod chartPeriod = new TimePeriod( begin, end );
      // The period length in milliseconds; it is the denominator of every contract share.
      double chartPeriodLength = chartPeriod.getEnd( ).getTime( ).getTime( )
            - chartPeriod.getStart( ).getTime( ).getTime( );
      // An empty collection is the fallback, so a failed contract lookup makes the loop below run
      // zero times.
      CollectionDocument contracts = new CollectionDocumentImpl( application );
      try {
         contracts = employeeUtil.getContracts( );
      }
      catch ( DatastoreException ex ) {
         application.log( ex );
      }
      for ( int contractIndex = 0; contractIndex < contracts.getDocumentCount( ); contractIndex++ ) {
         Document contract = contracts.getDocument( contractIndex );
         DateTime contractBegin = contract.dateValue( "ContractBegin" );
         DateTime contractEnd = application.now( );
         // An open-ended contract is treated as ending twenty years after the current time.
         if ( contract.getValue( "ContractEnd" ).isNull( ) ) {
            contractEnd.add( java.util.Calendar.YEAR, 20 );
         }
         else {
            contractEnd = contract.dateValue( "ContractEnd" );
            contractEnd.setMidnight( true );
         }
         TimePeriod contractPeriod = new TimePeriod( contractBegin, contractEnd );

         double maxCapabilityContract = 1.0d;
         if ( !contract.getValue( "MaxCapability" ).isNull( ) ) {
            // capacity in percent values (%)
            maxCapabilityContract = contract.doubleValue( "MaxCapability" ) / 100d;
         }
         double periodOverlap = Turnover.calculateOverlapPart( chartPeriod, contractPeriod );
         double contractPeriodLength = contractPeriod.getEnd( ).getTime( ).getTime( )
               - contractPeriod.getStart( ).getTime( ).getTime( );
         // E.g. a 60-day contract, a 30-day chart period and an overlap part of 0.25 give 60 / 30
         // × 0.25 = 0.5.
         double part = contractPeriodLength / chartPeriodLength * periodOverlap;
         if ( part > 1.0 ) {
            part = 1.0; // take care for multiple overlaps
         }
         maxEmployeeCapacity += maxCapabilityContract * part;
         // track the covered share to handle days without a contract
         sumParts += part;
      }
      // E.g. a contract at 80 % covering half the period adds 0.4, and the uncovered half at an
      // employee level of 100 % adds 0.5, giving 0.9.
      if ( sumParts < 1.0 ) {
         maxEmployeeCapacity += employeeCapacity * ( 1.0 - sumParts );
      }

      // Projects are visited in caption order, and within each project the jobs keep their sorted
      // order; each job that is not filtered out gets its own row.
      for ( Iterator projectIt = projectCollection.iterator( ); projectIt.hasNext( ); ) {
         Vector jobsForProject = (Vector) projectIt.next( );
         for ( int jobIndex = 0; jobIndex < jobsForProject.size( ); jobIndex++ ) {
            Document job = (Document) jobsForProject.elementAt( jobIndex );
            Job jobEntity = new JobDocument( job );
            Document project = null;

            // A job without a project is still listed, without project, top project or customer
            // values and with 100 % probability.
            if ( !job.getValue( "Project" ).isNull( ) ) {
               try {
                  DocumentLink projectLink = job.documentLinkValue( "Project" );
                  projectLink.setAccessControl( false );
                  project = application.getDocument( projectLink );
                  // The continue skips the job completely: no row is written and its hours are not
                  // added to the planned total.
                  if ( project != null && project.getValue( "Active" ) != null
                        && !project.getValue( "Active" ).isNull( ) && relevantProjectActivities != null
                        && relevantProjectActivities.size( ) != 0
                        && !relevantProjectActivities.contains( project.getValue( "Active" ) ) ) continue;
                  // The caption is written first and is replaced by the project's display name
                  // below once the project has been loaded.
                  setFieldValue( "Project", row, application.getCaption( projectLink, false ) );
               }
               catch ( AccessException e ) {
                  // fall through and still list this job
               }
               catch ( DatastoreException e ) {
                  application.handleException( e );
               }
            }
            if ( project != null ) {
               Document topProject = null;
               if ( useTopProject && project != null ) {
                  // Follows ParentProject links until none is left, so topProject ends as the root
                  // of the chain; if any load fails it is reset and the project itself is shown
                  // instead.
                  DocumentLink topProjectLink = project.documentLinkValue( "ParentProject" );
                  while ( topProjectLink != null ) {
                     topProjectLink.setAccessControl( false );
                     try {
                        topProject = application.getDocument( topProjectLink );
                        topProjectLink = topProject.documentLinkValue( "ParentProject" );
                     }
                     catch ( Exception ex ) {
                        application.handleException( ex );
                        topProject = null;
                        break;
                     }
                  }
               }
               setFieldValue( "Project", row, project.getDisplayName( false ) );
               if ( topProject != null ) {
                  setFieldValue( "TopProject", row, topProject.getDisplayName( false ) );
               }
               else {
                  setFieldValue( "TopProject", row, project.getDisplayName( false ) );
               }
            }
            setFieldValue( "Job", row, job.getDisplayName( false ) );

            // Estimates the job's remaining hours between begin and the end date; the caches are
            // shared by all jobs of this employee, and each result is added to the employee total.
            double totalJobTime = JobUtils.calculateEstimatedRemainingTime( jobEntity, projectile,
                  begin.getTime( ), realEnd.getTime( ), computationCache, timeTrackingCache, false, false, false,
                  false );
            totalTimePlanned += totalJobTime;

            // A probability in percent; it stays 100 unless the project carries a "Probability"
            // value.
            double probability = 100.0;
            if ( project != null ) {
               probability = 100.0;
               if ( project.hasValue( "Probability" ) ) {
                  probability = project.doubleValue( "Probability" );
               }
            }

            // E.g. a 40-hour job against 160 available hours is 25 %; with a maximum capacity of
            // 0.5 it becomes 50 %.
            double capacity = totalTime == 0.0 ? 0.0 : ( totalJobTime / totalTime * 100.0 );
            // consider maximum capacity of employee
            capacity /= maxEmployeeCapacity;
            setFieldValue( "MaxCapability[%]", row, capacity );
            // E.g. 50 % at a project probability of 60 % gives 30 %.
            setFieldValue( "EstCapability[%]", row, capacity * probability / 100.0 );

            Cell cell = new Cell( totalJobTime );
            cell.setProperty( "ALIGN", "RIGHT" );
            setFieldValue( "ProjectTime[h]", row, cell );
            // E.g. 40 hours on a calendar with 8 working hours per day give 5 person-days.
            if ( usePd && calendar != null && totalTime != 0.0 && calendar.getWorkingHoursDay( ) != 0.0 ) {
               setFieldValue( "ProjectTime[Pd]", row, totalJobTime / calendar.getWorkingHoursDay( ) );
            }
            if ( project != null && !project.getValue( "Customer" ).isNull( ) ) {
               setFieldValue( "Customer", row, application.getCaption( project.documentLinkValue( "Customer" ), false ) );
            }
            // The sum of the probability-weighted job shares, shown as the EstCapability of the
            // Total row.
            estCapacity += capacity * probability / 100.0;

            row++;
            // Marks that at least one job row was written, so the Total row does not need an extra
            // step down.
            haveLineFeed = true;
         }
      }

      // With no job rows the Total row moves below the row holding the employee name, so the name
      // is not overwritten.
      if ( !haveLineFeed ) {
         row++;
      }

      // E.g. 120 planned hours against 160 available hours give 75 %; divided by a maximum
      // capacity of 1.0 this leaves 25 % free.
      double totalCapacity = ( totalTime == 0.0 ) ? 0.0 : ( totalTimePlanned / totalTime ) * 100.0;
      // consider maximum capacity of employee
      totalCapacity /= maxEmployeeCapacity;

      // No available time forces the total to 0 and, below, the free share to 0 as well.
      if ( totalTime == 0.0 ) {
         totalCapacity = 0.0;
      }

      setFieldValue( "MaxCapability[%]", row, totalCapacity );
      setFieldValue( "EstCapability[%]", row, estCapacity );
      if ( totalTime == 0.0 ) {
         setFieldValue( "FreeCapability[%]", row, 0d );
      }
      else {
         setFieldValue( "FreeCapability[%]", row, 100 - totalCapacity );
      }
      setFieldValue( "WorkingTime[h]", row, totalTime );
      Cell cell = new Cell( totalTime );
      cell.setProperty( "ALIGN", "RIGHT" );
      // The right-aligned cell replaces the plain number written just before.
      setFieldValue( "WorkingTime[h]", row, cell );
      cell = new Cell( totalTimePlanned );
      cell.setProperty( "ALIGN", "RIGHT" );
      setFieldValue( "ProjectTime[h]", row, cell );
      // The "Total" caption in the Employee column is what createImage uses to find the data rows.
      setFieldValue( "Employee", row, application.getCaption( "Chart", "Total" ) );

      if ( usePd ) {
         if ( calendar != null && totalTime != 0.0 && calendar.getWorkingHoursDay( ) != 0.0 ) {
            setFieldValue( "ProjectTime[Pd]", row, totalTimePlanned / calendar.getWorkingHoursDay( ) );
         }
         setFieldValue( "WorkingTime[Pd]", row, workingTimePt );
         // E.g. 25 % free out of 160 hours gives 40 free hours.
         setFieldValue( "FreeCapability[h]", row, ( 100D - totalCapacity ) * totalTime / 100D );
         // Converts free hours to person-days with a fixed 8 hours per day, not with the
         // calendar's working hours; 40 hours give 5.
         setFieldValue( "FreeCapability[Pd]", row, ( ( 100D - totalCapacity ) * totalTime / 100D ) / 8 );
      }
   }

   /**
    * Loads every job without access control and groups it in a TreeMap keyed by "display
    * name|||employee key" of its linked employee. The key part keeps two employees with the same
    * name apart. Jobs that cannot be loaded are dropped.
    */
   protected TreeMap sort( CollectionDocument jobs ) {
      String employee;
      TreeMap sorted = new TreeMap( );
      for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount( ); jobIndex++ ) {
         DocumentLink jobLink = jobs.getDocumentLink( jobIndex );
         jobLink.setAccessControl( false ); // load jobs regardless of access rights
         Document job = null, employeeDoc = null;
         try {
            job = application.getDocument( jobLink );
            // Reset for each job, so a job whose employee cannot be followed is grouped under "".
            employee = "";
         }
         catch ( AccessException e ) {
            continue;
         }
         catch ( DatastoreException e ) {
            application.handleException( e );
            continue;
         }
         try {
            employeeDoc = job.followLink( "Employee", false );
            if ( employeeDoc != null ) {
               String empName = employeeDoc.getDisplayName( false );
               String empKey = employeeDoc.stringValue( "Employee" );
               employee = empName + "|||" + empKey; // we need unique employee names!
            }
         }
         catch ( DatastoreException ex ) {
            application.log( ex );
         }
         catch ( AccessException ex ) {
         }
         // The first job of an employee creates that employee's collection; later jobs are
         // appended to it in source order.
         CollectionDocument employeeJob = (CollectionDocument) sorted.get( employee );
         if ( employeeJob == null ) {
            employeeJob = new CollectionDocumentImpl( application, "" );
            sorted.put( employee, employeeJob );
         }
         employeeJob.addDocument( job );
      } // for
      return sorted;
   }

   /**
    * Only generates the column headers, after all rows exist; the sheet argument is not used.
    */
   public void finish( SpreadSheet sheet ) {
      generateColumnHeaders( );
   }

   /**
    * Writes a bold title, the "default" worksheet and the parameter summary, and adds an image
    * only when the WithImage parameter is true.
    */
   public void format( DocumentWriter output ) {
      Text title = new Text( getTitle( ) );
      title.setBold( true );
      output.add( title );
      output.add( new DocumentWriter.Space( ) );

      ChartUtils.addWorksheet( this, output, "", "default" );
      ChartUtils.addDefaultParameterInfo( this, output );
      if ( parameters.hasValue( "WithImage" ) && parameters.booleanValue( "WithImage" ) ) {
         // The image file is written by createImage before the Image element referring to it is
         // added.
         String filename = ChartUtils.getDefaultImageFileName( application, chartParameters );
         setImage( createImage( filename ) );
         output.add( new Image( filename ) );
      }
   }

   /**
    * Draws the Free, Max and Est capacity values of every Total row as three series, labelled by
    * the employee names found in the Employee column. Returns the written file, or null after
    * showing the error if drawing fails.
    */
   public File createImage( String filename ) {
      int width = parameters.intValue( "Width" );
      // Height defaults to 600 unless a non-null Height parameter is given; Width has no default.
      int height = 600;
      if ( parameters.hasValue( "Height" ) && !parameters.getValue( "Height" ).isNull( ) ) {
         height = parameters.intValue( "Height" );
      }

      int chartType = 2;
      if ( parameters.hasValue( "ChartType" ) && !parameters.getValue( "ChartType" ).isNull( ) ) {
         // The ChartType parameter is read as text and converted to an int, which draw receives as
         // a byte.
         chartType = new Value( parameters.stringValue( "ChartType" ) ).intValue( );
      }

      SpreadSheet sheet = spreadSheet;
      sheet.selectWorksheet( "default" );

      int rows = sheet.getMaxY( );
      Vector<Integer> titleLines = new Vector<Integer>( );
      Vector<Integer> dataLines = new Vector<Integer>( );

      // Indexes are looked up by name because the optional columns shift positions; a missing
      // column gives -1.
      int employeeID = getColumn( "Employee" ) == null ? -1 : getColumn( "Employee" ).index;
      int freeID = getColumn( "FreeCapability[%]" ) == null ? -1 : getColumn( "FreeCapability[%]" ).index;
      int estID = getColumn( "EstCapability[%]" ) == null ? -1 : getColumn( "EstCapability[%]" ).index;
      int maxID = getColumn( "MaxCapability[%]" ) == null ? -1 : getColumn( "MaxCapability[%]" ).index;
      // Rows with an empty Employee cell are job rows after the first and are ignored. "Total"
      // rows carry the values, and any other name is an employee title; titles and totals pair up
      // by order.
      for ( int i = 1; i <= rows; i++ ) {
         Cell cell = sheet.get( employeeID, i );
         if ( cell == null || cell.getString( ) == null || cell.getString( ).equals( "" ) ) {
            continue;
         }
         else if ( cell.getString( ).equals( application.getCaption( "Chart", "Total" ) ) ) {
            dataLines.addElement( new Integer( i ) );
         }
         else {
            titleLines.addElement( new Integer( i ) );
         }
      }

      Selection title = new Selection( );
      Selection freeCapacity = null;
      Selection maxCapacity = null;
      Selection estCapacity = null;

      if ( titleLines.size( ) != 0 ) {
         // The title selection starts at the first employee row and is extended with the others,
         // in sheet order.
         title = new Selection( new Address( employeeID, titleLines.elementAt( 0 ).intValue( ), false ) );
      }
      for ( int i = 1; i < titleLines.size( ); i++ ) {
         title.addPosition( new Address( employeeID, titleLines.elementAt( i ), false ) );
      }

      if ( dataLines.size( ) != 0 ) {
         // The three series are built from the same Total rows, one selection per capacity column.
         freeCapacity = new Selection(
               new Address( freeID, dataLines.elementAt( 0 ).intValue( ), false ) );
         maxCapacity = new Selection( new Address( maxID, dataLines.elementAt( 0 ).intValue( ), false ) );
         estCapacity = new Selection( new Address( estID, dataLines.elementAt( 0 ).intValue( ), false ) );
      }
      for ( int i = 1; i < dataLines.size( ); i++ ) {
         freeCapacity.addPosition( new Address( freeID, dataLines.elementAt( i ), false ) );
         maxCapacity.addPosition( new Address( maxID, dataLines.elementAt( i ), false ) );
         estCapacity.addPosition( new Address( estID, dataLines.elementAt( i ), false ) );
      }

      GraphicChart chart = new GraphicChart( sheet, title );

      chart.addSeries( application, freeCapacity,
            application.getCaption( "Chart", "FreeCapability[%]" ) );
      chart.addSeries( application, maxCapacity,
            application.getCaption( "Chart", "MaxCapability[%]" ) );
      chart.addSeries( application, estCapacity,
            application.getCaption( "Chart", "EstCapability[%]" ) );

      try {
         File file = new File( filename );
         // The captions label the horizontal axis with "Employee" and the vertical axis with "%".
         chart.draw( getTitle( ),
               application.getCaption( "Chart", "Employee" ), "%", width, height, (byte) chartType, true, file, (byte) 0 );
         return file;
      }
      catch ( Exception ex ) {
         application.show( ex );
      }
      return null;
   }

   @Override
   public void registerChart( ) {
      // The same class is registered under two chart names, both handled by the
      // "PerformCapacityChart" action.
      ChartRegistry.registerChart( "CapacityChart", "PerformCapacityChart", this.getClass( ) );
      ChartRegistry.registerChart( "EmployeeChart", "PerformCapacityChart", this.getClass( ) );
   }
}
