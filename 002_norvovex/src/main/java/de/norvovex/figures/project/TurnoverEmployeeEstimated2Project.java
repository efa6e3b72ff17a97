/*
 * Estimates a project's turnover by adding the EMPLOYEE_ESTIMATED job figure of each of its jobs
 * flagged External. Unless the parameter is flat, it then adds this same figure for each
 * subproject. Every figure is requested through the FiguresManager with the caller's client id and
 * maximum age. Each result is added into a result that starts at 0.0, so a project with no
 * matching jobs or subprojects yields 0.0.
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
 * Calculates an estimated turnover based on the values of the
 * calculation sheets.
 * <p>
 * This is a second supported algorithm, which only takes the external
 * jobs of the project into account. See also the 
 * {@link TurnoverEmployeeEstimatedProject} for a version which uses
 * all jobs of the project.
 */
public class TurnoverEmployeeEstimated2Project

	extends AbstractProjectFigure {

	public static final FigureType TYPE =
		ProjectileFigureType.TURNOVER;
	public static final FigureSource SOURCE =
		ProjectileFigureSource.EMPLOYEE_ESTIMATED2;
	public static final FigureId ID =
		new SimpleFigureId ( TYPE, SOURCE, "Project" );
	
	
	@Override
	public Result create (
		String clientId,
		FigureParam figureParam,
		FiguresManager figuresManager,
		FigureAgeDefinition maxAge ) {
	
		Document document = figureParam.getDocument ( );
		
		ResultId resultId =
			new SimpleResultId ( ID, figureParam.getId ( ) );
		
		BasicResult result =
			new BasicResult (
				resultId,
					new SimpleDatedValue (
						new Value ( 0.0 ),
						new Date ( ) ) );
		
		Project projectUtil = new Project ( document );
		
		boolean deep = !figureParam.isFlat ( );
		
		CollectionDocument jobs = projectUtil.getJobs ( false, false );
		
		// Collect external jobs:
		CollectionDocument externalJobs =
			new CollectionDocument ( document.getApplication ( ) );
			
		for ( int i = 0; i < jobs.getDocumentCount ( ); i++ ) {
			
			Document job = jobs.getDocument ( i );
			
			// Jobs without an External field, or with it false, are left out.
			if ( job.has ( "External" ) &&
				job.getValue ( "External" ).booleanValue ( ) )
				
				externalJobs.addDocument ( job );
		}
		
		// Get turnover from all external jobs:
		for ( int j = 0; j < externalJobs.getDocumentCount ( ); j++ ) {
			
			Document externalJob = externalJobs.getDocument ( j );
			
			// The project's parameter, retargeted to the job document.
			FigureParam jobParam =
				figureParam.forDocument ( externalJob );
				
			// Uses the job figure of the EMPLOYEE_ESTIMATED source rather than this class's
			// SOURCE; the all-jobs project figure requests the same job figure, so only the choice
			// of jobs differs.
			Result jobResult =
				figuresManager.getFigure (
					clientId,
					new SimpleFigureId (
						TYPE, ProjectileFigureSource.EMPLOYEE_ESTIMATED, "Job" ),
					jobParam,
					maxAge,
					true );
			
			result.add ( jobResult );
		}

		if ( deep ) {
			
			// Deep search: Add the figures of all subprojects:
			
			CollectionDocument subprojects =
				projectUtil.getSubprojects ( false, false );
			
			for ( int subIndex = 0; subIndex < subprojects.getDocumentCount ( ); subIndex++ ) {
				
				Document subProject = subprojects.get ( subIndex );
				
				FigureParam projectParam = figureParam.forDocument ( subProject );
				
				// Each subproject is computed by this same figure through the FiguresManager, so
				// its external jobs are added here too.
				Result projectResult = figuresManager.getFigure (
					clientId, new SimpleFigureId ( TYPE, SOURCE, "Project" ),
					projectParam, maxAge, true );
				
				result.add ( projectResult );
			}
		}
		
		return result;
	}
	
	
	@Override
	public FigureId getFigureId ( ) {
		return ID;
	}
	
	
	@Override
	public Result createInitialTotal (
		DocumentId documentId, Document document ) {

		// Every total of this figure starts at 0.
		return new InitialTotalResult ( ID, documentId, new Value ( 0 ) );
	}
}
