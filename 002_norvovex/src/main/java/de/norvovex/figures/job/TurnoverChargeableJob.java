/*
 * Computes the chargeable turnover of a job, for a period or in total, by handing the job document
 * and the period bounds to ExternalJobPricing.getExternalCost. The pricing mode and the averaging
 * flag come from two protected hooks, so a subclass can change how the cost is priced without
 * rewriting create. Accumulated results add the same figure for the previous period when the job's
 * tracked start lies before this period. Datastore failures become logged error results.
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

import de.norvovex.config.ProjectileSettings;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverChargeableJob extends AbstractJobFigure{

	private static final FigureType TYPE = ProjectileFigureType.TURNOVER;
	private static final FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
	private static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	/**
	 * Hook passed as the last argument of getExternalCost; it returns false here, and a subclass
	 * may override it.
	 */
	protected boolean getAveraged(){
		return false;
	}

	/**
	 * Hook that chooses the pricing mode, ASSESSABLE_TIME_UNCHECKED here, so hours are priced
	 * without the checked state the checked figure uses.
	 */
	protected ExternalJobPricing.PricingMode getPricingMode(){
		return ExternalJobPricing.PricingMode.ASSESSABLE_TIME_UNCHECKED;
	}
	
	@Override
	public Result create(
			String clientId, 
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge) {
		
		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		// The cache is obtained for the application rather than created per call as in the
		// tracked-time figure.
		ComputationCache computationCache = ComputationCache.getInstance(application);
		// getFigureId is used instead of ID, so a subclass that overrides it gets its own id on
		// the result and on the initial total.
		ResultId resultId = new SimpleResultId( getFigureId(), figureParam.getId() );
		try {

			DateTime start = null;
			DateTime end = null;

			// For totals both bounds stay null so the whole job is priced; for a period, a null
			// date leaves only that bound null.
			if (!figureParam.isTotal()){
				if (figureParam.getDate1() != null) start = new DateTime( figureParam.getDate1() );
				if (figureParam.getDate2() != null) end = new DateTime( figureParam.getDate2() );
			}
			ProjectileSettings projectileSettings = projectile.getSettings();
			double cost = ExternalJobPricing.getExternalCost(
					document,
					projectileSettings,
					start, 
					end, 
					computationCache,
					false,
					getPricingMode(),
					getAveraged());
			BasicResult result = new BasicResult(resultId, new SimpleDatedValue( new Value(cost), new Date()));
			if (figureParam.isAccumulated()){
				Date trackingStart = null;
				// The start date comes from the TRACKED start figure, not from a chargeable one,
				// while the previous period is requested under this class's own private TYPE and
				// SOURCE.
				Result jobStartResult = figuresManager.getFigure(clientId, new SimpleFigureId(ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Job"), figureParam, maxAge, true );
				if (! jobStartResult.getValue().getValue().isNull()) trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
				if ((trackingStart!=null)&&(trackingStart.before(figureParam.getDate1()))){
					FigureParam previousPeriod =  BasicParam.previousPeriod(figureParam);
					Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Job"), previousPeriod, maxAge, true);
					result.add(previousResult);
				}
			}
			return result;
		}catch (DatastoreException ex){
			application.log(ex);
			return new BasicResult(resultId,null,ResultType.Error);
		}
	}


	@Override
	public FigureId getFigureId() {
		return ID;
	}


	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		return new InitialTotalResult(getFigureId(), documentId, new Value(0));
	}


}
