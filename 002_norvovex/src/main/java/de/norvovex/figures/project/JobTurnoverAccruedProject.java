/*
 * Builds a project's accrued job turnover by adding up job-level figures from the figures manager,
 * one for each job that getJobs returns when given the deep flag. For an accumulated figure, the
 * jobs are asked for PERIOD values only. The previous period's project figure is added when the
 * project's tracked START lies before date1, so the running total is carried at project level
 * rather than per job.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.document.CollectionDocument;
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

import de.norvovex.pmkernel.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class JobTurnoverAccruedProject
		extends
		AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.JOB_TURNOVER;

	public static final FigureSource SOURCE = ProjectileFigureSource.ACCRUED;

	public static final FigureId ID = new SimpleFigureId ( TYPE, SOURCE, "Project" );

	public JobTurnoverAccruedProject() {

	}



	@Override
	public Result create ( String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId ( ID, figureParam.getId() );

		BasicResult result = new BasicResult ( resultId, new SimpleDatedValue ( new Value ( 0.0 ),
				new Date() ) );

		// Only the job parameters use this converted range; figureParam itself is unchanged, and
		// its isAccumulated still decides the previous-period step below.
		FigureRange figureRange = figureParam.getRange();
		if ( figureRange == FigureRange.ACCUMULATED ) {
			figureRange = FigureRange.PERIOD;
		}

		boolean deep = !figureParam.isFlat();

		Project projectUtil = new Project ( document );

		{
			// deep is handed to getJobs here, and this class has no separate loop over
			// subprojects.
			CollectionDocument jobs = projectUtil.getJobs ( deep, false );

			for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
				Document jobDoc = jobs.getDocument ( j );
				Job jobEntity = new Job ( jobDoc );

				// Accumulated, jobs are asked for this period alone; the previous period's value
				// holds the rest.
				FigureParam jobParam = new BasicParam ( jobEntity.getDocument(), figureRange,
						figureParam.getInterval(), figureParam.getDate1(), figureParam.getDate2(),
						figureParam.isFlat() );
				// Every job result is added to the running sum that started at 0.0.
				Result jobsResult = figuresManager.getFigure ( clientId,
						new SimpleFigureId ( TYPE, SOURCE, "Job" ),
						jobParam,
						maxAge,
						true );
				result.add ( jobsResult );
			}
		}

		if ( figureParam.isAccumulated() ) {

			Date trackingStart = null;
			{
				// The START figure comes from the TRACKED source, not from this figure's ACCRUED
				// source, and is asked with the unchanged figureParam.
				Result projectTrackStartResult = figuresManager.getFigure (
						clientId,
						new SimpleFigureId (
								ProjectileFigureType.START,
								ProjectileFigureSource.TRACKED,
								"Project" ),
						figureParam,
						maxAge,
						true );
				if ( !projectTrackStartResult.getValue().getValue().isNull() ) {
					trackingStart =
							projectTrackStartResult.getValue().getValue().dateValue().getTime();
				}
			}
			// A null start, or one not before date1, ends the chain and leaves only this period's
			// job sum. Example: a period whose date1 equals the tracked start adds nothing
			// earlier.
			if ( trackingStart != null &&
					trackingStart.before ( figureParam.getDate1() ) ) {

				FigureParam previousPeriod = BasicParam.previousPeriod ( figureParam );
				Result previousResult = figuresManager.getFigure ( clientId,
						new SimpleFigureId ( TYPE, SOURCE, "Project" ),
						previousPeriod,
						maxAge,
						true );
				result.add ( previousResult );
			}

		}

		return result;
	}



	@Override
	public FigureId getFigureId() {
		return ID;
	}



	@Override
	public Result createInitialTotal ( DocumentId documentId, Document document ) {
		// An initial total starts at zero.
		return new InitialTotalResult ( ID, documentId, new Value ( 0 ) );
	}

}
