/*
 * Computes a project's tracked time by summing the job time figure of only those jobs whose
 * External field is true. Unless the request is flat, it also adds the same project figure for
 * each subproject. The jobs from getJobs(false, false) are first filtered into their own
 * collection. Each kept job's figure is then requested from the FiguresManager under the TRACKED
 * source rather than TRACKED2, and added onto a zero-valued result. Subprojects are requested
 * under this class's own figure ID, so descending further through the project tree goes back
 * through the manager. The initial total is always zero.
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

/**
 * Collects tracked time for all jobs of the project with External=true.
 * 
 */
public class TimeTracked2Project extends AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.TIME;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED2;
	/**
	 * Labels every result built here and matches the ID requested for subprojects in create.
	 */
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



	@Override
	public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		ResultId resultId = new SimpleResultId( ID, param.getId() );
		// Starting at 0.0 means a project with no external jobs and no subprojects yields zero,
		// and each later figure is merged in with add.
		BasicResult result = new BasicResult( resultId,
                new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		Project projectUtil = new Project( document );
		// A flat request skips the subproject pass below, so only this project's own external jobs
		// count.
		boolean deep = !param.isFlat();

		CollectionDocument jobs = projectUtil.getJobs( false, false );
		CollectionDocument externalJobs = new CollectionDocument( document.getApplication() );
		for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
			Document job = jobs.getDocument( i );
			// The has check keeps jobs without an External field from being read; such jobs and
			// jobs with External false are left out.
			if ( job.has( "External" ) && job.getValue( "External" ).booleanValue() ) {
				externalJobs.addDocument( job );
			}
		}

		for ( int j = 0; j < externalJobs.getDocumentCount(); j++ ) {

			Document externalJob = externalJobs.getDocument( j );
			FigureParam jobParam = param.forDocument(externalJob);

			// The job-level figure comes from the TRACKED source, so the per-job time is the same
			// one TimeTrackedProject sums; only the job selection differs.
			Result jobResult = figuresManager.getFigure( clientId,
					new SimpleFigureId( TYPE, ProjectileFigureSource.TRACKED, "Job" ),
					jobParam, maxAge, true );
			result.add(jobResult);

		}

		if (deep) {
			CollectionDocument subprojects = projectUtil.getSubprojects( false, false );
			for ( int subIndex = 0; subIndex < subprojects.getDocumentCount(); subIndex++ ) {

				Document subProject = subprojects.get( subIndex );
				FigureParam projectParam = param.forDocument(subProject);

				// Requests this class's own figure ID for the subproject, so its external jobs,
				// and its own subprojects if that param is not flat, are summed by the same logic.
				Result projectResult = figuresManager.getFigure( clientId,
						new SimpleFigureId(TYPE, SOURCE, "Project"),
						projectParam, maxAge, true);
				result.add(projectResult);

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
		// The initial total is zero whatever the document holds.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
