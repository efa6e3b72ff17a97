/*
 * Computes an order value minus the forecast turnover, both obtained from the figures manager. The
 * order value comes from a figure whose id is resolved by name and evaluated as a total over the
 * whole document. The forecast comes from the TURNOVER/FORECAST2 project figure for the caller's
 * parameter. The difference is added as the single child of a zero-valued base result.
 */
package de.norvovex.figures.project;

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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.exceptions.InvalidIdException;

import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Difference between the order value figure (Figure_namics_OrderValue2.java) and the forecast turnover
 */
public class OrderValueForecastProject extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.ORDER_VALUE;
    public final static FigureSource SOURCE = ProjectileFigureSource.FORECAST;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    //~--- methods ------------------------------------------------------------


    @Override
    public Result create(
            String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge)
    {

        Document document = figureParam.getDocument();
        Application application = document.getApplication();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
        boolean deep = !figureParam.isFlat();
        new ProjectDocument( document );
        double diff = 0.0;
        double orderValue = 0.0;

        // Compute info

        try {
            FigureId figureId;
            // The id is resolved by name on every call. If resolution throws InvalidIdException,
            // the exception is logged and orderValue stays 0.0. A forecast of 4000 then produces
            // -4000.
            figureId = figuresManager.getId( "bshclass:Figure_namics_OrderValue2.java" );
            // This lookup uses the document's own client id and BasicParam.total(document, false).
            // As a result, the order value ignores the period requested in figureParam.
            orderValue = figuresManager.getFigure( document.getClientId(), figureId,
                                               BasicParam.total( document, false ), maxAge, false ).getValue().getValue().doubleValue();
        } catch ( InvalidIdException ex ) {
            application.log( ex );
        }        

        // The forecast uses the caller's clientId and figureParam unchanged, so only this term
        // follows the requested period. Exceptions thrown here are not caught.
        double externalTurnover =
            figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.TURNOVER,
                    ProjectileFigureSource.FORECAST2, "Project" ), figureParam, maxAge, true ).getValue().getValue().doubleValue();


        // For example, an order value of 10000 and a forecast turnover of 7500 give 2500.
        diff = orderValue - externalTurnover;

        BasicResult diffResult = new BasicResult( resultId, new SimpleDatedValue( new Value( diff ), new Date() ) );

        result.add( diffResult );

        return result;
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    /**
     *  Creates the initial total figure for the document.
     *  It's only a 0 initialised result.
     */
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
