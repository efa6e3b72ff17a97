/*
 * Computes a job's turnover figure by passing the job document and a start/end pair to
 * MonthlyRateUtils.calculateTurnover, then wrapping the number in a result stamped with the time
 * of computation. The bounds come from the parameter's two dates. For totals, the bounds can also
 * come from planning dates. The end bound is set to midnight before the calculation, and the
 * initial total is zero under the same figure id.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.MonthlyRateUtils;

import java.util.Date;

public class TurnoverEmployeesWorkingJob extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.TURNOVER_EMPLOYEES;

	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;

	/**
	 * Combines the turnover-employees type, the planned source and the "Job" key; getFigureId and
	 * createInitialTotal both hand out this id.
	 */
	public static final FigureId ID = new SimpleFigureId( TYPE,
			SOURCE,
			"Job" );

	@Override
	public Result create( String clientId,
			FigureParam param,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();

		// Pairing the figure id with the parameter's id keeps results for different parameter sets
		// apart.
		ResultId resultId = new SimpleResultId( ID, param.getId() );

		Application application = document.getApplication();

		DateTime start = null;
		DateTime end = null;
		if( param.getDate1() != null ) {
			start = new DateTime( param.getDate1() );
		}
		if( param.getDate2() != null ) {
			end = new DateTime( param.getDate2() );
		}
		// for totals, missing bounds come from the project's planning dates, or the job's own
		if( param.isTotal() && ( start == null || end == null ) ) {
			Document project = null;
			try {
				project = document.followLink( "Project", false );
			}
			catch( DataNotFoundException e ) {
				// A missing project is logged and an access failure is not, but in both cases
				// project stays null and the job's own planning dates are used.
				application.log( e );
			}
			catch( AccessException e ) {
			}
			// Each bound is filled only while still null, so a date given in the parameter wins
			// over the planning date. For example, with date1 set and date2 absent, start comes
			// from the parameter and end from ProjectEndDatePlanning.
			if( project != null ) {
				if( start == null ) {
					start = project.dateValue( "ProjectBeginDatePlanning" );
				}
				if( end == null ) {
					end = project.dateValue( "ProjectEndDatePlanning" );
				}
			} else {
				if( start == null ) {
					start = document.dateValue( "BeginDatePlanning" );
				}
				if( end == null ) {
					end = document.dateValue( "EndDatePlanning" );
				}
			}
		}
		// If no date2 is given and the fallback planning end is empty too, end stays null and is
		// passed on as it is; non-total calls with no date2 always reach here with end null.
		// Midnight is set so the end day itself is included.
		if( end != null ) {
			end.setMidnight( true );
		}
		// Start may be null here, because a non-total call without date1 never gets a fallback;
		// both bounds go to the calculation unchanged.
		double turnover = MonthlyRateUtils.calculateTurnover( document, start, end );
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( turnover ), new Date() ) );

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
