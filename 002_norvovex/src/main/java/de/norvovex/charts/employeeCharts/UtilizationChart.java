package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.Time;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.ProducingChartFilter;
import de.norvovex.gantt.GanttColors;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.util.EntityCaptionComparator;
import de.norvovex.pmkernel.util.EntityIdComparator;
import de.norvovex.project.LegacyTimeAccountingSystem;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.ComparatorUtils;

public class UtilizationChart extends AbstractProjectileChart implements ImageOnlyChart
{
  private double lowerLimit = 95.0;
  private double upperLimit = 115.0;
  private double additionalLimit = 0.0;

  private boolean useAdditionalLimit = false;

  private boolean employeeChartSpecialFilter = false;

  private boolean takeEmployeesWithoutJob = false;

  private Container container;

  private Map<Job, Color> jobColorCache;
  private Map<Value, Color> dayColorCache;

  private String jobStateField;
  private ValueBasedFormats jobStateFormats;
  private ValueBasedFormats utilizationChartFormats;

  private DocumentTemplate jobTemplate;

  private VisualConfig visual;

  private boolean holidayOnly;
  private boolean showAbsences;

  static final Color holidayColor = Color.green;
  static final Color scheduledHolidayColor = Color.gray;
  static final Color halfScheduledHolidayColor = Color.LIGHT_GRAY;
  static final Color absenceColor = new Color( 255, 137, 85 );
  static final Color noPlannedWorkingTimeColor = new Color( 255, 137, 85 );
  static final Color timeEntryColor = Color.DARK_GRAY;


  public UtilizationChart()
  {
  }


  public UtilizationChart( Application application )
  {
    super( application, "UtilizationChart" );
  }


