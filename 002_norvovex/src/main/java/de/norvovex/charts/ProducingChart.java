/*
 * Plans each employee's open jobs day by day into their free working hours and draws the result as
 * a bar image. evaluate loads the filtered jobs, drops those of closed projects, and groups them
 * by employee, then project priority, then job priority. addToSheet then walks the date range for
 * one employee and writes absences, holidays and booked job hours into that employee's worksheet
 * as label and hours column pairs, registering each label in colors. format calls createImage,
 * which reads the same spreadsheet back, draws one image line per worksheet row, colors each day
 * by its label's index in colors, and adds the legend. evaluate must run before format, because
 * parameters, colors and the sheet are filled there.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class ProducingChart extends AbstractProjectileChart
                                            implements ImageOnlyChart {


  /**
   * Parameters of the last evaluate call; format and createImage read Width, LineHeight and the
   * image file name from them.
   */
  Document parameters;

  /**
   * Distinct legend labels in first-seen order; a label's index here is the NiceColors index used
   * for both its bars and its legend swatch. Cleared at the start of each evaluate.
   */
  protected Vector colors;

  /**
   * Possible values of colorCode, taken from the ProducingChart_Color customization; they choose
   * what getColorName groups bars by: the job, its project, or its top-level project.
   */
  public static final int COLOR_JOB = 0;

  public static final int COLOR_PROJECT = 1;

  public static final int COLOR_TOPPROJECT = 2;

  /**
   * Defaults to COLOR_JOB; any value other than the three constants also falls back to the job's
   * display name in getColorName.
   */
  protected int colorCode = 0;

  /**
   * Memo from a project link to its top-level ancestor link, filled by getTopProject and replaced
   * by an empty table in each evaluate.
   */
  protected  Hashtable topProjects;

  /**
   * Maps a legend label to a caption key that drawLegend shows after it; emptied in each evaluate.
   */
  protected  Hashtable notes;

  /**
   * When true, drawLegend appends two explanation lines and createImage reserves four extra text
   * lines for them.
   */
  boolean addExplanationsToLegend = false;

  /** Job entity cache.
   *   String (jobId) -> Job
   */
  private Map jobEntityCache = new HashMap();

  /**
   * Leaves colors unset and colorCode at COLOR_JOB; only the application constructors create
   * colors and read the customization.
   */
  public ProducingChart() {

  }

  /**
   * Reads the color grouping from the Projectile customization when it has ProducingChart_Color;
   * otherwise bars are grouped by job.
   */
  public ProducingChart( Application application ) {
    super( application, "ProducingChart" );
    colors = new Vector();
    Document config = projectile.getCustomization( "Projectile" );
    if( config != null && config.hasValue( "ProducingChart_Color" ) ) {
      colorCode = config.intValue( "ProducingChart_Color" );
    }
  }

  protected ProducingChart( Application application, String name ) {
    super( application, name );
    colors = new Vector();
    Document config = projectile.getCustomization( "Projectile" );
    if( config != null && config.hasValue( "ProducingChart_Color" ) ) {
      colorCode = config.intValue( "ProducingChart_Color" );
    }
  }

  /**
   * Fills the spreadsheet for the given parameters and always returns true; load errors for single
   * jobs are logged, and employees that cannot be processed are reported in the message worksheet
   * instead of failing the run.
   */
  @Override
  public boolean evaluate( Document parameters, ChartResult result ) {

    // Per-run state is reset so that a second evaluate on the same instance starts with an empty
    // legend and empty memo tables; jobEntityCache is not reset here.
    this.parameters = parameters;
    colors.removeAllElements();
    topProjects = new Hashtable();
    notes = new Hashtable();


    ComputationCache computationCache = ComputationCache.getInstance( application );

    // The filter reads ProducingChart.xml and returns the input collections keyed by document
    // type, such as Job and Project.
    ChartInputDataFilter filter = new ChartInputDataFilter( this.application,
        new ProducingChartFilter( this.application ),
        this.application.fullname( "./config/charts/ProducingChart.xml" ) );
    Map<String, CollectionDocument> data = filter.getSourceData( parameters );

    // Create Spread Sheet
    SpreadSheet s = spreadSheet;
    // createImage parses Start and End back from cells (0,0) and (1,0) of the default worksheet,
    // so these two cells must keep them.
    s.set( 0, 0, new Cell( parameters.stringValue( "Start" ) ) );
    s.set( 1, 0, new Cell( parameters.stringValue( "End" ) ) );

    // Get Start and End Date
    DateTime begin = parameters.dateValue( "Start" );
    DateTime end = parameters.dateValue( "End" );
    // createImage applies the same setMidnight(true) to its own parse of End, so both use the same
    // end of range.
    end.setMidnight( true );

    // Jobs without a project are kept only when the input has no Project collection; if a Project
    // collection is present, checkJob drops them.
    boolean projectsOnly = true;

    if( data.get( "Project" ) == null ) {
      projectsOnly = false;
    }
    CollectionDocument jobs = data.get( "Job" );
    // Without a Job collection from the filter, every Job document the query returns is
    // considered.
    if( jobs == null ) {
      Query q = new Query();
      q.setDocumentType( "Job" );
      jobs = application.performQuery( q );
    }

    //                    EmployeeLink    ProjectPriority  JobPriority  Job
    Hashtable sortedList = new Hashtable();

    //Get Jobs from Query
    for( int i = 0; i < jobs.getDocumentCount(); i++) {
      DocumentLink jobLink = jobs.getDocumentLink( i );
      Document job = null;
      try {
        job = application.getDocument( jobLink );
        // If getDocument throws, job stays null and nothing is added; if checkJob throws after the
        // load, the exception is logged and the loaded job is still grouped below.
        if( !checkJob( job, projectsOnly ) ) {
          continue;
        }
      } catch(AccessException ex) {
        application.log(ex);
      } catch(DataNotFoundException ex) {
        application.log(ex);
      }

      if( job != null ) {
        evaluate( job, sortedList );
      }
    }

    // Get Units from input data
    ValueList inputData = parameters.collectionValue( "Inputdata" );
    ValueList units = null;
    // units stays null when no Unit link is among the input data, and addToSheet then keeps
    // employees of every unit.
    if( inputData != null ) {
      for( int i = 0; i < inputData.size(); i++ ) {
        Value value = inputData.get( i );
        // 8: document link value
        if( value.getType() == 8
         && value.documentLinkValue().getType().equals( "Unit" ) ) {
          if( units == null ) {
            units = new ValueListImpl( application );
          }
          units.add( value );
        }
      }
    }

    // create entries in sheet
    Enumeration employees = sortedList.keys();
    // Hashtable order is unspecified, so worksheets are created in any order; createImage sorts
    // them by name before drawing.
    while( employees.hasMoreElements() ) {
      DocumentLink employeeLink = (DocumentLink)employees.nextElement();
      // A non-null return is the link addToSheet could not process; it becomes one line in the
      // message worksheet.
      DocumentLink failed = addToSheet(
          employeeLink, (Hashtable)sortedList.get( employeeLink ), s, begin, end, units, computationCache );
      if( failed != null ) {
        failed( employeeLink, failed, s);
      }
    }

    // Runs last so it can see whether any failure lines were written.
    messages( s );
    return true;
  }

  /*
   * check, if the given job is correct to add it into the graphic
   *
   * @param job The job, which hast to be checked
   * @param projectsOnly If true, the job will only added, if it has a project
   *
   * @return If the job is correct
   *
   * @throws DataNotFoundException
   * @throws AccessException
   */
  protected boolean checkJob( Document job, boolean projectsOnly )
      throws DataNotFoundException, AccessException {
    // A job counts only if it exists and, when it has a project, that project has an Active value
    // outside the workflow's closed states; a job without a project passes exactly when
    // projectsOnly is false.
    if( job == null ) {
      return false;
    } else /* Job exists */ {
      // Check if the job has a project and it is not deleted
      Value projectValue = job.getValue( "Project" );
      if( projectValue != null && !projectValue.isNull() ) {
        // Job has project

        DocumentLink projectLink = projectValue.documentLinkValue();
        projectLink.setAccessControl( false );
        Document project = this.application.getDocument( projectLink );

        // Check, if project exists and isn't closed
        Value activeValue = project.getValue( "Active" );
        if( activeValue == null || activeValue.isNull() ) {
          // Project does not exist
          return false;
        } else /* Project exists */ {
          // Check, if the state of the project is a closed state
          ProjectWorkflowConfig projectWorkflowConfig =
            this.application.getComponentOfType( ProjectWorkflowConfig.class );
          Collection closedStates = projectWorkflowConfig.getClosedStates();
          // The lookup compares the Value object itself against the closed-state collection, so it
          // depends on Value equality with those entries.
          if( !closedStates.contains( activeValue ) ) {
            // Project is not closed until now
            return true;
          } else {
            // Project was closed
            return false;
          }
        }

      } else /* Job has no project */ {
        if( projectsOnly ) {
          // Job without project is not allowed
          return false;
        } else {
          // Job without project is allowed
          return true;
        }
      }
    }
  }

  /**
   * Writes the header caption into row 0 of the message worksheet only when getMaxY is above 0,
   * which happens once failed has added lines; failed always writes from row getMaxY + 1, so row 0
   * stays free for this header.
   */
  protected void messages( SpreadSheet sheet ) {
    sheet.selectWorksheet( "message" );
    int i = sheet.getMaxY();
    if( i == 0 ) {
      return;
    }
    sheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Messages" ) ) );
  }

  protected void failed( DocumentLink employee, DocumentLink failed, SpreadSheet sheet ) {
    sheet.selectWorksheet( "message" );
    int i = sheet.getMaxY();
    // Appends below the last used row: if lines go up to row 2, the next failure goes to row 3.
    i++;
    sheet.set( 0, i, new Cell(
        application.getCaption( employee, false ) +
        " " + application.getCaption( "Chart", "FailedToContinueAt" ) +
        " " + application.getCaption( failed, false ) ));
  }


  /**
   * Linear lookup of a label's index that appends unknown labels. For example, with colors
   * [Holiday, Job A], getColor("Job B") appends it and returns 2, and a later call with the same
   * label returns 2 again. The order of calls while filling the sheet therefore sets the legend
   * order.
   */
  protected int getColor( String name ) {
    for( int i = 0; i < colors.size(); i++ ) {
      if( ( (String)colors.elementAt( i ) ).equals( name ) ) {
        return i;
      }

    }
    colors.addElement( name );
    return colors.size() - 1;
  }


  /**
   * Closed jobs are dropped. Other jobs go into sortedList as employee, then project priority,
   * then job priority, then a collection of jobs. A missing job priority becomes Priority:3, and a
   * job without a loadable project uses the key "null", which getNextJobs checks after all real
   * project priorities.
   */
  protected void evaluate( Document job, Hashtable sortedList ) {
    if( !( job.getValue( "Closed" ) == null || job.getValue( "Closed" ).isNull() ) ) {
      return;
    }
    DocumentLink employee = job.documentLinkValue( "Employee" );
    String priority = job.stringValue( "Priority" );
    if( priority == null || priority.trim().equals( "" ) ) {
      priority = "Priority:3";
    }
    String projectPriority = "null";
    Value temp = job.getValue( "Project" );
    Document project = null;
    if( temp != null && !temp.isNull() ) {
      DocumentLink projectLink = temp.documentLinkValue();
      projectLink.setAccessControl( false );
      try {
        project = application.getDocument( projectLink );
      } catch( AccessException ex ) {
        application.log( ex );
      } catch( DataNotFoundException ex ) {
        application.log( ex );
      }
    }
    if(  project != null ) {
      // A project without a Priority falls back to Priority:3, so it ranks with projects of that
      // priority and not with project-less jobs.
      projectPriority = project.stringValue( "Priority" );
      if( projectPriority == null || projectPriority.trim().equals( "" ) ) {
        projectPriority = "Priority:3";
      }
    }
    // Now put the job into the great hash
    Hashtable employeeProjectPriority = (Hashtable)sortedList.get( new DocumentLink( employee ) );
    if( employeeProjectPriority == null ) {
      employeeProjectPriority = new Hashtable();
      sortedList.put( new DocumentLink( employee ), employeeProjectPriority );
    }
    Hashtable projectJobPriority = (Hashtable)employeeProjectPriority.get( projectPriority );
    if( projectJobPriority == null ) {
      projectJobPriority = new Hashtable();
      employeeProjectPriority.put( projectPriority, projectJobPriority );
    }
    CollectionDocument allJobs = (CollectionDocument)projectJobPriority.get( priority );
    if( allJobs == null ) {
      allJobs = new CollectionDocumentImpl( application, "" );
      projectJobPriority.put( priority, allJobs );
    }
    allJobs.addDocument( job );
  }

  /**
   * Result of getNextDay: the next date found and whether it is also the latest date among the
   * candidates.
   */
  class Helper {
    public boolean lastDay;

    public DateTime date;

    public Helper( boolean lastDay, DateTime date ) {
      this.date = date;
      this.lastDay = lastDay;
    }
  }

  /**
   * add's all data for an employee to the spreadsheet
   */
  protected DocumentLink addToSheet(
    DocumentLink employeeLink, Hashtable projectPriority, SpreadSheet sheet, DateTime begin, DateTime end,
    ValueList units, ComputationCache computationCache ) {
    // Returns the employee link when the employee cannot be loaded, so that the caller reports it;
    // null means the employee was processed or filtered out.
    Document employee = null;
    employeeLink.setAccessControl( false );
    try {
      employee = application.getDocument( employeeLink );
    } catch( AccessException ex ) {
      application.log( ex );
      return employeeLink;
    } catch( DataNotFoundException ex ) {
      application.log( ex );
      return employeeLink;
    }
    employeeLink.setAccessControl( true );
    if( employee == null ) {
      return null;
    }

    // filter inactive employees
    if( ! employee.booleanValue( "Active" ) ) {
      // Occupation of inactive employees is only shown if configured
      Document config = projectile.getCustomization( "Projectile" );
      if( config == null || ! config.hasValue( "ShowInactiveEmployeesInCapacityCharts" ) ||
          ! config.booleanValue( "ShowInactiveEmployeesInCapacityCharts" ) ) {
        return null;
      }
    }

    // filter for unit
    if( units != null ) {
      // An employee passes when at least one of its Unit entries is among the selected units; an
      // employee without a Unit value is dropped whenever units is set.
      if( employee.collectionValue( "Unit" ) == null
       || ! employee.collectionValue( "Unit" ).containsAny( units ) ) {
        return null;
      }
    }

    // Each employee gets its own worksheet named by its caption; createImage later uses these
    // names as the line labels.
    sheet.selectWorksheet( application.getCaption( employeeLink, false ) );
    String filiale = employee.stringValue( "Filiale" );
    Calendar calendar = projectile.getCalendar( filiale );
    double hoursDay = calendar.getWorkingHoursDay();
    // Daily capacity scales with MaxCapability as a percentage: 8 working hours and MaxCapability
    // 50 give 4 hours a day.
    hoursDay *= employee.doubleValue( "MaxCapability" ) / 100;
    double daysWeek = calendar.getWorkingDaysWeek();
    Query q = new Query();
    q.setDocumentType( "WorkingTime" );
    // All of the employee's WorkingTime entries in the range are fetched once and then split per
    // day with getAllEntries.
    q.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
    q.add( Query.exp( "Date", ">=", new Value(begin) ) );
    q.add( Query.exp( "Date", "<=", new Value(end) ) );

    // Exclude preliminary presences, unless they are configured
    // as additional absences for capacity
    List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
    List<WorkingTimeType> addPresences = projectile.getSettings().getAdditionalAbsencesForCapacity();
    // Each preliminary type gets its own != condition unless it is listed as an additional absence
    // for capacity; entries of listed types stay in and reduce free time like absences.
    Iterator iterator = preliminaryAbsences.iterator();
    WorkingTimeType type;
    while( iterator.hasNext() ) {
      type = (WorkingTimeType) iterator.next();
      if( addPresences != null && addPresences.contains( type ) ) {
        continue;
      }
      q.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
    }

    CollectionDocument allTimes = application.performQuery( q );
    // Planning state carried across days: the current bucket of jobs, the job being booked and its
    // remaining hours. A job longer than one day's free time therefore continues on the next
    // working day.
    DateTime actual = null;
    int day = 0;
    Document actualJob = null;
    // extrahiert aus actual job
    Job jobEntity = null;
    // noch zu erledigende Zeit des aktuellen Jobs
    double remainingTime = 0;
    CollectionDocument actualJobs = null;
    // wird als fehlgeschlagener Eintrag an den Aufrufer zurückgegeben
    DocumentLink stopped = null;
    // Alle Jobs sind geplant, keine weitere Planung nötig
    boolean allPlanned = false;

    // Cache for employee contracts; saves database queries
    EmployeeContractCache contractsCache =
      EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );

    // Cache for projects
    SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();

    // The first pass handles begin and each later pass moves on one day; day is the zero-based
    // index, so a day's labels sit in column 2*day and its hours in column 2*day + 1. Passes run
    // until actual is no longer before end.
    do {
      if( actual != null ) {
        // 5: day of month
        actual.add( java.util.Calendar.DAY_OF_MONTH, 1 );
        day++;
      } else { // mache dies, um eine Kopie zu bekommen
        actual = new DateTime( begin );
      }

      // Entries are matched by exact equality of their Date with actual.
      CollectionDocument actualDay = getAllEntries( actual, allTimes, "Date" );
      // schreibe Abwesenheit, falls sie gefunden wird
      // 7: day of week
      int dayOfWeek = actual.get( java.util.Calendar.DAY_OF_WEEK );
      // row counts the lines used on this day; different days reuse the same row indexes, and
      // getMaxY then gives the highest row any day needed.
      int row = 0;
      double dayTime = 0;
      for( int i = 0; i < actualDay.getDocumentCount(); i++ ) {
        Document work = actualDay.getDocument( i );
        String presence = work.stringValue( "Presence" );
        // Only non-presence entries are written; their caption is both the cell text and the
        // legend label, and their Duration counts against the day's capacity.
        if( ! ( presence.equals( WorkingTimeType.PRESENT.toString() )
                || presence.equals( WorkingTimeType.PRESENT_PLANNED.toString() ) ) ) {
          presence = application.getCaption( "Chart", presence );
          getColor( presence );
          sheet.set( 2 * day, row, new Cell( presence ) );
          double workTime = work.doubleValue( "Duration" );
          sheet.set( 2 * day + 1, row, new Cell( workTime ) );
          dayTime += workTime;
          row++;
        }
      }
      // prüfe ob halbtags feiertag oder ganzer feiertag
      byte holidayType = projectile.isHoliday( calendar.getFiliale(), employee, new PureDate( actual ), contractsCache, projectsCache );
      // holidayType 2 is a full holiday costing hoursDay, any other non-zero value is a half
      // holiday costing hoursDay / 2; both are written even on days skipped below.
      if( holidayType != 0 ) {
        if( holidayType == 2 ) {
          getColor( application.getCaption( "Chart", "Holiday" ) );
          sheet.set( 2 * day, row, new Cell( application.getCaption( "Chart", "Holiday" ) ) );
          sheet.set( 2 * day + 1, row, new Cell( hoursDay ) );
          dayTime += hoursDay;
        } else {
          getColor( application.getCaption( "Chart", "Half Holiday" ) );
          sheet.set( 2 * day, row, new Cell( application.getCaption( "Chart", "Half Holiday" ) ) );
          sheet.set( 2 * day + 1, row, new Cell( hoursDay / 2 ) );
          dayTime += hoursDay / 2;
        }
        row++;
      }

      // Day-of-week values run from Sunday 1 to Saturday 7, so dayOfWeek % 7 below 2 means
      // Saturday or Sunday. The second test skips later weekdays: with daysWeek 3, Friday (6)
      // exceeds 5 and is skipped. Inside a do-while, continue goes to the loop condition, so
      // skipped days still advance.
      if( ( dayOfWeek % 7 ) < 2 || ( (dayOfWeek % 7) > daysWeek + 2 ) ) {
        continue;
      }
      // Once no bucket is left, the remaining days still get absence and holiday cells but no job
      // hours.
      if( stopped != null || allPlanned ) {
        continue;
      }
      // Free time is capacity minus the absences and holidays already written; a day that is
      // already full or overbooked books nothing.
      double timeLeft = hoursDay - dayTime;
      while( timeLeft > 0 ) {
        // actualJobs is the live collection held in projectPriority; removing finished jobs from
        // it empties that bucket, so the next getNextJobs call moves on to the next priority.
        if( actualJobs == null ) {
          // get the next date for the next Jobs
          actualJobs = getNextJobs( projectPriority );
          if( actualJobs == null ) {
            allPlanned = true;
            break;
          }
        }
        if( actualJob == null ) { // get next Job
          // The job with the earliest EndDatePlanning in the bucket goes first; among several jobs
          // with that date, the first one found is taken.
          DateTime jobTime = null;
          Helper temp = getNextDay( jobTime, actualJobs, "EndDatePlanning" );
          jobTime = temp.date;

          CollectionDocument nextJobs = getAllEntries( jobTime, actualJobs, "EndDatePlanning" );
          actualJob = nextJobs.getDocument( 0 );
          jobEntity = getJobEntity( actualJob );

          // Consider already tracked time
          double plannedTime = jobEntity.getEstimatedTime();
          double actualTime  = jobEntity.findTrackedTime();
          // Remaining hours are the estimate minus time already tracked: 10 estimated and 4
          // tracked leave 6 hours to book.
          remainingTime = plannedTime - actualTime;
        }
        double timeAdded = 0;

        // Kept because actualJob may be cleared below while its hours are still written for this
        // day.
        Document displayJob = actualJob;

        // The job does not fit into today's free time. It fills the day only if Job reports
        // planned time for it between actual and one second before the midnight set by
        // setMidnight(true). Otherwise the day ends with no job hours, and the same job is tried
        // again on the next working day.
        if( remainingTime > timeLeft ) {

          // Verify: Is this job really planned on this day?
          double dailyPlannedTime = 0;
          if(  jobEntity != null ) {
            DateTime actualDayEnd = new DateTime( actual );
            actualDayEnd.setMidnight( true );
            // Get end of this day (13: second)
            actualDayEnd.add( java.util.Calendar.SECOND, -1 );
            dailyPlannedTime = jobEntity.getPlannedTime( projectile, actual.getTime(), actualDayEnd.getTime(), computationCache, false, false );
          }

          if( dailyPlannedTime > 0 ) {
            // Example: timeLeft 3 and remainingTime 6.5 give timeAdded 3 and leave 3.5 hours for
            // later days.
            timeAdded = timeLeft;
            remainingTime = remainingTime - timeLeft;
            timeLeft = 0;
          } else {
            // Remaining time has NOT been added
            timeLeft = 0;
            timeAdded = 0;
          }


          // A job whose planning end date lies before the chart's begin gets all its remaining
          // hours booked on this one day and is removed. timeAdded is replaced by remainingTime,
          // and timeLeft drops to zero or below, which ends this day's loop.
          if( actualJob.dateValue( "EndDatePlanning" ).compare( begin ) < 0 ) {

            // this is the last day in where this job should be planned
            // add the hours and stop planning
            timeAdded = remainingTime;
            timeLeft = timeLeft - remainingTime;
            remainingTime = 0;
            actualJobs.removeDocument( actualJob );
            actualJob = null;
            if( actualJobs.getDocumentCount() == 0 ) {
              actualJobs = null;
            }

          }
        } else {
          // The job fits, so all its remaining hours are booked and the rest of the free time goes
          // to the next job: timeLeft 4 and remainingTime 1.5 leave 2.5 hours. A job with no
          // remaining time is removed without writing a cell, because timeAdded is then not
          // positive.
          timeAdded = remainingTime;
          timeLeft = timeLeft - remainingTime;
          remainingTime = 0;
          actualJobs.removeDocument( actualJob );
          actualJob = null;
          if( actualJobs.getDocumentCount() == 0 ) {
            actualJobs = null;
          }
        }
        boolean newRow = true;

        int oldLineIndex = -1;
        // Hours of jobs that share a color name on the same day are summed into one row; with
        // project grouping, two jobs of one project therefore appear as a single line for that
        // day.
        String colorName = getColorName( displayJob );

        for( int i = 0; i < row; i++ ) {
          Cell c = sheet.get( 2 * day, i );
          if( c != null ) {
            if( c.getString().equals( colorName ) ) {
              newRow = false;
              oldLineIndex = i;
              break;
            }
          }
        }
        // Only positive amounts are written, and only then does the label enter colors, so a job
        // with nothing booked on a day creates no cell for it.
        if( timeAdded > 0 ) {
          if( newRow ) {
            sheet.set( 2 * day, row, new Cell( colorName  ) );
            getColor( colorName  );
            sheet.set( 2 * day + 1, row, new Cell( timeAdded ) );
            row++;
          } else {
            // Adds to the number already in the hours column of the matching row.
            Cell c = sheet.get( 2 * day + 1, oldLineIndex );
            c.setValue( c.getNumber() + timeAdded );
          }
        }

      } // while

    } while( actual.compare( end ) == -1 );

    return stopped;
  }

  /**
   * Scans the entries whose field lies after day, or all entries when day is null, and returns the
   * earliest one, with lastDay set when it equals the latest. At least one such entry must exist:
   * otherwise next stays null and calling compare on it throws NullPointerException. addToSheet
   * only calls this with a non-empty bucket. Each entry is loaded through the application again.
   */
  protected Helper getNextDay( DateTime day, CollectionDocument all, String field ) {
    DateTime next = null;
    DateTime last = null;
    for( int i = 0; i < all.getDocumentCount(); i++ ) {
      Document entry = null;
      try {
        entry = application.getDocument( all.getDocumentLink( i ) );
      } catch( AccessException ex ) {
        application.log( ex );
      } catch( DataNotFoundException ex ) {
        application.log( ex );
      }
      DateTime actual = entry.dateTimeValue( field );
      if( day == null || actual.compare( day ) == 1 ) {
        if( next == null || actual.compare( next ) == -1 ) {
          next = actual;
        }
        if( last == null || actual.compare( last ) == 1 ) {
          last = actual;
        }
      }
    } // for
    day = next;
    return new Helper( day.compare( last ) == 0, day );
  }


  /**
   * Returns a new collection of the entries whose field equals day exactly and leaves the source
   * collection unchanged; for dates 3, 5, 5 and day 5, two entries come back.
   */
  protected CollectionDocument getAllEntries( DateTime day, CollectionDocument all, String field ) {
    CollectionDocument retV = new CollectionDocumentImpl( application, "" );
    for( int i = 0; i < all.getDocumentCount(); i++ ) {
      Document entry = null;
      try {
        entry = application.getDocument( all.getDocumentLink( i ) );
      } catch( AccessException ex ) {
        application.log( ex );
      } catch( DataNotFoundException ex ) {
        application.log( ex );
      }
      DateTime actual = entry.dateTimeValue( field );
      if( actual.compare( day ) == 0 ){
        retV.addDocument( entry );
      }
    }
    return retV;
  }

  /**
   * Returns the first non-empty job collection. Project priorities are checked in reverse order of
   * the Priority collection, followed by the "null" bucket of project-less jobs, and within each
   * of them the job priorities in the same reverse order. With Priority [A, B, C], the search
   * order is C, B, A, null for projects and C, B, A for jobs. Keys outside this list are never
   * looked up.
   */
  protected CollectionDocument getNextJobs( Hashtable projectPriority ) {
    if( projectPriority == null ) {
      return null;
    }
    ServerCollectionManager collectionManager = Server.getServerCollectionManager();
    ValueList priority =
        collectionManager.getCollection( application.getClientId(), "Priority" );
    List<String> priorityList = new ArrayList<String>();
    int prioritySize = priority.size();
    for( int priorityIndex = prioritySize; priorityIndex > 0; priorityIndex-- ) {
      priorityList.add( priority.get( priorityIndex - 1 ).stringValue() );
    }

    // Matches the "null" key that evaluate uses for jobs without a loadable project; being last,
    // such jobs are planned after all project priorities.
    priorityList.add( "null" );

    for( int p = 0; p < prioritySize + 1; p++ ) {
      Hashtable jobPriority = (Hashtable)projectPriority.get( priorityList.get( p ) );
      if( jobPriority != null ) {
        // j stops at prioritySize, so the appended "null" is used only as a project key.
        for( int j = 0; j < prioritySize; j++ ) {
          CollectionDocument c = (CollectionDocument)jobPriority.get( priorityList.get( j ) );
          if( c != null && c.getDocumentCount() != 0 ) {
            return c;
          }
        }
      }
    }
    return null;
  }

  /**
   * Draws the image into the default file name derived from the parameters stored by evaluate,
   * registers it with setImage, and places it after a bold title and before the default parameter
   * info.
   */
  @Override
  public void format( DocumentWriter output ) {
    Text title = new Text( getTitle() );
    title.setBold( true );
    output.add( title );
    output.add( new DocumentWriter.Space() );

    String filename = ChartUtils.getDefaultImageFileName( parameters );

    setImage( createImage( filename ) );
    output.add( new Image( filename ) );

    ChartUtils.addDefaultParameterInfo( this, output );
  }

  /**
   * Walks the sorted employee worksheets three times: once to count lines for the image size, once
   * for the name column and once for the bars. Each worksheet takes getMaxY() + 1 lines.
   */
  public File createImage( String filename ) {
    int width = parameters.intValue( "Width" );
    int textHeight = parameters.intValue( "LineHeight" );

    SpreadSheet sheet = spreadSheet;

    ImageMaker imageMaker = new ImageMaker();

    // nötig, um die Zeile zu berechnen
    int lineCount = 0;

    ValueList sortedList = new ValueListImpl( application );

    // Worksheet names, which are the employee captions plus default and message, are sorted with
    // the application's Sorting comparator so employees appear in a fixed order.
    for( int i = 0; i < sheet.getWorksheetCount(); i++ ) {
      String name = sheet.getWorksheetName( i );
      sortedList.add( new Value( name ) );
    }
    Sorting s = new Sorting( application );
    sortedList.sort( s.getComparator( application ) );

    for( int i = 0; i < sortedList.size(); i++ ) {
      String name = sortedList.get( i ).stringValue();
      if( name.equals( "default" ) || (name.equals( "message" ))) {

        continue;
      }
      sheet.selectWorksheet( name );
      sheet.setWorksheetProperty( "BORDER", "1" );

      // An employee whose busiest day had three rows (getMaxY 2) takes three lines.
      lineCount += ( sheet.getMaxY() + 1 );

    }

    // Start and End are parsed from the strings that evaluate stored in the default worksheet.
    DateTime begin = new Value(
        sheet.get( "default", 0, 0 ).getString() ).dateTimeValue();

    DateTime end = new Value(
        sheet.get( "default", 1, 0 ).getString() ).dateTimeValue();
    end.setMidnight( true );

    // Heights are multiples of LineHeight: four lines for the time scale, and two per legend entry
    // plus one; 5 colors and LineHeight 12 give 132 pixels of legend.
    int timeScaleHeight = 4 * textHeight;

    int legendHeight = 2 * colors.size() + 1;
    legendHeight *= textHeight;
    if( addExplanationsToLegend ) {
      legendHeight += ( 4 * textHeight );
    }

    imageMaker.createImage(
      width, timeScaleHeight + legendHeight + lineCount * textHeight, filename );

    TimeLegend employeeList
        = new TimeLegend( imageMaker,
            0, timeScaleHeight, lineCount * textHeight );

    int lineCount2 = 0;
    for( int i = 0; i < sortedList.size(); i++ ) {
      String name = sortedList.get( i ).stringValue();
      if( name.equals( "default" ) || name.equals( "message" ) ) {
        continue;
      }
      lineCount2++;
      sheet.selectWorksheet( name );
      // Only the first line of each employee carries its name; its other getMaxY lines get empty
      // labels, which keeps the name column aligned with the bar lines.
      employeeList.add( lineCount2, name, -1, 1 );
      for( int j = 1; j <= sheet.getMaxY(); j++ ) {
        lineCount2++;
        employeeList.add( lineCount2, "", -1, 1 );
      }
    }
    // TODO: make TimeLines adaptable to (report) configuration
    int employeeListWidth = employeeList.calculateWidth();
    // Fixed times of day passed to both TimeScale and TimeLines.
    Time morning = new Time( 9, 0 );
    Time evening = new Time( 17, 0 );
    new TimeScale( application, imageMaker, begin, end,
           employeeListWidth, -1,
        width - employeeListWidth,
                   timeScaleHeight, morning, evening );

    TimeLines dataLines = new TimeLines( imageMaker, begin, end,
        employeeListWidth, timeScaleHeight,
        width - employeeListWidth,
        lineCount * textHeight, false, morning, evening );
    // Marks the application's current local time in red.
    dataLines.addMarkerLine( application.getLocalTime().now(), Color.RED );

    int line = 0;
    for( int i = 0; i < sortedList.size(); i++ ) {

      String name = sortedList.get( i ).stringValue();
      if( name.equals( "default" ) || name.equals( "message" ) ) {

        continue;
      }
      sheet.selectWorksheet( name );

      // Each worksheet row becomes one line; line is 1-based and counts across all employees in
      // the same order as the name column.
      for( int y = 0; y <= sheet.getMaxY(); y++ ) {
        line++;

        DateTime date = new DateTime( begin );
        dataLines.add( new TimeLines.Symbol( null, line, date,
          0, 0 ) );
        // Even columns hold labels, so x / 2 is the day index: x 0 is begin and x 4 is begin plus
        // two days. Each labelled cell is drawn as a bar over its whole day, whatever hours the
        // odd column next to it holds.
        for( int x = 0; x <= sheet.getMaxX(); x += 2) {
          // 5: day of month
          if( x != 0) {
            date.add( java.util.Calendar.DAY_OF_MONTH, 1 );
          }
          DateTime date2 = new DateTime( date );
          date2.add( java.util.Calendar.DAY_OF_MONTH, 1 );
          Cell cell = sheet.get( x , y );
          if( cell != null ) {
            // Labels written by addToSheet were already registered through getColor, so this
            // lookup returns the same index as their legend entry.
            Color color = NiceColors.getColor( getColor( cell.getString() ) );
            dataLines.add( new TimeLines.Line( null, line,
              new DateTime( date ), date2,
              color, 0, color ) );
          }

        }
      }
    }

    dataLines.draw();
    employeeList.draw();

    drawLegend( imageMaker, employeeListWidth, timeScaleHeight + lineCount * textHeight, textHeight );

    try {
      // A failed save is only logged; the File for filename is returned either way.
      imageMaker.save();
    } catch( IOException ex ) {
      // log and continue
      application.log( ex );
    }
    return new File( filename );
  }

  /**
   * Each entry moves down two text lines. It draws its label followed by the caption of its note
   * in black, then a square of side textHeight in the label's NiceColors color at x, ending at the
   * text baseline y.
   */
  protected void drawLegend( ImageMaker imageMaker, int x, int y, int textHeight ) {
    new NiceColors();
    for( int i = 0; i < colors.size(); i++ ) {
      y += 2 * textHeight;
      imageMaker.setColor( Color.black );
      String color = (String)colors.elementAt( i );
      imageMaker.drawString( color + " " +
                             application.getCaption( "Chart", getNote( color ) ),
                                    x + 2 * textHeight, y );
      imageMaker.setColor( NiceColors.getColor( i ) );
      imageMaker.fillRect( x, y - textHeight, textHeight, textHeight );
    }
    // The explanation lines are placed two text lines apart, starting at the left edge x and not
    // indented like the entries.
    if( addExplanationsToLegend ) {
      y += 2 * textHeight;
      imageMaker.setColor( Color.black );
      imageMaker.drawString(
          "(*"
          + 1 + ") "
          + application.getCaption( "Chart", "Worked on, but could not be finished in time" ),
          x, y );
      y += 2 * textHeight;
      imageMaker.drawString(
          "(*"
          + 2 + ") "
          + application.getCaption( "Chart", "Not worked on, could not be finished in time" ),
          x, y );
    }
  }

  /**
   * Follows ParentProject links upward recursively and memoizes the result for every project on
   * the way. A project without a parent, or one whose loading throws, maps to itself; null input
   * gives null.
   */
  protected DocumentLink getTopProject( DocumentLink project ) {
    if( project == null ) {
      return null;
    }
    if( topProjects.get( project ) != null ) {
      return (DocumentLink)topProjects.get( project );
    }
    Document projectDoc;
    try {
      projectDoc = application.getDocument( project );
      if( projectDoc.documentLinkValue( "ParentProject" ) != null ) {
        DocumentLink topProject = getTopProject( projectDoc.documentLinkValue( "ParentProject" ) );
        topProjects.put( project, topProject );
      } else {
        topProjects.put( project, project );
      }
    } catch( Exception ex ) {
      topProjects.put( project, project );
    }

    return (DocumentLink)topProjects.get( project );
  }

  /**
   * Returns null when no note was set for the label.
   */
  protected String getNote( String color ) {
    return (String) notes.get( color );
  }

  protected void setNote( String color, String note ) {
    notes.put( color, note );
  }

  /**
   * The returned name is both the cell label and the legend label, so it decides which jobs share
   * a color and a row. The two project modes fall back to the No Project caption when there is no
   * project link.
   */
  protected String getColorName( Document job) {
    String colorName = "";
    switch( colorCode ) {
      case COLOR_JOB:
        colorName = job.getDisplayName();
        break;
      case COLOR_PROJECT:
        DocumentLink projectLink = job.documentLinkValue( "Project" );
        if( projectLink == null ) {
          colorName = application.getCaption( "Chart", "No Project" );
          break;
        }
        colorName = application.getCaption( projectLink, true );
        break;
      case COLOR_TOPPROJECT:
        projectLink = getTopProject( job.documentLinkValue( "Project" ) );
        if( projectLink == null ) {
          colorName = application.getCaption( "Chart", "No Project" );
          break;
        }
        colorName = application.getCaption( projectLink, true );
        break;
      default:
        colorName = job.getDisplayName();
        break;
    }
    return colorName;
  }

  /**
   * getClass() makes a subclass that inherits this method register itself under both chart groups.
   */
  @Override
  public void registerChart() {
    ChartRegistry.registerChart("CapacityChart", "PerformProducingChart", getClass());
    ChartRegistry.registerChart("EmployeeChart", "PerformProducingChart", getClass());
  }

  /** Retrieves the existing Job entity of the given document or
   *   creates it
   *   @param job Job document
   *   @return Nonnull entity
   */
  protected Job getJobEntity( Document job ) {

    // Entries are keyed by the job's Job field and stay for the lifetime of this chart object,
    // because evaluate does not clear jobEntityCache.
    String jobId = job.stringValue( "Job" );
    Job jobEntity = (Job) jobEntityCache.get( jobId );
    if( jobEntity == null ) {

      jobEntity = new JobDocument( job );

      jobEntityCache.put( jobId, jobEntity );
    }

    return jobEntity;
  }
}
