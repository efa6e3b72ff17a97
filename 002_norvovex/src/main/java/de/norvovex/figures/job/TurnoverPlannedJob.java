/*
 * Computes a job's planned turnover for a period, with the period's external cost taken from
 * ExternalJobPricing. For an internal job, the default settings can force the value to zero.
 * Accumulated requests add the same figure for the previous period when the job's tracked start
 * lies before the current period. A DatastoreException anywhere in the computation is logged and
 * turned into an error result instead of a number.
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
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverPlannedJob extends AbstractJobFigure {

	public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;

	public static final FigureId ID = new SimpleFigureId( TYPE,
			SOURCE,
			"Job" );
	
	@Override	
	public Result create( String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		Application application = document.getApplication();
		// One computation cache per application, obtained here and passed into the pricing call.
		ComputationCache computationCache = ComputationCache.getInstance( application );

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// The Projectile component supplies the ProjectileDefault settings that decide the
		// internal-job case.
		Projectile projectile = application.getComponentOfType( Projectile.class );

		try {
			DateTime periodBegin = null;
			if( figureParam.getDate1() != null ) {
				periodBegin = new DateTime( figureParam.getDate1() );
			}
			DateTime periodEnd = null;
			if( figureParam.getDate2() != null ) {
				periodEnd = new DateTime( figureParam.getDate2() );
			}

			ProjectileDefault projectileDefault = projectile.getProjectileDefault();

			Job job = new Job( document );
			boolean jobExternal = job.getExternal();

			// internal jobs report zero when the default says so
			double externalCost;
			if( !jobExternal && projectileDefault.getOverwriteTurnoverPlannedWithNullForInternalDocuments() ) {
				externalCost = 0.0;
			} else {
				// Only the first element of the returned array is used as the turnover; both
				// period bounds may be null when the parameter has no dates.
				externalCost = ExternalJobPricing.getPlannedTimeExternalCost( document,
						projectileDefault,
						periodBegin,
						periodEnd,
						computationCache, false )[ 0 ];
			}

			BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( externalCost ), new Date() ) );

			if( figureParam.isAccumulated() ) {
				Date trackingStart = null;
				// Asks the figures manager for the tracked START figure of the same job with the
				// same parameter; it tells whether work on the job began before this period.
				Result jobStartResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Job" ), figureParam, maxAge, true );
				// An empty start value leaves trackingStart null, so nothing is added and the
				// result covers this period alone.
				if( !jobStartResult.getValue().getValue().isNull() ) {
					trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
				}
				// The previous period is only needed when tracking began before this period's
				// first day; otherwise no earlier period can hold turnover.
				if( trackingStart != null && trackingStart.before( figureParam.getDate1() ) ) {
					FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
					// The previous period's value comes through the figures manager under this
					// same figure id. If that request is accumulated as well, it adds its own
					// predecessor in the same way, so the sum reaches back period by period.
					Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), previousPeriod, maxAge, true );
					// Folds the earlier period's result into this one, turning the period value
					// into a running sum.
					result.add( previousResult );
				}
			}
			return result;
		}
		catch( DatastoreException ex ) {
			application.log( ex );
			// A null value with ResultType.Error lets callers tell a failed computation from a
			// real zero.
			return new BasicResult( resultId, null, ResultType.Error );
		}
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
