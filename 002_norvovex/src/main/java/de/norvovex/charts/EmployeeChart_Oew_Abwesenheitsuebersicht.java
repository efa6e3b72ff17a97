/*
 * Builds a yearly absence table for active employees, grouped under department headings.
 * evaluate(Document, ChartResult) sets up the columns and header row, loads the employees and
 * passes each readable one to the per-employee evaluate, which appends its rows below the current
 * sheet end. The department of the previous employee is threaded through these calls so that a
 * heading is written only when it changes. format then renders the filled sheet with a title.
 */
package de.norvovex.charts;

import java.util.Calendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

public class EmployeeChart_Oew_Abwesenheitsuebersicht extends AbstractProjectileChart {

	public EmployeeChart_Oew_Abwesenheitsuebersicht() {
	}

	public EmployeeChart_Oew_Abwesenheitsuebersicht( Application application ) {
		super( application, "EmployeeChart_Oew_Abwesenheitsuebersicht" );
	}

	/**
	 * Defines 14 columns at indexes 0 to 13; the department heading cell spans all of them through
	 * COLSPAN 14, so adding a column needs that value changed too.
	 */
	protected void addColumns() {

		DurationFormat durationFormat = application.getComponentOfType( DurationFormat.class );
		int x = 0;
		addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "Date", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "Hours", durationFormat );
		addColumn( "default", x++, "Days", new DoubleFormat() );
		addColumn( "default", x++, "Reason", new TemplateBasedValueFormat() );

		// The two Space columns only separate the per-entry columns, the vacation balance and the
		// other absence totals.
		addColumn( "default", x++, "Space_1", new TemplateBasedValueFormat() );

		addColumn( "default", x++, "Remainder last year", new DoubleFormat() );
		addColumn( "default", x++, "Assigned", new DoubleFormat() );
		addColumn( "default", x++, "Total", new DoubleFormat() );
		addColumn( "default", x++, "Used", new DoubleFormat() );
		addColumn( "default", x++, "Remainder current year", new DoubleFormat() );

		addColumn( "default", x++, "Space_2", new TemplateBasedValueFormat() );

