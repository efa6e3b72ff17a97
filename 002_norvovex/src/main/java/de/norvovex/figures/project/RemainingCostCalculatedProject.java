/*
 * Computes a project's calculated remaining cost. It requests the job-level remaining cost figure
 * for each of the project's jobs and adds each result to a zero-valued base. Unless the parameter
 * is flat, it also requests this project-level figure for each direct subproject, which the
 * manager computes through this class again. Deeper levels are therefore reached by that recursion
 * rather than by walking the tree here.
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

public class RemainingCostCalculatedProject extends AbstractProjectFigure {



	public final static FigureType TYPE = ProjectileFigureType.REMAINING_COST;
	public final static FigureSource SOURCE = ProjectileFigureSource.CALCULATED; 
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



	


	public Result create( final String clientId, final FigureParam figureParam, final FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		// This is de.norvovex.project.Project, not the pmkernel Project used by the other project
		// figures, and it supplies both the jobs and the subprojects.
		Project projectUtil = new Project( document );
		boolean deep = !figureParam.isFlat();

		CollectionDocument jobs = projectUtil.getJobs( false, false );
		for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
			Document job = jobs.getDocument( j );
			// forDocument gives each job its own parameter, so the job figure is computed for that
			// job's document.
			FigureParam jobParam = figureParam.forDocument( job );

			Result jobResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), jobParam, maxAge, true );
			result.add( jobResult );
		}

		// With jobs at 100.0 and 50.0 and one subproject at 30.0, the result carries those three
		// results on top of its 0.0 base.
		if( deep ) {
			CollectionDocument subprojects = projectUtil.getSubprojects( false, false );
			for( int subIndex = 0; subIndex < subprojects.getDocumentCount(); subIndex++ ) {
				Document subproject = subprojects.get( subIndex );
				FigureParam projectParam = figureParam.forDocument( subproject );

				Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );
				result.add( projectResult );
			}     
		} 
		return result;		

	}

	




	public FigureId getFigureId() {
		return ID;
	}




	/**
	 * The initial total is 0, the same as the base value create starts from.
	 */
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
}
