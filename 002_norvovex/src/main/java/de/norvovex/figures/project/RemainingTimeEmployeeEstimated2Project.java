/*
 * Builds the EMPLOYEE_ESTIMATED2 remaining time of a project from its external jobs only. Jobs
 * flagged External are gathered in a first pass. In a second pass, each gathered job's job-level
 * figure is requested under the plain EMPLOYEE_ESTIMATED source and added into one result. When
 * the parameter is not flat, each direct subproject adds this same EMPLOYEE_ESTIMATED2 project
 * figure, fetched through the figures manager, so nested subprojects are asked for the same
 * project figure.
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

public class RemainingTimeEmployeeEstimated2Project extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
	public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED2;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		BasicResult result = new BasicResult(
				resultId,
				new SimpleDatedValue(
						new Value( 0.0 ),
						new Date() ) );

		Project projectUtil = new Project( document );
		boolean deep = !figureParam.isFlat();

		CollectionDocument jobs = projectUtil.getJobs( false, false );

		// Holds the filtered jobs; it is built on the project document's application and is read
		// only by the second loop of this call.
		CollectionDocument externalJobs = new CollectionDocument( document.getApplication() );

		for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {

			Document job = jobs.getDocument( j );
			// A job counts only if it has the External field and that field is true, so a missing
			// field excludes it. For example, jobs A (External true), B (no field) and C (External
			// false) give one job request, for A.
			if ( job.has( "External" ) && job.getValue( "External" ).booleanValue() ) {
				externalJobs.addDocument( job );
			}

		}

		for ( int j = 0; j < externalJobs.getDocumentCount(); j++ ) {

			Document externalJob = externalJobs.getDocument( j );

			FigureParam jobParam = figureParam.forDocument( externalJob );

			// Job values are requested under EMPLOYEE_ESTIMATED; only the project-level requests
			// below use EMPLOYEE_ESTIMATED2.
			Result jobResult = figuresManager.getFigure(
					clientId,
					new SimpleFigureId( TYPE, ProjectileFigureSource.EMPLOYEE_ESTIMATED, "Job" ),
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

				// Subprojects are not filtered by the External field; only jobs are.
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

		return new InitialTotalResult(
				ID,
				documentId,
				new Value( 0 ) );

	}

}
