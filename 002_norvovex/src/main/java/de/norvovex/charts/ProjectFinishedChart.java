/*
 * Builds a report of hours and amounts per occupation for a set of projects. evaluate takes the
 * projects from the filtered source data, or queries Project documents by their Active value when
 * the filter gives none, optionally adds subprojects, and sorts them. For each qualifying project,
 * sumOccupations groups its jobs by occupation into a worksheet of its own. Totals kept in
 * instance fields then fill a "Sum" worksheet and, when ShowOccupationsSum is set, an
 * "OccupationsSum" worksheet merged over all projects. format only lays out worksheets that
 * evaluate has already filled.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every total field below is only ever added to, and nothing in this class resets it, so a second
 * evaluate on the same instance starts from the totals of the first.
 */
public class ProjectFinishedChart extends AbstractProjectileChart {

  /**
   * Set only by the application constructor, to sort on the Project field; the no-argument
   * constructor leaves it null, and evaluate calls its comparator.
   */
  protected Sorting sorting;

  /**
   * Running totals over the occupation rows of every evaluated project; createSumTable writes them
   * as the single row of the Sum worksheet.
   */
  protected double plannedHoursSum = 0;
  protected double actualHoursSum = 0;
  protected double overallHoursSum = 0;
  /**
   * Captions include the default currency symbol and also serve as column keys for setFieldValue,
   * so addColumns must set them before any row is written.
   */
  protected String perHourCaption;
  protected String overallCaption;
  /**
   * Stays false unless the request carries a ShowOccupationsSum value; the value set during
   * evaluate also decides which total worksheet format shows.
   */
  protected boolean showOccupationsSum = false;
  /**
   * Maps an occupation name to its OccupationStruct, merged across projects by combineTM;
   * TreeMap's natural String order makes the OccupationsSum rows alphabetical.
   */
  protected TreeMap allProjectsOccupations = new TreeMap();

  protected String internalCaption;
  protected String externalCaption;
  /**
   * Grand totals over all occupations for the final Overall row of the OccupationsSum worksheet.
   */
  protected double totalActualHoursSum = 0;
  protected double totalInternalAmountSum = 0;
  protected double totalExternalAmountSum = 0;

  public ProjectFinishedChart() {
  }

  /**
   * Registers the chart name with the superclass and sets the project sort to the Project field.
   */
  public ProjectFinishedChart( Application application ) {
    super( application, "ProjectFinishedChart" );
    sorting = new Sorting( application );
    sorting.sort( "Project", true );
  }

  /**
   * Worksheet names are collected from last to first and then sorted with a fresh Sorting
   * comparator, so project sheets appear in the comparator's order rather than in creation order.
   * The helper sheets are filtered out of that list, and exactly one total sheet is appended at
   * the end.
   */
  public void format( DocumentWriter output ) {
    Text title = new Text( getTitle() );
    title.setBold( true );
    output.add( title );
    output.add( new DocumentWriter.Space() );
    ValueList sortedList = new ValueListImpl( application );
    Sorting s = new Sorting( application );
    for ( int i = spreadSheet.getWorksheetCount() - 1; i >= 0; i-- ) {
      String name = spreadSheet.getWorksheetName( i );
      sortedList.add( new Value( name ) );
    }
    sortedList.sort( s.getComparator( application ) );
    for ( int i = 0; i < sortedList.size(); i++ ) {
      output.add( new DocumentWriter.Space() );
      String name = sortedList.get( i ).stringValue();
      // These are prefix checks, so a project sheet whose name begins with "Sum" or "Parameter
      // Infos" is also left out of the per-project list.
      if ( !name.equals( "default" ) && !name.startsWith( "Sum" ) && !name.startsWith( "OccupationsSum" ) && !name.startsWith( "Parameter Infos" ) ) {
        ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Project" )+" "+name, name, false );
      }
    }
    // The two conditions are opposites, so either Sum or OccupationsSum is shown, never both, even
    // though evaluate always fills Sum.
    if ( !showOccupationsSum ) {
      output.add( new DocumentWriter.Space() );
      ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Total" ), "Sum", false );
    }
    if ( showOccupationsSum ) {
      ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Total" ), "OccupationsSum", false );
    }
    // Leaves the Sum worksheet selected when addDefaultParameterInfo runs.
    spreadSheet.selectWorksheet( "Sum" );
    ChartUtils.addDefaultParameterInfo( this, output );
  }

