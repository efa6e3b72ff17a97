/*
 * Produces the PLANNED remaining time of a project by requesting the PLANNED job-level remaining
 * time of each of its jobs and adding every result into one result. Unlike the PLANNED2 variant,
 * it applies no External filter. When the parameter is not flat, each direct subproject's PLANNED
 * project-level figure is requested through the figures manager and added, so each subproject is
 * asked for this same project figure.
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

public class RemainingTimePlannedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// The initial 0.0, dated now, is returned unchanged for a flat project without jobs.
		BasicResult result = new BasicResult(
				resultId,
				new SimpleDatedValue(
						new Value( 0.0 ),
						new Date() ) );
		
		// A flat parameter restricts the figure to this project's own jobs.
		boolean deep = !figureParam.isFlat();

		Project projectUtil = new Project( document );
		CollectionDocument jobs = projectUtil.getJobs( false, false );

		for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {

			Document job = jobs.getDocument( j );

			FigureParam jobParam = figureParam.forDocument( job );

			// The client ID and maxAge are passed through unchanged to each job request.
			Result jobResult = figuresManager.getFigure(
					clientId,
					new SimpleFigureId( TYPE, SOURCE, "Job" ),
					jobParam,
					maxAge,
					true );

			result.add( jobResult );

		}

		if ( deep ) { // Add remaining time of subprojects

			CollectionDocument subprojects = projectUtil.getSubprojects( false, false );

			for ( int i = 0; i < subprojects.getDocumentCount(); i++ ) {

				Document subProject = subprojects.get( i );

				FigureParam figureParam2 = figureParam.forDocument( subProject );

				// The same figure key as ID is requested one level down for each subproject.
				Result subprojectResult = figuresManager.getFigure(
						clientId,
						new SimpleFigureId( TYPE, SOURCE, "Project" ),
						figureParam2,
						maxAge,
						true );

				result.add( subprojectResult );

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

		// A zero initial total, under this figure ID, for any document.
		return new InitialTotalResult(
				ID,
				documentId,
				new Value( 0 ) );

	}

}
