/*
 * Sums the external budget amounts attached to a project's order lines. It first queries every
 * order line of the project whose order is not cancelled. It then bulk-loads the Budget documents
 * whose OrderPosition points at one of those lines, adding each BudgetExtern in full or scaled by
 * its overlap with the requested period. For accumulated requests the previous period's result is
 * added through the figures manager under this same ID. Any exception is logged and turned into an
 * error result with no value.
 */
package de.norvovex.figures.project;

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

import de.norvovex.pmkernel.OrderStatus;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Vector;

public class SupplierBudgetProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.SUPPLIER_BUDGET;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public static final FigureId ID
            = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create(
    			String clientId,
                final FigureParam figureParam,
                final FiguresManager figuresManager,
                final FigureAgeDefinition maxAge
    ) {
        final ResultId resultId = new SimpleResultId(
                ID,
                figureParam.getId()
        );
        
        final Document document = figureParam.getDocument();
        
	    final Application application = document.getApplication();
	    final Projectile projectile = application.getComponentOfType( Projectile.class );
	    
	    // Budgets can be tied to order lines only when the Budget template has an OrderPosition
	    // field; without it the figure is 0.0 and no query runs.
	    DocumentTemplate budgetTemplate = application.getTemplate( "Budget" );
	    if( !budgetTemplate.hasValue( "OrderPosition" ) ) {
	    	return new BasicResult(
	                resultId,
	                new SimpleDatedValue( new Value( 0.0 ), new Date() )
			);
	    }
	        
		try {
		    
	        DateTime start = null;
	        DateTime end = null;
	        // Period bounds are set only for non-total requests; a total request leaves both null,
	        // and every budget is then taken in full.
	        if( !figureParam.isTotal() ) {
	        	if( figureParam.getDate1() != null ) {
	        		start = new DateTime( figureParam.getDate1() );
	        	}
	        	if( figureParam.getDate2() != null ) {
	        		end = new DateTime( figureParam.getDate2() );
	        	}
	        }
	        
	        double budgetAmount = 0.0;
	        
	        Query query = new Query();
	        query.setAccessControl( false );
	        query.setDocumentType( "OrderLine" );
	        // Joins each line to its OrderHeader so the status condition can drop cancelled
	        // orders; lines are limited to the project through a link to its document.
	        query.add( Query.exp( "OrderLine.Order", "->", "OrderHeader" ) );
	        query.add( Query.exp( "OrderHeader.OrderStatus", "!=", new Value( OrderStatus.CANCELLED.toString() ) ) );
	        query.add( Query.exp( "OrderLine.Project", "=", new Value( document.createDocumentLink() ) ) );
	        CollectionDocument orderLines = application.performQuery( query );
	        
	        // Links to the matching order lines, used as the values of the OrderPosition condition
	        // when budgets are loaded.
	        Vector<DocumentLink> lineLinks = new Vector<>();
	        for( int i = 0; i < orderLines.getDocumentCount(); i++ ) {
	        	Document line = orderLines.getDocument( i );
	        	lineLinks.add( line.createDocumentLink() );
	        }
	        
			query = new Query();
			query.setDocumentType( "Budget" );
			// bulkLoad combines the Budget query with the OrderPosition = lineLinks condition
			// built by getQueryPackages.
			CollectionDocument budgets = projectile.bulkLoad( query, projectile.getQueryPackages( "OrderPosition", "=", lineLinks ) );
			for( int i = 0; i < budgets.getDocumentCount(); i++ ) {
				Document budget = budgets.getDocument( i );
				// With no period bound at all, the whole external budget counts.
				if( start == null && end == null ) {
					budgetAmount += budget.doubleValue( "BudgetExtern" );
				} else {
					DateTime budgetStart = budget.dateValue( "DateBegin" );
					DateTime budgetEnd = budget.dateValue( "DateEnd" );
					// an open period bound falls back to this budget's own bound
					DateTime overlapStart = start;
					DateTime overlapEnd = end;
					// Example: with only the period start set, a budget from day 1 to day 30 is
					// measured from the period start to day 30.
					if( overlapStart == null ) { 
						overlapStart = budgetStart;
					}
					if( overlapEnd == null ) {
						overlapEnd = budgetEnd;
					}
					// The factor multiplies BudgetExtern below; for a BudgetExtern of 1000, a
					// factor of 0.25 adds 250.
					double overlap = Turnover.calculateOverlapPart(
							overlapStart,
							overlapEnd,
							budgetStart,
							budgetEnd
					);
					budgetAmount += budget.doubleValue( "BudgetExtern" ) * overlap;
				}
	        }			
			
	        final BasicResult result = new BasicResult(
	                resultId,
	                new SimpleDatedValue( new Value( budgetAmount ), new Date() )
	        );
	
	        if( figureParam.isAccumulated() ) {
	            // include past elements
	            final Date firstChangeDate = new DateTime( "1.1.2000", true ).getTime();
	
	            // The previous period is added only while the current period begins after the
	            // fixed earliest change date; since it is requested under this same ID, it may add
	            // its own predecessor in turn.
	            if( firstChangeDate != null
	                    && firstChangeDate.before( figureParam.getDate1() ) ) {
	                final FigureParam previousPeriod
	                        = BasicParam.previousPeriod( figureParam );
	
	                // Requested through the manager under this figure's own project ID, using the
	                // parameter for the period before the current one.
	                final Result previousResult = figuresManager.getFigure(
	                        clientId,
	                        new SimpleFigureId( TYPE, SOURCE, "Project" ),
	                        previousPeriod,
	                        maxAge,
	                        true
	                );
	                result.add( previousResult );
	            }
	        }
	        
	        return result;
	        
		} catch( DatastoreException ex ) {
			application.log( ex );
			return new BasicResult(
		                resultId,
		                null,
		                ResultType.Error
		    );
		} catch( Exception ex ) {
			application.log( ex );
			return new BasicResult(
		                resultId,
		                null,
		                ResultType.Error
		    );
		}
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


	@Override
	public Result createInitialTotal( DocumentId pDocumentId, Document pDocument ) {
		// Zero is the starting total, independent of the document passed in.
		return new InitialTotalResult( 
				ID, 
				pDocumentId,
				new Value( 0 )
		);
	}



}
