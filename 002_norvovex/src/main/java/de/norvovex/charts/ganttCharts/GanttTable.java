/*
 * Builds a hierarchical Gantt table report from selected projects, units, jobs and milestones.
 * evaluate resolves the selection, fills relevantJobsVector and useUnitsOrJobs, then walks each
 * top project through addProjectData, which appends project, milestone, job or process rows to one
 * shared row collection and recurses into subprojects. Per-job hours, costs, dates and progress
 * come from getTimeAndEffort, which clips estimates to the chart window via getEstimatedTime;
 * TimeAndEffort sums them bottom-up so each parent row shows its subtree's totals.
 * createSessionTemplates defines the GanttTable row template the rows rely on.
 */
package de.norvovex.charts.ganttCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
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
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.consolidator.LastEstimation;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.JobEndDeviationStatus;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.info.JobEndDeviations;
import de.norvovex.project.Employee;
import de.norvovex.project.Unit;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Report-based chart whose rows are plain documents of type GanttTable. The fields below are set
 * in the constructor and in evaluate and then read by the private row builders, so evaluate must
 * have run its selection step before addProjectData and its helpers are called.
 */
public class GanttTable extends AbstractReportBasedChart {

  //****************************************************************************
  // Constant Block
  //****************************************************************************

  /** documentType fuer Chart-Daten */
  private final static String chartDocumentType = "GanttTable";
  
  //****************************************************************************
  // Variables Block for Attributes
  //****************************************************************************

  /** Gibt an, wieviele Stunden ein Arbeitstag hat */
  private double workTimeDay = 8;

  /**
   * Set to true by evaluate when the CalculateCosts parameter is present and true;
   * getTimeAndEffort then resolves salary strings and hourly prices, otherwise every cost value
   * stays 0 and EmployeeSalary stays an empty string.
   */
  private boolean calculateCosts = false;


  /** Der relevanten Jobs aus den ausgewaehlten Einheiten */
  private Vector<DocumentLink> relevantJobsVector = new Vector<DocumentLink>();


  /** Gibt an, ob die Mitarbeiter der Einheit beruecksichtig werden.
   *  Wenn nicht, dann werden nur die Jobs der ausgewaehlten Einheiten in die Berechnung miteinbezogen
   */
  private boolean takeEmployeeUnit = false;

  /** Wurde relevantJobsVector mit Daten gefuellt,
   *  dann werden nur die Jobs aus diesem fuer Berechnungen verwendet
   */
  private boolean useUnitsOrJobs = false;

  /** <code>true</code> bedeutet, dass jobbezogene Abweichungen mit ausgegeben werden */
  private boolean showDeviationState;

  //****************************************************************************
  // Constructor Block
  //****************************************************************************

  public GanttTable() {
  }

  /**
   * Reads the working hours of the current user's calendar into workTimeDay, which divides every
   * hour value into person days (Pd). Without a user or calendar the default of 8 stays, and a
   * calendar returning 0 or less also falls back to 8, so 16 h always becomes a finite 2 Pd.
   */
  public GanttTable( Application application ) {
    super( application, "Chart_Gantt_Delta" );

    // Runs first so that the GanttTable template, whose document type equals chartDocumentType,
    // already exists when evaluate later creates row documents of that type.
    createSessionTemplates(application);

    Projectile projectile = application.getComponentOfType( Projectile.class );

    // Get working hours of the current user
    Document user = projectile.getUser();
    // No current user leaves workTimeDay at its initial 8 hours.
    if( user != null ) {
      Employee u = new Employee(user);
      Calendar calendar = u.getCalendar();
      if( calendar != null ) workTimeDay = calendar.getWorkingHoursDay();
      // Guards every later division by workTimeDay against zero or negative calendar values.
      if( workTimeDay <= 0) workTimeDay = 8.0;
    }

    showDeviationState = false;
    Document config = projectile.getCustomization("Projectile");
    // Only the presence of AheadThreshold in the customization counts, not its value;
    // createSessionTemplates uses the same test to add the deviation columns, so rows get
    // deviation values only when the template has those fields.
    if(config.hasValue("AheadThreshold")) {
      // Globale Einstellungen liegen vor
      showDeviationState = true;
    }

  }

