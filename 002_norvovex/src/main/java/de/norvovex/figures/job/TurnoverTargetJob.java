/*
 * Computes a job's target turnover: de.norvovex.project.Job.getTargetCostDouble yields the target
 * cost for the period, using the Projectile component's computation cache. Totals pass no period
 * bounds at all. A datastore failure is logged and leaves the value at zero instead of producing
 * an error result. Accumulated requests add the previous period's figure when the job's planning
 * begin lies before the current period's first day.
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverTargetJob extends AbstractJobFigure {

	public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

	public static final FigureSource SOURCE = ProjectileFigureSource.TARGET;

	public static final FigureId ID = new SimpleFigureId( TYPE,
			SOURCE,
			"Job" );




	@Override	
	public Result create( String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		Document document = figureParam.getDocument();

		Application application = document.getApplication();

		Projectile projectile = application.getComponentOfType( Projectile.class );

		// The cache comes from the Projectile component here, whereas the planned figure uses
		// ComputationCache.getInstance.
		ComputationCache recalculateCache = projectile.getComputationCache();

		// This pmkernel Job only supplies the planning begin date for accumulation; the cost is
		// computed by the project-package Job below.
		Job job = new Job( document );

		DateTime start = null;
		DateTime end = null;
		// totals use no period bounds
		if( !figureParam.isTotal() ) {
			if( figureParam.getDate1() != null ) {
				start = new DateTime( figureParam.getDate1() );
			}
			if( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}


		// Fully qualified because the simple name Job already refers to the imported pmkernel
		// class.
		de.norvovex.project.Job jobUtils = new de.norvovex.project.Job( document );
		// Starts at zero so that a failing lookup still yields a numeric result of 0.
		double restCost = 0;
		try {
			restCost = jobUtils.getTargetCostDouble( start, end, recalculateCache );
		}
		catch( DatastoreException e ) {
			application.log( e );
		}


		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( restCost ), new Date() ) );

		if( figureParam.isAccumulated() ) {
			Date planningStart = job.getBeginDatePlanning();

			// The planning begin, not a tracked start, decides whether earlier periods are added.
			// date1 is compared here even though totals ignore it for the cost.
			if( planningStart != null && planningStart.before( figureParam.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
				// Requests this same figure for the previous period; if that request is
				// accumulated too, it adds its own predecessor in turn.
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
		// The running total starts at zero under this figure id.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
