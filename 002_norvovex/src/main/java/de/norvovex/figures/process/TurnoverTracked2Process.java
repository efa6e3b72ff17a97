/*
 * Supplies the process-level turnover figure for the tracked2 source. create forwards everything
 * to AccumulateJobsFigure.accumulate with this class's ID, SOURCE and TYPE, and createInitialTotal
 * starts at 0.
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
 * Accumulate tracked2.
 */
public class TurnoverTracked2Process extends AbstractProcessFigure {

    public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED2;

    /**
     * Differs from the other process turnover IDs only by the tracked2 source.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Process" );


    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        // The result is whatever the shared helper returns for the tracked2 source. All arguments
        // are forwarded unchanged, so changes to the accumulation itself belong in the helper.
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