  /**
   * Resolves the filter parameters into projects, units and jobs, builds all rows, then renders
   * them with the GanttTable report definition. Returns true whenever at least one row was built,
   * even if rendering then failed and the result was marked invalid; returns false with a "No data
   * found" message when no row was produced.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
    Projectile projectile = application.getComponentOfType( Projectile.class );
    ComputationCache  recalculateCache = projectile.getComputationCache();
    // getSourceData yields collections keyed by document type name ("Project", "Unit", "Job",
    // "Milestone"); any key may be missing, which is why each lookup below handles null.
    ChartInputDataFilter filter = new ChartInputDataFilter( application, new Chart_GanttFilter( application ),  Fullname.fullname( "./config/charts/Empty.xml" ) );
    Map<String, CollectionDocument> data = filter.getSourceData( parameters );


      // The Show* flags pick the row kinds; showProcesses and showJobs are alternatives in
      // addProjectData, while the project row depends on both ShowProjects and TopProjectsOnly.
      boolean showProcesses = parameters.booleanValue("ShowProcesses");

      boolean showMilestones = parameters.booleanValue("ShowMilestones");

      boolean showJobs = parameters.booleanValue("ShowJobs");

      boolean showProjects = parameters.booleanValue("ShowProjects");

      boolean showTopProjectsOnly = parameters.booleanValue("TopProjectsOnly");

      // Stored in the field because the job selection below and the unit query both branch on it.
      takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");
      // Process mode groups jobs into process rows, so job rows are switched off; addProjectData
      // never calls addJobData in that mode anyway.
      if(showProcesses){
        showJobs = false;
      }



      // Either bound may be null; a null Start means no lower clipping of time bits and estimates,
      // a null End means no upper clipping.
      DateTime chartBegin = parameters.dateTimeValue( "Start" );
      DateTime chartEnd = parameters.dateTimeValue( "End" );

      // Only switches costs on; the field starts false.
      if(parameters.hasValue("CalculateCosts")&& parameters.booleanValue("CalculateCosts")){
        calculateCosts = true;
      }

      CollectionDocument projects = data.get( "Project" );
      // Missing selections become empty collections so that the getDocumentCount calls below need
      // no null checks.
      if( projects == null ) projects = new CollectionDocumentImpl( application, false );

      CollectionDocument units = data.get( "Unit" );
      if( units == null ) units = new CollectionDocumentImpl( application, false );

      // May stay null; then, unless units drive the job list, every job of the chosen projects
      // counts.
      CollectionDocument jobs = data.get( "Job" );

      // Without an explicit End the latest Date among the selected milestones becomes the chart
      // end; milestones without a Date are ignored, and with none left chartEnd stays null. Of two
      // milestones the one with the later date wins because compare returns a negative value when
      // lastMSDate is earlier.
      if(chartEnd == null){
        CollectionDocument milestones = data.get( "Milestone" );
        DateTime msDate = null;
        DateTime lastMSDate = null;
        Document msDoc = null;
        if(milestones!= null){
          for(int msi=0; msi < milestones.getDocumentCount(); msi++ ){
            msDoc = milestones.getDocument(msi);
            if(!msDoc.getValue("Date").isNull()){
              msDate = msDoc.dateValue("Date");
              if(lastMSDate == null){
                // Copied, so later changes to the chart end cannot alter the milestone document's
                // own date.
                lastMSDate = new DateTime (msDate);
              }else{
                if(lastMSDate.compare(msDate) < 0){
                  lastMSDate = new DateTime (msDate);
                }
              }
            }
          }
        }
        if(lastMSDate != null){
          // Wert setzen
          chartEnd = new DateTime(lastMSDate);
        }
      }
      // Die Jobs mit Units zum Projekt hinzufuegen.
      // Und alle Projekte der Units hinzufuegen
      if(takeEmployeeUnit && units != null ){
        // With TakeEmployeeUnit every member of every selected unit is collected, duplicates are
        // dropped, and all jobs of these employees are loaded, replacing any job selection from
        // the filter; the projects of those jobs are then added in the job loop below.
        Vector<DocumentLink> unitEmployeesVector = new Vector<DocumentLink>();
        CollectionDocument units_Employees = new CollectionDocumentImpl( application, false );
        for(int unitIndex = 0; unitIndex < units.getDocumentCount(); unitIndex++){
          Document unitDoc = units.getDocument(unitIndex);
          Unit unitUtil = new Unit(unitDoc);
          CollectionDocument unitMembers = unitUtil.getMembers(true, true);
          units_Employees.add(unitMembers, false,  (byte) 1);
        }

        for(int employeeIndex = 0; employeeIndex < units_Employees.getDocumentCount(); employeeIndex++){
          Document employee = units_Employees.getDocument(employeeIndex);
          DocumentLink employeeLink = new DocumentLink(employee);
          // DocumentLink equality is what makes contains drop an employee who belongs to more than
          // one selected unit.
          if(!unitEmployeesVector.contains(employeeLink)){
            unitEmployeesVector.add(employeeLink);
          }
        }

        Query jobQuery = new Query();
        jobQuery.setDocumentType("Job");
        // Access control is off so that jobs of unit members are loaded regardless of the current
        // user's rights on them.
        jobQuery.setAccessControl( false );

        // Loads the jobs whose Employee equals one of the collected employee links.
        jobs = projectile.bulkLoad( jobQuery, projectile.getQueryPackages( "Employee", "=", unitEmployeesVector) );
        useUnitsOrJobs = true;

      }// Nur Units und Jobs vorgegeben


      // Every selected or unit-derived job adds its project to projects and its link to
      // relevantJobsVector; from then on addJobData and addProcessData only count jobs found in
      // that vector. useUnitsOrJobs becomes true even for an empty job collection, in which case
      // no job passes the test.
      if(jobs != null){
        for(int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++){
          Document jobDoc = jobs.getDocument(jobIndex);
          DocumentLink jobLink = new DocumentLink(jobDoc);

          // Die Projekte finden
          if(!jobDoc.getValue("Project").isNull()){
            DocumentLink projectLink = jobDoc.documentLinkValue("Project");
            try {
              // Access or not-found failures go to handleException; the job link is still recorded
              // below.
              projects.addDocument( application.getDocument( projectLink ), (byte) 1 );
            } catch( AccessException ex ) {
              application.handleException( ex );
            } catch( DataNotFoundException ex ) {
              application.handleException( ex );
            }
          }

          // Keeps each job link once, since a job can reach this loop only once per collection but
          // the vector lives across the method.
          if( !relevantJobsVector.contains( jobLink ) ) relevantJobsVector.add( jobLink );
        }
        useUnitsOrJobs = true;
      }// Auswahl Jobs vorhanden



      // No project known but units chosen: load top-level projects (empty ParentProject),
      // restricted to the selected units unless TakeEmployeeUnit is set, in which case the unit
      // restriction is skipped. Otherwise the known projects are reduced to top level and sorted.
      if( projects.getDocumentCount() <= 0 && units.getDocumentCount() > 0 ) {
        Query q = new Query();
        q.setDocumentType( "Project" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        // Top-Projekte der Einheiten
        q.add( Query.exp("ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK) ) );
        if( !takeEmployeeUnit && units.getDocumentCount() > 0 ) {

          QueryExpression[] unitExpressions = new QueryExpression[units.getDocumentCount() ];
          for( int unitIndex=0; unitIndex<units.getDocumentCount(); unitIndex++ ) {
            // One Unit expression per selected unit, each compared with that unit's link; the
            // expressions are combined into a single expression added to the query.
            unitExpressions[unitIndex] = new QueryExpression("Unit", (byte) 8, new Value(units.getDocumentLink( unitIndex )) );
          }
          QueryExpression combined = new QueryExpression(false, unitExpressions );

          q.add( combined );
        }

        q.setSorting( new DescriptiveSorting() );

        // The query result replaces the empty project collection; DescriptiveSorting sets its
        // order and with it the order of the rows.
        projects = application.performQuery( q );
      } else {
        // Only top level
        projects = projectile.getTopProjects( projects );
        // addProjectData descends into Subprojects by itself, so starting from top-level projects
        // as returned by getTopProjects keeps each subproject inside its parent's block of rows.
        projects.sort( application.getDescriptiveSorting() );
      }

      // Replaced by NO_CACHE inside the block below, so progress and deviation lookups run with
      // NO_CACHE.
      TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
      boolean preCaching = true;
      if(preCaching){
        // Flat list configuration covering the root and its jobs and subprojects, with project
        // entries themselves excluded from the result.
        FlatListConfiguration GET_ALL_JOBS = new FlatListConfiguration();
        GET_ALL_JOBS.setIncludeRoot( true );
        GET_ALL_JOBS.addJobs();
        GET_ALL_JOBS.addProjects();
        GET_ALL_JOBS.setIncludeProjects( false );

        // Flattened jobs of every chosen project, keyed by job id.
        Map<String, Job> jobsById = new HashMap<String, Job>();
        for( int i=0; i<projects.getDocumentCount(); i++ ) {
          Project project = new ProjectDocument( projects.getDocument( i ) );
          List jobList = project.flatten( GET_ALL_JOBS );
          Iterator j=jobList.iterator();
          while(j.hasNext()){
            Job job = (Job)j.next();
            jobsById.put(job.getId(),job);
          }
        }

        timeTrackingCache = TimeTrackingCache.NO_CACHE;
      }

      // Rows are kept in insertion order; each row's Key is the row count at creation, so Key
      // equals its position and the report shows rows in tree order.
      CollectionDocument reportData = new CollectionDocumentImpl( application, false );
      for( int i=0; i<projects.getDocumentCount(); i++ ) {
        // Top projects start at level 1; each recursion step adds one level.
        addProjectData( reportData, projects.getDocumentLink( i ), chartBegin, chartEnd, 1, showProcesses, showMilestones, showJobs, showProjects, showTopProjectsOnly, recalculateCache, timeTrackingCache );
      }

    // Create the report against which the data will be rendered
    ReportDefinition reportDefinition = getReportDefinition( "GanttTable", parameters );

    // The template of the first row defines the report layout for all rows; createChartTemplate is
    // used only when that row has none.
    if( reportData.getDocumentCount() > 0 ) {
      // Override the format of reportDefinition
      Document line = reportData.getDocument( 0 );
      DocumentTemplate template = line.getTemplate();
      if( template == null ) {
        template = createChartTemplate( line );
      }
      reportDefinition.setTemplate( template );

      // Create report from report definition
      byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

      // The first downloadable charts directory receives the generated files.
      String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
      String outputDirectory = fileNames[0];

      String urlBase = FileUtils.getUrlBase( application );

      try {

      Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

      TokenStream parameterInfo = new TokenStream();
      // The parameter description is written first and the evaluated original footer is flushed
      // after it into the same token stream, which then becomes the new footer, so the footer
      // shows parameters followed by the designed footer content.
      ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

      Block reportFooter = report.getReportFooter();
      if( reportFooter != null ) {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }
      report.setReportFooter( parameterInfo );

      // generate writes the report into outputDirectory and the produced files are attached to the
      // result.
      result.addFiles( report.generate( outputDirectory ) );

      } catch( ParseException ex ) {
        // Each failure kind is handled the same way: logged, result marked invalid and the
        // exception message used as the error text; the method still returns true below.
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } catch( ApplicationException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } catch( IOException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      } catch(BaseException ex ) {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }

      // true means rows were built; whether rendering succeeded is carried by result.setValid.
      return true;
    } else {
      // Reached when the selection yielded no visible row, for example when every Show flag is
      // off.
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
      return false;
    }
  }

  /**
   * Adds the rows for one project and its subtree and returns the summed figures of every job
   * below it, including subprojects, so a parent row totals its whole subtree. The project row is
   * added before its children to keep tree order but filled after them, because its values need
   * the children's totals. On access failure the project is skipped; the figures gathered so far
   * are returned either way.
   */
  private TimeAndEffort addProjectData( CollectionDocument reportData, DocumentLink projectLink, DateTime chartBegin, DateTime chartEnd, int level, boolean showProcesses, boolean showMilestones, boolean showJobs, boolean showProjects, boolean showTopProjectsOnly, ComputationCache recalculateCache, TimeTrackingCache timeTrackingCache )
  {
    // Starts from the default constructor, so timeToCompletion and timeToCompletionJob begin at
    // 0.0 and are never null on a project's figures.
    TimeAndEffort figures=new TimeAndEffort();

    try {
      Document project = application.getDocument( projectLink );
      // Two spaces per level: a top project at level 1 gets 2 spaces, its subproject 4.
      String indent = StringUtils.repeat("  ",level);
      String levelKey = indent + project.stringValue("Project");
      String levelNumber = indent + project.stringValue("Number");
      Document row = null;
      // A project without ParentProject counts as top project for the TopProjectsOnly filter.
      boolean isTopProject  = project.getValue("ParentProject").isNull();

      // Reduces to: showProjects without TopProjectsOnly, or TopProjectsOnly on a top project.
      // With both flags set a subproject gets no row; with neither set no project row appears but
      // its jobs still do.
      if( ( showProjects || showTopProjectsOnly ) && ( (showProjects && !showTopProjectsOnly) ||
        (showTopProjectsOnly && showProjects && isTopProject) || (showTopProjectsOnly && !showProjects && isTopProject) ) )
      {
        row = application.createDocument( this.chartDocumentType );
        // Taken before addDocument, so Key equals this row's index in reportData.
        row.setValue( "Key", reportData.getDocumentCount() );
        row.setValue( "Document", projectLink );

        // Inserted now so the project row precedes its milestones, jobs and subprojects in the
        // output.
        reportData.addDocument( row );
        row.setValue("HierarchyLevel",level);
        row.setValue("LevelKey",levelKey);
        row.setValue("LevelNumber",levelNumber);
        row.setValue("Description", project.getValue("Description"));

        // Projektmanager

        row.setValue("Employee", project.getValue("ProjectManagers") );
        // Builds the comma-separated display names from the links just copied into the row's
        // Employee collection.
        String managerNames = convertCollectionToString( row, "Employee" );
        row.setValue("EmployeeNames", new Value( managerNames ) );

        // From/Till come from the project's planning dates, not from its jobs.
        row.setValue("From", project.getValue("ProjectBeginDatePlanning"));
        row.setValue("Till", project.getValue("ProjectEndDatePlanning"));
        // Type holds the localized caption of the Project document type.
        row.setValue("Type", application.getCaption("Document", "Project"));
      
      }
      
  		// Milestones
  		if(showMilestones){
        // Milestone rows use the project's level; addMilestoneData indents them one step deeper
        // than the project itself.
        ValueList milestones = project.collectionValue("Milestones");
        for(int i=0; i<milestones.size(); i++){
          addMilestoneData(reportData, milestones.get(i).documentLinkValue(), level, showMilestones);
        }
      }
      
      // Jobs
      ValueList jobs = project.collectionValue("Jobs");
      if(showProcesses == false){
        for(int i=0; i<jobs.size(); i++){
          // Job mode: each job is handled at level+1 and its figures are summed whether or not it
          // gets a row; jobs outside the selection contribute zero hours and costs but still their
          // progress-based completion values.
          figures.add(addJobData(reportData, jobs.get(i).documentLinkValue(), level + 1, showJobs, recalculateCache, timeTrackingCache, chartBegin, chartEnd));

        }
      }else{
        // Process mode: only the first job of each ProcessId in this project's Jobs list calls
        // addProcessData, which then loads every job of that process itself. Jobs A and B of
        // process P plus job C of process Q give two calls.
        Set<String> displayedProcesses = new HashSet<String>();
        for(int i=0; i<jobs.size(); i++){
          DocumentLink jobLink = jobs.get(i).documentLinkValue();
          // Access control is turned off for this lookup so the ProcessId can be read for any job
          // in the list.
          jobLink.setAccessControl(false);
          Document jobDoc = application.getDocument(jobLink);
          if(!displayedProcesses.contains(jobDoc.stringValue("ProcessId"))){
            displayedProcesses.add(jobDoc.stringValue("ProcessId"));
            figures.add(addProcessData(reportData, jobs.get(i).documentLinkValue(), level + 1, showProcesses, recalculateCache, timeTrackingCache, chartBegin, chartEnd));
          }
        }

      }

      ValueList subProjects = project.collectionValue("Subprojects");
			
      for(int i=0; i<subProjects.size(); i++){
        // Subprojects recurse one level deeper, and their subtree totals are added into this
        // project's figures.
        figures.add(addProjectData(reportData, subProjects.get(i).documentLinkValue(), chartBegin, chartEnd, level + 1, showProcesses, showMilestones, showJobs, showProjects, showTopProjectsOnly, recalculateCache, timeTrackingCache));
      }

      // Same condition as the one that created the row, so row is non-null here.
      if( ( (showProjects && !showTopProjectsOnly) || (showTopProjectsOnly && showProjects && isTopProject) || (showTopProjectsOnly && !showProjects && isTopProject) ) && ( showProjects || showTopProjectsOnly ) ) {
        // jobsums are the actually accumulated values of all jobs (sums etc.)
        row.setValue("TotalEstimatedTimePd", project.doubleValue("ProjectTimePlanning") / this.workTimeDay  );
        // Pd values divide hours by workTimeDay: 40 h of external estimate with an 8 h day give 5
        // Pd.
        row.setValue("ExternalEffordEstimatedTotalPd", figures.data[TimeAndEffort.ExternalEffordEstimatedTotal] / this.workTimeDay  );
        row.setValue("ExternalEffordEstimatedPd", figures.data[TimeAndEffort.ExternalEffordEstimated] / this.workTimeDay  );
        row.setValue("ExternalEffordCurrentPd", figures.data[TimeAndEffort.ExternalEffordCurrent] / this.workTimeDay  );

        row.setValue("InternalEffordEstimatedTotalPd", figures.data[TimeAndEffort.InternalEffordEstimatedTotal] / this.workTimeDay  );
        row.setValue("InternalEffordEstimatedPd", figures.data[TimeAndEffort.InternalEffordEstimated] / this.workTimeDay  );
        row.setValue("InternalEffordCurrentPd", figures.data[TimeAndEffort.InternalEffordCurrent] / this.workTimeDay  );

        // TotalEstimatedTime is the project's own ProjectTimePlanning, whereas the other H values
        // are job sums.
        row.setValue("TotalEstimatedTimeH", project.getValue("ProjectTimePlanning"));
        row.setValue("ExternalEffordEstimatedTotalH", figures.data[TimeAndEffort.ExternalEffordEstimatedTotal]);
        row.setValue("ExternalEffordEstimatedH", figures.data[TimeAndEffort.ExternalEffordEstimated]);
        row.setValue("ExternalEffordCurrentH", figures.data[TimeAndEffort.ExternalEffordCurrent]);

        row.setValue("InternalEffordEstimatedTotalH", figures.data[TimeAndEffort.InternalEffordEstimatedTotal]);
        row.setValue("InternalEffordEstimatedH", figures.data[TimeAndEffort.InternalEffordEstimated]);
        row.setValue("InternalEffordCurrentH", figures.data[TimeAndEffort.InternalEffordCurrent]);

        // EstimatedTimeH is the sum of the period-clipped job estimates; with 30 h estimated and
        // 12 h booked DifferenceH becomes 18.
        row.setValue("EstimatedTimeH", figures.data[TimeAndEffort.EstimatedTime]);
        row.setValue("ActualTimeH", figures.data[TimeAndEffort.CurrentTime]);
        row.setValue("DifferenceH", figures.data[TimeAndEffort.EstimatedTime] - figures.data[TimeAndEffort.CurrentTime] );

        row.setValue("EstimatedTimePd",   figures.data[TimeAndEffort.EstimatedTime] / this.workTimeDay  );
        // The optional EstimatedTimeTwo field is copied only when the project template has it and
        // it holds a value.
        if(project.hasValue("EstimatedTimeTwo")&& !project.getValue("EstimatedTimeTwo").isNull()){
          row.setValue("EstimatedTimeTwoH", project.doubleValue("EstimatedTimeTwo"));
          row.setValue("EstimatedTimeTwoPd", project.doubleValue("EstimatedTimeTwo")/ this.workTimeDay );
        }

        row.setValue("ActualTimePd", figures.data[TimeAndEffort.CurrentTime] / this.workTimeDay  );
        row.setValue("DifferencePd", (figures.data[TimeAndEffort.EstimatedTime] - figures.data[TimeAndEffort.CurrentTime]) / this.workTimeDay  );

        // Cost values are filled only when calculateCosts is on; otherwise the job figures carry
        // zeros.
        row.setValue("InternalCostTarget",figures.data[TimeAndEffort.InternalCostTarget]);
        row.setValue("InternalCostActual",figures.data[TimeAndEffort.InternalCostActual]);
        row.setValue("ExternalCostTarget",figures.data[TimeAndEffort.ExternalCostTarget]);
        row.setValue("ExternalCostActual",figures.data[TimeAndEffort.ExternalCostActual]);

        row.setValue("TotalCostTarget",figures.data[TimeAndEffort.CostTarget]);
        row.setValue("TotalCostActual",figures.data[TimeAndEffort.CostActual]);

        // Internal and external differences follow the same estimated minus current rule as
        // DifferenceH.
        row.setValue("InternalEffordDifferenceH", figures.data[TimeAndEffort.InternalEffordEstimated] - figures.data[TimeAndEffort.InternalEffordCurrent] );
        row.setValue("InternalEffordDifferencePd", (figures.data[TimeAndEffort.InternalEffordEstimated] - figures.data[TimeAndEffort.InternalEffordCurrent]) / this.workTimeDay  );

        row.setValue("ExternalEffordDifferenceH", figures.data[TimeAndEffort.ExternalEffordEstimated] - figures.data[TimeAndEffort.ExternalEffordCurrent] );
        row.setValue("ExternalEffordDifferencePd", (figures.data[TimeAndEffort.ExternalEffordEstimated] - figures.data[TimeAndEffort.ExternalEffordCurrent])/ this.workTimeDay  );

        // The project's figures start at 0.0, so both values are set for every project row,
        // including one without jobs.
        if(figures.timeToCompletion != null ){
          row.setValue("TimeToCompletionH", figures.timeToCompletion.doubleValue());
          row.setValue("TimeToCompletionPd", figures.timeToCompletion.doubleValue()/ this.workTimeDay  );
        }
        if(figures.timeToCompletionJob != null ){
          row.setValue("TimeToCompletionJobH", figures.timeToCompletionJob.doubleValue());
          row.setValue("TimeToCompletionJobPd", figures.timeToCompletionJob.doubleValue()/ this.workTimeDay  );
        }

        // Finds the newest State document of this project whose ReportDate lies in the chart
        // window; each missing bound leaves that side open.
        Query stateQuery = new Query();
        stateQuery.setAccessControl( false );
        stateQuery.setType("State");
        stateQuery.add( Query.exp("Project", "=", new Value(new DocumentLink(project))));
        if(chartBegin != null){
          stateQuery.add(Query.exp("ReportDate", ">=", new Value(chartBegin)));
        }
        if(chartEnd != null){
          stateQuery.add(Query.exp("ReportDate", "<=", new Value(chartEnd)));
        }
        // Descending ReportDate puts the newest matching state at index 0.
        stateQuery.descend("ReportDate");
        // Stays 0 when no State document matches, which makes the CPI/SPI code fall back to the
        // job-based state.
        double state = 0;
        CollectionDocument states = application.perform(stateQuery);
        if(states.getDocumentCount() > 0){
          Document stateDoc = states.getDocument(0);
          state = stateDoc.doubleValue("State");
          row.setValue("CompletionGrade", stateDoc.getValue("State"));
          row.setValue("LastEstimationDate", stateDoc.getValue("ReportDate"));
        }

        double actualHours = figures.data[TimeAndEffort.CurrentTime];
        double estimatedHours = figures.data[TimeAndEffort.EstimatedTime];
        double totalEstimatedHours = project.doubleValue("ProjectTimePlanning");

        // Percentages guarded against zero: 12 h actual of 30 h estimated gives 40; no estimate
        // gives 0 instead of a division by zero.
        if(estimatedHours > 0.0){
          row.setValue("RatioActualEstimated", (actualHours / estimatedHours) * 100.0 );
        }else{
          row.setValue("RatioActualEstimated", 0.0);
        }
        if(totalEstimatedHours> 0.0){
          row.setValue("RatioActualTotalEstimated", (actualHours / totalEstimatedHours) * 100.0);
        }else{
          row.setValue("RatioActualTotalEstimated", 0.0);
        }


        // Release is copied only when the Project template has it and it holds a value.
        if(project.hasValue("Release") && !project.getValue("Release").isNull()){
          row.setValue("Release", project.getValue("Release") );
        }

        if(project.hasValue("ReleaseHeads")){
          row.setValue("ReleaseHeads", project.getValue("ReleaseHeads"));
          // Sorted before names are built, so ReleaseHeadNames follows the sorted collection
          // order.
          row.collectionValue("ReleaseHeads").sort();
          String releaseHeadNames = convertCollectionToString( row, "ReleaseHeads" );
          row.setValue("ReleaseHeadNames", new Value( releaseHeadNames ) );
        }
        if(project.hasValue("ReleaseVersions")){
          row.setValue("ReleaseVersions", project.getValue("ReleaseVersions"));
          row.collectionValue("ReleaseVersions").sort();
          String releaseVersionNames = convertCollectionToString( row, "ReleaseVersions" );
          row.setValue("ReleaseVersionNames", new Value( releaseVersionNames ) );
        }
        // The stored escalation code is replaced by its caption from the Value.Escalation
        // category.
        if(project.hasValue("Escalation")&& !project.getValue("Escalation").isNull()){
          row.setValue("Escalation", new Value( application.getCaption( "Value.Escalation", project.stringValue("Escalation") ) ) );
        }
        // These fields exist in the row template only when the Project template has
        // InvoiceInformationHours; InvoiceInformationBilledHours is written as that hour value
        // divided by workTimeDay.
        if(project.hasValue("InvoiceInformationHours")){
          row.setValue("InvoiceInformationBilledHours", project.doubleValue("InvoiceInformationHours") / workTimeDay );
          row.setValue("ExternalJobsEstimatedPd", figures.estimatedTimeExternalJobs / this.workTimeDay );
          row.setValue("ExternalJobsEstimatedH", figures.estimatedTimeExternalJobs );
        }

        // Earliest and latest booking dates across the subtree, merged in TimeAndEffort.add.
        row.setValue("ActualBegin", figures.actualBegin);
        row.setValue("ActualEnd", figures.actualEnd);

        // Assessable hours are the sum of the jobs' assessable time over the subtree.
        row.setValue("AssessableTimeH", figures.assessableTime);
        row.setValue("AssessableTimePd", figures.assessableTime / this.workTimeDay );

        // CPI/SPI: Fertigstellungsgrad (in Prozent) gegen Ist- bzw. bis heute geplante Zeit
        double cpi = 0.0;
        // Uses the weighted job-based completion percent when no State document gave a non-zero
        // value.
        if(state == 0.0){
          state = (figures.jobBasedState!= null)?figures.jobBasedState.doubleValue():0.0;
        }
        if(actualHours > 0.0){
          // state is a percent here, hence the 100: 100 h planned, state 40 and 50 h actual give
          // CPI 100*40/(100*50) = 0.8.
          cpi = (totalEstimatedHours * state) / (100 * actualHours);
        }
        double spi = 0.0;
        // Summed estimate of the jobs from plan begin up to now; SPI with the same 100 h and state
        // 40 and 32 h planned until now is 1.25.
        double estimatedTimeUntilNow = figures.estimatedTimeUnitlNow;
        if(estimatedTimeUntilNow > 0.0){
          spi = (totalEstimatedHours * state) / (100 * estimatedTimeUntilNow);
        }
        row.setValue("CPI", cpi );
        row.setValue("SPI", spi );
      }
    } catch( AccessException ex ) {
      // inaccessible projects are skipped
    } catch( DatastoreException ex ) {
      // Datastore failures are logged and the partial figures returned.
      application.log( ex );
    }

    // Returned even when no row was written, so a hidden project still adds its totals to the
    // parent.
    return figures;
  }

