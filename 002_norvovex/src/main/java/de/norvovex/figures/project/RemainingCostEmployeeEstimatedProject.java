/*
 * Builds the project-level remaining cost from employee estimates by asking the figures manager
 * for the matching job-level figure of each job in the project and adding every job result into
 * one result. Unless the parameter is flat, it also requests this same project-level figure for
 * each direct subproject, so deeper levels are reached through further manager requests rather
 * than by walking the tree here. The project is read through a ProjectDocument wrapper over the
 * parameter's document. createInitialTotal supplies a zero total tied to the figure ID.
 */
package de.norvovex.figures.project;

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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

public class RemainingCostEmployeeEstimatedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.REMAINING_COST;
	public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
	/**
	 * Figure key used by getFigureId, the result ID and the subproject requests; job values are
	 * fetched under the same type and source, with "Job" in place of "Project".
	 */
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	@Override
	public Result create(
			String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Starts at 0.0 stamped with the current time, so a project with no jobs and no
		// subprojects yields zero.
		BasicResult result = new BasicResult(
				resultId,
				new SimpleDatedValue(
						new Value( 0.0 ),
						new Date() ) );

		// A flat parameter means direct jobs only; otherwise the subproject figures are added too.
		boolean deep = !figureParam.isFlat();

		Project project = new ProjectDocument( document );
		EntityList jobs = project.getJobs();
		for ( Iterator i = jobs.iterator(); i.hasNext(); ) {

			Job job = ( Job ) i.next();

			FigureParam jobParam = figureParam.forDocument( job.getDocument() );

			Result jobResult = figuresManager.getFigure(
					clientId,
					new SimpleFigureId( TYPE, SOURCE, "Job" ),
					jobParam,
					maxAge,
					true );

			result.add( jobResult );

		}

		if ( deep ) { // Add remaining cost of subprojects

			EntityList subprojects = project.getSubprojects();

			for ( int i = 0; i < subprojects.size(); i++ ) {

				// The cast to ProjectDocument below holds only if each subproject entry is that
				// wrapper.
				Project subproject = ( Project ) subprojects.get( i );

				FigureParam figureParam2 = figureParam.forDocument(
						( ( ProjectDocument ) subproject ).getDocument() );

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
