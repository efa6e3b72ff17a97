/*
 * Computes the tracked foreign invoice cost of a project, for one period or, when accumulated, up
 * to that period. The project's own cost comes from Project.getActualForeignInvoiceCost over the
 * param's dates. For deep, non-accumulated params each subproject's figure is fetched from the
 * manager and added. For accumulated params the previous period's figure of the same id is fetched
 * and added if the project's START figure lies before date1. Apart from the static id, all data
 * comes from the param, its document and the manager.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.document.CollectionDocument;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

public class ForeignInvoiceCostTrackedProject
        extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.FOREIGN_INVOICE_COST;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;

    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



    @Override
    public Result create(
            String clientId, FigureParam param,
            FiguresManager manager, FigureAgeDefinition maxAge ) {


        Document document = param.getDocument();
        ResultId resultId = new SimpleResultId( ID, param.getId() );
        BasicResult result = new BasicResult( resultId,
                new SimpleDatedValue( new Value( 0.0d ), new java.util.Date() ) );


        // This Project helper wraps the param's document and supplies both the cost call and the
        // subproject list used below.
        Project projectUtil = new Project( document );

        // A total param leaves both dates null, so the cost is read without bounds; otherwise each
        // bound is set only when the param carries it.
        DateTime date1 = null;
        DateTime date2 = null;
        if( !param.isTotal() ) {
            if( param.getDate1() != null )
                date1 = new DateTime( param.getDate1() );
            if( param.getDate2() != null )
                date2 = new DateTime( param.getDate2() );
        }
        // A flat param passes false as the third cost argument and skips the subproject loop, so
        // only the project's own cost is counted.
        boolean deep = !param.isFlat();

        // Only the second element of the returned array is used as this figure's value. Accumulated,
        // the subprojects' cost of this period is taken here, as the previous period holds their earlier ones.
        double value = projectUtil.getActualForeignInvoiceCost( date1, date2, deep && param.isAccumulated() )[1];
        result = new BasicResult( resultId,
                new SimpleDatedValue( new Value( value ), new java.util.Date() ) );

        // Unless the param is flat or accumulated, each subproject's figure is requested through the
        // manager and added, so nested subprojects are summed recursively.
        if( deep && !param.isAccumulated() ) {
            CollectionDocument cdocument = projectUtil.getSubprojects( false, false );

            // An empty subproject collection skips the loop and leaves the project's own value as
            // the result.
            for( int i = 0; i<cdocument.getDocumentCount(); ++i ) {
                Document document2 = cdocument.getDocument( i );
                de.norvovex.pmkernel.Project project = new ProjectDocument( document2 );
                // The subproject's param is made with forDocument on its document; the cast back
                // to ProjectDocument is needed because project is declared with the pmkernel
                // Project type.
                FigureParam param2 = param.forDocument( ( (ProjectDocument) project ).getDocument() );
                // The id requested equals ID, so each subproject is asked for this same figure
                // with the caller's clientId, maxAge and trailing flag unchanged.
                Result result2 = manager.getFigure( clientId,
                        new SimpleFigureId( TYPE, SOURCE, "Project" ),
                        param2, maxAge, true );
                result.add( result2 );
            }
        }


        if( param.isAccumulated() ) {
            // add all results of previous periods

            java.util.Date start = null;
            // The project's start is read as the START figure from the manager with the same
            // param; if that value is null, start stays null and no earlier period is added.
            Result startResult =
                    manager.getFigure( clientId,
                    new SimpleFigureId(  ProjectileFigureType.START, SOURCE, "Project" ),
                    param, maxAge, true );
            if( !startResult.getValue().getValue().isNull() ) {
                start = startResult.getValue().getValue().dateValue().getTime();
            }

            // An earlier period is added only when the start lies strictly before date1; e.g. a
            // start in January with a March period adds the previous period's figure, while a
            // period whose date1 equals the start adds nothing.
            if( start != null && start.before( param.getDate1() ) ) {

                // Only one earlier figure is added here, requested under this same id; what it
                // covers is decided when that figure is created from param2.
                FigureParam param2 = BasicParam.previousPeriod( param );
                Result result2 = manager.getFigure( clientId,
                        new SimpleFigureId( TYPE, SOURCE, "Project" ),
                        param2, maxAge, true );
                result.add( result2 );

            }

        }


        // The result holds the own cost plus any subproject or previous-period results added to
        // it.
        return result;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }

    
    /**
     * The starting total is a zero value under ID; neither argument affects it.
     */
    public Result createInitialTotal(
            DocumentId documentId,
            Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
