/*
 * Computes no value itself; it obtains the completion estimate from the result of the
 * employee-estimated remaining-time figure. When that figure returns a compound result, the entry
 * stored under this factory's ID is returned. Otherwise the manager is asked for this factory's
 * own figure key directly.
 */
package de.norvovex.figures.job;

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
import com.cyteto.v20.figures.base.BasicCompoundResult;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

/**
 * Job document figure
 * for the completion estimated by an employee,
 * taken from the compound remaining time estimate result. 
 */
public class CompletionEmployeeEstimatedJob extends AbstractJobFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.COMPLETION;
	public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
	public static final FigureId ID =
		new SimpleFigureId( TYPE, SOURCE, "Job" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Result result = figuresManager.getFigure( clientId,
				RemainingTimeEmployeeEstimatedJob.ID, figureParam, maxAge, true );
		
		if( result instanceof BasicCompoundResult ) {
			
			// A compound result holds several figures side by side; the completion part is picked
			// out by this figure's ID.
			return ((BasicCompoundResult)result).get( ID );
			
		} else {
			
			// Requests this factory's own ID from the manager. The cast means any Result that is
			// not a BasicResult raises ClassCastException here.
			result = figuresManager.getFigure( clientId, ID, figureParam, maxAge, true );
			return (BasicResult)result;
			
		}
		
	}
	
	@Override
	public FigureId getFigureId() {
		return ID;
	}
	
	@Override
	public Result createInitialTotal(
			DocumentId documentId,
			Document document ) {
		// The initial total is 0 regardless of the document.
		return new InitialTotalResult( ID, documentId, new Value(0));
	}
	
}
