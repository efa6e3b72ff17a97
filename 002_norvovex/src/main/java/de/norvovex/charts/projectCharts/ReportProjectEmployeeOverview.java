/*
 * Builds a report listing, per employee, one line for each project on which the employee has
 * planned jobs, with project data, nine check-mark columns and one column per time period.
 * evaluate reads the Start, End, Period and Display parameters and gets employees and projects
 * from the chart input filter. It calls createTemplate so the session template gets one period
 * column per interval, and columnDates collects those intervals. fillReportDocuments and
 * fillEmployeeData fill line documents from Job and WorkingTime queries, and the stored report
 * definition is widened with cloned period columns before createFooter adds a legend.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProducingChartFilter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.CapacityChart;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A designable report chart whose line documents, templates and report definitions all use the
 * document type held in chartDocumentType, with a second single-field type supplying the look of
 * the period columns.
 */
public class ReportProjectEmployeeOverview extends AbstractReportBasedChart {


	/**
	 * Serves as document type of the line documents, as name of the session template and as key
	 * for the stored report definition.
	 */
	private final static String chartDocumentType   = "ReportProjectEmployeeOverview";
	/**
	 * A one-field document type; the first column of its report definition is the model copied for
	 * every period column, and its value-based formats feed the footer legend.
	 */
	private final static String chartDocumentColumn = "ReportProjectEmployeeColumn"  ;

	// dynamic item keys
	private final static String COL_01 = "PersonellRequested"        ;
	/**
	 * Like every COL_ key, this is a field name both on the line template and on the project
	 * document it is read from.
	 */
	private final static String COL_02 = "CandidateProposal"         ;
	private final static String COL_03 = "OfferExists"               ; // cancelled or lost offers are not counted !!!
	private final static String COL_04 = "OrderAmountExists"         ;
	private final static String COL_05 = "CommissioningOfSupplier"   ;
	private final static String COL_06 = "HandOverProtocolExists"    ;
	private final static String COL_07 = "ProjectAssessment"         ;
	private final static String COL_08 = "FeedbackSheet"             ;
	private final static String COL_09 = "ComputerLentFromSKI"       ;

	/**
	 * Written into a COL_ field of a line when the matching project condition holds; the field
	 * stays empty otherwise.
	 */
	private static String MARK_X = "X";
	/**
	 * Prefix of the generated period fields, followed by the zero-based period index, as in
	 * PeriodColumn_0, PeriodColumn_1.
	 */
	private static String PERIOD_COLUMN = "PeriodColumn_";


	/**
	 * No-argument constructor; it sets up no application or templates, so none of the report
	 * methods can be used on an instance built this way.
	 */
	public ReportProjectEmployeeOverview() {
	}


	/**
	 * 
	 * @param application
	 */
	public ReportProjectEmployeeOverview( Application application ) {
		// Registers the base templates right away, without period columns, because begin and end
		// are null.
		super( application, chartDocumentType );
		createTemplate( null, null, null, null, chartDocumentType, application );
	}

