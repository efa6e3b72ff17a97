/*
 * Supplies the tracked "other" cost of a project by handing all of the work to
 * Turnover.getCostAmount, passing along its own id, type and source together with the caller's
 * client, parameter, manager and age limit.
 */
package de.norvovex.figures.project;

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

import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

public class CostOtherTracked extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.COST_OTHER;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    /**
     * The same id, type and source are handed to getCostAmount in create, so the computed amount
     * is produced for this figure's identity.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        return Turnover.getCostAmount( clientId, param, figuresManager, maxAge, ID, TYPE, SOURCE );
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // The starting total for any document is zero, independent of what the document holds.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
