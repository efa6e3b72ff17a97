/*
 * Reports a job's planned time only when the project it belongs to is marked external, taking the
 * project from the job or else from the job's process. Otherwise the result stays 0.0. A total
 * parameter returns the job's EstimatedTime as stored. A period parameter returns the planned time
 * between the parameter's dates, rounded to four decimals. An accumulated parameter adds this same
 * figure for the previous period, and that request repeats the step, so periods chain back to the
 * one that contains BeginDatePlanning.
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

import de.norvovex.figures.employee.AbstractEmployeeFigure;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimePlannedExternalProjectsJob
		extends
		AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED_EXT_PROJECTS;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

	@Override
	public Result create(
			String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		Application application = document.getApplication();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// This zero result is what comes back when no project is found or the project is not
		// external.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		Job job = new JobDocument( document );
		Project project = job.getProject();
		// Fall back to the project of the job's process
		if ( project == null ) {
			de.norvovex.pmkernel.Process process = job.getProcess();
			project = process.getProject();
		}
		if ( project != null ) {
			Boolean ext = project.getExternal();
			if ( ext ) {
				// For totals, EstimatedTime is returned as stored, with no rounding and no period
				// check.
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
				// The computation cache is fetched per application, so this figure shares it with
				// other computations in the same application.
				ComputationCache computationCache = ComputationCache.getInstance( application );

				double time = 0.0;

				// Computes the planned time between the period's begin and end for this job.
				time = job.getPlannedTime( projectile, periodBegin.getTime(), periodEnd.getTime(), computationCache, false, false );

				// Rounded to four decimals, for example 2.50004 becomes 2.5.
				time = Value.round( time, 4 );

				result = new BasicResult( resultId, new SimpleDatedValue( new Value( time ), new Date() ) );

				if ( figureParam.isAccumulated() ) {

					// A missing BeginDatePlanning gives null here, which turns accumulation off
					// for this job.
					Date planningStart = document.dateValue( "BeginDatePlanning" ) != null
							? document.dateValue( "BeginDatePlanning" ).getTime() : null;

					// Earlier periods count only when planning began before this period's start.
					// If planning began inside the previous period, that period is added and its
					// own request stops there.
					if ( planningStart != null
					     && planningStart.before( figureParam.getDate1() ) ) {

						// Add previous period
						FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );

						// Uses the same type and source as this figure, so the previous period's
						// result already includes everything before it.
						Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), previousPeriod, maxAge, true );

						// Adds the accumulated earlier value into this period's result.
						result.add( previousResult );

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
		// External planned time starts its total at zero rather than at EstimatedTime.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