  /**
   * Lays out the five columns of a per-project sheet. It stores the per-hour and overall captions
   * that evaluate then uses as field names; with a currency symbol of EUR, the overall caption
   * reads "<Overall caption> [EUR]".
   */
  protected void addColumns( String workSheetName ) {
    DurationFormat durationFormat = application.getComponentOfType( DurationFormat.class );
    Projectile projectile = application.getComponentOfType( Projectile.class );
    String symbol = projectile.getDefaultCurrency().getPrintConstant();
    perHourCaption = application.getCaption( "Chart", "Per Hour" )+" ["+symbol+"]";
    overallCaption = application.getCaption( "Chart", "Overall" )+" ["+symbol+"]";
    int x = 0;
    addColumn( workSheetName, x++, "Occupation", new TemplateBasedValueFormat() );
    addColumn( workSheetName, x++, "Planned Hours", durationFormat );
    addColumn( workSheetName, x++, "Actual Hours", durationFormat );
    addColumn( workSheetName, x++, perHourCaption, new DoubleFormat() );
    addColumn( workSheetName, x++, overallCaption, new DoubleFormat() );
  }

  /**
   * Four columns for the Sum sheet. The label column is keyed by a single space, and
   * createSumTable writes the Total caption there; overallCaption is recomputed with the same text
   * as in addColumns.
   */
  protected void addColumnsSum( String workSheetName ) {
    DurationFormat durationFormat = application.getComponentOfType( DurationFormat.class );
    Projectile projectile = application.getComponentOfType( Projectile.class );
    String symbol = projectile.getDefaultCurrency().getPrintConstant();
    overallCaption = application.getCaption( "Chart", "Overall" )+" ["+symbol+"]";
    int x = 0;
    addColumn( workSheetName, x++, " ", new TemplateBasedValueFormat() );
    addColumn( workSheetName, x++, "Planned Hours", durationFormat );
    addColumn( workSheetName, x++, "Actual Hours", durationFormat );
    addColumn( workSheetName, x++, overallCaption, new DoubleFormat() );
  }

  /**
   * Columns for the OccupationsSum sheet: the label, the occupation name, the hours, and the
   * internal and external amounts. Their captions are stored for createOccupationsSumTable.
   */
  protected void addColumnsOccupationsSum( String workSheetName ) {
    DurationFormat durationFormat = application.getComponentOfType( DurationFormat.class );
    Projectile projectile = application.getComponentOfType( Projectile.class );
    String symbol = projectile.getDefaultCurrency().getPrintConstant();
    internalCaption = application.getCaption( "Chart", "InternalCosts" )+" ["+symbol+"]";
    externalCaption = application.getCaption( "Chart", "ExternalCosts" )+" ["+symbol+"]";
    int x = 0;
    addColumn( workSheetName, x++, " ", new TemplateBasedValueFormat() );
    addColumn( workSheetName, x++, "Occupation", durationFormat );
    addColumn( workSheetName, x++, "Actual Hours", durationFormat );
    addColumn( workSheetName, x++, internalCaption, new DoubleFormat() );
    addColumn( workSheetName, x++, externalCaption, new DoubleFormat() );
  }

