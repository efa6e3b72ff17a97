/*
 * Supplies the process-level turnover figure for the forecast source. create builds a result keyed
 * by this figure's ID and the param's id, and its value is always 0.0, dated at the moment of the
 * call. createInitialTotal likewise starts the running total at 0, so the figure reports zero
 * whatever the process document holds.
 */
package de.norvovex.figures.process;

import com.cyteto.v20.application.Application;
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

import de.norvovex.pmkernel.Process;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Set forecast for process base.
 */
public class TurnoverForecastProcess extends AbstractProcessFigure {

    public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

    public static final FigureSource SOURCE = ProjectileFigureSource.FORECAST;

    /**
     * Combines the turnover type, the forecast source and the "Process" scope. The planned, target
     * and tracked2 process figures share this type and scope, so only SOURCE tells their IDs
     * apart.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Process" );


    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        Document document = figureParam.getDocument();
        Application application = document.getApplication();
        Process process = new Process( document.getDatastore(), document.stringValue( "ProcessId" ) );

        // Pairing the figure ID with the param's id keeps results for different params distinct.
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // The value is fixed at 0.0 and dated now, not taken from the process.
        return new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // Running totals for this figure start from 0.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
