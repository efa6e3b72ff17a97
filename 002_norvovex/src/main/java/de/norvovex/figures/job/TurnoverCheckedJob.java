/*
 * Computes the checked turnover of a job by pricing its cost through ExternalJobPricing in
 * ASSESSABLE_TIME mode over the requested period, or without bounds when the parameter is a total.
 * The flow matches the chargeable variant: derive the period, price it, wrap the cost in a dated
 * result and, when accumulated, add the previous period's figure if the job's tracked start lies
 * before this period. Datastore failures are logged and returned as error results.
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

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverCheckedJob extends AbstractJobFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.CHECKED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );
	

	@Override
	public Result create(
			String clientId, 
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge) {
		
		
		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		// The cache is obtained for the application, not created per call, and is passed into the
		// pricing.
		ComputationCache computationCache = ComputationCache.getInstance(application);
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		try {

			DateTime start = null;
			DateTime end = null;

			// For totals both bounds stay null so the whole job is priced; for a period, a null
			// date leaves only that bound null.
			if (!figureParam.isTotal()){
				if (figureParam.getDate1() != null) start = new DateTime( figureParam.getDate1() );
				if (figureParam.getDate2() != null) end = new DateTime( figureParam.getDate2() );
			}
			double cost =0;
			// The seven-argument overload is called here, without the averaging flag that the
			// chargeable figure passes.
			cost = ExternalJobPricing.getExternalCost(
					document, 
					projectile.getSettings(), 
					start, 
					end, 
					computationCache,
					false,
					ExternalJobPricing.PricingMode.ASSESSABLE_TIME);
			BasicResult result = new BasicResult(resultId, new SimpleDatedValue( new Value(cost), new Date()));
			// The previous period's CHECKED turnover is requested from the FiguresManager and
			// added to this result; the test uses the job's TRACKED start date, and a null start
			// keeps the result to this period alone.
			if (figureParam.isAccumulated()){
				Date trackingStart = null;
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

	/**
	 * Every job starts with an initial checked turnover of zero.
	 */
	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		return new InitialTotalResult(ID, documentId, new Value(0));
	}
}
