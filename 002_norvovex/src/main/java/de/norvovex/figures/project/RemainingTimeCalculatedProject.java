/*
 * Computes the project-level calculated remaining time by requesting the job-level figure of the
 * same type and source for each job document and adding every job result into one result. If the
 * parameter is not flat, each direct subproject contributes the same project-level figure, fetched
 * again through the figures manager, so nesting is handled one level per request. Jobs and
 * subprojects come as zero-indexed collections from a Project helper over the parameter's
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

public class RemainingTimeCalculatedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.CALCULATED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// The value begins at 0.0 with the current time; with no jobs and a flat parameter that is
		// the final figure.
		BasicResult result = new BasicResult(
				resultId,
				new SimpleDatedValue(
						new Value( 0.0 ),
						new Date() ) );

		Project projectUtil = new Project( document );
		boolean deep = !figureParam.isFlat();

		// Both flags are passed as false here and again for the subprojects below.
		CollectionDocument jobs = projectUtil.getJobs( false, false );

		for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {

			Document job = jobs.getDocument( j );

			FigureParam jobParam = figureParam.forDocument( job );

			// The caller's client ID and maxAge are passed through unchanged to each job request.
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

				Document subproject = subprojects.get( i );

				FigureParam figureParam2 = figureParam.forDocument( subproject );

				// Asks for the same figure key as ID, one level down, for each subproject.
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

		// The initial total is zero for any document, under this class's figure ID.
		return new InitialTotalResult(
				ID,
				documentId,
				new Value( 0 ) );

	}

}