	/**
	 * 
	 * @param begin
	 * @param end
	 * @param application
	 */
	public DocumentTemplate createTemplate( DateTime begin, DateTime end, String period, List columnDates, String type, Application application ) {
		// fixed report template
		DocumentHelper dh = new DocumentHelper();
		// The fixed fields below appear on every line; their order is the order of the columns in
		// a newly created report definition.
		dh.put( "DocumentType=" + chartDocumentType );
		dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
		dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0" );
		dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
		dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0" );
		dh.put( "FieldName=Contact IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Contact Descriptive=0" );
		dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=Category IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=EstimatedWeekTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
		dh.put( "FieldName=ProjectBeginDatePlanning IsKey=0 Type=DATE Descriptive=0" );
		dh.put( "FieldName=ProjectEndDatePlanning IsKey=0 Type=DATE Descriptive=0" );
		dh.put( "FieldName=OrderNumber IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=ProjectCostCenter IsKey=0 Type=STRING Descriptive=0" );
		// dynamic items
		dh.put( "FieldName=PersonellRequested Caption=Col01 IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=CandidateProposal Caption=Col02 IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=OfferExists Caption=Col03 IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=OrderAmountExists Caption=Col04 IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=CommissioningOfSupplier Caption=Col05 IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=HandOverProtocolExists Caption=Col06 IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=ProjectAssessment Caption=Col07 IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=FeedbackSheet Caption=Col08 IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=ComputerLentFromSKI Caption=Col09 IsKey=0 Type=STRING Descriptive=0" );

		// Builds the base document; period fields are added onto it below before it is turned into
		// a chart template.
		Document template = dh.getDocument( application );



		// Period columns are only created when both bounds are known, so a call with null begin
		// and end never touches columnDates, which may then be null.
		if( begin != null && end != null ) {
			// creation of columns
			DateTime rangeDate = new DateTime( begin );
			// The first column always starts on the first day of the begin month, so a begin of
			// the 15th still yields a column starting on the 1st.
			rangeDate.set( Calendar.DAY_OF_MONTH, 1 );
			int periodIndex = 0;
			// The range end is exclusive: with a monthly step, begin on 15 January and end on 1
			// April give columns for January, February and March, and the loop stops when
			// rangeDate reaches 1 April because the comparison is no longer negative.
			while( rangeDate.compare( end ) < 0 ) { // end is not in the range
				String periodColumn1 = PERIOD_COLUMN + periodIndex;
				// Each period column is a short string field of size 1, holding either a project
				// category or an absence caption.
				template.addValue( periodColumn1, new Value( Value.TYPE_STRING ), false );
				template.setProperty( periodColumn1, "Size", new Value( 1 ) );
				DateTime beginPeriod = new DateTime( rangeDate );
				rangeDate.add( CapacityChart.periodString2Constant( period ), CapacityChart.periodString2Factor( period ) );
				DateTime endPeriod = new DateTime( rangeDate );
				// The interval is appended to the caller's list without clearing it first, so each
				// call with dates adds one more set of periods to the same list.
				columnDates.add( new TimePeriod( beginPeriod, endPeriod ) );
				periodIndex++;
			}
		}


		// The template is stored as a session template under Default, so later lookups of the
		// chart type see the period fields of the latest call.
		Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

		// produced template
		DocumentTemplate docTemplate = createChartTemplate( template );
		Templates.addSessionTemplate( application, "Default", docTemplate );


		// column template
		dh = new DocumentHelper();
		// The column template holds a single field; only its report definition matters, as the
		// model for period columns and the legend colours.
		dh.put( "DocumentType=" + chartDocumentColumn );
		dh.put( "FieldName=Column IsKey=0 Type=STRING Descriptive=0" );


		Document templateColumn = dh.getDocument( application );
		Templates.addSessionTemplate( application, "Default", createChartTemplate( templateColumn ) );


		// Returns the template of the line type, including any period columns added above.
		return docTemplate;
	}


	/**
	 * 
	 * @param parameters
	 * @param result
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		// The Projectile component is used only to expand the filtered projects with their
		// sub-projects.
		Projectile projectile = application.getComponentOfType( Projectile.class );

		DateTime begin = null;
		if( !parameters.getValue( "Start" ).isNull() ) {
			begin = parameters.dateValue( "Start" );
		}

		DateTime end = null;
		if( !parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateValue( "End" );
			// One day is added so that the chosen End day is fully covered; with End 31 March the
			// internal end becomes 1 April, which createTemplate treats as exclusive.
			end.add( Calendar.DAY_OF_MONTH, 1 );
		}

		/*
		 * execution globals
		 */
		ChartInputDataFilter filter = new ChartInputDataFilter(
			application,
			new ProducingChartFilter( application ),
			application.fullname( "./config/charts/Empty.xml" ) );

		// The filter returns source collections keyed by document type; a type missing from the
		// map means no restriction was chosen for it.
		Map<String, CollectionDocument> data = filter.getSourceData( parameters );

		CollectionDocument employees = data.get( "Employee" );
		CollectionDocument projects  = data.get( "Project"  );
		if(projects != null) {
			// With a project filter, sub-projects are added so that jobs booked on a sub-project
			// still pass the project check in fillEmployeeData.
			projects = projectile.addSubProjects(projects);
		}

		// Without an employee selection, every employee whose Active flag is true is reported.
		if( employees == null ) {
			Query query = new Query();
			query.setDocumentType( "Employee" );
			query.add( Query.exp( "Active", "=", new Value( true ) ) );
			employees = application.performQuery( query );
		}

		// for sorting...
		employees.sort( application.getDescriptiveSorting() );

		// Filled by createTemplate below; it holds TimePeriod objects in column order and is read
		// by index everywhere else.
		List columnDates = new ArrayList();
		// Monthly is the default period when the parameter is empty.
		String period = "Monthly";
		if( !parameters.getValue( "Period" ).isNull() ) {
			period = parameters.stringValue( "Period" );
		}

