/*
 * Computes the planned internal budget for one document and period. create builds a start and end
 * from the parameter unless it is a total, gets the amount from ProjectUtils.getBudgetCost with
 * the flag true, and adds it to a zero-valued result keyed by ID and the parameter's id. When the
 * request is accumulated and DateBegin lies before the period start, the same figure for the
 * preceding period is requested from the FiguresManager and added as well.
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

public class BudgetInternalPlannedBudget extends AbstractBudgetFigure {

    public static final FigureType TYPE = ProjectileFigureType.BUDGET_INTERNAL;
    public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Budget" );
	

	@Override
	public Result create(
	        String clientId,
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) ); 
		
		DateTime start = null;
		DateTime end = null;
		
		// A total request leaves start and end null, so the cost is not limited by date; a single
		// missing date leaves just that bound open.
		if ( !figureParam.isTotal() ) {
			if ( figureParam.getDate1() != null ) {
				start = new DateTime( figureParam.getDate1() );
			}
			if ( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}
		
		// The true flag is what separates this from the external planned budget, which passes
		// false.
		double budgetCost = ProjectUtils.getBudgetCost( document, true, start, end );

		BasicResult br = new BasicResult( 
		        resultId, 
		        new SimpleDatedValue( new Value( budgetCost ), new Date() ) 
        );

		result.add( br );

        if ( figureParam.isAccumulated() ) {
            Date planningStart = document.dateValue("DateBegin").getTime();
            if ( planningStart != null ) {
                // A period that begins on or before DateBegin gets no earlier part; e.g. DateBegin
                // 1 March and a 1 April period adds the March figure.
                if (planningStart.before(figureParam.getDate1()) ) {
                	FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
                    Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Budget"), previousPeriod, maxAge, true);
                    result.add( previousResult );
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
		// The initial total is a fixed zero.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
	
}