  /**
   * Writes one row for the whole process of the given job, summing every job that shares its
   * ProcessId, and returns the summed figures of the counted jobs. Descriptive values such as
   * description, planned dates, phase and occupation come from the given job. On access failure or
   * a datastore error an empty TimeAndEffort is returned.
   */
  private TimeAndEffort addProcessData( CollectionDocument reportData, DocumentLink jobLink, int level, boolean showProcesses, ComputationCache recalculateCache, TimeTrackingCache timeTrackingCache, DateTime chartBegin, DateTime chartEnd )
  {

    // Becomes true once at least one job of the process passes the selection test; the row is
    // written only then.
    boolean showLine = false;
    try {
      Document job = application.getDocument( jobLink );

      // Latest Closed date among the process jobs; allClosed turns false as soon as one job has
      // none.
      DateTime lastClosedDate = null;
      boolean allClosed = true;
      ValueList employees = new ValueListImpl();
      ValueList releaseHeads = new ValueListImpl();
      ValueList releaseVersions = new ValueListImpl();

      Query groupQuery = new Query();
      groupQuery.setType( "Job" );
      // Matches on ProcessId only, so jobs of the same process in other projects are included.
      groupQuery.add( Query.exp( "ProcessId", "=", job.getValue( "ProcessId" ) ) );
      groupQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      CollectionDocument allJobs = application.perform( groupQuery );

      // Placeholder; the first job's status replaces it and later statuses are merged with
      // JobStatus.add.
      JobStatus processStatus = JobStatus.PLANNED;

      // Deviation values of the process, set from the first job and merged from each later one
      // when showDeviationState is on.
      JobEndDeviationStatus processEndDeviationState1 = null;
      JobEndDeviationStatus processEndDeviationState2 = null;
      DateTime earliestJobEnd = null;
      DateTime plannedEnd = null;
      double deviationPercentage1 = 0.0;
      double deviationPercentage2 = 0.0;

      double estimatedTime = 0.0;
      double estimatedTimeTwo = 0.0;

      TimeAndEffort figures = new TimeAndEffort();
      // Completion percent weighted by each job's share of actual plus remaining hours.
      double overallCompletionSetInJobs = 0.0;
      double overallActualAndRest = 0.0;
      // First pass: the total of ActualTime plus TimeToCompletion over all jobs, needed as the
      // denominator of each job's weight in the second pass.
      for( int i=0; i<allJobs.getDocumentCount(); i++ ) {
        Document currentJob = allJobs.getDocument( i );
        double actualTime = currentJob.doubleValue("ActualTime");
        double rest = currentJob.doubleValue("TimeToCompletion");
        overallActualAndRest += (actualTime + rest);
      }
      for( int i=0; i<allJobs.getDocumentCount(); i++ ) {
        Document currentJob = allJobs.getDocument( i );
        estimatedTime += currentJob.doubleValue( "EstimatedTime" );
        if(currentJob.hasValue( "EstimatedTimeTwo")&& !currentJob.getValue( "EstimatedTimeTwo").isNull()){
          estimatedTimeTwo += currentJob.doubleValue( "EstimatedTimeTwo" );
        }
        Job jobEntity = new JobDocument( currentJob );
        // Status is evaluated at the current time for each job and combined into one process
        // status.
        if( i == 0 ) processStatus = jobEntity.getStatus( new DateTime().getTime() );
        else processStatus = JobStatus.add( processStatus, jobEntity.getStatus( new DateTime().getTime() ) );

        // Collects every job's employee; the same employee can appear more than once.
        employees.add( currentJob.getValue( "Employee" ) );
        // Release collections of all jobs are merged into one list for the process row.
        if(currentJob.hasValue("ReleaseHeads")){
          releaseHeads.add( currentJob.collectionValue( "ReleaseHeads" ), false,  (byte) 1 );
        }
        if(currentJob.hasValue("ReleaseVersions")){
          releaseVersions.add( currentJob.collectionValue( "ReleaseVersions" ), false,  (byte) 1  );
        }

        if( !currentJob.getValue("Closed").isNull() ) {
          // compare < 0 means the stored date is earlier, so the latest Closed date wins.
          if( lastClosedDate == null || lastClosedDate.compare( currentJob.dateTimeValue( "Closed" ) ) < 0 ) {
            lastClosedDate = currentJob.dateTimeValue( "Closed" );
          }
        } else {
          allClosed = false;
        }

        // Same selection rule as addJobData: with a job selection only listed jobs count,
        // otherwise every job does.
        if( useUnitsOrJobs && relevantJobsVector.contains( new DocumentLink( currentJob ))) {
          figures.add( getTimeAndEffort( currentJob, recalculateCache, chartBegin, chartEnd) );
          showLine = true;
        } else if(!useUnitsOrJobs){
          figures.add( getTimeAndEffort( currentJob, recalculateCache, chartBegin, chartEnd) );
          showLine = true;
        }

        // The first job sets all deviation values; later jobs merge their statuses via
        // JobEndDeviationStatus.add, keep the later prognosed end and update the running average
        // of the percentages.
        if(showDeviationState) {
          JobEndDeviations deviations;
          // Deviations are measured against the current date, not the chart end.
          deviations = jobEntity.findJobEndDeviations( projectile, new Date(),timeTrackingCache );

          double dev1 = deviations.getEarliestDeviation();
          double dev2 = deviations.getPlannedDeviation();
          JobEndDeviationStatus jobEndDeviationState1 = JobEndDeviationStatus.getStatusForPercent( dev1, projectile );
          JobEndDeviationStatus jobEndDeviationState2 = JobEndDeviationStatus.getStatusForPercent( dev2, projectile );

          if(i == 0){
            processEndDeviationState1 = jobEndDeviationState1;
            processEndDeviationState2 = jobEndDeviationState2;
            earliestJobEnd = new DateTime( deviations.getEarliestEnd() );
            plannedEnd = new DateTime( deviations.getPlannedEnd() );
            deviationPercentage1 = dev1;
            deviationPercentage2 = dev2;
          }else{
            processEndDeviationState1 = JobEndDeviationStatus.add( processEndDeviationState1, jobEndDeviationState1 );
            processEndDeviationState2 = JobEndDeviationStatus.add( processEndDeviationState2, jobEndDeviationState2 );
            DateTime earliestJobEndLocal = new DateTime( deviations.getEarliestEnd());
            DateTime plannedEndLocal = new DateTime( deviations.getPlannedEnd());

            // compare < 0 means the current value is earlier, so the later prognosed end is kept.
            if(earliestJobEnd.compare(earliestJobEndLocal)< 0){
              earliestJobEnd = earliestJobEndLocal;
            }
            if(plannedEnd.compare(plannedEndLocal)< 0){
              plannedEnd = plannedEndLocal;
            }
            // The previous average is weighted by the number of jobs before it, so every job
            // counts equally: with 10, 20 and 30 the result is 20.
            deviationPercentage1 = (deviationPercentage1 * i + dev1) / (i + 1.0);
            deviationPercentage2 = (deviationPercentage2 * i + dev2) / (i + 1.0);
          }
        }  // Abweichungsinformationen


        // Weight is the job's share of actual plus remaining hours: shares 30 and 10 with State 50
        // and 100 give 0.75*50 + 0.25*100 = 62.5.
        double actualTime = currentJob.doubleValue("ActualTime");
        double rest = currentJob.doubleValue("TimeToCompletion");
        double actRest =  (actualTime + rest);

        double weighting = 0.0;

        // Jobs with no actual or remaining hours get weight 0, which also avoids 0/0 when the
        // whole process has none.
        if(actRest > 0.0){
          weighting = actRest / overallActualAndRest;
        }

        double state =currentJob.doubleValue("State");
        state = state * weighting;

        overallCompletionSetInJobs += state;

      }// Jedes Job durchnudeln

      // A row appears only in process mode and when some job of the process was counted.
      if( showLine && showProcesses  ) {
        Document row = application.createDocument( this.chartDocumentType );
        row.setValue( "Key", reportData.getDocumentCount() );
        reportData.addDocument( row );
        // Called with the project level plus one; a project at level 1 leads to level 2 here, an
        // indent of 6 spaces and a HierarchyLevel of 1.
        String name = StringUtils.repeat( "  ", level + 1 ) + job.stringValue( "ProcessNumber" );
        row.setValue( "HierarchyLevel", level-1 );
        row.setValue( "LevelKey", name );
        row.setValue( "LevelProcess", name );
        // Link to the Process document built from the job's ProcessId in the Default group.
        DocumentLink processLink = new DocumentLink("Default","Process",job.getValue("ProcessId"));
        row.setValue( "Process", processLink);
        row.setValue( "LevelNumber", name );
        row.setValue( "Description", job.getValue( "Description" ) );
        row.setValue( "Document", job.getValue("Process") );

        // Sorted before the names are built, so EmployeeNames follows the sorted order.
        employees.sort();
        row.setValue( "Employee", employees );
        String employeeNames = convertCollectionToString( row, "Employee" );
        row.setValue( "EmployeeNames", new Value( employeeNames ) );

        row.setValue( "From", job.getValue("BeginDatePlanning") );
        row.setValue( "Till", job.getValue("EndDatePlanning") );

        row.setValue("ExternalEffordEstimatedTotalH", figures.data[TimeAndEffort.ExternalEffordEstimatedTotal]);
        row.setValue("ExternalEffordEstimatedH", figures.data[TimeAndEffort.ExternalEffordEstimated]);
        row.setValue("ExternalEffordCurrentH", figures.data[TimeAndEffort.ExternalEffordCurrent]);

        row.setValue("InternalEffordEstimatedTotalH", figures.data[TimeAndEffort.InternalEffordEstimatedTotal]);
        row.setValue("InternalEffordEstimatedH", figures.data[TimeAndEffort.InternalEffordEstimated]);
        row.setValue("InternalEffordCurrentH", figures.data[TimeAndEffort.InternalEffordCurrent]);

        // TotalEstimatedTime sums EstimatedTime of every process job, counted or not;
        // EstimatedTimeH holds only the counted, period-clipped estimates.
        row.setValue("TotalEstimatedTimeH",  estimatedTime);
        row.setValue("EstimatedTimeH", figures.data[TimeAndEffort.EstimatedTime]);
        // Written only when the job has the EstimatedTimeTwo field; the sum covers jobs whose
        // value was set.
        if(job.hasValue("EstimatedTimeTwo")){
          row.setValue("EstimatedTimeTwoH", estimatedTimeTwo);
          row.setValue("EstimatedTimeTwoPd", estimatedTimeTwo / this.workTimeDay );
        }
        row.setValue("ActualTimeH", figures.data[TimeAndEffort.CurrentTime]);
        row.setValue("DifferenceH", figures.data[TimeAndEffort.EstimatedTime] - figures.data[TimeAndEffort.CurrentTime] );

        row.setValue("InternalEffordDifferenceH", figures.data[TimeAndEffort.InternalEffordEstimated] - figures.data[TimeAndEffort.InternalEffordCurrent] );
        row.setValue("InternalEffordDifferencePd", (figures.data[TimeAndEffort.InternalEffordEstimated] - figures.data[TimeAndEffort.InternalEffordCurrent]) / this.workTimeDay  );

        row.setValue("ExternalEffordDifferenceH", figures.data[TimeAndEffort.ExternalEffordEstimated] - figures.data[TimeAndEffort.ExternalEffordCurrent] );
        row.setValue("ExternalEffordDifferencePd", (figures.data[TimeAndEffort.ExternalEffordEstimated] - figures.data[TimeAndEffort.ExternalEffordCurrent])/ this.workTimeDay  );

        // All Pd values divide the matching hour values by workTimeDay.
        row.setValue("EstimatedTimePd",   figures.data[TimeAndEffort.EstimatedTime] / this.workTimeDay  );
        row.setValue("TotalEstimatedTimePd",  estimatedTime / this.workTimeDay  );
        row.setValue("ActualTimePd", figures.data[TimeAndEffort.CurrentTime] / this.workTimeDay  );
        row.setValue("DifferencePd", (figures.data[TimeAndEffort.EstimatedTime] - figures.data[TimeAndEffort.CurrentTime]) / this.workTimeDay  );
        row.setValue("Type",true);
        row.setValue("JobActivity",processStatus.toString( application ) );

        // showLine implies at least one job ran through the loop, so the first-job branch has
        // already set every deviation value used here.
        if(showDeviationState) {
          row.setValue( "TimeDeviationState1", new Value( processEndDeviationState1.toString( application ) ) );
          row.setValue( "TimeDeviationState2", new Value( processEndDeviationState2.toString( application )  ) );
          row.setValue( "PrognosedEarliestEnd", earliestJobEnd );
          row.setValue( "PrognosedPlannedEnd", plannedEnd );
          row.setValue( "TimeDeviationPercent1", deviationPercentage1  );
          row.setValue( "TimeDeviationPercent2", deviationPercentage2  );
        }

        row.setValue("ExternalEffordEstimatedTotalPd", figures.data[TimeAndEffort.ExternalEffordEstimatedTotal] / this.workTimeDay  );
        row.setValue("ExternalEffordEstimatedPd", figures.data[TimeAndEffort.ExternalEffordEstimated] / this.workTimeDay );
        row.setValue("ExternalEffordCurrentPd", figures.data[TimeAndEffort.ExternalEffordCurrent] / this.workTimeDay );

        row.setValue("InternalEffordEstimatedTotalPd", figures.data[TimeAndEffort.InternalEffordEstimatedTotal] / this.workTimeDay );
        row.setValue("InternalEffordEstimatedPd", figures.data[TimeAndEffort.InternalEffordEstimated] / this.workTimeDay );
        row.setValue("InternalEffordCurrentPd", figures.data[TimeAndEffort.InternalEffordCurrent] / this.workTimeDay );
        row.setValue("InternalCostTarget", figures.data[TimeAndEffort.InternalCostTarget] );
        row.setValue("InternalCostActual", figures.data[TimeAndEffort.InternalCostActual] );
        row.setValue("ExternalCostTarget", figures.data[TimeAndEffort.ExternalCostTarget] );
        row.setValue("ExternalCostActual", figures.data[TimeAndEffort.ExternalCostActual] );

        row.setValue("TotalCostTarget", figures.data[TimeAndEffort.CostTarget] );
        row.setValue("TotalCostActual", figures.data[TimeAndEffort.CostActual] );

        JobDocument jobEntity = new JobDocument( job );
        // Progress is taken for the whole process rather than for the single job.
        de.norvovex.pmkernel.Process processEntity = jobEntity.getProcess();
        // Progress is measured at the chart end when one is set, otherwise now.
        DateTime today= application.now();
        if(chartEnd != null){
          today = new DateTime(chartEnd);
        }
        today.setMidnight(false);
        Progress progress = processEntity.findProgress( today.getTime(), timeTrackingCache );
        // Progress state is a fraction; null becomes 0, and ×100 gives the percent shown.
        double state = (progress.getState() != null)?progress.getState().doubleValue():0.0;
        double  timeToCompletion = (progress.getTimeToCompletion() == null)?0.0:progress.getTimeToCompletion().doubleValue();
        row.setValue("CompletionGradeJobBased",  state*100.0 );
        // Replaces the summed job-based state, so the parent project weights this process by its
        // process-level progress.
        figures.jobBasedState = new Double(state * 100.0);
        // A single-job process shows that job's own State and TimeToCompletion; otherwise the
        // weighted completion from the loop and the process-level time to completion.
        if(processEntity.getJobs().size() == 1 ){
          row.setValue("CompletionGradeSetInJob",  job.doubleValue("State"));
          double timeToCompletionJobBased = job.doubleValue("TimeToCompletion");
          row.setValue("TimeToCompletionJobH",  timeToCompletionJobBased);
          row.setValue("TimeToCompletionJobPd",timeToCompletionJobBased/ this.workTimeDay );
        }else{
          row.setValue("CompletionGradeSetInJob",  overallCompletionSetInJobs);
          row.setValue("TimeToCompletionJobH",  timeToCompletion );
          row.setValue("TimeToCompletionJobPd",timeToCompletion/ this.workTimeDay );
        }

        // The process-level value replaces the summed one before the parent adds these figures.
        figures.timeToCompletion = new Double(timeToCompletion);
        row.setValue("TimeToCompletionH",  timeToCompletion);
        row.setValue("TimeToCompletionPd",timeToCompletion/ this.workTimeDay );

        if(job.hasValue("Phase")){
          row.setValue("Phase", job.getValue("Phase"));
        }
        row.setValue("Occupation", job.getValue("Occupation"));

        double actualHours = figures.data[TimeAndEffort.CurrentTime];
        double estimatedHours = figures.data[TimeAndEffort.EstimatedTime];
        // Ratios and CPI/SPI use the process-wide estimate sum as total.
        double totalEstimatedHours = estimatedTime;

        // Same zero guard as in the project row.
        if(estimatedHours > 0.0){
         row.setValue("RatioActualEstimated", (actualHours / estimatedHours) * 100.0 );
        }else{
          row.setValue("RatioActualEstimated", 0.0);
        }
        if(totalEstimatedHours> 0.0){
          row.setValue("RatioActualTotalEstimated", (actualHours / totalEstimatedHours) * 100.0 );
        }else{
          row.setValue("RatioActualTotalEstimated", 0.0);
        }


        // Merged release collections of all jobs, turned into comma-separated names.
        row.setValue("ReleaseHeads", releaseHeads);
        String releaseHeadNames = convertCollectionToString( row, "ReleaseHeads" );
        row.setValue( "ReleaseHeadNames", new Value( releaseHeadNames ) );

        row.setValue("ReleaseVersions", releaseVersions);
        String releaseVersionNames = convertCollectionToString( row, "ReleaseVersions" );
        row.setValue( "ReleaseVersionNames", new Value( releaseVersionNames ) );

        // Only for fully closed processes: State becomes the working-day gap between planned end
        // and last close, as percent of planned working days. With 10 planned days, closing 2 days
        // late gives 20 and 2 days early gives -20.
        if( allClosed && lastClosedDate != null ) {
          DateTime jobBegin = job.dateTimeValue( "BeginDatePlanning" );
          DateTime jobEnd = job.dateTimeValue( "EndDatePlanning" );

          double estimatedDays = 0.0;
          double differenceDays = 0.0;
          try {
            // Working days are counted in the calendar of the given job's employee, chosen by the
            // employee's Filiale.
            Document employee = application.getDocument( job.documentLinkValue( "Employee" ) );
            Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
            estimatedDays = calendar.getWorkingDays( projectile, employee, jobBegin, jobEnd );

            DateTime beginDate = new DateTime(jobEnd);
            DateTime endDate = lastClosedDate;

            if(endDate != null){
              // getWorkingDays receives the earlier date first; when the close came before the
              // planned end the dates are swapped and the count negated.
              if(beginDate.compare(endDate) > 0 ){
                endDate = beginDate;
                beginDate = lastClosedDate;
                differenceDays = -calendar.getWorkingDays(projectile, employee, beginDate, endDate );
              }else{
                differenceDays = calendar.getWorkingDays(projectile, employee, beginDate, endDate );
              }
            }
          } catch(AccessException ex) {
            application.handleException( ex );
          } catch(DatastoreException ex) {
            application.handleException( ex );
          }

          // Zero planned working days give 0 instead of a division by zero.
          row.setValue( "State", new Value( (estimatedDays == 0.0) ? 0.0 : (differenceDays * 100 ) / estimatedDays ) );

          row.setValue("JobClosedDate",lastClosedDate);

        }

        // Booking range and last estimation date merged from the counted jobs.
        row.setValue("ActualBegin", figures.actualBegin);
        row.setValue("ActualEnd", figures.actualEnd);
        row.setValue("LastEstimationDate", figures.lastEstimationDate );

        row.setValue("AssessableTimeH", figures.assessableTime);
        row.setValue("AssessableTimePd", figures.assessableTime / this.workTimeDay );

        double cpi = 0.0;
        if(actualHours > 0.0){
          // state is a fraction here, not a percent: 40 h total, state 0.5 and 25 h actual give
          // CPI 0.8.
          cpi = (totalEstimatedHours * state) / actualHours;
        }
        double spi = 0.0;
        // Counted jobs' estimate from plan begin until now; same formula as CPI with this in place
        // of actual hours.
        double estimatedTimeUntilNow = figures.estimatedTimeUnitlNow;
        if(estimatedTimeUntilNow > 0.0){
          spi = (totalEstimatedHours * state) / estimatedTimeUntilNow;
        }
        row.setValue("CPI", cpi );
        row.setValue("SPI", spi );


        // Overwritten only when the row template defines these fields, which
        // createSessionTemplates does when the Project template has InvoiceInformationHours.
        if(row.hasValue("ExternalJobsEstimatedPd")){
          row.setValue("ExternalJobsEstimatedPd", figures.estimatedTimeExternalJobs / this.workTimeDay );
        }
        if(row.hasValue("ExternalJobsEstimatedH")){
          row.setValue("ExternalJobsEstimatedH", figures.estimatedTimeExternalJobs );
        }


      }
      // Figures are returned even when no row was written.
      return figures;
    } catch( AccessException ex ) {
      // inaccessible jobs are skipped
    } catch( DatastoreException ex ) {
      application.log( ex );
    }

    // Reached only after a caught exception.
    return new TimeAndEffort();
  }