  /**
   * Entry point for a chart run. It reads the parameters, builds and sorts the project list, runs
   * the per-project overload for each project, and then writes the total sheets. Those sheets must
   * come last because they read the fields the per-project passes accumulate. It returns true
   * whenever it completes.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
    ComputationCache recalculateCache = ComputationCache.getInstance( application );
    ChartInputDataFilter filter = new ChartInputDataFilter(
        application,
        new ProjectChartFilter( application ),
        application.fullname( "./config/charts/ChartCost.xml" ) );
    Map<String, CollectionDocument> data = filter.getSourceData( parameters );
    SpreadSheet sheet = new SpreadSheet( application );
    sheet.setWorksheetProperty( "BORDER", "1" );

    // If the parameter is absent, the flag keeps whatever value it already had.
    if ( parameters.hasValue( "ShowOccupationsSum" ) ) {
      showOccupationsSum = parameters.booleanValue( "ShowOccupationsSum" );
    }



    // When the source data has no Project collection, Project documents are fetched with a query
    // on the Active field against the passive activity value.
    CollectionDocument projects = data.get( "Project" );
    if ( projects == null ) {
      Query q = new Query();
      q.setDocumentType( "Project" );
      q.addQueryExpression( new QueryExpression( "Active", 
          (byte) 1, new Value( ProjectActivity.PASSIVE.toString() ) ) );
      projects = application.performQuery( q );
    } else {
      // The loop bound is read again on every pass, so subprojects appended here are visited by
      // this same loop, and their own subprojects are appended in turn.
      if ( !parameters.booleanValue( "TopProjectsOnly" ) ) {
        for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
          Document project = null;
          try {
            project = application.getDocument( projects.getDocumentLink( projectIndex ) );
          } catch ( AccessException ex ) {
            application.handleException( ex );
          } catch ( DataNotFoundException ex ) {
            application.handleException( ex );
          }
          Project projectUtil = new Project( project );
          CollectionDocument subprojects = projectUtil.getSubprojects( true, false );
          for ( int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); subprojectIndex++ ) {
            Document subproject = subprojects.getDocument( subprojectIndex );
            projects.addDocument( subproject, (byte) 1 );
          }
        }
      }
    }
    // Sorting happens before the loop so that per-project worksheets are created in project order.
    projects.sort( sorting.getComparator( application ) );
    for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
      try {
        // TopProjectsOnly, Start and End go to every project unchanged; an access or not-found
        // failure goes to handleException, and the loop carries on with the next project.
        evaluate(
            application.getDocument( projects.getDocumentLink( projectIndex ) ),
            parameters.booleanValue( "TopProjectsOnly" ), data,
            parameters.dateTimeValue( "Start" ),
            parameters.dateTimeValue( "End" ),
            recalculateCache );
      } catch ( AccessException ex ) {
        application.handleException( ex );
      } catch ( DataNotFoundException ex ) {
        application.handleException( ex );
      }
    }
    // OccupationsSum is built only after every project has been merged into
    // allProjectsOccupations.
    if ( showOccupationsSum ) {
      createOccupationsSumTable();
    }

    createSumTable();
    return true;
  }

  /**
   * Handles one project. It returns early for a project whose External value exists and is false,
   * and for a passive one. Otherwise it sums occupations when the project qualifies, then writes
   * one row per occupation and a subtotal row to a worksheet named after the project.
   */
  protected void evaluate( Document project, boolean topProjects,
      Map<String, CollectionDocument> data,
      DateTime start, DateTime end,
      ComputationCache recalculateCache ) {

    // Stays empty when the project does not qualify, and the size check below then skips creating
    // a worksheet.
    TreeMap allOccupations = new TreeMap();

    // A project with no External value at all passes this check.
    if ( project.getValue( "External" ) != null && !project.booleanValue( "External" ) ) {
      return;
    }

    if ( project.getValue( "Active" ) != null &&
        project.stringValue( "Active" ).equals( ProjectActivity.PASSIVE.toString() ) ) {
      return;
    }
    // In top-projects mode, only projects whose ParentProject value exists but is null count,
    // which means root projects; otherwise hasFinishedParts alone decides.
    if ( topProjects ) {
      if ( project.getValue( "ParentProject" ) != null &&
          project.getValue( "ParentProject" ).isNull() && hasFinishedParts( project ) ) {
        allOccupations = sumOccupations( project, start, end, topProjects, recalculateCache );
        if ( showOccupationsSum ) {
          allProjectsOccupations = combineTM( allProjectsOccupations, allOccupations );
        }
      }
    } else {
      if ( hasFinishedParts( project ) ) {
        allOccupations = sumOccupations( project, start, end, topProjects, recalculateCache );
        if ( showOccupationsSum ) {
          allProjectsOccupations = combineTM( allProjectsOccupations, allOccupations );
        }
      }
    }
    if ( allOccupations.size() > 0 ) {
      String projectName = project.stringValue( "Project" );
      // Number takes the place of the Project field when set; with Number "P-17" and Description
      // "Website", the sheet is named "P-17 - Website".
      if ( !project.getValue( "Number" ).isNull() ) {
        projectName = project.stringValue( "Number" );
      }
      String name = projectName + " - " + project.stringValue( "Description" );
      spreadSheet.selectWorksheet( name );
      addColumns( name );
      generateColumnHeaders();
      // Rows start directly below whatever generateColumnHeaders produced.
      int row = spreadSheet.getMaxY() + 1;

      double plannedSubtotal = 0;
      double actualSubtotal = 0;
      double overallSubtotal = 0;

      OccupationStruct struct = null;
      // TreeMap iteration lists occupations in alphabetical order.
      for ( Iterator iterator = allOccupations.keySet().iterator(); iterator.hasNext(); ) {
        String occupationName = (String) iterator.next();
        struct = (OccupationStruct) allOccupations.get( occupationName );
        double plannedHours = 0;
        double actualHours = 0;
        double externalAmount = 0;
        if ( struct != null ) {
          plannedHours = struct.plannedHours;
          actualHours = struct.actualHours;
          externalAmount = struct.externalAmount;
        }

        setFieldValue( "Occupation", row, occupationName );
        setFieldValue( "Planned Hours", row, plannedHours );
        setFieldValue( "Actual Hours", row, actualHours );
        // The per-hour rate is the external amount over the assessable hours: 1200 over 16 hours
        // gives 75.
        setFieldValue( perHourCaption, row, externalAmount / actualHours );
        setFieldValue( overallCaption, row, externalAmount );
        plannedSubtotal += plannedHours;
        actualSubtotal += actualHours;
        overallSubtotal += externalAmount;
        // Each row also feeds the instance totals that createSumTable writes later.
        plannedHoursSum += plannedHours;
        actualHoursSum += actualHours;
        overallHoursSum += externalAmount;
        row++;
      }
      // Subtotal row for this project; its per-hour cell gets a single space instead of a rate.
      setFieldValue( "Occupation", row, application.getCaption( "Chart", "Subtotal" ) );
      setFieldValue( "Planned Hours", row, plannedSubtotal );
      setFieldValue( "Actual Hours", row, actualSubtotal );
      setFieldValue( perHourCaption, row, " " );
      setFieldValue( overallCaption, row, overallSubtotal );
      row++;
    }
  }

