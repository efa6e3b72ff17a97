/*
 * Builds a process figure by summing the matching job figure over every job of the process. The
 * process is located through the "ProcessId" string of the parameter's document, each job gets a
 * parameter aimed at its own document, and the figures manager supplies each job value, which is
 * added into a result that starts at zero. The two overloads differ only in the extra flags handed
 * to the manager.
 */
package de.norvovex.figures.process;

import com.cyteto.v20.document.Document;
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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.ProcessDocument;

import java.util.Date;

public class AccumulateJobsFigure {

    /**
     * ID names the resulting process figure, while TYPE and SOURCE select the job figure to add
     * up; they need not match, as the remaining-time process figure sums TIME job figures under
     * its own ID.
     */
    public static Result accumulate( 
        FigureId ID,
        FigureSource SOURCE,
        String clientId, 
        FigureType TYPE,
        FigureParam figureParam, 
        FiguresManager figuresManager, 
        FigureAgeDefinition maxAge
    ) {
        
        Document document = figureParam.getDocument();

        // The result id combines the process-level ID with the incoming parameter's id, never a
        // job's.
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        BasicResult result = new BasicResult(
            resultId,
            new SimpleDatedValue(
                new Value( 0.0d ),
                new Date() ) );
        
        de.norvovex.pmkernel.Process process = new ProcessDocument( 
            document.getDatastore(),
            document.stringValue( "ProcessId" ) );

        // A process with no jobs yields the starting 0.0.
        for( Job job : process.getJobs() ) {

            FigureParam jobParam = figureParam.forDocument( job.getDocument() );

            Result jobResult = figuresManager.getFigure( 
                clientId, 
                new SimpleFigureId( 
                    TYPE, 
                    SOURCE, 
                    "Job" ), 
                jobParam, 
                maxAge, true );

            result.add( jobResult );
        }

        return result;
    }

    /**
     * Same summation, but recalculateNonPersistent and cacheFigure are passed through to every job
     * request; commissioned time calls it with both false.
     */
    public static Result accumulate( 
        FigureId ID,
        FigureSource SOURCE,
        String clientId, 
        FigureType TYPE,
        FigureParam figureParam, 
        FiguresManager figuresManager, 
        FigureAgeDefinition maxAge,
        boolean recalculateNonPersistent,
        boolean cacheFigure
    ) {
        
        Document document = figureParam.getDocument();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        BasicResult result = new BasicResult(
            resultId,
            new SimpleDatedValue(
                new Value( 0.0d ),
                new Date() ) );

        de.norvovex.pmkernel.Process process = new ProcessDocument( 
            document.getDatastore(),
            document.stringValue( "ProcessId" ) );

        for( Job job : process.getJobs() ) {
            
            FigureParam jobParam = figureParam.forDocument( job.getDocument() );

            Result jobResult = figuresManager.getFigure( 
                clientId, 
                new SimpleFigureId( 
                    TYPE, 
                    SOURCE, 
                    "Job" ), 
                jobParam, 
                maxAge, true, recalculateNonPersistent, cacheFigure );

            result.add( jobResult );
        }
        
        return result;
    }

}
