/*
 * Builds a project's tracked time acquisition. For each job of the project, it requests the "Job"
 * figure of the same type and source from the figures manager and adds it into a result that
 * starts at zero. Subprojects are not visited, and the flat flag is not consulted.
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

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

/**
 * Tracked time acquisition of a project, summed over its jobs
 */
public class TimeAcquisitionTrackedProject extends AbstractProjectFigure {

    
    public final static FigureType TYPE = ProjectileFigureType.TIME_ACQUISITION;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    
    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // Starting from 0.0 dated now means a project without jobs still returns a valid zero
        // result.
        BasicResult result = new BasicResult( 
                resultId,
                new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
        
        // Wrapping the raw document as a ProjectDocument gives access to its list of jobs.
        Project project = new ProjectDocument( document );
        
        Iterator i = project.getJobs().iterator();
        while( i.hasNext() ) {
            Job job = (Job)i.next();
            // The job's parameter is derived from the project's parameter and points at the job's
            // own document.
            FigureParam jobParam = figureParam.forDocument( job.getDocument() );
            Result jobResult = figuresManager.getFigure(
                    clientId,
                    new SimpleFigureId( TYPE, SOURCE, "Job" ),
                    jobParam,
                    maxAge,
                    true );
            // Example: two jobs reporting 3.5 and 4.0 are added into the result, giving 7.5.
            result.add( jobResult );
        }
        
        return result;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId,
            Document document ) {
        // The initial total is always zero, regardless of the document passed in.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