  /**
   * Writes one row per milestone, shown as a one-day bar on its Date. Inaccessible milestones are
   * skipped silently, datastore errors are logged.
   */
  private void addMilestoneData( CollectionDocument reportData, DocumentLink milestoneLink, int level, boolean showMilestones )
  {
    try {
      Document milestone = application.getDocument( milestoneLink );
      // A milestone without Date gets no From/Till.
      DateTime date = milestone.dateValue( "Date" );
      if(showMilestones){
        Document row = application.createDocument( this.chartDocumentType );
        row.setValue( "Key", reportData.getDocumentCount() );
        row.setValue( "Document", milestoneLink );

        reportData.addDocument( row );
        // Uses the project's level, while the indent below is one step deeper.
        row.setValue("HierarchyLevel",level);
        // level+1 steps of two spaces: for a level 1 project the milestone gets 4 spaces.
        String indent = StringUtils.repeat("  ",level+1);
        row.setValue("LevelKey",indent + milestone.stringValue("Milestone"));
        row.setValue("LevelNumber",indent + milestone.stringValue("Number"));
        row.setValue("Description", milestone.getValue("Description"));

        // The single Employee link is added to the row's collection so that
        // convertCollectionToString can resolve its display name.
        row.collectionValue("Employee").add(milestone.getValue("Employee"));
        String employeeName = convertCollectionToString( row, "Employee" );
        row.setValue("EmployeeNames", new Value( employeeName ) );

        // From and Till get the same date string, which gives a one-day span.
        if( date != null ) {
          row.setValue("From", date.getDateString());
          row.setValue("Till", date.getDateString());
        }

        // Type holds the localized caption of the Milestone document type.
        row.setValue("Type", application.getCaption("Document", "Milestone"));
      }
    } catch( AccessException ex ) {
      // inaccessible milestones are skipped
    } catch( DatastoreException ex ) {
      application.log( ex );
    }
  }

