package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimeoutException;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Creates a monthly/weekly effort report
 */
public class ReportJobEffortDistribution extends AbstractReportBasedChart {

	/** The type of the chart for which this report is generated */
	private static final String chartDocumentType = "JobEffortDistribution";

	///////////////////////////////////////////////////////////////////////////

	/** Column name for a periodic total utilization value */
	private static final String UTILIZATION_COLUMN = "Utilization_";

	/** Column name for the total of a period */
	private static final String SUBTOTAL_COLUMN = "SubTotal_";

	/** Column name for the total time of a Beratung job */
	private static final String TOTAL_COLUMN_BERATUNG = "TotalResultBeratung";

	/** Column name for the total time of a BNV job */
	private static final String TOTAL_COLUMN_BERATUNG_NV = "TotalResultBeratungNV";

	/** Column name for the total time of a vacation */
	private static final String TOTAL_COLUMN_HOLIDAY = "TotalResultHoliday";

	/** Column name for the total time spent ill */
	private static final String TOTAL_COLUMN_SICKNESS = "TotalResultSickness";

	/** Column name for the total time in miscellaneous absences */
	private static final String TOTAL_COLUMN_ABS_MISC = "TotalResultAbsMisc";

	/** Column name for the total time of a qualification job */
	private static final String TOTAL_COLUMN_QUALIFICATION = "TotalResultQual";

	/** Column name for the total time of a misc job */
	private static final String TOTAL_COLUMN_JOBS_MISC = "TotalResultJobsMisc";

	/** Column name for the total utilization */
	private static final String TOTAL_COLUMN_UTIL = "TotalResultUtilization";

	/** Column name for the sum of all amounts */
	private static final String TOTAL_COLUMN = "TotalResult";




	///////////////////////////////////////////////////////////////////////////




	/** Job description constant for Beratung */
	private static final String BERATUNG = "Beratung";

	/** Job description constant for Beratung na-verrechenbar */
	private static final String BERATUNG_NV = "BNV";

	/** Description for a misc absence */
	private static final String MISC_ABSENCES = "MiscAbsence";

	/** Job descriptions, that are to be ignored */
	private static final String IGNORE_RBO = "RBO";
	private static final String IGNORE_RESEARCH = "Research";
	private static final String IGNORE_QUALI = "Wunsch-Qualifizierung";

	/** Job description for miscellaneous jobs */
	private static final String MISC_JOBS = "MiscJob";

	/** Job description for Qualifications */
	private static final String QUALIFICATION = "Qualifizierung";




	///////////////////////////////////////////////////////////////////////////








	/**
	 * Creates an unintialized chart object
	 */
	public ReportJobEffortDistribution() {
		super();
	}

	public ReportJobEffortDistribution( Application application ) {
		super( application, chartDocumentType );
	}



	/**
	 * Builds the line template with one block of columns per period, suffixed _0.._n-1, followed
	 * by the TotalResult columns. The order here decides the column order used by evaluate, and
	 * the template is also registered as the session's "Default" template.
	 */
	public DocumentTemplate createTemplate( Vector<TimePeriod> periodIntervals, Application application ) {
		DocumentHelper dh = new DocumentHelper();
		dh.put( "DocumentType=" + chartDocumentType );
		dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
		dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );

