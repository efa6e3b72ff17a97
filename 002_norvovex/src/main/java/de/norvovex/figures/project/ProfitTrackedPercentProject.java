/*
 * Computes a project's profit margin in percent from its tracked turnover and tracked cost, both
 * fetched through the figures manager with the caller's parameter. A null figure counts as 0, and
 * a turnover of 0 yields a margin of 0 instead of a division by zero. Unlike the absolute tracked
 * profit figure, it adds no previous period.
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

public class ProfitTrackedPercentProject extends AbstractProjectFigure {


	public final static FigureType TYPE = ProjectileFigureType.PROFIT_PERCENT;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED; 
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );




	public Result create( final String clientId, final FigureParam param, final FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		ResultId resultId = new SimpleResultId( ID, param.getId() );

		double turnover = 0;
		Result turnoverResult = figuresManager.getFigure( clientId,
				new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.TRACKED, "Project" ),
				param, maxAge, true );
		// A figure whose value is null leaves turnover at 0, which later makes the margin 0
		// whatever the cost.
		if( !turnoverResult.getValue().getValue().isNull() ) {
			turnover = turnoverResult.getValue().getValue().doubleValue();
		}

		double cost = 0;
		Result costResult = figuresManager.getFigure( clientId,
				new SimpleFigureId( ProjectileFigureType.COST, ProjectileFigureSource.TRACKED, "Project" ),
				param, maxAge, true );
		// A null cost is treated as 0, which gives a margin of 100.0 for any nonzero turnover.
		if( !costResult.getValue().getValue().isNull() ) {
			cost = costResult.getValue().getValue().doubleValue();
		}

		double profit = 0.0;
		// Turnover 200.0 and cost 150.0 give (200 - 150) / 200 * 100 = 25.0. A cost above turnover
		// gives a negative margin: cost 300.0 gives -50.0.
		if( turnover != 0 ) {
			profit = ( turnover - cost ) / turnover * 100.0;
		}
		// When accumulated, turnover and cost are already those up to this period's end, so the
		// margin is computed from them and no earlier percentage is added.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( profit ), new Date() ) );
		return result;		

	}




	public FigureId getFigureId() {
		return ID;
	}




	/**
	 * The initial total is 0.
	 */
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}


}