  public boolean evaluate( Document parameters, ChartResult result )
  {
    ChartInputDataFilter filter = new ChartInputDataFilter(
        application,
        new ProducingChartFilter( application ),
        Fullname.fullname( "./config/charts/EmployeeChart.xml" ) );

    container = new Container();

    jobColorCache = new HashMap<Job, Color>();
    dayColorCache = new HashMap<Value, Color>();

    if ( parameters.hasValue( "TakeEmployeesWithoutJob" ) )
      takeEmployeesWithoutJob = parameters.booleanValue( "TakeEmployeesWithoutJob" );

    jobTemplate = application.getTemplate( "Default", "Job" );
    jobStateField = DocumentUtils.getStateField( jobTemplate );
    ValueFormatContainer valueFormatContainer =
        application.getComponentOfType( ValueFormatContainer.class );
    if ( jobStateField != null )
    {
      jobStateFormats = valueFormatContainer.getVisualFormat(
          application, jobTemplate, jobStateField );
    }

    Projectile projectile = application.getComponentOfType( Projectile.class );
    Document defaultConfig = projectile.getCustomization( "Projectile" );

    visual = application.getComponentOfType( VisualConfig.class );
    utilizationChartFormats = valueFormatContainer.getVisualFormat(
        application, application.getTemplate( "Employee" ), "Employee" );

    holidayOnly = !projectile.getSettings().getCombineAbsencesInCharts();

    if ( parameters.hasValue( "ShowAbsences" ) )
    {
      showAbsences = parameters.booleanValue( "ShowAbsences" );
    }

    // The additional limit only takes effect when the request carries AdditionalLimit and the
    // customization enables it. Otherwise the default of 0 and the two-band colouring are used.
    if ( parameters.hasValue( "AdditionalLimit" ) &&
         defaultConfig.hasValue( "UseAdditionalLimit" ))
    {
      useAdditionalLimit = defaultConfig.getValue( "UseAdditionalLimit" ).booleanValue();
    }
    if ( defaultConfig.hasValue( "EmployeeChartSpecialFilter" ) )
    {
      employeeChartSpecialFilter = defaultConfig.getValue( "EmployeeChartSpecialFilter" ).booleanValue();
    }
    final Map data = filter.getSourceData( parameters );

    Date start = parameters.dateValue( "Start" ).getTime();
    DateTime temp = parameters.dateValue( "End" );
    // End is moved to midnight, which sets the upper bound of the date range used by the model and
    // the image.
    temp.setMidnight(true);
    Date end = temp.getTime();
    container.setStart( new DateTime( start ) );
    container.setEnd( new DateTime( end ) );

    CollectionDocument employeeDocuments = (CollectionDocument) data.get( "Employee" );
    CollectionDocument projects = (CollectionDocument) data.get( "Project" );
    // The special filter needs a project list. When the input filter supplied none, all projects
    // are queried so the category and external filters below can still be applied.
    if ( projects == null && employeeChartSpecialFilter )
    {
      Query projectQuery = Query.create( false, "Project" );
      projects = application.perform( projectQuery );
    }
    if ( projects != null && employeeChartSpecialFilter)
    {
      // Projektetyp
      if ( parameters.hasValue( "ExternalTopProject" ) &&
           parameters.hasValue( "Service2" ))
      try
      {
        CollectionDocument newProjectsList = new CollectionDocument( application );
        // The loop iterates the original list and removes entries from this copy, so the
        // collection being iterated is never modified.
        newProjectsList.add( projects, true);
        ValueList relevantExternalsTopProject = parameters.collectionValue( "ExternalTopProject" );
        Value service = parameters.getValue( "Service2" );
        boolean serviceNotNull = !service.isNull();
        // The external filter only applies when exactly one value was chosen. Selecting both
        // values, or none, leaves the projects unfiltered by external status.
        boolean externalNotNull = ( !relevantExternalsTopProject.isNull() &&
                                  parameters.collectionValue( "ExternalTopProject" ).size() == 1);

        for ( Document projectDoc : projects )
        {
          if (projectDoc != null && serviceNotNull)
          {
            if (J.isNull( projectDoc.getValue( "Category2" ) ))
            {
              newProjectsList.removeDocument( projectDoc );
            }
            else if ( !service.equals( projectDoc.getValue( "Category2" ) ))
            {
              newProjectsList.removeDocument( projectDoc );
            }
          }
          if (projectDoc != null && externalNotNull)
          {
            boolean external = parameters.collectionValue( "ExternalTopProject" ).get( 0 ).booleanValue();
            Document projectTop = null;
            if (J.notNull( projectDoc.getValue( "TopProject" )))
            {
              projectTop = projectDoc.followLink( "TopProject", false );
            }
            else
            {
              // A project without a top project is treated as its own top project when the
              // External flag is checked.
              projectTop = projectDoc;
            }
            if (projectTop != null && projectTop.getValue( "External" ).booleanValue() != external)
            {
              newProjectsList.removeDocument( projectDoc );
            }
          }
        }
        projects = newProjectsList;
      }
      catch( DataNotFoundException e )
      {
        application.log( e );
      }
      catch( AccessException e )
      {
        application.log( e );
      }
    }

    // Sorting by caption and then by id keeps employees with equal captions as separate keys.
    SortedMap<Employee, SortedSet<Job>> employees =
        new TreeMap<Employee, SortedSet<Job>>(
        ComparatorUtils.chainedComparator(
          new EntityCaptionComparator( false ),
          new EntityIdComparator() ) );
    Value lowerLimitValue = parameters.getValue( "LowerLimit" );
    if ( lowerLimitValue != null && !lowerLimitValue.isNull() )
    {
      lowerLimit = lowerLimitValue.doubleValue();
    }
    Value upperLimitValue = parameters.getValue( "UpperLimit" );
    if ( upperLimitValue != null && !upperLimitValue.isNull() )
    {
      upperLimit = upperLimitValue.doubleValue();
    }
    if ( useAdditionalLimit )
    {
      Value additionalLimitValue = parameters.getValue( "AdditionalLimit" );
      if ( additionalLimitValue != null && !additionalLimitValue.isNull() )
      {
        additionalLimit = additionalLimitValue.doubleValue();
      }
    }
    // The order of these clamps matters. The upper limit is raised to at least the lower limit
    // first, and only then is the lower limit raised to the additional limit. For example, with
    // lower 95, upper 100 and additional 120, the result is lower 120 and upper 100, so the full
    // band lies above the upper limit and stays empty.
    if ( upperLimit < lowerLimit )
    {
      upperLimit = lowerLimit;
    }
    if ( useAdditionalLimit &&
         lowerLimit < additionalLimit )
    {
      lowerLimit = additionalLimit;
    }


    Set<Project> projectsSet = new HashSet<Project>();

    for ( int i = 0; projects != null && i < projects.getDocumentCount(); i++ )
    {
      try
      {
        Project project = (Project) DocumentEntityFactory.load(
            projects, "Entries", i );
        projectsSet.add( project );
        if ( !employeeChartSpecialFilter)
        { // Auswertung der Unterprojekte nur, wenn Spezialfilter nicht gesetzt ist
          EntityList<Project> subs = project.getSubprojects();
          for ( Project sub : subs )
          {
            projectsSet.add( sub );
          }
        }
      }
      catch( BrokenLinkException ex )
      {
        application.log( ex );
      }
    }

    for ( int i = 0; employeeDocuments != null && i < employeeDocuments.getDocumentCount(); i++ )
    {
      try
      {
        Employee employee = (Employee) DocumentEntityFactory.load(
            employeeDocuments, "Entries", i );

        if ( !employee.getActive() )
        {
          Document config = projectile.getCustomization( "Projectile" );
          if ( config == null || !config.hasValue( "ShowInactiveEmployeesInCapacityCharts" ) ||
                !config.booleanValue( "ShowInactiveEmployeesInCapacityCharts" ) )
            continue;
        }

        SortedSet<Job> jobs =
            new TreeSet<Job>(
            ComparatorUtils.chainedComparator(
            new EntityCaptionComparator( false ),
            new EntityIdComparator() ) );

        Set<Job> empJobs = employee.getJobs();

        // When projects were selected, only open jobs that have no project or belong to a selected
        // project (or to a subproject when the special filter is off) are kept. Without a project
        // selection, all open jobs are kept.
        if ( projects != null )
        {
          /*
           * Nur wenn Projekte in Auswahl eigeschraenkast wurde, wird der
           * Mitarbeiter gefiltert. Bei Projektauswahl sollen sowohl alle Jobs für
           * das Projekt als auch alle Sub-Jobs angezeigt werden.
           */
          for ( Job job : empJobs )
          {
            if ( job.getClosed() == null && ( job.getProject() == null ||
                 projectsSet.contains( job.getProject() ) ) )
            {
              jobs.add( job );
            }
          }
        }
        else
        {
          for (Job job : empJobs)
          {
            if (job.getClosed() == null)
            {
              jobs.add( job );
            }
          }
        }

        employees.put( employee, jobs );
      }
      catch( BrokenLinkException ex )
      {
        application.log( ex );
      }
    }

    UtilizationChartModel model = new UtilizationChartModel( start, end );
    ComputationCache cache = ComputationCache.getInstance( application );
    TimeAccountingSystem timeAccountingSystem = new LegacyTimeAccountingSystem();

    Iterator i = employees.keySet().iterator();
    while (i.hasNext())
    {
      Employee employee = (Employee) i.next();
      SortedSet<Job> jobs = employees.get(employee);
      addToSheet( model,
          timeAccountingSystem,
          cache,
          employee,
          jobs,
          container,
          start,
          end);
    }

    return true;
  }


