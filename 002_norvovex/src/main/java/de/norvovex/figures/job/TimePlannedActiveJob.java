/*
 * Reports a job's planned time, but only while the job's project is in one of the workflow states
 * that the workflow configuration lists as active. In every other case the result stays 0.0. For a
 * total parameter it returns the job's EstimatedTime as stored. For a period it asks the job for
 * the planned time between the parameter's two dates and rounds it. An accumulated parameter also
 * adds this same figure for the previous period, chaining back period by period until the period
 * that holds the planning start.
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

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Collection;
import java.util.Date;

public class TimePlannedActiveJob
		extends
		AbstractJobFigure {

	public static final FigureType TYPE = ProjectileFigureType.TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED_ACTIVE;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	@Override
	public Result create(
			String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		Application application = document.getApplication();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// This zero result is returned when there is no project, no active value, or a state
		// outside the active set.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		Job job = new JobDocument( document );
		Project project = job.getProject();
		if ( project != null ) {
			String active = project.getActive();
			if ( active != null ) {
				// The active string is wrapped in a Value so that contains() compares it with the
				// configured active states, which are matched by equals.
				Value v = new Value( active );
				ProjectWorkflowConfig projectWorkflowConfig =
						application.getComponentOfType( ProjectWorkflowConfig.class );
				Collection activeStates = projectWorkflowConfig.getActiveStates();
				if ( activeStates.contains( v ) ) {

					// Totals skip all date handling and return EstimatedTime unrounded.
					if ( figureParam.isTotal() ) {
						return new BasicResult( resultId, new SimpleDatedValue(
								new Value( document.get( "EstimatedTime" ) ), new Date() ) );
					}

					DateTime periodBegin = null;
					if ( figureParam.getDate1() != null ) {
						periodBegin = new DateTime( figureParam.getDate1() );
					}

					DateTime periodEnd = null;
					if ( figureParam.getDate2() != null ) {
						periodEnd = new DateTime( figureParam.getDate2() );
					}

					Projectile projectile = application.getComponentOfType( Projectile.class );
					ComputationCache computationCache = ComputationCache.getInstance( application );

					double time = 0.0;

					// Planned time for the interval between the period's begin and end, sharing
					// the application-wide computation cache.
					time = job.getPlannedTime( projectile, periodBegin.getTime(), periodEnd.getTime(), computationCache, false, false );

					// Rounds to four decimal places, so for example 1.234567 becomes 1.2346.
					time = Value.round( time, 4 );

					result = new BasicResult( resultId, new SimpleDatedValue( new Value( time ), new Date() ) );

					if ( figureParam.isAccumulated() ) {

						// BeginDatePlanning is null when the job has no planning begin, and in
						// that case nothing is accumulated.
						Date planningStart = document.dateValue( "BeginDatePlanning" ) != null
								? document.dateValue( "BeginDatePlanning" ).getTime() : null;

						// Only a planning start before this period's begin pulls in earlier
						// periods. Example: if planning started inside period P2 and the request
						// is for P3, P2 is added, and P2's own request stops because the start is
						// not before P2's begin.
						if ( planningStart != null
						     && planningStart.before( figureParam.getDate1() ) ) {

							// Add previous period
							FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );

							// Requests this same figure for the previous period through the
							// manager, so that result already carries its own accumulation.
							Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), previousPeriod, maxAge, true );

							// Adds the previous period's accumulated value onto this period's
							// value.
							result.add( previousResult );

						}

					}

				}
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
		// The initial total is taken from EstimatedTime whatever the project's state.
		return new InitialTotalResult( ID, documentId, document.getValue( "EstimatedTime" ) );
	}

}
