/*
 * Computes a job's completion percentage from two other job figures fetched through the figures
 * manager with the same parameter. Those figures are the tracked time and the employee-estimated
 * remaining time. Completion is tracked divided by tracked plus remaining, times 100. When both
 * inputs sum to zero, the figure is 0.
 */
package de.norvovex.figures.job;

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
 * Job document figure
 * dividing the tracked time by the sum of tracked and employee-estimated
 * remaining time, as a percentage.
 */
public class CompletionCalculatedJob extends AbstractJobFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.COMPLETION;
	public static final FigureSource SOURCE = ProjectileFigureSource.CALCULATED;
	public static final FigureId ID =
		new SimpleFigureId( TYPE, SOURCE, "Job" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		
		// Both inputs use the caller's parameter, so they cover the same job and period as this
		// figure.
		Result remainingTimeResult = figuresManager.getFigure( clientId,
				RemainingTimeEmployeeEstimatedJob.ID, figureParam, maxAge, true );
		Result trackedTimeResult = figuresManager.getFigure( clientId,
				TimeTrackedJob.ID, figureParam, maxAge, true );
		
		double completion = 0;
		double trackedTime = trackedTimeResult.getValue().getValue().doubleValue();
		double remainingTime = remainingTimeResult.getValue().getValue().doubleValue();
		// Worked example: tracked 30 and remaining 10 give a total of 40. Completion is then 30 /
		// 40 = 0.75, stored as 75.
		double totalTime = trackedTime + remainingTime;
		
		// Without this check a zero total would divide 0 by 0 and yield NaN. Instead the figure
		// stays 0.
		if( totalTime != 0 )
			completion = trackedTime / totalTime;
		
		return new BasicResult( resultId,
			new SimpleDatedValue( new Value( completion * 100 ), new Date() ) );
		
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
