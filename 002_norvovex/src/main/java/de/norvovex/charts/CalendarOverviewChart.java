/*
 * Builds a per-employee calendar overview for a date range and renders it as one timeline image.
 * evaluate resolves the employees, and addToSheet loads each employee's working times, tracked
 * time bits and holidays into a worksheet named after the employee, with one pair of columns per
 * day: a caption at column 2*day and hours at column 2*day+1. format then calls createImage, which
 * reads those worksheets back in sorted order and draws a name column, an optional cost-center
 * column, a time scale, one timeline per worksheet and a color legend. The worksheets, parameters,
 * sheetEmployeeMap and the format cache filled by getColor are all shared state, so evaluate must
 * run before format or createImage.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Fills one worksheet per employee and draws them as rows of a timeline image; as an
 * ImageOnlyChart, its output is the generated image plus a title and parameter info.
 */
public class CalendarOverviewChart extends AbstractProjectileChart implements ImageOnlyChart {

	/**
	 * Colors handed out by NiceColors to captions that have no configured format; the size of this
	 * map is the palette index, so each new unformatted caption gets the next color.
	 */
	protected SortedMap colors = new TreeMap();

	/**
	 * Format per legend caption, filled by getColor; its sorted keys give the legend order in
	 * drawLegend, and its size adds two text lines per entry to the image height.
	 */
	protected SortedMap valuBasedFormats = new TreeMap();

	protected Projectile projectile = null;

	/**
	 * Stored by evaluate and read again by format and createImage, so those two depend on evaluate
	 * having run first.
	 */
	protected Document parameters;
	/**
	 * Largest number of Job expressions that are ORed together into one time-bit query.
	 */
	protected int maxPackageSize;
	/**
	 * When true, every working time whose Presence is neither PRESENT nor PRESENT_PLANNED is shown
	 * under the single ABSENT caption; the public constructor sets it to false.
	 */
	protected boolean combineAbsences;
	/**
	 * When true, the working-time query leaves out PRESENT and PRESENT_PLANNED entries, so only
	 * absences reach the sheet.
	 */
	protected boolean presentIsNotPresent;
	/**
	 * When true, createImage groups the employee lines by cost center and draws a cost-center
	 * column to the left of the names.
	 */
	protected boolean showCostCenter = false;

	/**
	 * Suffix for a second worksheet per employee, used when a day holds both an absence and
	 * tracked project time, so the project time gets its own line instead of sharing the first.
	 */
	private static final String ADD_LINE = " §ADD§";

	private static final String NO_WORKING_DAY = "NoWorkingDay";

	private static final String PROJECT_TIME = "Project time spent";

	private static final String WEEKEND = "Holiday and Weekend";

	private static final String ABSENT = "Absent";

	/**
	 * Worksheet name to employee link, sorted by name; createImage labels and positions only the
	 * worksheets found here and reads each employee's cost center through it.
	 */
	protected SortedMap sheetEmployeeMap;

	/**
	 * Default constructor.
	 */
	public CalendarOverviewChart() {
	}


	/**
	 * Constructor.
	 *
	 * @param application
	 */
	public CalendarOverviewChart( Application application ) {
		super( application, "CalendarOverviewChart" );
		// The maximum package size and both feature flags come from the Projectile component and
		// its "Projectile" customization.
		projectile = application.getComponentOfType( Projectile.class );
		maxPackageSize = projectile.getMaxQueryExpressions();
		Document config = projectile.getCustomization( "Projectile" );
		// Each flag becomes true only if the customization exists, has the key and the key is
		// true; otherwise it keeps its default of false.
		if ( config != null && config.hasValue( "PresentIsNotPresent" ) && ( config.booleanValue( "PresentIsNotPresent" ) == true) ) {
			presentIsNotPresent = true;
		}
		if ( config != null && config.hasValue( "ShowEmployeeCostCenter" ) && ( config.booleanValue( "ShowEmployeeCostCenter" ) == true) ) {
			showCostCenter = true;
		}
		combineAbsences = false;
		sheetEmployeeMap = new TreeMap();
	}


	/**
	 * Constructor with chart name instead of "CalendarOverviewChart".
	 * Needed for derived charts.
	 *
	 * @param application
	 * @param name
	 */
	protected CalendarOverviewChart( Application application, String name ) {
		// Does the same setup as the public constructor, but leaves combineAbsences at its field
		// default of false.
		super( application, name );
		colors = new TreeMap();
		valuBasedFormats = new TreeMap();
		projectile = application.getComponentOfType( Projectile.class );
		maxPackageSize = projectile.getMaxQueryExpressions();
		Document config = projectile.getCustomization( "Projectile" );
		if ( config != null && config.hasValue( "PresentIsNotPresent" ) && ( config.booleanValue( "PresentIsNotPresent" ) == true) ) {
			presentIsNotPresent = true;
		}
		if ( config != null && config.hasValue( "ShowEmployeeCostCenter" ) && ( config.booleanValue( "ShowEmployeeCostCenter" ) == true) ) {
			showCostCenter = true;
		}
		sheetEmployeeMap = new TreeMap();
	}

