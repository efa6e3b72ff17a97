/*
 * Declares the project cost figure under the performance-index source so the figures manager can
 * resolve its id; create yields null on every call, and the only concrete value produced is the
 * zero initial total.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

/**
 * Cost performance index of a project; no result is calculated.
 *
 */
public class CostPerformanceIndex extends AbstractProjectFigure {

    /**
     * Unlike its sibling figures this class keeps no separate TYPE and SOURCE constants; both are
     * written directly into the id.
     */
    public static final FigureId ID = new SimpleFigureId( ProjectileFigureType.COST, ProjectileFigureSource.PERFORMANCE_INDEX, "Project" );

    public CostPerformanceIndex() {
    }

    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        // Callers receive null here, not a Result holding zero.
        return null;
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {

        // The starting total for any document is zero.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );

    }

}