  /**
   * Computes the figures of one job and, when it is counted and showJobs is on, writes a job row.
   * Returns the job's figures for summing into the project; an empty TimeAndEffort on access
   * failure or datastore error.
   */
  private TimeAndEffort addJobData( CollectionDocument reportData, DocumentLink jobLink, int level, boolean showJobs, ComputationCache recalculateCache, TimeTrackingCache timeTrackingCache, DateTime chartBegin, DateTime chartEnd)
  {
    // True only when the job passes the selection test below.
    boolean showLine = false;
    try {
      Document job = application.getDocument( jobLink );
      TimeAndEffort figures = new TimeAndEffort();
      // With a job selection only listed jobs get real figures; an uncounted job keeps zero hours
      // and costs.
      if(useUnitsOrJobs && relevantJobsVector.contains(jobLink)) {
        figures = getTimeAndEffort( job , recalculateCache, chartBegin, chartEnd);
        showLine = true;
      } else if(!useUnitsOrJobs){
        figures = getTimeAndEffort( job , recalculateCache, chartBegin, chartEnd);
        showLine = true;
      }


        // Progress is computed for every job, counted or not, and overrides timeToCompletion and
        // jobBasedState from getTimeAndEffort; so an uncounted job still adds its remaining time
        // and completion to the project totals.
        JobDocument jobEntity =new JobDocument(job);
        DateTime today= new DateTime();
      // Progress is measured at the chart end when one is set, otherwise now.
      if(chartEnd != null){
        today = new DateTime(chartEnd);
      }
      today.setMidnight(false);
      Progress progress = jobEntity.findProgress(today.getTime(), timeTrackingCache);
      double  timeToCompletion = progress.getTimeToCompletion();
      figures.timeToCompletion = new Double(timeToCompletion);
      // Progress state is a fraction; ×100 turns it into the percent stored as jobBasedState.
      double state =progress.getState();
      figures.jobBasedState=new Double(state * 100.0);




        if( showLine && showJobs  ) {
        Document row = application.createDocument( this.chartDocumentType );
        row.setValue( "Key", reportData.getDocumentCount() );
        row.setValue( "Document", jobLink );

        reportData.addDocument( row );
        // The caller passes the project level plus one, so HierarchyLevel equals the project's
        // level while the indent (level+1 steps) sits two steps deeper than that of the project.
        row.setValue( "HierarchyLevel", level - 1 );
        String indent = StringUtils.repeat( "  ", level + 1 );
        row.setValue( "LevelKey", indent + job.stringValue( "Job" ) );
        // Falls back to the job name when the job has no Number.
        String number = job.stringValue("Job");
        if(job.hasValue("Number") && ! job.getValue("Number").isNull()){
          number =  job.stringValue( "Number" );
        }
        row.setValue( "LevelNumber", indent + number );
        // Indented ProcessNumber, so the row can also be grouped by process.
        row.setValue( "LevelProcess", indent + job.stringValue( "ProcessNumber" ) );
        DocumentLink processLink = new DocumentLink("Default","Process",job.getValue("ProcessId"));
        row.setValue( "Process", processLink);
        row.setValue( "Description", job.getValue( "Description" ) );

        // The single Employee link is added to the row's collection so its display name can be
        // resolved.
        row.collectionValue("Employee").add(job.getValue("Employee"));
        String employeeName = convertCollectionToString( row, "Employee" );
        row.setValue("EmployeeNames", new Value( employeeName ) );

        // From/Till stay empty for jobs without planned dates.
        if( !job.getValue("BeginDatePlanning").isNull() ) {
          row.setValue( "From", job.dateValue("BeginDatePlanning").getDateString() );
        }
        if( !job.getValue("EndDatePlanning").isNull() ) {
          row.setValue( "Till", job.dateValue("EndDatePlanning").getDateString() );
        }

        row.setValue("ExternalEffordEstimatedTotalH", figures.data[TimeAndEffort.ExternalEffordEstimatedTotal]);
        row.setValue("ExternalEffordEstimatedH", figures.data[TimeAndEffort.ExternalEffordEstimated]);
        row.setValue("ExternalEffordCurrentH", figures.data[TimeAndEffort.ExternalEffordCurrent]);

        row.setValue("InternalEffordEstimatedTotalH", figures.data[TimeAndEffort.InternalEffordEstimatedTotal]);
        row.setValue("InternalEffordEstimatedH", figures.data[TimeAndEffort.InternalEffordEstimated]);
        row.setValue("InternalEffordCurrentH", figures.data[TimeAndEffort.InternalEffordCurrent]);

        // TotalEstimatedTime is the full EstimatedTime; EstimatedTimeH is the share inside the
        // chart window.
        row.setValue("TotalEstimatedTimeH",  job.doubleValue("EstimatedTime"));
        row.setValue("EstimatedTimeH", figures.data[TimeAndEffort.EstimatedTime]);
        row.setValue("ActualTimeH", figures.data[TimeAndEffort.CurrentTime]);
        row.setValue("DifferenceH", figures.data[TimeAndEffort.EstimatedTime] - figures.data[TimeAndEffort.CurrentTime] );

        row.setValue("InternalEffordDifferenceH", figures.data[TimeAndEffort.InternalEffordEstimated] - figures.data[TimeAndEffort.InternalEffordCurrent] );
        row.setValue("InternalEffordDifferencePd", (figures.data[TimeAndEffort.InternalEffordEstimated] - figures.data[TimeAndEffort.InternalEffordCurrent]) / this.workTimeDay  );

        row.setValue("ExternalEffordDifferenceH", figures.data[TimeAndEffort.ExternalEffordEstimated] - figures.data[TimeAndEffort.ExternalEffordCurrent] );
        row.setValue("ExternalEffordDifferencePd", (figures.data[TimeAndEffort.ExternalEffordEstimated] - figures.data[TimeAndEffort.ExternalEffordCurrent])/ this.workTimeDay  );


        row.setValue("EstimatedTimePd",   figures.data[TimeAndEffort.EstimatedTime] / this.workTimeDay  );
        // EstimatedTimeTwo is copied only when the job has the field and it holds a value.
        if(job.hasValue("EstimatedTimeTwo")&& !job.getValue("EstimatedTimeTwo").isNull()){
          row.setValue("EstimatedTimeTwoH",   job.doubleValue("EstimatedTimeTwo"));
          row.setValue("EstimatedTimeTwoPd",   job.doubleValue("EstimatedTimeTwo")/ this.workTimeDay  );
        }
        row.setValue("TotalEstimatedTimePd",    job.doubleValue("EstimatedTime") / this.workTimeDay  );
        row.setValue("ActualTimePd", figures.data[TimeAndEffort.CurrentTime] / this.workTimeDay  );
        row.setValue("DifferencePd", (figures.data[TimeAndEffort.EstimatedTime] - figures.data[TimeAndEffort.CurrentTime]) / this.workTimeDay  );
        row.setValue("ExternalEffordEstimatedTotalPd", figures.data[TimeAndEffort.ExternalEffordEstimatedTotal] / this.workTimeDay  );
        row.setValue("ExternalEffordEstimatedPd", figures.data[TimeAndEffort.ExternalEffordEstimated] / this.workTimeDay );
        row.setValue("ExternalEffordCurrentPd", figures.data[TimeAndEffort.ExternalEffordCurrent] / this.workTimeDay );

        row.setValue("InternalEffordEstimatedTotalPd", figures.data[TimeAndEffort.InternalEffordEstimatedTotal] / this.workTimeDay );
        row.setValue("InternalEffordEstimatedPd", figures.data[TimeAndEffort.InternalEffordEstimated] / this.workTimeDay );
        row.setValue("InternalEffordCurrentPd", figures.data[TimeAndEffort.InternalEffordCurrent] / this.workTimeDay );

        row.setValue("InternalCostTarget", figures.data[TimeAndEffort.InternalCostTarget] );
        row.setValue("InternalCostActual", figures.data[TimeAndEffort.InternalCostActual] );
        row.setValue("ExternalCostTarget", figures.data[TimeAndEffort.ExternalCostTarget] );
        row.setValue("ExternalCostActual", figures.data[TimeAndEffort.ExternalCostActual] );

        row.setValue("TotalCostTarget", figures.data[TimeAndEffort.CostTarget] );
        row.setValue("TotalCostActual", figures.data[TimeAndEffort.CostActual] );

        // Progress-based completion in percent, beside the State stored on the job.
        row.setValue("CompletionGradeJobBased", state* 100.0  );
        row.setValue("CompletionGradeSetInJob", job.doubleValue("State") ); // is a percentage from the database

        row.setValue("TimeToCompletionH", timeToCompletion);
        row.setValue("TimeToCompletionPd",timeToCompletion/ this.workTimeDay );

        // Remaining time stored on the job itself, beside the progress-based value above.
        double timeToCompletionJobBased = job.doubleValue("TimeToCompletion");
        row.setValue("TimeToCompletionJobH", timeToCompletionJobBased);
        row.setValue("TimeToCompletionJobPd",timeToCompletionJobBased/ this.workTimeDay );

        row.setValue("Type", application.getCaption("Document", "Job"));
        if(job.hasValue("Phase")){
          row.setValue("Phase", job.getValue("Phase"));
        }
        row.setValue("Occupation", job.getValue("Occupation"));
        // Set only for closed jobs.
        if(figures.jobClosedDate != null ){
          row.setValue("JobClosedDate",figures.jobClosedDate.getDateString());
        }
        // Status text at the current time and the salary string, both from getTimeAndEffort.
        row.setValue("JobActivity",figures.jobActivity);
        row.setValue("EmployeeSalary",figures.employeeSalary);

        double actualHours = figures.data[TimeAndEffort.CurrentTime];
        double estimatedHours = figures.data[TimeAndEffort.EstimatedTime];
        // Ratios and CPI/SPI use the job's full EstimatedTime as total.
        double totalEstimatedHours = job.doubleValue("EstimatedTime");

        if(estimatedHours > 0.0){
         row.setValue("RatioActualEstimated", (actualHours / estimatedHours) * 100.0 );
        }else{
          row.setValue("RatioActualEstimated", 0.0);
        }
        if(totalEstimatedHours> 0.0){
          row.setValue("RatioActualTotalEstimated", (actualHours / totalEstimatedHours) * 100.0 );
        }else{
          row.setValue("RatioActualTotalEstimated", 0.0);
        }


        if(job.hasValue("Release") && !job.getValue("Release").isNull()){
          row.setValue("Release", job.getValue("Release") );
        }

        if(job.hasValue("ReleaseHeads")){
          row.setValue("ReleaseHeads", job.getValue("ReleaseHeads"));
          String releaseHeadNames = convertCollectionToString( row, "ReleaseHeads" );
          row.setValue("ReleaseHeadNames", new Value( releaseHeadNames ) );
        }
        if(job.hasValue("ReleaseVersions")){
          row.setValue("ReleaseVersions", job.getValue("ReleaseVersions"));
          String releaseVersionNames = convertCollectionToString( row, "ReleaseVersions" );
          row.setValue("ReleaseVersionNames", new Value( releaseVersionNames ) );
        }
        if(!job.getValue("Closed").isNull()){
          de.norvovex.project.Job jobUtil = new de.norvovex.project.Job( job );
          // For closed jobs State holds the day difference computed by the project Job helper.
          row.setValue( "State", new Value( jobUtil.getDayDifference() ) );
        }

        row.setValue("ActualBegin", figures.actualBegin);
        row.setValue("ActualEnd", figures.actualEnd);
        row.setValue("LastEstimationDate", figures.lastEstimationDate);

        row.setValue("AssessableTimeH", figures.assessableTime);
        row.setValue("AssessableTimePd", figures.assessableTime / this.workTimeDay );

        double cpi = 0.0;
        if(actualHours > 0.0){
          // Same fraction-based CPI as for a process row: 40 h, state 0.5 and 25 h actual give
          // 0.8.
          cpi = (totalEstimatedHours * state) / actualHours;
        }
        double spi = 0.0;
        double estimatedTimeUntilNow = figures.estimatedTimeUnitlNow;
        if(estimatedTimeUntilNow > 0.0){
          spi = (totalEstimatedHours * state) / estimatedTimeUntilNow;
        }
        row.setValue("CPI", cpi );
        row.setValue("SPI", spi );


        // Overwritten only when the row template defines these fields.
        if(row.hasValue("ExternalJobsEstimatedPd")){
          row.setValue("ExternalJobsEstimatedPd", figures.estimatedTimeExternalJobs / this.workTimeDay );
        }
        if(row.hasValue("ExternalJobsEstimatedH")){
          row.setValue("ExternalJobsEstimatedH", figures.estimatedTimeExternalJobs );
        }


        if(this.showDeviationState) {
          // Deviations for this single job, measured against the current date.
          JobEndDeviations deviations = jobEntity.findJobEndDeviations( projectile, new Date(),timeTrackingCache );
          double dev1 = deviations.getEarliestDeviation();
          double dev2 = deviations.getPlannedDeviation();
          JobEndDeviationStatus jobEndDeviationState1 = JobEndDeviationStatus.getStatusForPercent( dev1, projectile );
          JobEndDeviationStatus jobEndDeviationState2 = JobEndDeviationStatus.getStatusForPercent( dev2, projectile );
          row.setValue("TimeDeviationState1", new Value(jobEndDeviationState1.toString(application)));
          row.setValue("TimeDeviationState2", new Value(jobEndDeviationState2.toString(application)));
          DateTime earliestJobEnd = new DateTime( deviations.getEarliestEnd() );
          DateTime plannedEnd = new DateTime( deviations.getPlannedEnd() );
          double deviationPercentage1 = dev1;
          double deviationPercentage2 = dev2;
          row.setValue("PrognosedEarliestEnd", earliestJobEnd);
          row.setValue("PrognosedPlannedEnd", plannedEnd);
          row.setValue("TimeDeviationPercent1", deviationPercentage1);
          row.setValue("TimeDeviationPercent2", deviationPercentage2);
        }//Abweichungsinformationen




      } // Job hinzufuegen


      // Figures are returned even when no row was written.
      return figures;
    } catch( AccessException ex ) {
      // inaccessible jobs are skipped
    } catch( DatastoreException ex ) {
      application.log( ex );
    }
    // Reached only after a caught exception.
    return new TimeAndEffort();
  }

