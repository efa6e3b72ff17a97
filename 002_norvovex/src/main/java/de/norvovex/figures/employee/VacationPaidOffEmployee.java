/*
 * Sums paid-off vacation for one employee over a period by querying EmployeeTimeAccountChange
 * documents of type PaidOffVacation that are linked to the employee. A total request, or a missing
 * date, leaves that side of the booking-date range open. In accumulated mode the same figure for
 * the previous period is fetched through FiguresManager and added, provided the first contract
 * begin, or a fixed fallback date, lies before the period start. Each earlier period can repeat
 * that step in turn.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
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

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class VacationPaidOffEmployee extends AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.VACATION;
	public static final FigureSource SOURCE = ProjectileFigureSource.PAID_OFF;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Employee" );

	@Override
	public Result create( String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Start and end
		DateTime start = null;
		DateTime end = null;
		// A total request leaves both bounds null, so every paid-off booking of the employee is
		// counted.
		if( !figureParam.isTotal() ) {
			if( figureParam.getDate1() != null )
				start = new DateTime( figureParam.getDate1() );
			if( figureParam.getDate2() != null )
				end = new DateTime( figureParam.getDate2() );
		}

		// Sum up paid off vacation time account changes
		double amount = 0.0;
		Query query = new Query();
		// The query runs with access control disabled.
		query.setAccessControl( false );
		query.setDocumentType( "EmployeeTimeAccountChange" );
		// Only changes that link to this employee document and have the PaidOffVacation change
		// type match.
		query.add( Query.exp( "Employee", "=", new Value( document.createDocumentLink() ) ) );
		query.add( Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "PaidOffVacation" ) ) );
		// Both bounds are inclusive, so a booking dated exactly on the start or end day counts.
		if( start != null )
			query.add( Query.exp( "BookingDate", ">=", new Value( start ) ) );
		if( end != null )
			query.add( Query.exp( "BookingDate", "<=", new Value( end ) ) );
		CollectionDocument accountChanges = application.performQuery( query );
		// Amounts of 2.0 and 1.5 give 3.5, and no matching change gives 0.0.
		for( int i = 0; i < accountChanges.getDocumentCount(); i++ ) {
			Document accountChange = accountChanges.getDocument( i );
			amount += accountChange.doubleValue( "Amount" );
		}

		// Value
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
				new Value( amount ), new Date() ) );

		// Accumulated
		if( figureParam.isAccumulated() ) {

			// Employee Contract
			Date firstContractStart = null;
			// The contract list comes from an EmployeeDocument view of the same document.
			Employee employee = new EmployeeDocument( document );

			EntityList contractList = employee.getContracts();
			if( contractList.size() > 0 ) {
				// Only the begin date of element 0 of the contract list is used.
				EmployeeContract contract = (EmployeeContract)contractList.get( 0 );
				firstContractStart = contract.getBegin();
			}

			// Fallback start date
			if( firstContractStart == null ) {
				try {
					// The fixed string supplies a start date when there is no contract or the
					// contract has no begin. A parse failure is logged and leaves the date null,
					// which skips the previous-period step.
					firstContractStart = new DateTime( "1.1.2000", true ).getTime();
				}
				catch( Exception e ) {
					application.log( e );
				}
			}

			// Get previous
			if( firstContractStart != null
					&& firstContractStart.before( figureParam.getDate1() ) ) {

				// If the previous-period parameter is still accumulated, that figure adds its own
				// predecessor. The chain ends at the first period whose start is not after the
				// first contract start.
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );

				// The figure ID is rebuilt from the same TYPE, SOURCE and "Employee" parts as ID.
				// clientId and maxAge are passed through unchanged, so every step of the chain
				// shares them.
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