  /**
   * Writes the header unconditionally. Rows appear only when some project contributed occupations:
   * one row per occupation, each labelled with the Total caption, then an Overall row with the
   * grand totals.
   */
  protected void createOccupationsSumTable() {
    spreadSheet.selectWorksheet( "OccupationsSum" );
    addColumnsOccupationsSum( "OccupationsSum" );
    generateColumnHeaders();
    int row = spreadSheet.getMaxY() + 1;
    if ( allProjectsOccupations.size() > 0 ) {

      OccupationStruct struct = null;
      for ( Iterator iterator = allProjectsOccupations.keySet().iterator(); iterator.hasNext(); ) {
        String occupationName = (String) iterator.next();
        struct = (OccupationStruct) allProjectsOccupations.get( occupationName );
        double actualHours = 0;
        double externalAmount = 0;
        double internalAmount = 0;

        if ( struct != null ) {
          actualHours = struct.actualHours;
          externalAmount = struct.externalAmount;
          internalAmount = struct.internalAmount;

        }

        setFieldValue( " ", row, application.getCaption( "Chart", "Total" ) );
        setFieldValue( "Occupation", row, occupationName );
        setFieldValue( "Actual Hours", row, actualHours );
        setFieldValue( internalCaption, row, internalAmount );
        setFieldValue( externalCaption, row, externalAmount );

        // These sums are instance fields, so the Overall row reflects every occupation row written
        // here.
        totalActualHoursSum += actualHours;
        totalInternalAmountSum += internalAmount;
        totalExternalAmountSum += externalAmount;
        row++;
      }
      setFieldValue( " ", row, application.getCaption( "Chart", "Total" ) );
      setFieldValue( "Occupation", row, application.getCaption( "Chart", "Overall" ) );
      setFieldValue( "Actual Hours", row, totalActualHoursSum );
      setFieldValue( internalCaption, row, totalInternalAmountSum );
      setFieldValue( externalCaption, row, totalExternalAmountSum );
      row++;
    }
  }

  /**
   * Writes one Total row from the sums that the per-project evaluate accumulated across all
   * projects.
   */
  protected void createSumTable() {
    spreadSheet.selectWorksheet( "Sum" );
    addColumnsSum( "Sum" );
    generateColumnHeaders();
    int row = spreadSheet.getMaxY() + 1;

    setFieldValue( " ", row, application.getCaption( "Chart", "Total" ) );
    setFieldValue( "Planned Hours", row, plannedHoursSum );
    setFieldValue( "Actual Hours", row, actualHoursSum );
    setFieldValue( overallCaption, row, overallHoursSum );
    row++;

  }

