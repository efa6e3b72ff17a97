/*
 * Builds a one-year leave sheet for one employee as a spreadsheet, with one row per month, one
 * column per day of the month, and per-month day counts. The public evaluate reads the chart
 * parameters, fixes the period to one calendar year, takes the first linked Employee and passes it
 * to the private evaluate. That method first lays down the legend, headers, month names and
 * weekend/holiday shading. It then queries WorkingTime records for sickness, vacation, special
 * vacation, spare-time compensation and further education, and writes a letter code into each
 * matching day cell. Cells are addressed by column name, so addColumns must run before any
 * setFieldValue call; format then renders the filled sheet under a title with the parameter info.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.util.DoubleFormat;

import java.util.Hashtable;
import java.util.SortedMap;
import java.util.TreeMap;

public class EmployeeChart_Webde_Urlaubsantrag extends AbstractProjectileChart {
	
	/**
	 * Black fill for day cells a month does not have, and for the "empty1" separator column in
	 * every month row.
	 */
	private static final String NO_SUCH_DAY_COLOR = "#000000";
	private static final String SATURDAY_COLOR = "#FF0000";
	private static final String SUNDAY_COLOR = "#DC2121";
	/**
	 * Shade for days that isHoliday reports as type 2; HALF_HOLIDAY_COLOR below marks type 1.
	 */
	private static final String HOLIDAY_COLOR = "#b8b800";
	private static final String HALF_HOLIDAY_COLOR = "#E2E200";

	public EmployeeChart_Webde_Urlaubsantrag() {
		
	}
	
	public EmployeeChart_Webde_Urlaubsantrag( Application application ) {
		super( application, "EmployeeChart_Webde_Urlaubsantrag" );
		
	}
	
	/**
	 * Defines the columns in display order, with x as the running index: the month name, 31 day
	 * columns named "1" to "31" so that day of month d is addressed as "" + d, a separator
	 * "empty1", and three count columns. The private evaluate puts vacation days in "Tage",
	 * sickness days in "Tage2" and spare-time compensation days in "Tage3". They use DoubleFormat
	 * because half days add 0.5.
	 */
	protected void addColumns() {
		
		int x = 0;
		
		addColumn( "default", x++, "Monat", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "1", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "2", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "3", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "4", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "5", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "6", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "7", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "8", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "9", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "10", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "11", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "12", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "13", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "14", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "15", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "16", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "17", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "18", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "19", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "20", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "21", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "22", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "23", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "24", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "25", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "26", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "27", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "28", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "29", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "30", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "31", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "empty1", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "Tage", new DoubleFormat( 1 ) );
		addColumn( "default", x++, "Tage2", new DoubleFormat( 1 ) );
		addColumn( "default", x++, "Tage3", new DoubleFormat( 1 ) );
		
	}

	/**
	 * Always returns true, and reports any problem as a caption in cell (0,0) instead of a sheet.
	 * addColumns runs first so that the name-based cell writes in the private evaluate find their
	 * columns.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		
		addColumns();
		
		// A missing Start falls back to the current time. Either way the date is moved to day 1 of
		// its year, so a Start in mid-March still yields January to December. end is exactly one
		// year later and is used as an exclusive bound.
		DateTime begin = parameters.dateTimeValue( "Start" );
		if( begin == null ) {
			begin = application.now();
		}
		begin.setMidnight( false );
		begin.set( java.util.Calendar.DAY_OF_YEAR, 1 );
		DateTime end = new DateTime( begin );
		end.add( java.util.Calendar.YEAR, 1 );
		
		// The PDF and RTF display modes get only a "not supported" caption and no sheet.
		if( ! parameters.get( "Display" ).isNull() ) {
		
			String display = parameters.stringValue( "Display" );
			
			if( display.equals( "PDF" ) || display.equals( "RTF" ) ) {
				spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Displaymodus wird nicht unterstüzt" ) ) );
				return true;
			}
			
		}
		
		// Groups the selected links by document type into one collection per type, so only the
		// Employee links are used by the check below even when the selection mixes types.
		ValueList inputData = parameters.collectionValue( "Inputdata" );

		Hashtable<String, CollectionDocument> documents = new Hashtable<String, CollectionDocument>();

		for( int i=0; i<inputData.size(); i++ ) {

			DocumentLink link = inputData.get( i ).documentLinkValue();
			CollectionDocument typeCollection = documents.get( link.getType() );

			if( typeCollection == null ) {
				typeCollection = new CollectionDocumentImpl( application, "", false );
				documents.put( link.getType(), typeCollection );
			}

			typeCollection.addDocumentLink( link );

		}
		
		// With no Employee links an error caption is shown; with several, only the first (index 0)
		// is charted.
		CollectionDocument employees = documents.get( "Employee" );

		if( employees == null || employees.getDocumentCount() == 0 ) {
			spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Es muß genau ein Mitarbeiter ausgewählt werden" ) ) );
			return true;
		}
		
		try {
			
			DocumentLink employeeLink = employees.getDocumentLink( 0 );
			Document employee = application.getDocument( employeeLink );
			
			// An access level below 2 on the loaded document is handled like a load failure.
			if( employee.getAccess() < 2 ) {
				spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Mitarbeiter konnte nicht geladen werden" ) ) );
				return true;
			}
			
			evaluate( spreadSheet, employee, begin, end );
			
			return true;
			
		} catch( DatastoreException ex ) {
			
			// Datastore failures go to the application's exception handler before the caption;
			// access failures only show the caption.
			application.handleException( ex );
			spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Mitarbeiter konnte nicht geladen werden" ) ) );
			return true;
			
		} catch( AccessException ex ) {
			
			spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Mitarbeiter konnte nicht geladen werden" ) ) );
			return true;
			
		}

	}

	/**
	 * Fills the sheet in a fixed order: legend in row 0, day-number header in row 1, month rows
	 * from chartBeginRow on, then one query pass per absence type in this order: sickness,
	 * vacation, special vacation, spare time, education. A later pass replaces an earlier pass's
	 * cell on the same day, so a day with both a sickness and a vacation record shows "U" rather
	 * than "K".
	 */
	private void evaluate( SpreadSheet sheet, Document employee, DateTime begin, DateTime end ) {

		int row = 0;
		Cell c;
	
		// Legend row: each code text is anchored in one of the first eight columns and widened
		// with COLSPAN so the texts spread across the top of the table.
		c = new Cell( "U=Erholungsurlaub" );
		c.setProperty( "COLSPAN", "4" );
		setFieldValue( "Monat", row, c );

		c = new Cell( "K=Krank" );
		c.setProperty( "COLSPAN", "3" );
		setFieldValue( "1", row, c );

		c = new Cell( "(HU=1/2 Tag Urlaub)" );
		c.setProperty( "COLSPAN", "7" );
		setFieldValue( "2", row, c );
		
		c = new Cell( "SU=Sonderurlaub" );
		c.setProperty( "COLSPAN", "6" );
		setFieldValue( "3", row, c );

		c = new Cell( "SC=Schulung" );
		c.setProperty( "COLSPAN", "5" );
		setFieldValue( "4", row, c );

		c = new Cell( "F=Freizeitausgleich" );
		c.setProperty( "COLSPAN", "7" );
		setFieldValue( "5", row, c );

		c = new Cell( "HF=1/2 Tag Freizeitausgleich" );
		c.setProperty( "COLSPAN", "8" );
		setFieldValue( "6", row, c );
		
		c = new Cell( " " );
		c.setProperty( "COLSPAN", "8" );
		setFieldValue( "7", row, c );
		
		row++;

		// The header row labels the day columns with two-digit numbers and the three count columns
		// with their codes.
		setFieldValue( "Monat",	row,		"Monat" );
		setFieldValue( "1",	row,		"01" );
		setFieldValue( "2",	row,		"02" );
		setFieldValue( "3",	row,		"03" );
		setFieldValue( "4",	row,		"04" );
		setFieldValue( "5",	row,		"05" );
		setFieldValue( "6",	row,		"06" );
		setFieldValue( "7",	row,		"07" );
		setFieldValue( "8",	row,		"08" );
		setFieldValue( "9",	row,		"09" );
		setFieldValue( "10",	row,		"10" );
		setFieldValue( "11",	row,		"11" );
		setFieldValue( "12",	row,		"12" );
		setFieldValue( "13",	row,		"13" );
		setFieldValue( "14",	row,		"14" );
		setFieldValue( "15",	row,		"15" );
		setFieldValue( "16",	row,		"16" );
		setFieldValue( "17",	row,		"17" );
		setFieldValue( "18",	row,		"18" );
		setFieldValue( "19",	row,		"19" );
		setFieldValue( "20",	row,		"20" );
		setFieldValue( "21",	row,		"21" );
		setFieldValue( "22",	row,		"22" );
		setFieldValue( "23",	row,		"23" );
		setFieldValue( "24",	row,		"24" );
		setFieldValue( "25",	row,		"25" );
		setFieldValue( "26",	row,		"26" );
		setFieldValue( "27",	row,		"27" );
		setFieldValue( "28",	row,		"28" );
		setFieldValue( "29",	row,		"29" );
		setFieldValue( "30",	row,		"30" );
		setFieldValue( "31",	row,		"31" );
		setFieldValue( "Tage",	row,		"Tage U" );
		setFieldValue( "Tage2",	row,		"Tage K" );
		setFieldValue( "Tage3",	row,		"Tage F" );
		
		row++;
		// Month m (0 = January, as java.util.Calendar counts) is drawn on row chartBeginRow + m.
		// Every later pass computes y the same way, and row chartBeginRow + 12 receives the yearly
		// totals.
		int chartBeginRow = row;

		setFieldValue( "Monat",	chartBeginRow,		"Januar" );
		setFieldValue( "Monat",	chartBeginRow + 1,	"Februar" );
		setFieldValue( "Monat",	chartBeginRow + 2,	"März" );
		setFieldValue( "Monat",	chartBeginRow + 3,	"April" );
		setFieldValue( "Monat",	chartBeginRow + 4,	"Mai" );
		setFieldValue( "Monat",	chartBeginRow + 5,	"Juni" );
		setFieldValue( "Monat",	chartBeginRow + 6,	"Juli" );
		setFieldValue( "Monat",	chartBeginRow + 7,	"August" );
		setFieldValue( "Monat",	chartBeginRow + 8,	"September" );
		setFieldValue( "Monat",	chartBeginRow + 9,	"Oktober" );
		setFieldValue( "Monat",	chartBeginRow + 10,	"November" );
		setFieldValue( "Monat",	chartBeginRow + 11,	"Dezember" );
		
		// One shared black cell object fills the separator column in all twelve month rows.
		c = new Cell( "&nbsp;&nbsp;&nbsp;" );
		c.setProperty( "BGCOLOR", NO_SUCH_DAY_COLOR );
		setFieldValue( "empty1",	chartBeginRow,		c );
		setFieldValue( "empty1",	chartBeginRow + 1,	c );
		setFieldValue( "empty1",	chartBeginRow + 2,	c );
		setFieldValue( "empty1",	chartBeginRow + 3,	c );
		setFieldValue( "empty1",	chartBeginRow + 4,	c );
		setFieldValue( "empty1",	chartBeginRow + 5,	c );
		setFieldValue( "empty1",	chartBeginRow + 6,	c );
		setFieldValue( "empty1",	chartBeginRow + 7,	c );
		setFieldValue( "empty1",	chartBeginRow + 8,	c );
		setFieldValue( "empty1",	chartBeginRow + 9,	c );
		setFieldValue( "empty1",	chartBeginRow + 10,	c );
		setFieldValue( "empty1",	chartBeginRow + 11,	c );
		
		// The employee's calendar supplies the branch passed to isHoliday below. Both caches are
		// created once and reused for every day of the year.
		Calendar calendar = new Employee( employee ).getCalendar(); 
		
		// lastMonth starts at 0, so January's first day does not trigger the month switch and row
		// is still chartBeginRow while January is drawn.
		int lastMonth = 0;
		int lastDayOfLastMonth = 0;
		
		EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
		SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();
		
		// Walks each day from begin up to but not including end, on a copy so that begin keeps its
		// value for the query bounds.
		DateTime day = new DateTime( begin );
		while( day.compare( end ) < 0 ) {
			
			int weekday = day.get( java.util.Calendar.DAY_OF_WEEK );
			int dayOfMonth = day.get( java.util.Calendar.DAY_OF_MONTH );
			int month = day.get( java.util.Calendar.MONTH );
			
			// Falls sich der Monat geändert hat, dann müssen die nicht vorhandenen Tage
			// noch schwarz gemacht werden.
			if( month != lastMonth ) {
				
				// When the month changes, the previous month's row gets black cells from the day
				// after its last date up to 31, and then row advances. Example: after 28 February,
				// columns 29 to 31 of February's row turn black, and March starts on the next row.
				lastMonth = month;
				for( int i=lastDayOfLastMonth+1; i<=31; i++ ) {

					c = new Cell( "" );
					c.setProperty( "BGCOLOR", NO_SUCH_DAY_COLOR );
					setFieldValue( "" + i, row, c );
					
				}
				
				row++;
				
			}
			
			// Markiere Wochenenden und Feiertage
			byte holidayType = projectile.isHoliday( calendar.getFiliale(), employee, new PureDate( day ), contractsCache, projectsCache );
			// Weekends take precedence over holidays, so a holiday on a Saturday shows the
			// Saturday colour. Only holiday types 2 and 1 get a colour; any other value leaves the
			// cell unset.
			if( weekday == java.util.Calendar.SATURDAY ) {
				
				c = new Cell( "" );
				c.setProperty( "BGCOLOR", SATURDAY_COLOR );
				setFieldValue( "" + dayOfMonth, row, c );

			} else if( weekday == java.util.Calendar.SUNDAY ) {

				c = new Cell( "" );
				c.setProperty( "BGCOLOR", SUNDAY_COLOR );
				setFieldValue( "" + dayOfMonth, row, c );
				
			} else if( holidayType == 2 ) { 
				
				c = new Cell( "" );
				c.setProperty( "BGCOLOR", HOLIDAY_COLOR );
				setFieldValue( "" + dayOfMonth, row, c );
				
			} else if( holidayType == 1 ) {

				c = new Cell( "" );
				c.setProperty( "BGCOLOR", HALF_HOLIDAY_COLOR );
				setFieldValue( "" + dayOfMonth, row, c );
				
			}
			
			// Kept so that the month switch knows where the previous month's black filler starts.
			lastDayOfLastMonth = dayOfMonth;
			
			day.add( java.util.Calendar.DATE, 1 );
			
		}
		
		Query q;
		
		// Krankmeldungen
		
		q = new Query();
		// The query runs with access control turned off; the two Date conditions limit it to
		// [begin, end).
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink( employee ) ) );
		q.add( "Presence", "=", new Value( "Sickness" ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );
		
		CollectionDocument sicknesses = application.performQuery( q );
		
		double [] sicknessPerMonth = new double[ 12 ];
		double totalSickness = 0;
		
		for( int i=0; i<sicknesses.getDocumentCount(); i++ ) {
			
			Document sickness = sicknesses.getDocument( i );
			DateTime sicknessDay = sickness.dateTimeValue( "Date" );
			
			// x selects the day column and y the month row. For example, a record on 5 April lands
			// in column "5", row chartBeginRow + 3.
			int x = sicknessDay.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + sicknessDay.get( java.util.Calendar.MONTH );
			
			// The current cell is read only to keep its weekend or holiday background. When the
			// day column is unknown, -1 is passed as the index. The new "K" cell then replaces the
			// old one at that spot.
			c = sheet.get( getColumn( "" + x ) == null ? -1 : getColumn( "" + x ).index, y );
			String bgcolor = null;
			if( c != null ) {
				bgcolor = c.getProperty( "BGCOLOR" );
			}
			
			c = new Cell( "K" );

			if( bgcolor != null ) {
				c.setProperty( "BGCOLOR", bgcolor );
			}
			
			setFieldValue( "" + x, y, c );
			
			// Each sickness record counts as one full day, whatever its duration.
			sicknessPerMonth[ sicknessDay.get( java.util.Calendar.MONTH ) ]++;
			totalSickness++;
			
		}
		
		for( int i=0; i<12; i++ ) {
			
			// Sickness counts per month go into "Tage2", and the year total goes into the row
			// below December.
			setFieldValue( "Tage2", chartBeginRow + i, sicknessPerMonth[ i ] );
			
		}	
		
		setFieldValue( "Tage2", chartBeginRow + 12, totalSickness );
		
		// Urlaube
		
		q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink( employee ) ) );
		q.add( "Presence", "=", new Value( "Holyday" ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );
		
		CollectionDocument vacations = application.performQuery( q );
		
		double [] vacationPerMonth = new double[ 12 ];
		double totalVacation = 0;
		
		for( int i=0; i<vacations.getDocumentCount(); i++ ) {
			
			Document vacation = vacations.getDocument( i );
			DateTime vacationDay = vacation.dateTimeValue( "Date" );
			// The record's duration is compared with the employee's expected working time for that
			// day, to choose between a full and a half vacation day. A datastore error leaves the
			// expected time at 0.
			double time = vacation.doubleValue( "Duration" );
			double estimatedTime = 0;
			try {
				estimatedTime = new Employee( employee ).getEstimatedWorkingTime( vacationDay );
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			
			int x = vacationDay.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + vacationDay.get( java.util.Calendar.MONTH );

			// With no expected time (0, or a failed lookup), the day shows "???" and is not
			// counted.
			if( estimatedTime == 0 ) {
				
				c = sheet.get( getColumn( "" + x ) == null ? -1 : getColumn( "" + x ).index, y );
				String bgcolor = null;
				if( c != null ) {
					bgcolor = c.getProperty( "BGCOLOR" );
				}
				
				c = new Cell( "???" );

				if( bgcolor != null ) {
					c.setProperty( "BGCOLOR", bgcolor );
				}
				
				setFieldValue( "" + x, y, c );
				
			} else {
				
				c = sheet.get( getColumn( "" + x ) == null ? -1 : getColumn( "" + x ).index, y );
				String bgcolor = null;
				if( c != null ) {
					bgcolor = c.getProperty( "BGCOLOR" );
				}
				
				// At least three quarters of the expected time counts as a full day "U"; less
				// counts as "HU", worth 0.5. Example: with 8 expected hours, a 6-hour record gives
				// 6 >= 6, so "U" and 1 day, while a 4-hour record gives "HU" and 0.5.
				if( time >= estimatedTime * 0.75 ) {
					
					c = new Cell( "U" );
					setFieldValue( "" + x, y, c );
					
					vacationPerMonth[ vacationDay.get( java.util.Calendar.MONTH ) ]++;
					totalVacation++;
					
				} else {
					
					c = new Cell( "HU" );
					setFieldValue( "" + x, y, c );
					
					vacationPerMonth[ vacationDay.get( java.util.Calendar.MONTH ) ] += 0.5;
					totalVacation += 0.5;
					
				}
				
				// The saved background is applied to the new cell object after it has been placed.
				if( bgcolor != null ) {
					c.setProperty( "BGCOLOR", bgcolor );
				}
				
			}
				
		}
		
		// Sonderurlaube
		
		q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink( employee ) ) );
		// Each special vacation record is marked "SU" and counted as one full day in
		// specialVacationPerMonth and totalSpecialVacation.
		q.add( "Presence", "=", new Value( WorkingTimeType.SPECIAL_VACATION.toString() ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );
		
		CollectionDocument specialVacations = application.performQuery( q );
		
		double [] specialVacationPerMonth = new double[ 12 ];
		double totalSpecialVacation = 0;
		
		for( int i=0; i<specialVacations.getDocumentCount(); i++ ) {
			
			Document vacation = specialVacations.getDocument( i );
			DateTime specialVacationDay = vacation.dateTimeValue( "Date" );
			
			int x = specialVacationDay.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + specialVacationDay.get( java.util.Calendar.MONTH );
			
			c = sheet.get( getColumn( "" + x ) == null ? -1 : getColumn( "" + x ).index, y );
			String bgcolor = null;
			if( c != null ) {
				bgcolor = c.getProperty( "BGCOLOR" );
			}
			
			c = new Cell( "SU" );
			setFieldValue( "" + x, y, c );
				
			specialVacationPerMonth[ specialVacationDay.get( java.util.Calendar.MONTH ) ]++;
			totalSpecialVacation++;
			
			if( bgcolor != null ) {
				c.setProperty( "BGCOLOR", bgcolor );
			}
			
				
		}
		
		// Freizeitausgleich

		q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink( employee ) ) );
		q.add( "Presence", "=", new Value( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );
		
		CollectionDocument spareTimeCompensations = application.performQuery( q );
		
		double [] spareTimeCompPerMonth = new double[ 12 ];
		double totalSpareTimeComp = 0;
		
		for( int i=0; i<spareTimeCompensations.getDocumentCount(); i++ ) {
			
			Document spareTimeCompensation = spareTimeCompensations.getDocument( i );
			DateTime spareTimeDay = spareTimeCompensation.dateTimeValue( "Date" );
			
			int x = spareTimeDay.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + spareTimeDay.get( java.util.Calendar.MONTH );

			double time = spareTimeCompensation.doubleValue( "Duration" );
			double estimatedTime = 0;
			try {
				estimatedTime = new Employee( employee ).getEstimatedWorkingTime( spareTimeDay );
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			
			// Applies the same full/half rule as for vacations, with "F" and "HF". Only the "???"
			// branch copies the old background; "F" and "HF" cells are written without it.
			if( estimatedTime == 0 ) {
			
				c = sheet.get( getColumn( "" + x ) == null ? -1 : getColumn( "" + x ).index, y );
				String bgcolor = null;
				if( c != null ) {
					bgcolor = c.getProperty( "BGCOLOR" );
				}
				
				c = new Cell( "???" );

				if( bgcolor != null ) {
					c.setProperty( "BGCOLOR", bgcolor );
				}
				
				setFieldValue( "" + x, y, c );
				
			} else {
				
				c = sheet.get( getColumn( "" + x ) == null ? -1 : getColumn( "" + x ).index, y );
				
				if( time >= estimatedTime * 0.75 ) {
					
					c = new Cell( "F" );
					setFieldValue( "" + x, y, c );
					
					spareTimeCompPerMonth[ spareTimeDay.get( java.util.Calendar.MONTH ) ]++;
					totalSpareTimeComp++;
					
				} else {
					
					c = new Cell( "HF" );
					setFieldValue( "" + x, y, c );
					
					spareTimeCompPerMonth[ spareTimeDay.get( java.util.Calendar.MONTH ) ] += 0.5;
					totalSpareTimeComp += 0.5;
					
				}
				
			}
			
		}
		
		for( int i=0; i<12; i++ ) {
			
			// Spare-time counts per month fill "Tage3", and the total goes under December.
			setFieldValue( "Tage3", chartBeginRow + i, spareTimeCompPerMonth[ i ] );
			
		}	
		
		setFieldValue( "Tage3", chartBeginRow + 12, totalSpareTimeComp );
		
		// Schulungen
		
		q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "WorkingTime" );
		q.add( "Employee", "=", new Value( new DocumentLink( employee ) ) );
		// Further education records are marked "SC". This is the last pass, so "SC" replaces any
		// other code on the same day.
		q.add( "Presence", "=", new Value( "FurtherEducation" ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<", new Value( end ) );
		
		CollectionDocument educations = application.performQuery( q );
		
		double [] educationPerMonth = new double[ 12 ];
		double totalEducation = 0;
		
		for( int i=0; i<educations.getDocumentCount(); i++ ) {
			
			Document education = educations.getDocument( i );
			DateTime educationDay = education.dateTimeValue( "Date" );
			
			int x = educationDay.get( java.util.Calendar.DAY_OF_MONTH );
			int y = chartBeginRow + educationDay.get( java.util.Calendar.MONTH );
			
			c = sheet.get( getColumn( "" + x ) == null ? -1 : getColumn( "" + x ).index, y );
			String bgcolor = null;
			if( c != null ) {
				bgcolor = c.getProperty( "BGCOLOR" );
			}
			
			c = new Cell( "SC" );
			setFieldValue( "" + x, y, c );
				
			educationPerMonth[ educationDay.get( java.util.Calendar.MONTH ) ]++;
			totalEducation++;
			
			if( bgcolor != null ) {
				c.setProperty( "BGCOLOR", bgcolor );
			}
			
		}
		
		// Vacation counts are written only now, after all passes, into "Tage", with the year total
		// under December.
		for( int i=0; i<12; i++ ) {
			
			setFieldValue( "Tage", chartBeginRow + i, vacationPerMonth[ i ] );
			
		}
		
		setFieldValue( "Tage", chartBeginRow + 12, totalVacation );
		
	}

	/**
	 * Renders the "default" worksheet under a title, with the table border set to 1. Column 0
	 * (month names) and row 0 (legend) each get their own style level through format.
	 */
	public void format( DocumentWriter output ) {

		spreadSheet.selectWorksheet( "default" );

		Text title = new Text( getTitle() );
		format( title, (byte) 3 );
		output.add( title );

		output.add( new DocumentWriter.Space() );

		spreadSheet.setWorksheetProperty( "BORDER", "1" );
		
		format( spreadSheet.selectColumn( 0 ), (byte) 2 );
		format( spreadSheet.selectRow( 0 ), (byte) 1 );

		output.add( spreadSheet );

		output.add( new DocumentWriter.Space() );

		ChartUtils.addDefaultParameterInfo( this, output );

	}
	
	
	@Override
	public void registerChart() {
		ChartRegistry.registerChart( "EmployeeChart", "PerformWebde_Urlaubsantrag", getClass() );
	}
	
}