		// The first call fills columnDates with one entry per period before the lines are built,
		// so fillReportDocuments sees each period once.
		createTemplate( begin, end, period, columnDates, chartDocumentType, application );

		/*
		 * filling of report tables...
		 */
		CollectionDocument reportData = fillReportDocuments( employees, projects, begin, end, columnDates, chartDocumentType );


		/*
		 * here ...  the amount of report columns will be adapted !
		 */

		createTemplate( begin, end, period, columnDates, chartDocumentType, application );

		// Two copies of the same definition are fetched: reportDefinition is changed and used for
		// output, while reportDefinitionFix keeps the configured values to copy back from.
		ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, chartParameters );
		ReportDefinition reportDefinitionFix = getReportDefinition( chartDocumentType, chartParameters );
		// Page header, report header, font size and landscape mode come from the configured
		// definition, headers only when one is set.
		DocumentLink pageHeader = reportDefinitionFix.getPageHeader();
		if( pageHeader != null ) {
			reportDefinition.setPageHeader( pageHeader );
		}
		DocumentLink reportHeader = reportDefinitionFix.getReportHeader();
		if( reportHeader != null ) {
			reportDefinition.setReportHeader( reportHeader );
		}
		reportDefinition.setDefaultFontSize( reportDefinitionFix.defaultFontSize() );
		reportDefinition.setLandscapeMode( reportDefinitionFix.landscapeMode() );


		// Its first column is the model from which every period column is cloned.
		ReportDefinition reportDefinitionColumn = getReportDefinition( chartDocumentColumn, chartParameters );



		// for the construction of the template, new fields may be added
		int offSet = reportDefinitionFix.size(); // if we add fields to reportdefinition .... offset will be bigger
		// The second createTemplate call appended the same periods to columnDates again, so the
		// list holds every period twice; halving it gives the real period count, for example 3
		// months give 6 entries and offSet plus 3 fields.
		int templateSize = offSet + columnDates.size() / 2;


		for( int fieldIndex = 0; fieldIndex < templateSize; fieldIndex++ ) {
			// Fields the stored definition does not yet contain skip the reset and are only
			// handled by the period branch below.
			if( fieldIndex < reportDefinition.size() ) {
				// read the modified version from database ...
				ReportColumn rc = reportDefinition.get( fieldIndex );
				// For configured fields, caption, aggregate, visibility and width are copied back
				// from the configured definition, so a stored definition that was changed still
				// shows the configured layout.
				if( fieldIndex < reportDefinitionFix.size() ) {
					// original caption of the current field
					ReportColumn rcFix = reportDefinitionFix.get( fieldIndex );
					String fixCaption = rcFix.getCaption();
					if( fixCaption != null ) {
						// set old (original) value, as written in the configurator !!!
						rc.setCaption( fixCaption );
					}

					rc.setAggreagate( rcFix.getAggregate() );

					// overwritten with the original (=configurator) value
					rc.setVisible( rcFix.isVisible() );
					rc.setColumnWidth( rcFix.getColumnWidth() );

				}
			}

			// new fields only ...
			int periodIndex = fieldIndex - offSet;
			// A negative index means a fixed field; with 21 fixed fields, fieldIndex 21 gives
			// periodIndex 0 and the field name PeriodColumn_0.
			if( periodIndex > -1 ) {
				TimePeriod columnPeriod = (TimePeriod)columnDates.get( periodIndex );
				// The same model column object is reused for every period, so its caption is
				// overwritten each time before its values are copied into the new column.
				ReportColumn rcAdd = reportDefinitionColumn.get( 0 );
				String columnCaption = CapacityChart.getPeriodStatementString( period, columnPeriod.getStart(), columnPeriod.getEnd(), application, false );

				// The caption is spread into single characters separated by spaces, such as J a n
				// for Jan, which keeps the heading of the size-1 column narrow per character.
				columnCaption = sliceString( columnCaption );
				rcAdd.setCaption( columnCaption );
				String fieldName = PERIOD_COLUMN + periodIndex;

				// The column is appended at the end of the definition with all other settings
				// taken from the model column.
				reportDefinition.add(
					fieldName, rcAdd.isVisible(), rcAdd.getAggregate(), rcAdd.getGroup(),
					rcAdd.getPageBreak(), rcAdd.getFormula(), rcAdd.getCaption(),
					rcAdd.getChartIndex(), rcAdd.getChartData(), rcAdd.getChartZData(), rcAdd.getChartAnnotation(), false,
					rcAdd.getPeriodicColumnMode(), rcAdd.getPeriodsPlaceHolder(), rcAdd.isImported(), rcAdd.getImportKey(),
					rcAdd.getImportColumn(), rcAdd.getLookupField(), rcAdd.getMapping(), rcAdd.getDefaultValue(),
					rcAdd.getPattern(), rcAdd.getAutoTranslate(), rcAdd.getColumnId()
					);

				// transfer of the value based formats
				ReportColumn rcc = reportDefinitionColumn.get( 0 );
				// Reading back at fieldIndex relies on the appended column landing there, which
				// holds when the definition had exactly offSet columns before the first period
				// column.
				rcAdd = reportDefinition.get( fieldIndex );
				// Formats and width are copied separately after the add, since the add call takes
				// neither of them.
				rcAdd.setValueBasedFormats( rcc.getValueBasedFormats() );
				rcAdd.setColumnWidth( rcc.getColumnWidth() );
			}
		}


		// Output defaults when Display is empty; a chart output is turned into the default format
		// because this chart only produces a report.
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if( !parameters.getValue( "Display" ).isNull() ) {
				format = OutputFormat.forName( parameters.stringValue( "Display" ) );
				if( format == OutputFormat.CHART ) {
					format = OutputFormat.DEFAULT; // error redirection
				}
			}
		} catch( ClassNotFoundException ex ) {
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}

		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );;
		// The first entry is the directory the files are written to; the second is read but not
		// used further here.
		String outputDirectory = fileNames[ 0 ];
		String downloadDirectory = fileNames[ 1 ];

		String urlBase = null;
		// The URL base comes from the servlet when running as a servlet application, and otherwise
		// from the ApplicationURL system property, turned into a string even when missing.
		if( application instanceof ServletApplication ) {
			urlBase = ( ( ServletApplication )application ).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}
		try {
			Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
			// The generated legend comes first and any configured report footer is flushed after
			// it into the same token stream, which then replaces the footer.
			TokenStream footer = createFooter();
			Block reportFooter = report.getReportFooter();
			if( reportFooter != null ) {
				reportFooter.evaluate( null ).flush( footer );
			}
			report.setReportFooter( footer );
			result.addFiles( report.generate( outputDirectory ) );

		} catch( ParseException ex ) {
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
		} catch( BaseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		return true;
	}


	/**
	 * 
	 * @param employees
	 * @param projects
	 * @param begin
	 * @param end
	 * @param columnDates
	 * @param type
	 * @return
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument employees,
	CollectionDocument projects,
	DateTime begin,
	DateTime end,
	List columnDates,
	String type
	) {
		// The computation cache and time tracking cache are created but not used in the shown
		// steps.
		ComputationCache cc = ComputationCache.getInstance( application );
		TimeTrackingCache ttc = new TimeTrackingCache();
		// docs to return
		CollectionDocument result = new CollectionDocumentImpl( application );

		// The current local day at midnight is computed here and not read afterwards.
		DateTime now = application.getLocalTime().now();
		now.setMidnight( true );

		// loop through all employees
		for( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {
			Document employeeDoc = employees.getDocument( empIndex );

			// lines for each combination between employee and project 
			CollectionDocument employeeLines = fillEmployeeData( employeeDoc, projects, begin, end, columnDates );

			DateTime ttDateStart = null;
			Date ttDateStartDate = null;
			DateTime ttDateEnd = null;
			Date ttDateEndDate = null;

			for( int periodIndex = 0; periodIndex < columnDates.size(); periodIndex++ ) {
				TimePeriod columnPeriod = (TimePeriod)columnDates.get( periodIndex );
				ttDateStartDate = columnPeriod.getStart().getTime();
				ttDateEndDate = columnPeriod.getEnd().getTime();
				ttDateEnd = new DateTime( ttDateEndDate );
				ttDateEnd.add( Calendar.DAY_OF_MONTH, -1 ); // last day included
				ttDateStart = new DateTime( ttDateEndDate );
			}

			// the employee-project lines are added directly to the result
			result.add( employeeLines, false );
		} // next employee


		return result;
	}


	/**
	 * Returns one line per project the employee has jobs on in the date range, keyed and ordered
	 * by the employee/project pair, and marks absences on those lines.
	 */
	private CollectionDocument fillEmployeeData( Document employeeDoc, CollectionDocument projects, DateTime begin, DateTime end, List columnDates ) {

		double estimatedWeekTime = 0;
		Employee employeeEntity = new EmployeeDocument( employeeDoc );
		// The time of begin picks the contract; without a begin the current local time is used.
		DateTime contractDate = begin != null ? begin : application.getLocalTime().now();
		EmployeeContract employeeContract = employeeEntity.getContract( contractDate.getTime(), Employee.FindContract.ONLY_SUITABLE );
		// With a suitable contract the planned times of all seven days are summed; without one the
		// calendar gives hours per day times days per week, for example 8 times 5 giving 40.
		if( employeeContract != null ) {
			estimatedWeekTime += employeeContract.getPlannedTimeMonday();
			estimatedWeekTime += employeeContract.getPlannedTimeTuesday();
			estimatedWeekTime += employeeContract.getPlannedTimeWednesday();
			estimatedWeekTime += employeeContract.getPlannedTimeThursday();
			estimatedWeekTime += employeeContract.getPlannedTimeFriday();
			estimatedWeekTime += employeeContract.getPlannedTimeSaturday();
			estimatedWeekTime += employeeContract.getPlannedTimeSunday();
		} else {
			double hoursPerDay = employeeEntity.getCalendar().getWorkingHoursDay();
			double dayPerWeek = employeeEntity.getCalendar().getWorkingDaysWeek();
			estimatedWeekTime = hoursPerDay * dayPerWeek;
		}

		/*
		 * find the employees' jobs ...
		 */
		CollectionDocument lines = new CollectionDocumentImpl( application );

		// Keys are employee/project pairs, so several jobs of one employee on one project merge
		// into one line; the TreeMap also fixes the output order.
		SortedMap employeeProjectMap = new TreeMap();
		// Cache from the job key to the linked project, shared by all jobs of this employee, so a
		// repeated key skips the follow-link lookup.
		Map ttProjectCacheMap = new HashMap();

		Query query = new Query();
		query.setDocumentType( "Job" );
		// Access control is turned off, so jobs are found whatever the current user may see.
		query.setAccessControl( false );
		query.add( Query.exp( "Employee", "=", new Value( employeeDoc.createDocumentLink() ) ) );
		// The helper yields null when no range applies, and then every job of the employee is
		// read.
		QueryExpression datesExp = QueryUtils.getIntervalQuery( begin, end, "BeginDatePlanning", "EndDatePlanning" );
		// if time range...
		if( datesExp != null ) {
			query.add( datesExp );
		}
		CollectionDocument jobs = application.performQuery( query );

		for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
			Document jobDoc = jobs.getDocument( i );

			// A null project means the job has no project or the link could not be followed; such
			// jobs give no line.
			Document projectDoc = getProject( jobDoc, ttProjectCacheMap );

			boolean skipProject = false;

			// project filter
			if( projects != null && projectDoc != null ) {
				ValueList temp = projects.getCollection();
				if( !temp.contains( new Value( projectDoc.createDocumentLink() ) ) ) {
					skipProject = true;
				}
			}

			if( projectDoc != null && !skipProject ) {

				Value projectValue = new Value( projectDoc.createDocumentLink() );
				Value employeeValue = new Value( employeeDoc.createDocumentLink() );

				// now the compound key
				SimpleCompoundComparable scc = new SimpleCompoundComparable( employeeValue, projectValue );

				// A fresh line is created on every pass but replaced by the stored one when the
				// pair already exists, so project fields are filled only by the first job of a
				// pair.
				Document lineDoc = application.create( chartDocumentType );

				if( employeeProjectMap.containsKey( scc ) ) {
					// already there, so only for temporary values..
					lineDoc = (Document)employeeProjectMap.get( scc );

				} else {

					// not yet there... 

					// now fill them...
					lineDoc.setValue( "Project", projectValue );
					lineDoc.setValue( "Employee", employeeValue );
					lineDoc.setValue( "EstimatedWeekTime", estimatedWeekTime );

					// just copy from there...
					lineDoc.setValue( "Unit", projectDoc.getValue( "Unit" ) );
					lineDoc.setValue( "Customer", projectDoc.getValue( "Customer" ) );
					lineDoc.setValue( "Contact", projectDoc.getValue( "Contact" ) ); // project leader
					lineDoc.setValue( "Description", projectDoc.getValue( "Description" ) );
					lineDoc.setValue( "Category", projectDoc.getValue( "Category" ) );
					lineDoc.setValue( "ProjectBeginDatePlanning", projectDoc.getValue( "ProjectBeginDatePlanning" ) );
					lineDoc.setValue( "ProjectEndDatePlanning", projectDoc.getValue( "ProjectEndDatePlanning" ) );
					lineDoc.setValue( "OrderNumber", projectDoc.getValue( "OrderNumber" ) );
					// The cost center column takes the project Number field.
					lineDoc.setValue( "ProjectCostCenter", projectDoc.getValue( "Number" ) );

					// dynamic items
					if( projectDoc.hasValue( COL_01 ) && projectDoc.booleanValue( COL_01 ) ) {
						lineDoc.setValue( COL_01, MARK_X );
					}
					if( projectDoc.hasValue( COL_02 ) && projectDoc.booleanValue( COL_02 ) ) {
						lineDoc.setValue( COL_02, MARK_X );
					}
					// col03 is OfferExist
					if( offerExists( projectDoc ) ) {
						lineDoc.setValue( COL_03, MARK_X );
					}
					// col04 is OrderAmountExist
					if( projectDoc.doubleValue( "Budget" ) > 0 ) {
						lineDoc.setValue( COL_04, MARK_X );
					}
					if( projectDoc.hasValue( COL_05 ) && projectDoc.booleanValue( COL_05 ) ) {
						lineDoc.setValue( COL_05, MARK_X );
					}
					if( projectDoc.hasValue( COL_06 ) && projectDoc.booleanValue( COL_06 ) ) {
						lineDoc.setValue( COL_06, MARK_X );
					}
					if( projectDoc.hasValue( COL_07 ) && projectDoc.booleanValue( COL_07 ) ) {
						lineDoc.setValue( COL_07, MARK_X );
					}
					if( projectDoc.hasValue( COL_08 ) && projectDoc.booleanValue( COL_08 ) ) {
						lineDoc.setValue( COL_08, MARK_X );
					}
					if( projectDoc.hasValue( COL_09 ) && projectDoc.booleanValue( COL_09 ) ) {
						lineDoc.setValue( COL_09, MARK_X );
					}

				}

				DateTime jobBegin = jobDoc.dateValue( "BeginDatePlanning" );
				// The one-minute shift keeps a job that begins at midnight off the exact start
				// boundary of a period before the overlap test.
				jobBegin.add( Calendar.MINUTE, 1 );

				DateTime jobEnd = jobDoc.dateValue( "EndDatePlanning" );
				TimePeriod jobPeriod = new TimePeriod( jobBegin, jobEnd );

				for( int periodIndex = 0; periodIndex < columnDates.size(); periodIndex++ ) {
					TimePeriod timePeriod = (TimePeriod)columnDates.get( periodIndex );
					// Every overlapping period gets the project category, or an empty string when
					// the project has none; later jobs on the same pair can add further periods.
					if( timePeriod.overlaps( jobPeriod ) ) {
						// mark with the project category
						String category = "";
						if( !projectDoc.getValue( "Category" ).isNull() ) {
							category = projectDoc.stringValue( "Category" );
						}
						lineDoc.setValue( PERIOD_COLUMN + periodIndex, category );
					}
				}

				// Storing after marking also covers new lines, which enter the map only here.
				employeeProjectMap.put( scc, lineDoc );
			}
		} // next job



		// find the employees' absences ...
		query = new Query();
		// Absences are looked up in WorkingTime entries of this employee between begin and end,
		// ignoring access control.
		query.setAccessControl( false );
		query.setDocumentType( "WorkingTime" );

		if( begin != null ) {
			query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
		}
		if( end != null ) {
			query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		}

		query.add( Query.exp( "Employee", "=", new Value( employeeDoc.createDocumentLink() ) ) );

		// The five presence types count as absences: holiday, sickness, special vacation, time
		// compensation and travel.
		QueryExpression[] exp = new QueryExpression[ 5 ];
		exp[ 0 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.HOLIDAY.toString() ) );
		exp[ 1 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.SICKNESS.toString() ) );
		exp[ 2 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.SPECIAL_VACATION.toString() ) );
		exp[ 3 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) );
		exp[ 4 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.TRAVEL.toString() ) );
		// The five presence tests are grouped into one expression and added alongside the date and
		// employee conditions.
		query.add( new QueryExpression( false, exp ) );

		CollectionDocument wts = application.performQuery( query );

		Value employeeValue = new Value( employeeDoc.createDocumentLink() );

		// Each absence is written onto every existing line of the employee, so an employee without
		// jobs in the range gets no lines and no absence marks.
		for( int wtIndex = 0; wtIndex < wts.getDocumentCount(); wtIndex++ ) {

			Document wtDoc = wts.getDocument( wtIndex );
			Iterator iterator = employeeProjectMap.keySet().iterator();
			while( iterator.hasNext() ) {

				SimpleCompoundComparable scc = (SimpleCompoundComparable)iterator.next();
				Document lineDoc = (Document)employeeProjectMap.get( scc );
				if( employeeProjectMap.containsKey( scc ) ) {
					// already there, so only for temporary values..
					lineDoc = (Document)employeeProjectMap.get( scc );
				} else {
					lineDoc.setValue( "Employee", employeeValue );
					lineDoc.setValue( "EstimatedWeekTime", estimatedWeekTime );
					// if there is no occupation, pure absences
					lineDoc.setValue( "Description", application.getCaption( "Chart", "Absences" ) );
				}


				DateTime wtDate = wtDoc.dateValue( "Date" );
				// Shifted by one minute so that an entry dated at midnight lies inside the period
				// starting that day instead of on its boundary.
				wtDate.add( Calendar.MINUTE, 1 );
				for( int periodIndex = 0; periodIndex < columnDates.size(); periodIndex++ ) {
					TimePeriod timePeriod = (TimePeriod)columnDates.get( periodIndex );
					// An absence inside a period replaces any category written there by the job
					// loop, since it is written afterwards.
					if( timePeriod.isInside( wtDate ) ) {
						// mark with the caption for approved absences
						lineDoc.setValue( PERIOD_COLUMN + periodIndex, application.getCaption( "Chart", "Approved Absences" ) );
					}
				}
				employeeProjectMap.put( scc, lineDoc );
			}
		} // next absence

		// Lines are collected in key order, giving one document per employee/project pair.
		Iterator iterator = employeeProjectMap.keySet().iterator();
		while( iterator.hasNext() ) {
			SimpleCompoundComparable key = (SimpleCompoundComparable)iterator.next();
			Document lineDoc = (Document)employeeProjectMap.get( key );
			lines.addDocument( lineDoc );
		}

		return lines;
	}

	/**
	 * Returns the project linked by the job, caching results by the job's Job value; only found
	 * projects are cached, so a missing project is looked up again for the next job with the same
	 * key.
	 */
	private Document getProject( Document jobDoc, Map projectsMap ) {

		String jobKey = jobDoc.stringValue( "Job" );

		Document projectDoc = null;

		if( projectsMap.containsKey( jobKey ) ) {

			return (Document)projectsMap.get( jobKey );

		} else {

			try {
				// Following the link without access checks; an access error returns null, a
				// datastore error is logged and also returns null.
				projectDoc = jobDoc.followLink( "Project", false );
				if( projectDoc != null ) {
					projectsMap.put( jobKey, projectDoc );
				}

			} catch( AccessException ex ) {
				// no access: the job has no project
			} catch( DatastoreException ex ) {
				application.log( ex );
			}
		}
		return projectDoc;
	}

	/**
	 * True when at least one OfferHeader for the project has a status other than cancelled and
	 * lost; each call runs one query without access control.
	 */
	private boolean offerExists( Document projectDoc ) {

		boolean offerExists = false;
		Query query = new Query();
		query.setDocumentType( "OfferHeader" );
		query.setAccessControl( false );
		query.add( "Project", "=", new Value( projectDoc.createDocumentLink() ) );
		query.add( "OfferStatus", "!=", new Value( OfferStatus.CANCELLED.toString() ) );
		query.add( "OfferStatus", "!=", new Value( OfferStatus.LOST.toString() ) );

		CollectionDocument result = application.performQuery( query );
		if( result.getDocumentCount() > 0 ) {
			offerExists = true;
		}

		return offerExists;

	}


	/**
	 * Appends every character followed by a space, so the result is twice as long as the input and
	 * ends in a space; an empty input yields an empty string.
	 */
	private String sliceString( String string ) {
		String result = "";
		for( int i = 0; i < string.length(); i++ ) {
			result = result + string.charAt( i ) + " ";
		}
		return result;
	}


	/**
	 * Builds a five-column table legend: two empty rows, a legend heading, one row per fixed flag
	 * column and, after an empty row, one coloured row per value-based format of the period
	 * column.
	 */
	public TokenStream createFooter() {
		// create the footer: preparation 
		ReportDefinition reportDefinitionColumn = getReportDefinition( chartDocumentColumn, chartParameters );
		ReportColumn rc = reportDefinitionColumn.get( 0 );

		// fixed values
		int columns = 5;

		List<ValueBasedFormat> formats = new ArrayList<ValueBasedFormat>();
		// The formats are copied into a list so they can be read by index when the coloured rows
		// are written.
		for( ValueBasedFormat format : rc.getValueBasedFormats() ) {
			formats.add( format );
		}
		int dynamItems = formats.size();

		// Matches the nine COL_ keys mapped below.
		int fixItems = 9;

		TokenStream stream = new TokenStream();

		Table footerInfo = new Table( columns );

		SimpleCell emptyCell = new SimpleCell( "    " );

		// lines to display...5 columns
		try {
			stream.write( footerInfo );

			// first two lines are empty!
			stream.write( emptyCell );
			stream.write( emptyCell );
			stream.write( emptyCell );
			stream.write( emptyCell );
			stream.write( emptyCell );
			stream.write( emptyCell );

			stream.write( emptyCell );
			stream.write( emptyCell );
			stream.write( emptyCell );
			stream.write( emptyCell );

			// headline legend:
			stream.write( new SimpleCell( application.getCaption( "Chart", "Legend" ) ) );
			stream.write( emptyCell );
			stream.write( emptyCell );
			stream.write( emptyCell );

			stream.write( emptyCell );
			stream.write( emptyCell );
			stream.write( emptyCell );

			stream.write( emptyCell );
			stream.write( emptyCell );
			stream.write( emptyCell );


			String[] legendField = new String[ fixItems ];

			// Maps indices 0 to 8 to COL_01 through COL_09, in the same order as the Col captions
			// of the template.
			for( int i = 0; i < fixItems; i++ ) {
				switch( i ) {
					case 0:
						legendField[ i ] = COL_01;
						break;

					case 1:
						legendField[ i ] = COL_02;
						break;

					case 2:
						legendField[ i ] = COL_03;
						break;

					case 3:
						legendField[ i ] = COL_04;
						break;

					case 4:
						legendField[ i ] = COL_05;
						break;

					case 5:
						legendField[ i ] = COL_06;
						break;

					case 6:
						legendField[ i ] = COL_07;
						break;

					case 7:
						legendField[ i ] = COL_08;
						break;

					case 8:
						legendField[ i ] = COL_09;
						break;

					default:
				}
			}

			for( int i = 0; i < fixItems + dynamItems; i++ ) {

				if( i < fixItems ) {

					// For i from 0 to 8 this builds the captions Col01 to Col09, the short
					// headings set in createTemplate, followed by the full caption of the matching
					// field.
					stream.write( new SimpleCell( application.getCaption( "Document", "Col0" + ( i + 1 ) ) ) );
					stream.write( new SimpleCell( " : " ) );

					stream.write( emptyCell );
					stream.write( new SimpleCell( application.getCaption( "Document", legendField[ i ] ) ) );

					stream.write( emptyCell );


				} else {
					// dynamic ...

					if( i == fixItems ) { // one empty line
						stream.write( emptyCell );
						stream.write( emptyCell );
						stream.write( emptyCell );
						stream.write( emptyCell );
						stream.write( emptyCell );
					}

					SimpleCell sc = new SimpleCell( " " );


					// Each format row shows its background colour as a swatch cell next to the
					// value that triggers it.
					ValueBasedFormat vbf = formats.get( i - fixItems );

					Color color = vbf.getBackgroundColor();
					sc.setBackgroundColor( color );

					stream.write( sc );
					stream.write( new SimpleCell( " : " ) );

					stream.write( emptyCell );

					stream.write( new SimpleCell( vbf.getValue() ) );

					stream.write( emptyCell );
				}
			}

			// The table is closed after all rows; a formatter error is logged and the stream
			// written so far is still returned.
			stream.close( footerInfo );

		} catch( FormatterException ex ) {
			application.log( ex );
		}

		return stream;
	}


	@Override
	public void registerChart() {
		// Registers this class under the project chart group with the name used to perform it.
		ChartRegistry.registerChart( "ProjectChart", "PerformReportProjectEmployeeOverview", getClass() );
	}


	public byte getType() {
		return 2;
	}


	@Override
	public DocumentTemplate[] createReportSamples() {
		// Returns the line template and the period column template, the two report types that can
		// be designed for this chart.
		DocumentTemplate[] samples = new DocumentTemplate[ 2 ];
		samples[ 0 ] = application.getTemplate( chartDocumentType );
		samples[ 1 ] = application.getTemplate( chartDocumentColumn );
		return samples;
	}


	@Override
	public boolean isDesigneableReport() {
		return true;
	}


	@Override
	public void createSessionTemplates( Application application ) {
		// Recreates the session templates without period columns, as in the constructor.
		createTemplate( null, null, null, null, chartDocumentType, application );
	}


	@Override
	public void createGlobalTemplates() {
		// no global templates
	}
}