		addColumn( "default", x++, "Sickness", new DoubleFormat() );
		addColumn( "default", x++, "SpareTime", new DoubleFormat() );

	}

	public boolean evaluate( Document parameters, ChartResult result ) {

		addColumns();

		SpreadSheet s = spreadSheet;

		generateColumnHeaders();

		Query q = new Query();
		q.setDocumentType( "Employee" );
		q.setAccessControl( false );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		// Sorting by Department keeps each department's employees together; without it the same
		// heading would be written again each time the department changes back.
		q.add( "Active", "=", new Value( true ) );

		Sorting sort = new Sorting( application );
		sort.sort( "Department", true );
		q.setSorting( sort );

		DateTime date = parameters.dateTimeValue( "Start" );

		DateTime begin = null;

		// Without a Start parameter the current moment is used, moved to midnight; a given start
		// is copied so that the parameter itself is not changed.
		if ( date == null ) {
			begin = application.now();
			begin.setMidnight( false );
		} else {
			begin = new DateTime( date );
		}

		// whole calendar year containing the start date
		begin.set( Calendar.DAY_OF_YEAR, 1 );

		// The end is one year after January 1 minus one day, so a start in mid-June gives January
		// 1 through December 31 of that year, with both ends included by the later query.
		DateTime end = new DateTime( begin );
		end.add( Calendar.YEAR, 1 );
		end.add( Calendar.DAY_OF_MONTH, -1 );

		CollectionDocument employees = application.performQuery( q );
		String lastCostCenter = null;

		for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
			Document employee = employees.getDocument( i );

			// Only employees whose access value is at least 2 get rows; the others leave
			// lastCostCenter unchanged.
			if ( employee.getAccess() >= 2 ) {
				lastCostCenter = evaluate( s, employee, lastCostCenter, begin, end );
			}

		}

		return true;
	}

	protected String evaluate( SpreadSheet sheet, Document employee, String lastCostCenter, DateTime begin, DateTime end ) {

		// New rows always start below the lowest used row, so output builds up in the order of the
		// calls.
		int row = sheet.getMaxY() + 1;

		String costCenter = employee.stringValue( "Department" );

		if ( costCenter == null ) {
			costCenter = "";
		}

		if ( lastCostCenter == null || !lastCostCenter.equals( costCenter ) ) {

			// Row is 1 when only the header row is filled; otherwise one empty row is left before
			// a new department heading.
			if ( row != 1 ) {
				row++;
			}

			Cell c = new Cell( costCenter );
			c.setProperty( "COLSPAN", "14" );
			setFieldValue( "Employee", row, c );

		}
		
		// Also runs when the department is unchanged, which leaves one empty row between two
		// employees.
		row++;
		
		int employeeStartRow = row;
		
		setFieldValue( "Employee", row, employee.getDisplayName( false ) );
		
		Query q = new Query();
		q.setType( "WorkingTime" );
		q.setAccessControl( false );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		q.add( "Employee", "=", new Value( new DocumentLink( employee ) ) );
		q.add( "Date", ">=", new Value( begin ) );
		q.add( "Date", "<=", new Value( end ) );

		QueryExpression exp[] = new QueryExpression[3];
		exp[0] = Query.exp( "Presence", "=", new Value( WorkingTimeType.HOLIDAY.toString() ) );
		exp[1] = Query.exp( "Presence", "=", new Value( WorkingTimeType.SICKNESS.toString() ) );
		exp[2] = Query.exp( "Presence", "=", new Value( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) );
		// The three Presence alternatives form one expression that limits the entries to holiday,
		// sickness and spare time compensation.
		q.add( new QueryExpression( false, exp ) );
		q.sort( "Date", true );
		
		double remainderLastYear = 0;
		
		double assignedVacationCurrentYear = 0;
		
		try {
			// If the yearly vacation cannot be read, the error is handed to the application and
			// the assigned days stay 0.
			assignedVacationCurrentYear = new Employee( employee ).getYearlyVacation( begin, null, application );
		} catch (DatastoreException ex ) {
			application.handleException( ex );
		}
		
		double vacationTaken = 0;
		double sickness = 0;
		double flexibleTime = 0;
		
		CollectionDocument wts = application.performQuery( q );

		for ( int i = 0; i < wts.getDocumentCount(); i++ ) {

			Document wt = wts.getDocument( i );
			
			DateTime day = wt.dateTimeValue( "Date" );
			
			// Each absence entry fills one row, the first one on the employee's name row.
			setFieldValue( "Date", row, day.getDateString() );

			double hours = wt.doubleValue( "Duration" );
			setFieldValue( "Hours", row, hours );

			String presence = wt.stringValue( "Presence" );
			setFieldValue( "Reason", row, application.getCaption( "Value.Presence", presence ) );

			int mode = 0;
			if ( wt.hasValue( "Mode" ) ) {
				mode = wt.intValue( "Mode" );
			}

			double estimatedTime = 0;
			try {
				estimatedTime = new Employee( employee ).getEstimatedWorkingTime( day );	
			} catch( DatastoreException ex ) {
				application.handleException( ex );
			}
			
			double days = 0;
			
			// mode 0: hours relative to the planned working time, 1: half day, otherwise a full day
			if ( estimatedTime > 0 ) {
				if ( mode == 0 ) {				
					days = hours / estimatedTime;
				} else if ( mode == 1 ) {
					days = 0.5;
				} else {
					days = 1;
				}
			}
			
			setFieldValue( "Days", row, days );
			
			// Only the literal "Holyday" counts as vacation and "Sickness" as sickness; every
			// other presence value goes to spare time.
			if ( presence.equals( "Holyday" ) ) {
				vacationTaken += days;
			} else if ( presence.equals( "Sickness" ) ) {
				sickness += days;
			}			else {
				flexibleTime += days;
			}


			row++;
		}
		
		// The balance is written on the employee's first row. Example: 30 assigned days and 12.5
		// used days leave 17.5 as remainder.
		setFieldValue( "Remainder last year", employeeStartRow, remainderLastYear );
		setFieldValue( "Assigned", employeeStartRow, assignedVacationCurrentYear );
		setFieldValue( "Total", employeeStartRow, assignedVacationCurrentYear + remainderLastYear );
		setFieldValue( "Remainder current year", employeeStartRow, assignedVacationCurrentYear + remainderLastYear - vacationTaken );
		setFieldValue( "Sickness", employeeStartRow, sickness );
		setFieldValue( "SpareTime", employeeStartRow, flexibleTime );
	
		setFieldValue( "Used", employeeStartRow, vacationTaken );
	


		// Returned so the caller can pass it to the next employee for the heading check.
		return costCenter;
	}

	public void format( DocumentWriter output ) {

		spreadSheet.selectWorksheet( "default" );
		
		Text title = new Text( getTitle() );
		format( title, (byte) 3 );
		output.add( title );
		output.add( new DocumentWriter.Space() );

		spreadSheet.setWorksheetProperty( "BORDER", "1" );
		
		// Styles the title at level 3, the first column at level 2 and the header row at level 1.
		format( spreadSheet.selectColumn( 0 ), (byte) 2 );
		format( spreadSheet.selectRow( 0 ), (byte) 1 );
		output.add( spreadSheet );

		output.add( new DocumentWriter.Space() );
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart( 
				"EmployeeChart", 
				"PerformOew_Abwesenheitsuebersicht",
				this.getClass() );
	}

}
