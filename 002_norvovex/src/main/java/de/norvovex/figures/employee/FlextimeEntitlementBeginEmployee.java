/*
 * Computes an employee's flextime entitlement as it stands at the start of a figure period, using
 * the param's first date as the reference point. It starts from the document's "FlexibleTime"
 * value and zeroes it when "DateEntryFlexibleTime" is on or after that date. If the employee has a
 * union contract at that date, it then adds the "Amount" of every document that
 * calculateFlexibleTime returns. Totals and params without a first date yield zero. Datastore and
 * date errors are logged, and the sum reached before the error is still returned.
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

import java.util.Date;
import java.util.Vector;

public class FlextimeEntitlementBeginEmployee
extends AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.FLEXTIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.ENTITLEMENT_BEGIN;
	/**
	 * Identifies this figure by flextime type, entitlement-begin source and the "Employee"
	 * qualifier; getFigureId hands it out.
	 */
	public static final FigureId ID =
		new SimpleFigureId( TYPE, SOURCE, "Employee" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {
		
		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0d ), new Date() ) );

		// A total range has no period start to evaluate at, so it yields zero without reading the
		// document.
		if( figureParam.isTotal() ) {
			return new BasicResult( resultId, new SimpleDatedValue( new Value( 0d ), new Date() ) );
		}

		double entitlement = 0d;

		DateTime start = null;
		// Without a first date there is no reference point, so the zero result built above is
		// returned.
		if( ! figureParam.isTotal() && figureParam.getDate1() != null ) {
			start = new DateTime( figureParam.getDate1() );
		} else {
			return result;
		}
		
		Application application = document.getApplication();
		
		Employee empUtil = new de.norvovex.project.Employee( document );

		entitlement = document.doubleValue( "FlexibleTime" );

		// The stored base value counts only when its entry date lies before start; an entry dated
		// exactly on start or later resets the base to zero.
		if( document.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
			DateTime lastBooking = document.dateTimeValue( "DateEntryFlexibleTime" );
			if( lastBooking.compare( start ) >= 0 ) {
				entitlement = 0d;
			}
		}
		
		try {
			// Employees without a union contract at start keep only the base value; the catch
			// blocks below leave entitlement as it was when the exception was thrown.
			if( empUtil.isUnionContract( start ) ) {
				try {
					// Each element is cast to Document and its "Amount" is added, so a base of 10
					// with changes of 2 and -3 gives 9.
					Vector taChanges = empUtil.calculateFlexibleTime( start, true );
					for( int i = 0; i < taChanges.size(); i++ ) {
						Document doc = (Document) taChanges.elementAt( i );
						entitlement += doc.doubleValue( "Amount" );
					}
				} catch( InvalidDateException ex ) {
					application.log( ex );
				}
			}
		} catch( DatastoreException ex ) {
			application.log( ex );
		}
		
		// The result is stamped with the current time, not with the reference date.
		result = new BasicResult( resultId, new SimpleDatedValue( new Value( entitlement ), new Date() ) );

		if( figureParam.isAccumulated() ) {
		}

		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(
			DocumentId documentId,
			Document document ) {
		// The initial total for a document always starts at zero.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