	@Override
	public boolean evaluate(Document parameters, ChartResult result) {
		this.parameters = parameters;

		// The filter resolves the user's selection into collections keyed by document type; this
		// chart reads the "Employee" and "Job" entries.
		ChartInputDataFilter filter = new ChartInputDataFilter(
				application,
				new ProducingChartFilter( application ),
				application.fullname( "./config/charts/ProducingChart.xml" ) );

		Map data = filter.getSourceData( parameters );

		// Cleared so that formats and palette positions from an earlier evaluate do not carry over
		// into this run's legend.
		colors.clear();
		valuBasedFormats.clear();

		// Start and End go into cells (0,0) and (1,0); createImage reads them back from the
		// "default" worksheet to set the time axis.
		spreadSheet.set( 0, 0, new Cell( parameters.stringValue( "Start" ) ) );
		spreadSheet.set( 1, 0, new Cell( parameters.stringValue( "End" ) ) );

		CollectionDocument employees = ( CollectionDocument )data.get( "Employee" );
		CollectionDocument jobs = ( CollectionDocument )data.get( "Job" );

		// Source priority: explicitly selected employees, else the employees of the selected jobs,
		// else all active employees sorted by Employee.
		if ( employees == null ) {
			if (jobs==null) {
				Query q = new Query();
				q.setDocumentType( "Employee" );
				q.addQueryExpression( new QueryExpression( "Active", (byte) 0, new Value( true ) ) );

				Sorting sorting = new Sorting( application );
				sorting.sort( "Employee", true );
				q.setSorting( sorting );

				employees = application.performQuery( q );
			}
			else {
				employees = new CollectionDocument( application, "" );
				// Jobs that cannot be loaded or are not accessible are skipped without a message.
				for ( int i=0; i<jobs.getDocumentCount(); i++ ) {
					Document job = null;
					try {
						job = application.getDocument( jobs.getDocumentLink( i ) );
					}
					catch( DataNotFoundException ex ) {
					}
					catch( AccessException ex ) {
					}
					if ( job != null ) {
						employees.addDocumentLink( job.documentLinkValue( "Employee" ), (byte) 1 );
					}
				}
			}
		}

		// Each employee is added independently; the link that addToSheet returns is not used here.
		for ( int i=0; i<employees.getDocumentCount(); i++ ) {
			DocumentLink employee = employees.getDocumentLink( i );
			addToSheet( employee, parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ) );
		}

		messages();

