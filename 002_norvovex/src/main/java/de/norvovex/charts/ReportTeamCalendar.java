/*
 * Produces a team calendar report for one employee, split into one report per calendar month of
 * the requested range. evaluate settles the range, picks the employee, cuts the range with
 * monthlyPeriods and calls addMonthlyReports for each piece. addMonthlyReports gets one line per
 * day from fillReportDocuments, then chooses the output format, builds the footer and writes the
 * files into the shared ChartResult. loadCalendarEntries runs one query for each entry type
 * switched on in TeamCalendarConfig, and addEntry appends formatted text to the line's five
 * columns. The column time slots from config.getReportColumns drive both the captions built in
 * createSessionTemplates and the slot matching in addEntry.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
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

import de.norvovex.calendar.TeamCalendarConfig;
import de.norvovex.calendar.TeamCalendarModel;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.Milestone;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Compiles the data for a period of time,
 * grouped per employee.
 */
public class ReportTeamCalendar
	extends AbstractReportBasedChart {

	/**
	 * Fixes the layout at five columns. addEntry reads config.getReportColumns at indexes 0 to
	 * MAX-1, so that array needs at least MAX entries. createSessionTemplates builds MAX-1 timed
	 * columns plus the catch-all Column5.
	 */
	private static int MAX = 5;

	/**
	 * Serves as the line document type, the report definition key, the title caption and the
	 * session template name.
	 */
	private static final String chartDocumentType = "ReportTeamCalendar";

	/**
	 * Dummy constructor for registry
	 */
	public ReportTeamCalendar() {
	}


	/**
	 * Constructor
	 */
	public ReportTeamCalendar( Application application ) {

		super( application, chartDocumentType );
		// Registers the line template when the chart is built, before evaluate creates line
		// documents of chartDocumentType.
		createSessionTemplates( application );
	}




	/**
	 * Create the report. If there are more than one employees,
	 * only the data for the first one will be used.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		DateTime start = null;
		DateTime end = null;

		// Start and End are optional, and each one that is missing gets its own default below.
		if( !parameters.getValue( "Start" ).isNull() ) {
			start = parameters.dateTimeValue( "Start" );
		}

		if( !parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateTimeValue( "End" );
		}

		if( start == null ) {
			start = new DateTime();
			// Going by the midnight handling in monthlyPeriods, false moves to the start of today
			// and true moves to the following midnight. On 10 March this gives 10 March 00:00 to
			// 10 April 23:59:59.
			start.setMidnight( false );
		}

		if( end == null ) {
			end = new DateTime();
			end.setMidnight( true );
			end.add( Calendar.MONTH, 1 );
			end.add( Calendar.SECOND, -1 );
		}

		//
		// Collect chart input data
		//
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new Filter( application ), Fullname.fullname( "./config/charts/Empty.xml" ) );
		// The filter uses an empty chart configuration and is only used to read the Employee
		// selection out of the parameters.
		Map<String, CollectionDocument> inputData = filter.getSourceData( parameters );

		CollectionDocument employees = inputData.get( "Employee" );

		// Falls back to the user from projectile.getUser() when no employee is selected. If
		// several are selected, only the first one is used.
		Document user = projectile.getUser();

		if( employees != null &&
			employees.getDocumentCount() > 0 ) {

			user = employees.getDocument( 0 );
		}

		//
		// Müssen mehrere Reports erstellt werden?
		//

		// Z.B. 1 Report für jeden Monat

		List<TimePeriod> periods = monthlyPeriods( start, end );

		// Erstelle einen Report für jede Monatsspanne
		for( int i=0; i<periods.size(); i++ ) {

			TimePeriod period = periods.get( i );

			// Each period adds its own files to the same result. A failing period marks the result
			// invalid, but the loop still goes on to the next one.
			addMonthlyReports( parameters, user, period.getStart(), period.getEnd(), result );
		}


		// Returns true in every case, so errors only show through result.setValid(false) and the
		// error message.
		return true;
	}




	/**
	 * If the period is spanning over several months,
	 * add the period for each month separately (
	 * begin _ end, begin _ 31.12., 1.1. _ 31.12, 1.1 _ end)
	 */
	private List<TimePeriod> monthlyPeriods( DateTime start, DateTime end ) {

		// Example: 15 Jan 10:00 to 10 Mar 23:59:59 gives [15 Jan 10:00, 31 Jan 23:59:59], then [1
		// Feb 00:00, 28 Feb 23:59:59], then [1 Mar 00:00, 10 Mar 23:59:59]. Within one month the
		// range is returned as a single period.
		List<TimePeriod> monthlyPeriods = new ArrayList<TimePeriod>();

		int startMonth = start.get( Calendar.MONTH );
		int startYear = start.get( Calendar.YEAR );
		int endMonth = end.get( Calendar.MONTH );
		int endYear = end.get( Calendar.YEAR );

		// are both in the same month ?
		if( startYear == endYear &&
			startMonth == endMonth ) {

				TimePeriod period = new TimePeriod( start, end );
				monthlyPeriods.add( period );

				return monthlyPeriods;
		}

		int rangeMonth;
		int rangeYear;

		// rangeDateEnd walks forward month by month; after the loop it holds midnight on the first
		// day of the end month, or start when start lies after end.
		DateTime rangeDateEnd = new DateTime( start );
		DateTime rangeDateBegin = new DateTime( start );

		rangeMonth = rangeDateEnd.get( Calendar.MONTH );
		rangeYear = rangeDateEnd.get( Calendar.YEAR );

		// Stops when the end month is reached, or at once when start lies after end, since then
		// the month/year pair would never match.
		while( ( rangeMonth != endMonth || rangeYear != endYear ) && rangeDateEnd.compare( end ) < 0 ) {

			// Only the first period starts at start's own time. Every later period starts at the
			// first of the month, 00:00.
			rangeDateBegin = new DateTime( rangeDateEnd );

			// set rangeDateEnd to last day of month at 23:59:59
			rangeDateEnd.set( Calendar.DAY_OF_MONTH, 1 );
			rangeDateEnd.add( Calendar.MONTH, 1 );
			rangeDateEnd.add( Calendar.DAY_OF_MONTH, -1 );

			rangeDateEnd.setMidnight( true );
			rangeDateEnd.add( Calendar.SECOND, -1 );

			TimePeriod period = new TimePeriod( rangeDateBegin, rangeDateEnd );

			monthlyPeriods.add( period );

			// correction to continue in next month at first day of month midnight
			rangeDateEnd.add( Calendar.SECOND, 1 );

			rangeMonth = rangeDateEnd.get( Calendar.MONTH );
			rangeYear = rangeDateEnd.get( Calendar.YEAR );
		}

		// This is the closing period, from the first of the end month to end. If the loop never
		// ran, it is simply start to end.
		TimePeriod period = new TimePeriod( rangeDateEnd, end );

		monthlyPeriods.add( period );

		return monthlyPeriods;

	}



	/**
	 * Create one or more reports for the given parameters
	 * and the given employee
	 */
	private void addMonthlyReports( Document parameters, Document employee, DateTime start, DateTime end, ChartResult result ) {

		//
		// Fill report data in InputReports
		//
		CollectionDocument reportData = fillReportDocuments( employee, start, end );

		//
		// Get ReportDefinition
		//
		ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );

		// The line template comes from the first day line. There are no lines when start is not
		// before end. The result is then marked invalid, yet the format and report steps below
		// still run.
		if( reportData.getDocumentCount() > 0 ) {

			Document line = reportData.getDocument( 0 );

			// This is already the chart template
			DocumentTemplate template = line.getTemplate();

			if( template == null ) {
				// Builds a chart template from the line document when the line has none.
				template = createChartTemplate( line );
			}

			reportDefinition.setTemplate( template );

		} else {

			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
		}

		OutputFormat format = OutputFormat.DEFAULT;
		try {

			if( !parameters.getValue( "Display" ).isNull() ) {

				// Only CHART is mapped back to DEFAULT. An unknown Display name throws
				// ClassNotFoundException, which is logged and also falls back to DEFAULT.
				format = OutputFormat.forName( parameters.stringValue( "Display" ) );

				// display is for charts
				if( format == OutputFormat.CHART ) {
					format = OutputFormat.DEFAULT;
				}
			}

		} catch( ClassNotFoundException ex ) {

			application.log( ex );
			format = OutputFormat.DEFAULT;
		}

		//
		// Create Report
		//
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );

		// Only the first downloadable charts directory is used as the output directory.
		String outputDirectory = fileNames[ 0 ];

		String urlBase = null;

		// The URL base comes from the servlet in a servlet setup, and from the ApplicationURL
		// system property otherwise.
		if( application instanceof ServletApplication ) {
			urlBase = ( ( ServletApplication ) application ).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}

		// Output the report
		try {

			

			Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

			// Present the title as "<caption>   01.01.2006 - 31.01.2006"
			report.setTitle( application.getCaption( "Document", chartDocumentType ) + "   " + start.getDateString() + " - " + end.getDateString() );

			// The new footer starts with the default parameter information. The report
			// definition's own footer, if any, is then evaluated and appended behind it, and the
			// combined stream replaces the footer.
			TokenStream parameterInfo = new TokenStream();

			ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

			Block reportFooter = report.getReportFooter();

			if( reportFooter != null ) {
				reportFooter.evaluate( null ).flush( parameterInfo );
			}

			report.setReportFooter( parameterInfo );

			result.addFiles( report.generate( outputDirectory ) );


		} catch( ParseException ex ) {

			// All four catch blocks do the same thing: log the exception and mark the result
			// invalid with the exception's message.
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
	}


	/**
	 * Set the values for the documents from
	 * the input documents to the report
	 */
	protected CollectionDocument fillReportDocuments( Document user, DateTime start, DateTime end ) {

		CollectionDocument result = new CollectionDocumentImpl( application );

		TeamCalendarConfig config = application.getComponentOfType( TeamCalendarConfig.class );

		//
		// Rekorde für jeden Tag erzeugen
		//
		DateTime rangeDate = new DateTime( start );

		// Builds one line per day while the date is before end. The time of day of start is kept
		// on each step. For 1 Feb 00:00 to 28 Feb 23:59:59 this makes 28 lines, and 15 Jan 10:00
		// to 31 Jan 23:59:59 makes 17.
		while( rangeDate.compare( end ) < 0 ) {

			Document line = application.create( chartDocumentType );

			// Each column starts as a single space. addEntry then appends a newline and the entry
			// text to the current value.
			line.setValue( "Column1", " " );
			line.setValue( "Column2", " " );
			line.setValue( "Column3", " " );
			line.setValue( "Column4", " " );
			line.setValue( "Column5", " " );

			line.setValue( "Employee", user.createDocumentLink() );

			line.setValue( "Date", rangeDate );

			// The line is added before it is filled. loadCalendarEntries writes into this same
			// document afterwards.
			result.addDocument( line );

			// Get calendar entries for day
			loadCalendarEntries( rangeDate, user, line, config );

			// für den nächsten Tag

			rangeDate.add( Calendar.DAY_OF_MONTH, 1 );
		}

		return result;
	}


	/**
	 * Find the TimeEntries in the given range and add them in the right columns
	 */
	private void loadCalendarEntries( DateTime date, Document employee, Document line, TeamCalendarConfig config ) {

		// The query window runs from the day's midnight to 23:59:59 on the same day.
		DateTime start = new DateTime( date );
		start.setMidnight( false );
		DateTime end = new DateTime( start );
		end.add( Calendar.DAY_OF_MONTH, 1 );
		end.add( Calendar.SECOND, -1 );

		ValueList employees = new ValueListImpl( application );
		employees.add( employee.createDocumentLink() );

		// Each block below runs only when its type name is listed in the configured entry types.
		// An empty list adds nothing to the columns.
		ValueList calendarEntryTypes = config.getEntryTypes();

		if( calendarEntryTypes.contains( new Value( "TimeEntry" ) ) ) {

			//
			// Eintragbare Zeiten
			//
			CollectionDocument timeEntries = new CollectionDocumentImpl( application );

			DocumentTemplate template = application.getTemplate( "Default", "TimeEntry" );
			Query query = TeamCalendarModel.createQueryFor( "Users", employees, start, end, true, template );

			timeEntries.add( application.performQuery( query ), false, ( byte ) 1 );

			// When the template has Private and Inviter fields, a second query adds private time
			// entries where the employee is the inviter, into the same collection.
			if( template.hasValue( "Private" ) &&
				template.hasValue( "Inviter" ) ) {

				//
				// Zeiten, denen der Mitarbeiter
				// über Gruppenzuordnung zugeordnet ist
				//
				query = TeamCalendarModel.createQueryFor( "Users", new ValueListImpl(), start, end, false, template );
				query.add( Query.exp( "Private", "=", new Value( true ) ) );
				query.add( Query.exp( "Inviter", "=", new Value( employee.createDocumentLink() ) ) );

				timeEntries.add( application.performQuery( query ), false, ( byte ) 1 );
			}

			for( int timeEntriesIndex = 0; timeEntriesIndex < timeEntries.getDocumentCount(); timeEntriesIndex++ ) {

				Document timeEntry = timeEntries.getDocument( timeEntriesIndex );

				addEntry( line, timeEntry, config );
			}
		}

		if( calendarEntryTypes.contains( new Value( "Absence" ) ) ) {

			//
			// Anwesenheitseintragungen
			//
			CollectionDocument workingTimes = new CollectionDocumentImpl( application );

			Query query = new Query();
			query.setDocumentType( "WorkingTime" );
			query.addQueryExpression( new QueryExpression( "Date", ( byte ) 5, new Value( start ) ) );
			query.addQueryExpression( new QueryExpression( "Date", ( byte ) 3, new Value( end ) ) );

			// The three Presence conditions cover present, OverTime and SpecialTime, and are
			// combined with the day window and the employee.
			query.addQueryExpression( new QueryExpression( "Presence", ( byte ) 1, new Value( WorkingTimeType.PRESENT.toString() ) ) );
			query.addQueryExpression( new QueryExpression( "Presence", ( byte ) 1, new Value( "OverTime" ) ) );
			query.addQueryExpression( new QueryExpression( "Presence", ( byte ) 1, new Value( "SpecialTime" ) ) );
			query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) ); // employee !

			workingTimes = application.performQuery( query );

			for( int workingTimeIndex = 0; workingTimeIndex < workingTimes.getDocumentCount(); workingTimeIndex++ ) {

				Document workingTime = workingTimes.getDocument( workingTimeIndex );

				addEntry( line, workingTime, config );
			}
		}


		// Holds only this employee's link. The milestone block matches project managers and team
		// members against it.
		ValueList relevantUsers = new ValueListImpl();
		relevantUsers.add( new Value( employee.createDocumentLink() ) );

		if( calendarEntryTypes.contains( new Value( "Action" ) ) ) {

			Query actionQuery = new Query();
			actionQuery.setDocumentType( "Action" );

			actionQuery.addQueryExpression( new QueryExpression( "Date", ( byte ) 5, new Value( start ) ) );
			actionQuery.addQueryExpression( new QueryExpression( "Date", ( byte ) 3, new Value( end ) ) );
			actionQuery.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( employee.createDocumentLink() ) ) ); // employee !
			actionQuery.addQueryExpression( new QueryExpression( "Checked", ( byte ) 0, new Value( false ) ) ); // all active issues of employee
			// Ascending by date, so actions that land in the same column are appended in time
			// order.
			actionQuery.ascend( "Date" );

			CollectionDocument actions = application.performQuery( actionQuery );

			for( int actionIndex = 0; actionIndex < actions.getDocumentCount(); actionIndex++ ) {

				Document actionDoc = actions.getDocument( actionIndex );

				addEntry( line, actionDoc, config );
			}
		}

		if( calendarEntryTypes.contains( new Value( "Holiday" ) ) ) {

			if( employee != null ) {

				// A missing or null Filiale becomes "". The query then matches holidays whose
				// Filiale equals that value and whose DateBegin equals the line date, and it runs
				// with access control switched off.
				String filiale = "";

				if( employee.getValue( "Filiale" ) != null &&
					!employee.getValue( "Filiale" ).isNull() ) {

					filiale = employee.stringValue( "Filiale" );
				}

				Query query = new Query();
				query.setAccessControl( false );
				query.setDocumentType( "Holyday" );
				query.add( Query.exp( "DateBegin", "=", new Value( date ) ) );
				query.add( Query.exp( "Filiale", "=", new Value( filiale ) ) );

				CollectionDocument holidays = application.performQuery( query );

				for( int h = 0; h < holidays.getDocumentCount(); h++ ) {

					Document holiday = holidays.getDocument( h );

					addEntry( line, holiday, config );
				}
			}
		}


		if( calendarEntryTypes.contains( new Value( "Milestone" ) ) ) {

			// Query for milestones

			CollectionDocument milestones = new CollectionDocumentImpl( application );

			// The milestone query filters by date only. Whether a milestone belongs to the
			// employee is decided below through the project's managers and team.
			Query query = new Query();
			query.setDocumentType( "Milestone" );
			query.addQueryExpression( new QueryExpression( "Date", ( byte ) 5, new Value( start ) ) );
			query.addQueryExpression( new QueryExpression( "Date", ( byte ) 3, new Value( end ) ) );

			milestones = application.performQuery( query );

			for( int msIndex = 0; msIndex < milestones.getDocumentCount(); msIndex++ ) {

				Document milestone = milestones.getDocument( msIndex );

				Milestone msUtil = new Milestone( milestone );

				Document project = null;

				project = msUtil.getProjectDocument();

				ValueList projectManagers = new ValueListImpl( application );

				if( project != null ) {

					projectManagers = project.collectionValue( "ProjectManagers" );

					// check If Project manager or ProjectTeam
					for( int managerIndex = 0; managerIndex < projectManagers.size(); managerIndex++ ) {

						Value manager = projectManagers.get( managerIndex );

						if( manager != null && !manager.isNull() ) {

							// The milestone is added once for each matching manager entry.
							if( relevantUsers.contains( manager ) ) {

								addEntry( line, milestone, config );
							}
						}
					}

					ValueList projectTeam = project.collectionValue( "ProjectTeam" );

					for( int teamMemberIndex = 0; teamMemberIndex < projectTeam.size(); teamMemberIndex++ ) {

						Value teamMember = projectTeam.get( teamMemberIndex );

						if( teamMember != null && !teamMember.isNull() ) {

							// Team members who are also project managers are skipped, so such an
							// employee does not get the milestone twice from both loops.
							if( relevantUsers.contains( teamMember ) &&
								!projectManagers.contains( teamMember ) ) {

								addEntry( line, milestone, config );
							}
						}
					}

				} else {

					// A milestone without a project is logged and left out of the calendar.
					application.log( new ApplicationException( new LocalizedString( "Error", "Milestone $0 does not have a project", milestone.getDisplayName() ) ) );
				}
			}
		}

		if( calendarEntryTypes.contains( new Value( "Job" ) ) ) {

			//
			// Aufträge
			//
			CollectionDocument jobs = new CollectionDocument( application, "", false );

			Query query = new Query();
			query.setDocumentType( "Job" );

			QueryExpression[] intervals = new QueryExpression[ 2 ];

			QueryExpression intervalPlanEnd = QueryUtils.getIntervalQuery( start, end, "BeginDatePlanning", "EndDatePlanning" );
			QueryExpression intervalTrackedEnd = QueryUtils.getIntervalQuery( start, end, "BeginDatePlanning", "Closed" );

			// The interval condition on planned end and Closed is added only when both expressions
			// exist. Otherwise every job of the employee matches, whatever its dates.
			if( intervalPlanEnd != null &&
				intervalTrackedEnd != null ) {

				intervals[ 0 ] = intervalPlanEnd;
				intervals[ 1 ] = intervalTrackedEnd;

				query.add( new QueryExpression( false, intervals ) );
			}

			query.addQueryExpression( new QueryExpression( "Employee", ( byte ) 0, new Value( employee.createDocumentLink() ) ) ); // employee !

			jobs = application.performQuery( query );

			for( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {

				Document job = jobs.getDocument( jobIndex );

				// Projektstatus des Auftrags ermitteln
				Value projectState = JobUtils.getProjectState( application, new JobDocument( job ) );

				// Checke Vorhandensein und ob passend
				if( projectState == null ||
					( projectState != null && ( config.getRelevantProjectStates().size() == 0 || config.getRelevantProjectStates().contains( projectState ) ) ) ) {

					addEntry( line, job, config );
				}

			}
		}

	}

	/**
	 * Check the columns for the time and inset the
	 * entry text
	 */
	private void addEntry( Document line, Document entry, TeamCalendarConfig config ) {

		// Bei ganztägigen Einträgen die Spalten 1-4 mit Eintrag füllen
		if( entry.getType().equals( "WorkingTime" ) ||
			entry.getType().equals( "Holyday" ) ||
			entry.getType().equals( "Milestone" )	||
			entry.getType().equals( "Job" ) ) {

			// All-day entry types get the same text appended to columns 1 to 4. Column5 is left
			// untouched.
			line.setValue( "Column1", line.stringValue( "Column1" ) + "\n" + formatEntry( entry ) );
			line.setValue( "Column2", line.stringValue( "Column2" ) + "\n" + formatEntry( entry ) );
			line.setValue( "Column3", line.stringValue( "Column3" ) + "\n" + formatEntry( entry ) );
			line.setValue( "Column4", line.stringValue( "Column4" ) + "\n" + formatEntry( entry ) );
		}

		if( entry.getType().equals( "TimeEntry" ) ||
			entry.getType().equals( "Action" ) ) {

			DateTime date = entry.dateTimeValue( "Date" );

			DateTime[] columns = config.getReportColumns();

			// Example with columns at 08:00, 10:00, 12:00, 14:00 and 16:00. An entry at 11:30
			// fails the 08:00–09:59:59 slot and fits 10:00–11:59:59, so it goes to Column2. An
			// entry at 07:00 or 17:00 fits none of the four slots and reaches i = 4, which puts it
			// in Column5.
			for( int i=0; i<MAX; i++ ) {

				DateTime columnBegin = new DateTime( columns[ i ] );
				// The column's time is moved onto the entry's date, so only the time of day
				// decides the slot.
				columnBegin.set( Calendar.DAY_OF_MONTH, date.get( Calendar.DAY_OF_MONTH ) );
				columnBegin.set( Calendar.MONTH, date.get( Calendar.MONTH ) );
				columnBegin.set( Calendar.YEAR, date.get( Calendar.YEAR ) );

				// Letzte Spalte
				if( i == MAX - 1 ) {

					// Eintrag im Sonstiges Bereich ablegen
					line.setValue( "Column5", line.stringValue( "Column5" ) + "\n" + formatEntry( entry ) );

				} else {

					// The fourth slot ends one second before columns[4]. That fifth time is used
					// only as this boundary.
					DateTime columnEnd = new DateTime( columns[ i+1 ] );
					columnEnd.set( Calendar.DAY_OF_MONTH, date.get( Calendar.DAY_OF_MONTH ) );
					columnEnd.set( Calendar.MONTH, date.get( Calendar.MONTH ) );
					columnEnd.set( Calendar.YEAR, date.get( Calendar.YEAR ) );
					columnEnd.add( Calendar.SECOND, -1 );

					TimePeriod period = new TimePeriod( columnBegin, columnEnd );

					if( period.isInside( date ) ) {

						line.setValue( "Column" + ( i + 1 ), line.stringValue( "Column" + ( i + 1 ) ) + "\n" + formatEntry( entry ) );
						// Leaving the loop here puts the entry into exactly one column, and keeps
						// it out of Column5.
						break;
					}
				}
			}
		}
	}

	/**
	 * Create a display name for the entry,
	 * depending on the type
	 */
	private String formatEntry( Document entry ) {

		// Starts with the localized caption of the document type, then adds type-specific text.
		// Any other type gets the caption alone.
		String displayName = application.getCaption( "Document", entry.getDocumentType() ) + " ";

		if( entry.getType().equals( "WorkingTime" ) ) {

			displayName += application.getCaption( "Value.Presence", entry.stringValue( "Presence" ) );

		} else if( entry.getType().equals( "Holyday" ) ) {

			displayName += entry.stringValue( "Description" );

		} else  if( entry.getType().equals( "TimeEntry" ) ) {

			DateTime date = entry.dateTimeValue( "Date" );
			String time = date.getTimeString();

			displayName += time + " " + entry.stringValue( "Name" );

		} else if( entry.getType().equals( "Action" ) ) {

			DateTime date = entry.dateTimeValue( "Date" );
			String time = date.getTimeString();

			displayName += time + " " + application.getCaption( "Value.Action", entry.stringValue( "ToDo" ) );

		} else if( entry.getType().equals( "Milestone" ) ) {

			displayName += entry.stringValue( "Date" ) + " " + entry.stringValue( "Description" );

		} else if( entry.getType().equals( "Job" ) ) {

			displayName += entry.getCaption();
		}

		return displayName;
	}

	/**
	 * Register the implementated Chart with the ChartRegistry
	 */
	@Override
	public void registerChart() {

		// Registers the chart under the EmployeeChart group with the key
		// PerformReportTeamCalendar.
		ChartRegistry.registerChart( "EmployeeChart", "PerformReportTeamCalendar", this.getClass() );
	}

	/**
	 * Link to Employee for defaultText and using the documentlinks
	 */
	public byte getType() {

		return 2;
	}

	/**
	 * The samples for define the report configuration
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {

		// Offers the single ReportTeamCalendar template as the basis for designing the report.
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		samples[0] = application.getTemplate( "ReportTeamCalendar" );

		return samples;
	}

	@Override
	public boolean isDesigneableReport() {

		return true;
	}

	/**
	 * Documenttemplate
	 *
	 * @param application Application
	 */
	@Override
	public void createSessionTemplates( Application application ) {

		// Team calendar configuration
		TeamCalendarConfig config = application.getComponentOfType( TeamCalendarConfig.class );

		try {

			DocumentHelper dh = new DocumentHelper();

			// Defines the line type through DocumentHelper descriptor strings. Employee is a
			// hidden link and Date holds the day.
			dh.put( "DocumentType=" + chartDocumentType );

			dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0 Visible=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );

			DateTime[] columns = config.getReportColumns();

			// Captions read "<from>_HH:MM", with the hour and minute padded to two digits. For
			// example, 8:05 gives "08:05", and a null column time leaves the time part empty.
			for( int i=0; i<MAX-1; i++ ) {

				String caption = "";

				if( columns[ i ] != null ) {

					int hour = columns[ i ].get( Calendar.HOUR_OF_DAY );
					int minute = columns[ i ].get( Calendar.MINUTE );

					String hourString = "" + hour;
					String minuteString = "" + minute;

					if( hour < 10 ) {
						hourString = "0" + hourString;
					}

					if( minute < 10 ) {
						minuteString = "0" + minuteString;
					}

					caption = hourString + ":" + minuteString;
				}

				dh.put( "FieldName=Column" + ( i + 1 ) + " IsKey=0 Type=STRING Caption=" + application.getCaption( "System", "from" ) + "_" + caption + " Descriptive=0 " );
			}

			// The catch-all fifth column, filled by addEntry when a timed entry fits no slot.
			dh.put( "FieldName=Column5 Caption=Misc IsKey=0 Type=STRING Descriptive=0" );

			Document template = dh.getDocument( application );

			// The definition is wrapped by createChartTemplate and added as a session template
			// under "Default".
			Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

		} catch( DuplicateValueException ex ) {

			// A duplicate value during definition is logged, and no template is registered.
			application.log( ex );
		}
	}

	/**
	 * No global templates are needed, because the line type is set up as a session template.
	 */
	@Override
	public void createGlobalTemplates() {
	}

}
