/*
 * Counts an employee's planned working days in a period from the employee's calendar document,
 * using Calendar.getWorkingDays together with the application's Projectile component. Total
 * requests yield 0.0. In accumulated mode the same figure for the previous period is fetched
 * through FiguresManager and added, but only when the first contract has a begin date before the
 * period start. Each earlier period can repeat that step, so the sum reaches back toward the first
 * contract.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.document.CalendarDocument;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class WorkingDaysPlannedEmployee extends AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.WORKING_DAYS;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Employee" );

	@Override
	public Result create( String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Default result
		BasicResult result = new BasicResult( resultId,
				new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		// Total not supported
		if( figureParam.isTotal() )
			return new BasicResult( resultId, new SimpleDatedValue(
					new Value( 0.0 ), new Date() ) );

		// Start and end
		DateTime start = null;
		DateTime end = null;
		// A missing date stays null and is handed to getWorkingDays as null.
		if( !figureParam.isTotal() ) {
			if( figureParam.getDate1() != null )
				start = new DateTime( figureParam.getDate1() );
			if( figureParam.getDate2() != null )
				end = new DateTime( figureParam.getDate2() );
		}

		// Employee + Calendar
		Employee employee = new EmployeeDocument( document );
		// The employee calendar is cast to CalendarDocument to reach its document, so the calendar
		// must be of that type.
		Document calendarDoc = ((CalendarDocument)employee.getCalendar()).getDocument();

		// Use calendar to get working days
		Calendar calUtil = new Calendar( calendarDoc );

		// End inclusive
		if( end != null )
			end.setMidnight( true );

		// Working days in period
		Application application = document.getApplication();
		// The Projectile component is looked up from the application and passed to getWorkingDays
		// along with the employee document.
		Projectile projectile = application.getComponentOfType( Projectile.class );
		double workingDays = calUtil.getWorkingDays( projectile, document, start, end );

		// The computed day count replaces the default result.
		result = new BasicResult( resultId,
				new SimpleDatedValue( new Value( workingDays ), new Date() ) );

		// Calculate previous accumulated
		if( figureParam.isAccumulated() ) {

			// Contract
			Date firstContractStart = null;

			// Unlike the paid-off figure, there is no fallback date here. Without a contract or a
			// contract begin, accumulated mode returns only the current period.
			EntityList contractList = employee.getContracts();
			if( contractList.size() > 0 ) {
				EmployeeContract contract = (EmployeeContract)contractList.get( 0 );
				firstContractStart = contract.getBegin();
			}

			// Get previous
			if( firstContractStart != null && firstContractStart.before( figureParam.getDate1() ) ) {

				// If the previous-period parameter is still accumulated, that figure adds its own
				// predecessor. The chain ends at the first period whose start is not after the
				// first contract begin.
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );

				// The figure ID is rebuilt from the same TYPE, SOURCE and "Employee" parts as ID,
				// with clientId and maxAge passed through unchanged.
				Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId(
						TYPE, SOURCE, "Employee" ), previousPeriod, maxAge, true );

				// Add
				result.add( previousResult );

			}

		}

		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	/**
	 * Every document starts from an initial total of 0.
	 */
	public Result createInitialTotal( DocumentId documentId,
			Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
