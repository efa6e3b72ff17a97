package de.norvovex.charts.projectCharts.projectSectionMatrix;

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
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ProjectSectionMatrixChart extends AbstractReportBasedChart
{
	/** The working hours of a working day. */
	private double workTimeDay;
	
	private final static String chartDocumentType = "ProjectSectionMatrix";
	
	public ProjectSectionMatrixChart()
	{
		workTimeDay = 8.0;
	}
	
	public ProjectSectionMatrixChart( Application application )
	{
		super( application, "Project_Section_MatrixChart" );
		workTimeDay = 8.0;
		Projectile projectile = application.getComponentOfType( Projectile.class );
		Document employee = projectile.getUser();
		if( employee != null )
		{
			Employee empUtil = new Employee( employee );
			Calendar calendar = empUtil.getCalendar();
			if( calendar != null )
			{
				workTimeDay = calendar.getWorkingHoursDay();
			}
			// A calendar value of zero or below would make the later division by working hours per
			// day meaningless, so it falls back to 8 hours.
			if( workTimeDay <= 0 )
			{
				workTimeDay = 8.0;
			}
		}
	}

	/**
	 * The main evaluation method of the Project-Section chart.
	 * 
	 * @param parameters	The configuration parameters for the chart as a Document.
	 * @param result		The output (result) of the chart evaluation.
	 */
	public boolean evaluate( Document parameters, ChartResult result )
	{
		// filter for relevant data
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectSectionMatrixChartFilter( application ), application.fullname( "./config/charts/ProjectChart.xml" ) );
		Map<String, CollectionDocument> data = filter.getSourceData( parameters );

		// Get all relevant projects
		CollectionDocument projects = data.get( "Project" );
		Sorting sorting = new Sorting( application );
		sorting.sort( "Number", true );
		sorting.sort( "Description", true );
		// With no filtered projects, the query loads projects matching ParentProject against a
		// fixed byte value. Filtered projects are reduced to their top projects and then expanded
		// again with subprojects.
		if( projects == null )
		{
			Query q = new Query();
			q.setDocumentType( "Project" );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			q.add( Query.exp( "ParentProject", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
			q.setSorting( sorting );
			projects = application.performQuery( q );
		}
		else
		{
			Projectile projectile = application.getComponentOfType( Projectile.class );
			projects = projectile.getTopProjects( projects );
			projects = projectile.addSubProjects( projects );
			projects.sort( sorting.getComparator( application ) );
		}
		
		CollectionDocument topProjects = projectile.getTopProjects( projects );

		// create col couple for each project, project code as column header
		Map projectColumnMap = new HashMap();
		
		// DisplayedProjectsMap contains couples of the project and the project that should be displayed -> project.ProjectLevel = selected project level
		CollectionDocument displayProjects = new CollectionDocument( application ); 
		Map displayedProjectsMap = new HashMap();
		// Without a ProjectLevel, only top projects become columns and displayedProjectsMap stays
		// empty.
		if( parameters.hasValue( "ProjectLevel" ) && !parameters.getValue( "ProjectLevel" ).isNull() )
			{
			int level = parameters.intValue( "ProjectLevel" );
			displayProjects = getDisplayProject( projects, level, displayedProjectsMap );
			displayProjects.sort( sorting.getComparator( application ) );
		}
		else
		{
			displayProjects = topProjects;
		}

		// create report template
		DocumentTemplate chartDocumentDoc = createTemplate( displayProjects, projectColumnMap, application );
				
		// define report
		ReportDefinition reportDefinition = new StandardReport( application, chartDocumentType, chartDocumentDoc );

		// Set Project Caption
		int templateSize = chartDocumentDoc.size();
		// Template fields are Section, Data, one field per displayed project, then TotalResult.
		// That is why captions run from index 2 to size - 2, and why field i shows displayProjects
		// entry i - 2. Both loops depend on createTemplate adding project fields in this same
		// order.
		for( int i = 2; i < templateSize - 1; i++ )
		{  
			ReportColumn rc = reportDefinition.get( i );
			Document projectDoc = displayProjects.getDocument( i - 2 );
			String projectName = projectDoc.stringValue( "Number" ) + " " + projectDoc.stringValue( "Description" );
			rc.setCaption( projectName );
		}
		
		// Load data from DB
		CollectionDocument reportData = new CollectionDocument( application );
		
		// Only top projects are passed, so jobs are collected from the whole project tree under
		// each one.
		reportData = fillReportDocuments( parameters, topProjects, projectColumnMap, displayedProjectsMap );
		
		// Write report
		if( reportData.getDocumentCount() > 0 )
		{
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			// The row template is used when present; otherwise a chart template is built from the
			// first row.
			if( template == null )
				template = createChartTemplate( line );
			reportDefinition.setTemplate( template );
			reportDefinition.setShowTotals( ShowSums.NONE );

			// determine output format
			OutputFormat format = OutputFormat.DEFAULT;
			try
			{
				if( !parameters.getValue( "Display" ).isNull() )
				{
					format = OutputFormat.forName( parameters.stringValue( "Display" ) );
					// CHART can't be produced by this report, so it falls back to the default
					// format.
					if( format == OutputFormat.CHART )
						format = OutputFormat.DEFAULT;
				}
			}
			catch( ClassNotFoundException ex )
			{
				application.log( ex );
				format = OutputFormat.DEFAULT;
			}

			// get output directory
			String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
			String outputDirectory = fileNames[ 0 ];

			// create report
			String urlBase = null;
			if( application instanceof ServletApplication )
				urlBase = ( (ServletApplication)application ).getServletURL();
			else
				urlBase = "" + application.getSystemProperty( "ApplicationURL" );

			try
			{			
				Report report = Report.createReport( reportDefinition, reportData, format,	urlBase, parameters );
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
				Block reportFooter = report.getReportFooter();
				if( reportFooter != null )
					reportFooter.evaluate( null ).flush( parameterInfo );
				report.setReportFooter( parameterInfo );
				result.addFiles( report.generate( outputDirectory ) );
			}
			// ****************************************************************************************************
			// Handling of ParseException, ApplicationException, IOException and BaseException
			// ****************************************************************************************************
			catch( ParseException ex )
			{
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			catch( ApplicationException ex )
			{
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			catch( IOException ex )
			{
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			catch( BaseException ex )
			{
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			// Returns true even when generation failed; the failure is reported only through
			// result.
			return true;
		}
		else
		{
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			return false;
		}	
	}

	/**
	 * Fills a collection document with section results aggregated over all employees
	 * of each section 
	 * 
	 * @param parameters Used for start and end date
	*/
	protected CollectionDocument fillReportDocuments( Document parameters, CollectionDocument projects, Map projectColumnMap, Map displayedProjectsMap )
	{
		CollectionDocument result = new CollectionDocument( application );
		
		DateTime start = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );
		
		// The JobStrings are used for TimeTrackings query
		Vector jobsStringVector = new Vector();
		// the jobs are used for employee and the project value
		List allJobsList = new ArrayList();
		
		// Structure: jobKey & projectKey
		Map jobToProjectMap = new HashMap();
		
		for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ )
		{
			Document projectDoc = projects.getDocument( projectIndex );
			Project projectUtil = new Project( projectDoc );
			
			// The boolean flags passed to getJobs are left as given. The jobs of all passed
			// projects are collected, and the links are used for the time tracking query.
			CollectionDocument jobs = projectUtil.getJobs( true, false );
			
			for( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ )
			{
				Document jobDoc = jobs.getDocument( jobIndex );
				
				// Get the project of the job
				DocumentLink jobProjectLink = null;
				if( !jobDoc.getValue( "Project" ).isNull() )
				{
					jobProjectLink = jobDoc.documentLinkValue( "Project" );
					// resolve the project link without access control
					jobProjectLink.setAccessControl( false );
				}
				
				if( jobProjectLink != null )
				{
					// Check if the project should be displayed
					if( displayedProjectsMap.containsKey( jobProjectLink ) )
					{
						DocumentLink displayLink = (DocumentLink)displayedProjectsMap.get( jobProjectLink );
						String displayKey = null;
						try
						{
							displayKey = Links.getFirstKey( application, displayLink );
						}
						catch( DataNotFoundException ex )
						{
							application.log( ex );
						}
						// If the displayed project's key can't be resolved, the job maps to null
						// and its times go under a null project key.
						jobToProjectMap.put( jobDoc.stringValue( "Job" ), displayKey );
					}
					else
						jobToProjectMap.put( jobDoc.stringValue( "Job" ), projectDoc.stringValue( "Project" ) );
				}
				else
					jobToProjectMap.put( jobDoc.stringValue( "Job" ), projectDoc.stringValue( "Project" ) );
				                                                      			
				jobsStringVector.add( jobDoc.createDocumentLink() );
				allJobsList.add( jobDoc );
			}
		}
	
		// The map where the planned times and actual times are stored
		TreeMap matrixData = new TreeMap();
		
		// Calculate planned times
		Map contractCache = new HashMap();
		getPlannedTimesAndFTE( matrixData, start, end, allJobsList, jobToProjectMap, contractCache );
		
		// Calculate actual times 
		Map sectionCache = new HashMap();
		getActualTimesAndFTE( matrixData, start, end, jobsStringVector, jobToProjectMap, sectionCache );
		
		result = fillSectionReport( matrixData, projectColumnMap );
		// There is one slot per project column plus one for TotalResult. The field index is
		// projectColumn + 2 because Section and Data come first in the template. With three
		// projects, slots 0..3 map to fields 2..5.
		int projectColumns = projectColumnMap.size() + 1;
		
		double[] totalPlannedTimes = new double[ projectColumns ];
		double[] totalActualTimes = new double[ projectColumns ];
		double[] totalPlannedTimesFTE = new double[ projectColumns ];
		double[] totalActualTimesFTE = new double[ projectColumns ];
		if( result.getDocumentCount() > 0 )
		{
			for( int resultIndex = 0; resultIndex < result.getDocumentCount(); resultIndex++ )
			{
				for( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ )
				{
					Document lineDoc = result.getDocument( resultIndex );
					double figure = lineDoc.doubleValue( projectColumn + 2 );

					// Rows from fillSectionReport come in groups of five per section (Plan,
					// Actual, Plan FTE, Actual FTE, percentage), so the row index modulo 5 picks
					// the total a row adds to. Rows with index % 5 == 4 are percentages and are
					// skipped, because percentages can't be summed.
					if( resultIndex % 5 == 0 )
					{
						// PlannedTime
						totalPlannedTimes[ projectColumn ] += figure;
					}
					else if( resultIndex % 5 == 1 )
					{
						// ActualTime
						totalActualTimes[ projectColumn ] += figure;
					}
					else if( resultIndex % 5 == 2 )
					{
						// PlannedTimeFTE
						totalPlannedTimesFTE[ projectColumn ] += figure;
					}
					else if( resultIndex % 5 == 3 )
					{
						// ActualTimeFTE
						totalActualTimesFTE[ projectColumn ] += figure;
					}
				}
			}

			for( int i = 0; i < 5; i++ )
			{
				Document line = application.create( chartDocumentType );
				
				if( i == 0 )
				{
					line.setValue( "Section", application.getCaption( "Document", "Total" ) );
					line.setValue( "Data", application.getCaption( "Chart", "Plan[Pd]" ) );
					
					for( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ )
					{
						line.setValue( projectColumn + 2, totalPlannedTimes[ projectColumn ] );
					}
				}
				else if( i == 1 )
				{
					line.setValue( "Data", application.getCaption( "Chart", "Actual[Pd]" ) );
					
					for( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ )
					{
						line.setValue( projectColumn + 2, totalActualTimes[ projectColumn ] );
					}
				}
				else if( i == 2 )
				{
					line.setValue( "Data", application.getCaption( "Chart", "Plan FTE" ) );
					
					for( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ )
					{
						line.setValue( projectColumn + 2, totalPlannedTimesFTE[ projectColumn ] );
					}
				}
				else if( i == 3 )
				{
					line.setValue( "Data", application.getCaption( "Chart", "Actual FTE" ) );
					
					for( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ )
					{
						line.setValue( projectColumn + 2, totalActualTimesFTE[ projectColumn ] );
					}
				}
				else if( i == 4 )
				{
					line.setValue( "Data", application.getCaption( "Chart", "Sum Actual[%]" ) );
					
					// The total percentage is worked out from the summed Pd values, not by adding
					// the per-section percentages. For example, a plan of 10 and an actual of 8
					// give 80; a zero plan gives 0 rather than a division by zero.
					for( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ )
					{
						double plannedTime = totalPlannedTimes[ projectColumn ];
						double actualTime = totalActualTimes[ projectColumn ];
						double percentage = 0.0;
						
						if( plannedTime > 0 )
							percentage = ( actualTime / plannedTime ) * 100;
											
						line.setValue( projectColumn + 2, percentage );
					}
				}
					
				result.addDocument( line );
			}
		}
		
		return result;
	}
	
	/**
	 * Creates a chart template for the ProjectSectionMatrix chart
	 * The template contains dynamic fields for each project. The project keys in projectColumnMap map to the dynamic columns 
	 */
	
	public DocumentTemplate createTemplate( CollectionDocument projects, Map projectColumnMap, Application application )
	{
		DocumentHelper dh = new DocumentHelper();
		dh.put( "DocumentType=" + chartDocumentType );

		dh.put( "FieldName=Section IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=Data IsKey=0 Type=STRING Descriptive=0" );
				
		Document templateDocument = dh.getDocument( application );
	
		for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ )
		{
			Document projectDoc = projects.getDocument( projectIndex );
			String projectColumn = "Project" + projectIndex;
			// Each displayed project gets a DURATION field named Project<index>. Its key is
			// recorded so matrix rows can find their column.
			templateDocument.addValue( projectColumn, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( projectColumn, "SubType", new Value( "DURATION" ) );
			templateDocument.setValue( projectColumn, new Value( 0.0 ) );
			projectColumnMap.put( projectDoc.stringValue( "Project" ), projectColumn );
		}
		
		templateDocument.addValue( "TotalResult", new Value( 0.0 ), false );
		templateDocument.setProperty( "TotalResult", "SubType", new Value( "DURATION" ) );
		DocumentTemplate template = createChartTemplate( templateDocument );
		// The template is registered as a session template, so a later call replaces the column
		// layout.
		Templates.addSessionTemplate( application, "Default", template );
		
		return template;
		
	}
	
	/**
	 * Builds the Section Report by aggregating all section results
	 * The resulting collection has five lines for each section
	 * Plan
	 * Actual
	 * Plan FTE
	 * Actual FTE
	 * Actual %
	 * 
	 * @param matrixData Data with for each projectKey & section the matrixEntry aggregated from the employeeData
	 */
	protected CollectionDocument fillSectionReport( Map matrixData, Map projectColumnMap )
	{
		CollectionDocument result = new CollectionDocument( application );
		
		String lastSection = null;

		Document line1 = application.create( chartDocumentType ); // Planned   
		Document line2 = application.create( chartDocumentType ); // Actual
		Document line3 = application.create( chartDocumentType ); // Planned FTE 
		Document line4 = application.create( chartDocumentType ); // Actual FTE
		Document line5 = application.create( chartDocumentType ); // Actual %
		
		line1.setValue( "Data", application.getCaption( "Chart", "Plan[Pd]" ) );
		line2.setValue( "Data", application.getCaption( "Chart", "Actual[Pd]" ) );
		line3.setValue( "Data", application.getCaption( "Chart", "Plan FTE" ) );
		line4.setValue( "Data", application.getCaption( "Chart", "Actual FTE" ) );
		line5.setValue( "Data", application.getCaption( "Chart", "Sum Actual[%]" ) );
		
		// The sum of Planned and Actual time per section 
		// Stored here for correctly summing the section projects
		// The project sum is done in fillReportDocuments
		double plannedTimeSum = 0.0;
		double actualTimeSum = 0.0;
		double plannedTimeSumFTE = 0.0;
		double actualTimeSumFTE = 0.0;
		
		// matrixData is a TreeMap keyed by (section, project), so keys arrive grouped by section.
		// This is what lets one pass flush the five lines each time the section changes.
		Iterator iterator = matrixData.keySet().iterator();
		while( iterator.hasNext() )
		{
			// iterate over section & project data
			SimpleCompoundComparable simpComp = (SimpleCompoundComparable)iterator.next();
			String section = (String)simpComp.getComparable( 0 );
			String projectKey = (String)simpComp.getComparable( 1 );
			
			// A null lastSection means nothing has been read yet. A matrix key whose section is
			// "" is handled like any other section.
			if( lastSection == null )
			{
				lastSection = section;
			}
			else if( !section.equals( lastSection ) )
			{
			    // a new section starts
			    // write line into collection and create new line
				line1.setValue( "TotalResult", plannedTimeSum );
				line2.setValue( "TotalResult", actualTimeSum );
				line3.setValue( "TotalResult", plannedTimeSumFTE );
				line4.setValue( "TotalResult", actualTimeSumFTE );
	
				double percentageSum = 0.0;
				if( plannedTimeSum > 0 )
					percentageSum = ( actualTimeSum / plannedTimeSum ) * 100;
			    line5.setValue( "TotalResult", percentageSum );
			    
			    result.addDocument( line1 );
			    result.addDocument( line2 );
			    result.addDocument( line3 );
			    result.addDocument( line4 );
			    result.addDocument( line5 );
			    
			    // Reset for the next section
			    plannedTimeSum = 0.0;
			    actualTimeSum = 0.0;
			    plannedTimeSumFTE = 0.0;
			    actualTimeSumFTE = 0.0;
			    
			    line1 = application.create( chartDocumentType );
			    line2 = application.create( chartDocumentType );
			    line3 = application.create( chartDocumentType );
			    line4 = application.create( chartDocumentType );
			    line5 = application.create( chartDocumentType );	
			    
			    line1.setValue( "Data", application.getCaption( "Chart", "Plan[Pd]" ) );
				line2.setValue( "Data", application.getCaption( "Chart", "Actual[Pd]" ) );
				line3.setValue( "Data", application.getCaption( "Chart", "Plan FTE" ) );
				line4.setValue( "Data", application.getCaption( "Chart", "Actual FTE" ) );
				line5.setValue( "Data", application.getCaption( "Chart", "Sum Actual[%]" ) );
			   
				lastSection = section;
			}
			
			MatrixEntry matrixEntry = (MatrixEntry)matrixData.get( simpComp );
			
			// Null when the project key has no column, for example when jobToProjectMap mapped a
			// job to a project that is not displayed.
			String projectColumn = (String)projectColumnMap.get( projectKey );
		
			// Only the Plan line carries the section name; the other four lines of the group leave
			// Section empty.
			line1.setValue( "Section", section );
			
			double plannedTime = matrixEntry.getPlannedTime();
			double actualTime = matrixEntry.getActualTime();
			double plannedTimeFTE = matrixEntry.getPlannedTimeFTE();
			double actualTimeFTE = matrixEntry.getActualTimeFTE();
			
			plannedTimeSum += plannedTime;
			actualTimeSum += actualTime;
			plannedTimeSumFTE += plannedTimeFTE;
			actualTimeSumFTE += actualTimeFTE;
			
			double percentage = 0.0;
			if( plannedTime > 0)
				percentage = ( actualTime / plannedTime ) * 100;
			
			// Planned Time
			line1.setValue( projectColumn, plannedTime );
			// Actual Time
			line2.setValue( projectColumn, actualTime );
			// Planned FTE
			line3.setValue( projectColumn, plannedTimeFTE );
			// Actual FTE
			line4.setValue( projectColumn, actualTimeFTE );
			// Sum Action in %
			line5.setValue( projectColumn, percentage );
		}
		
		// write the last section
		line1.setValue( "TotalResult", plannedTimeSum );
		line2.setValue( "TotalResult", actualTimeSum );
		line3.setValue( "TotalResult", plannedTimeSumFTE );
		line4.setValue( "TotalResult", actualTimeSumFTE );
		
		double percentageSum = 0.0;
		if( plannedTimeSum > 0 )
			percentageSum = ( actualTimeSum / plannedTimeSum ) * 100;
	    line5.setValue( "TotalResult", percentageSum );
	  
	    result.addDocument( line1 );
	    result.addDocument( line2 );
	    result.addDocument( line3 );
	    result.addDocument( line4 );
	    result.addDocument( line5 );

		return result;
	}
	
	/**
	 * Calculates the planned times (Pd) and planned times (FTE) of each section per project
	 * 
	 * @param matrixData map(SimpleComparableCompound(Section, Project), MatrixEntry Pd(double), MatrixEntry FTE(double)) 
	 * @param contractsCache Map with all already loaded contracts for the employees
	*/
	protected void getPlannedTimesAndFTE( TreeMap matrixData, DateTime start, DateTime end, List allJobsList, Map jobToProjectMap, Map contractsCache )
	{
		Map calendarCache = new HashMap();
		
		for( int jobIndex = 0; jobIndex < allJobsList.size(); jobIndex++ )
		{
			// for each job: split the job to the sections step by step
			
			Document jobDoc = (Document)allJobsList.get( jobIndex );
			
			String jobKey = jobDoc.stringValue( "Job" );
			
			// Jobs without planned dates or an estimated time, or jobs whose planned period misses
			// [start, end], add no planned time.
			if( isJobRelevant( jobDoc, start, end ) && jobToProjectMap.containsKey( jobKey ) )
			{
				String projectKey = (String)jobToProjectMap.get( jobKey );			
				Job jobUtil = new Job( jobDoc );
				Document employeeDoc = jobUtil.getEmployee( false );
				
				String employeeKey = employeeDoc.stringValue( "Employee" );
				
				Vector employeeContracts = new Vector();
				
				// Load contracts of the Employee
				// Collect all contracts for an employee in an array
				if( contractsCache.containsKey( employeeKey ) )
					employeeContracts = (Vector)contractsCache.get( employeeKey );
				else
				{
					Employee empUtil = new Employee( employeeDoc );
					CollectionDocument contracts = new CollectionDocument( application );
					try
					{
						contracts = empUtil.getContracts();
					}
					catch( DatastoreException ex )
					{
						application.log( ex );
					}
					
					for( int contractIndex = 0; contractIndex < contracts.getDocumentCount(); contractIndex++ )
					{
						Document contractDoc = contracts.getDocument( contractIndex );
						employeeContracts.addElement( contractDoc );
					}
					contractsCache.put( employeeKey, employeeContracts );
				}
				
				// Load section of the employee
				String employeeSection = "";
				if( employeeDoc.hasValue( "Section" ) && !employeeDoc.getValue( "Section" ).isNull() )
				{
					employeeSection = employeeDoc.stringValue( "Section" );
				}
				
				// With no contract, all estimated job time in the interval goes to the employee's
				// own section. With no contract and no section, the else branch runs; it finds no
				// contracts and drops leftover time, because employeeSection is empty.
				if( employeeContracts.size() < 1 && !employeeSection.equals( "" ) )
				{
					// The employee has no contract
					// Use the section of the employee
					
					double estimatedTime = 0.0;
					try
					{
						estimatedTime = jobUtil.getEstimatedWorkingTime( start, end );
					}
					catch( DatastoreException ex )
					{
						application.log( ex );
					}
					if( estimatedTime > 0 )
					{
						// Hours are turned into person days with the user's working hours per day.
						// With 8 h per day, 20 h becomes 2.5 Pd.
						estimatedTime = estimatedTime / workTimeDay;
						
						SimpleCompoundComparable simpComp = new SimpleCompoundComparable( employeeSection, projectKey );
					
						MatrixEntry matrixEntry = new MatrixEntry();
						// If the map contains the value load it for adding the next contract (section) time 
						if( matrixData.containsKey( simpComp ) )
							matrixEntry = (MatrixEntry)matrixData.get( simpComp );
					
						matrixEntry.setPlannedTime( matrixEntry.getPlannedTime() + estimatedTime );
					
						// FTE Value
						double fte = getFTEFactor( employeeDoc, calendarCache );
						if( fte > 0 )
						{
							// Pd are divided by the branch FTE factor from the calendar. With an
							// FTE of 20, 2.5 Pd becomes 0.125. When the FTE is zero or missing,
							// only Pd is added.
							double plannedTimeFTE = estimatedTime / fte;
						    double oldPlannedTimeFTE = matrixEntry.getPlannedTimeFTE();
							matrixEntry.setPlannedTimeFTE( oldPlannedTimeFTE + plannedTimeFTE );
						}

						matrixData.put( simpComp, matrixEntry );
					}
				}
				else
				{	
					// Take the contracts. Go each contract (section) and calculate the full job
					
					// Loop over all contracts and use the time of the job that falls into the contract interval 
					// All other times (not covered by contracts) are assumed to correspond to no section
					// and are added to the section of the employee
					double totalEstimatedTime = 0.0;
					try
					{
						totalEstimatedTime = jobUtil.getEstimatedWorkingTime( start, end );
					}
					catch( DatastoreException ex )
					{
						application.log( ex );
					}
					
					// Time that corresponds to a section
					double contractEstimatedTime = 0.0;
					
					DateTime jobEnd = jobDoc.dateValue( "EndDatePlanning" );
						
					for( int i = 0; i < employeeContracts.size(); i++ )
					{
						Document contractDoc = (Document)employeeContracts.elementAt( i );
						
						if( contractDoc.hasValue( "Section" ) && !contractDoc.getValue( "Section" ).isNull() )
						{
							String section = contractDoc.stringValue( "Section" );
							
							if( !contractDoc.getValue( "ContractBegin" ).isNull() )
							{							
								DateTime contractBegin = contractDoc.dateValue( "ContractBegin" );
								if( start != null && contractBegin.compare( start ) < 0 )
									contractBegin = start;
								
								double estimatedTime = 0.0;
		
								if( contractDoc.getValue( "ContractEnd" ).isNull() )
								{
									// There is no end date
									// If the contract begin of the employee is after the job end then ignore the contract -> no planned times for the section
									if( !( contractBegin.compare( jobEnd ) > 0 ) )
									{
										// Calculate from the contract begin till the end of the interval
										try
										{
											estimatedTime = jobUtil.getEstimatedWorkingTime( contractBegin, end );
											contractEstimatedTime += estimatedTime;
										}
										catch( DatastoreException ex )
										{
											application.log( ex );
										}
									}
								}
								else
								{
									DateTime contractEnd = contractDoc.dateValue( "ContractEnd" );							
									if( end != null && contractEnd.compare( end ) > 0 )
										contractEnd = end;
									if( contractBegin.compare( contractEnd ) <= 0 )
									try
									{
										estimatedTime = jobUtil.getEstimatedWorkingTime( contractBegin, contractEnd );
										contractEstimatedTime += estimatedTime;
									}
									catch( DatastoreException ex )
									{
										application.log( ex );
									}
								}
								
								if( estimatedTime > 0)
								{
									estimatedTime = estimatedTime / workTimeDay;
									
									SimpleCompoundComparable simpComp = new SimpleCompoundComparable( section, projectKey );
									
									MatrixEntry matrixEntry = new MatrixEntry();
									// If the map contains the value load it for adding the next contract (section) time 
									if( matrixData.containsKey( simpComp ) )
										matrixEntry = (MatrixEntry)matrixData.get( simpComp );
									
									matrixEntry.setPlannedTime( matrixEntry.getPlannedTime() + estimatedTime );
									
									// FTE Value
									double fte = getFTEFactor( employeeDoc, calendarCache );
									if( fte > 0 )
									{
										double plannedTimeFTE = estimatedTime / fte;
									    double oldPlannedTimeFTE = matrixEntry.getPlannedTimeFTE();
										matrixEntry.setPlannedTimeFTE( oldPlannedTimeFTE + plannedTimeFTE );
									}
									matrixData.put( simpComp, matrixEntry );
								}
							}
						}	
					} // for contracts
						
					// Job time not covered by any sectioned contract goes to the employee's
					// section. If the contract intervals overlap, the covered time can exceed the
					// total, and then nothing is added.
					double timeUnaccountedFor = totalEstimatedTime - contractEstimatedTime;
					
					// There is still time that is not accounted to any section/projectKey
					// It is added to the section of the employee
					if( timeUnaccountedFor > 0 )
						if( !employeeSection.equals( "" ) )
						{
							timeUnaccountedFor = timeUnaccountedFor / workTimeDay;
								
							SimpleCompoundComparable simpComp = new SimpleCompoundComparable( employeeSection, projectKey );
							
							MatrixEntry matrixEntry = new MatrixEntry();
							// If the map contains the value load it for adding the next contract (section) time 
							if( matrixData.containsKey( simpComp ) )
								matrixEntry = (MatrixEntry)matrixData.get( simpComp );
							
							matrixEntry.setPlannedTime( matrixEntry.getPlannedTime() + timeUnaccountedFor );
							
							// FTE Value
							double fte = getFTEFactor( employeeDoc, calendarCache );
							if( fte > 0 )
							{
								double plannedTimeFTE = timeUnaccountedFor / fte;
							    double oldPlannedTimeFTE = matrixEntry.getPlannedTimeFTE();
								matrixEntry.setPlannedTimeFTE( oldPlannedTimeFTE + plannedTimeFTE );
							}
							matrixData.put( simpComp, matrixEntry );
						
						}	
				}	
			}
		}
	}
	
	/**
	 * Get the actual times of all projects
	 * 
	 * @param matrixData map(section, MatrixEntry(Pd(fte)(percent)) 
	 * @param sectionCache Map with already loaded employees, used to determine the section
	 */
	protected void getActualTimesAndFTE( TreeMap matrixData, DateTime start, DateTime end, Vector jobsStringVector, Map jobToProjectMap, Map sectionCache )
	{
		Map calendarCache = new HashMap();
		
		Map employeeCache = new HashMap();
		
		// Loads all TimeTrackings of Jobs with a Job List
		Query query = new Query();
		query.setAccessControl( false );
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
		// Only bookings with positive time inside the optional [start, end] window count. The job
		// filter is split into packages by getQueryPackages so large job lists fit in the query.
		query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
		if( start != null )
			query.add( Query.exp( "Date", ">=", new Value( start ) ) );
		if( end != null )
			query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		
		CollectionDocument timeTrackings = projectile.bulkLoad( query, projectile.getQueryPackages( "Job", "=", jobsStringVector ) );
		
		for( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ )
		{
			Document timeTracking = timeTrackings.getDocument( ttIndex );
			
			if( !timeTracking.getValue( "Job" ).isNull() )
			{			
				String jobKey = null;
				try
				{
					jobKey = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );
				}
				catch( DataNotFoundException ex )
				{	
					application.log( ex );
				}
				
				double trackedTime = timeTracking.doubleValue( "Time" );
				
				// A null jobKey (link not found) fails this check, so the booking is dropped.
				if( jobToProjectMap.containsKey( jobKey ) )
				{
					String projectKey = (String)jobToProjectMap.get( jobKey );
					
					// Get section
					String section = getSection( timeTracking, sectionCache );
				
					if( trackedTime > 0 )
					{
						// Actual Time [Pd] -> add to matrix entry
						trackedTime = trackedTime / workTimeDay;
						
						// Find employee of the timeTracking
						Document employeeDoc = TimeTracking.getEmployee( timeTracking, employeeCache );
						SimpleCompoundComparable simpComp = new SimpleCompoundComparable( section, projectKey );
					
						MatrixEntry matrixEntry = new MatrixEntry();
						// If the map contains the value load it for adding the next contract (section) time 
						if( matrixData.containsKey( simpComp ) )
							matrixEntry = (MatrixEntry)matrixData.get( simpComp );
					
						matrixEntry.setActualTime( matrixEntry.getActualTime() + trackedTime );
					
						// FTE Value
						double fte = getFTEFactor( employeeDoc, calendarCache );
						if( fte > 0 )
						{
							double actualTimeFTE = trackedTime / fte;
						    double oldActualTimeFTE = matrixEntry.getActualTimeFTE();
							matrixEntry.setActualTimeFTE( oldActualTimeFTE + actualTimeFTE );
						}
						matrixData.put( simpComp, matrixEntry );
					}
				}
			}
		}
	}
	
	/**
	 * check the section of the time tracking
	 * 
	 * @param timeTracking The time tracking
	 * @param cache Map with already loaded employees
	 */
	protected String getSection( Document timeTracking, Map cache )
	{
		String section = "";
		
		if( timeTracking == null )
			return section;
	
		DateTime date = null;
		if( !timeTracking.getValue( "Date" ).isNull() )
			date = timeTracking.dateValue( "Date" );	
		
		// Get the section of the contract, if there is none then use the section value of the employee
		if( date != null )
		{
			Document employeeDoc = TimeTracking.getEmployee( timeTracking, cache );
		
			if( employeeDoc != null )
			{
				Employee empUtil = new Employee( employeeDoc );
				Document contractDoc = empUtil.getContract( date );
						
				if( ( contractDoc != null ) && contractDoc.hasValue( "Section" ) && !contractDoc.getValue( "Section" ).isNull() )
					section = contractDoc.stringValue( "Section" );

				if( section.equals( "" ) )
				{
					if( employeeDoc.hasValue( "Section" ) && !employeeDoc.getValue( "Section" ).isNull() )
						section = employeeDoc.stringValue("Section");
				}
			}
		}

		return section;
	}

	/**
	* Gets actual FTE from Document Calendar.
	* @param employeeDoc The employeeDoc contains information for actual FTE
	* @return Actual FTE
	*/
	protected double getFTEFactor( Document employeeDoc, Map cache )
	{
		double fte = 0.0;
		Document calendarDoc = null;
		
		if( employeeDoc == null )
			return fte;
		
		String branch = "";
		
		if( !employeeDoc.getValue( "Filiale" ).isNull() )
			branch = employeeDoc.stringValue( "Filiale" );
		
		if( !branch.equals( "" ) )
		{
			// Load Calendar
			if( cache.containsKey( branch ) )
				calendarDoc = (Document)cache.get( branch );
			else
			{
				// load all calendars and put them into the cache
				Query query = new Query();
				query.setDocumentType( "Calendar" );
				// On the first branch lookup, every calendar is loaded and cached by branch, so
				// later branches are found in the cache. A branch with no calendar is loaded again
				// on each call.
				query.setAccessControl( false );
				CollectionDocument calendars = application.performQuery( query );
			
				for( int i = 0; i < calendars.getDocumentCount(); i++ )
				{
					Document calDoc = calendars.getDocument(i);
					String calendarBranch = calDoc.stringValue( "Filiale" );
					cache.put( calendarBranch, calDoc );
					if( branch.equals( calendarBranch ) )
						calendarDoc = calDoc;
				}
			}
		}
		
		if( calendarDoc != null && calendarDoc.hasValue( "FTEJanuary" ) && !calendarDoc.getValue( "FTEJanuary" ).isNull() )
		{
			// Only the FTEJanuary value is read, whatever the dates of the booking or job.
			fte = calendarDoc.doubleValue( "FTEJanuary" );
		}
		
		return fte;
	}
	
	/**
	 * Checks if the given job is relevant for the time interval specified by start and end date
	 * 
	 * A job is relevant if
	 * - it has an estimated time
	 * - it has a planned begin and end date
	 * - its planned interval overlaps [start, end]
	 * 
	 * Only if the Job is relevant the values are used
	 * @param jobDoc
	 * @param start DateTime
	 * @param end DateTime
	 * @return true if the job is relevant, else false
	 */
	protected boolean isJobRelevant( Document jobDoc, DateTime start, DateTime end )
	{
		boolean isRelevant = true;
		// Only jobs with an estimated time are used
		if( jobDoc.getValue( "EstimatedTime" ).isNull() )
			return false;
		
		if( jobDoc.getValue( "BeginDatePlanning" ).isNull() || jobDoc.getValue( "EndDatePlanning" ).isNull() )
			return false;
			
		DateTime jobBegin = jobDoc.dateValue( "BeginDatePlanning" );
		DateTime jobEnd = jobDoc.dateValue( "EndDatePlanning" );
		
		// A null start or end leaves that side open. A job is relevant when its planned period
		// overlaps the interval, inclusive at both ends.
		if( start != null )
			if( ( jobEnd.compare( start ) < 0 ) )
				return false;
		if( end != null )
			if( ( end.compare( jobBegin ) < 0 ) )
				return false;
		
		return isRelevant;
	}

	@Override
	public void registerChart()
	{
		ChartRegistry.registerChart( "ProjectChart"
				, "ProjectSectionMatrix"
				, getClass() );
	}

	public byte getType()
	{
		// The chart type code 2 is returned as given.
		return 2; 
	}
	
	@Override
	public boolean isDesigneableReport()
	{
		return false;
	}
	
	@Override
	public DocumentTemplate[] createReportSamples()
	{
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		samples[ 0 ] = application.getTemplate( "ProjectSectionMatrix" );
		return samples;
	}

    /**
     * Perform precalculation of session templates.
     */
    @Override
    public void createSessionTemplates(Application application)
    {
        // Builds a template with no project columns, only Section, Data and TotalResult.
        createTemplate(new CollectionDocument(application), new HashMap(), application);
    }
	
    @Override
    public void createGlobalTemplates()
    {
    }
    

    private CollectionDocument getDisplayProject( CollectionDocument projects, int level, Map displayedProjectsMap )
    {
    	CollectionDocument displayProjects = new CollectionDocument( application );
    	for( int i = 0; i < projects.getDocumentCount(); i++ )
    	{
    		Document project = projects.getDocument( i );
    		
    		if( project.hasValue( "ProjectLevel" ) )
    		{
    			if( !project.getValue( "ProjectLevel" ).isNull() )
    			{
    				// Projects at or above the selected level are displayed themselves and map to
    				// themselves. Deeper projects map to their nearest ancestor at or above the
    				// level.
    				if( project.intValue( "ProjectLevel" ) <= level )
        			{
    					// The byte flag passed to addDocument is left as given. Whether duplicate
    					// parents are merged depends on CollectionDocument.
    					displayProjects.addDocument(project, (byte)1);
    					DocumentLink link = new DocumentLink( project );
    					displayedProjectsMap.put(link, link);
        			}
    				else
    				{
    					// search for parent project of defined level
    					Project projectUtil = new Project( project );
    					Document parent = projectUtil.getParent();
    					
    					// Walks up until the level is at most the selected one. It relies on every
    					// ancestor having a parent and a ProjectLevel.
    					while( parent.intValue( "ProjectLevel" ) > level )
    					{
    						projectUtil = new Project( parent );
    						parent = projectUtil.getParent();
    					}
    					
    					displayProjects.addDocument(parent, (byte)1);
    					
    					// Keyed by a link to the deeper project, so fillReportDocuments can
    					// redirect that project's jobs to the displayed ancestor's key.
    					displayedProjectsMap.put(new DocumentLink( project ), new DocumentLink( parent ) );
    				}
    			}
    		}
    		else
    		{
    			// projects without a project level are displayed themselves
    			displayProjects.addDocument(project, (byte)1);
				DocumentLink link = new DocumentLink( project );
				displayedProjectsMap.put(link, link);
    		}
    	}
    	
    	return displayProjects;
    }
}
