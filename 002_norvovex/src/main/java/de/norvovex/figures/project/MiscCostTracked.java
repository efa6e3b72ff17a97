/*
 * Derives a project's tracked miscellaneous cost by subtracting the tracked work-cost figure from
 * the tracked total-cost figure. Both inputs come from the figures manager with the same parameter
 * and age limit. The result is stamped with the current time, and the initial total starts at
 * zero.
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

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/*
 * Calculates misc cost from total cost minus work cost.
 */
public class MiscCostTracked
    extends AbstractProjectFigure
{

    public final static FigureType TYPE = ProjectileFigureType.MISC_COST;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create( String clientId,
                          FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        // Both inputs use this figure's source and "Project" key, so the subtraction compares
        // values for the same document and period.
        Result allCostResult =
            figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.COST, SOURCE, "Project" ),
                                      figureParam, maxAge, true );
        Result workCostResult =
            figuresManager.getFigure( clientId,
                                      new SimpleFigureId( ProjectileFigureType.WORK_COST, SOURCE, "Project" ),
                                      figureParam, maxAge, true );
        // A missing input counts as zero. With cost 500 and no work-cost result the value is 500;
        // with no cost result and work cost 120 it becomes -120.
        double miscCost = 0;

        if( allCostResult != null )
        {
            miscCost = allCostResult.getValue().getValue().doubleValue();
        }

        if( workCostResult != null )
        {
            miscCost -= workCostResult.getValue().getValue().doubleValue();
        }

        // The difference is wrapped under this figure's own result id, not the ids of the two
        // inputs.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( miscCost ), new Date() ) );

        return result;
    }

    @Override
    public FigureId getFigureId()
    {
        return ID;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document document )
    {
        // The initial total is zero whatever the document holds.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
