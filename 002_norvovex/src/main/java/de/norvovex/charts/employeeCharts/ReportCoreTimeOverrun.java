package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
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
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.Time;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Generates a report showing all tracked working time periods that lie outside the core time.
 */
public class ReportCoreTimeOverrun extends AbstractReportBasedChart {

	/**
	 * Document type of the report rows and the name for their session template. The FFM
	 * constructor changes it to the FFM variant.
	 */
	private String chartDocumentType = "CoreTimeOverrun";

	private DateTime coreTimeBegin;
	private DateTime coreTimeEnd;

	/**
	 * Selects the FFM core time fields in evaluate. Only the two-argument constructor sets it.
	 */
	private boolean ffm = false;

	/**
	 * Empty constructor.
	 */
	public ReportCoreTimeOverrun() {
	}

	/**
	 * Constructor with recording of the application.
	 *
	 * @param application The application.
	 */
	public ReportCoreTimeOverrun(
			Application application ) {
		super( application, "CoreTimeOverrun" );
		// The session template must exist before rows of chartDocumentType are created in
		// fillReportDocuments.
		createSessionTemplates( application );
	}

	/**
	 * Constructor with recording of the application.
	 *
	 * @param application The application.
	 * @param ffm         Whether the FFM core time values are used.
	 */
	public ReportCoreTimeOverrun(
			Application application,
			boolean ffm ) {
		super( application, "CoreTimeOverrunFFM" );
		// Set before createSessionTemplates so the template is registered under the FFM type name.
		this.chartDocumentType = "CoreTimeOverrunFFM";
		this.ffm = ffm;
		createSessionTemplates( application );
	}

