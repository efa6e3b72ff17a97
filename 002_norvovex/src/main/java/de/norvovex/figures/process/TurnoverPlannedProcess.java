/*
 * Supplies the process-level turnover figure for the planned source. It hands all work to
 * AccumulateJobsFigure.accumulate, passing its own ID, SOURCE and TYPE, and gives an initial total
 * of 0.
 */
package de.norvovex.figures.process;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

/**
 * Accumulate planned.
 */
public class TurnoverPlannedProcess extends AbstractProcessFigure {

    public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

    public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;

    /**
     * Differs from the other process turnover IDs only by the planned source.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Process" );


    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        // The result is exactly what the shared helper returns. clientId, the param, the manager
        // and maxAge pass through unchanged, so this class only fixes which figure and source the
        // helper works on.
        return AccumulateJobsFigure.accumulate( ID, SOURCE, clientId, TYPE, figureParam, figuresManager, maxAge );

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
