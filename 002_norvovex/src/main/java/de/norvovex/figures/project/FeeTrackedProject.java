/*
 * Produces one fee value for the param's project document, stamped with the current time. create
 * turns the param's dates into DateTime bounds, settles on an interval and asks
 * HOAIUtils.projectFigures for the "CustomFeeView" figure; without the HOAI module the value stays
 * 0. Subprojects, accumulation and the manager play no part in this figure.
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
 *  Fees for a project, computed by the HOAI module if it is installed.
 */
public class FeeTrackedProject extends AbstractProjectFigure {


    public final static FigureType TYPE = ProjectileFigureType.FEE;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    /**
     * The FEE type, the TRACKED source and the name "Project" make up the id; getFigureId and
     * every result id built in create share it.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



    @Override
    public Result create(
            String clientId, FigureParam param,
            FiguresManager manager, FigureAgeDefinition maxAge ) {

        Document document = param.getDocument();
        Application application = document.getApplication();

        ResultId resultId = new SimpleResultId( ID, param.getId() );

        // A total param leaves both bounds null, so the HOAI call gets no date range; otherwise a
        // bound is set only when the param supplies that date, e.g. only date1 gives a range open
        // towards the future.
        DateTime date1 = null;
        DateTime date2 = null;
        if( !param.isTotal() ) {
            if( param.getDate1() != null )
                date1 = new DateTime( param.getDate1() );
            if( param.getDate2() != null )
                date2 = new DateTime( param.getDate2() );
        }

        // A param without an interval is computed as MONTHLY.
        TimeInterval interval = param.getInterval();
        if( interval == null ) {
            interval = TimeInterval.MONTHLY;
        }

        double value = 0.0d;
        // Without the HOAI module the result is still a normal value of 0.0, not an error.
        if( application.hasModule( HOAIModule.MODULE_NAME ) ) {
            value = HOAIUtils.projectFigures(
                    application, document, interval, "CustomFeeView", date1, date2 );
        }

        return new BasicResult( resultId,
                new SimpleDatedValue( new Value( value ), new java.util.Date() ) );
    }



    @Override
    public FigureId getFigureId() {
        return ID;
    }



    /**
     * The starting total for any document is a zero value under this figure's id; the document
     * argument is not read.
     */
    public Result createInitialTotal(
            DocumentId documentId,
            Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }
}
