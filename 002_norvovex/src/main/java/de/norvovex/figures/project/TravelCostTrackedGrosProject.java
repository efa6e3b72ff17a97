/*
 * Builds a project's tracked gross travel cost figure. The project's own amount comes from
 * Project.getActualTravelCost over the date window, and everything else is merged in through the
 * FiguresManager. That merging happens along two chains: across subprojects, for deep requests
 * that are not accumulated, and back through earlier periods, for accumulated requests. The
 * backward chain is bounded by the project's TRACKED start figure, and the initial total is zero.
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

import java.util.Date;

public class TravelCostTrackedGrosProject extends AbstractProjectFigure {

    /**
     * Tracked gross travel cost of a project: the project's own actual travel cost in the date
     * range, plus subproject figures unless the request is flat (when accumulated, the subprojects'
     * cost of this period only), plus the previous period when accumulated.
     */
    public final static FigureType TYPE = ProjectileFigureType.TRAVEL_COST_GROS;
    /**
     * The TRACKED source is shared with the start figure requested below.
     */
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

    @Override
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = param.getDocument();

        ResultId resultId = new SimpleResultId(ID, param.getId());
        BasicResult result = new BasicResult(resultId,
                new SimpleDatedValue(new Value(0.0), new Date()));

        Project projectUtil = new Project( document );

        DateTime start = null;
        DateTime end = null;

        // Total requests keep both bounds null, so the travel cost is taken without date limits; a
        // single missing date leaves only that side open.
        if ( ! param.isTotal() ) {
            if ( param.getDate1() != null ) start = new DateTime( param.getDate1() );
            if ( param.getDate2() != null ) end =  new DateTime( param.getDate2() );
        }
        boolean deep = ! param.isFlat();

        // Only element 1 of the returned array is used for this figure. Accumulated, the subprojects'
        // cost of this period is taken here, as the previous period holds their earlier ones.
        double amount =projectUtil.getActualTravelCost(start, end, deep && param.isAccumulated())[1];

        // Every subproject and previous-period figure is merged onto this result with add.
        result = new BasicResult( resultId, new SimpleDatedValue( new Value( amount ), new Date() ) );

        // Accumulated deep requests skip this loop because the subprojects' period cost is already
        // in amount. Requesting their accumulated figures here as well would count their earlier
        // periods twice.
        if (deep && !param.isAccumulated()) {
            CollectionDocument subProjects = projectUtil.getSubprojects( false, false );
            for ( int subIndex = 0; subIndex < subProjects.getDocumentCount(); subIndex++ ) {

                Document jobDoc = subProjects.getDocument( subIndex );
                // Each subproject document is wrapped as a ProjectDocument and unwrapped again
                // with getDocument to build its param.
                de.norvovex.pmkernel.Project projectEntity = new ProjectDocument( jobDoc );
                FigureParam projectParam = param.forDocument( ( (ProjectDocument) projectEntity ).getDocument() );

                // Requests this class's own figure ID, so each subproject sums its own cost and,
                // when its param is not flat, its own subprojects.
                Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ),
                        projectParam, maxAge, true );
                result.add(projectResult);
            }
        }

        if (param.isAccumulated()) {
            Date trackingStart = null;

            Result trackingStartResult = figuresManager.getFigure(clientId,
                    new SimpleFigureId(ProjectileFigureType.START, SOURCE, "Project"),
                    param, maxAge, true);

            // A null start value leaves trackingStart null, so no previous period is added and the
            // chain stops here.
            if (!trackingStartResult.getValue().getValue().isNull()) {
                trackingStart = trackingStartResult.getValue().getValue().dateValue().getTime();
            }

            // Each previous-period request repeats this check. For example, if tracking began
            // inside the period two steps back, three periods are summed before the check fails.
            if (trackingStart != null && trackingStart.before(param.getDate1())) {
                FigureParam previousPeriod = BasicParam.previousPeriod(param);
                Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Project"),
                        previousPeriod, maxAge, true);
                result.add(previousResult);
            }
        }
        return result;
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal(DocumentId documentId, Document document) {
        // The initial total is zero whatever the document holds.
        return new InitialTotalResult(ID, documentId, new Value( 0 ));
    }
}
