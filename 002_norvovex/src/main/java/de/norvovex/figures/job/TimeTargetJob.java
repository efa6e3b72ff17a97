/*
 * Computes a job's target time. A total parameter returns the TargetTime field as stored. A period
 * parameter returns the share of TargetTime that JobUtils assigns to the parameter's begin and end
 * dates. An accumulated parameter adds this same figure for the previous period when
 * BeginDatePlanning lies before the period start, and each of those requests repeats the step back
 * to the period that holds the planning begin. The initial total wraps TargetTime.
 */
package de.norvovex.figures.job;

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

import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimeTargetJob
		extends
		AbstractJobFigure {

	public static final FigureType TYPE = ProjectileFigureType.TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.TARGET;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	@Override
	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Totals return the raw TargetTime and skip the period share and the planning check.
		if ( figureParam.isTotal() ) {
			return new BasicResult( resultId, new SimpleDatedValue(new Value(document.get("TargetTime")), new Date()));
		}

		// A missing date leaves its bound null before both bounds are passed to JobUtils.
		DateTime periodBegin = null;
		if ( figureParam.getDate1() != null ) {
			periodBegin = new DateTime( figureParam.getDate1() );
		}
		DateTime periodEnd = null;
		if ( figureParam.getDate2() != null ) {
			periodEnd = new DateTime( figureParam.getDate2() );
		}

		double time = 0.0;
		// A datastore failure is logged and leaves the time at 0.0, so the figure still returns a
		// result.
		try {
			time = JobUtils.calculateTimePart( "TargetTime", document, periodBegin, periodEnd );
		} catch ( DatastoreException ex ) {
			document.getApplication().log( ex );
		}

		Date jobPlanningBegin = null;
		// The planning begin is read only when the field is set, so a job without it never
		// accumulates earlier periods.
		if ( !document.getValue( "BeginDatePlanning" ).isNull() ) {
			jobPlanningBegin = document.dateValue( "BeginDatePlanning" ).getTime();
		}

		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( time ), new Date() ) );

		if ( figureParam.isAccumulated() ) {
			// Earlier periods are added only when planning began before this period's first date.
			// Example: planning began inside P2 and the request is for P3, so P2 is added and P2's
			// own request stops.
			if ( jobPlanningBegin != null
					&& jobPlanningBegin.before( figureParam.getDate1() ) ) {

				// Add previous period
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );

				// The same type and source make the previous period's result already include all
				// periods before it.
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
		// The initial total wraps the TargetTime value in a new Value.
		return new InitialTotalResult( ID, documentId, new Value( document.getValue( "TargetTime" ) ) );
	}

}
