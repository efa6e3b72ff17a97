/*
 * Computes an estimated cost performance index for a project from three inputs: tracked time and
 * estimated completion, both fetched as other project figures through the manager, and planned
 * time read straight from the document's "ProjectTimePlanning" field. Completion is taken from the
 * manager's estimate first and from the employees' estimate only when that value is zero or
 * negative. The index is planned time times completion percent divided by tracked time, and is
 * zero whenever no time is tracked.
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

/**
 * This project figure is the estimated cost performance index: planned time times completion, divided by tracked
 * time.
 *
 */
public class CostPerformanceEstimatedProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.COST_PERFORMANCE;
    public static final FigureSource SOURCE = ProjectileFigureSource.ESTIMATED;

    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    public CostPerformanceEstimatedProject() {
    }

    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        Document document = figureParam.getDocument();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );


        // get project tracked time
        Result projectTrackedTimeResult = figuresManager.getFigure(
            clientId,
            new SimpleFigureId( ProjectileFigureType.TIME, ProjectileFigureSource.TRACKED, "Project" ),
            figureParam,
            maxAge,
            true
        );
        // Tracked time is the denominator of the index, so it is checked for zero before dividing.
        double trackedTime = projectTrackedTimeResult.getValue().getValue().doubleValue();


        // get declared project completion
        Result projectEstimatedCompletionResult = figuresManager.getFigure(
            clientId,
            new SimpleFigureId( ProjectileFigureType.COMPLETION, ProjectileFigureSource.MANAGER_ESTIMATED, "Project" ),
            figureParam,
            maxAge,
            true
        );
        double completion = projectEstimatedCompletionResult.getValue().getValue().doubleValue();

        // Any non-positive manager value triggers the fallback; the employee value is then used as
        // it is, even when it is zero as well.
        if ( completion <= 0 ) {
            // fallback to employee estimation
            projectEstimatedCompletionResult = figuresManager.getFigure(
                clientId,
                new SimpleFigureId( ProjectileFigureType.COMPLETION, ProjectileFigureSource.EMPLOYEE_ESTIMATED, "Project" ),
                figureParam,
                maxAge,
                true
            );
            completion = projectEstimatedCompletionResult.getValue().getValue().doubleValue();
        }


        // get project planned time
        double totalEstimatedTime = document.doubleValue( "ProjectTimePlanning" );


        double cpi;
        // Guards the division: a project with no tracked time gets an index of 0 instead of
        // infinity or NaN.
        if ( trackedTime == 0 ) {
            cpi = 0;
        } else {
            // Completion is a percentage, hence the factor 100; planned 200, completion 50 and
            // tracked 80 give 200 × 50 / (100 × 80) = 1.25, while tracked 125 would give 0.8.
            cpi = totalEstimatedTime * completion / ( 100 * trackedTime );
        }


        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( cpi ), new Date() ) );

        return result;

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
