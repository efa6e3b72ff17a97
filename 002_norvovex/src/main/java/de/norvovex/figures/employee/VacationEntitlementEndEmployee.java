/*
 * Computes an employee's vacation entitlement as at the end of a requested period. It sums the
 * Amount field of every document returned by Employee.calculateHoliday for the day after that end.
 * Requests for a total, and requests without an end date, yield 0.0. The ID constant names the
 * figure in each result, in getFigureId and in createInitialTotal.
 */
package de.norvovex.figures.employee;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.InvalidDateException;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class VacationEntitlementEndEmployee extends AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.VACATION;
	public static final FigureSource SOURCE = ProjectileFigureSource.ENTITLEMENT_END;
	/**
	 * The figure key combines the VACATION type, the ENTITLEMENT_END source and the "Employee"
	 * qualifier.
	 */
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Employee" );

	@Override
	public Result create( String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		Document document = figureParam.getDocument();
		// Pairing the figure ID with the parameter id gives each parameter set its own result id.
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Default result
		BasicResult result = new BasicResult( resultId,
				new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		// Total not supported
		if( figureParam.isTotal() )
			return new BasicResult( resultId, new SimpleDatedValue(
					new Value( 0.0 ), new Date() ) );

		// The sum stays 0.0 when the lookup throws or returns no changes.
		double entitlement = 0.0;

		DateTime end = null;

		// The guard tests getDate2 because the end is built from it, so a period without an end
		// leaves the entitlement at 0.0.
		if( !figureParam.isTotal() && figureParam.getDate2() != null ) {
			end = new DateTime( figureParam.getDate2() );


			Application application = document.getApplication();
			Employee empUtil = new Employee( document );

			// The empty Vector stays in place if calculateHoliday throws, so the loop below adds
			// nothing and the value is 0.0.
			Vector htaChanges = new Vector();
			try {
				// End inclusive
				DateTime endInclusive = new DateTime( end );
				// Moves the end forward by one day, so changes dated on the end day itself are
				// counted.
				endInclusive.add( Calendar.DATE, 1 );
				// Every element of the returned Vector is cast to Document below, so
				// calculateHoliday must hand back documents that carry an Amount field.
				htaChanges = empUtil.calculateHoliday( endInclusive, true );
			}
			catch( DatastoreException ex ) {
				// A datastore failure is logged, while an InvalidDateException is dropped; in both
				// cases the entitlement stays 0.0.
				application.log( ex );
			}
			catch( InvalidDateException ex ) {
			}

			// Amounts are added with their sign, so changes of 25, 5 and -2 give an entitlement of
			// 28.0.
			for( int i = 0; i < htaChanges.size(); i++ )
				entitlement += ( (Document)htaChanges.elementAt( i ) ).doubleValue( "Amount" );
		}

		// The value is stamped with the current time, not with the period end.
		result = new BasicResult( resultId, new SimpleDatedValue( new Value(
				entitlement ), new Date() ) );

		// Accumulated
		if( figureParam.isAccumulated() ) {
		}

		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	/**
	 * The initial total is 0 for every document; neither argument affects it.
	 */
	public Result createInitialTotal( DocumentId documentId,
			Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