  private void addToSheet( UtilizationChartModel model,
                           TimeAccountingSystem timeAccountingSystem,
                           ComputationCache cache,
                           Employee employee,
                           Set<Job> jobs,
                           Container container,
                           Date start,
                           Date end )
  {
    model.addEmployee( projectile,
                       employee, jobs,
                       timeAccountingSystem,
                       cache,
                       takeEmployeesWithoutJob );


    boolean showInactiveEmployeesInCapacityCharts = false;
    Document config = projectile.getCustomization( "Projectile" );
    if ( config != null && config.hasValue( "ShowInactiveEmployeesInCapacityCharts" ) )
      showInactiveEmployeesInCapacityCharts = config.booleanValue( "ShowInactiveEmployeesInCapacityCharts" );

    // Only jobs the model decides to display get a row. An employee without any displayed job
    // never enters the container and so is not drawn at all.
    for ( Job job: model.getDisplayedJobs( employee ) )
    {
      container.addJob( employee, job );
    }

    // Neither column nor row is read after it is incremented; only the date and job loops matter.
    int column = 1;
    for ( Date date: DateUtils.dates( start, end ) )
    {
      int row = 1;
      for ( Iterator<Job> jobIterator = model.getDisplayedJobs( employee ).iterator();
            jobIterator.hasNext(); )
      {
        Job job = jobIterator.next();
        Double load = model.getLoad( employee, job, date );
        // This threshold ignores rounding noise, so near-zero loads do not mark a job day.
        if ( load != null && load > 0.00001 )
        {
          container.setShowDay( employee, job, date );
        }
        row++;
      }
      double empLoad = model.getLoad( employee, date );

      if ( !employee.getActive() && showInactiveEmployeesInCapacityCharts)
      {
        // Forcing a tiny positive load makes the day count as above 0, so the day still gets the
        // normal utilization colour instead of staying blank. For example, 0.01 becomes 1.0 after
        // the times-100 below.
        empLoad = 0.01;
      }

      // The model load is a fraction and the container stores percent. For example, 1.1 becomes
      // 110, which falls between the default limits of 95 and 115 and so is drawn in the "full"
      // colour.
      container.setDayLoad( employee, date, 100*empLoad );

      container.setAbsences( employee, model.getAbsences( employee ) );

      column++;
    }
  }


