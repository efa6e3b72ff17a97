/*
 * Computes the tracked receipt cost of a document for a period. create derives an optional start
 * and end from the parameter, gets the amount from BudgetUtils.getReceiptCost, and adds it to a
 * zero-valued result keyed by ID and the parameter's id. For an accumulated request whose period
 * begins after the document's DateBegin, this same figure for the previous period is requested
 * from the FiguresManager and added too.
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

import de.norvovex.pmkernel.budget.BudgetUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class CostReceiptTrackedBudget extends AbstractBudgetFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.COST_RECEIPT;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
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
		
		// For a total request both bounds stay null, so receipts are not limited by date; if only
		// one date is missing, only that side is open.
		if ( !figureParam.isTotal() ) {
			if ( figureParam.getDate1() != null ) {
				start = new DateTime( figureParam.getDate1() );
			}
			if ( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}
		
		// Unlike the planned budgets, this amount comes from receipts through BudgetUtils instead
		// of ProjectUtils.getBudgetCost.
		double receiptCost = BudgetUtils.getReceiptCost( document, start, end );
		
		BasicResult br = new BasicResult( 
				resultId, 
				new SimpleDatedValue( new Value( receiptCost ), new Date() ) 
		);
		
		result.add( br );

        if ( figureParam.isAccumulated() ) {
            Date planningStart = document.dateValue("DateBegin").getTime();
            if ( planningStart != null ) {
                // The earlier period is only requested when DateBegin lies strictly before date1;
                // e.g. DateBegin in June and a September period adds August.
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
