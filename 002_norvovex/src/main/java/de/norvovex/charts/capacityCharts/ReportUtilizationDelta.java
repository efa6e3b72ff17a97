package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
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
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utilization employees report
 */
public class ReportUtilizationDelta extends AbstractReportBasedChart {

	private static final String chartDocumentType = "ReportUtilizationDelta";

	public ReportUtilizationDelta() {
		super();
	}

	public ReportUtilizationDelta( Application application ) {
		super( application, chartDocumentType );
		// Registers the session template with the fields that fillReportDocuments sets on each
		// line.
		createSessionTemplates( application );
	}

	public boolean evaluate( Document parameters, ChartResult result ) {

		ChartInputDataFilter filter = new ChartInputDataFilter(
			application,
			new EmployeeChartFilter( application ),
			Fullname.fullname(
				"./config/charts/EmployeeChart.xml"
			)
		);
		Map<String, CollectionDocument> data =
			filter.getSourceData( parameters, false );

		CollectionDocument employees = data.get( "Employee" );
		// Without an employee filter, all active employees are used, sorted the same way as a
		// filtered set.
		if( employees == null ) {
			// fill with all active employees
			Query q = new Query();
			q.setDocumentType( "Employee" );
			q.add( Query.exp( "Active", "=", new Value( true ) ) );
			q.setSorting( new DescriptiveSorting( application ) );
			employees = application.performQuery( q );
		}
		else employees.getCollection().sort(
			application.getDescriptiveSorting()
		);

		// get start and end date
		DateTime start = parameters.dateValue( "Start" );
		DateTime end = parameters.dateValue( "End" );

		// get report dataset
		CollectionDocument reportData = fillReportDocuments(
			employees, start, end
		);

		// load report definition
		ReportDefinition reportDefinition = getReportDefinition(
			chartDocumentType,
			parameters
		);

		// set template
		if( reportData.getDocumentCount() > 0 ) {
			// The report template comes from the first data line; with no lines the chart is
			// marked invalid and returns false.
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if( template == null ) {
				template = createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );
		} else {
			result.setValid( false );
			result.setErrorMessage(
				new LocalizedString(
					"System",
					"No data found"
				)
			);
			return false;
		}

		// set output format and its directory
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if( !parameters.getValue( "Display" ).isNull() ) {
				format = OutputFormat.forName(
					parameters.stringValue( "Display" )
				);
				// The chart format is not a file output here, so it falls back to the default, as
				// does an unknown format name.
				if( format == OutputFormat.CHART ) format =
					OutputFormat.DEFAULT;
			}
		}
		catch( ClassNotFoundException ex ) {
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}
		String[] fileNames = application.getDownloadableDirectories(
			"./charts", "$charts", true
		);
		String outputDirectory = fileNames[0];
		String urlBase = null;
		// Links in the report use the servlet URL when running as a servlet, else the
		// ApplicationURL property.
		if( application instanceof ServletApplication )
			urlBase = ((ServletApplication)application).getServletURL();
		else urlBase = "" + application.getSystemProperty( "ApplicationURL" );