  public void format( DocumentWriter output )
  {
    Text title = new Text( getTitle() );
    title.setBold( true );
    output.add( title );
    output.add( new DocumentWriter.Space() );

    String filename =
      ChartUtils.getDefaultImageFileName( application, chartParameters );
    setImage( createImage( filename ) );
    output.add( new Image( filename ) );
    ChartUtils.addDefaultParameterInfo( this, output );
  }


  public File createImage( String filename )
  {
    final Document parameters = chartParameters.getDocument();
    final Map<String, Value> variables = application.getApplicationValues();

    int width = parameters.intValue( "Width" );
    int textHeight = parameters.intValue( "LineHeight" );

    ImageMaker imageMaker = new ImageMaker();
    int lineCount = 0;
    DateTime begin = container.getStart();
    DateTime end = container.getEnd();

    boolean hideJobDetails = false;
    boolean jobDetailsWithProjectDescription = false;

    if ( parameters.hasValue( "HideJobDetail" ))
    {
      hideJobDetails = parameters.booleanValue( "HideJobDetail" );
      jobDetailsWithProjectDescription =
          parameters.getProperty( "HideJobDetail", "ShowProjectDescriptionIfFalse",
                                  new Value( false )).booleanValue();
    }

    // The first pass only counts rows so the image height can be fixed before drawing. The row
    // logic here must match the second pass below: one row per employee, one per job, and one
    // extra time-entry row for each job with entries.
    for ( Iterator i = container.getEmployees().iterator(); i.hasNext(); )
    {
      Employee employee = (Employee) i.next();
      List<Job> jobs = container.getJobs( employee );
      int jobCount = 0;
      int timeEntryCount = 0;

      if ( !hideJobDetails)
      {
        jobCount = jobs.size();
        for ( Job job : jobs )
        {
          Map map = UtilizationChartModel.getTimeEntries( employee, job, begin.getTime(), end.getTime() );
          if ( map.size() > 0 )
            timeEntryCount++;
        }
      }
      lineCount += 1 + jobCount + timeEntryCount;
    }
    
    Color wtcolor;
    if (holidayOnly)
      wtcolor = getDayColor(new Value("Holiday"), variables);
    else
     wtcolor = getDayColor(new Value("Absence"), variables);

    int timeScaleHeight = 4 * textHeight;
    // Called with a null ImageMaker, drawLegend draws nothing and only returns the number of
    // entries. Each entry takes two text lines, plus one more pair of lines for spacing.
    int legendHeight = 1 + drawLegend( null, 0, 0, 0 );
    legendHeight = 2 * textHeight * legendHeight;
    
    imageMaker.createImage(
        width,
        timeScaleHeight + legendHeight + lineCount * textHeight,
        filename );

    TimeLegend employeeList =
        new TimeLegend( imageMaker, 0, timeScaleHeight, lineCount * textHeight );

    int lineCount2 = 0;
    for ( Iterator i = container.getEmployees().iterator(); i.hasNext(); )
    {
      lineCount2++;
      Employee employee = (Employee) i.next();
      employeeList.add(
          lineCount2, employee.getCaption( false ), -1, 1 );

      if ( !hideJobDetails)
      {
        for ( Iterator j = container.getJobs( employee ).iterator(); j.hasNext(); )
        {
          Job job = (Job) j.next();
          lineCount2++;
          String jobName = "   ";
          if ( jobDetailsWithProjectDescription)
          {
            Project project = job.getProject();
            if (project != null && project.getDescription() != null)
            {
              jobName += project.getDescription() + " " + job.getDescription();
            }
            else
            {
              jobName += job.getCaption( false );
            }
          }
          else
          {
            jobName += job.getCaption( false );
          }
          employeeList.add(
              lineCount2, jobName, -1, 0);

          Map map = UtilizationChartModel.getTimeEntries( employee, job, begin.getTime(), end.getTime() );
          if ( map.size() > 0)
          {
            lineCount2++;
            String caption = application.getCaption( "Document", "TimeEntries" ); 
            employeeList.add( lineCount2, caption, -1, 0 );
          }          
        }
      }
    }

    int employeeListWidth = employeeList.calculateWidth();
    Time morning = new Time( 9, 0 );
    Time evening = new Time( 17, 0 );

    new TimeScale( application,
                   imageMaker,
                   begin, end,
                   employeeListWidth,
                   -1,
                   width - employeeListWidth,
                   timeScaleHeight,
                   morning,
                   evening );

    TimeLines dataLines =
        new TimeLines( imageMaker,
                       begin,
                       end,
                       employeeListWidth,
                       timeScaleHeight,
                       width - employeeListWidth,
                       lineCount * textHeight,
                       false,
                       new Time( 9, 0 ),
                       new Time( 17, 0 ) );
    dataLines.addMarkerLine( application.getLocalTime().now(), Color.RED );

    int line = 0;
    for ( Iterator i = container.getEmployees().iterator(); i.hasNext(); )
    {
      line++;
      Employee employee = (Employee) i.next();

      DateList holidays = null;
      // Only holidays are looked up when absences are combined-off and not shown. Otherwise every
      // absence type is fetched and coloured by its presence value below.
      if ( holidayOnly && !showAbsences)
        holidays = employee.findAbsences( begin.getTime(), end.getTime(), WorkingTimeType.HOLIDAY );
      else
        holidays = employee.findAbsences( begin.getTime(), end.getTime() );

      Iterator dateIterator = DateUtils.iterator( begin.getTime(), end.getTime() );

      while( dateIterator.hasNext() )
      {
        Date date = (Date) dateIterator.next();
        DateTime date2 = new DateTime( date );
        date2.add( Calendar.DATE, 1 );

        double dayLoad = container.getDayLoad( employee, date );
        dayLoad = (Value.round( dayLoad, 2 ));

        Color c = getUtilizationColor( visual, dayLoad );

        // A null colour means a load of 0 or less, and no bar is drawn for that day.
        if ( c != null )
        {
          dataLines.add(
              new TimeLines.Line(
              null,
              line,
              new DateTime( date ),
              date2,
              c, 0, c ) );
        }

        WorkingTime wt = (WorkingTime) holidays.get(date);
        if ( wt != null )
        {
          String presence = wt.getPresence();
          Color color = wtcolor;
          if (presence.equals( WorkingTimeType.SCHEDULED_VACATION.toString() ))
            color = scheduledHolidayColor;
          else if (presence.equals( WorkingTimeType.HALF_SCHEDULED_VACATION.toString() ))
            color = halfScheduledHolidayColor;
          else if (!presence.equals( WorkingTimeType.HOLIDAY.toString() ))
            color = getDayColor( new Value( "Absence" ), variables );
          dataLines.add(
              new TimeLines.Line(
              null,
              line,
              new DateTime( date ),
              date2,
              color, 0, color ) );
        }
        // The no-planned-working-time bar is added after the utilization and absence bars for the
        // same day.
        if ( container.isAbsent( employee, date ) )
        {
          Color color = getDayColor( new Value( "NoPlannedWorkingTime" ), variables );
          dataLines.add(
              new TimeLines.Line(
              null,
              line,
              new DateTime( date ),
              date2,
              color, 0, color ) );
        }
      }

      if ( !hideJobDetails)
      {
        for ( Iterator j = container.getJobs( employee ).iterator(); j.hasNext(); )
        {
          Job job = (Job) j.next();
          line++;
          dataLines.add( new TimeLines.Symbol( null, line, begin, 0, 0 ) );
          for ( Iterator k = DateUtils.iterator( begin.getTime(), end.getTime() ); k.hasNext(); )
          {
            Date date = (Date) k.next();
            if ( container.getShowDay( employee, job, date ) )
            {
              DateTime date2 = new DateTime( date );
              date2.add( Calendar.DATE, 1 );
              Color color = getJobColor( job, variables );
              dataLines.add(
                  new TimeLines.Line(
                  null,
                  line,
                  new DateTime( date ),
                  date2,
                  color, 0, color ) );
            }
          }

          Map timeEntries = UtilizationChartModel.getTimeEntries( employee, job, begin.getTime(), end.getTime() );
          if ( timeEntries.size() > 0)
          {
            line++;
            dataLines.add( new TimeLines.Symbol( null, line, begin, 0, 0 ) );

            Iterator timeEntryIterator = DateUtils.iterator( begin.getTime(), end.getTime() );
            while ( timeEntryIterator.hasNext() )
            {
              Date date = (Date) timeEntryIterator.next();

              // Time entries are keyed by date and job id, matching the keys that getTimeEntries
              // returns.
              SimpleCompoundKey sck = new SimpleCompoundKey( date, job.getId() );
              if ( timeEntries.containsKey(sck) )
              {
                DateTime date2 = new DateTime( date );
                date2.add( Calendar.DATE, 1 );
                Color color = timeEntryColor;
                dataLines.add(
                    new TimeLines.Line(
                        null,
                        line,
                        new DateTime( date ),
                        date2,
                        color, 0, color ) );
              }
            }
          }

        }
      }
    }

    // Data lines are drawn before the employee list and the legend, so the legend sits below the
    // rows at the offset used for the height.
    dataLines.draw();
    employeeList.draw();
    drawLegend( imageMaker,
                employeeListWidth,
                timeScaleHeight + lineCount * textHeight,
                textHeight );

    try
    {
      imageMaker.save();
    }
    catch( IOException ex )
    {
      application.log( ex );
    }

    return new File( filename );
  }