  /**
   * Returns the share of estimatedTime that falls into the chart window, in proportion to the
   * employee's working days: a 40 h job planned over 10 working days with 5 of them inside the
   * window yields 20 h. A job without both planned dates counts in full; a window that misses the
   * plan yields 0.
   */
  private double getEstimatedTime( double estimatedTime, DateTime planBegin, DateTime planEnd, DocumentLink employeeLink, DateTime chartBegin, DateTime chartEnd ) throws DatastoreException {

    // Der Zeitanteil wird zurueck gegeben, der in dem angezeigten Zeitraum liegt.
    // A job not yet planned cannot be split over the period, so its whole estimate counts.
    if( planBegin == null || planEnd == null ) return estimatedTime;

    // The window start is the later of plan begin and chart begin.
    DateTime intervalStart = new DateTime( planBegin );
    if(chartBegin != null ){
      if(intervalStart.compare(chartBegin) < 0 ) {
        intervalStart = new DateTime(chartBegin);
      }
    }

    // The window end is the earlier of plan end and chart end.
    DateTime intervalEnd = new DateTime( planEnd );
    if(chartEnd != null ){
      if(intervalEnd.compare(chartEnd) > 0 ) {
        intervalEnd = new DateTime(chartEnd);
      }
    }
    // Plan end and window end both get the same extra day, so a window covering the whole plan
    // gives a ratio of exactly 1.
    intervalEnd.add(java.util.Calendar.DAY_OF_MONTH, 1 );

    double planDays;
    double intervalDays;
    // Access control off so the employee's calendar can be read for any job.
    employeeLink.setAccessControl( false );
    try {
      Document employee = application.getDocument( employeeLink );
      // The calendar is chosen by the employee's Filiale.
      Calendar calendar = projectile.getCalendar( employee.stringValue("Filiale") );

      DateTime planEndCalculation = new DateTime( planEnd );
      planEndCalculation.add( java.util.Calendar.DAY_OF_MONTH, 1 );

      planDays = calendar.getWorkingDays( projectile, employee, planBegin, planEndCalculation );
      intervalDays = calendar.getWorkingDays( projectile, employee, intervalStart, intervalEnd );
      // A window before or after the plan gives no working days, and an empty plan would divide by
      // zero; both return 0.
      if( intervalDays <= 0 ) return 0.0;
      if( planDays == 0.0 ) return 0.0;
    } catch( AccessException ex ) {
      return 0.0; // Something wrong with configuration of employee availability
    }
    // DatastoreException is not caught here and reaches the caller.
    return (intervalDays / planDays) * estimatedTime;
  }
  private int counter = 0;


