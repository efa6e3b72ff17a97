/*
 * Produces the HOAI costs amount of the param's project document as a single value stamped with
 * the current time. The param's dates become DateTime bounds and its interval is defaulted, then
 * HOAIUtils.projectFigures is asked for the "CostsAmount" figure. When the application has no HOAI
 * module the value is 0. No subprojects, previous periods or manager lookups are involved.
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

/**
 *  HOAI costs amount for a project, computed by the HOAI module if it is installed.
 */
public class HoaiTotalTrackedProject
        extends AbstractProjectFigure {



    public final static FigureType TYPE = ProjectileFigureType.HOAI_TOTAL;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    /**
     * The id joins the HOAI_TOTAL type, the TRACKED source and "Project"; result ids in create and
     * getFigureId use it.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



    @Override
    public Result create(
            String clientId, FigureParam param,
            FiguresManager manager, FigureAgeDefinition maxAge ) {

        Document document = param.getDocument();
        Application application = document.getApplication();

        ResultId resultId = new SimpleResultId( ID, param.getId() );

        // With a total param both bounds stay null and the HOAI call sees no date limit; a
        // non-total param sets each bound only if that date is present.
        DateTime date1 = null;
        DateTime date2 = null;
        if( !param.isTotal() ) {
            if( param.getDate1() != null )
                date1 = new DateTime( param.getDate1() );
            if( param.getDate2() != null )
                date2 = new DateTime( param.getDate2() );
        }

        // Without an interval in the param, MONTHLY is passed on.
        TimeInterval interval = param.getInterval();
        if( interval == null ) {
            interval = TimeInterval.MONTHLY;
        }

        double value = 0.0d;
        // A missing HOAI module yields a regular result with value 0.0 rather than an error.
        if( application.hasModule( HOAIModule.MODULE_NAME ) ) {
            value = HOAIUtils.projectFigures(
                    application, document, interval, "CostsAmount", date1, date2 );
        }

        return new BasicResult( resultId,
                new SimpleDatedValue( new Value( value ), new java.util.Date() ) );
    }



    @Override
    public FigureId getFigureId() {
        return ID;
    }



    /**
     * Returns a zero starting total under ID whatever document is given.
     */
    public Result createInitialTotal(
            DocumentId documentId,
            Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }
}