		// generate file
		try {
			Report report =
				Report.createReport(
					reportDefinition, reportData, format, urlBase, parameters
				);
			TokenStream parameterInfo = new TokenStream();
			ChartUtils.createDefaultParameterInfo(
				this
			).format( application,	parameterInfo	);
			Block reportFooter = report.getReportFooter();
			// The existing footer is written first and the parameter info after it, then the
			// combined stream replaces the footer.
			if( reportFooter != null ) reportFooter.evaluate( null ).flush(
				parameterInfo
			);
			report.setReportFooter( parameterInfo );
			result.addFiles( report.generate(
				outputDirectory
			) );
		}
		catch ( ParseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( ApplicationException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( IOException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( BaseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		// Returns true even when generation failed; callers see the failure only through the
		// result's valid flag and message.
		return true;
	}

	/**
	 * Calculates all data and fills the result document.
	 * (One document for each employee)
	 *
	 * @param employees the employee collection
	 * @param start start date
	 * @param end end date
	 * @return a collection document with the result data
	 */
	protected CollectionDocument fillReportDocuments(
		CollectionDocument employees, DateTime start, DateTime end ) {
		CollectionDocument result =
			new CollectionDocumentImpl( application );
		// Estimated time and absences use an end moved to midnight so the last day counts, while
		// tracked time and project job estimates use the end as given.
		DateTime endInclusive = new DateTime( end );
		endInclusive.setMidnight( true );

		for( int e = 0; e < employees.getDocumentCount(); e++ ) {
			Document line = application.create( chartDocumentType );

			Document employee = employees.getDocument( e );

			// get estimated working time for employee
			double estTime = getEstimatedTime( employee, start, endInclusive );

			// get all project time trackings of the employee
			double trackedTime = 0;
			// Keys include projects from planned jobs with no tracked time, which map to 0.0, so
			// such projects still produce rows with their estimated time.
			Map projectTimeMap = getTrackedTime( employee, start, end );
			List<Document> projectLines = new ArrayList<Document>();
			int projectIndex = 0;

			// loop through the projects
			for( Iterator i = projectTimeMap.keySet().iterator(); i.hasNext(); ) {

				double projectTrackedTime = 0;
				double projectEstTime = 0;
				DocumentLink projectLink = (DocumentLink) i.next();

				// get project for this link
				Document project = null;
				try {
					project = application.getDocument( projectLink, true );
				} catch( AccessException ex ) {
				} catch( DatastoreException ex ) {
					application.log( ex );
				}

				if( project != null ) {
					DateTime projectStart = project.dateValue( "ProjectBeginDatePlanning" );
					DateTime projectEnd = project.dateValue( "ProjectEndDatePlanning" );

					// A project is skipped only when its planned range lies wholly outside [start,
					// end]; its tracked time then counts toward neither the employee total nor any
					// row.
					if( end.compare( projectStart ) < 0 || projectEnd.compare( start ) < 0 ) {
						// project out of date range
						continue;
					}

					// handle tracked time
					Double projectSum = (Double) projectTimeMap.get( projectLink );
					trackedTime += projectSum.doubleValue();
					projectTrackedTime = projectSum.doubleValue();

					// handle estimated time
					if( projectClosed( project, end ) ) {
						// project is closed (for this time window)
						projectEstTime = projectTrackedTime;
					} else {
						Project projectUtil = new Project( project );
						CollectionDocument jobs = projectUtil.getJobs( true, false );
						for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
							Document job = jobs.getDocument( j );
							// Only jobs assigned to this employee add to the project estimate.
							if( job.getValue( "Employee" ).compareTo(
								(byte) 0, new Value( employee.createDocumentLink() ) ) ) {
								Job jobUtil = new Job( job );
								try {
									projectEstTime += jobUtil.getEstimatedWorkingTime( start, end );
								} catch( DatastoreException ex ) {
									application.log( ex );
								}
							}
						}
					}

					// calculate ratio for estimated time of project
					double ratioEstTime = 0;
					// With zero estimated time every ratio stays 0 rather than dividing by zero;
					// e.g. 20 h on the project of 160 h estimated gives 12.5.
					if( estTime != 0 ) {
						ratioEstTime = projectEstTime / estTime * 100;
					}

					// calculate ratio for tracked time of project
					double ratioTracked = 0;
					if( estTime != 0 ) {
						ratioTracked = projectTrackedTime / estTime * 100;
					}

					// The first counted project shares the employee line; further projects become
					// extra rows linked back to the employee and are added right after that line.
					if( projectIndex < 1 ) {
						// set values to the employee line itself
						line.setValue( "Project", projectLink );
						line.setValue( "ProjectTimeTracked", projectSum.doubleValue() );
						line.setValue( "ProjectTimeEstimated", projectEstTime );
						line.setValue( "UtilizationEstimated", ratioEstTime );
						line.setValue( "UtilizationTracked", ratioTracked );
					} else {
						// add more lines, one for every project
						Document projectLine = application.create( chartDocumentType );
						projectLine.setValue( "Project", projectLink );
						projectLine.setValue( "ProjectTimeTracked", projectSum.doubleValue() );
						projectLine.setValue( "ProjectTimeEstimated", projectEstTime );
						projectLine.setValue( "UtilizationEstimated", ratioEstTime );
						projectLine.setValue( "UtilizationTracked", ratioTracked );
						projectLine.setValue( "Employee", employee.createDocumentLink() );
						projectLines.add( projectLine );
					}
				}
				// The index advances even for skipped or unreadable projects, so if the first map
				// entry is skipped, the employee line gets no Project values and every later
				// project becomes a separate row.
				projectIndex += 1;
			}
			// calculate utilization
			double ratioWorkTime = 0;
			// Overall utilization is tracked over estimated time in percent, e.g. 150 h of 120 h
			// gives 125.0; it can exceed 100 and estimated time can go negative once absences are
			// subtracted.
			if( estTime != 0 ) {
				ratioWorkTime = trackedTime / estTime * 100;
			}
			line.setValue( "Employee", employee.createDocumentLink() );
			line.setValue( "WorkingTimeEstimated", estTime );
			line.setValue( "WorkingTimeTracked", trackedTime );
			line.setValue( "WorkingTimePercent", ratioWorkTime );

			// add to result
			result.addDocument( line );
			for( int l = 0; l < projectLines.size(); l++ ) {
				result.addDocument( projectLines.get( l ) );
			}
		}

		return result;
	}

	/**
	 * Gets the estimated working time for one employee. 
	 *
	 * @param employee the employee
	 * @param start start date of the considered time window
	 * @param end end date of the considered time window
	 * @return the estimated working time
	 */
	private double getEstimatedTime( Document employee, DateTime start, DateTime end ) {
		double estTime = 0;
		// get the time estimated
		Employee empUtil = new Employee( employee );
		try {
			// On a datastore failure the estimate starts at 0 and absences are still subtracted.
			estTime = empUtil.getEstimatedWorkingTime( start, end, null, null );
		} catch( DatastoreException ex ) {
			application.log( ex );
		}

		// subtract the absence times
		Query query = new Query();
		query.setDocumentType( "WorkingTime" );
		query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
		query.add( Query.exp( "Date", ">=", new Value( start ) ) );
		query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		// Every entry whose type is not presence, planned presence, spare time compensation or a
		// preliminary type is subtracted as absence.
		query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
		query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
		query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) ) );
		List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
		for( Iterator i = preliminaryAbsences.iterator(); i.hasNext(); ) {
			WorkingTimeType type = (WorkingTimeType) i.next();
			query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
		}
		CollectionDocument result = application.performQuery( query );
		for( int i = 0; i < result.getDocumentCount(); i++ ) {
			estTime -= result.getDocument( i ).doubleValue( "Duration" );
		}

