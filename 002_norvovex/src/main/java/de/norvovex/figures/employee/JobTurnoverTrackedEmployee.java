/*
 * Computes an employee's tracked job turnover from the tracked turnover figure of each of the
 * employee's jobs. Jobs are always evaluated for the single period: an accumulated request is
 * downgraded to a period request. For an accumulated range, the running total comes from adding
 * this employee figure for the previous period. That previous value is added only when the
 * employee's tracking start date lies before Date1.
 */
package de.norvovex.figures.employee;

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
import com.cyteto.v20.figures.constants.FigureRange;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

public class JobTurnoverTrackedEmployee
extends AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.JOB_TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID =
		new SimpleFigureId( TYPE, SOURCE, "Employee" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0d ), new Date() ) );

		FigureRange figureRange = figureParam.getRange();
		// Accumulated, jobs are asked for this period alone; the previous period's value holds the rest.
		if( figureRange == FigureRange.ACCUMULATED ) {
			figureRange = FigureRange.PERIOD;
		}

		Employee employee = new EmployeeDocument( document );
		Iterator i = employee.getJobs().iterator();
		while( i.hasNext() ) {
			Job job = (Job)i.next();

			// The param is built by hand so that the adjusted range is used; the interval, both
			// dates and the flat flag are copied unchanged.
			FigureParam jobParam = new BasicParam( job.getDocument(), figureRange, figureParam.getInterval(),
				figureParam.getDate1(), figureParam.getDate2(), figureParam.isFlat() );
			Result jobsResult = figuresManager.getFigure(
				clientId,
				new SimpleFigureId( ProjectileFigureType.TURNOVER, SOURCE, "Job" ),
				jobParam,
				maxAge,
				true
			);

			result.add( jobsResult );
		}

		if( figureParam.isAccumulated() ) {
			Date trackingStart = null;

			// The employee's tracking START figure is fetched with the original param; a null
			// value means no start is known, so no previous period is added.
			Result employeeTrackStartResult = figuresManager.getFigure(
				clientId,
				new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Employee" ),
				figureParam,
				maxAge,
				true
			);
			
			if( ! employeeTrackStartResult.getValue().getValue().isNull() ) {
				trackingStart = employeeTrackStartResult.getValue().getValue().dateValue().getTime();
			}

			// For example, with tracking starting in January and Date1 in March, the February
			// figure is added. Because that figure is requested from this class again, it can
			// reach further back until the start date no longer lies before Date1.
			if( trackingStart != null && trackingStart.before( figureParam.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
				Result previousResult = figuresManager.getFigure(
					clientId,
					new SimpleFigureId( TYPE, SOURCE, "Employee" ),
					previousPeriod,
					maxAge,
					true
				);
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
	public Result createInitialTotal(
			DocumentId documentId,
			Document document ) {
		// The initial total for a document always starts at zero.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
