/*
 * Sums AmountExternal over the OrderLine documents of every non-cancelled OrderHeader whose
 * Supplier is the figure's document, optionally within an order-date window. The query joins each
 * line to its header through the Order link, so header status, supplier and date can be tested. In
 * accumulated mode the same figure for the previous period is fetched from the figures manager and
 * added. Any exception is logged through the application and turned into an error result without a
 * value.
 */
package de.norvovex.figures.customer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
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
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.pmkernel.OrderStatus;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class OrderValueTrackedCustomer extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.ORDER_VALUE;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId( 
		TYPE, 
		SOURCE, 
		"Customer" );
	
	
	@Override
	public Result create(
		String clientId, 
		FigureParam figureParam,
		FiguresManager figuresManager, 
		FigureAgeDefinition maxAge ) {
	
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		Document document = figureParam.getDocument();

		Application application = document.getApplication();
			
		// All datastore work is inside this try, so a failed query leads to an error result rather
		// than an exception.
		try {

			DateTime start = null;
			DateTime end = null;
			// For a total parameter both bounds stay null and all order dates are counted;
			// otherwise each present date becomes one bound.
			if ( !figureParam.isTotal() ) {
				if ( figureParam.getDate1() != null ) {
					start = new DateTime( figureParam.getDate1() );
				}
				if ( figureParam.getDate2() != null ) {
					end = new DateTime( figureParam.getDate2() );
				}
			}			

			double orderAmount = 0.0;

			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( "OrderLine" );
			// Links OrderLine.Order to OrderHeader, which makes the OrderHeader conditions below
			// possible.
			query.add( Query.exp( "OrderLine.Order", "->", "OrderHeader" ) );
			query.add( Query.exp( 
				"OrderHeader.OrderStatus", 
				"!=", 
				new Value( OrderStatus.CANCELLED.toString() ) ) );
			// Orders count only when their Supplier is a link to this figure's document.
			query.add( Query.exp( 
				"OrderHeader.Supplier", 
				"=",
				new Value( document.createDocumentLink() ) ) );
			if ( start != null ) {
				query.add( Query.exp( 
					"OrderHeader.OrderDate", 
					">=", 
					new Value( start ) ) );
			}
			if ( end != null ) {
				query.add( Query.exp( 
					"OrderHeader.OrderDate", 
					"<=", 
					new Value( end ) ) );
			}
			
			CollectionDocument orderLines  = application.performQuery( query );
			// With no matching lines the loop is skipped and orderAmount stays 0.0.
			for ( int i = 0; i < orderLines.getDocumentCount(); i++ ) {
				Document orderLine = orderLines.getDocument( i );
				orderAmount += orderLine.doubleValue( "AmountExternal" );
			}


			BasicResult result = new BasicResult( 
				resultId, 
				new SimpleDatedValue( 
					new Value( orderAmount ), 
					new Date() ) );

			if ( figureParam.isAccumulated() ) {
				// Compares against a constant date parsed here, so every first date after it adds
				// the previous period.
				Date firstOrder = new DateTime( "1.1.2000", true ).getTime();
				if ( firstOrder != null && firstOrder.before( figureParam.getDate1() ) ) {
					FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
					// This id is equal to ID, so the previous period is computed by this same
					// figure.
					Result previousResult = figuresManager.getFigure( 
						clientId,
						new SimpleFigureId( TYPE, SOURCE, "Customer" ),
						previousPeriod,
						maxAge,
						true );
					result.add( previousResult );
				}
			}
			
			return result;
		}
		catch ( DatastoreException ex ) {
			application.log( ex );
			// Both handlers log the exception and return an error result with a null value;
			// DatastoreException is caught first.
			return new BasicResult( resultId, null, ResultType.Error );
		}
		catch ( Exception ex ) {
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
		// A new total starts at zero for the given document id.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
	
	
}
