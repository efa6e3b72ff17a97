/*
 * Computes a job's planned time as a figure. A total parameter returns the job's stored
 * EstimatedTime. A period parameter asks the job for the planned time between the parameter's two
 * dates, using the application-wide computation cache, and rounds it to four decimals. When the
 * parameter is accumulated and the job's planning began before the period start, the manager is
 * asked for the same figure over the previous period, and that value is added. That request
 * accumulates in turn, so the chain ends at the period that holds the planning start.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * The type TimePlannedJob provides the planned time for a job.
 * @see Job#getPlannedTime
 */
public class TimePlannedJob
		extends AbstractJobFigure {

	/**
	 * TYPE and SOURCE are reused when this figure requests its own previous period, so the
	 * recursion stays on this figure.
	 */
	public static final FigureType TYPE = ProjectileFigureType.TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	@Override
	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Totals return early and carry EstimatedTime unrounded, so they skip the period
		// computation and its rounding.
		if ( figureParam.isTotal() ) {
			return new BasicResult( resultId, new SimpleDatedValue(new Value(document.get("EstimatedTime")), new Date()));
		}

		DateTime periodBegin = null;
		if ( figureParam.getDate1() != null ) {
			periodBegin = new DateTime( figureParam.getDate1() );
		}
		DateTime periodEnd = null;
		if ( figureParam.getDate2() != null ) {
			periodEnd = new DateTime( figureParam.getDate2() );
		}

		Projectile projectile = application.getComponentOfType( Projectile.class );
		ComputationCache computationCache = ComputationCache.getInstance( application );

		double time = 0.0;
		// Unlike the active and external variants, this computes directly on a Job built from the
		// document, with no project condition.
		Job job = new Job(document);
		// Uses the longer overload, passing TimeTrackingCache.NO_CACHE along with the remaining
		// flags.
		time = job.getPlannedTime(projectile, periodBegin.getTime(), periodEnd.getTime(),
				computationCache, false, false, TimeTrackingCache.NO_CACHE,
				false, true, true);
		// Example: a planned time of 7.123456 is reported as 7.1235.
		time = Value.round(time, 4);

		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( time ), new Date() ) );

		if ( figureParam.isAccumulated() ) {

			// With no BeginDatePlanning this is null and accumulation is skipped, so the result is
			// just this period's value.
			Date planningStart = document.dateValue("BeginDatePlanning") != null
					? document.dateValue("BeginDatePlanning").getTime() : null;

			// Stops the chain once a period begins at or after the planning start. Only periods
			// that start after planning began pull in their predecessor.
			if (planningStart != null
					&& planningStart.before(figureParam.getDate1())) {

				// Add previous period
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );

				// The previous period's result is fetched through the manager under the same age
				// limit, and it already includes all earlier periods.
				Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), previousPeriod, maxAge, true );

				result.add( previousResult );

			}

		}

		return result;
	}


	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		// The initial total is the job's EstimatedTime.
		return new InitialTotalResult( ID, documentId, document.getValue( "EstimatedTime" ));
	}

}
