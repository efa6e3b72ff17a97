/*
 * Computes a project's tracked external budget from Turnover.getBudgetAmount on the BudgetExtern
 * field for the requested period. For accumulated figures, the previous period's figure is added
 * when the project's planned begin date lies before the requested period. Sub-projects are added
 * when the figure is not flat. For accumulated figures, their amounts are summed directly over the
 * whole sub-tree through getDeepBudgetAmount. Otherwise each direct sub-project's figure is
 * requested from the FiguresManager.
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

/**
 * Calculates the tracked external budget of a project.
 */
public class BudgetExternalTrackedProject extends AbstractProjectFigure {


    public static final FigureType TYPE = ProjectileFigureType.BUDGET_EXTERNAL;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * The same type, source and qualifier are rebuilt for previous-period and sub-project
     * requests.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String user, FigureParam param,
            FiguresManager figureManager, FigureAgeDefinition maxAge ) {
        Document document = param.getDocument();

        ResultId resultId = new SimpleResultId( ID, param.getId() );

        DateTime start = null;
        DateTime end = null;
        // For totals, and for missing dates, getBudgetAmount receives a null bound on that side.
        if ( !param.isTotal() ) {
            if ( param.getDate1() != null ) {
                start = new DateTime( param.getDate1() );
            }
            if ( param.getDate2() != null ) {
                end = new DateTime( param.getDate2() );
            }
        }

        Project project = new ProjectDocument( document );
        boolean deep = !param.isFlat();

        // Budget amount of this project alone for start to end, read from the BudgetExtern field.
        double budgetAmount = Turnover.getBudgetAmount( document, start, end, "BudgetExtern" );

        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( budgetAmount ), new Date() ) );

        if ( param.isAccumulated() ) {
            // Stays null when the project has no ProjectBeginDatePlanning, and in that case no
            // previous period is added.
            Date start2 = null;
            if ( !document.getValue( "ProjectBeginDatePlanning" ).isNull() ) {
                start2 = document.dateTimeValue( "ProjectBeginDatePlanning" ).getTime();
            }

            // Earlier periods are pulled in only while the planned project begin is before this
            // period's first date. This way the previous-period chain stops at the project's
            // start.
            if ( start2 != null && start2.before( param.getDate1() ) ) {
                FigureParam prevParam = BasicParam.previousPeriod( param );
                Result prevResult = figureManager.getFigure(
                        user,
                        new SimpleFigureId( TYPE, SOURCE, "Project" ),
                        prevParam,
                        maxAge,
                        true );
                result.add( prevResult );
            }
        }

        // Check for sub-projects
        if ( deep ) {
            EntityList subprojects = project.getSubprojects();
            for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {
                Project subproject = ( Project ) subprojects.get( subIndex );
                Document subDoc = ( ( ProjectDocument ) subproject ).getDocument();

                // In accumulated mode, sub-project amounts are computed here rather than through
                // the manager. They cover only start to end, and no previous periods are added for
                // them.
                if ( param.isAccumulated() ) {
                    double budgetAmount2 = getDeepBudgetAmount( subproject, start, end );
                    BasicResult subResult = new BasicResult(
                            resultId,
                            new SimpleDatedValue( new Value( budgetAmount2 ), new Date() ) );
                    result.add( subResult );

                } else {

                    // In non-accumulated mode, each direct sub-project's figure comes from the
                    // manager with a parameter rebuilt for that sub-project's document.
                    FigureParam subParam = param.forDocument( subDoc );
                    Result subResult;
                    subResult = figureManager.getFigure(
                            user,
                            new SimpleFigureId( TYPE, SOURCE, "Project" ),
                            subParam,
                            maxAge,
                            true );

                    result.add( subResult );
                }
            }
        }
        return result;
    }


    /**
     * Depth-first sum over a project and all its descendants. For example, a project with 100 and
     * two sub-projects with 40 and 60, one of which has a child with 10, gives 210.
     */
    private static double getDeepBudgetAmount( Project project, DateTime start, DateTime end ) {
        Document doc = ( ( ProjectDocument ) project ).getDocument();
        double amount = Turnover.getBudgetAmount( doc, start, end, "BudgetExtern" );
        EntityList subprojects = project.getSubprojects();
        for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {
            amount += getDeepBudgetAmount( ( Project ) subprojects.get( subIndex ), start, end );
        }
        return amount;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // A total starts at zero.
        return new InitialTotalResult( getFigureId(), documentId, new Value( 0 ) );
    }
}
