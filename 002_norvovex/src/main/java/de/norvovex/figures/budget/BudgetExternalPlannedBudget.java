/*
 * Computes the planned external budget for one document and period. create turns the parameter's
 * dates into an optional range, gets the amount from ProjectUtils.getBudgetCost with the flag
 * false, and adds it to a zero-valued result keyed by ID and the parameter's id. For an
 * accumulated request whose period starts after the document's DateBegin, it also adds this same
 * figure for the previous period, fetched through the FiguresManager.
 */
package de.norvovex.figures.budget;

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

import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class BudgetExternalPlannedBudget extends AbstractBudgetFigure {

    public static final FigureType TYPE = ProjectileFigureType.BUDGET_EXTERNAL;
    public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Budget" );


    @Override
    public Result create(
            String clientId,
            FigureParam figureParam,
            FiguresManager figuresManager,
            FigureAgeDefinition maxAge ) {

        Document document = figureParam.getDocument();

        // Keying by ID plus the parameter's id gives each parameter its own result under this
        // figure.
        ResultId resultId = new SimpleResultId(ID, figureParam.getId());

        BasicResult result = new BasicResult( resultId, new SimpleDatedValue(new Value(0.0), new Date()) );

        DateTime start = null;
        DateTime end = null;

        // A total request keeps both bounds null so the whole budget counts; otherwise a missing
        // date leaves only that side open.
        if ( !figureParam.isTotal() ) {
            if ( figureParam.getDate1() != null ) {
                start = new DateTime(figureParam.getDate1());
            }
            if ( figureParam.getDate2() != null ) {
                end = new DateTime(figureParam.getDate2());
            }
        }

        // The internal planned budget makes this same call with true instead of false.
        double budgetCost = ProjectUtils.getBudgetCost( document, false, start, end );

        BasicResult br = new BasicResult(
                resultId,
                new SimpleDatedValue(new Value(budgetCost), new Date())
        );

        result.add(br);

        if ( figureParam.isAccumulated() ) {
            Date planningStart = document.dateValue("DateBegin").getTime();
            if ( planningStart != null ) {
                // Only a DateBegin strictly before date1 leaves an earlier period: with DateBegin
                // in January, a March period also adds February, and a period starting on
                // DateBegin adds nothing.
                if (planningStart.before(figureParam.getDate1())) {
                    FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
                    Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Budget"), previousPeriod, maxAge, true);
                    result.add(previousResult);
                }
            }
        }

        return result;

    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal(
            DocumentId documentId,
            Document document ) {
        // Every document's initial total is zero.
        return new InitialTotalResult(ID, documentId, new Value(0));
    }

}