  /**
   * Computes one job's figures: the period-clipped estimate, booked and assessable hours,
   * completion state, remaining time, booking range, last estimation date, status text, salary
   * string and costs. Hours and costs go into the external slots when the employee's Status is
   * Freelancer, External or AbstractExternal, otherwise into the internal ones; the total slots
   * are filled either way.
   */
  private TimeAndEffort getTimeAndEffort( Document job, ComputationCache recalculateCache, DateTime chartBegin, DateTime chartEnd  )
    throws DatastoreException
  {
    counter++;
    // False unless the employee can be read and has one of the external statuses.
    boolean effortExternal = false;
    Document employee = null;
    DocumentLink employeeLink = job.documentLinkValue("Employee");
    employeeLink.setAccessControl(false);
    // An unreadable employee leaves employee null: the job counts as internal and no salary is
    // looked up.
    try {
      employee = application.getDocument(employeeLink);
      if( employee.stringValue( "Status" ).equals("Freelancer")|| employee.stringValue( "Status" ).equals("External")||employee.stringValue( "Status" ).equals("AbstractExternal")){
        effortExternal = true;
      }
    } catch(AccessException ex) {}

    // Estimate share inside the chart window, see getEstimatedTime.
    double estimatedTime = getEstimatedTime( job.doubleValue("EstimatedTime"), job.dateTimeValue("BeginDatePlanning"), job.dateTimeValue("EndDatePlanning"), job.documentLinkValue( "Employee" ), chartBegin, chartEnd );
    double currentTime = 0.0;
    double assessableTime = 0.0;
    // Both start from the job's stored value; only timeToCompletion is later replaced by
    // estimations in the window.
    Double timeToCompletion = new Double(job.doubleValue("TimeToCompletion"));
    Double timeToCompletionJob = new Double(job.doubleValue("TimeToCompletion"));
    // Stays null unless the job or an estimation provides a State.
    Double state = null;
    DateTime jobClosedDate = null;
    if(!job.getValue("Closed").isNull()){
      jobClosedDate=job.dateValue("Closed");
    }

    DateTime today=new DateTime();
    // Status text is taken at the current time, independent of the chart window.
    JobStatus jobStatus=new JobDocument(job).getStatus(today.getTime());
    String jobActivity=jobStatus.toString(application);
    String employeeSalary = "";
    String contractSalaries = "";
    // Salary string: the employee's Salary first; for planned jobs the salaries of contracts
    // overlapping the plan, joined with "; "; for unplanned jobs the current contract's salary or,
    // without one, the next contract's.
    if(this.calculateCosts && employee!= null){
      if(!employee.getValue("Salary").isNull()){
        employeeSalary = StringUtils.printPrecision( employee.doubleValue("Salary"), 2);
      }
      Employee employeeUtil = new Employee(employee);
      DateTime jobBegin = new DateTime();
      DateTime jobEnd = new DateTime();


      // Contracts are matched only when both planned dates exist.
      if( !job.getValue("BeginDatePlanning").isNull() && !job.getValue("EndDatePlanning").isNull()){
        jobBegin = job.dateValue("BeginDatePlanning");
        jobEnd = job.dateValue("EndDatePlanning");

        ValueList contracts = employee.collectionValue( "Contracts" );

          // Contracts that cannot be read are logged and skipped.
          for( int contractIndex = 0; contractIndex < contracts.size(); contractIndex++ ){
            DocumentLink contractLink = contracts.get( contractIndex ).documentLinkValue();
            contractLink.setAccessControl(false);
            Document contractDoc = null;
            try{
              contractDoc =	application.getDocument(contractLink);
            }catch( AccessException ex ) {
              application.log( ex );
            } catch( DataNotFoundException ex ) {
              application.log( ex );
            }
            if(contractDoc != null){
              DateTime contractBegin = null;
              DateTime contractEnd = null;
              String contractSalary = "";
              if(!contractDoc.getValue("ContractBegin").isNull()){
                contractBegin = contractDoc.dateValue("ContractBegin");
              }
              if(!contractDoc.getValue("ContractEnd").isNull()){
                contractEnd = contractDoc.dateValue("ContractEnd");
              }
              if(!contractDoc.getValue("Salary").isNull()){
                contractSalary = StringUtils.printPrecision( contractDoc.doubleValue("Salary"), 2);
              }
              // Contracts without Salary are ignored.
              if(!contractSalary.equals("")){
                // An open-ended contract counts when it began on or before the job's planned end.
                if((contractBegin != null ) && (contractEnd == null )){
                  if(contractBegin.compare(jobEnd)<=0.0){
                    if(contractSalaries.equals("")){
                      contractSalaries = contractSalary;
                    }else{
                      contractSalaries = contractSalaries + "; " + contractSalary;
                    }
                  }
                }else if((contractBegin != null ) && (contractEnd != null )){
                  // A bounded contract counts when it starts no later than the job end and covers
                  // the job end, the job begin, or both.
                  if(     (  ((contractEnd.compare(jobEnd)>=0.0) && (contractBegin.compare(jobEnd) <= 0.0)) ||
                             ((contractEnd.compare(jobBegin)>=0.0) && (contractBegin.compare(jobBegin) <= 0.0)) ||
                             ((contractEnd.compare(jobEnd)>=0.0) && (contractBegin.compare(jobBegin) <= 0.0))   ) &&
                      (contractBegin.compare(jobEnd)<= 0.0)){
                      if(contractSalaries.equals("")){
                        contractSalaries = contractSalary;
                      }else{
                        contractSalaries = contractSalaries + "; " + contractSalary;
                      }
                  }
                }
              }
            }
          }
      }else{
        // No planned dates: the contract valid today, or else the next one after today.
        Document currentContract = employeeUtil.getContract(today);
        if(currentContract == null){
          currentContract = employeeUtil.getContractAfter(today);
        }
        if(currentContract != null){
          employeeSalary = StringUtils.printPrecision( currentContract.doubleValue("Salary"), 2 );
        }
      }

    }
    // Matched contract salaries replace the employee's own Salary.
    if(!contractSalaries.equals("")){
      employeeSalary = contractSalaries;
    }


    DateTime actualBegin = null;
    DateTime actualEnd = null;

    // Without any chart bounds the job's stored totals are used, and the first and last non-zero
    // time bits by Date give the actual begin and end.
    if(chartBegin == null && chartEnd == null){
      currentTime = job.doubleValue("ActualTime");
      assessableTime = job.doubleValue("AssessableTime");
      if(!job.getValue("State").isNull()){
        state = new Double(job.doubleValue("State"));
      }
      Query q = new Query();
      q.setAccessControl( false );
      q.setDocumentType( DocumentType.TIME_BIT );
      q.add(Query.exp("Job","=", new Value(job.createDocumentLink())));
      // Zero-hour bookings are excluded so they do not move the begin or end dates.
      q.add( Query.exp("Time", "!=", new Value( 0.0 ) ) );
      q.ascend("Date");
      CollectionDocument tts = application.performQuery( q );
      if(tts.getDocumentCount() > 0){
        Document ttDoc = tts.getDocument(0);
        actualBegin = ttDoc.dateValue("Date");
        ttDoc = tts.getDocument(tts.getDocumentCount() - 1 );
        actualEnd = ttDoc.dateValue("Date");
      }
    }else{
      // Werte sind innerhalb des Bereiches
      Query q = new Query();
      // With a chart window, time bits up to chartEnd are read in date order and summed one by
      // one.
      q.setAccessControl( false );
      q.setDocumentType( DocumentType.TIME_BIT );
      q.add(Query.exp("Job","=", new Value(job.createDocumentLink())));

      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      // chartBegin is not part of the query; it is applied inside the loop so that actualBegin and
      // actualEnd still see earlier bookings.
      if(chartEnd != null ){
        q.add(Query.exp( "Date", "<=", new Value( chartEnd )));
      }

      Sorting sorting = new Sorting( application );
      sorting.sort( "Date", true );
      q.setSorting( sorting );

      CollectionDocument tts = application.performQuery( q );

      Document tt;
      for(int i=0; i< tts.getDocumentCount(); i++){
        tt = tts.getDocument(i);
        // The first positive booking gives actualBegin and the last positive one actualEnd,
        // whether inside the window or before it.
        if(actualBegin == null){
          if(tt.doubleValue("Time")> 0.0){
            actualBegin = tt.dateValue("Date");
          }
        }
        if(tt.doubleValue("Time")> 0.0){
          actualEnd = tt.dateValue("Date");
        }
        // Booked hours count only from chartBegin on.
        if(chartBegin == null || tt.dateValue("Date").compare(chartBegin) >= 0){
          currentTime += tt.doubleValue( "Time" );
        }
        // Assessable time covers every bit up to chartEnd; a bit without AssessableTime counts its
        // full Time unless the NoAssessableTimeIsZero setting is on.
        if(tt.getValue("AssessableTime").isNull()){
          if(!projectile.getSettings().getNoAssessableTimeIsZero()){
            assessableTime += tt.doubleValue( "Time" );
          }
        }else{
          assessableTime += tt.doubleValue( "AssessableTime" );
        }

      }

      // Estimations up to chartEnd, in the same date order as the time bits.
      q = new Query();
      q.setAccessControl( false );
      q.setDocumentType( DocumentType.ESTIMATION );
      q.add(Query.exp("Job","=", new Value(job.createDocumentLink())));

      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        if(chartEnd != null ){
          q.add(Query.exp( "Date", "<=", new Value( chartEnd )));
        }
      // Reuses the Date-ascending sorting, so later estimations overwrite earlier ones in the
      // loop.
      q.setSorting(sorting);
      CollectionDocument estimations = application.performQuery(q);
      for(int e=0; e< estimations.getDocumentCount(); e++){
        Document estimate = estimations.getDocument(e);
        // The last estimation on or after chartBegin that has a State sets the state.
        if(chartBegin == null || estimate.dateValue("Date").compare( chartBegin) >= 0){
          if(!estimate.getValue( "State").isNull()){
            state= new Double(estimate.doubleValue("State"));
          }
        }
        // The last estimation with a TimeToCompletion sets the remaining time, whether or not it
        // lies after chartBegin.
        if(!estimate.getValue("TimeToCompletion").isNull()){
          timeToCompletion = new Double(estimate.doubleValue("TimeToCompletion"));
        }

      }
    }
      // Negative remaining time is clamped to 0.
      if(timeToCompletion != null && (timeToCompletion < 0) ){
        timeToCompletion = new Double(0.0);
      }

    double hourlyPriceInternalPlannned = 0.0;
    double hourlyPriceInternalTracked = 0.0;
    // Hourly prices stay 0 without cost calculation, so every cost product below is 0.
    if(this.calculateCosts){
      // The boolean selects the planned price (true) and the tracked price (false), both taken at
      // the current date.
      hourlyPriceInternalPlannned = JobPricing.getHourlySalary(application, job, new DateTime(),recalculateCache, true ).doubleValue();
      hourlyPriceInternalTracked = JobPricing.getHourlySalary(application, job, new DateTime(),recalculateCache, false).doubleValue();
    }
    // Estimate from plan begin until now, used for SPI: a 40 h job planned over 10 working days,
    // now 4 working days in, yields about 16 h.
    double estimatedTimeUnitlNow = getEstimatedTime( job.doubleValue("EstimatedTime"), job.dateTimeValue("BeginDatePlanning"), job.dateTimeValue("EndDatePlanning"), job.documentLinkValue( "Employee" ),job.dateTimeValue("BeginDatePlanning"), application.now());
    JobDocument jobEntity = new JobDocument(job);
    double estimatedTimeExternalJobs = 0.0;
    // Uses the job's own External flag, not the employee status, and then holds the period-clipped
    // estimate.
    if( job.booleanValue( "External" ) ){
      estimatedTimeExternalJobs = estimatedTime;
    }

    // The last estimation is searched up to the chart end when one is set, otherwise up to now.
    DateTime date=application.now();
    if(chartEnd!=null){
      date=new DateTime(chartEnd);
    }
    LastEstimation ttLastEstimation=jobEntity.findLastEstimation(date.getTime(), TimeTrackingCache.NO_CACHE);
    DateTime lastEstimationDate=null;
    if(ttLastEstimation!=null){
      lastEstimationDate = new DateTime(ttLastEstimation.getDate());
    }


    // Both branches pass the same totals (current time, clipped estimate, full EstimatedTime ×
    // planned price, current time × tracked price) and differ only in which of the external or
    // internal slot groups receives the hours and costs; the other group gets zeros.
    if(effortExternal) {
      // CostTarget uses the full EstimatedTime while the external cost target uses the clipped
      // estimate: 40 h estimated, 20 h inside the window at a price of 50 give 1000 in the slot
      // and 2000 as CostTarget.
      return new TimeAndEffort(job.doubleValue("EstimatedTime"), estimatedTime, currentTime, estimatedTime*hourlyPriceInternalPlannned, currentTime*hourlyPriceInternalTracked,
          0, 0 , 0,0.0,0.0,currentTime, estimatedTime,job.doubleValue("EstimatedTime") *hourlyPriceInternalPlannned,currentTime*hourlyPriceInternalTracked, timeToCompletion,timeToCompletionJob,state,jobActivity,jobClosedDate, actualBegin, actualEnd, lastEstimationDate, employeeSalary, estimatedTimeUnitlNow , assessableTime,estimatedTimeExternalJobs, job.doubleValue("EstimatedTime"));
    } else {
      // Internal variant: slots 0–4 are zero and slots 5–9 carry hours and costs.
      return new TimeAndEffort(0, 0, 0, 0.0,0.0,job.doubleValue("EstimatedTime"), estimatedTime, currentTime, estimatedTime*hourlyPriceInternalPlannned, currentTime*hourlyPriceInternalTracked , currentTime, estimatedTime,job.doubleValue("EstimatedTime") *hourlyPriceInternalPlannned,currentTime*hourlyPriceInternalTracked,timeToCompletion,timeToCompletionJob,state,jobActivity,jobClosedDate, actualBegin, actualEnd, lastEstimationDate, employeeSalary, estimatedTimeUnitlNow, assessableTime,estimatedTimeExternalJobs,job.doubleValue("EstimatedTime"));
    }
  }

  // Chart ausgaben
  private class TimeAndEffort {
    /**
     * Indices into data: 0–4 external hours and costs, 5–9 the same for internal work, 10–13
     * totals of booked hours, estimate and costs.
     */
    public static final int ExternalEffordEstimatedTotal = 0;
    public static final int ExternalEffordEstimated = 1;
    public static final int ExternalEffordCurrent = 2;
    public static final int ExternalCostTarget = 3;
    public static final int ExternalCostActual = 4;
    public static final int InternalEffordEstimatedTotal = 5;
    public static final int InternalEffordEstimated = 6;
    public static final int InternalEffordCurrent = 7;
    public static final int InternalCostTarget = 8;
    public static final int InternalCostActual = 9;
    public static final int CurrentTime = 10;
    public static final int EstimatedTime = 11;
    public static final int CostTarget = 12;
    public static final int CostActual = 13;

    /**
     * Summed slot by slot in add.
     */
    public double[] data = new double[14];
    /**
     * Completion in percent; add merges it as a weighted average rather than a sum.
     */
    public Double jobBasedState;

    /**
     * Summed in add; a null side is treated as absent.
     */
    public Double timeToCompletion;
    public Double timeToCompletionJob;
    public String jobActivity;
    public DateTime jobClosedDate;
    public DateTime actualBegin;
    public DateTime actualEnd;
    public DateTime lastEstimationDate;

    public String employeeSalary;

    /**
     * Summed in add, unlike the descriptive fields jobActivity, jobClosedDate and employeeSalary,
     * which add leaves untouched.
     */
    double estimatedTimeUnitlNow;
    double assessableTime;
    double estimatedTimeExternalJobs;

    /**
     * totalEstimatedTime is the weight of jobBasedState in add.
     */
    double estimatedTime;
    double totalEstimatedTime;

    /**
     * The += on fresh fields acts as assignment, since they start at 0.
     */
    public TimeAndEffort( double externalEffordEstimatedTotal, double externalEffordEstimated, double externalEffordCurrent,  double externalCostTarget,  double externalCostActual, double internalEffordEstimatedTotal, double internalEffordEstimated, double internalEffordCurrent, double internalCostTarget, double internalCostActual, double currentTime, double estimatedTime, double targetCost, double actualCost, Double timeToCompletion, Double timeToCompletionJob, Double state,String jobActivity,DateTime jobClosedDate, DateTime actualBegin, DateTime actualEnd, DateTime lastestimationDate, String employeeSalary, double estimatedTimeUnitlNow,double assessableTime, double estimatedTimeExternalJobs,double totalEstimatedTime ) {
      this.data[ExternalEffordEstimatedTotal] = externalEffordEstimatedTotal;
      this.data[ExternalEffordEstimated] = externalEffordEstimated;
      this.data[ExternalEffordCurrent] = externalEffordCurrent;
      this.data[ExternalCostTarget] = externalCostTarget;
      this.data[ExternalCostActual] = externalCostActual;
      this.data[InternalEffordEstimatedTotal] = internalEffordEstimatedTotal;
      this.data[InternalEffordEstimated] = internalEffordEstimated;
      this.data[InternalEffordCurrent] = internalEffordCurrent;
      this.data[InternalCostTarget] = internalCostTarget;
      this.data[InternalCostActual] = internalCostActual;
      this.data[CurrentTime] = currentTime;
      this.data[EstimatedTime] = estimatedTime;
      this.data[CostTarget] = targetCost;
      this.data[CostActual] = actualCost;
      this.timeToCompletion = timeToCompletion;
      this.timeToCompletionJob = timeToCompletionJob;
      this.jobBasedState=state;
      this.jobActivity=jobActivity;
      this.jobClosedDate=jobClosedDate;
      this.actualBegin=actualBegin;
      this.actualEnd=actualEnd;
      this.lastEstimationDate=lastestimationDate;
      this.employeeSalary=employeeSalary;

      this.estimatedTimeUnitlNow = estimatedTimeUnitlNow;
      this.assessableTime = assessableTime;
      this.estimatedTimeExternalJobs += estimatedTimeExternalJobs;
      this.estimatedTime += estimatedTime;
      this.totalEstimatedTime +=totalEstimatedTime;
    }



    /**
     * Data slots start at 0 and jobBasedState at null; the completion times start at 0.0 so a sum
     * of jobs never stays null.
     */
    public TimeAndEffort( ) {
      // Default-Konstruktor
      timeToCompletion = new Double(0.0);
      timeToCompletionJob = new Double(0.0);
    }

