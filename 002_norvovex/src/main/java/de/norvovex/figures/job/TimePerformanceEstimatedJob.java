/*
 * Computes an estimated performance index for a job document: the job's estimated total time,
 * weighted by its employee-estimated completion percentage and divided by the working time
 * estimated up to now. The completion percentage is itself a figure, requested from the figures
 * manager with the same parameter, so that figure is computed first. The index comes back as a
 * single dated value under a time-performance/estimated job id, and its initial total always
 * starts at zero.
 */
package de.norvovex.figures.job;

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

import de.norvovex.project.Job;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimePerformanceEstimatedJob
		extends AbstractJobFigure {

	public static final FigureType TYPE = ProjectileFigureType.TIME_PERFORMANCE;
	public static final FigureSource SOURCE = ProjectileFigureSource.ESTIMATED;
	/**
	 * Other figures and the figures manager find this figure by the combination of type, source
	 * and the "Job" key.
	 */
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	@Override
	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		Application application = document.getApplication();

		// The result id pairs this figure's id with the parameter's id, so each parameter gets its
		// own result.
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		double estimatedTimeUntilNow = 0.0;
		DateTime today = application.now();
		today.setMidnight( false );
		Job jobUtil = new Job( document );
		// If the datastore fails, the error is only logged and the estimated time up to now stays
		// 0.0, which leaves the index at 0.0 through the guard below.
		try {
			estimatedTimeUntilNow = jobUtil.getEstimatedWorkingTime( null, today );
		} catch ( DatastoreException ex ) {
			application.log( ex );
		}

		double completion = 0.0;

		if ( completion <= 0.0 ) {
			// Fetches the job's employee-estimated completion figure for the same parameter and
			// age limit, and reads its numeric value as a percentage.
			Result jobEstimatedCompletionResult = figuresManager.getFigure(
					clientId,
					new SimpleFigureId( ProjectileFigureType.COMPLETION, ProjectileFigureSource.EMPLOYEE_ESTIMATED, "Job" ),
					figureParam, maxAge, true );
			completion = jobEstimatedCompletionResult.getValue().getValue().doubleValue();
		}

		double totalEstimatedTime = document.doubleValue( "EstimatedTime" );

		// Result.Value= (Job.EstimatedTime*Completion)/(EstimatedTimeUntilNow*100)
		double cpi = 0.0;

		// A zero estimate up to now would divide by zero, so the index then stays 0.0.
		if ( estimatedTimeUntilNow!=0 ) {
			// Example: 200 estimated hours at 50 percent completion with 80 hours estimated up to
			// now gives 200 * 50 / (100 * 80) = 1.25.
			cpi = totalEstimatedTime * completion / (100.0 * estimatedTimeUntilNow);
		}

		// The value is stamped with the moment of computation.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( cpi ), new Date() ) );

		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
