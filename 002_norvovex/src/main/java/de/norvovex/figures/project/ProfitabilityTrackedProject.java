/*
 * Computes a project's profitability in percent from its normalized cost and its estimated
 * turnover, taken from Turnover.getEstimatedTurnover with the same client, parameter and maximum
 * age. A turnover of 0 gives 0 instead of a division by zero. The figure is filed under the
 * tracked source even though its cost comes from the normalized one.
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

import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class ProfitabilityTrackedProject extends AbstractProjectFigure {


	public final static FigureType TYPE = ProjectileFigureType.PROFITABILITY;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED; 
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


	

	public Result create( final String clientId, final FigureParam param, final FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		ResultId resultId = new SimpleResultId( ID, param.getId() );

		// Cost comes from the normalized source, and its value is read without an isNull check.
		Result costResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.COST, ProjectileFigureSource.NORMALIZED, "Project" ), param, maxAge, true );
		double cost = costResult.getValue().getValue().doubleValue();

		double turnover = Turnover.getEstimatedTurnover( clientId, param, figuresManager, maxAge, document );

		double profitablility = 0.0;
		if ( turnover != 0 ) {
			// The ratio stays a fraction here and is scaled to percent when the value is built.
			// Turnover 400.0 and cost 300.0 give 0.25, stored as 25.0.
			profitablility = ( turnover - cost ) / turnover;
		}
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( profitablility * 100.0 ), new Date() ) );

		if ( param.isAccumulated() ) {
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