  /**
   * The job state colour lookup is disabled, so every job is drawn in the planned-job colour.
   */
  private Color getJobColor( Job job, Map<String, Value> variables )
  {
    // Farben nach Job-Status sind abgeschaltet; die Implementierung
    // bleibt hinter dem ACTIVATED-Schalter erhalten.
    final boolean ACTIVATED = false;

    Color result = GanttColors.PLANNED_JOB;
    if ( ACTIVATED )
    {
      if ( jobColorCache.containsKey( job ) )
      {
        result = jobColorCache.get( job );
      }
      else if ( jobStateField != null )
      {
        Document jobDocument = job.getDocument();
        ValueBasedFormat format =
            jobStateFormats.evaluate( jobDocument.getValue( jobStateField ), variables );
        if ( format != null )
        {
          result = format.getBackgroundColor();
        }
        jobColorCache.put( job, result );
      }
    }
    return result;
  }


  /**
   * A null result is cached as well. Types without a format or a built-in default therefore stay
   * uncoloured on later calls.
   */
  private Color getDayColor( Value type, Map<String, Value> variables  )
  {
    Color result = null;
    if ( dayColorCache.containsKey( type ) )
    {
      result = dayColorCache.get( type );
    }
    else if ( utilizationChartFormats != null )
    {
      ValueBasedFormat format = utilizationChartFormats.evaluate(
          type, variables );
      if ( format != null )
      {
        result = format.getBackgroundColor();
      }
    }
    if (result == null)
    {
      if ( type.stringValue().equals( "NoPlannedWorkingTime" ) )
      {
        result = noPlannedWorkingTimeColor;
      }

      else if ( type.stringValue().equals( "Absence" ) )
      {
        result = absenceColor;
      }
      else if ( type.stringValue().equals( "Holiday" ) )
      {
        result = holidayColor;
      }
      else if ( type.stringValue().equals( WorkingTimeType.SCHEDULED_VACATION.toString() ) )
      {
        result = scheduledHolidayColor;
      }
      else if ( type.stringValue().equals( WorkingTimeType.HALF_SCHEDULED_VACATION.toString() ) )
      {
        result = halfScheduledHolidayColor;
      }
    }
    dayColorCache.put( type, result );
    return result;
  }
  

