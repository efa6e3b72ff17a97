/*
 * Computes a project's employee-estimated completion by averaging the same figure over the
 * project's jobs. Each job's employee-estimated completion is requested from the figures manager
 * with the parameters narrowed to that job. It is fed into an Average with the job's actual time
 * plus its time to completion as the weight. The resulting average is added to a zero-valued
 * result stamped with the current time.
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
import com.cyteto.v20.util.Average;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

public class CompletionEmployeeEstimatedProject extends AbstractProjectFigure
{

    public static final FigureType TYPE = ProjectileFigureType.COMPLETION;
    public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    public CompletionEmployeeEstimatedProject()
    {
    }

    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {

        Document document = figureParam.getDocument();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0d ), new Date() ) );

        Average average = new Average();

        Project project = new ProjectDocument( document );

        // In flat mode only the jobs from getJobs are averaged; otherwise the wider list from
        // findAllJobs is used.
        EntityList jobs = null;
        if ( figureParam.isFlat() )
        {
            jobs = project.getJobs();
        }
        else
        {
            jobs = project.findAllJobs();
        }

        Iterator i = jobs.iterator();
        while ( i.hasNext() )
        {
            Job job = (Job) i.next();
            FigureParam jobParam = figureParam.forDocument( job.getDocument() );
            // The request keeps this figure's type and source but switches to the "Job" scope, so
            // each job supplies its own employee estimate.
            Result jobResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), jobParam, maxAge, true );
            Value v = jobResult.getValue().getValue();
            // Jobs are weighted by actual plus remaining time, so a job with 10 hours booked and
            // 30 to go weighs four times as much as one with 5 booked and 5 to go.
            average.add( v.doubleValue(), job.getActualTime() + job.getTimeToCompletion() );
        }

        // The average is added to the zero base result rather than replacing it.
        result.add( new BasicResult( resultId, new SimpleDatedValue( new Value( average.getAverage() ), new Date() ) ) );

        return result;
    }

    public FigureId getFigureId()
    {
        return ID;
    }

    /**
     * The initial total is zero for the given document id, and the document is not read.
     */
    public Result createInitialTotal( DocumentId documentId, Document document )
    {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
