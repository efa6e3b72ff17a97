/*
 * Produces a critical path planning report for one project by turning each of its jobs into a
 * chart row document and handing the rows to the report engine. evaluate first calls
 * fillReportDocuments, which resolves the project from the Inputdata parameter when none was
 * supplied and computes a CriticalPathPlan when none exists. It then fills each row with planned,
 * earliest, latest and actual dates, buffers and the end deviation. The project and plan fields
 * are filled lazily and kept for the life of the instance, so later calls reuse them. The row
 * document type and its fields are defined by createSessionTemplates, which the constructors that
 * take an application run before any evaluation.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.CriticalPathPlan;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectPlanning.ConfigurationUtils;
import de.norvovex.projectPlanning.PlanViewConfiguration;
import de.norvovex.projectPlanning.config.DocumentBasedConfiguration;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CriticalPathPlanning extends AbstractReportBasedChart
{
	/**
	 * Document type name used for the row template, the row documents and the report definition
	 * lookup, so all three stay in step.
	 */
	private static final String chartDocumentType = "CriticalPathPlanning";

	/**
	 * Either passed to the constructor or computed on first use in fillReportDocuments; once set
	 * it is not recomputed.
	 */
	private CriticalPathPlan plan;
	/**
	 * Either passed to the constructor or resolved from the first Inputdata link; once set, later
	 * Inputdata values are not consulted.
	 */
	private Project project;


	/**
	 * This constructor does not call createSessionTemplates.
	 */
	public CriticalPathPlanning()
	{}


	public CriticalPathPlanning( Application application )
	{
		// Delegates with a null project and plan, so both are resolved lazily in
		// fillReportDocuments.
		this( application, null, null );
	}


	public CriticalPathPlanning(
		Application application, Project project, CriticalPathPlan plan)
	{
		super(application, chartDocumentType);
		this.plan = plan;
		this.project = project;
		// Registers the row template up front; the call does nothing when a template of this type
		// already exists.
		createSessionTemplates(application);
	}


	/**
	 * Builds the rows and, when at least one exists, generates the report files into result.
	 * Returns true in that case even if generation failed; result is then marked invalid and
	 * carries the exception message. Returns false only when no rows were produced.
	 */
	public boolean evaluate( Document parameters, ChartResult result )
	{
		CollectionDocument reportData = fillReportDocuments( parameters );

		ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );

		// retrieve chart documents from report data
		if( reportData.getDocumentCount() > 0 )
		{

			// set template
			Document line = reportData.getDocument(0);
			// The template is taken from the first row, since every row is created from the same
			// document type; when that row has none, a chart template is derived from the row
			// itself.
			DocumentTemplate template = line.getTemplate();
			if( template == null )
			{
				template = createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );

			// create report
			byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

			String[] fileNames = application.getDownloadableDirectories(
				"./charts", "$charts", true );

			// Only the first directory returned is used as the output location.
			String outputDirectory = fileNames[0];

			// Report links are based on the servlet URL when running as a servlet, otherwise on
			// the ApplicationURL system property; the string concatenation turns a null property
			// into the text null.
			String urlBase = null;
			if( application instanceof ServletApplication )
			{
				urlBase  = ((ServletApplication)application ).getServletURL();
			}
			else
			{
				urlBase =
					"" + application.getSystemProperty( "ApplicationURL" );
			}

			try
			{
				Report report = Report.createReport(
				reportDefinition, reportData, format, urlBase, parameters );

				// The footer is rebuilt in order: default parameter info is written first, the
				// evaluated existing footer is appended after it, and the combined stream replaces
				// the footer.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
				
				Block reportFooter = report.getReportFooter();
				if( reportFooter != null )
				{
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				
				report.setReportFooter( parameterInfo );
				
				result.addFiles( report.generate( outputDirectory ) );
			}
			catch (ParseException ex)
			{
				// Each failure is logged and reported through result instead of being thrown; all
				// four handlers do the same.
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(
					new LocalizedString(null, ex.getMessage()));
			}
			catch (ApplicationException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(
					new LocalizedString(null, ex.getMessage()));
			}
			catch (IOException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(
					new LocalizedString(null, ex.getMessage()));
			}
			catch (BaseException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(
					new LocalizedString(null, ex.getMessage()));
			}

			return( true );
		}

		// Reached when fillReportDocuments returned an empty collection, as happens when no
		// project could be resolved or the flattened list has no jobs.
		result.setValid( false );
		result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
		return( false );
	}

	
	/**
	 * Returns one row document per job in the project's flattened list, or an empty collection
	 * when no project can be resolved.
	 */
	protected CollectionDocument fillReportDocuments( Document parameters )
	{
		if( project == null )
		{
			// Only the first Inputdata entry is examined, and only if its link type is Project;
			// any exception while loading it is logged and leaves project null.
			ValueList inputData = parameters.collectionValue( "Inputdata" );

			if( inputData.size() > 0 )
			{
				try
				{
					Document projectDoc = null;

					DocumentLink pl = inputData.get( 0 ).documentLinkValue();
					if( pl.getType().equals( "Project" ) )
					{
						projectDoc = application.getDocument( pl );
						project = new ProjectDocument( projectDoc );
					}
				}
				catch( Exception ex )
				{
					application.log( ex );
				}
			}
		}
		if( project == null )
		{
			// Without a project there is nothing to plan, so an empty collection lets evaluate
			// report that no data was found.
			return( new CollectionDocument( application ) );
		}
		// The plan is computed only when none was passed in or computed earlier.
		if( plan == null )
		{
			// These defaults apply when the calendar or customization supplies no value: 8 hours
			// per day and all three flags false.
			double workingHoursDay = 8.0;
			boolean usePassiveEmployees = false;

			boolean addOnlyActiveJobs = false;
			boolean removeClosedJobs = false;

			try
			{
				// A failure reading the standard calendar is logged and the 8-hour default is
				// kept.
				workingHoursDay = projectile.getStandardCalendar().getWorkingHoursDay();
			}
			catch( Exception ex )
			{
				application.log( ex );
			}

			Document projectPlanningConfig = projectile.getCustomization( "ProjectPlanning" );
			if( projectPlanningConfig != null && projectPlanningConfig.hasValue( "UsePassiveEmployees" ) )
			{
				usePassiveEmployees = projectPlanningConfig.booleanValue( "UsePassiveEmployees" );
			}

			if( projectPlanningConfig != null )
			{
				if( projectPlanningConfig.hasValue( "AddOnlyActiveJobs" ) )
				{
					addOnlyActiveJobs = projectPlanningConfig.booleanValue( "AddOnlyActiveJobs" );
				}
				if( projectPlanningConfig.hasValue( "RemoveClosedJobs" ) )
				{
					removeClosedJobs = projectPlanningConfig.booleanValue( "RemoveClosedJobs" );
				}
			}

			// Explicit Start and End parameters override the project's planned begin and end
			// dates; each is checked on its own, so one can come from the parameters and the other
			// from the project.
			Date start = null;
			if( !parameters.getValue( "Start" ).isNull() )
			{
				start = parameters.dateValue("Start").getTime();
			}
			else
			{
				start = project.getProjectBeginDatePlanning();
			}
			Date end = null;
			if( !parameters.getValue( "End" ).isNull() )
			{
				end = parameters.dateValue("End").getTime();
			}
			else
			{
				end = project.getProjectEndDatePlanning();
			}

			// The built-in default configuration is used unless at least one
			// ProjectPlanningConfiguration exists in Settings, in which case the first by
			// ascending Name is used.
			PlanViewConfiguration configuration = ConfigurationUtils.createDefaultConfiguration();

			Query q = Query.create(true, "ProjectPlanningConfiguration");
			q.ascend("Name");
			CollectionDocument configurations = application.perform(q, "Settings");

			// The stored configurations go through autoUpdate before the first one is chosen.
			DocumentBasedConfiguration.autoUpdate( configurations );

			if( configurations.getDocumentCount() > 0 )
			{
				configuration = new DocumentBasedConfiguration();
				((DocumentBasedConfiguration)configuration).setDocument( configurations.getDocument( 0 ) );
			}

			plan = new CriticalPathPlan();
			// The chosen configuration is cast to ProjectPlanningStrategy, so either kind selected
			// above has to implement that type.
			plan.calculate( projectile, project, start, end,
				(ProjectPlanningStrategy)configuration, usePassiveEmployees,
				addOnlyActiveJobs, removeClosedJobs, workingHoursDay );
		}

		CollectionDocument result = new CollectionDocument(application);
		// A fresh row document is created for each job, after the previous row has been added to
		// result.
		Document line = application.create(chartDocumentType);

		// Projects are walked to reach their jobs but are left out of the list, which is why each
		// element is cast to Job.
		FlatListConfiguration flatListConfig = new FlatListConfiguration();
		flatListConfig.addProjects();
		flatListConfig.addJobs();
		flatListConfig.setIncludeProjects( false );
		List flatList = project.flatten( flatListConfig );

		ComputationCache computationCache = ComputationCache.getInstance( application );

		for (int i = 0; i < flatList.size(); i++)
		{
			Job job = (Job) flatList.get(i);
			
			try
			{
				// A failed reload is logged, and the row is then filled from the job as already
				// loaded.
				job.reload();
			}
			catch( DatastoreException ex )
			{
				application.log( ex );
			}

			// job caption
			line.setValue("Job", new Value(job.getCaption(false)));
			line.setValue("Project", new Value(job.getProject().getCaption(false)));
			
			// planned from - to
			line.setValue( "PlanBegin", new Value( new DateTime( job.getStartTimepoint().getDay() ) ) );
			// Each time point is stored as two fields: its day as a date and its person time as a
			// separate float.
			line.setValue( "PlanBeginTime", new Value( job.getStartTimepoint().getPersonTime() )  );
			PersonDayTime plannedEnd = job.getEndTimepoint();
			line.setValue( "PlanEnd", new Value( new DateTime( plannedEnd.getDay() ) ) );
			line.setValue( "PlanEndTime", new Value( plannedEnd.getPersonTime() )  );

			// estimated working time
			double estimatedTimeD = job.getEmployee().findWorkingDays( projectile, job.getStartTimepoint(), job.getEndTimepoint(), computationCache );

			// The working days of the job's employee between its planned start and end, looked up
			// through the shared computation cache.
			line.setValue( "EstimatedTimeD", new Value( estimatedTimeD ) );

			// earliest begin and end

			PersonDayTime earliestStart = plan.getEarliestStart( job );
			PersonDayTime earliestEnd = plan.getEarliestEnd( job );
			PersonDayTime latestStart = plan.getLatestStart( job );
			PersonDayTime latestEnd = plan.getLatestEnd( job );

			line.setValue( "EarliestBegin", new Value( new DateTime( earliestStart.getDay() ) ) );
			line.setValue( "EarliestBeginTime", new Value( earliestStart.getPersonTime() ) );
			line.setValue( "EarliestEnd", new Value( new DateTime( earliestEnd.getDay() ) ) );
			line.setValue( "EarliestEndTime", new Value( earliestEnd.getPersonTime() ) );

			// latest begin and end

			line.setValue( "LatestBegin", new Value( new DateTime( latestStart.getDay() ) ) );
			line.setValue( "LatestBeginTime", new Value( latestStart.getPersonTime() ) );
			line.setValue( "LatestEnd", new Value( new DateTime( latestEnd.getDay() ) ) );
			line.setValue( "LatestEndTime", new Value( latestEnd.getPersonTime() ) );

			// actual begin and end
			Date firstTrackingDate = job.findFirstTracking();
			// ActualBegin is set only when the job has tracked time, and ActualEnd only when it is
			// closed; otherwise those fields stay unset on the fresh row.
			if( firstTrackingDate != null )
			{
				line.setValue( "ActualBegin", new Value( new DateTime( firstTrackingDate ) ) );
			}
			if( job.isClosed() )
			{
				line.setValue( "ActualEnd", new Value( new DateTime( job.getClosed() ) ) );
			}

			// total and free buffer in days

			line.setValue( "TotalBuffer[d]", new Value( plan.getTotalBufferTime( job ) ) );
			line.setValue( "FreeBuffer[d]", new Value( plan.getFreeBufferTime( job ) ) );


			// working days between planned end and earliest end
			Employee emp = job.getEmployee();

			// The deviation counts the dates in the employee's calendar that have planned working
			// time between planned end and earliest end. The range is always passed earlier date
			// first, and plus records whether the planned end is on or before the earliest end.
			// Example: if the planned end is after the earliest end and three such dates lie
			// between them, the value is -3.
			PersonDayTime start = plannedEnd;
			PersonDayTime end = earliestEnd;
			boolean plus = true;

			if( start.after( end ) )
			{
				plus = false;
				start = earliestEnd; end = plannedEnd;
			}

			DateList plannedWorkingTimes = emp.getCalendar().findPlannedWorkingTimes( projectile, start, end );

			int days = 0;
			for( Iterator iterator = plannedWorkingTimes.keySet().iterator(); iterator.hasNext(); )
			{
				Date d = (Date) iterator.next();
				Double time = (Double) plannedWorkingTimes.get( d );

				// Only dates with more than zero planned hours are counted.
				if( time > 0 )
				{
					days++;
				}
			}
			if( !plus )
			{
				days = -days;
			}

			line.setValue( "DeviationFromEstimatedEnd", new Value( days ) );

			// The filled row is added and a new one is created for the next job, so rows never
			// share a document.
			result.addDocument( line );
			line = application.create( chartDocumentType );
		}

		return( result );
	}


	/**
	 * @see com.cyteto.v20.chart.Chart#registerChart()
	 */
	public void registerChart()
	{
		// Registers this class under the names ProjectChart and PerformCriticalPathPlanning.
		ChartRegistry.registerChart( "ProjectChart", "PerformCriticalPathPlanning", getClass() );
	}


	/**
	 * @see com.cyteto.v20.chart.Chart#getType()
	 */
	public byte getType()
	{
		return( 2 );
	}
	
	
	/**
	 * @see com.cyteto.v20.chart.ReportChart#createReportSamples()
	 */
	public DocumentTemplate[] createReportSamples() 
	{
		// samples
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		// The only sample is the template registered for the row document type; getTemplate can
		// return null when no such template exists.
		samples[0] = application.getTemplate( chartDocumentType );

		return( samples );
	}

	
	/**
	 * @see com.cyteto.v20.chart.Chart#isDesigneableReport()
	 */
	public boolean isDesigneableReport() 
	{
		return( true );
	}


	/**
	 * @see com.cyteto.v20.chart.Chart#createGlobalTemplates()
	 */
	public void createGlobalTemplates()
	{}

	
	/**
	 * @see com.cyteto.v20.chart.Chart#createSessionTemplates()
	 */
	public void createSessionTemplates( Application application  )
	{
		// The template is created only when none of this type is registered yet, so repeated
		// construction does not add it twice.
		if( application.getTemplate( chartDocumentType ) == null )
		{
			try
			{
				DocumentHelper dh = new DocumentHelper();
				// Each put line declares one row field with its type and display options; the
				// field names match the keys that fillReportDocuments writes.
				dh.put( "DocumentType=" + chartDocumentType );
	
				dh.put( "FieldName=Job IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=EarliestBegin IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=EarliestBeginTime IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=EarliestEnd IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=EarliestEndTime IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=LatestBegin IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=LatestBeginTime IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=LatestEnd IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=LatestEndTime IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=PlanBegin IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=PlanBeginTime IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=PlanEnd IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=PlanEndTime IsKey=0 Type=FLOAT Descriptive=0" );
				dh.put( "FieldName=EstimatedTimeD IsKey=0 Type=FLOAT Precision=1" );
				dh.put( "FieldName=ActualBegin IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=ActualEnd IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=FreeBuffer[d] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=TotalBuffer[d] Visible=1 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=DeviationFromEstimatedEnd Visible=0 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
	
				Document template = dh.getDocument( application );
				// The helper document is turned into a chart template and added as the Default
				// session template.
				Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
			}
			catch( DuplicateValueException ex )
			{
				// A duplicate value while building the template is logged, and no template is
				// added.
				application.log( ex );
			}
		}
	}


	
}
