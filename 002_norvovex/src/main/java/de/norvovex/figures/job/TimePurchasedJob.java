/*
 * Computes a job's purchased time for the parameter's period by passing the document and the
 * optional period dates to JobUtils. With accumulation turned on, it asks the figures manager for
 * the job's START figure of the same purchased source to find when tracking began. If tracking
 * began before the period start, it adds this same figure for the previous period. That request
 * accumulates again, so periods chain back to the one containing the tracking start. Initial
 * totals start at zero.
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * The type TimePurchasedJob provides the purchased time for a job.
 * @see JobUtils#findPurchasedTime
 */
public class TimePurchasedJob
		extends
		AbstractJobFigure {

	public static final FigureType TYPE = ProjectileFigureType.TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.PURCHASED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	@Override
	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		// Each bound stays null when the parameter carries no matching date.
		DateTime start = null;
		DateTime end = null;
		if ( figureParam.getDate1() != null ) {
			start = new DateTime( figureParam.getDate1() );
		}
		if ( figureParam.getDate2() != null ) {
			end = new DateTime( figureParam.getDate2() );
		}

		// Find purchased hours
		double time = JobUtils.findPurchasedTime( document, start, end );

		BasicResult result = new BasicResult(
				resultId, new SimpleDatedValue( new Value( time ), new Date() ) );

		// Accumulation needs no planning field. It depends only on the START figure computed
		// below.
		if ( figureParam.isAccumulated() ) {

			Date trackingStart = null;

			// Fetches the job's start date from the START figure with the PURCHASED source for the
			// same parameter.
			Result jobStartResult = figuresManager.getFigure(
					clientId,
					new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Job" ),
					figureParam, maxAge, true );

			// A null start value leaves trackingStart null, and then nothing from earlier periods
			// is added.
			if ( !jobStartResult.getValue().getValue().isNull() ) {
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			}

			// Example: if tracking started inside period P2 and the request is for P3, P2's
			// accumulated value is added. P2 then stops because its begin is not after the start.
			if (trackingStart != null
					&& trackingStart.before(figureParam.getDate1())) {

				// Add previous period
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );

				// Requesting the same type and source for the previous period makes that result
				// carry its own accumulation.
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
		// Purchased time starts its initial total at zero.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
