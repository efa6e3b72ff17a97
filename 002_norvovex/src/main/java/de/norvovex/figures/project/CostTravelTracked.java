/*
 * Provides a project's tracked travel cost figure by handing all the work to the Turnover helper,
 * along with this figure's id, type and source.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;

import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

public class CostTravelTracked
		extends
		AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.COST_TRAVEL;

	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	
	
	public CostTravelTracked() {
	}



	@Override
	public Result create( String clientId, 
			FigureParam param, 
			FiguresManager figuresManager, 
			FigureAgeDefinition maxAge ) {
		
		// The date window and the flat and accumulated flags are all left to
		// Turnover.getCostAmount; this class adds no logic of its own.
		return Turnover.getCostAmount( clientId, param, figuresManager, maxAge, ID, TYPE, SOURCE );
	}



	@Override
	public FigureId getFigureId() {

		return ID;
	}



	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		
		// The initial total is numeric and starts at zero.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
}
