/*
 * Builds a project's planned JOB_TURNOVER2 figure as a sum of figures from the figures manager:
 * one job-level figure per job of the project and, unless the figure is flat, one project-level
 * figure per direct subproject. Nothing here reads dates or the range. The result starts at zero,
 * and each fetched result is added to it, with the figure parameters passed along for each
 * document.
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class JobTurnover2PlannedProject
		extends
		AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.JOB_TURNOVER2;

	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;

	public static final FigureId ID = new SimpleFigureId ( TYPE, SOURCE, "Project" );

	public JobTurnover2PlannedProject() {

	}



	@Override
	public Result create ( String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId ( ID, figureParam.getId() );

		// Starting from zero means a project with no jobs and no subprojects yields 0, as does a
		// flat one with no jobs.
		BasicResult result = new BasicResult ( resultId, new SimpleDatedValue ( new Value ( 0.0 ),
				new Date() ) );

		boolean deep = !figureParam.isFlat();

		Project projectUtil = new Project ( document );

		{
			CollectionDocument jobs = projectUtil.getJobs ( false, false );

			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
				Document job = jobs.getDocument ( i );
				// Each job is requested with this figure's parameters switched to the job
				// document, under the Job key of the same type and source.
				FigureParam jobParam = figureParam.forDocument ( job );
				Result jobResult = figuresManager.getFigure ( clientId,
						new SimpleFigureId ( TYPE, SOURCE, "Job" ),
						jobParam,
						maxAge,
						true );
				result.add ( jobResult );
			}
		}

		if ( deep ) {
			CollectionDocument subprojects = projectUtil.getSubprojects ( false, false );

			for ( int subIndex = 0; subIndex < subprojects.getDocumentCount(); subIndex++ ) {
				Document subProject = subprojects.get ( subIndex );

				// Subprojects are requested under this class's own ID, so each one is summed by
				// this same method for that subproject.
				FigureParam projectParam = figureParam.forDocument ( subProject );
				Result projectResult = figuresManager.getFigure ( clientId,
						new SimpleFigureId ( TYPE, SOURCE, "Project" ),
						projectParam,
						maxAge,
						true );
				result.add ( projectResult );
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
