/*
 * Builds an earnings forecast report over a date range. evaluate reads Start, End and Period from
 * the request parameters, picks the top-level projects, splits the range into period intervals and
 * names each one with getPeriodStatement. createTemplate registers a session template with one
 * money column per period name. fillReportDocuments then fills four rows against that layout: a
 * blank row, summed external earnings, another blank row and summed effort in person days. Period
 * columns are addressed by position, so the template and the rows must use the same interval
 * order, and the generated files or the error end up in the ChartResult.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public class Report_EarningsForecast extends AbstractReportBasedChart {
	

	
	private final static String chartDocumentType = "EarningsForecast";

	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it null, so
	 * evaluate, fillReportDocuments and createReportSamples need an instance built with an
	 * application.
	 */
	private Application application;
	
	/*
	----------------------------------------------------------------------------
	--- CONSTRUCTOR
	----------------------------------------------------------------------------
	*/

	/**
	 * Is Component
	 */
	public Report_EarningsForecast () {
		
	}
	
	
	
	public Report_EarningsForecast ( Application application ) {
		super ( application, "Report_EarningsForecast" );
		this.application = application;
	}

	
	
	/*
	----------------------------------------------------------------------------
	--- METHODS
	----------------------------------------------------------------------------
	*/


	/**
	 * Evaluates the chart and adds the generated report files to the result.
	 *
	 * @param parameters request parameters
	 * @param result chart result receiving the files or the error message
	 * @return true if report data was found
	 */
	public boolean evaluate ( Document parameters, ChartResult result ) {

		Projectile projectile = application.getComponentOfType ( Projectile.class );
		ComputationCache recalculateCache = ComputationCache.getInstance ( application );
		// source data

		ChartInputDataFilter filter = new ChartInputDataFilter ( 
			application, 
			new ProjectStructureChartFilter ( application ), 
			application.fullname ( "./config/charts/ProjectChart.xml" ) );

		// The filter returns the selected source documents keyed by document type; only the
		// "Project" entry is used here.
		Map<String,CollectionDocument> data = filter.getSourceData ( parameters );

		DateTime begin = parameters.dateValue ( "Start" );
		DateTime end = parameters.dateValue ( "End" );
		String period = parameters.stringValue ( "Period" );
		// Without a Period parameter the columns are monthly; getPeriodStatement has its own
		// default of "Weekly" for a null period, which is not reached from here.
		if ( period == null ) period = "Monthly";
	
		CollectionDocument projects = data.get ( "Project" );

		// With no project selection, every project whose ParentProject is empty is taken, which
		// means all top-level projects in the datastore.
		if ( projects == null ) {
			
			// select top projects: parent project is empty
			Query query = new Query();
			query.setDocumentType ( "Project" );
			query.add ( Query.exp ( "ParentProject", "=", new Value ( "" ) ) );
			projects = application.performQuery ( query );
		} else {
			// A filtered selection may contain subprojects, so it is reduced to its top projects;
			// their jobs are later collected recursively, so subprojects are not counted twice.
			projects = projectile.getTopProjects ( projects );

		}
		
		
	
		// The constant and factor together define the interval length passed to
		// createPeriodIntervals, for example a monthly unit repeated once per column.
		int periodConstant = CapacityChart.periodString2Constant ( period );
		int periodFactor = CapacityChart.periodString2Factor ( period );
		   
			
		// The order of these intervals fixes the column order in both the template and the value
		// rows.
		Vector periodIntervals = ProjectileImpl.createPeriodIntervals ( begin, end, periodConstant, periodFactor );
		Vector<String> periodIntervalNames = new Vector<>();
	   
		for  ( int i=0; i < periodIntervals.size(); i++ ) {
			String columnName = "";
			TimePeriod interval  = (TimePeriod) periodIntervals.elementAt (i);
			DateTime periodBegin = interval.getStart();
			DateTime periodEnd = interval.getEnd();
			
			// Complete periods get short names such as a week number or month name; partial
			// periods at the range edges get an explicit date span.
			columnName = getPeriodStatement( period, periodBegin, periodEnd, application );
		
			// column names in time
			periodIntervalNames.addElement ( columnName );
		}
		      
		   
		    // create template with time columns
		createTemplate ( periodIntervalNames, application );
		 
		// now generate charts
		CollectionDocument reportData = fillReportDocuments ( projects, periodIntervals, recalculateCache );
	
		
		BasicReportDefinition reportDefinition = new BasicReportDefinition ( "EarningsForecast", application );

		reportDefinition.setDocumentType ( "EarningsForecast" );
		reportDefinition.setPageCounter ( false );
		reportDefinition.setLinesPerPage ( 0 );
		reportDefinition.setShowTotals ( ShowSums.NONE );
		reportDefinition.setInternational ( true );
		
		if ( reportData.getDocumentCount() > 0 ) {
			
			Document doc = reportData.getDocument ( 0 );
			// The fields come from the first report row, which follows the template built by
			// createTemplate.
			for ( int i=0; i<doc.size(); i++ ) {
				
				String fieldName = doc.getName ( i );
				// Field 0 is the Month key field, so it is skipped; the Period label column and
				// each period column become report columns.
				if ( i>0 )
				reportDefinition.add ( fieldName, true, (byte) 0, false, null, fieldName, -1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );
			}
		}
		
		
		if  ( reportData.getDocumentCount() > 0 ) {
			
			Document line = reportData.getDocument ( 0 );
			DocumentTemplate template = line.getTemplate();
			
			// A row created without a template gets one derived from the row itself, so
			// setTemplate always receives a template.
			if ( template == null ) {
				template = createChartTemplate ( line );
			}
			
			reportDefinition.setTemplate ( template );
			
			
			OutputFormat format = OutputFormat.DEFAULT;
	
			try {
	
				// A chart display format cannot render this tabular report, so CHART falls back to
				// the default output format.
				if ( !parameters.getValue ( "Display" ).isNull() ) {
					
					format = OutputFormat.forName ( parameters.stringValue ( "Display" ) );
					
					if ( format == OutputFormat.CHART ) format = OutputFormat.DEFAULT;
					
				}
			} catch ( ClassNotFoundException ex ) {
				application.log ( ex );
				format = OutputFormat.DEFAULT; 
			}
	
			
			// Element 0 is the local directory the files are written to, element 1 the download
			// location the report links refer to.
			String[] fileNames = application.getDownloadableDirectories ( "./charts", "$charts", true );			
			String outputDirectory = fileNames[0];
			String downloadDirectory = fileNames[1];
	
			try {
				
				Report report = Report.createReport ( reportDefinition, reportData, format, downloadDirectory, parameters );
	
				// The footer is rebuilt so that the default parameter information comes first and
				// any footer defined by the report follows it.
				TokenStream parameterInfo = new TokenStream();
				
				ChartUtils.createDefaultParameterInfo(this).format ( application, parameterInfo );
	
				// append TokenStream
				Block reportFooter = report.getReportFooter();
				if ( reportFooter != null ) {
					// The existing footer block is evaluated and its tokens are appended to
					// parameterInfo before it replaces the footer.
					reportFooter.evaluate(null).flush ( parameterInfo );
				}
				
				
				report.setReportFooter ( parameterInfo );
				result.addFiles ( report.generate ( outputDirectory ) );
	
	
			} catch ( ParseException ex ) {
				
				// Each failure is logged and stored on the result, yet the method still returns
				// true below because report data existed.
				application.log ( ex );
				result.setValid ( false );
				result.setErrorMessage ( new LocalizedString ( null, ex.getMessage() )  );
			} catch ( ApplicationException ex ) {
				application.log ( ex );
				result.setValid ( false );
				result.setErrorMessage ( new LocalizedString ( null, ex.getMessage() )  );
			} catch ( IOException ex ) {
				application.log ( ex );
				result.setValid ( false );
				result.setErrorMessage ( new LocalizedString ( null, ex.getMessage() )  );
			} catch ( BaseException ex ) {
				application.log ( ex );
				result.setValid ( false );
				result.setErrorMessage ( new LocalizedString ( null, ex.getMessage() )  );
			}
			
			// true means report data was found, not that generation succeeded; callers must check
			// the result's validity.
			return true;
		}
		
		result.setValid ( false );
		result.setErrorMessage ( new LocalizedString ( "System", "No data found" ) );
		
		return false;		
		
	}





	// creates the session template "EarningsForecast" with one column per period
		public void createTemplate ( Vector periodIntervalNames, Application application ) { 

			try {
				
				// period columns
				DocumentHelper  dh = new DocumentHelper();
				// Column 0 is the Month key, column 1 the localized Period label, and each later
				// column holds one period in interval order.
				dh.put ( "DocumentType=EarningsForecast" );
				dh.put ( "FieldName=Month Type=STRING IsKey=1 FieldValue=Month" );	
				dh.put ( "FieldName="+ application.getCaption ( "Document", "Period" ) + " Type=STRING IsKey=0 FieldValue=Periode" );	
				
				for ( int i=0; i< periodIntervalNames.size(); i++ ) {
					String fieldName  = (String) periodIntervalNames.elementAt ( i );
					
					// Every period column is a money float, so the earnings and effort sums are
					// both stored as FLOAT values.
					dh.put ( "FieldName="+ fieldName + " IsKey=0 Type=FLOAT Size=0 Descriptive=0 SubType=MONEY" );
							
				}
				
				Document template = dh.getDocument ( application );
				// The template is registered per session under "Default"; if DocumentHelper raises
				// DuplicateValueException it is only logged and no template is added.
				Templates.addSessionTemplate ( application, "Default", createChartTemplate ( template ) );
				
			} catch ( DuplicateValueException ex ) {
				application.log ( ex );
			}
		}	
	
		
		
		/**
		 * Sums, per period, the estimated effort and external earnings of the jobs of all given
		 * projects and returns four rows in a fixed order: blank, earnings, blank, effort. Each
		 * value lands in column k + 2 for period k, matching createTemplate, so three monthly
		 * intervals fill columns 2, 3 and 4.
		 */
		protected CollectionDocument fillReportDocuments ( CollectionDocument projects, 
				Vector periodIntervals, 
				ComputationCache recalculateCache ) {
			
			/*
			* For the jobs of all top projects calculate the planned working time
			* and the earnings per period and show the sums in tabular form.
			*/
			
			CollectionDocument result = new CollectionDocumentImpl ( application, false );

			// The currency print constant is appended to the earnings row label, so all earnings
			// are shown in the default currency.
			String  currency = projectile.getDefaultCurrency().getPrintConstant();
			


			// create an blank  row
				Document firstBlankRow = application.create ( "EarningsForecast" );
				// Column 1 is the Period label column; a single space gives a visually empty
				// spacer row.
				firstBlankRow.setValue ( 1, " " );
				result.addDocument ( firstBlankRow );
				
				// add value row
				Document earningsRow = application.create ( "EarningsForecast" );
				
				
				earningsRow.setValue ( 1, application.getCaption ( "Chart","Earnings in" ) + " " + currency );
		
			
			// One slot per interval; Java zero-initializes the arrays, so periods without any job
			// stay 0.
			int maxColumn = periodIntervals.size();	
			
		
			double[] earningsSum = new double[maxColumn];
			for ( int i=0; i < maxColumn; i++ ) {
				earningsSum[i] = 0;
			}
			
			double[] timeSum = new double[maxColumn];
			for ( int i=0; i < maxColumn; i++ ) {
				timeSum[i] = 0;
			}
			
			for ( int i=0; i<projects.getDocumentCount(); i++ ) {
				
				// loop thros all projects at highest structure level
				Document project = projects.getDocument ( i );

				Project projectUtil = new Project ( project );
				// The two flags request a recursive search over subprojects and only top-level
				// jobs, as noted beside the call.
				CollectionDocument jobs = projectUtil.getJobs ( true, false ); // search recursively, only top level jobs
								
				for ( int j=0; j < jobs.getDocumentCount(); j++ ) {
					
					Document job = jobs.getDocument ( j );
					Job jobUtil = new Job ( job );
				
					// get employee of job assignment
					Document employee = jobUtil.getEmployee ();
					
					// Fresh per-job arrays hold one value per period before being added to the
					// running sums.
					double[] jobEstimatedTime = new double[periodIntervals.size()];	
					double[] jobEarnings = new double[periodIntervals.size()];
					
					for  ( int k=0; k<periodIntervals.size(); k++ ) {
						
						TimePeriod period  = (TimePeriod) periodIntervals.elementAt ( k );
						
						// calculate work amount and earnings depending on employee, employee real working time,  job leaf, job category,
						// job customer, job priority
						String filiale = employee.stringValue ( "Filiale" );
						// The calendar depends on the employee's Filiale value, so working hours
						// and working days follow that employee's calendar.
						Calendar calendar = application.getComponentOfType ( Projectile.class ).getCalendar ( filiale );
						double dailyWorkTime = calendar.getWorkingHoursDay();
						// A missing or zero daily working time falls back to 8 hours, so the later
						// conversion to days never divides by zero or a negative value.
						if ( dailyWorkTime <= 0.0 ) {
							dailyWorkTime = 8.0;
						}
						DateTime start = job.dateTimeValue ( "BeginDatePlanning" );
						DateTime end = new DateTime ( job.dateTimeValue ( "EndDatePlanning" ) );
						// Advancing the end by one day makes the planning window include its last
						// day when working days are counted. For example, a job planned from the
						// 3rd to the 5th is counted up to the 6th.
						end.add ( java.util.Calendar.DAY_OF_YEAR, 1 ); // go to day after the end day to include end day in iteration
						// maxTime is the employee's working hours across the whole planning
						// window: working days in the window times the calendar's hours per day.
						double maxTime = calendar.getWorkingDays ( projectile, employee, start, end ) * calendar.getWorkingHoursDay();

					

						try {
							
							
							// The estimate is limited to the current interval; the two false flags
							// and the two nulls are passed through unchanged to Job.
							jobEstimatedTime[k] = jobUtil.getEstimatedWorkingTime ( period.getStart(), period.getEnd(), false, false, maxTime, calendar, employee, null, null );
							// The external price is computed for the current period only. Only the
							// first element of the returned array is used.
							double externalPrice = ExternalJobPricing.getEstimatedExternalCost ( job, projectile.getSettings(), period.getStart(), period.getEnd(), recalculateCache, false )[0];				
							jobEarnings[k] = externalPrice;

							
							// Converts the estimate to person days; for example 24 hours with an
							// 8-hour day gives 3.0, which matches the "Effort in Pd" label.
							jobEstimatedTime[k]/= dailyWorkTime;
							
						} catch ( DatastoreException ex ) {
							// A datastore failure is logged and the loop moves on to the next
							// period; earnings for that period stay 0.
							application.log ( ex );
						}
					}
					
					
					// sum up the rows for all the jobs
					
					for ( int k=0; k<periodIntervals.size(); k++ ) {
						// Period k of every job is added into slot k, so the sums span all jobs of
						// all top projects.
						timeSum[k]  += jobEstimatedTime[k] ;
						earningsSum[k]  += jobEarnings[k] ;			
						
					}
						
					
				}
				
				
				
			}
			
			for ( int k=0; k<periodIntervals.size(); k++ ) {
			
				// Offset 2 skips the Month key and the Period label columns.
				earningsRow.setValue ( k + 2, new Value ( earningsSum[k] ) );
			}
	
			result.addDocument ( earningsRow );
			
			// create an blank  row
			Document secondBlankRow = application.create ( "EarningsForecast" );
			// Spacer row separating the earnings row from the effort row.
			secondBlankRow.setValue ( 1, " " );
			result.addDocument ( secondBlankRow );
						
			// add row for time sums
			Document effortRow = application.create ( "EarningsForecast" );
			
			effortRow.setValue ( 1, application.getCaption ( "Chart","Effort in Pd" ) );
			for ( int i=0; i<periodIntervals.size(); i++ ) {
				// Same column offset as the earnings row, so both rows line up under the same
				// period headers.
				effortRow.setValue ( i + 2, new Value ( timeSum[i] ) );
			}
			
			result.addDocument ( effortRow );		
			
			
			return result;
			
		}
			
	
		// register the chart in ChartRegistry
		@Override
		public void registerChart () {
			// Registers this class under the "SalesChart" group with its chart name.
			ChartRegistry.registerChart ( "SalesChart", "Report_EarningsForecast", getClass() );

		}

		public byte getType () {
			return 2;
		}


		


		/**
		 * Converts intervals into human readable period statements.
		 *
		 * @param period	period constant
		 * @param begin start of the interval
		 * @param end end of the interval
		 * @param application application
		 * @return period statement
		 */
		public static String getPeriodStatement ( String period, DateTime begin, DateTime end, Application application ) {

		

			String periodStatement = "";

			if ( period == null ) period = "Weekly";

			// A complete period covers a whole calendar unit; otherwise the interval was clipped
			// by the requested range and gets a date span.
			boolean periodComplete = CapacityChart.periodIsComplete ( period, begin, end );

			if ( periodComplete ) {

				// build string like KW8 etc

				if ( period.equals ( "Weekly" ) ) {

					// Week numbers come from java.util.Calendar and can repeat across years, so a
					// weekly range longer than a year yields duplicate names.
					int weekNumber = begin.get ( java.util.Calendar.WEEK_OF_YEAR );
					periodStatement = "KW" + weekNumber;

				} else if ( period.equals ( "Yearly" ) ) {

					int yearNumber = begin.get ( java.util.Calendar.YEAR );
					periodStatement = "Jahr " + yearNumber;

				} else if ( period.equals ( "Quartal" ) ) {

					int yearNumber = begin.get ( java.util.Calendar.YEAR );
					int monthNumber = begin.get ( java.util.Calendar.MONTH ) + 1;

					int quartalNumber = 1;

					// Months 1 to 3 keep quarter 1; for example August is month 8, which falls in
					// the second condition and gives "Q3/" plus the year.
					if ( monthNumber > 3 && monthNumber < 7 )
						quartalNumber = 2;
					else if ( monthNumber > 6 && monthNumber < 10 )
						quartalNumber = 3;
					else if ( monthNumber > 9 )
						quartalNumber = 4;

					periodStatement = "Q" + quartalNumber + "/" + yearNumber;
				
				} else {

					int yearNumber = begin.get ( java.util.Calendar.YEAR );
					int monthNumber = begin.get ( java.util.Calendar.MONTH ) + 1;

					String monthName = "";
					// Monthly, and any period name not handled above, uses the localized month
					// name followed by the year.
					switch ( monthNumber ) {
					case 1: monthName = application.getCaption ( "Value.MonthName", "January" );
						break;
					case 2: monthName = application.getCaption ( "Value.MonthName", "February" );
						break;
					case 3: monthName = application.getCaption ( "Value.MonthName", "March" );
						break;
					case 4: monthName = application.getCaption ( "Value.MonthName", "April" );
						break;
					case 5: monthName = application.getCaption ( "Value.MonthName", "May" );
						break;
					case 6: monthName = application.getCaption ( "Value.MonthName", "June" );
						break;
					case 7: monthName = application.getCaption ( "Value.MonthName", "July" );
						break;
					case 8: monthName = application.getCaption ( "Value.MonthName", "August" );
						break;
					case 9: monthName = application.getCaption ( "Value.MonthName", "September" );
						break;
					case 10: monthName = application.getCaption ( "Value.MonthName", "October" );
						break;
					case 11: monthName = application.getCaption ( "Value.MonthName", "November" );
						break;
					case 12: monthName = application.getCaption ( "Value.MonthName", "December" );
						break;
					}

					

					periodStatement = monthName + "-" + yearNumber;
				}

			} else {

				// build literal statement like
				// 1.1.2005 - 15.4.2005

				int yearBegin = begin.get ( java.util.Calendar.YEAR );
				int monthBegin = begin.get ( java.util.Calendar.MONTH ) + 1;
				int dayBegin = begin.get ( java.util.Calendar.DATE );
				
				

				int yearEnd = end.get ( java.util.Calendar.YEAR );
				int monthEnd = end.get ( java.util.Calendar.MONTH ) + 1;
				int dayEnd = end.get ( java.util.Calendar.DATE );

				
				// Day and month are written without zero padding in day.month.year order, with the
				// end date after a dash.
				periodStatement = "" + dayBegin + "." + monthBegin + "." + yearBegin;
				periodStatement = periodStatement + " - " + dayEnd + "." + monthEnd + "." + yearEnd;
				
				
			}
			
			
			
			return periodStatement;

		}




		@Override
		public DocumentTemplate[] createReportSamples() {

			// The sample is the application's current "EarningsForecast" template, so its columns
			// depend on which createTemplate call ran last.
			DocumentTemplate samples0 = application.getTemplate( "EarningsForecast" );
			return new DocumentTemplate[]{ samples0 };
		}

	
	

		/**
		 * Set session specific templates!
		 *
		 * @param application application in session scope
		 */
		@Override
		public void createSessionTemplates ( Application application ) {

			// An empty interval list produces a template with only the Month key and Period label
			// columns; evaluate later replaces it with the period columns.
			createTemplate ( new Vector(), application );
		}


		/**
		 * Set global templates!
		 */
		@Override
		public void createGlobalTemplates () {

		}

		@Override
		public boolean isDesigneableReport () {
			
			// The report layout is built in code from the period intervals, so it is not offered
			// for designing.
			return false;
		}
	 
	

}
