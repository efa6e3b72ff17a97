/*
 * Builds an assessment chart as a compound report. Each selected project gets one report that
 * lists, per occupation, the planned hours, the assessable hours and the external cost per hour
 * and overall, closed by a subtotal line; a last report carries the total over all projects.
 * evaluate gathers and sorts the projects, picks the output format and URL base, then calls
 * fillReportDocuments for each project. fillReportDocuments drops projects explicitly marked not
 * External, passive projects and projects with no "Aufwand" commission on themselves or a
 * subproject, and gets its figures from sumOccupations. It also adds every occupation's figures to
 * the running sum fields, which createSum turns into the total line, so createSum must run after
 * the project loop. The two currency captions built in createSessionTemplates serve as field names
 * both in the session templates and in the written lines, so they must be set before any line is
 * filled.
 */
package de.norvovex.charts.assessmentCharts;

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
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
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
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A report based chart listing planned hours, assessable hours and external cost
 * per occupation for each project billed by effort, followed by a total report.
 * The chart requires the ChartInputDataFilter configuration in file
 * config/charts/ChartCost.xml.
 */
public class ProjectFinished extends AbstractReportBasedChart
{

  /**
   *  sorting
   */
  protected Sorting sorting = new Sorting( application );

  /**
   *  Sum of Planned Hours
   */
  protected double plannedHoursSum = 0.0;

  /**
   *  Sum of Actual Hours
   */
  protected double actualHoursSum = 0.0;

  /**
   * Sum of overall external cost
   */
  protected double overallHoursSum = 0.0;

  /**
   *  Caption of External Costs per Hour
   */
  protected String perHourCaption = "";

  /**
   *  Caption of External Costs Overal
   */
  protected String overallCaption = "";

  /**
   * Chart-document type
   * <p>
   * Document type of report-document with suffix "Sum" added
   * by this chart.
   */
  private static final String chartDocumentType =
    "Report_ProjectFinished";


  /**
     * No-arg constructor.
     */
  public ProjectFinished()
  {
    super( );
  }



  /**
   * Constructor.
   *
   * @param  application  the application
   */
  public ProjectFinished( Application application )
  {
    super( application,
    "ProjectFinished" );

    // Sets the order that evaluate applies to the project collection through this sorting's
    // comparator, keyed on the Project field.
    sorting.sort( "Project", true );
    // Builds the per-hour and overall captions and registers both templates. With the no-arg
    // constructor this never runs, so the captions stay empty strings.
    createSessionTemplates( application );
  }