		Document templateDocument = dh.getDocument( application );
		// add column for each interval
		for ( int periodIndex=0; periodIndex<periodIntervals.size(); periodIndex++ ) {
			// BERATUNG FIELD
			String consColumn = BERATUNG + "_" + periodIndex;
			templateDocument.addValue( consColumn, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( consColumn, "Precision", new Value( "2" ) );
			templateDocument.setValue( consColumn, new Value( 0.0 ) );



			// BERATUNG_NV FIELD
			String consColumn2 = BERATUNG_NV + "_" + periodIndex;
			templateDocument.addValue( consColumn2, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( consColumn2, "Precision", new Value( "2" ) );
			templateDocument.setValue( consColumn2, new Value( 0.0 ) );



			// HOLIDAY FIELD
			String vacationColumn = WorkingTimeType.HOLIDAY.toString() + "_" + periodIndex;
			templateDocument.addValue( vacationColumn, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( vacationColumn, "Precision", new Value( "2" ) );
			templateDocument.setProperty( vacationColumn, "CaptionsCategory", new Value( "Value.Presence" ) );
			templateDocument.setValue( vacationColumn, new Value( 0.0 ) );



			// SICKNESS FIELD
			String sicknessColumn = WorkingTimeType.SICKNESS.toString() + "_" + periodIndex;
			templateDocument.addValue( sicknessColumn, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( sicknessColumn, "Precision", new Value( "2" ) );
			templateDocument.setProperty( sicknessColumn, "CaptionsCategory", new Value( "Value.Presence" ) );
			templateDocument.setValue( sicknessColumn, new Value( 0.0 ) );



			// Misc Absence column
			String miscAbsenceColumn = MISC_ABSENCES + "_" + periodIndex;
			templateDocument.addValue( miscAbsenceColumn, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( miscAbsenceColumn, "Precision", new Value( "2" ) );
			templateDocument.setValue( miscAbsenceColumn, new Value( 0.0 ) );



			// Qualification column
			String qualificationColumn = QUALIFICATION + "_" + periodIndex;
			templateDocument.addValue( qualificationColumn, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( qualificationColumn, "Precision", new Value( "2" ) );
			templateDocument.setValue( qualificationColumn, new Value( 0.0 ) );




			// Misc Jobs column
			String miscJobColumn = MISC_JOBS + "_" + periodIndex;
			templateDocument.addValue( miscJobColumn, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( miscJobColumn, "Precision", new Value( "2" ) );
			templateDocument.setValue( miscJobColumn, new Value( 0.0 ) );




			// Utilization column
			String utilizationColumn = UTILIZATION_COLUMN + periodIndex;
			templateDocument.addValue( utilizationColumn, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( utilizationColumn, "Precision", new Value( "2" ) );
			templateDocument.setProperty( utilizationColumn, "CaptionsCategory", new Value( "Chart" ) );
			templateDocument.setValue( utilizationColumn, new Value( 0.0 ) );


			// subtotal column
			String subTotalColumn = SUBTOTAL_COLUMN + periodIndex;
			templateDocument.addValue( subTotalColumn, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( subTotalColumn, "Precision", new Value( "2" ) );
			templateDocument.setProperty( subTotalColumn, "CaptionsCategory", new Value( "Chart" ) );
			templateDocument.setValue( subTotalColumn, new Value( 0.0 ) );
		}






		// BERATUNG FIELD
		String totalColumnBer = TOTAL_COLUMN_BERATUNG;
		templateDocument.addValue( totalColumnBer, new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( totalColumnBer, "Precision", new Value( "2" ) );
		templateDocument.setProperty( totalColumnBer, "CaptionsCategory", new Value( "Chart" ) );
		templateDocument.setValue( totalColumnBer, new Value( 0.0 ) );




		// BERATUNG_NV FIELD
		String totalColumnBerNV = TOTAL_COLUMN_BERATUNG_NV;
		templateDocument.addValue( totalColumnBerNV, new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( totalColumnBerNV, "Precision", new Value( "2" ) );
		templateDocument.setProperty( totalColumnBerNV, "CaptionsCategory", new Value( "Chart" ) );
		templateDocument.setValue( totalColumnBerNV, new Value( 0.0 ) );




		// HOLIDAY FIELD
		String totalColumnHoliday = TOTAL_COLUMN_HOLIDAY;
		templateDocument.addValue( totalColumnHoliday, new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( totalColumnHoliday, "Precision", new Value( "2" ) );
		templateDocument.setProperty( totalColumnHoliday, "CaptionsCategory", new Value( "Chart" ) );
		templateDocument.setValue( totalColumnHoliday, new Value( 0.0 ) );




		// SICKNESS FIELD
		String totalColumnSickness = TOTAL_COLUMN_SICKNESS;
		templateDocument.addValue( totalColumnSickness, new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( totalColumnSickness, "Precision", new Value( "2" ) );
		templateDocument.setProperty( totalColumnSickness, "CaptionsCategory", new Value( "Chart" ) );
		templateDocument.setValue( totalColumnSickness, new Value( 0.0 ) );




		// Misc Absence column total
		String totalColumnAbsMisc = TOTAL_COLUMN_ABS_MISC;
		templateDocument.addValue( totalColumnAbsMisc, new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( totalColumnAbsMisc, "Precision", new Value( "2" ) );
		templateDocument.setProperty( totalColumnAbsMisc, "CaptionsCategory", new Value( "Chart" ) );
		templateDocument.setValue( totalColumnAbsMisc, new Value( 0.0 ) );




		// Qualification column total
		String totalColumnJobsQual = TOTAL_COLUMN_QUALIFICATION;
		templateDocument.addValue( totalColumnJobsQual, new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( totalColumnJobsQual, "Precision", new Value( "2" ) );
		templateDocument.setProperty( totalColumnJobsQual, "CaptionsCategory", new Value( "Chart" ) );
		templateDocument.setValue( totalColumnJobsQual, new Value( 0.0 ) );




		// Misc Jobs column total
		String totalColumnJobsMisc = TOTAL_COLUMN_JOBS_MISC;
		templateDocument.addValue( totalColumnJobsMisc, new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( totalColumnJobsMisc, "Precision", new Value( "2" ) );
		templateDocument.setProperty( totalColumnJobsMisc, "CaptionsCategory", new Value( "Chart" ) );
		templateDocument.setValue( totalColumnJobsMisc, new Value( 0.0 ) );




		// Utilization column total value
		String totalColumnUtil = TOTAL_COLUMN_UTIL;
		templateDocument.addValue( totalColumnUtil, new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( totalColumnUtil, "Precision", new Value( "2" ) );
		templateDocument.setProperty( totalColumnUtil, "CaptionsCategory", new Value( "Chart" ) );
		templateDocument.setValue( totalColumnUtil, new Value( 0.0 ) );




		// total column
		String totalColumn = TOTAL_COLUMN;
		templateDocument.addValue( totalColumn, new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( totalColumn, "Precision", new Value( "2" ) );
		templateDocument.setProperty( totalColumn, "CaptionsCategory", new Value( "Chart" ) );
		templateDocument.setValue( totalColumn, new Value( 0.0 ) );




		DocumentTemplate template = createChartTemplate( templateDocument );
		Templates.addSessionTemplate( application, "Default", template );
		return template;
	}



	/**
	 * Performs the calculation of the chart
	 * @param parameters the submitted parameters for this chart as a document
	 * @param result the chart result to add the results and the status to
	 * @return <code>true</code> if successful
	 */
	public boolean evaluate( Document parameters, ChartResult result ) throws TimeoutException {
		Projectile projectile = application.getComponentOfType( Projectile.class );


		// build a collection of documents that are involved...
		CollectionDocument units = CostCenterChart.getUnits( application, parameters );
		CollectionDocument employees = CostCenterChart.getEmployees( application, parameters, units, true );
		// Whether or not units were chosen, only active employees with status "Fixed" are kept,
		// sorted by name and then first name.
		if ( employees == null ) {
			Query query = new Query();
			query.setDocumentType( "Employee" );
			query.add( Query.exp( "Active", "=", new Value( true ) ) );
			query.add( Query.exp( "Status", "=", new Value( "Fixed" ) ) );
			query.sort( "Name", true );
			query.sort( "FirstName", true );
			employees = application.performQuery( query );
		}
		else {
			Query query = new Query();
			query.setDocumentType( "Employee" );
			query.add( Query.exp( "Active", "=", new Value( true ) ) );
			query.add( Query.exp( "Status", "=", new Value( "Fixed" ) ) );
			query.sort( "Name", true );
			query.sort( "FirstName", true );

			employees = employees.filterDocuments( query );
			Sorting sorting = new Sorting();
			sorting.sort( "Name", true );
			sorting.sort( "FirstName", true );
			employees.sort( sorting.getComparator( application ) );
		}



		// get the other parameters
		DateTime begin = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );
		String period = TimeInterval.MONTHLY.toString();
		// A missing Period means monthly; daily is also mapped to monthly, as the comment below
		// notes.
		if ( !parameters.getValue( "Period" ).isNull() ) {
			period = parameters.stringValue( "Period" );
			if ( period.equals( TimeInterval.DAILY.toString() ) ) {
				// use monthly then
				period = TimeInterval.MONTHLY.toString();
			}
		}



		Query jobQuery = Query.create( false, "Job" );
		jobQuery.add( "Description", "!=", new Value( "" ) );
		jobQuery.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Description" ) );




		// Create intervals in the chosen format to use while running through all time trackings
		Vector<TimePeriod> periodIntervals = ProjectileImpl.createPeriodIntervals( begin, end, CapacityChart.periodString2Constant( period ), CapacityChart.periodString2Factor( period ) );

		// Create the template document
		DocumentTemplate chartDocumentDoc = createTemplate( periodIntervals, application );


		// fill with data
		CollectionDocument reportData = fillReportDocuments( employees, period, begin, end, periodIntervals );




		// Create the standard layout for the standard report
		ReportDefinition reportDefinition = new StandardReport( application, chartDocumentType, chartDocumentDoc );




		// enumerate all columns
		int templateSize = chartDocumentDoc.size();
		// The first two template fields are Employee and Unit; every later field name ends in
		// "_<periodIndex>" unless it starts with "TotalResult", because the caption code parses
		// the index from the text after the last underscore. A new non-total column without that
		// suffix would throw a NumberFormatException here.
		int offset = 2; // skip the employee and unit columns
		for ( int i=offset; i<templateSize; i++ ) {
		   ReportColumn rc = reportDefinition.get( i );
		   String columnName = rc.getFieldName();
		   String periodCaption = "";
		   if ( !columnName.startsWith( "TotalResult" ) ) {
			   Integer ci = null;
			   // get the column index
			   ci = new Integer( columnName.substring( columnName.lastIndexOf( "_" ) + 1 ) );
			   // get the interval and get a nice period string
			   TimePeriod interval = periodIntervals.elementAt( ci.intValue() );
			   DateTime start = interval.getStart();
			   DateTime intervalEnd = interval.getEnd();
			   periodCaption = CapacityChart.getPeriodStatement( period, start, intervalEnd );
			   if ( period.equals( TimeInterval.MONTHLY.toString() ) ) {
				   // In monthly mode the caption is replaced by the localized month name taken
				   // from the month of the start date.
				   periodCaption = application.getCaption( "Value.Month", "" + start.get( Calendar.MONTH ) );
			   }
		   }
		   // Branch order matters: "BNV" and "Beratung" are tested by prefix, so BERATUNG_NV must
		   // be checked before BERATUNG, and the specific prefixes before any broader one that
		   // could also match.
		   if ( columnName.startsWith( WorkingTimeType.HOLIDAY.toString() ) ) {
			   rc.setCaption( application.getCaption( "Value.Presence", WorkingTimeType.HOLIDAY.toString() ) + " " + periodCaption );
		   }
		   else if ( columnName.startsWith( WorkingTimeType.SICKNESS.toString() ) ) {
			   rc.setCaption( application.getCaption( "Value.Presence", WorkingTimeType.SICKNESS.toString() ) + " " + periodCaption );
		   }
		   else if ( columnName.startsWith( MISC_ABSENCES ) ) {
			   rc.setCaption( application.getCaption( "Chart", "MiscAbsence" ) + " " + periodCaption );
		   }
		   else if ( columnName.startsWith( BERATUNG_NV ) ) {
			   rc.setCaption( application.getCaption( "Chart", "BNV" ) + " " + periodCaption );
		   }
		   else if ( columnName.startsWith( BERATUNG ) ) {
			   rc.setCaption( BERATUNG + " " + periodCaption );
		   }
		   else if ( columnName.startsWith( QUALIFICATION ) ) {
			   rc.setCaption( application.getCaption( "Chart", "Qualifizierung" ) + " " + periodCaption );
		   }
		   else if ( columnName.startsWith( MISC_JOBS ) ) {
			   rc.setCaption( application.getCaption( "Chart", "MiscJob" ) + " " + periodCaption );
		   }
		   else if ( columnName.startsWith( UTILIZATION_COLUMN ) ) {
			   rc.setCaption( application.getCaption( "Chart", "Utilization" ) + " " + periodCaption + " [" + "%" + "]" );
			   // Utilization is a percentage per employee, so the report aggregates it by average
			   // rather than by sum across rows.
			   rc.setAggreagate( Aggregator.Type.AGG_AVG );
		   }
		   else if ( columnName.startsWith( SUBTOTAL_COLUMN ) ) {
			   String add = application.getCaption( "Chart", "Total" ) + " ";
			   rc.setCaption( add + periodCaption );
		   }
		   else if ( columnName.equals( TOTAL_COLUMN_UTIL ) ) {
			   rc.setAggreagate( Aggregator.Type.AGG_AVG );
		   }
		  }



		// use the classic duration format, if configured
		DurationDisplayStyle displayStyle = projectile.getSettings().getDurationDisplayStyle();
		if ( displayStyle == DurationDisplayStyle.CLASSIC ) {
			reportDefinition.setClassicDurationFormat( true );
		}



		// With no employees there is no data line and the chart fails with "No data found"; an
		// employee with no bookings still produces a line of zeros.
		if ( reportData.getDocumentCount() > 0 ) {
			// connect the first document with the template
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if ( template == null ) {
				template = createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );

			// determine the output format
			OutputFormat format = OutputFormat.DEFAULT;
			// get the ouput format parameter and set to the appropriate one, if specified
			try {
				if ( !parameters.getValue( "Display" ).isNull() ) {
					format = OutputFormat.forName( parameters.stringValue( "Display" ) );

					// Chart output is not offered for this report, so a CHART request falls back
					// to the default report format.
					if ( format == OutputFormat.CHART ) {
						// not supported - use default REPORT
						format = OutputFormat.DEFAULT;
					}
				}
			}
			catch ( ClassNotFoundException ex ) {
				application.log( ex );
				// use default
				format = OutputFormat.DEFAULT;
			}

			// get the path
			String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
			String outputDirectory = fileNames[0];
			String urlBase = null;
			if ( application instanceof ServletApplication ) {
				urlBase = ( ( ServletApplication ) application ).getServletURL();
			}
			else {
				urlBase = "" + application.getSystemProperty( "ApplicationURL" );
			}

			// create the report
			try {
				Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

				// Create a new summary input stream
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );


				// set the parameter information as the report footer
				Block reportFooter = report.getReportFooter();
				if ( reportFooter != null ) {
					// Any existing footer is written ahead of the parameter summary, and the
					// combined stream then becomes the new footer.
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				report.setReportFooter( parameterInfo );

				// add the generated files to the result object
				result.addFiles( report.generate( outputDirectory ) );
			}
			catch ( ParseException ex ) {
				application.log( ex );
				result.setValid( false );
				// get the error message and set it
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			catch ( ApplicationException ex ) {
				application.log( ex );
				result.setValid( false );
				// get the error message and set it
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			catch ( IOException ex ) {
				application.log( ex );
				result.setValid( false );
				// get the error message and set it
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			catch ( BaseException ex ) {
				application.log( ex );
				result.setValid( false );
				// get the error message and set it
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}





			// Returns true even when report generation failed; in that case the result has already
			// been marked invalid with the error message.
			return true;
		}
		else {
			// no data found!
		    result.setValid( false );
		    result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
		    return false;
		}
	}






	/**
	 * Runs through the given employees and calculates a new report data document per
	 * employee to be shown as a line in the report
	 * @param employees  the collection of employees
	 * @param period     the report period
	 * @return a collection document for the report
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument employees,
									                  String period,
									                  DateTime begin,
									                  DateTime end,
									                  Vector<TimePeriod> periodIntervals ) {
		// variable declarations
		CollectionDocument result = new CollectionDocument( application );
		Document employee;


		// iterate over all employees and calculate the values
		for ( int e=0; e<employees.getDocumentCount(); e++ ) {
			employee = employees.getDocument( e );

			// get the value for the work time
			double hoursPerDay = 8.0;
			try {
				hoursPerDay = new Employee( employee ).getCalendar().getWorkingHoursDay();
			}
			catch ( Exception ex ) {
				hoursPerDay = 8.0;
			}
			if ( hoursPerDay == 0 ) {
				// assume 8 hours
				hoursPerDay = 8.0;
			}

			// create a line
			Document line = application.createDocument( chartDocumentType );

			// connect the employee with the line
			line.setValue( "Employee", employee.createDocumentLink() );

			// connect the economic unit with the line
			ValueList units = employee.collectionValue( "Unit" );
			// Only the employee's first unit is shown on the line.
			if ( units.size() > 0 ) {
				line.setValue( "Unit", units.get( 0 ) );
			}


			// Calculate the jobs


			// load all time trackings for each job for the selected period (job + time are required)
			Query ttQuery = Query.create( false, DocumentType.TIME_TRACKING_DONE );
			ttQuery.add( "Date", ">=", new Value( begin ) );
			ttQuery.add( "Date", "<=", new Value( end ) );
			ttQuery.add( "Time", ">", new Value( 0.0 ) );
			ttQuery.add( Query.exp( DocumentType.TIME_TRACKING_DONE + ".Job", "->", "Job" ) );
			ttQuery.add( Query.exp( "Job.Employee", "=", new Value( employee.createDocumentLink() ) ) );
			ttQuery.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Date" ) );
			ttQuery.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
			ttQuery.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Time" ) );


			// build a caches map for jobs



			Map<String, Document> jobCache = new HashMap<String, Document>();




			// iterate over all time trackings
			CollectionDocument tts = application.performQuery( ttQuery );
			for ( int t=0; t<tts.getDocumentCount(); t++ ) {
				Document ttDoc = tts.getDocument( t );

				// see, if the job document has been cached before
				String jobKey = null;
				try {
					jobKey = Links.getFirstKey( application, ttDoc.documentLinkValue( "Job" ) );
				}
				catch ( DataNotFoundException ex ) {
					application.log( ex );
				}
				Document job = null;
				// If the link key could not be resolved, jobKey is null and all such entries share
				// one cache slot under the null key.
				if ( jobCache.containsKey( jobKey ) ) {
					// fetch the job document from the cache
					job = jobCache.get( jobKey );
				}
				else {
					try {
						DocumentLink jl = ttDoc.documentLinkValue( "Job" );
						// Access control is switched off so the job's description can be read even
						// when the current user could not open the job.
						jl.setAccessControl( false );
						job = application.getDocument( jl );
						jobCache.put( jobKey, job );
					}
					catch ( Exception ex ) {
						application.log( ex );
					}
				}




				if ( job != null ) {
					// translate the time in days from the hours
					double timeInDays = ttDoc.doubleValue( "Time" ) / hoursPerDay;
					// get the date of the time trackings
					DateTime date = ttDoc.dateValue( "Date" );

					// get the matching column name
					String description = job.stringValue( "Description" );


					// search the "matching" period interval for the date
					int periodIndex = -1;
					String jobColumn = getMatchingColumnName( description );

			        // If periods overlap, the last matching interval wins; a date outside every
			        // interval leaves periodIndex at -1 and the entry is skipped.
			        for ( int p=0; p<periodIntervals.size(); p++ ) {
			        	TimePeriod tp = periodIntervals.get( p );
			        	if ( tp.isInside( date ) ) {
			        		periodIndex = p;
			        	}
			        }
			        // A null column means the job description was empty or on the ignore list, so
			        // that time counts toward no column and no total.
			        if ( periodIndex > -1 && jobColumn != null ) {
			        	// Set the value for the matching column
						String column = jobColumn + "_" + periodIndex;
			        	if ( line.hasValue( column ) ) {
			        		line.setValue( column, line.doubleValue( column ) + timeInDays );
			        	}

			        	// add the value to the subtotal for the period
						String columnSubTotal = SUBTOTAL_COLUMN + periodIndex;
			        	if ( line.hasValue( columnSubTotal ) ) {
			        		line.setValue( columnSubTotal, line.doubleValue( columnSubTotal ) + timeInDays );
			        	}

			        	// add the value to the total for the period
						String columnTotal = TOTAL_COLUMN;
			        	if ( line.hasValue( columnTotal ) ) {
			        		line.setValue( columnTotal, line.doubleValue( columnTotal ) + timeInDays );
			        	}

			        	// add the value to one of the total columns for jobs
			        	if ( jobColumn.equals( BERATUNG ) ) {
			        		// Beratungszeit
							String columnTotalBer = TOTAL_COLUMN_BERATUNG;
				        	if ( line.hasValue( columnTotalBer ) ) {
				        		line.setValue( columnTotalBer, line.doubleValue( columnTotalBer ) + timeInDays );
				        	}
			        	}
			        	else if ( jobColumn.equals( BERATUNG_NV ) ) {
			        		// Beratungszeit
							String columnTotalBerNV = TOTAL_COLUMN_BERATUNG_NV;
				        	if ( line.hasValue( columnTotalBerNV ) ) {
				        		line.setValue( columnTotalBerNV, line.doubleValue( columnTotalBerNV ) + timeInDays );
				        	}
			        	}
			        	else if ( jobColumn.equals( QUALIFICATION ) ) {
							String columnTotalQual = TOTAL_COLUMN_QUALIFICATION;
				        	if ( line.hasValue( columnTotalQual ) ) {
				        		line.setValue( columnTotalQual, line.doubleValue( columnTotalQual ) + timeInDays );
				        	}
			        	}
			        	else {
			        		// Misc jobs
							String columnTotalJobsMisc = TOTAL_COLUMN_JOBS_MISC;
				        	if ( line.hasValue( columnTotalJobsMisc ) ) {
				        		line.setValue( columnTotalJobsMisc, line.doubleValue( columnTotalJobsMisc ) + timeInDays );
				        	}
			        	}
			        }
				}
			}














			// Process the absences





			// query the working times in the selected period with non-null duration
			Query wtQuery = Query.create( false, "WorkingTime" );
			wtQuery.add( "Date", ">=", new Value( begin ) );
			wtQuery.add( "Date", "<=", new Value( end ) );
			wtQuery.add( "Duration", ">", new Value( 0.0 ) );

			ValueList miscAbsences = projectile.getDefault().getMiscellaneousAbsences();
			// The first four expressions are the fixed holiday and sickness presences, and the
			// configured miscellaneous absences follow from index 4; all are ORed together.
			int max = 4 + miscAbsences.size();
			QueryExpression[] exp = new QueryExpression[ max ];
			exp[ 0 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.HOLIDAY.toString() ) );
			exp[ 1 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.HALF_VACATION.toString() ) );
			exp[ 2 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.SICKNESS.toString() ) );
			exp[ 3 ] = Query.exp( "Presence", "=", new Value( WorkingTimeType.HALF_SICKNESS.toString() ) );
			for ( int m=0; m<miscAbsences.size(); m++ ) {
				exp[ 4 + m ] = Query.exp( "Presence", "=", miscAbsences.get( m ) );
			}
			wtQuery.add( new QueryExpression( false, exp ) );


			wtQuery.add( "Employee", "=", new Value( employee.createDocumentLink() ) );
			wtQuery.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Date" ) );
			wtQuery.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Presence" ) );
			wtQuery.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Duration" ) );
			wtQuery.setSpecialProperty( "SQL_FieldRequired_4", new Value( "Mode" ) );
			CollectionDocument wts = application.performQuery( wtQuery );
			// iterate over all working times
			for ( int w=0; w<wts.getDocumentCount(); w++ ) {
				Document wtDoc = wts.getDocument( w );
				// get the mode: 0=duration, 1=half day, 2=full day
				int mode = wtDoc.intValue( "Mode" );
				double timeInDays = 0.0;
				// Mode 2 counts one full day and mode 1 half a day, whatever the stored duration;
				// only mode 0 converts hours, e.g. 4 hours at 8 hours per day gives 0.5.
				if ( ( byte ) mode == 2 ) {
					timeInDays = 1.0;
				}
				else if ( ( byte ) mode == 1 ) {
					timeInDays = 0.5;
				}
				else if ( ( byte ) mode == 0 ) {
					timeInDays = wtDoc.doubleValue( "Duration" ) / hoursPerDay;
				}

				// get some infos about the document
				DateTime date = wtDoc.dateValue( "Date" );
				String presence = wtDoc.stringValue( "Presence" );

				// search the "matching" period interval for the date
				int periodIndex = -1;
		        for ( int p=0; p<periodIntervals.size(); p++ ) {
		        	TimePeriod tp = periodIntervals.get( p );
		        	if ( tp.isInside( date ) ) {
		        		periodIndex = p;
		        	}
		        }
		        // Entries of an unknown mode stay at 0 days and are dropped here.
		        if ( periodIndex > -1 && timeInDays > 0 ) {
		        	// Set the value for the matching column
		        	// CHECK, if its sickness or holiday...
		        	String absence = " ";
		        	// Half sickness and half vacation land in the same columns as their full-day
		        	// forms; any other queried presence is a miscellaneous absence.
		        	if ( presence.equals( WorkingTimeType.SICKNESS.toString() ) || presence.equals( WorkingTimeType.HALF_SICKNESS.toString() ) ) {
		        		absence = WorkingTimeType.SICKNESS.toString();
		        	}
		        	else if ( presence.equals( WorkingTimeType.HOLIDAY.toString() ) || presence.equals( WorkingTimeType.HALF_VACATION.toString() ) ) {
		        		absence = WorkingTimeType.HOLIDAY.toString();
	        		}
		        	else {
		        		absence = MISC_ABSENCES;
	        		}
					String column = absence + "_" + periodIndex;
		        	if ( line.hasValue( column ) ) {
		        		line.setValue( column, line.doubleValue( column ) + timeInDays );
		        	}

		        	// add the value to the subtotal for the period
					String columnSubTotal = SUBTOTAL_COLUMN + periodIndex;
		        	if ( line.hasValue( columnSubTotal ) ) {
		        		line.setValue( columnSubTotal, line.doubleValue( columnSubTotal ) + timeInDays );
		        	}

		        	// add the value to the total for the period
					String columnTotal = TOTAL_COLUMN;
		        	if ( line.hasValue( columnTotal ) ) {
		        		line.setValue( columnTotal, line.doubleValue( columnTotal ) + timeInDays );
		        	}

		        	// add the result to the total column for the absence type
					if ( absence.equals( WorkingTimeType.HOLIDAY.toString() ) ) {
						String columnTotalHoliday = TOTAL_COLUMN_HOLIDAY;
			        	if ( line.hasValue( columnTotalHoliday ) ) {
			        		line.setValue( columnTotalHoliday, line.doubleValue( columnTotalHoliday ) + timeInDays );
			        	}
		        	}
		        	else if ( absence.equals( WorkingTimeType.SICKNESS.toString() ) ) {
		        		String columnTotalSickness = TOTAL_COLUMN_SICKNESS;
			        	if ( line.hasValue( columnTotalSickness ) ) {
			        		line.setValue( columnTotalSickness, line.doubleValue( columnTotalSickness ) + timeInDays );
			        	}
		        	}
		        	else {
		        		String columnTotalAbsMisc = TOTAL_COLUMN_ABS_MISC;
			        	if ( line.hasValue( columnTotalAbsMisc ) ) {
			        		line.setValue( columnTotalAbsMisc, line.doubleValue( columnTotalAbsMisc ) + timeInDays );
			        	}
		        	}







		        }
			}













			// CALCULATE THE EMPLOYEE UTILIZATION = Beratungstage / tatsächliche Arbeitstage - verrechenbare Abwesenheiten (exkl. Qualifizierung)
			// Initialize the employee helper object...
			Employee empUtil = new Employee( employee );
			// ...and the contracts and projects cache
			EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
			SortedMap projectsCache = new TreeMap();



			// iterate over all periods
			for ( int periodIndex=0; periodIndex< periodIntervals.size(); periodIndex++ ) {
				TimePeriod tp = periodIntervals.get( periodIndex );




				// calculate the estimated work time for the employee in that period interval
				double estimatedTimeInDays = 0.0;
				try {
					DateTime localBegin = tp.getStart();
					DateTime localEnd = new DateTime( tp.getEnd() );
					// The estimate is taken up to one unit past the interval end, which is meant
					// to make the last day of the interval count.
					localEnd.add( Calendar.DAY_OF_YEAR, 1 );
					estimatedTimeInDays = empUtil.getEstimatedWorkingTime( localBegin,
							                                               localEnd,
							                                               contractsCache,
                                                                           projectsCache
                                                                          );
					// If the estimate fails, estimatedTimeInDays stays 0 and the utilization is
					// computed against absences alone.
					estimatedTimeInDays = estimatedTimeInDays / hoursPerDay;
				}
				catch ( DatastoreException ex ) {
					application.log( ex );
				}



				// calculate the utilization
				double utilization = 0.0;
				// generate Beratung columnname
				double consultingTime = 0;
				String consultingColumn = BERATUNG + "_" + periodIndex;
	        	if ( line.hasValue( consultingColumn  ) ) {
	        		consultingTime = line.doubleValue( consultingColumn );
	        	}

				// determine number of verrechenbare Absenzen here = Vacation + Sickness + misc abs
				double absentTime = line.doubleValue( WorkingTimeType.HOLIDAY.toString()  + "_" + periodIndex ) +
									line.doubleValue( WorkingTimeType.SICKNESS.toString()  + "_" + periodIndex ) +
									line.doubleValue( MISC_ABSENCES  + "_" + periodIndex );




				// Utilization = consulting days * 100 / (expected days - absent days). For
				// example, 10 consulting days out of 20 expected with 2 absent gives 10*100/18 ≈
				// 55.56. Only an exact zero denominator is skipped, and a negative result is
				// clamped to 0.
				if ( ( estimatedTimeInDays - absentTime ) != 0 ) {
					utilization = ( consultingTime  * 100 ) / ( estimatedTimeInDays - absentTime );
			    	if ( utilization < 0 ) {
			    		utilization = 0;
			    	}
				}


				// finally set the utilization for the period
				line.setValue( UTILIZATION_COLUMN + periodIndex, utilization );
			}


			// calculate the final utilization for the whole period
			double utilization = 0.0;
			// generate Beratung columnname
			double consultingTime = 0;
			String consultingColumn = TOTAL_COLUMN_BERATUNG;
        	if ( line.hasValue( consultingColumn  ) ) {
        		consultingTime = line.doubleValue( consultingColumn );
        	}

			// determine number of verrechenbare Absenzen here = Vacation + Sickness + misc abs
			double absentTime = line.doubleValue( TOTAL_COLUMN_HOLIDAY  ) +
								line.doubleValue( TOTAL_COLUMN_SICKNESS  ) +
								line.doubleValue( TOTAL_COLUMN_ABS_MISC  );

			double estimatedTimeInDays = 0;
			try {
				DateTime endInclusive = new DateTime( end );
				// The end date is moved to midnight so that the whole last day falls inside the
				// estimate.
				endInclusive.setMidnight( true );
				estimatedTimeInDays = empUtil.getEstimatedWorkingTime( begin,
						                                               endInclusive,
						                                               contractsCache,
                                                                       projectsCache
                                                                      );
				estimatedTimeInDays = estimatedTimeInDays / hoursPerDay;
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}


			// The same formula is applied to the totals, so this is not the average of the period
			// values.
			if ( ( estimatedTimeInDays - absentTime ) != 0 ) {
				utilization = ( consultingTime  * 100 ) / ( estimatedTimeInDays - absentTime );
		    	if ( utilization < 0 ) {
		    		utilization = 0;
		    	}
			}


			// finally set the utilization for the whole period
			line.setValue( TOTAL_COLUMN_UTIL, utilization );




			// add the line to the collection
			result.addDocument( line );
		}



		return result;
	}






	/**
	 * Maps a job description to its column prefix after trimming. RBO, Research and anything
	 * starting with "Wunsch-Qualifizierung" give null. Any other non-null description gives
	 * MISC_JOBS. The match is exact and case-sensitive, so "beratung" counts as a misc job.
	 */
	private static String getMatchingColumnName( String jobDescription ) {
		String columnName = null;
		if ( !J.isNull( jobDescription ) ) {
			String compare = jobDescription.trim();
			if ( compare.equals( BERATUNG ) ) {
				columnName = BERATUNG;
			}
			else if ( compare.equals( BERATUNG_NV ) ) {
				columnName = BERATUNG_NV;
			}
			else if ( compare.equals( QUALIFICATION ) ) {
				columnName = QUALIFICATION;
			}
			else if ( compare.equals( IGNORE_RBO ) || compare.equals( IGNORE_RESEARCH ) || compare.startsWith( IGNORE_QUALI ) ) {
				// ignored job descriptions get no column
			}
			else {
				columnName = MISC_JOBS;
			}
		}
		return columnName;
	}




    @Override
    public void registerChart() {
    	ChartRegistry.registerChart( "EmployeeChart", "PerformJobEffortDistribution", getClass() );
    }

	public byte getType() {
		return 2;
	}





	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate samples[] = new DocumentTemplate[1];
		samples[0] = application.getTemplate( chartDocumentType );
		return samples;
	}




	@Override
	public boolean isDesigneableReport() {
		return false;
	}





	@Override
	public void createSessionTemplates( Application application ) {
		// With an empty period list only the Employee, Unit and TotalResult columns are created.
		createTemplate( new Vector<TimePeriod>(), application );
	}






	@Override
	public void createGlobalTemplates() {

	}







}
