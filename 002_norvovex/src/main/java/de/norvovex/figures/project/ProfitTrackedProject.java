/*
 * Computes a project's tracked profit as tracked turnover minus tracked cost for the requested
 * period, with null figures counting as 0. For accumulated values it reads the tracking start
 * figure. If tracking began before the period's first date, it adds this same figure for the
 * previous period, which the manager computes through this class again. The chain of earlier
 * periods therefore stops at the first period whose first date is not after tracking start.
 */
package de.norvovex.figures.project;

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

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class ProfitTrackedProject extends AbstractProjectFigure {



	public final static FigureType TYPE = ProjectileFigureType.PROFIT;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED; 
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );





	public Result create( final String clientId, final FigureParam param, final FiguresManager figuresManager, FigureAgeDefinition maxAge ) { 

		ResultId resultId = new SimpleResultId( ID, param.getId() );


		double turnover = 0;
		Result turnoverResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.TRACKED, "Project" ), param, maxAge, true );
		if ( !turnoverResult.getValue().getValue().isNull() ) {
			turnover = turnoverResult.getValue().getValue().doubleValue();
		}

		double cost = 0;
		Result costResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.COST, ProjectileFigureSource.TRACKED, "Project" ), param, maxAge, true );
		if ( !costResult.getValue().getValue().isNull() ) {
			cost = costResult.getValue().getValue().doubleValue();
		}

		// Turnover 500.0 and cost 320.0 give 180.0, and a null turnover with cost 320.0 gives
		// -320.0.
		double profit = turnover - cost;
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( profit ), new Date() ) );

		// accumulated: add the previous period if tracking started before this one
		if ( param.isAccumulated() ) {
			Date trackingStart = null;
			Result jobStartResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Project" ), param, maxAge, true );
			if ( !jobStartResult.getValue().getValue().isNull() ) {
				// The start figure holds a date value, and a null value leaves trackingStart null,
				// so no earlier period is added.
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			}
			// param.getDate1() is compared only when a start exists, so it must then be non-null.
			// If periods are months starting on the first day and tracking began 15 February,
			// April adds March and March adds February. February stops there, because 15 February
			// is not before 1 February.
			if ( trackingStart != null && trackingStart.before( param.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( param );

				Result previousResult =	figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );
				result.add( previousResult );
			}
		}
		return result;
	}





	public FigureId getFigureId() {
		return ID;
	}




	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
}
