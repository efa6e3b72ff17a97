/*
 * Computes a project's target remaining time by summing results from other figures rather than by
 * reading the project document itself. Each job of the project contributes its job-level figure of
 * the same type and source. Unless the request is flat, each subproject also contributes this same
 * project-level figure, which makes the sum recurse through the figures manager. The sum starts at
 * 0.0, so a project with no jobs and no subprojects yields zero, and the initial total is zero as
 * well.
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

public class RemainingTimeTargetProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
    public static final FigureSource SOURCE = ProjectileFigureSource.TARGET;
    /**
     * Project-level identifier; create requests subproject figures under this same ID, which is
     * what carries the sum down the project tree.
     */
    public static final FigureId ID
            = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create(
    			String clientId,
                final FigureParam pFigureParam,
                final FiguresManager pFiguresManager,
                final FigureAgeDefinition pMaxAge
    ) {
        final Document document = pFigureParam.getDocument();
        final ResultId resultId = new SimpleResultId(
                ID,
                pFigureParam.getId()
        );
        
        // Accumulator seeded with 0.0 and stamped with the calculation time; every job and
        // subproject result is added into it.
        final BasicResult result = new BasicResult(
                resultId,
                new SimpleDatedValue( new Value( 0.0 ), new Date() )
        );
        
        // A flat request counts only the project's own jobs; otherwise the totals of subprojects
        // are folded in too.
        boolean deep = !pFigureParam.isFlat();
        
        final Project projectUtil = new Project( document );
        
        CollectionDocument jobs = projectUtil.getJobs( false, false );
        for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
        	Document job = jobs.getDocument( i );
        	// The parameter is moved to the job's document so the job figure is computed for that
        	// job instead of the project.
        	FigureParam jobParam = pFigureParam.forDocument( job );
        	// Each job uses the Job variant of this figure's type and source, requested through
        	// the manager rather than computed here.
        	Result jobResult = pFiguresManager.getFigure(
        	        clientId,
        			new SimpleFigureId( TYPE, SOURCE, "Job" ),
        			jobParam,
        			pMaxAge,
        			true
        	);
        	result.add( jobResult );
        }

        if( deep ) {
        	CollectionDocument subprojects = projectUtil.getSubprojects( false, false );
        	for( int i = 0; i < subprojects.getDocumentCount(); i++ ) {
            	Document subProject = subprojects.get( i );
            	FigureParam projectParam = pFigureParam.forDocument( subProject );
            	// Same ID as this class, so each subproject is summed the same way and adds its
            	// own subprojects while the request is not flat.
            	Result projectResult = pFiguresManager.getFigure(
            	        clientId,
            			new SimpleFigureId( TYPE, SOURCE, "Project" ),
            			projectParam,
            			pMaxAge,
            			true
            	);
            	result.add( projectResult );
    		}
        }
        

        return result;
    }

    
    @Override
    public FigureId getFigureId() {
        return ID;
    }


	@Override
	public Result createInitialTotal( DocumentId pDocumentId, Document pDocument ) {
		// Zero starting total for this figure; the passed document is not read.
		return new InitialTotalResult( 
				ID, 
				pDocumentId,
				new Value( 0 )
		);
	}


}