  /**
   * Perform evaluation. The method must fill the result
   * with the desired output.
   *
   * @param  parameters     the parameters
   * @param  result         the result used to return the result
   * @return  true, if evaluation was successful, i.e. result is fine
   *          false, if evaluation was not successful, i.e. result is corrupt
   */
  public boolean evaluate( final Document parameters
  , final ChartResult result )
  {

    // The filter applies the project chart filter and the input configuration from ChartCost.xml
    // to the parameters and returns the source collections keyed by document type.
    ChartInputDataFilter filter = new ChartInputDataFilter( application
        , new ProjectChartFilter( application )
        , application.fullname( "./config/charts/ChartCost.xml" ) );

    Map<String, CollectionDocument> data = filter.getSourceData( parameters );

    CollectionDocument projects = data.get( "Project" );

    // When the filter yields no Project collection, all Project documents matching an expression
    // on their Active field against the passive activity value are queried instead, and no
    // subprojects are added.
    if( projects == null )
    {
      Query q = new Query();
      q.setDocumentType( "Project" );
      q.addQueryExpression( new QueryExpression( "Active", ( byte )1, new Value( ProjectActivity.PASSIVE.toString() ) ) );
      projects = application.performQuery( q );
    }
    else
    {
      // With TopProjectsOnly off, the subprojects of each filtered project are appended to the
      // same collection. Because getDocumentCount is read again on every pass, appended
      // subprojects are visited by this loop as well.
      if( !parameters.booleanValue( "TopProjectsOnly" ) )
      {
        //Create Sub-Projects for projects
        for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ )
        {
          Document project = null;
          try
          {
            // If the lookup fails the exception is handled and the project is skipped, so no
            // Project is built from a null document.
            project = application.getDocument( projects.getDocumentLink( projectIndex ) );
          }
          catch( AccessException ex )
          {
            application.handleException( ex );
          }
          catch( DataNotFoundException ex )
          {
            application.handleException( ex );
          }

          if( project == null )
            continue;

          Project projectUtil = new Project( project );

          CollectionDocument subprojects = projectUtil.getSubprojects( true, false );

          for( int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); subprojectIndex++ )
          {
            Document subproject = subprojects.getDocument( subprojectIndex );

            projects.addDocument( subproject, ( byte )1 );
          }
        }
      }
    }

    // Sorting happens after subprojects are appended, so top projects and subprojects end up in
    // one order and each gets its own report in that order.
    projects.sort( sorting.getComparator( application ) );

    OutputFormat format = OutputFormat.DEFAULT;

    try
    {
      // A missing Display parameter keeps the default format; CHART is not a report format here
      // and is mapped back to the default as well.
      if( ! parameters.getValue( "Display" )
        .isNull() )
      {
        format = OutputFormat.forName( parameters.stringValue( "Display" ) );

        // if CHART, map back to configured default
        if( format == OutputFormat.CHART )
        {
          format = OutputFormat.DEFAULT;
        }
      }
    }
    catch( ClassNotFoundException ex )
    {
      // An unknown format name surfaces as ClassNotFoundException; it is only logged, and the
      // chart is still produced in the default format.
      application.log( ex );
      format = OutputFormat.DEFAULT;
    }

    String[] fileNames =
      application.getDownloadableDirectories( "./charts",
      "$charts",
      true );
    // Generated files go into the first downloadable directory returned for the charts location.
    String outputDirectory = fileNames[ 0 ];

    // The URL base handed to each report comes from the servlet URL when running as a servlet
    // application, otherwise from the ApplicationURL system property.
    String urlBase = null;
    // call from servlet?
    if( application instanceof ServletApplication )
    {
      urlBase = ( ( ServletApplication )application )
        .getServletURL();
    }
    else
    {
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }

    try
    {
      // The title stays null unless ShowTitle is both present and true; in that case it is the
      // localized caption for this chart's name.
      String title = null;
      if( parameters.hasValue( "ShowTitle" )
        && parameters.booleanValue( "ShowTitle" ) )
      {
        title = application.getCaption( "Document",
            getName() );
      }

      CompoundReport compoundReport = new CompoundReport( title );

      compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" )
        && parameters.booleanValue( "SinglePagePerReport" ) );

      // Each project document is loaded again through its link. A failed lookup is handled in the
      // catches below and skips only that project, so one broken link does not stop the other
      // reports.
      for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ )
      {
        try
        {
          Document projectDoc = application.getDocument( projects.getDocumentLink( projectIndex ) );

          // A null result means the project was filtered out or has no occupation figures, so no
          // report is added for it. Every call also adds that project's figures to the running sum
          // fields used later by createSum.
          CollectionDocument reportData = fillReportDocuments( projectDoc, parameters.booleanValue( "TopProjectsOnly" ), data ,parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ) );

          if( reportData != null )
          {
            ReportDefinition reportDefinition =
                getReportDefinition( chartDocumentType,
                    parameters );

            // The template is taken from the first line; if that line has none, a chart template
            // is derived from the line itself.
            if( reportData.getDocumentCount() > 0 )
            {
              Document line = reportData.getDocument(0);

              DocumentTemplate template = line.getTemplate();

              if( template == null )
              {
                template = createChartTemplate( line );
              }
              reportDefinition.setTemplate( template );
            }
            else
            {
              // An empty collection aborts the whole chart: the result is marked invalid, false is
              // returned and reports built for earlier projects are discarded.
              result.setValid( false );
              result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
              return false;
            }

            // Totals are switched off because fillReportDocuments writes its own subtotal line and
            // createSum its own total line; built-in sums would count those lines again.
            reportDefinition.setShowTotals( ShowSums.NONE );

            FormatingReport report = ( FormatingReport )
                Report.createReport( reportDefinition,
                                     reportData,
                                     format,
                                     urlBase,
                                     parameters );

            compoundReport.add( report, false );
          }
        }
        catch( AccessException ex )
        {
          application.handleException( ex );
        }
        catch( DataNotFoundException ex )
        {
          application.handleException( ex );
        }
      }

      // createSum reads the sums that the loop above accumulated, so it has to follow the loop. It
      // always returns exactly one line.
      CollectionDocument sumData = createSum();

      ReportDefinition sumDefinition = getReportDefinition( chartDocumentType + "Sum",
          parameters );

      if( sumData.getDocumentCount() > 0 )
      {
        Document line = sumData.getDocument(0);

        DocumentTemplate template = line.getTemplate();

        if( template == null )
        {
          template = createChartTemplate( line );
        }
        sumDefinition.setTemplate( template );
      }

      sumDefinition.setShowTotals( ShowSums.NONE );

      FormatingReport report = ( FormatingReport )
          Report.createReport( sumDefinition,
                               sumData,
                               format,
                               urlBase,
                               parameters );

      compoundReport.add( report, false );

      // add a footer containing the chart layout
      // and parameters used to generate it.
      try
      {
        // The footer stream starts with the chart's parameter information; any existing footer is
        // evaluated and flushed into the same stream, and that stream then replaces the footer.
        TokenStream parameterInfo = new TokenStream();

        ChartUtils.createDefaultParameterInfo( this )
          .format( application, parameterInfo );

        Block reportFooter = compoundReport.getReportFooter();

        if ( reportFooter != null )
        {
          reportFooter
            .evaluate( null )
            .flush( parameterInfo );
        }

        compoundReport.setReportFooter( parameterInfo );
      }
      catch( BaseException ex )
      {
        // A footer failure is only logged, so the chart is still generated, just without the
        // parameter footer.
        application.log( ex );
      }

      // generate writes all reports into the output directory, and the returned files are attached
      // to the result.
      result.addFiles( compoundReport.generate( outputDirectory ) );

      return true;
    }
    catch( ParseException ex )
    {
      // Parse, application and I/O failures mark the result invalid with the exception message but
      // return true, unlike the no-data case, which returns false.
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      return true;
    }
    catch( ApplicationException ex )
    {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      return true;
    }
    catch( IOException ex )
    {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      return true;
    }
  }



  /**
     * protected method called by evaluate() .. fill the Documents with data
     */
  protected CollectionDocument fillReportDocuments( final Document project, final boolean topProjects ,Map<String, CollectionDocument> data, final DateTime start, final DateTime end)
  {
    CollectionDocument result =
      new CollectionDocumentImpl( application, false );

    Document line = application.create( chartDocumentType );

    TreeMap allOccupations = new TreeMap();

    // The External and Active checks apply only when the field exists. A project with External
    // false is skipped, while a project lacking the field passes.
    if( (project.getValue("External") != null) && (!project.booleanValue("External")) )
      return null;

    if( (project.getValue("Active") != null) && (project.stringValue("Active").equals(ProjectActivity.PASSIVE.toString()) ) )
      return null;

    // In top-projects mode only projects whose ParentProject field exists and is null are summed;
    // a subproject yields an empty map and so null. Otherwise any project with an "Aufwand" part
    // is summed.
    if( topProjects )
    {
      if( ( project.getValue("ParentProject") != null ) && ( project.getValue("ParentProject").isNull() ) )
      {
        if(  this.hasFinishedParts(project) )
          allOccupations = this.sumOccupations(project, start, end, topProjects);
      }
    }
    else
    {
      if( this.hasFinishedParts(project))
      {
        allOccupations = this.sumOccupations(project, start, end, topProjects);
      }
    }
    // A project with no occupation figures returns null rather than an empty collection, so
    // evaluate adds no report for it instead of taking its no-data branch.
    if(allOccupations.size() <= 0 )
      return null;

    double plannedSubtotal      = 0.0;
    double actualSubtotal       = 0.0;
    double overallSubtotal      = 0.0;

    // The first line is a header carrying the project's display name plus a colon in the
    // Occupation column, with no figures.
    line = application.create( chartDocumentType );
    line.setValue( "Occupation", project.getDisplayName() + ":" );
    result.addDocument( line );

    // The map is a TreeMap keyed by occupation name, so the lines come out in ascending name
    // order.
    Iterator keys = allOccupations.keySet().iterator();

    while( keys.hasNext() )
    {
      String occupationName  = ( String )keys.next();
      OccupationStruct struct = ( OccupationStruct )allOccupations.get( occupationName );

      double plannedHours   = 0.0;
      double actualHours    = 0.0;
      double externalCost   = 0.0;

      if( struct != null )
      {
        plannedHours    = struct.plannedHours;
        actualHours     = struct.actualHours;
        externalCost    = struct.externalCost;
      }

      // For example, an external cost of 1200 over 40 assessable hours gives 30 in the per-hour
      // column; with 0 assessable hours that column is left unset rather than divided by zero.
      line = application.create( chartDocumentType );
      line.setValue( "Occupation" , new Value( occupationName ) );
      line.setValue( "PlannedHours" , new Value( plannedHours ) );
      line.setValue( "AssessableHours" , new Value( actualHours ) );
      // The per-hour column gets the external cost divided by the assessable hours; the overall
      // column gets the external cost.
      if( actualHours != 0.0 )
        line.setValue( perHourCaption, new Value( externalCost / actualHours )  );
      line.setValue( overallCaption, new Value( externalCost )  );

      plannedSubtotal += plannedHours;
      actualSubtotal  += actualHours;
      overallSubtotal += externalCost;

      // Besides the per-project subtotals, the instance sums grow with every line. They are set to
      // zero only when the object is created, so they add up across every project this object
      // fills.
      this.plannedHoursSum += plannedHours;
      this.actualHoursSum += actualHours;
      this.overallHoursSum += externalCost;

      result.addDocument( line );
    }

    // The subtotal line has no per-hour value; it carries only planned hours, assessable hours and
    // the overall external cost of this project.
    line = application.create( chartDocumentType );
    line.setValue( "Occupation"      , new Value( application.getCaption( "Chart", "Subtotal" ) ) );
    line.setValue( "PlannedHours"      , new Value( plannedSubtotal ) );
    line.setValue( "AssessableHours"  , new Value( actualSubtotal ) );
    line.setValue( overallCaption      , new Value( overallSubtotal ) );
    result.addDocument( line );

    return result;
  }

  /**
   * Creates the total line over all projects.
   * @return collection containing the total line
   */
  protected CollectionDocument createSum()
  {
    // The total line uses the Sum document type, whose template has an "_" label column and no
    // per-hour field.
    CollectionDocument result = new CollectionDocumentImpl( application, false );

    Document line = application.create( chartDocumentType + "Sum" );
    line.setValue( "_"      , new Value( application.getCaption( "Chart", "Total" ) ) );
    line.setValue( "PlannedHours" , new Value( this.plannedHoursSum ) );
    line.setValue( "AssessableHours" , new Value( this.actualHoursSum ) );
    line.setValue( overallCaption, new Value( this.overallHoursSum )  );

    result.addDocument( line );

    return result;
  }

  /**
   * Sums all Occupations ( Actual Time, Planned Hours, Overall External Cost )
   * @param project the project
   * @return figures per occupation name
   */
  public TreeMap sumOccupations( final Document project, final DateTime start, final DateTime end, final boolean topProjects )
  {
    // Keying by the occupation's Occupation string merges every job with the same occupation name
    // into one entry. Jobs without an occupation are left out of all figures.
    TreeMap<String, OccupationStruct> occupationFigures = new TreeMap<String, OccupationStruct>();

    Project projectUtil = new Project( project );

    CollectionDocument jobs = projectUtil.getJobs( topProjects, true );

    // One computation cache is shared by all pricing calls for this project's jobs.
    ComputationCache recalculateCache = projectile.getComputationCache();

    for( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ )
    {
      Document job = jobs.getDocument( jobIndex );

      Job jobUtil = new Job( job );

      Document occupation = null;

      occupation = jobUtil.getOccupation( false );

      if( occupation != null )
      {
        if( !occupationFigures.containsKey( occupation.stringValue( "Occupation" ) ) )
        {
          double plannedHours   =   0.0;
          double assessableTime =   0.0;

          double externalCost   =   0.0;

          // A missing or null EstimatedTime counts as 0 planned hours.
          if (job.getValue("EstimatedTime") != null && ! job.getValue("EstimatedTime").isNull())
            plannedHours =job.doubleValue("EstimatedTime");

          // When both start and end are null, the job's whole assessable time is used; if either
          // is set, the time is limited to that range.
          if( start == null && end == null )
            assessableTime = jobUtil.getAssessableTime();
          else
            assessableTime = jobUtil.getAssessableTime( start, end );

          try
          {
            // External cost is priced on actual time for the same range. A datastore failure is
            // logged and leaves the job's cost at 0, while its hours are still counted.
            externalCost = ExternalJobPricing.getExternalCost(job, projectile.getSettings(), start, end, recalculateCache, false, ExternalJobPricing.PricingMode.ACTUAL_TIME);
          }
          catch( DatastoreException ex )
          {
            application.log(ex);
          }

          OccupationStruct struct =
            new OccupationStruct( occupation, plannedHours, assessableTime, externalCost );

          occupationFigures.put( occupation.stringValue( "Occupation" ), struct );
        }
        else
        {
          double plannedHours   =   0.0;
          double actualHours    =   0.0;
          double externalCost   =   0.0;

          if (job.getValue("EstimatedTime") != null && ! job.getValue("EstimatedTime").isNull())
            plannedHours =job.doubleValue("EstimatedTime");

          if( start == null && end == null )
            actualHours = jobUtil.getAssessableTime();
          else
            actualHours = jobUtil.getAssessableTime( start, end );

          try
          {
            externalCost = ExternalJobPricing.getExternalCost(job, projectile.getSettings(), start, end, recalculateCache, false, ExternalJobPricing.PricingMode.ACTUAL_TIME);
          }
          catch( DatastoreException ex )
          {
            application.log(ex);
          }

          // The stored struct is updated in place. For example, two jobs of the same occupation
          // with 10 and 5 estimated hours end up as 15 planned hours; the remove and put that
          // follow store the same object again.
          OccupationStruct struct = occupationFigures.get( occupation.stringValue( "Occupation" ) );
          struct.add( plannedHours, actualHours, externalCost );

          occupationFigures.remove( occupation.stringValue( "Occupation" ) );
          occupationFigures.put( occupation.stringValue( "Occupation" ), struct );
        }
      }
    }

    return occupationFigures;
  }

  /**
   * true if the project or one of its subprojects has commission type "Aufwand"
   * @param project the project
   * @return true if such a project was found
   */
  protected boolean hasFinishedParts( final Document project)
  {
    // Returns true if the project's TypeCommision is "Aufwand", otherwise if any subproject
    // returned by getSubprojects has it; a missing or null TypeCommision counts as no match.
    boolean isFinished = false;

    if(project.hasValue("TypeCommision") && ! project.getValue("TypeCommision").isNull() )
    {
      if(project.stringValue("TypeCommision").equals("Aufwand"))
        isFinished = true;
    }

    if( ! isFinished )
    {
      Project projectUtil = new Project( project );

      CollectionDocument projects = projectUtil.getSubprojects( true, false );

      for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ )
      {
        Document currentProject = projects.getDocument( projectIndex );
        if(currentProject.hasValue("TypeCommision") && ! currentProject.getValue("TypeCommision").isNull() )
        {
          if(currentProject.stringValue("TypeCommision").equals("Aufwand"))
            isFinished = true;
        }
      }
    }
    return isFinished;
  }

  /**
   *  Struct that contains the hours and costs of one occupation
   */
  protected class OccupationStruct
  {
    /**
     * Occupation document the figures belong to; the three numbers are sums over all jobs of that
     * occupation added so far.
     */
    public Document occupation;

    public double plannedHours;

    public double actualHours;

    private double externalCost;

    /**
     *  Constructor
     * @param occupation
     * @param plannedHours
     * @param actualHours
     * @param externalCost
     */
    public OccupationStruct( final Document occupation, final double plannedHours, final double actualHours, final double externalCost )
    {
      this.occupation = occupation;
      this.plannedHours = plannedHours;
      this.actualHours = actualHours;
      this.externalCost = externalCost;
    }

    /**
     * Adds one more job's figures, so that after n calls the fields hold the sum over n+1 jobs.
     */
    public void add( final double plannedHours, final double actualHours, final double externalCost )
    {
      this.plannedHours += plannedHours;

      this.actualHours  += actualHours;

      this.externalCost += externalCost;
    }
  }



  /**
   * Registers this chart to the ChartRegistry.
   */
  @Override
  public void registerChart()
  {
    // Registers the class under the AssessmentChart group with the key PerformProjectFinished.
    ChartRegistry.registerChart( "AssessmentChart",
                                 "PerformProjectFinished",
                                 this.getClass() );
  }



  /**
   * Returns the type of this chart.
   *
   * @return  the type of this chart
   */
  public byte getType()
  {
    return 2;
  }



  /**
   * Create document templates used by the report.
   * @return the document templates used by this report
   */
  @Override
  public DocumentTemplate[] createReportSamples()
  {
    // Returns the detail and Sum templates registered by createSessionTemplates, in that order.
    DocumentTemplate[] samples =
      new DocumentTemplate[ 2 ];

    samples[ 0 ] = application.getTemplate( chartDocumentType );
    samples[ 1 ] = application.getTemplate( chartDocumentType + "Sum" );

    return samples;
  }



  /**
   * Flag to indicate, if this class of result documents is designable
   * with infoDESK Report Designer.
   */
  @Override
  public boolean isDesigneableReport()
  {
    return true;
  }

  /**
   * No global templates are created by this chart.
   */
  @Override
  public void createGlobalTemplates()
  {
  }



  /**
   * Inserts the layout(s) of the report(s) into the active session template
   * collection (by 'Default' domain).
   * @param application the application
   */
  @Override
  public void createSessionTemplates( final Application application )
  {
    Projectile projectile = application.getComponentOfType( Projectile.class );

    this.perHourCaption = "";

    this.overallCaption = "";

    // Each caption is the localized text plus the currency symbol in brackets, with spaces and
    // dots replaced by underscores so it can be used as a field name. For example, "Per Hour" with
    // symbol "EUR" becomes "Per_Hour_[EUR]".
    String symbol =  projectile.getDefaultCurrency().getPrintConstant();

    this.perHourCaption = application.getCaption( "Chart", "Per Hour" );
    this.perHourCaption += " [" + symbol + "]";
    this.perHourCaption = StringUtils.change( " ", "_", this.perHourCaption );
    this.perHourCaption = StringUtils.change( ".", "_", this.perHourCaption );

    this.overallCaption = application.getCaption( "Chart", "Overall" );
    this.overallCaption += " [" + symbol + "]";
    this.overallCaption = StringUtils.change( " ", "_", this.overallCaption );
    this.overallCaption = StringUtils.change( ".", "_", this.overallCaption );

    try
    {
      // default template for details
      DocumentHelper dh = new DocumentHelper();

      // The detail template has the Occupation label, two duration fields and two money fields
      // with two decimals, named by the captions, matching the columns fillReportDocuments writes.
      dh.put( "DocumentType=" + chartDocumentType );
      dh.put( "FieldName=Occupation IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=AssessableHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=" + this.perHourCaption +" IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
      dh.put( "FieldName=" + this.overallCaption + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

      Document template = dh.getDocument( application );

      Templates.addSessionTemplate( application,
      "Default",
      createChartTemplate( template ) );
    }
    catch( DuplicateValueException ex )
    {
      // A duplicate-value failure is logged and the Sum template below is still built.
      application.log( ex );
    }

    try
    {
      // default template for sum
      DocumentHelper dh = new DocumentHelper();

      // The Sum template has an "_" label column and no per-hour field, matching the single line
      // createSum writes.
      dh.put( "DocumentType=" + chartDocumentType + "Sum" );
      dh.put( "FieldName=_ IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=AssessableHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=" + this.overallCaption + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

      Document template = dh.getDocument( application );

      Templates.addSessionTemplate( application,
      "Default",
      createChartTemplate( template ) );
    }
    catch( DuplicateValueException ex )
    {
      application.log( ex );
    }

  }



}
