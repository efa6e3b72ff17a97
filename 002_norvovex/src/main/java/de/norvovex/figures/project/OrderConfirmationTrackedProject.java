/*
 * Computes how much has been order-confirmed on a project over the requested period, or with no
 * date bounds when the parameter is a total. Turnover.getOrderConfirmationsAmount supplies the
 * amount for this project's document. For accumulated parameters, the previous period's figure is
 * added when the project's START figure lies before the period start. For deep parameters, each
 * subproject's share is added. Further results are added into one BasicResult, which is returned.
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class OrderConfirmationTrackedProject extends AbstractProjectFigure {

    /**
     * TYPE, SOURCE and the "Project" qualifier make up ID; create rebuilds the same id when it
     * asks the manager for previous periods or subprojects.
     */
    public final static FigureType TYPE = ProjectileFigureType.ORDER_CONFIRMATION;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    //~--- methods ------------------------------------------------------------


    @Override
    public Result create(
            String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge)
    {

        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // Both bounds stay null for total parameters. Otherwise each is set only when its own date
        // is present, so a parameter with only Date1 passes a start and a null end.
        DateTime start = null;
        DateTime end = null;

        if ( !figureParam.isTotal() ) {

            if ( figureParam.getDate1() != null ) {
                start = new DateTime( figureParam.getDate1() );
            }

            if ( figureParam.getDate2() != null ) {
                end = new DateTime( figureParam.getDate2() );
            }

        }

        Project project = new ProjectDocument( document );
        boolean deep = !figureParam.isFlat();

        // This is the amount for this project's own document only; subproject amounts are added
        // further down.
        double turnover = Turnover.getOrderConfirmationsAmount( document, start, end );

        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( turnover ), new Date() ) );

        // If it's an accumulated result, add the previous period 

        if ( figureParam.isAccumulated() ) {

            Date trackingStart = null;
            // The project's START figure is fetched with the same parameter. A null value leaves
            // trackingStart null, and then no earlier period is added.
            Result jobStartResult =
                figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Project" ),
                                          figureParam, maxAge, true );

            if ( !jobStartResult.getValue().getValue().isNull() ) {
                trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
            }

            // The previous period is added only when tracking began before this period's first
            // date. For example, with a March period and a January start, the manager's figure for
            // BasicParam.previousPeriod of this parameter is added. A start date inside or after
            // the period adds nothing.
            if ( ( trackingStart != null ) && trackingStart.before( figureParam.getDate1() ) ) {
                FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
                Result previousResult =
                    figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod,
                                              maxAge, true );

                result.add( previousResult );
            }
        }

        // deep: iterate over subprojects

        if ( deep ) {

            EntityList subprojects = project.getSubprojects();

            for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {

                // Both casts expect each subproject to be a ProjectDocument; any other Project
                // implementation throws ClassCastException.
                Project subproject = (Project) subprojects.get( subIndex );
                Document subDoc = ( (ProjectDocument) subproject ).getDocument();

                // In accumulated mode a subproject contributes only its amount for this period,
                // computed directly with its own subprojects, with no earlier periods.
                if ( figureParam.isAccumulated() ) {
                    // The amount comes from the recursive helper rather than from the manager, so
                    // the previous-period step above never runs for subprojects.
                    double turnoverSub = getDeepOrderConfirmationsAmount( subproject, start, end );
                    BasicResult subResult =
                        new BasicResult( resultId, new SimpleDatedValue( new Value( turnoverSub ), new Date() ) );

                    result.add( subResult );

                } else {

                    // When not accumulated, each subproject's figure is requested from the manager
                    // under this same id, for the parameter retargeted with forDocument.
                    FigureParam projectParam = figureParam.forDocument( subDoc );
                    Result projectResult =
                        figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam,
                                                  maxAge, true );

                    result.add( projectResult );
                }

            }

        }

        // Done

        return result;
    }

    /**
     * Recursively sums order-confirmation amounts over a project and every descendant,
     * depth-first, with the same bounds. For example, a project with 100, whose child has 30 and a
     * grandchild 20, yields 150. The recursion depth follows the depth of the subproject tree.
     */
    private static double getDeepOrderConfirmationsAmount( Project project, DateTime start, DateTime end ) {
        double amount = Turnover.getOrderConfirmationsAmount( ( (ProjectDocument) project ).getDocument(), start, end );
        EntityList subprojects = project.getSubprojects();
        for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {
            amount += getDeepOrderConfirmationsAmount( (Project) subprojects.get( subIndex ), start, end );
        }
        return amount;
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
