/*
 * Computes the tracked-time figure of a job, either for one parameter or in bulk for many jobs and
 * periods. For a total parameter the value is read straight from the job document's ActualTime
 * field; for a period it is asked from Job.findTrackedTime with the parameter's two dates. An
 * accumulated period result also adds the same figure for the previous period, fetched through the
 * FiguresManager, but only when the job's tracked start date lies before the period. Each result
 * is stamped with the current time.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.common.constants.TimeInterval;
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
import com.cyteto.v20.figures.base.BasicParamId;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The figure identity is fixed as TIME from TRACKED on Job, and the same ID is used for result
 * ids, for the previous-period lookup and for the initial total.
 */
public class TimeTrackedJob extends AbstractJobFigure{

	public static final FigureType TYPE = ProjectileFigureType.TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	
	@Override
	public Result create(
			String clientId, 
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge) {
		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		
		// A total skips the time records and relies on the stored ActualTime value, so it reflects
		// whatever that field holds at the moment of the call.
		if (figureParam.isTotal()){
			return new BasicResult(resultId, new SimpleDatedValue( new Value(document.get("ActualTime")), new Date()));
		}else{
			// A new cache is made on every call, so it is shared only within this one
			// findTrackedTime computation and never between figure requests.
			TimeTrackingCache cache = new TimeTrackingCache();
			Job job = new Job(document);
			double time = job.findTrackedTime(figureParam.getDate1(),figureParam.getDate2(),cache);
			BasicResult result =new BasicResult(resultId, new SimpleDatedValue( new Value(time), new Date()));
			if (figureParam.isAccumulated()){
				Date trackingStart = null;
				// The job's start comes from the START figure of the TRACKED source for the same
				// parameter; a null value leaves trackingStart null, and then no previous period
				// is added.
				Result jobStartResult = figuresManager.getFigure(clientId, new SimpleFigureId(ProjectileFigureType.START, SOURCE, "Job"), figureParam, maxAge, true );
				if (! jobStartResult.getValue().getValue().isNull()) trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
				// Earlier periods are summed in only while tracking began before this period's
				// first date. If previousPeriod keeps the accumulated flag, the nested request
				// repeats this test, so the chain walks back one period at a time until it reaches
				// the period holding the start date.
				if ((trackingStart!=null)&&(trackingStart.before(figureParam.getDate1()))){
					FigureParam previousPeriod =  BasicParam.previousPeriod(figureParam);
					Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Job"), previousPeriod, maxAge, true);
					result.add(previousResult);
				}
			}
			return result;
		}
	}
	
	


	/**
	 * Builds one result per job and per period from Job.findTrackedTimes, which answers all
	 * requested periods of a job in one call. The results are filled only for the PERIOD range,
	 * and unlike create no accumulation over earlier periods is applied.
	 */
	@Override
	public Collection<Result> createBulk(
			String clientId, 
			FigureRange range,
			TimeInterval interval,
			Collection<Document> documents,
			Collection<TimePeriod> timePeriods, 
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge,
			boolean isFlat) {
		Collection<Result> results = new ArrayList<Result>();
		if (range ==FigureRange.PERIOD){
			for (Document document: documents){
				Job job = new Job(document);
				Map<TimePeriod, Double> times = job.findTrackedTimes(timePeriods);
				for (Map.Entry<TimePeriod,Double> entry: times.entrySet()){
					TimePeriod timePeriod = entry.getKey();
					Double time = entry.getValue();
					// Each result id is assembled from the document link, the range, the interval,
					// the period's start and end times and the flat flag, so each job and period
					// pair gets its own id.
					ResultId resultId = new SimpleResultId( 
							ID, 
							new BasicParamId( 
									new DocumentId(document.createDocumentLink()),
									range,
									interval,
									timePeriod.getStart().getTime(),
									timePeriod.getEnd().getTime(),
									isFlat
									) );
					BasicResult result =  new BasicResult(resultId, new SimpleDatedValue( new Value(time.doubleValue()), new Date()));
					results.add(result);
					
				}
			}
		}else if (range == FigureRange.TOTAL){
		}
		return results;
	}




	@Override
	public FigureId getFigureId() {
		return ID;
	}




	/**
	 * Every job starts with an initial total of zero tracked time.
	 */
	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		return new InitialTotalResult(ID, documentId, new Value(0));
		
	}

	
	
}