  /**
   * With a null ImageMaker this only counts entries. The count must stay in step with the real
   * drawing, because it sizes the image.
   */
  protected int drawLegend( ImageMaker imageMaker, int x, int y, int textHeight )
  {
    y += 2 * textHeight;

    Map<String, Value> variables = application.getApplicationValues();
    int i = 0;

    // The value 1.0 above each limit picks the colour of the band just over that limit, for
    // example 116 with an upper limit of 115.
    drawLegendEntry( imageMaker, i++, textHeight,
                     application.getCaption( "Chart", "OverLoaded" ) +
                         " ( >" +  upperLimit + " % )",
                     x, y, getUtilizationColor( visual, upperLimit + 1.0) );
    drawLegendEntry( imageMaker, i++, textHeight,
                     application.getCaption( "Chart", "FullCapacity" ) +
                         " ( >" +  lowerLimit + " % )",
                     x, y, getUtilizationColor( visual, lowerLimit + 1.0) );
    if ( useAdditionalLimit )
    {
      drawLegendEntry( imageMaker, i++, textHeight,
                       application.getCaption( "Chart", "AdditionalLimit" ) +
                           " ( >" +  additionalLimit + " % )",
                       x, y, getUtilizationColor( visual, additionalLimit + 1.0) );
    }
    drawLegendEntry( imageMaker, i++, textHeight,
                     application.getCaption( "Chart", "Normal" ),
                     x, y, getUtilizationColor( visual, 1.0 ));

    if (jobStateField != null && jobStateFormats != null)
    {
      DocumentField field = jobTemplate.getField( jobStateField );

      ValueList availableValues = field.getAvailableValues( application );
      if (availableValues != null && availableValues.size() > 0)
      {
        availableValues.sort( application );

        for ( int j = 0; j < availableValues.size(); j++ )
        {
          Value value = availableValues.get( j );
          ValueBasedFormat format =
              jobStateFormats.evaluate( value, variables );
          if ( format != null )
          {
            Color color = format.getBackgroundColor();
            if ( color != null )
            {
              String text = field.formatAndLocalize( application, value );
              drawLegendEntry( imageMaker, i++, textHeight, text, x, y, color );
            }
          }
        }
        String text = application.getCaption( "Application", "none" );
        drawLegendEntry( imageMaker, i++, textHeight, text, x, y, GanttColors.PLANNED_JOB );
      }
    }
    if (holidayOnly)
    {
      drawLegendEntry( imageMaker, i++, textHeight,
                       application.getCaption( "Chart", "Vacation taken" ),
                       x, y, getDayColor( new Value( "Holiday" ), variables ));

      if (showAbsences)
      {
        drawLegendEntry( imageMaker, i++, textHeight,
                         application.getCaption( "Chart", "Absence" ),
                         x, y, getDayColor( new Value( "Absence" ), variables ) );
      }
    }
    else
    {
      drawLegendEntry( imageMaker, i++, textHeight,
                       application.getCaption( "Chart", "Absence" ),
                        x, y, getDayColor( new Value( "Absence" ), variables ) );
    }
    List<WorkingTimeType> addPresences =
        projectile.getSettings().getAdditionalAbsencesForCapacity() ;
    for ( WorkingTimeType wt : addPresences )
    {
      drawLegendEntry( imageMaker, i++, textHeight,
                       application.getCaption( "Value.Presence", wt.toString() ),
                       x, y, getDayColor( new Value( wt.toString() ), variables ));
    }
    drawLegendEntry( imageMaker, i++, textHeight,
                     application.getCaption( "Chart", "Time entries for job" ),
                     x, y, timeEntryColor );
    drawLegendEntry( imageMaker, i++, textHeight,
                     application.getCaption( "Chart", "Planned job" ),
                     x, y, GanttColors.PLANNED_JOB );
    drawLegendEntry( imageMaker, i++, textHeight,
                     application.getCaption( "Chart", "No planned working time" ),
                     x, y, getDayColor( new Value( "NoPlannedWorkingTime" ), variables ));
    return i;
  }


