/*
 * Computes a project's tracked turnover from invoices filed under the "Value" attachment name over
 * the parameter's window, in the same flow as the proforma figure but under its own figure type.
 * create converts the dates into bounds, gets the amount from Turnover and wraps it with the
 * current time. An accumulated request additionally attaches this figure for the previous period,
 * fetched through the figures manager, whenever the first billed date precedes the period's start.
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

public class TurnoverTrackedValueProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.TURNOVER_INVOICE_VALUE;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	/**
	 * Its three parts are repeated in create when the previous period is requested.
	 */
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );
	
	@Override
	public Result create( String clientId, FigureParam param, 
			FiguresManager manager, FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		Application app = document.getApplication();
		
		ResultId resultId = new SimpleResultId( ID, param.getId() );
		DateTime from = null;
		DateTime to = null;
		// Bounds are left null for a total request or for a missing date, so Turnover gets no
		// limit on that side.
		if ( !param.isTotal() ) {
			if ( param.getDate1() != null ) {
				from = new DateTime( param.getDate1() );
			}
			if ( param.getDate2() != null ) {
				to = new DateTime( param.getDate2() );
			}
		}
		// Selects which invoice attachment Turnover reads; this is the only input that differs
		// from the proforma figure.
		String attachmentName = "Value";
		// Inverse of the flat flag, used for both the amount and the first billed date.
		boolean cumulated = !param.isFlat();

		double turnoverOverPeriod = Turnover.getTurnoverInvoiceProject(app, 
				document, from, to, cumulated, attachmentName);

		BasicResult result = new BasicResult( resultId, 
				new SimpleDatedValue(new Value( turnoverOverPeriod ), new Date() ) );
		if ( param.isAccumulated() ) {
			Date valueDateFrom = null;
			DateTime trackingFrom = Turnover.getFirstBilledDate(app, document, cumulated, true);
			if ( trackingFrom != null ) {
				valueDateFrom = trackingFrom.getTime();
			}
			// Example: date1 of 1 October and a first billed date of 15 June attach the previous
			// period's figure; a null first billed date, or one on or after 1 October, leaves only
			// this period.
			if ( valueDateFrom != null && valueDateFrom.before( param.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( param );
				Result current = manager.getFigure( clientId, new SimpleFigureId( TYPE,
						SOURCE, "Project" ), previousPeriod, maxAge, true );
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
		// A document's starting total is zero.
		return new InitialTotalResult( ID, id, new Value( 0 ) );
	}
	
}