	/**
	 * Evaluates the given parameters and fills the resulting datafiles into the @param result.
	 *
	 * @param parameters The parameters to evaluate.
	 * @param result     The resulting data files.
	 *
	 * @return true, if data was found, false otherwise.
	 */
	public boolean evaluate(
			Document parameters,
			ChartResult result ) {

		Projectile projectile = application
				.getComponentOfType( Projectile.class );

		// read the optional date range from the parameters
		DateTime begin = null;
		if ( !parameters.getValue( "Start" ).isNull() ) {
			begin = parameters.dateValue( "Start" );
		}

		DateTime end = null;
		if ( !parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateValue( "End" );
		}

		CollectionDocument units = CostCenterChart
				.getUnits( application, parameters );
		CollectionDocument cc_employees = CostCenterChart
				.getEmployees( application, parameters, units, true );

		coreTimeBegin = projectile.getProjectileDefault().getCoreTimeBegin();
		coreTimeEnd = projectile.getProjectileDefault().getCoreTimeEnd();

		// FFM values replace the default bounds one at a time. A missing FFM field keeps the
		// corresponding default.
		if ( ffm ) {
			if ( projectile.getProjectileDefault().getDocument().hasValue( "BeginCoreTimeFFM" ) ) {
				coreTimeBegin = projectile.getProjectileDefault().getDocument().timeValue( "BeginCoreTimeFFM" );
			}
			if ( projectile.getProjectileDefault().getDocument().hasValue( "EndCoreTimeFFM" ) ) {
				coreTimeEnd = projectile.getProjectileDefault().getDocument().timeValue( "EndCoreTimeFFM" );
			}
		}

		// fill the reportdocuments with data
		CollectionDocument documents = new CollectionDocument( application );
		// Without both core bounds no rows are built. The collection then stays empty and the "No
		// data found" branch below is taken, not the configuration message.
		if ( coreTimeBegin != null && coreTimeEnd != null ) {
			documents = fillReportDocuments( cc_employees, begin, end );
		}

		ReportDefinition def = getReportDefinition( chartDocumentType, parameters );
		// The template is taken from the first row. All rows are created from the same document
		// type, so they share it.
		if ( documents.getDocumentCount() > 0 ) {

			Document doc = documents.getDocument( 0 );
			DocumentTemplate template = doc.getTemplate();
			if ( template == null ) {
				template = createChartTemplate( doc );
			}

			def.setTemplate( template );

			// get the output format
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				if ( !parameters.getValue( "Display" ).isNull() ) {
					format = OutputFormat.forName( parameters
							.stringValue( "Display" ) );
					// A chart cannot show this report, so a request for chart output falls back to
					// the default format.
					if ( format == OutputFormat.CHART ) {
						// report cannot be generated in chart,
						// fall back to default
						format = OutputFormat.DEFAULT;
					}
				}
			} catch ( ClassNotFoundException ex ) {
				application.log( ex );
				format = OutputFormat.DEFAULT;
			}

			// create result directory
			String[] fileNames =
					application.getDownloadableDirectories( "./charts", "$charts",
							true );
			// The first downloadable directory is the one used for the generated files.
			String outputDirectory = fileNames[0];
			String urlBase = null;
			if ( application instanceof ServletApplication ) {
				urlBase = ( (ServletApplication)application ).getServletURL();
			} else {
				// The string concatenation turns a missing property into the text "null" instead
				// of a null URL base.
				urlBase = "" + application
						.getSystemProperty( "ApplicationURL" );
			}

			try {

				// Here the check repeats the one above and only serves as a guard; rows exist only
				// when both bounds were set.
				if ( coreTimeBegin != null && coreTimeEnd != null ) {

					// generate the report
					Report report =
							Report.createReport( def, documents, format, urlBase,
									parameters );

					// overwrite the reportfooter with additional information.
					TokenStream footerStream = new TokenStream();
					// The footer starts with the parameter info, and the report's own footer, if
					// any, is appended after it.
					ChartUtils.createDefaultParameterInfo( this ).format( application,
							footerStream );

					Block blockFoot = report.getReportFooter();
					if ( blockFoot != null ) {
						blockFoot.evaluate( null ).flush( footerStream );
					}
					report.setReportFooter( footerStream );

					result.addFiles( report.generate( outputDirectory ) );

				} else {
					result.setErrorMessage( new LocalizedString( "System",
							"Please configure core time interval" ) );
				}

			} catch ( ParseException ex ) {
				// Every failure is logged and marks the result invalid with the exception message.
				// The method still returns true because data was found.
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			} catch ( ApplicationException ex ) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			} catch ( IOException ex ) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			} catch ( BaseException ex ) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}

			// True means rows were found, even when generation failed; the validity flag on result
			// carries the failure.
			return true;

		} else {

			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );

			return false;

		}

	}

	/**
	 * Fills the collection of data files generated
	 * by this report with content.
	 * <p>
	 * Searches all TimeTrackings for periods outside the CoreTime and fills special documents
	 * with information to show in the report.
	 *
	 * @param employees The employees to process.
	 * @param begin     The start date.
	 * @param end       The end date.
	 *
	 * @return The filled collection.
	 */
	protected CollectionDocument fillReportDocuments(
			CollectionDocument employees,
			DateTime begin,
			DateTime end ) {

		CollectionDocument result = new CollectionDocument( application );
		CollectionDocument alljobs = null;
		// A null employee collection leaves alljobs null, which later selects the unfiltered query
		// instead of an empty result.
		if ( employees != null ) {
			// fetch all jobs for employees
			Query query_ = Query.create( false, "Job" );
			Vector<DocumentLink> selectedEmployees = new Vector<DocumentLink>();
			for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
				selectedEmployees.addElement( employees.getDocumentLink( i ) );
			}
			alljobs = projectile.bulkLoad( query_,
					projectile.getQueryPackages( "Employee", "=", selectedEmployees ) );
		}

		// fetch all timetrackings in the date range out of the database
		Query query = Query.create( false, DocumentType.TIME_TRACKING_DONE );
		if ( begin != null ) {
			query.add( "Date", ">=", new Value( begin ) );
		}
		if ( end != null ) {
			query.add( "Date", "<=", new Value( end ) );
		}
		// Only trackings with positive hours and with both Start and End set are loaded. The
		// period loop below still skips periods whose begin or end is null.
		query.add( "Time", ">", new Value( 0.0 ) );
		query.add( "Start", "!=", new Value( Value.TYPE_STRING ) );
		query.add( "End", "!=", new Value( Value.TYPE_STRING ) );

		// These fields are exactly the ones read later: Job, Date and Note are copied into the
		// report rows, and Start, End and Time build the periods. A new field copied into the rows
		// must be added here too.
		query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Job" ) );
		query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Date" ) );
		query.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Time" ) );
		query.setSpecialProperty( "SQL_FieldRequired_4", new Value( "Note" ) );
		query.setSpecialProperty( "SQL_FieldRequired_5", new Value( "Start" ) );
		query.setSpecialProperty( "SQL_FieldRequired_6", new Value( "End" ) );

		// preselect only time trackings which may lie outside the core time:
		// start before the core begin, end after the core end, or start after the core end,
		// compared as "HHMM" texts
		String coreBegin = String.format( "%02d%02d", new Time( coreTimeBegin ).getHours(), new Time( coreTimeBegin ).getMinutes() );
		String coreEnd = String.format( "%02d%02d", new Time( coreTimeEnd ).getHours(), new Time( coreTimeEnd ).getMinutes() );
		QueryExpression timesExp[] = new QueryExpression[3];
		timesExp[0] = Query.exp( "Start", "<", new Value( coreBegin ) );
		timesExp[1] = Query.exp( "End", ">", new Value( coreEnd ) );
		timesExp[2] = Query.exp( "Start", ">", new Value( coreEnd ) );

		// The three expressions are combined into one group and added as a single condition. Only
		// trackings matching at least one of them reach the exact check below.
		query.add( new QueryExpression( false, timesExp ) );

		CollectionDocument allTimeTrackings = new CollectionDocument( application );
		if ( alljobs != null ) {
			Vector<DocumentLink> selectedJobs = new Vector<DocumentLink>();
			for ( int i = 0; i < alljobs.getDocumentCount(); i++ ) {
				selectedJobs.addElement( alljobs.getDocumentLink( i ) );
			}
			// Sorting is applied only in the per-job bulk load. The unrestricted query keeps the
			// database order, so row order differs between the two paths.
			query.sort( "Date", true );
			allTimeTrackings = projectile.bulkLoad( query,
					projectile.getQueryPackages( "Job", "=", selectedJobs ) );
		} else {
			// When employees is null, no job filter exists and time trackings of all jobs in the
			// date range are loaded.
			allTimeTrackings = application.performQuery( query );
		}

		// Create a cache for Job->Employee resolution
		Map<DocumentLink, Document> cache = new HashMap<DocumentLink, Document>();
		Map<String, Value> cacheUnit = new HashMap<String, Value>();

		// Both core bounds are reduced to a time of day once, before the loop. evaluate only calls
		// this method after checking that both bounds are non-null.
		Time time1Begin = new Time( coreTimeBegin );
		Time time1End = new Time( coreTimeEnd );

		// Check each tracked period against the core time.
		Collection<TimeTracking> timeUtils = TimeTracking.getTimeTrackings( allTimeTrackings );

		for ( TimeTracking timeUtil : timeUtils ) {


			int count = timeUtil.getPeriodCount();

			// Document: first time bit of the time tracking.
			Document jobTT = timeUtil.getTimeBit( 0 );

			// Document: Employee of the time tracking.
			Document employee = TimeTracking.getEmployee( jobTT, cache );
			Document job = timeUtil.getJob();

			// Trackings whose employee or job cannot be resolved are skipped silently and produce
			// no rows.
			if ( employee != null && job != null ) {

				// This default unit value stays in use when the employee has no Unit entry. The
				// first unit is taken when there are several.
				Value unitValue = new Value( Value.TYPE_DOCUMENT_LINK );
				String employeeName = employee
						.stringValue( "Employee" );
				// The unit is cached by employee name, so two employees sharing a name share the
				// first unit looked up.
				if ( cacheUnit.containsKey( employeeName ) ) {
					unitValue = cacheUnit.get( employeeName );
				} else {
					ValueList unitlistlist = employee.collectionValue( "Unit" );
					if ( unitlistlist.size() > 0 ) {
						unitValue = unitlistlist.get( 0 );
					}
					cacheUnit.put( employeeName, unitValue );
				}

				for ( int i = 0; i < count; i++ ) {

					TimePeriod tp = timeUtil.getPeriod( i );
					DateTime ttBegin = tp.getStart();
					DateTime ttEnd = tp.getEnd();

					if ( ttBegin != null && ttEnd != null ) {
						boolean core = false;
						Time time2Begin = new Time( ttBegin );
						// A period counts as outside the core time when it starts before the core
						// begin, ends after the core end, or starts after the core end. Only the
						// time of day is compared, so the date part of each value plays no role.
						if ( time2Begin.compareTo( time1Begin ) < 0 ) {
							core = true;
						} else {
							Time time2End = new Time( ttEnd );
							if ( time1End.compareTo( time2End ) < 0 ) {
								core = true;
							} else
							if ( time1End.compareTo( time2Begin ) < 0 ) {
								core = true;
							}
						}

						// If the period lies outside the core time:
						// Add the time tracking as new document to
						// the collection.
						if ( core ) {

							Document doc =
									application.create( chartDocumentType );
							doc.setValue( "Employee",
									employee.createDocumentLink() );
							doc.setValue( "Unit", unitValue );
							doc.setValue( "Job", job.createDocumentLink() );
							// The date comes from the first time bit, so every period of one
							// tracking gets the same date.
							doc.setValue( "Date",
									jobTT.getValue( "Date" ) );
							doc.setValue( "Begin", ttBegin );
							doc.setValue( "End", ttEnd );
							doc.setValue( "Time", tp.getHours() );
							doc.setValue( "Note",
									timeUtil.getNote( i ) );

							result.addDocument( doc );
						}

					}
				}
			}
		}

		return result;
	}

	/**
	 * Registers this chart.
	 */
	@Override
	public void registerChart() {
		ChartRegistry.registerChart( "EmployeeChart", "PerformCoreTimeOverrun", getClass() );
	}

	/**
	 * Gets the type of this chart.
	 */
	public byte getType() {
		return 2;
	}

	/**
	 * Returns an array of document templates which could
	 * be used to generate a design set for this chart.
	 * Only the template of the chart document type will be returned.
	 *
	 * @return The array of sample templates.
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {

		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate( chartDocumentType );

		return samples;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	/**
	 * Creates the session template, necessary for generating
	 * charts and reports corresponding to this chart,
	 * and adds it to the user's session.
	 *
	 * @param application The application.
	 */
	@Override
	public void createSessionTemplates(
			Application application ) {

		try {
			DocumentHelper dh = new DocumentHelper();
			// The fields declared here must match the values set on each row in
			// fillReportDocuments.
			dh.put( "DocumentType=" + chartDocumentType );
			dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
			dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=Begin IsKey=0 Type=TIME Descriptive=0" );
			dh.put( "FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=End IsKey=0 Type=TIME Descriptive=0" );
			dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
			dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
			Document doc = dh.getDocument( application );

			Templates.addSessionTemplate( application, "Default",
					createChartTemplate( doc ) );

		} catch ( DuplicateValueException ex ) {
			// A duplicate field definition is only logged, and then no session template is added.
			application.log( ex );
		}
	}

	@Override
	public void createGlobalTemplates() {
	}

}