    /**
     * Merges other into this: sums all data slots and the sum fields, keeps the earliest
     * actualBegin and the latest actualEnd and lastEstimationDate, and averages jobBasedState
     * weighted by totalEstimatedTime.
     */
    public void add( TimeAndEffort other ) {
      // All 14 slots defined by the index constants above.
      for(int i=0; i<14; i++ ) {
        this.data[i] +=  other.data[i];
      }
      // The null checks keep a null on one side from blocking the sum of the other.
      if( other.timeToCompletion != null ){
        if( this.timeToCompletion == null ){
          this.timeToCompletion = new Double(other.timeToCompletion.doubleValue());
        }else{
          this.timeToCompletion = new Double(this.timeToCompletion.doubleValue() + other.timeToCompletion.doubleValue());
        }
      }
      if( other.timeToCompletionJob != null ){
        if( this.timeToCompletionJob == null ){
          this.timeToCompletionJob = new Double(other.timeToCompletionJob.doubleValue());
        }else{
          this.timeToCompletionJob = new Double(this.timeToCompletionJob.doubleValue() + other.timeToCompletionJob.doubleValue());
        }
      }
      // Earliest booking start wins.
      if(other.actualBegin!= null){
        if( this.actualBegin== null ){
          this.actualBegin=other.actualBegin;
        }else{
          int compare = other.actualBegin.compare( this.actualBegin );
          if( compare < 0 ) { // other.actualBegin < this.actualBegin
            this.actualBegin = other.actualBegin;
          }
        }
      }
      // Latest booking end wins.
      if(other.actualEnd!= null){
        if( this.actualEnd== null ){
          this.actualEnd=other.actualEnd;
        }else{
          int compare = other.actualEnd.compare( this.actualEnd );
          if( compare > 0 ) { // other.actualEnd > this.actualEnd
            this.actualEnd = other.actualEnd;
          }
        }
      }
      // Latest estimation date wins.
      if(other.lastEstimationDate!= null){
        if( this.lastEstimationDate== null ){
          this.lastEstimationDate =other.lastEstimationDate;
        }else{
          int compare = other.lastEstimationDate.compare( this.lastEstimationDate );
          if( compare > 0 ) {
            this.lastEstimationDate = other.lastEstimationDate;
          }
        }
      }




      this.estimatedTimeUnitlNow += other.estimatedTimeUnitlNow;
      this.assessableTime += other.assessableTime;
      this.estimatedTimeExternalJobs += other.estimatedTimeExternalJobs;

      // Weights are read before totalEstimatedTime is updated at the end, so they reflect the
      // totals merged so far.
      double thisEstimatedTime = this.totalEstimatedTime;
      double otherEstimatedTime = other.totalEstimatedTime;

      double overallEstimatedTime = thisEstimatedTime + otherEstimatedTime;

      Double jobStateD = this.jobBasedState;
      Double otherStateD = other.jobBasedState;
      // When this side has no state yet, the other's is taken unweighted; when the other has none,
      // this state stays.
      if(jobStateD == null && otherStateD != null){
        this.jobBasedState = otherStateD;
      }else if(otherStateD != null){
        double jobState = (jobStateD != null)?jobStateD.doubleValue():0.0;
        double otherState = (otherStateD != null)?otherStateD.doubleValue():0.0;
        double overalState = 0.0;
        // Weighted by estimate: this at 50 with 30 h and other at 100 with 10 h give 62.5; with no
        // estimate on either side the result is 0.
        if(overallEstimatedTime > 0.0){
          double weight = thisEstimatedTime / overallEstimatedTime;
          double weight2 = otherEstimatedTime / overallEstimatedTime;
          overalState = jobState * weight  + otherState * weight2;
        }

        this.jobBasedState = new Double(overalState);
      }


      // Summed last so that the next merge weights by the accumulated totals.
      this.estimatedTime += other.estimatedTime;
      this.totalEstimatedTime += other.totalEstimatedTime;

    }
  }

  @Override
  public void registerChart() {
    // Registers this class under the GanttChart group as GanttTable.
    ChartRegistry.registerChart( "GanttChart", "GanttTable", getClass() );
  }

  public byte getType() {
    return 2;
  }

  @Override
  public DocumentTemplate[] createReportSamples() {
    // The single sample is the session template built in createSessionTemplates.
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application.getTemplate( "GanttTable" );
    return samples;
  }

  @Override
  public void createGlobalTemplates() {
  }

  /**
   * Joins the display names of the documents linked in a collection field with ", ". Returns ""
   * for a null document or a missing field; entries that cannot be read go to handleException and
   * are left out.
   */
  private String convertCollectionToString( Document document, String field )
  {
    String result = "";

    if( document == null ) return result;

    // The document's own application resolves the links.
    Application application = document.getApplication();
    if( document.hasValue(field) == false ) return result;

    ValueList collection = document.collectionValue(field);

    for(int i=0; i<collection.size(); i++){
      DocumentLink link = (collection.get(i)).documentLinkValue();
      // Access control off so names resolve for any linked document.
      link.setAccessControl( false );

      Document collectionEntryDoc = null;
      try{
        collectionEntryDoc = application.getDocument(link);
      } catch(AccessException ex) {
        application.handleException(ex);
      } catch( DataNotFoundException ex ) {
        application.handleException(ex);
      }

      if( collectionEntryDoc != null ) {
        // The first entry starts the string and later ones are appended after a comma.
        if( i < 1 ) result = collectionEntryDoc.getDisplayName( false );
        else result = result + ", " + collectionEntryDoc.getDisplayName( false );
      }

    }

    return result;
  }

  @Override
  public boolean isDesigneableReport() {
    return true;
  }

  /**
   * Creates the GanttTable row template once per session and skips this when it already exists.
   * Optional columns follow the Project template (EstimatedTimeTwo, InvoiceInformationHours,
   * Escalation) and the AheadThreshold customization; the row builders write those values only
   * when the same conditions hold.
   */
  @Override
  public void createSessionTemplates( Application application ) {

    DocumentTemplate projectTemplate = application.getTemplate( "Project" );
    // Local flag, separate from the field of the same name.
    boolean showDeviationState=false;
    //
    // Create GanttChart
    //

    if( application.getTemplate( "GanttTable" ) == null ) {

      // Get Customizing for deviation state
      Projectile projectile = application.getComponentOfType( Projectile.class );
      try {

        // Ein Dokument erzeugen
        DocumentHelper dh = new DocumentHelper();

        // Must match chartDocumentType, because rows are created with that type name.
        dh.put( "DocumentType=GanttTable" );

        // Integer key; the row builders set it to the row's index.
        dh.put( "FieldName=Key IsKey=1 Type=INTEGER Descriptive=0" );
        dh.put( "FieldName=HierarchyLevel IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=LevelKey IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=LevelNumber IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=LevelProcess IsKey=0 Type=STRING Descriptive=0" );
        // Link to the Process document, filled only on process and job rows.
        dh.put( "FieldName=Process IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Process Descriptive=0" );

        dh.put( "FieldName=Document IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );

        dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );

        // Collection of Employee links; EmployeeNames holds their joined display names.
        dh.put( "FieldName=Employee IsKey=0 Type=COLLECTION AllowedDocumentType=Employee Descriptive=0" );
        dh.put( "FieldName=EmployeeNames IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=From IsKey=0 Type=DATE Descriptive=0" );
        dh.put( "FieldName=Till IsKey=0 Type=DATE Descriptive=0" );

        dh.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
        dh.put( "FieldName=Phase IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=Type IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=JobActivity IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=JobClosedDate IsKey=0 Type=DATE Descriptive=0" );

        dh.put( "FieldName=Release IsKey=0 Type=STRING Descriptive=0" );

        dh.put( "FieldName=ReleaseHeads IsKey=0 Type=COLLECTION Descriptive=0" );
        dh.put( "FieldName=ReleaseHeadNames IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=ReleaseVersions IsKey=0 Type=COLLECTION Descriptive=0" );
        dh.put( "FieldName=ReleaseVersionNames IsKey=0 Type=STRING Descriptive=0" );

        // Each measure has a Pd column with two decimals and an H column as duration.
        dh.put( "FieldName=EstimatedTimePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );// Geschaetzter Zeitbedarf
        dh.put( "FieldName=EstimatedTimeH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );// Geschaetzter Zeitbedarf

        // Only when the Project template defines EstimatedTimeTwo.
        if( projectTemplate.hasValue( "EstimatedTimeTwo" )) {
          dh.put( "FieldName=EstimatedTimeTwoPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );// Geschaetzter Zeitbedarf
          dh.put( "FieldName=EstimatedTimeTwoH IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );// Geschaetzter Zeitbedarf
        }

        dh.put( "FieldName=ActualTimePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ActualTimeH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=DifferencePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=DifferenceH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=TimeToCompletionPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=TimeToCompletionH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

        dh.put( "FieldName=TimeToCompletionJobPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        dh.put( "FieldName=TimeToCompletionJobH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

        dh.put( "FieldName=TotalEstimatedTimePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=TotalEstimatedTimeH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=AssessableTimePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=AssessableTimeH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );


        // Only when the Project template defines InvoiceInformationHours; process and job rows
        // check for these fields before writing them.
        if( projectTemplate.hasValue( "InvoiceInformationHours")) {
          dh.put( "FieldName=ExternalJobsEstimatedPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
          dh.put( "FieldName=ExternalJobsEstimatedH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
          dh.put( "FieldName=InvoiceInformationBilledHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        }

        dh.put( "FieldName=ExternalEffordEstimatedPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ExternalEffordEstimatedH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=ExternalEffordCurrentPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ExternalEffordCurrentH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=ExternalEffordDifferencePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ExternalEffordDifferenceH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=ExternalEffordEstimatedTotalPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ExternalEffordEstimatedTotalH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

        dh.put( "FieldName=InternalEffordEstimatedTotalPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=InternalEffordEstimatedTotalH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

        dh.put( "FieldName=InternalEffordEstimatedPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=InternalEffordEstimatedH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=InternalEffordCurrentPd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=InternalEffordCurrentH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=InternalEffordDifferencePd IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        dh.put( "FieldName=InternalEffordDifferenceH IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

        // Job-based and job-stored completion percent, plus CompletionGrade from the project's
        // latest State document.
        dh.put( "FieldName=CompletionGradeJobBased IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=CompletionGradeSetInJob IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=CompletionGrade IsKey=0 Type=FLOAT Descriptive=0" );
        dh.put("FieldName=EmployeeSalary IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
        dh.put("FieldName=RatioActualEstimated IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        dh.put("FieldName=RatioActualTotalEstimated IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        dh.put("FieldName=InternalCostTarget IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
        dh.put("FieldName=ExternalCostTarget IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
        dh.put("FieldName=InternalCostActual IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
        dh.put("FieldName=ExternalCostActual IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

        dh.put("FieldName=TotalCostTarget IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
        dh.put("FieldName=TotalCostActual IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");


        // Hidden column holding the closing deviation of closed jobs and processes.
        dh.put("FieldName=State IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0");

        // Only when the Project template defines Escalation.
        if( projectTemplate.hasValue( "Escalation" )) {
          dh.put( "FieldName=Escalation IsKey=0 Type=STRING Descriptive=0" );
        }



        // Deviation Stuff

        Document config = projectile.getCustomization("Projectile");
        // Same test as in the constructor, so the deviation columns exist exactly when rows
        // receive deviation values.
        if(config.hasValue("AheadThreshold")) {
          // Globale Einstellungen liegen vor
          showDeviationState = true;
        }

        // Deviation states are shown through the JobEndDeviation caption category.
        if(showDeviationState) {
          dh.put( "FieldName=TimeDeviationState1 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING" );
          dh.put( "FieldName=TimeDeviationState2 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING" );
          dh.put( "FieldName=PrognosedEarliestEnd IsKey=0 Type=DATE" );
          dh.put( "FieldName=PrognosedPlannedEnd IsKey=0 Type=DATE" );
          dh.put( "FieldName=TimeDeviationPercent1 IsKey=0 Type=FLOAT Precision=2" );
          dh.put( "FieldName=TimeDeviationPercent2 IsKey=0 Type=FLOAT Precision=2" );

        }

        // Booking range and last estimation date merged from the jobs.
        dh.put( "FieldName=ActualBegin IsKey=0 Type=DATE Descriptive=0");
        dh.put( "FieldName=ActualEnd IsKey=0 Type=DATE Descriptive=0");
        dh.put( "FieldName=LastEstimationDate IsKey=0 Type=DATE Descriptive=0");

        // CPI and SPI as computed in the row builders.
        dh.put( "FieldName=CPI IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        dh.put( "FieldName=SPI IsKey=0 Type=FLOAT Precision=2 Descriptive=0");



        // Builds a document from the collected field definitions.
        Document template = dh.getDocument( application );

        // createChartTemplate turns that document into the row template, registered under the
        // Default group for this session.
        Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

      } catch( DuplicateValueException ex ) {
        // A duplicate definition is logged and no template is added.
        application.log( ex );
      }
    }
  }

}
