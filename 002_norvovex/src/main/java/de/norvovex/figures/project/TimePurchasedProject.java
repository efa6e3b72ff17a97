/*
 * Totals the purchased time of a project. Each job's job-level PURCHASED figure is added, and when
 * the parameter is not flat, each subproject's project-level PURCHASED figure is added as well.
 * The children are fetched through FiguresManager with a parameter rebound to their own document
 * and handed to result.add. All jobs count, regardless of any External field.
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

public class TimePurchasedProject extends AbstractProjectFigure {


    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.PURCHASED;
    /**
     * Project-level key with the time type and the PURCHASED source; the subproject loop rebuilds
     * an id from the same parts.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // Starts at 0, so a project with neither jobs nor subprojects returns 0.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0d ), new Date() ) );

    	Project project = new ProjectDocument( document );

    	// When false, only direct jobs are summed and subprojects are skipped.
    	final boolean deep = ! figureParam.isFlat();

        // Jobs
        EntityList jobs = project.getJobs();
        
		// Raw iterator, so each element is cast to Job; any other element type throws
		// ClassCastException.
		Iterator i = jobs.iterator();
		while( i.hasNext() ) {
			Job job = (Job) i.next();

			FigureParam jobParam = figureParam.forDocument( job.getDocument() );
			// Each job figure uses the same type and source at the "Job" level and the caller's
			// client, age limit and flag.
			Result jobResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), jobParam, maxAge, true );
			result.add( jobResult );
			
		}


        // Subprojects
        if( deep ) {
	        EntityList subprojects = project.getSubprojects();
	        for( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {
	        	Project subproject = (Project) subprojects.get( subIndex );
	            // The cast to ProjectDocument gives access to the subproject's document, which the
	            // recursive project figure is computed for.
	            FigureParam projectParam = figureParam.forDocument(((ProjectDocument) subproject).getDocument());
	            Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );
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
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // Starting total of 0 for the given document.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
