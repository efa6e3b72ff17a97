/*
 * Derives a percentage from two other project figures fetched with the caller's parameter: PROFIT
 * from source TRACKED2 and TURNOVER from source CALCULATED. create divides the first by the second
 * and scales by 100. It then adds the quotient onto a zero-valued result, so the request's period,
 * flat and total settings apply to both inputs alike.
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Figure "Project" of type PROFIT_PERCENT from source TRACKED2: tracked profit as a percentage of
 * calculated turnover; deep, of the project with its subprojects.
 */
public class ProfitPercentTracked2Project extends AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.PROFIT_PERCENT;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED2;
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	@Override
	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
			new Value( 0.0 ), new Date() ) );

		double amount = 0.0;
		
		// Both inputs are requested with the unchanged figureParam, clientId and maxAge, so they
		// cover exactly the period and scope of this figure.
		double profitTracked = figuresManager.getFigure(clientId, new SimpleFigureId( ProjectileFigureType.PROFIT, ProjectileFigureSource.TRACKED2, "Project" ), figureParam, maxAge, true ).getValue().getValue().doubleValue();
		double projectTurnover = figuresManager.getFigure(clientId, new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.CALCULATED, "Project" ), figureParam, maxAge, true ).getValue().getValue().doubleValue();

		// A zero turnover leaves the percentage at 0 instead of dividing by zero; profit 250 on
		// turnover 1000 gives 25.0.
		if( projectTurnover !=0 )
			amount = ( profitTracked / projectTurnover ) * 100;

		// quotientResult uses the same resultId as result, which takes in its value through add.
		BasicResult quotientResult = new BasicResult( resultId, new SimpleDatedValue(
				new Value( amount ), new Date() ) );
		// Added onto the zero result; deep, both inputs already cover the subprojects, so no
		// subproject percentage is added to it.
		result.add( quotientResult );

		return result;
	}

	@Override
	public FigureId getFigureId(){
		return ID;
	}
	
	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
}