  private void drawLegendEntry( ImageMaker imageMaker, int index,
                                int textHeight, String text,
                                int legendX, int legendY,
                                Color color )
  {
    if ( imageMaker != null )
    {
      imageMaker.setColor( Color.black );
      // The text baseline is at y + 2*index*textHeight and the swatch sits one text height above
      // it, so entries are spaced two lines apart.
      imageMaker.drawString(
          text,
          legendX + 2 * textHeight,
          legendY + 2 * index * textHeight );
      imageMaker.setColor( color );
      imageMaker.fillRect(
          legendX,
          legendY + 2 * index * textHeight - textHeight,
          textHeight,
          textHeight );
    }
  }


  @Override
  public void registerChart()
  {
    ChartRegistry.registerChart(
        "CapacityChart", "PerformUtilizationChart", getClass() );
  }


  private Color getUtilizationColor( VisualConfig visual, double utilization )
  {
    if ( useAdditionalLimit )
    {
      return getUtilizationColorWithAdditional(
          visual, utilization, lowerLimit, upperLimit, additionalLimit );
    }
    return getUtilizationColor(
          visual, utilization, lowerLimit, upperLimit );
  }


  /**
   * Bands: (0, lower] is normal, (lower, upper] is full and above upper is over. Zero, negative
   * values and NaN return null.
   */
  public static Color getUtilizationColor( VisualConfig visual,
                                    double utilization,
                                    double lowerLimit,
                                    double upperLimit )
  {
    Color color = null;
    if ( utilization > 0 && utilization <= lowerLimit )
    {
      color = visual.getUtilizationNormalColor();
      if ( color == null )
        color = visual.getInfoColor();
    }
    else if ( utilization > lowerLimit && utilization <= upperLimit )
    {
      color = visual.getUtilizationFullColor();
      if ( color == null )
        color = visual.getWarningColor();
    }
    else if ( utilization > upperLimit )
    {
      color = visual.getUtilizationOverColor();
      if ( color == null )
        color = visual.getErrorColor();
    }
    return color;
  }

