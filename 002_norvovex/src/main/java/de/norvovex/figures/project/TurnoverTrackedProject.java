/*
 * Computes a project's tracked turnover from billed amounts over the parameter's window, taken
 * from Turnover.getBilledAmountsProject rather than from an invoice attachment. create derives the
 * bounds, reads the amount and wraps it in a result stamped with the current time. For accumulated
 * requests it attaches this same figure for the previous period, fetched through the figures
 * manager, but only when billing began before the period's start.
 */
package de.norvovex.figures.project;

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

public class TurnoverTrackedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	/**
	 * The same three parts are rebuilt inline in create to request the previous period's figure.
	 */
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, 
			"Project" );
	

	@Override
	public Result create( String clientId, FigureParam param, FiguresManager manager, 
			FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		Application app = document.getApplication();
		
		ResultId resultId = new SimpleResultId( ID, 
				param.getId() );
		// A total request ignores both dates; otherwise a missing date leaves that bound null when
		// passed to Turnover.
		DateTime from = null;
		DateTime to = null;
		if ( !param.isTotal() ) {
			if ( param.getDate1() != null ) {
				from = new DateTime( param.getDate1() );
			}
			if ( param.getDate2() != null ) {
				to = new DateTime( param.getDate2() );
			}
		}
		// Negated flat flag; it feeds both the billed amount and the first billed date, keeping
		// the two in one mode.
		boolean cumulated = !param.isFlat();

		double turnoverOverPeriod = Turnover.getBilledAmountsProject(app, 
				document, from, to, true, cumulated );

		// The value carries the time of computation, not the period's dates.
		BasicResult result = new BasicResult( resultId, 
				new SimpleDatedValue(new Value( turnoverOverPeriod ), new Date() ) );
		if ( param.isAccumulated() ) {
			Date valueDateFrom = null;
			// Tracking start is the first billed date; a null return means no earlier period is
			// fetched.
			DateTime trackingFrom = Turnover.getFirstBilledDate(app, document, cumulated, true);
			if ( trackingFrom != null ) {
				valueDateFrom = trackingFrom.getTime();
			}
			// Example: a period starting 1 April with billing first on 20 February attaches the
			// previous period's figure; billing first on 1 April does not, since before is strict.
			if ( valueDateFrom != null && valueDateFrom.before( param.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( param );
				Result current = manager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ),
						previousPeriod, maxAge, true );
				result.add( current );
			}

		}
		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(DocumentId id, Document document ) {
		// Zero is the starting total.
		return new InitialTotalResult( ID, id, new Value( 0 ) );
	}
	
}