  /**
   * @param project
   * @param start
   * @param end
   * @param topProjects
   * @param recalculateCache 
   * @return occupation name -> OccupationStruct (planned hours, assessable hours, external and internal amount)
   */
  public TreeMap sumOccupations( Document project,
      DateTime start, DateTime end, boolean topProjects,
      ComputationCache recalculateCache ) {

    // Keyed by the occupation's "Occupation" string, so jobs from different occupation documents
    // that share that text are merged; jobs without an occupation are skipped.
    TreeMap<String, OccupationStruct> occupationFigures = new TreeMap<String, OccupationStruct>();
    Project projectUtil = new Project( project );
    // The topProjects flag is passed straight to getJobs.
    CollectionDocument jobs = projectUtil.getJobs( topProjects, true );
    Document job;
    for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
      job = jobs.getDocument( jobIndex );
      Job jobUtil = new Job( job );
      Document occupation = null;
      occupation = jobUtil.getOccupation( false );
      if ( occupation != null ) {
        // The first job of an occupation creates its struct, and later jobs add into it. Both
        // branches compute the same four figures in the same way.
        if ( !occupationFigures.containsKey( occupation.stringValue( "Occupation" ) ) ) {
          double plannedHours = 0;
          double assessableTime = 0;
          double externalPrice = 0;
          double internalPrice = 0;
          // The internal price is looked up only for the OccupationsSum view; otherwise it stays
          // 0, and so does the internal amount.
          if ( showOccupationsSum ) {
            internalPrice = getInternalPrice( job );
          }
          if ( job.getValue( "EstimatedTime" ) != null && !job.getValue( "EstimatedTime" ).isNull() ) {
            plannedHours = job.doubleValue( "EstimatedTime" );
          }
          // The whole-job assessable time is used only when both bounds are null; if either one is
          // set, the ranged overload gets both, nulls included.
          if ( start == null && end == null ) {
            assessableTime = jobUtil.getAssessableTime();
          } else {
            assessableTime = jobUtil.getAssessableTime( start, end );
          }
          try {
            // If the external cost lookup fails, handleException is called and externalPrice stays
            // 0 for this job.
            externalPrice = ExternalJobPricing.getExternalCost( job, projectile.getSettings(), start, end, recalculateCache,
                false,
                ExternalJobPricing.PricingMode.ASSESSABLE_TIME );
          } catch ( DatastoreException ex ) {
           application.handleException( ex );
          }
          // The internal amount is hours times hourly price: 12.5 assessable hours at 60 gives
          // 750.
          OccupationStruct struct = new OccupationStruct( occupation, plannedHours, assessableTime, externalPrice, assessableTime*internalPrice );
          occupationFigures.put( occupation.stringValue( "Occupation" ), struct );
        } else {
          double plannedHours = 0;
          double assessableTime = 0;
          double externalPrice = 0;
          double internalPrice = 0;
          if ( showOccupationsSum ) {
            internalPrice = getInternalPrice( job );
          }
          if ( job.getValue( "EstimatedTime" ) != null && !job.getValue( "EstimatedTime" ).isNull() ) {
            plannedHours = job.doubleValue( "EstimatedTime" );
          }
          if ( start == null && end == null ) {
            assessableTime = jobUtil.getAssessableTime();
          } else {
            assessableTime = jobUtil.getAssessableTime( start, end );
          }
          try {
            externalPrice = ExternalJobPricing.getExternalCost( job, projectile.getSettings(), start, end, recalculateCache,
                false,
                ExternalJobPricing.PricingMode.ASSESSABLE_TIME );
          } catch ( DatastoreException ex ) {
           application.handleException( ex );
          }
          // The stored struct is changed in place; the remove and put below store the same object
          // again under the same key.
          OccupationStruct struct = occupationFigures.get( occupation.stringValue( "Occupation" ) );
          struct.add( plannedHours, assessableTime, externalPrice, assessableTime * internalPrice);
          occupationFigures.remove( occupation.stringValue( "Occupation" ) );
          occupationFigures.put( occupation.stringValue( "Occupation" ), struct );
        }
      }
    }
    return occupationFigures;
  }

  /**
   * Running totals for one occupation. actualHours carries the assessable time from
   * sumOccupations, and the occupation document passed in is not kept.
   */
  protected class OccupationStruct {

    private double plannedHours;
    private double actualHours;
    private double externalAmount;
    private double internalAmount;

    public OccupationStruct( Document occupation, double plannedHours, double actualHours, double externalAmount, double internalAmount ) {
      this.plannedHours = plannedHours;
      this.actualHours = actualHours;
      this.externalAmount = externalAmount;
      this.internalAmount = internalAmount;

    }

    /**
     * Adds hours only; both amounts stay unchanged.
     */
    public void add( double plannedHours, double actualHours ) {
      this.plannedHours += plannedHours;
      this.actualHours += actualHours;
    }

    /**
     * Adds all four figures; combineTM and sumOccupations use this form.
     */
    public void add( double plannedHours, double actualHours, double externalAmount, double internalAmount ) {
      this.plannedHours += plannedHours;
      this.actualHours += actualHours;
      this.externalAmount += externalAmount;
      this.internalAmount += internalAmount;
    }

    public double getPlannedHours() {
      return plannedHours;
    }

    public double getActualHours() {
      return actualHours;
    }

    public double getExternalAmount() {
      return externalAmount;
    }

    public double getInternalAmount() {
      return internalAmount;
    }
  }

  /**
   * True if the project or one of its subprojects has the commission type "Aufwand".
   */
  protected boolean hasFinishedParts( Document project ) {
    boolean isFinished = false;
    if ( project.hasValue( "TypeCommision" ) && !project.getValue( "TypeCommision" ).isNull() && project.stringValue( "TypeCommision" ).equals( "Aufwand" ) ) {
      isFinished = true;
    }
    // Subprojects are checked only if the project itself does not match; the loop keeps going
    // after a match, which leaves the result unchanged.
    if ( !isFinished ) {
      Project projectUtil = new Project( project );
      CollectionDocument projects = projectUtil.getSubprojects( true, false );
      Document currentProject = null;
      for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
        currentProject = projects.getDocument( projectIndex );
        if ( currentProject.hasValue( "TypeCommision" ) &&
            !currentProject.getValue( "TypeCommision" ).isNull() && currentProject.stringValue( "TypeCommision" ).equals( "Aufwand" ) ) {
          isFinished = true;
        }
      }
    }
    return isFinished;
  }

  /**
   * Merges the occupation figures of one project into the totals of all projects.
   */
  protected TreeMap combineTM( TreeMap<String, OccupationStruct> allProjectsOccupations, TreeMap allOccupations ) {

    // The given target map is returned and modified, not a copy. Structs are shared by reference,
    // so later merges add into objects that came from an earlier project's map. Each project's
    // rows are written after its merge, so those rows keep their values.
    if ( allProjectsOccupations.size() <= 0 ) {
      for ( Iterator iterator = allOccupations.keySet().iterator(); iterator.hasNext(); ) {
        String occupationName = (String) iterator.next();
        OccupationStruct struct = (OccupationStruct) allOccupations.get( occupationName );
        allProjectsOccupations.put( occupationName, struct );
      }
    } else {
      OccupationStruct struct1;
      OccupationStruct struct2;
      for ( Iterator iterator = allOccupations.keySet().iterator(); iterator.hasNext(); ) {
        String occupationName = (String) iterator.next();
        struct2 = (OccupationStruct) allOccupations.get( occupationName );
        if ( allProjectsOccupations.containsKey( occupationName ) ) {
          struct1 = allProjectsOccupations.get( occupationName );
          struct1.add( struct2.getPlannedHours(), struct2.getActualHours(), struct2.getExternalAmount(), struct2.getInternalAmount() );
        } else {
          allProjectsOccupations.put( occupationName, struct2 );
        }
      }
    }
    return allProjectsOccupations;
  }

  /**
   * Internal hourly price of the job's employee, taken from a matching contract if one exists.
   */
  protected double getInternalPrice( Document job ) {

    // The employee's own InternalPrice is the fallback. If the job has both planning dates, a
    // contract overlapping the job can replace it; without them, the contract valid now, or else
    // the next one after now, is used.
    DocumentLink employeeLink = null;
    Document employee = null;
    double internalPrice = 0.0;
    try {
      employeeLink = job.documentLinkValue( "Employee" );
      employee = application.getDocument( employeeLink );
      if ( employee != null ) {
        if ( !employee.getValue( "InternalPrice" ).isNull() ) {
          internalPrice = employee.doubleValue( "InternalPrice" );
        }
        Employee employeeUtil = new Employee( employee );
        DateTime jobBegin = new DateTime();
        DateTime jobEnd = new DateTime();
        if ( !job.getValue( "BeginDatePlanning" ).isNull() && !job.getValue( "EndDatePlanning" ).isNull() ) {
          jobBegin = job.dateValue( "BeginDatePlanning" );
          jobEnd = job.dateValue( "EndDatePlanning" );
          ValueList contracts = employee.collectionValue( "Contracts" );
          DocumentLink contractLink = null;
          Document contractDoc;
          DateTime contractBegin, contractEnd;
          double contractInternalPrice;
          for ( int contractIndex = 0; contractIndex < contracts.size(); contractIndex++ ) {
            contractLink = contracts.get( contractIndex ).documentLinkValue();
            // Access control is switched off on the contract link before fetching. A contract that
            // still cannot be read is logged and skipped.
            contractLink.setAccessControl( false );
            contractDoc = null;
            try {
              contractDoc = application.getDocument( contractLink );
            } catch ( AccessException ex ) {
              application.log( ex );
            } catch ( DataNotFoundException ex ) {
              application.log( ex );
            }
            if ( contractDoc != null ) {
              contractBegin = null;
              contractEnd = null;
              contractInternalPrice = 0.0;
              if ( !contractDoc.getValue( "ContractBegin" ).isNull() ) {
                contractBegin = contractDoc.dateValue( "ContractBegin" );
              }
              if ( !contractDoc.getValue( "ContractEnd" ).isNull() ) {
                contractEnd = contractDoc.dateValue( "ContractEnd" );
              }
              if ( !contractDoc.getValue( "InternalPrice" ).isNull() ) {
                contractInternalPrice = contractDoc.doubleValue( "InternalPrice" );
              }
              // Only contracts with a positive price count. Each match overwrites the last, so the
              // last matching contract in the list wins.
              if ( contractInternalPrice > 0.0d ) {
                // An open-ended contract matches if it starts on or before the job end.
                if ( contractBegin != null && contractEnd == null ) {
                  if ( contractBegin.compare( jobEnd ) <= 0 ) {
                    internalPrice = contractInternalPrice;
                  }
                } else if ( contractBegin != null && contractEnd != null ) {
                  // A bounded contract matches if it spans the job end, the job begin, or the
                  // whole job. With a job from day 10 to day 20, a contract from day 15 to day 30
                  // matches, while one from day 12 to day 18 does not.
                  if ( (contractEnd.compare( jobEnd ) >= 0 && contractBegin.compare( jobEnd ) <= 0) ||
                      (contractEnd.compare( jobBegin ) >= 0 && contractBegin.compare( jobBegin ) <= 0) ||
                      (contractEnd.compare( jobEnd ) >= 0 && contractBegin.compare( jobBegin ) <= 0) ) {
                    if ( contractBegin.compare( jobEnd ) <= 0 ) {
                      internalPrice = contractInternalPrice;
                    }
                  }
                }
              }
            }
          }
        } else {
          // With no planning dates, the contract valid now is used; if there is none, the next one
          // after now is used.
          Document currentContract = employeeUtil.getContract( new DateTime() );
          if ( currentContract == null ) {
            try {
              currentContract = employeeUtil.getContractAfter( new DateTime() );
            } catch ( DatastoreException ex ) {
              application.handleException( ex );
            }
          }
          if ( currentContract != null ) {
            internalPrice = currentContract.doubleValue( "InternalPrice" );
          }
        }
      }
    } catch ( AccessException ex ) {
    } catch ( DataNotFoundException ex ) {
      application.handleException( ex );
    }
    return internalPrice;
  }

  @Override
  public void registerChart() {
    // Registers this class with ChartRegistry under the names AssessmentChart and
    // PerformProjectFinishedChart.
    ChartRegistry.registerChart( "AssessmentChart", "PerformProjectFinishedChart", getClass() );
  }

}
