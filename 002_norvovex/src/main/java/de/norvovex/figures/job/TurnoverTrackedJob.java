/*
 * Computes a job's tracked turnover as the billed amounts reported by
 * Turnover.getBilledAmountsDocument for the period. Totals pass no bounds. Accumulated requests
 * check the tracked START figure of the job and, when tracking began before the period, add this
 * figure for the previous period through the figures manager. Each request repeats this check, so
 * the sum can extend back through earlier periods.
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

import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverTrackedJob extends AbstractJobFigure {


	public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

	public static final FigureId ID = new SimpleFigureId( TYPE,
			SOURCE,
			"Job" );

	/**
	 * @param figureParam
	 *            figureParam.getDate1() and figureParam.getDate2() are ignored
	 *            for totals
	 */
	@Override
	public Result create( String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		Application application = document.getApplication();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		DateTime start = null;
		DateTime end = null;
		// Period bounds are copied only for non-total requests, so totals reach the billing call
		// with both bounds null.
		if( !figureParam.isTotal() ) {
			if( figureParam.getDate1() != null ) {
				start = new DateTime( figureParam.getDate1() );
			}
			if( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}
		// The job document itself is the billing scope; the two boolean flags are passed as fixed
		// values.
		double turnover = Turnover.getBilledAmountsDocument( application, false, document, start, end, true );
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( turnover ), new Date() ) );

		if( figureParam.isAccumulated() ) {
			Date trackingStart = null;
			// Uses the same TRACKED source as this figure, so the start date comes from tracked
			// data of the same job and parameter.
			Result jobStartResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Job" ), figureParam, maxAge, true );
			if( !jobStartResult.getValue().getValue().isNull() ) {
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			}
			// When the start value is empty, or tracking began on or after date1, the result stays
			// limited to this period.
			if( trackingStart != null && trackingStart.before( figureParam.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
				// The earlier period is computed through the figures manager, so a
				// still-accumulated request there repeats this check one period further back.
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
