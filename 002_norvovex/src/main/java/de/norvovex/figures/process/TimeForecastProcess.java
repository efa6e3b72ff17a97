/*
 * Forecast time for a process, which create reports as a constant 0.0 stamped with the current
 * time; unlike the other process time figures it neither asks the figures manager nor adds job
 * values.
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimeForecastProcess extends AbstractProcessFigure {

    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.FORECAST;
    /**
     * Callers requesting this id receive zero from create whatever the period.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Process" );
    
    @Override
    public Result create(
        String clientId, 
        FigureParam figureParam, 
        FiguresManager figuresManager, 
        FigureAgeDefinition maxAge
    ) {
        
        Document document = figureParam.getDocument();

        new de.norvovex.pmkernel.Process( 
            document.getDatastore(),
            document.stringValue( "ProcessId" ) );

        // The id pairs this figure with the caller's parameter id, as in the summing process
        // figures.
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // The value is fixed at 0.0 regardless of dates, range or the process's jobs.
        BasicResult result = new BasicResult(
            resultId,
            new SimpleDatedValue(
                new Value( 0.0d ),
                new Date() ) );

        return result;
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal(DocumentId documentId, Document document) {
        // The initial total is zero as well, so totals and per-period values both start from 0.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
