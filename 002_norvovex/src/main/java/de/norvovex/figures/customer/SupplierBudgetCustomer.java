/*
 * Sums the external amounts of all Budget documents linked to the non-cancelled order lines whose
 * order header names the given document as supplier. create first checks that the Budget template
 * has an OrderPosition field, then queries the matching order lines, collects links to them, and
 * bulk-loads the budgets whose OrderPosition points at one of those links. In a dated, non-total
 * request each budget counts only with the part of its own date range that overlaps the period;
 * accumulated requests add the previous period's figure through the FiguresManager. Exceptions are
 * logged and turned into an error result that carries no value.
 */
package de.norvovex.figures.customer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.template.DocumentTemplate;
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
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.pmkernel.OrderStatus;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Vector;

/**
 * Gets the sum of all budgets linked to the supplier orders of a given customer.
 *
 */
public class SupplierBudgetCustomer extends AbstractProjectFigure {
    
    public static final FigureType TYPE =
            ProjectileFigureType.SUPPLIER_BUDGET;
    public static final FigureSource SOURCE =
            ProjectileFigureSource.TRACKED;
    public static final FigureId ID =
            new SimpleFigureId( TYPE, SOURCE, "Customer" );
    


    /**
     * {@inheritDoc}
     */
    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

    	ResultId resultId =
    			new SimpleResultId( ID, figureParam.getId() );

    	Document document = figureParam.getDocument();
        Application application = document.getApplication();
        // The Projectile component is needed later to build the query packages and bulk-load the
        // budgets.
        Projectile projectile = application.getComponentOfType( Projectile.class );

        DocumentTemplate budgetTemplate = application.getTemplate( "Budget" );
        // Without an OrderPosition field no budget can point at an order line, so the figure is
        // zero and no query runs.
        if( !budgetTemplate.hasValue( "OrderPosition" ) ) {
        	return new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
        }

    	try {

    		DateTime start = null;
    		DateTime end = null;
    		// A total request leaves both bounds null, which later makes every budget count in
    		// full.
    		if( !figureParam.isTotal() ) {
    			if( figureParam.getDate1() != null ) {
    				start = new DateTime( figureParam.getDate1() );
    			}
    			if( figureParam.getDate2() != null ) {
    				end = new DateTime( figureParam.getDate2() );
    			}
    		}

    		double budgetAmount = 0;

    		// find order lines
    		Query query = new Query();
    		// Access control is off so the order lines are found regardless of the current user's
    		// rights.
    		query.setAccessControl( false );
    		query.setDocumentType( "OrderLine" );
    		// The "->" expression joins each line to its order header so the header's status and
    		// supplier can be filtered.
    		query.add( Query.exp( "OrderLine.Order", "->", "OrderHeader" ) );
    		query.add( Query.exp( "OrderHeader.OrderStatus", "!=",
    				new Value( OrderStatus.CANCELLED.toString() ) ) );
    		query.add( Query.exp( "OrderHeader.Supplier", "=",
    				new Value( document.createDocumentLink() ) ) );
    		CollectionDocument orderLines = application.performQuery( query );

    		// Only links are kept, because the budget lookup matches OrderPosition against them.
    		Vector<DocumentLink> lineLinks = new Vector<>();
    		for( int i=0; i<orderLines.getDocumentCount(); i++ ) {
    			Document line = orderLines.getDocument( i );
    			lineLinks.add( line.createDocumentLink() );
    		}

    		query = new Query();
    		query.setDocumentType( "Budget" );

    		// getQueryPackages builds the OrderPosition = link conditions from the collected list
    		// and bulkLoad runs the Budget query with them.
    		CollectionDocument budgets = projectile.bulkLoad
    				( query, projectile.getQueryPackages( "OrderPosition", "=", lineLinks ) );

    		
    		for( int i=0; i<budgets.getDocumentCount(); i++ ) {
    			Document budget = budgets.getDocument( i );
    			// Without any period bound the whole BudgetExtern counts.
    			if( start == null && end == null ) {
    				budgetAmount = budgetAmount + budget.doubleValue( "BudgetExtern" );
    			}
    			else {
    				DateTime budgetStart = budget.dateValue( "DateBegin" );
    				DateTime budgetEnd = budget.dateValue( "DateEnd" );
    				// an open side of the period falls back to this budget's own range
    				DateTime periodStart = start;
    				DateTime periodEnd = end;
    				// If only the end is given, the period starts where the budget starts, so only
    				// the budget's part beyond the end is cut off; the same holds the other way
    				// round.
    				if( periodStart == null ) {
    					periodStart = budgetStart;
    				}
    				if( periodEnd == null ) {
    					periodEnd = budgetEnd;
    				}

    				// The external amount is weighted by the overlap part: BudgetExtern 1000 with
    				// an overlap of 0.25 adds 250.
    				double overlap = Turnover.calculateOverlapPart( periodStart, periodEnd, budgetStart, budgetEnd );
    				budgetAmount = budgetAmount
    						+ budget.doubleValue( "BudgetExtern" ) * overlap;
    			}
    		}

    		BasicResult result = new BasicResult(
    				resultId, new SimpleDatedValue( new Value(budgetAmount), new Date() ) );

    		if( figureParam.isAccumulated() ) {

    			// A fixed date serves as the earliest budget, so accumulation keeps stepping back
    			// period by period until the period start is no longer after it.
    			Date firstBudget = new DateTime( "1.1.2000", true ).getTime();
    			if( firstBudget != null && firstBudget.before( figureParam.getDate1() ) ) {

    				// The previous period is requested under this figure's own id, so the manager
    				// runs this method again for it.
    				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
    				Result previousResult = figuresManager.getFigure
    						( clientId, new SimpleFigureId( TYPE, SOURCE, "Customer" ), previousPeriod, maxAge, true );

    				result.add(previousResult);
    			}
    		}

    		return result;
    	}
    	catch( DatastoreException ex ) {
    		
    		application.log( ex );
    		// Both handlers log and return an Error result with a null value instead of throwing,
    		// so callers learn of the failure through the result type.
    		return new BasicResult( resultId, null, ResultType.Error );
    	}
    	catch( Exception ex ) {

    		application.log( ex );
    		return new BasicResult( resultId, null, ResultType.Error );
    	}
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
