/*
 * Builds a project's planned job turnover from its external jobs only. The project's jobs are
 * loaded, and those whose "External" field exists and is true are copied into a separate
 * collection. For each of these, the manager's job-level planned turnover figure is added into a
 * result that starts at zero. A request that is not flat then adds this same figure for every
 * direct subproject, which repeats the filtering one level down.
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

public class JobTurnoverPlanned2Project extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.JOB_TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED2;
	public static final FigureId ID = new SimpleFigureId(
			TYPE, SOURCE, "Project" );



	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		
		Document document = figureParam.getDocument();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
			new Value( 0.0 ), new Date() ) );

		Project projectUtil = new Project( document );

		boolean deep = !figureParam.isFlat();

		CollectionDocument jobs = projectUtil.getJobs( false, false );
		// The matches go into a new collection of the same application, so the loaded job list
		// itself is not changed.
		CollectionDocument externalJobs = new CollectionDocument( document.getApplication() );
		
		for ( int i=0; i<jobs.getDocumentCount(); i++) {
			
			Document job = jobs.getDocument( i );
			
			// A job without the field counts as internal, and has is checked first so the value is
			// read only when it exists. Example: three jobs, one with External true, one false and
			// one without the field, lead to a single job request below.
			if ( job.has( "External" ) && job.getValue( "External" ).booleanValue() ) {
				
				externalJobs.addDocument( job );
				
			}
			
		}

		for ( int j=0; j<externalJobs.getDocumentCount(); j++ ) {

			Document externalJob = externalJobs.getDocument( j );

			FigureParam jobParam = figureParam.forDocument( externalJob );

			// The per-job figure is JOB_TURNOVER2 with the PLANNED source, not with this class's
			// PLANNED2 source.
			Result jobResult = figuresManager.getFigure(
					clientId, new SimpleFigureId(
							ProjectileFigureType.JOB_TURNOVER2,
							ProjectileFigureSource.PLANNED, "Job" ),
					jobParam, maxAge, true );

			// Each external job's result is summed in, so a project with no external jobs keeps
			// 0.0 unless subprojects add to it.
			result.add( jobResult );

		}

		if ( deep ) {

			CollectionDocument subprojects = projectUtil.getSubprojects( false, false );

			for ( int subIndex = 0; subIndex < subprojects.getDocumentCount(); subIndex++ ) {

				Document subProject = subprojects.get( subIndex );

				FigureParam projectParam = figureParam.forDocument( subProject );

				// The recursion asks for this class's own key, so each subproject filters its own
				// external jobs the same way.
				Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId(
						TYPE, SOURCE, "Project" ), projectParam, maxAge, true );

				result.add( projectResult );

			}

		}

		return result;

	}


	public FigureId getFigureId() {
		
		return ID;
		
	}


	public Result createInitialTotal( DocumentId documentId, Document document ) {
		
		// The initial total is a fixed zero, whatever document is passed.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
		
	}

}