		return true;
	}

	protected void messages() {
		// Leaves the "message" worksheet untouched when its highest row index is 0; otherwise
		// writes a heading and the EverythingOK caption into its first row. createImage never
		// draws this worksheet.
		spreadSheet.selectWorksheet( "message" );
		int i = spreadSheet.getMaxY();
		if( i == 0 ) {
			return;
		}
		spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Messages" ) ) );
		spreadSheet.set( 1, 0, new Cell( application.getCaption( "Chart", "EverythingOK" ) ) );
	}

	/**
	 *
	 * Collect absence names and colors.
	 *
	 */
	protected ValueBasedFormat getColor( String absenceType, String caption, String subType, 
										 ValueBasedFormats valueBasedFormatsWT,
										 ValueBasedFormats valueBasedFormatsShift ) {

		// Results are stored under mapKey, which equals the caption unless a subType is given, in
		// which case it is the SubType caption; addToSheet passes that same caption for shift
		// entries, so repeat calls hit this cache.
		if ( valuBasedFormats.containsKey( caption ) ) {
			return ( ValueBasedFormat )valuBasedFormats.get( caption );
		}

		String mapKey = caption;
		ValueBasedFormat vbf = null;
		if( subType == null ) {
			// Without a subType the format is chosen by matching the absence type against the
			// Presence formats of the WorkingTime template.
			ValueBasedFormat format = valueBasedFormatsWT.evaluate( new Value( absenceType ), application.getApplicationValues() );
			if ( format != null ) {
				vbf = format;
			}
		}
		else {
			// With a subType the SubType formats are used instead, and the entry is keyed by the
			// subType's caption rather than the given caption.
			ValueBasedFormat format = valueBasedFormatsShift.evaluate( new Value( subType ), application.getApplicationValues() );
			if ( format != null ) {
				vbf = format;
			}
			mapKey = application.getCaption( "Value.SubType", subType );
		}
		if ( vbf == null ) {
			// Fallback for unconfigured captions: the first one gets NiceColors.getColor(0), the
			// next getColor(1), and so on, because every fallback adds one entry to colors.
			Color color = NiceColors.getColor( colors.size() );
			ValueBasedFormat temp = new ValueBasedFormatImpl();
			temp.setBackgroundColor( color );
			vbf = temp;
			colors.put( mapKey, color );
		}
		valuBasedFormats.put( mapKey, vbf );
		return vbf;
	}

	class Helper {
		/**
		 * Holds a date together with a flag telling whether it is the last day.
		 */
		public boolean lastDay;
		public DateTime date;

		public Helper( boolean lastDay, DateTime date ) {
			this.date = date;
			this.lastDay = lastDay;
		}
	}

	/**
	 * Inserts the calendar of an employee into the spreadsheet.
	 *
	 * @param employeeLink
	 * @return the employee link if the employee could not be loaded,
	 * otherwise null
	 */
	protected DocumentLink addToSheet(DocumentLink employeeLink, DateTime begin, DateTime end) {
		boolean hasEntries = true;
		Document employee = null;
		// Access control is switched off on the link only for loading the employee, then switched
		// on again once the load has succeeded.
		employeeLink.setAccessControl( false );
		try {
			employee = application.getDocument( employeeLink );
		}
		catch( AccessException ex ) {
			application.handleException( ex );
			return employeeLink;
		}
		catch( DataNotFoundException ex ) {
			application.handleException( ex );
			return employeeLink;
		}
		employeeLink.setAccessControl( true );
		// A missing or inactive employee gets no worksheet and yields null.
		if ( employee==null ){
			return null;
		}
		if ( !employee.booleanValue( "Active" ) ) {
			return null;
		}
		String employeeCaption = "";

		// Get Settings for color-formating
		ValueFormatContainer valueFormatContainer =
				application.getComponentOfType(
						ValueFormatContainer.class );
		DocumentTemplate wtTemplate =
				application.getTemplate(
						"Default", "WorkingTime" );

		// Presence and SubType formats from the default WorkingTime template, passed on to every
		// getColor call for this employee.
		ValueBasedFormats workingTimeFormats = valueFormatContainer.getVisualFormat(
				application, wtTemplate, "Presence" );
		ValueBasedFormats shiftFormats = valueFormatContainer.getVisualFormat(
				application, wtTemplate, "SubType" );

		// Calendar of the employee's branch
		String filiale = employee.stringValue( "Filiale" );
		// The calendar of the employee's branch, whose branch is passed to isHoliday for every
		// day.
		Calendar calendar = projectile.getCalendar( filiale );

		Query q = new Query();
		q.setDocumentType( "WorkingTime" );
		q.setAccessControl( false );

		// Working times of this employee within the range, read without access control.
		q.addQueryExpression(new QueryExpression( "Employee", (byte) 0, new Value(employeeLink) ) );
		q.addQueryExpression(new QueryExpression( "Date", (byte) 5, new Value(begin) ) );
		q.addQueryExpression(new QueryExpression( "Date", (byte) 3, new Value(end) ) );
		if( presentIsNotPresent ) {
			// Both present types are excluded here so that the sheet shows absences only.
			q.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
			q.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );
		}
		q.add( Query.exp( "Presence", "~*", new Value( "Denied" ), true ) );
		// These properties name the fields SubType, Presence and Duration, which the day loop
		// reads from each working time.
		q.setSpecialProperty("SQL_FieldRequired_1", new Value("SubType"));
		q.setSpecialProperty("SQL_FieldRequired_2", new Value("Presence"));
		q.setSpecialProperty("SQL_FieldRequired_3", new Value("Duration"));

		CollectionDocument allWorkingTimes = application.performQuery( q );
		// check if the working time exists at all
		if ( allWorkingTimes.getDocumentCount() > 0 ) {
			hasEntries = true;
		}

		// The employee's jobs are needed because time bits are found through their Job, not
		// through the employee.
		q = new Query();
		q.setDocumentType( "Job" );
		q.setAccessControl( false );
		q.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value(employeeLink) ) );

		CollectionDocument allJobs = application.performQuery( q );

		CollectionDocument allTimeTrackings = new CollectionDocument( application, "" );
		Vector queryPackages = new Vector();
		Vector actualQueryPackage = new Vector();
		// Jobs are packed into OR groups of at most maxPackageSize expressions. Example: with
		// maxPackageSize 3 and 7 jobs, two full groups of 3 are built here and the remaining
		// single job becomes a plain expression below, giving three queries.
		for ( int i=0; i<allJobs.getDocumentCount(); i++ ) {
			Document job = allJobs.getDocument( i );
			actualQueryPackage.addElement( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
			if ( actualQueryPackage.size() == maxPackageSize ) {
				// package full
				QueryExpression[] expressions = new QueryExpression[ maxPackageSize ];
				for ( int j=0; j<maxPackageSize; j++ ) {
					expressions[ j ] = ( QueryExpression )actualQueryPackage.elementAt( j );
				}
				queryPackages.addElement( new QueryExpression(
						false, expressions ) );
				actualQueryPackage = new Vector();
			}
		}
		// A leftover of one expression is added as it is; a leftover of two or more is wrapped in
		// an OR group sized to the leftover.
		if ( actualQueryPackage.size() != 0 ) {
			if ( actualQueryPackage.size() == 1 ) {
				// only one entry, so no OR expression needed
				queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
			}
			else {
				// only partly filled array
				QueryExpression[] expressions = new QueryExpression[ actualQueryPackage.size() ];
				for ( int j=0; j<actualQueryPackage.size(); j++ ) {
					expressions[ j ] = ( QueryExpression )actualQueryPackage.elementAt( j );
				}
				queryPackages.addElement( new QueryExpression(
						false, expressions ) );
			}
		}

		// One time-bit query per package, limited to the date range and to non-zero Time; each
		// result is merged into allTimeTrackings.
		for ( int i=0; i<queryPackages.size(); i++ ) {
			Query q2 = new Query();
			q2.setDocumentType( DocumentType.TIME_BIT );
			q2.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			q2.setAccessControl( false );

			q2.add( Query.exp( "Date", ">=", new Value( begin ) ) );
			q2.add( Query.exp( "Date", "<=", new Value( end ) ) );
			q2.add( Query.exp( "Time", "!=", new Value( 0.0 ) ) );

			q2.add( ( QueryExpression )queryPackages.elementAt( i ) );

			CollectionDocument timeTrackingsCollection = application.performQuery( q2 );
			if(	timeTrackingsCollection.getDocumentCount() > 0){
				hasEntries = true;
			}
			allTimeTrackings.add( timeTrackingsCollection, false );
		}

		// Both result sets are grouped by date string, so the day loop can fetch each day's
		// entries directly.
		Map allTimeTrackingsSorted = sortDocuments( allTimeTrackings );
		Map allWorkingTimesSorted = sortDocuments( allWorkingTimes );

		// Check for holidays
		if(holidayInTimeSpan(begin, end, filiale, employee ) ){
			hasEntries  = true;
		}
		// check, if work time or time tracking exist at all
		if (hasEntries){
			// get calendar unit name
			String unitName = "";
			// The unit prefix is used only when the CalendarUnitCaption parameter is present; it
			// starts as the "no unit membership" caption and is replaced by the display name of
			// the employee's first unit when that unit can be loaded.
			if( parameters.hasValue( "CalendarUnitCaption" ) ){
				unitName = application.getCaption( "Application", "Zero no unit membership" ) + " / ";
				if ( employee != null ) {
					ValueList units = employee.collectionValue( "Unit" );
					if ( units.size() > 0 ) {
						// take the first calendar unit from the employee
						DocumentLink firstUnit = units.get( 0 ).documentLinkValue();
						firstUnit.setAccessControl( false );
						try {
							Document unitDoc = application.getDocument( firstUnit );
							if ( unitDoc != null ) {
								unitName = unitDoc.getDisplayName( false ) + " / ";
							}
						}
						catch( DatastoreException ex ) {
							// A unit that fails to load keeps the default prefix; datastore errors
							// are logged and access errors are ignored.
							application.log( ex );
						}
						catch( AccessException ex ) {
						}
					}
				}
			}

			// The worksheet name is the unit prefix plus the employee caption; selecting it makes
			// it the sheet for all the writes below, and the name is recorded for createImage.
			employeeCaption = unitName + application.getCaption( employeeLink, false );
			spreadSheet.selectWorksheet( employeeCaption );
			sheetEmployeeMap.put( employeeCaption, employeeLink );

			DateTime actual = null;
			int day = 0;
			DocumentLink stopped = null;

			// The contract cache is bound to the current transaction, and projectsCache is shared
			// by every isHoliday call in this loop.
			EmployeeContractCache contractsCache =
				EmployeeContractCache.getEmployeeContractsCache(
						application.currentTransaction() );

			SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();

			// Do-while: the first pass handles begin itself with day 0, so at least one day is
			// written even when begin is not before end. Example: begin Monday and end Wednesday
			// at the same time of day give days 0, 1 and 2 in columns 0 to 5.
			do {
				if ( actual != null ) {
					// actual is mutated in place, which is why it is built as a copy of begin and never
					// aliases it.
					actual.add( java.util.Calendar.DAY_OF_MONTH, 1 );
					day++;
				}
				else {
					actual = new DateTime( begin );
				}

				CollectionDocument selectedWorkingTimes = getAllEntries( actual, allWorkingTimesSorted );
				CollectionDocument selectedTimeTrackings = getAllEntries( actual, allTimeTrackingsSorted );

				// Row 0 is the default line of each day column; the holiday check runs for every
				// day, before the branch on whether the day has entries.
				int row = 0;
				byte holidayType = projectile.isHoliday( calendar.getFiliale(),
														 employee, new PureDate( actual ),
														 contractsCache, projectsCache );

				// No WorkingTime and no TimeTrackings for employee on calendar day:
				// halfholday
				// estimated working per day = 0
				// sa+so
				if ( ( selectedWorkingTimes.getDocumentCount() < 1 ) // no working time on calendar day
						&& ( selectedTimeTrackings.getDocumentCount() < 1 ) ) { // and no time trackings

					// Empty days are classified in this order: holidayType 2 is shown as weekend,
					// 1 as half holiday, then Saturday or Sunday as weekend, and otherwise the day
					// is marked as no working day only if the estimated working time is 0. Hours
					// are 8.0, or 4.0 for a half holiday; createImage reads only the caption
					// columns.
					if ( holidayType == 2 ) {
						// WEEKEND
						getColor( WEEKEND, application.getCaption( "Chart", WEEKEND ), null, workingTimeFormats, shiftFormats );
						spreadSheet.set(	2 * day, row, new Cell( application.getCaption( "Chart", WEEKEND ) ) );
						spreadSheet.set( 2*day + 1, row, new Cell( 8.0 ) );
						row++;
					} else if ( holidayType == 1 ) {
						// HALFHOLIDAY
						getColor( "Half Holiday", application.getCaption( "Chart", "Half Holiday" ), null, workingTimeFormats, shiftFormats );
						spreadSheet.set(	2 * day, row, new Cell( application.getCaption( "Chart", "Half Holiday" ) ) );
						spreadSheet.set( 2*day + 1, row, new Cell( 4.0 ) );
						row++;
					} else if (actual.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY
							|| actual.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY) {
						// WEEKEND
						getColor( WEEKEND, application.getCaption( "Chart", WEEKEND ), null, workingTimeFormats, shiftFormats );
						spreadSheet.set(	2 * day, row, new Cell( application.getCaption( "Chart", WEEKEND ) ) );
						spreadSheet.set( 2*day + 1, row, new Cell( 8.0 ) );
						row++;
					} else {
						// Estimated workingtime = 0
						try{
							// If the estimated working time cannot be read, the exception is
							// handled and the day stays empty.
							Employee emp = new Employee( employee );
							if( emp.getEstimatedWorkingTime( actual ) == 0) {
								getColor( NO_WORKING_DAY, application.getCaption( "Chart", NO_WORKING_DAY ), null, workingTimeFormats, shiftFormats );
								spreadSheet.set(	2 * day, row, new Cell( application.getCaption("Chart",NO_WORKING_DAY) ) );
								spreadSheet.set( 2*day + 1, row, new Cell( 8.0 ) );
								row++;
							}
						}
						catch( DatastoreException ex ) {
							application.handleException( ex );
						}
					}
				}
				else {
					// addLine records whether any working time of this day is an absence, which
					// sends project time for that day to the extra worksheet.
					boolean addLine = false;

					for ( int i=0; i<selectedWorkingTimes.getDocumentCount(); i++ ) {
						Document work = selectedWorkingTimes.getDocument( i );
						String presence = work.stringValue( "Presence" );
						String presenceCaption = application.getCaption( "Value.Presence", work.stringValue( "Presence" ) );
						String subType = work.stringValue( "SubType" );
						// With combineAbsences, every non-present type is mapped to the ABSENT
						// caption, so all absences share one legend entry and color.
						if( combineAbsences && !work.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT.toString() ) && !work.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT_PLANNED.toString() ) ) {
							presence = ABSENT;
							presenceCaption = application.getCaption( "Value.Presence", ABSENT );
						}
						// A subType caption overrides the presence caption, matching the key
						// getColor uses for shift entries.
						if(subType != null){
							presenceCaption = application.getCaption( "Value.SubType", subType );
						}
						getColor(presence, presenceCaption, subType, workingTimeFormats, shiftFormats);
						spreadSheet.set( 2*day, row, new Cell( presenceCaption ) );
						// The Duration goes into the hours column next to the caption of the same
						// day.
						double workTime = work.doubleValue( "Duration" );
						spreadSheet.set( 2*day + 1, row, new Cell( workTime ) );
						if( !work.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT.toString() ) && !work.stringValue( "Presence" ).equals( WorkingTimeType.PRESENT_PLANNED.toString() ) ) {
							addLine = true;
						}
					}
					// Project time is written at the same day column and row. If the day has an
					// absence, it goes to the ADD_LINE sheet so that it does not replace the
					// absence; the employee sheet is selected again afterwards so the next day
					// writes to the main sheet.
					if ( selectedTimeTrackings.getDocumentCount() > 0 ) {
						String presence = application.getCaption( "Chart", PROJECT_TIME );
						if( addLine ) {
							spreadSheet.selectWorksheet( employeeCaption + ADD_LINE );
							sheetEmployeeMap.put( employeeCaption + ADD_LINE, employeeLink );
						}
						getColor(PROJECT_TIME, presence, null, workingTimeFormats, shiftFormats );
						spreadSheet.set( 2*day, row, new Cell( presence ) );
						spreadSheet.set( 2*day + 1, row, new Cell( 8.0 ) );
						if( addLine ) {
							spreadSheet.selectWorksheet( employeeCaption );
						}
					}
				}

			} while ( actual.compare( end ) < 0 );

			return stopped;
		}
		return null;
	}

	/**
	 *
	 * sort the timeBits and workingTimes to the calendar days
	 * for quick access.
	 *
	 */
	protected Map sortDocuments( CollectionDocument allDocuments ) {
		// The key is the date string, so entries on the same day at different times end up in one
		// collection.
		Map sorted = new HashMap();
		for ( int i=0; i<allDocuments.getDocumentCount(); i++ ) {
			Document actual = allDocuments.getDocument( i );
			DateTime date = actual.dateTimeValue( "Date" );
			CollectionDocument entriesForDay = ( CollectionDocument )sorted.get( date.getDateString() );
			if ( entriesForDay == null ) {
				entriesForDay = new CollectionDocument( application, "" );
				sorted.put( date.getDateString(), entriesForDay );
			}
			entriesForDay.addDocument( actual );
		}
		return sorted;
	}

	/**
	 *
	 * get all docs for a calendar day
	 *
	 */
	protected CollectionDocument getAllEntries( DateTime day, Map all ) {
		// Returns an empty collection for days without entries, so callers can check the count
		// without testing for null.
		CollectionDocument retV = ( CollectionDocument )all.get( day.getDateString() );
		if ( retV == null ) {
			return new CollectionDocument( application, "" );
		}
		return retV;
	}

	@Override
	public void format( DocumentWriter output ) {

		// The output is a bold title, a space, the image generated under the default file name for
		// these parameters, and the default parameter info.
		Text title = new Text( getTitle() );
		title.setBold( true );
		output.add( title );
		output.add( new DocumentWriter.Space() );

		String filename = ChartUtils.getDefaultImageFileName( parameters );

		setImage( createImage( filename ) );

		output.add( new Image( filename ) );
		ChartUtils.addDefaultParameterInfo( this, output );
	}

	@Override
	public File createImage(String filename) {

		// Image width and the height of one text line, both in pixels, come from the evaluate
		// parameters.
		int width = parameters.intValue( "Width" );
		int textHeight = parameters.intValue( "LineHeight" );

		ImageMaker imageMaker = new ImageMaker();

		int lineCount = 0;

		// Get Settings for color-formating
		ValueFormatContainer valueFormatContainer =
				application.getComponentOfType(
						ValueFormatContainer.class );
		DocumentTemplate wtTemplate =
				application.getTemplate(
						"Default", "WorkingTime" );

		ValueBasedFormats workingTimeFormats = valueFormatContainer.getVisualFormat(
				application, wtTemplate, "Presence" );
		ValueBasedFormats shiftFormats = valueFormatContainer.getVisualFormat(
				application, wtTemplate, "SubType" );

		// Worksheet names are sorted once, and all three passes below walk this same order, so
		// legend positions and timelines stay aligned.
		ValueList sortedList = new ValueListImpl(application);
		for ( int i=0; i<spreadSheet.getWorksheetCount(); i++ ) {
			String name = spreadSheet.getWorksheetName( i );
			sortedList.add( new Value( name ) );
		}
		Sorting s = new Sorting( application );
		sortedList.sort( s.getComparator( application ) );

		for ( int i=0; i<sortedList.size(); i++ ) {
			String name = sortedList.get( i ).stringValue();
			// Only employee worksheets count; each adds its highest row index plus one to
			// lineCount.
			if ( !name.equals( "default" ) && !name.equals( "message" ) ) {
				spreadSheet.selectWorksheet( name );
				spreadSheet.setWorksheetProperty( "BORDER", "1" );
				lineCount += spreadSheet.getMaxY() + 1;
			}
		}

		// Start and End come from the cells evaluate wrote; a value that is missing or cannot be
		// parsed falls back to now.
		DateTime begin = new Value(spreadSheet.get("default", 0, 0).getString()).dateTimeValue();
		DateTime end = new Value(spreadSheet.get("default", 1, 0).getString()).dateTimeValue();

		if( begin == null ) {
			begin = application.now();
		}
		if ( end == null ) {
			end = application.now();
		}
		else {
			// Moved on by one day so the last requested day is shown in full on the time scale.
			end.add( java.util.Calendar.DAY_OF_YEAR, 1 );
		}

		// Height is the scale, one spare line, all timelines and two lines per legend entry.
		// Example: textHeight 20, 5 lines and 3 formats give 80 + (1 + 5 + 6) * 20 = 320 pixels.
		int timeScaleHeight = 4 * textHeight;
		imageMaker.createImage( width, timeScaleHeight + ( 1 + lineCount + 2 * valuBasedFormats.size() ) * textHeight , filename );

		int costCenterListWidth = 0;
		// The cost-center column starts at x 0; its width is non-zero only when showCostCenter is
		// set.
		TimeLegend costCenterList = new TimeLegend(
				imageMaker,
				0,
				timeScaleHeight,
				( lineCount ) * textHeight );

		Map employeeLineMap = new HashMap();
		Set employeeShowCostCenterMap = new HashSet();

		// Employees are grouped by cost center in sorted order and numbered 1, 2, 3 and so on
		// across groups. Only the first name of each group shows the cost center; the others get
		// blanks. Example: A holds x and y, B holds z, so x is 1 and labelled A, y is 2 and blank,
		// z is 3 and labelled B.
		if( showCostCenter ){
			SortedMap costCenterEmployeeMap = new TreeMap();
			Map employeeCostCenterMap = new HashMap();
			for( Iterator it = sheetEmployeeMap.keySet().iterator(); it.hasNext();){
				String employeeCaption = (String)it.next();
				DocumentLink empLink = (DocumentLink)sheetEmployeeMap.get( employeeCaption );
				empLink.setAccessControl( false );
				
				Document employeeDoc = null;
				try {
					employeeDoc = application.getDocument( empLink );
				} catch (AccessException ex ){
				} catch (DatastoreException ex ){
					application.log( ex );
				}
				
				String costCenter = application.getCaption( "Chart", "No cost center" );
				if( employeeDoc != null ) {
					// Employees without a cost center are grouped under the "No cost center"
					// caption; employees that cannot be loaded get no line index and fall back to
					// running numbering later.
					if( employeeDoc.getValue( "CostCenter" ).isNull() != true ) {
						costCenter = employeeDoc.stringValue( "CostCenter" );
					}
				
					List employeeList = (List)costCenterEmployeeMap.get( costCenter );
					if( employeeList == null ) {
						employeeList = new ArrayList();
					}
					employeeList.add( employeeCaption );
					costCenterEmployeeMap.put( costCenter, employeeList );
					employeeCostCenterMap.put( employeeCaption, costCenter );
				}
			}
			int employeeLineIndex = 0;
			for( Iterator it = costCenterEmployeeMap.keySet().iterator(); it.hasNext(); ) {
				String costCenter = (String)it.next();
				List employeeList = (List)costCenterEmployeeMap.get( costCenter );
				for( int i = 0; i < employeeList.size(); i++ ) {
					String empCaption = (String)employeeList.get( i );
					employeeLineIndex++;
					employeeLineMap.put( empCaption, new Integer(employeeLineIndex) );
					if( i == 0 ) {
						employeeShowCostCenterMap.add( empCaption );
					}
				}
			}

			for ( int i=0; i<sortedList.size(); i++ ) {
				String name = sortedList.get( i ).stringValue();
				if ( !name.equals( "default" ) && !name.equals( "message" )) {
					spreadSheet.selectWorksheet( name );
					if( employeeCostCenterMap.containsKey( name ) ){
						String costCenter = (String) employeeCostCenterMap.get( name );
						Integer lineIndex = (Integer) employeeLineMap.get( name );
						if( costCenter != null && lineIndex != null ) {
							if( employeeShowCostCenterMap.contains( name ) ) {
								costCenterList.add( lineIndex.intValue(), costCenter, -1, 1 );
							} else {
								costCenterList.add( lineIndex.intValue(), "  ", -1, 1 );
							}
						}
					}
				}
			}
			costCenterListWidth = costCenterList.calculateWidth();
		}
		
		// The name column starts right after the cost-center column.
		TimeLegend employeeList = new TimeLegend(
				imageMaker,
				costCenterListWidth,
				timeScaleHeight,
				( lineCount ) * textHeight );

		int lineCount2 = 0;
		// lineCount2 is the 1-based position in sorted order, used when no cost-center index was
		// assigned; worksheets not recorded in sheetEmployeeMap get no name but still take a
		// position.
		for ( int i=0; i<sortedList.size(); i++ ) {
			String name = sortedList.get( i ).stringValue();
			if ( !name.equals( "default" ) && !name.equals( "message" )) {
				lineCount2++;
				spreadSheet.selectWorksheet( name );
				DocumentLink empLink = ( DocumentLink )sheetEmployeeMap.get( name );
				if ( empLink != null ) {
					Integer lineIndex = (Integer) employeeLineMap.get( name );
					if( lineIndex != null ) {
						if( name.endsWith( ADD_LINE ) ) {
							employeeList.add( lineIndex.intValue(), name, -2, 1 );
						} else {
							employeeList.add( lineIndex.intValue(), name, -1, 1 );
						}
					} else {
						if( name.endsWith( ADD_LINE ) ) {
							employeeList.add( lineCount2, name, -2, 1 );
						} else {
							employeeList.add( lineCount2, name, -1, 1 );
						}
					}
				}
			}
		}
		int employeeListWidth = employeeList.calculateWidth();

		// 9:00 and 17:00 are passed to both the time scale and the timelines.
		Time morning = new Time( 9, 0 );
		Time evening = new Time( 17, 0 );

		new TimeScale(
				application,
				imageMaker,
				begin,
				end,
				employeeListWidth + costCenterListWidth,
				-1,
				width - ( employeeListWidth + costCenterListWidth ),
				timeScaleHeight,
				morning,
				evening);

		// The data area starts to the right of both text columns and takes the rest of the width,
		// with one text line per timeline.
		TimeLines dataLines = new TimeLines(
				imageMaker,
				begin,
				end,
				employeeListWidth + costCenterListWidth,
				timeScaleHeight,
				width - ( employeeListWidth + costCenterListWidth ),
				( lineCount ) * textHeight,
				false,
				morning,
				evening);
		// A red marker shows the current local time.
		dataLines.addMarkerLine( application.getLocalTime().now(), Color.RED );

		int lineCount3 = 0;

		Set<String> shifts = new HashSet<String>();
		// Shift captions are collected only when shift-schedule checking is enabled; cells holding
		// them are drawn as text instead of colored bars.
		if( projectile.getSettings().getCheckShiftSchedule() ) {
			shifts.add( application.getCaption( "Value.SubType", "EarlyShift" ) );
			shifts.add( application.getCaption( "Value.SubType", "DayShift" ) );
			shifts.add( application.getCaption( "Value.SubType", "LateShift" ) );
			shifts.add( application.getCaption( "Value.SubType", "NightShift" ) );
		}

		for ( int i=0; i<sortedList.size(); i++ ) {
			String name = sortedList.get( i ).stringValue();
			if ( !name.equals( "default" ) && !name.equals( "message" )) {
				lineCount3++;
				spreadSheet.selectWorksheet( name );
				DocumentLink empLink = ( DocumentLink )sheetEmployeeMap.get( name );
				if ( empLink != null ) {
					Integer lineIndex = (Integer) employeeLineMap.get( name );
					if( lineIndex != null ) {
						// The cost-center index, when present, replaces the running count, so the
						// timeline lands on the same line as its name.
						lineCount3 = lineIndex.intValue();
					}

				}

				// Every row starts with an empty symbol at begin; each even column x stands for
				// day begin plus x/2, and date2 is the following day, so a bar covers one whole
				// day.
				for ( int y=0; y<=spreadSheet.getMaxY(); y++ ) {
					DateTime date = new DateTime( begin );
					TimeLines.Symbol symbol = new TimeLines.Symbol(
							null, lineCount3,
							date, 0, 0 );
					dataLines.add( symbol );

					for ( int x=0; x<=spreadSheet.getMaxX(); x += 2 ) {
						if ( x != 0 ) {
							date.add( java.util.Calendar.DAY_OF_MONTH, 1 );
						}

						DateTime date2 = new DateTime( date );
						date2.add( java.util.Calendar.DAY_OF_MONTH, 1 );

						Cell cell = spreadSheet.get( x, y );
						if( cell != null ) {
							String presence = cell.getString();
							if ( shifts.contains( presence ) ) {
								String shortText = application.getCaption( "Value.SubType", presence );
								DateTime temp = new DateTime( date );
								// The hour is moved by 7 for the first column only, pushing that
								// label to the right.
								if( x == 0 ) {
									temp.add( java.util.Calendar.HOUR, 7 );
								}
								TimeLines.Text text = new TimeLines.Text(
										null, lineCount3 , temp,
										Color.BLACK, shortText );
								dataLines.add( text );
							}
							else {
								// Captions were already cached by getColor during evaluate, so
								// this mostly returns the same format; a format with short text is
								// drawn as a label, otherwise as a colored bar from date to date2.
								ValueBasedFormat format =
									getColor(
										cell.getString(),
										presence,
										null,
										workingTimeFormats,
										shiftFormats) ;
								Color color = format.getBackgroundColor();
								String shortText = format.getText();

								if ( shortText == null ) {
									TimeLines.Line line = new TimeLines.Line(
											null, lineCount3 , new DateTime(date), date2, color, 0,
											color );
									dataLines.add( line );
								}
								else {
									DateTime temp = new DateTime( date );
									if( x == 0 ) {
										temp.add( java.util.Calendar.HOUR, 7 );
									}
									TimeLines.Text text = new TimeLines.Text(
											null, lineCount3 , temp,
											Color.BLACK, shortText );
									dataLines.add( text );
								}
							}
						}
					}
				}
			}
		}

		// Timelines are drawn first, then the optional cost-center column, the names and finally
		// the legend below the data area.
		dataLines.draw();
		if( showCostCenter ) {
			costCenterList.draw();
		}
		employeeList.draw();
		drawLegend( imageMaker, employeeListWidth +costCenterListWidth, timeScaleHeight + lineCount * textHeight, textHeight );

		try {
			// A failed save is passed to the application handler, and the file object is still
			// returned.
			imageMaker.save();
		}
		catch( IOException ex ) {
			application.handle( ex );
		}

		return new File( filename );
	}

	/**
	 *
	 * Show a table of the absences and their color.
	 * y is the coordinate of the table
	 *
	 */
	protected void drawLegend( ImageMaker imageMaker, int x, int y, int textHeight ) {
		// Each entry moves y down by two text heights, draws the caption, with any short text in
		// parentheses, at x + 2*textHeight, and fills a square one text height in size ending at
		// y. Example: y 300 and textHeight 20 put the first baseline at 340 and its square from
		// 320 to 340.
		for ( Iterator it = valuBasedFormats.keySet().iterator(); it.hasNext(); ) {
			y += 2 * textHeight;
			imageMaker.setColor( Color.black );
			String absence = ( String )it.next();
			ValueBasedFormat vbf = (ValueBasedFormat) valuBasedFormats.get(absence);
			String shortText = vbf.getText();
			if(shortText != null){
				absence = absence + "  (" + shortText + ")";
			}
			imageMaker.drawString( absence, x + 2 * textHeight, y );
			imageMaker.setColor( vbf.getBackgroundColor() );
			imageMaker.fillRect( x, y - textHeight, textHeight, textHeight );
		}
	}

	protected boolean holidayInTimeSpan(DateTime start, DateTime end, String branch, Document employee) {
		// Delegates the holiday check for the range and the employee's branch to Projectile.
		return projectile.hasHoliday(start, end, branch, employee);
	}

	@Override
	public void registerChart(){
		// The same chart class is registered under both the capacity and the employee chart groups
		// with one key.
		ChartRegistry.registerChart( "CapacityChart", "PerformCalendarOverviewChart", this.getClass() );
		ChartRegistry.registerChart( "EmployeeChart", "PerformCalendarOverviewChart", this.getClass() );
	}

}
