/*
 * Estimates a project's turnover as the sum of the EMPLOYEE_ESTIMATED job figure of every job the
 * Project helper returns. Unless the parameter is flat, it also adds this same figure for each
 * subproject. Each figure comes from the FiguresManager under the caller's client id and maximum
 * age and is added into a result that starts at 0.0.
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
 * Calculates estimated turnover based on the values of the
 * calculation sheets.
 * <p>
 * Note that there are two different versions of this algorithm,
 * and the other one {@link TurnoverEmployeeEstimated2Project} 
 * only takes external jobs into account.
 * See also the comments of version 2.
 */
public class TurnoverEmployeeEstimatedProject

	extends AbstractProjectFigure {

	public static final FigureType TYPE =
		ProjectileFigureType.TURNOVER;
	public static final FigureSource SOURCE =
		ProjectileFigureSource.EMPLOYEE_ESTIMATED;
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
		
		boolean deep = !figureParam.isFlat ( );
		
		Project projectUtil = new Project ( document );

		CollectionDocument jobs = projectUtil.getJobs ( false, false );

		// Get turnover from all jobs, as every job might have
		// experience estimations:
		for ( int i = 0; i < jobs.getDocumentCount ( ); i++ ) {
			
			Document job = jobs.getDocument ( i );

			// Each job gets the project's parameter retargeted to the job document.
			FigureParam jobParam =
				figureParam.forDocument ( job );
				
			// Job figures use this figure's type and source under the "Job" key, so each job is
			// computed by a separate job-level figure.
			Result jobResult =
				figuresManager.getFigure (
					clientId,
					new SimpleFigureId ( TYPE, SOURCE, "Job" ),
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
				
				// Subprojects are computed by this same project figure and their results added.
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
