/*
 * Computes a project's profit as its calculated turnover minus its cost from the second tracked
 * source. Both come from the figures manager with the same client, parameter and maximum age.
 * Create builds a zero-valued result and attaches one result that holds the difference, and the
 * initial total is 0.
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

import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class ProfitTracked2Project extends AbstractProjectFigure {



	public final static FigureType TYPE = ProjectileFigureType.PROFIT;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED2; 
	/**
	 * Identifies this figure as profit from the second tracked source at project level, and create
	 * reuses it in the result id.
	 */
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



	public Result create( final String clientId, final FigureParam figureParam, final FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		// The base value is 0.0, and the difference is attached to it below through add rather
		// than set as its value.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		boolean deep = !figureParam.isFlat();

		ProjectDocument projectUtil = new ProjectDocument( document );
		double diff = 0;

		// Turnover comes from the calculated source, not a tracked one. Its value is read with
		// doubleValue directly, with no isNull check before it.
		double projectTurnover = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.CALCULATED, "Project" ), figureParam, maxAge, true ).getValue().getValue().doubleValue();
		double totalCost = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.COST, ProjectileFigureSource.TRACKED2, "Project" ), figureParam, maxAge, true ).getValue().getValue().doubleValue();

		// For example, turnover 1000.0 and cost 750.0 give a difference of 250.0, and any cost
		// above turnover gives a negative profit.
		diff = projectTurnover - totalCost;
		BasicResult diffResult = new BasicResult( resultId, new SimpleDatedValue( new Value( diff ), new Date() ) );
		result.add( diffResult );
		return result;
	}




	public FigureId getFigureId() {
		return ID;
	}




	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