		return estTime;
	}

	/**
	 * Get all tracked times of the employee, ordered by project.
	 *
	 * @param employee employee document
	 * @param start the start date of the considered time window
	 * @param end the end date of the considered time window
	 * @return a map mapping project document links to their tracked times
	 */
	private Map getTrackedTime( Document employee, DateTime start, DateTime end ) {
		// Access control is disabled in these queries.
		Map<DocumentLink, Double> projectMap = new HashMap<DocumentLink, Double>();
		Map cache = new HashMap();

		// perform the query: get all time trackings of the employee
		Query query = new Query();
		query.setDocumentType( DocumentType.TIME_TRACKING );
		// Access control is off so time tracked on jobs the current user cannot see is still
		// summed.
		query.setAccessControl( false );
		query.add(
			Query.exp(
				DocumentType.TIME_TRACKING + ".Job",
				"->",
				"Job"
			)
		);
		query.add(
			Query.exp(
				"Job.Employee",
				"=",
				new Value( employee.createDocumentLink() )
			)
		);
		query.add( Query.exp( "Date", ">=", new Value( start ) ) );
		query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		CollectionDocument result = application.performQuery( query );

		// count time trackings for every project
		for( int i = 0; i < result.getDocumentCount(); i++ ) {
			Document ttDoc = result.getDocument( i );

			// get project of this time tracking
			Document project = TimeTracking.getProject( ttDoc, cache );
			// Time trackings are grouped by project link; equal links from different trackings add
			// into one sum.
			DocumentLink projectLink = project.createDocumentLink();
			Double sum = new Double( 0 );
			if( projectMap.containsKey( projectLink ) ) {
				sum = projectMap.get( projectLink );
			}
			sum = new Double( sum.doubleValue() + ttDoc.doubleValue( "Time" ) );
			projectMap.put( projectLink, sum );
		}

		// get all jobs of the employee 
		query = new Query();
		query.setDocumentType( "Job" );
		query.setAccessControl( false );
		query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) ); // need Documentlink to compare
		// Add Query-Date, which is inserted by QueryUtils.java
		QueryExpression dateExp = QueryUtils.getIntervalQuery( start, end, "BeginDatePlanning", "EndDatePlanning" );
		if( dateExp != null ) query.add( dateExp );
		CollectionDocument jobs = application.performQuery( query );
		for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
			Document job = jobs.getDocument( j );
			if( !job.getValue( "Project" ).isNull() ) {
				DocumentLink projectLink = job.documentLinkValue( "Project" );
				if( !projectMap.containsKey( projectLink ) ) {
					projectMap.put( projectLink, 0.0 );
				}
			}
		}
		return projectMap;
	}

	/**
	 * Returns whether the given project was closed at the given time.
	 *
	 * @param project the project
	 * @param date the time
	 * @return whether the project was closed
	 */
	private boolean projectClosed( Document project, DateTime date ) {
		boolean closed = false;
		// A status starting with "Closed" or equal to the archived status counts as closed.
		if( project != null && !project.getValue( "Active" ).isNull() ) {
			// status check
			if( project.stringValue( "Active" ).startsWith( "Closed" ) ) {
				closed = true;
			} else if( project.stringValue( "Active" ).equals( ProjectActivity.ARCHIVED.toString() ) ) {
				closed = true;
			}
		}

		DateTime lastClosed = null;
		// This line reads the project without a null check, unlike the check above.
		if( !project.getValue( "LastActivityChangeClosed" ).isNull() ) {
			lastClosed = project.dateValue( "LastActivityChangeClosed" );
		}
		// date check
		// if the desired date is before the date when the project was closed last with this status,
		// the status is invalid, because the project wasn't closed at the given date
		if( lastClosed != null && date.compare( lastClosed ) < 0 ) {
			closed = false;
		}
		return closed;
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart(
			"CapacityChart",
			"PerformReportUtilizationDelta",
			getClass()
		);
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {		
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[ 0 ] = application.getTemplate( chartDocumentType );
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	@Override
	public void createSessionTemplates( Application application ) {
		try {
			DocumentHelper dh = new DocumentHelper();
			// Field names here must match the names set in fillReportDocuments, or those values
			// have no template field.
			dh.put( "DocumentType=" + chartDocumentType );
			dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Employee " );
			dh.put( "FieldName=WorkingTimeEstimated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=WorkingTimeTracked IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=WorkingTimePercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Project " );
			dh.put( "FieldName=ProjectTimeEstimated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=ProjectTimeTracked IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=UtilizationEstimated IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=UtilizationTracked IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			Document template = dh.getDocument( application );
			Templates.addSessionTemplate(
				application,
				"Default",
				createChartTemplate( template )
			);
		} catch( DuplicateValueException ex ) {
			application.log( ex );
		}
	}

	@Override
	public void createGlobalTemplates() {
		// no global templates
	}
}