  /**
   * This adds a band between the additional limit and lower that has no fallback colour, so it may
   * be null. It only stays in order after evaluate has raised lower to at least the additional
   * limit.
   */
  public static Color getUtilizationColorWithAdditional( VisualConfig visual,
                                    double utilization,
                                    double lowerLimit,
                                    double upperLimit,
                                    double additionalLimit )
  {
    Color color = null;
    if ( utilization > 0 && utilization <= additionalLimit )
    {
      color = visual.getUtilizationNormalColor();
      if ( color == null )
        color = visual.getInfoColor();
    }
    else if ( utilization > additionalLimit && utilization <= lowerLimit )
    {
      color = visual.getUtilizationAdditionalColor();
    }
    else if ( utilization > lowerLimit && utilization <= upperLimit )
    {
      color = visual.getUtilizationFullColor();
      if ( color == null )
        color = visual.getWarningColor();
    }
    else if ( utilization > upperLimit )
    {
      color = visual.getUtilizationOverColor();
      if ( color == null )
        color = visual.getErrorColor();
    }
    return color;
  }
  /**
   * Per-render state for the image: which employees and jobs are drawn, which job/day cells are
   * filled, each employee's daily load in percent, and the days with no planned working time. It
   * is filled by evaluate and read by createImage, so createImage must only run after evaluate.
   */
  private class Container
  {
    private DateTime start;
    private DateTime end;
    private Map<Employee, List<Job>> jobsByEmployee =
        new HashMap<Employee, List<Job>>();
    private SortedMap<String, Employee> employeesByCaption =
        new TreeMap<String, Employee>();
    private Set<SimpleCompoundKey> jobDays =
        new HashSet<SimpleCompoundKey>();
    private Map<SimpleCompoundKey, Double> workloads =
        new HashMap<SimpleCompoundKey, Double>();
    private Map<Employee, List<Date>> absences =
        new HashMap<Employee, List<Date>>();


    public void setStart( DateTime start )
    {
      this.start = start;
    }


    public void setShowDay( Employee employee, Job job, Date date )
    {
      jobDays.add( new SimpleCompoundKey( employee, job, date ) );
    }


    public boolean getShowDay( Employee employee, Job job, Date date )
    {
      return jobDays.contains( new SimpleCompoundKey( employee, job, date ) );
    }


    public double getDayLoad( Employee employee, Date date )
    {
      // An employee or day with no stored load reads as 0. getUtilizationColor maps 0 to no
      // colour, so nothing is drawn for that day.
      Double load = workloads.get( new SimpleCompoundKey( employee, date ) );
      if ( load == null )
      {
        return 0;
      }
      return load;
    }


    public void setDayLoad( Employee employee, Date date, double load )
    {
      workloads.put( new SimpleCompoundKey( employee, date ), load );
    }

    /**
     * Liefert true, wenn Mitarbeiter an diesem Tag als Nicht Anwesend im Chart gelten soll
     * @param employee
     * @param date
     * @return bool
     */
    public boolean isAbsent( Employee employee, Date date )
    {
      // This throws a NullPointerException when setAbsences was never called for the employee.
      // addToSheet sets the absences for every date, but only when the start..end range yields at
      // least one date.
      return absences.get( employee ).contains( date );
    }

    /**
     * Legt fest, an welchen Tagen in dem anzuzeigenden Chart ein Mitarbeiter als nicht anwesend gelten soll
     * @param employee
     * @param noPlannedWorkingTimes
     */
    public void setAbsences( Employee employee,
                                        List<Date> noPlannedWorkingTimes )
    {
      absences.put( employee, noPlannedWorkingTimes );
    }


    public List getJobs( Employee employee )
    {
      List jobs = jobsByEmployee.get( employee );
      // This returns a shared immutable empty list, so callers must not add to it.
      if ( jobs == null )
        return Collections.EMPTY_LIST;
      return jobs;
    }


    public Collection getEmployees()
    {
      return employeesByCaption.values();
    }


    public void addJob( Employee employee, Job job )
    {
      // Employees are keyed by caption and id, so two employees with the same caption keep
      // separate rows. The employees are also listed in caption order.
      employeesByCaption.put( employee.getCaption( false ) + "\u0000" + employee.getId(), employee );
      List<Job> jobs = jobsByEmployee.get( employee );
      if ( jobs == null )
      {
        jobs = new ArrayList<Job>();
        jobsByEmployee.put( employee, jobs );
      }
      jobs.add( job );
      // The job list is re-sorted by document display name on every insert. Two jobs with the same
      // display name keep separate entries.
      SortedMap<String, Job> sortMap = new TreeMap<String, Job>();
      for ( Job existingJob : jobs)
      {
        Document jobDoc = existingJob.getDocument();
        sortMap.put( jobDoc.getDisplayName() + "\u0000" + existingJob.getId(), existingJob );
      }
      jobs = new ArrayList<Job>();
      for ( Job sortedJob : sortMap.values() )
      {
        jobs.add( sortedJob );
      }
      jobsByEmployee.put( employee, jobs );
    }


    public DateTime getEnd()
    {
      return end;
    }


    public DateTime getStart()
    {
      return start;
    }


    public void setEnd( DateTime end )
    {
      this.end = end;
    }
  }
}
