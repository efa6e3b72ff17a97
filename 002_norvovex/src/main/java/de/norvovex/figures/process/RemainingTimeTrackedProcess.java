/*
 * Remaining tracked time for a process: the process's planned time minus all time tracked on its
 * jobs from the beginning up to the period's second date. Tracked time is gathered by summing the
 * tracked TIME job figures through AccumulateJobsFigure, and the difference is wrapped in a result
 * keyed by this figure and the caller's parameter id.
 */
package de.norvovex.figures.process;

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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.pmkernel.document.ProcessDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class RemainingTimeTrackedProcess extends AbstractProcessFigure {

    public final static FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Process" );
    
    @Override
    public Result create(
        String clientId, 
        FigureParam figureParam, 
        FiguresManager figuresManager, 
        FigureAgeDefinition maxAge
    ) {
        
        Document document = figureParam.getDocument();

        de.norvovex.pmkernel.Process process = new ProcessDocument( 
            document.getDatastore(),
            document.stringValue( "ProcessId" ) );

        // Planned time is read from the process itself rather than from a figure, so it does not
        // depend on the period.
        double estimatedTime = process.getPlannedTime();
        double trackedTime = 0;

        // tracked time from the beginning up to the end of the period
        BasicParam localParam = new BasicParam( 
            figureParam.getDocument(), 
            figureParam.getRange(), 
            figureParam.getInterval(), 
            null, 
            figureParam.getDate2(), 
            figureParam.isFlat() );

        // The job figure requested is TIME, not this class's REMAINING_TIME; ID only labels the
        // intermediate sum.
        Result trackedTimeFigure = AccumulateJobsFigure.accumulate( 
            ID, SOURCE, clientId, ProjectileFigureType.TIME, localParam, figuresManager, maxAge );

        // Without a result the tracked time stays 0 and the full planned time is reported.
        if( trackedTimeFigure != null ) {
            trackedTime = trackedTimeFigure.getValue().getValue().doubleValue();
        }

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        // Example: planned 40 and tracked 28 give 12; if tracked reaches 45 the result is -5,
        // since the difference is not clamped.
        BasicResult result = new BasicResult(
            resultId,
            new SimpleDatedValue(
                new Value( 
                    estimatedTime - trackedTime ),
                new Date() ) );

        return result;
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal(DocumentId documentId, Document document) {
        // Initial totals start at zero.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
