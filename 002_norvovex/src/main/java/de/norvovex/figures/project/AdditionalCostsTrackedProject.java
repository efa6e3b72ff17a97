/*
 * Produces the tracked additional-costs figure for a project, either as a total or over the
 * param's date range. create derives optional start and end dates and a time interval from the
 * param. Only when the application has the HOAI module does it ask HOAIUtils.projectFigures for
 * the amount from the AdditionalCostsSumView; otherwise the value stays 0. The initial total is
 * also 0.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.hoai.HOAIModule;
import de.norvovex.modules.hoai.HOAIUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * AdditionalCosts Totalwert / Rangewert.
 */
public class AdditionalCostsTrackedProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.ADDITIONAL_COSTS;

    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        Document project = param.getDocument();
        Application application = project.getApplication();
        // Pairing the figure ID with the param's id keeps results for different params distinct.
        ResultId resultId = new SimpleResultId( ID, param.getId() );

        DateTime start = null;
        DateTime end = null;
        // A total request leaves start and end null. Otherwise each bound is set only if the param
        // supplies that date, so either may still be null when it is passed on.
        if ( !param.isTotal() ) {
            if ( param.getDate1() != null ) {
                start = new DateTime( param.getDate1() );
            }
            if ( param.getDate2() != null ) {
                end = new DateTime( param.getDate2() );
            }
        }

        // The interval handed to HOAIUtils defaults to MONTHLY when the param gives none, so that
        // call never receives a null interval.
        TimeInterval period = param.getInterval();
        if ( period == null ) {
            period = TimeInterval.MONTHLY;
        }

        double amountValue = 0;
        // Without the HOAI module no lookup is made and the amount stays 0.
        if ( application.hasModule( HOAIModule.MODULE_NAME ) ) {
            amountValue = HOAIUtils.projectFigures( application, project, period, "AdditionalCostsSumView", start, end );
        }

        // The value is dated at the time of calculation, whatever range was requested.
        return new BasicResult( resultId, new SimpleDatedValue( new Value( amountValue ), new Date() ) );

    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
