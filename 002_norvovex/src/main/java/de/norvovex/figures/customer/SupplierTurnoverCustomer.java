/*
 * Sums the external amounts of invoice lines whose Source is a non-cancelled ForeignInvoiceLine of
 * the given supplier document. create first queries those foreign invoice lines and collects links
 * to them, then bulk-loads the InvoiceLine documents of non-cancelled invoices whose Source is one
 * of those links, limited by invoice date when the request is dated and not total. Accumulated
 * requests add the previous period's figure by calling the same figure through the FiguresManager,
 * walking back until a fixed first date is reached. Any exception is logged and yields an error
 * result without a value.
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
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Vector;

/**
 * Gets all incoming supplier invoices for a given customer.
 *
 *
 */
public class SupplierTurnoverCustomer extends AbstractProjectFigure {
    
    public static final FigureType TYPE =
            ProjectileFigureType.SUPPLIER_TURNOVER;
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
    	Projectile projectile = application.getComponentOfType( Projectile.class );
    	
    	try {

    		DateTime start = null;
    		DateTime end = null;
    		// For a total request both bounds stay null and the invoice-date limits below are
    		// skipped.
    		if( !figureParam.isTotal() ) {
    			if( figureParam.getDate1() != null ) {
    				start = new DateTime( figureParam.getDate1() );
    			}
    			if( figureParam.getDate2() != null ) {
    				end = new DateTime( figureParam.getDate2() );
    			}
    		}

    		double forInvoiceAmount = 0;

    		// find invoice lines
    		Query query = new Query();
    		// Access control is off so the foreign invoice lines are found regardless of the
    		// current user's rights.
    		query.setAccessControl( false );
    		query.setDocumentType( "ForeignInvoiceLine" );
    		// The "->" expression joins each line to its foreign invoice so that invoice's status
    		// and supplier can be filtered.
    		query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
    		query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "!=",
    				new Value( InvoiceStatus.CANCELLED.toString() ) ) );
    		query.add( Query.exp( "ForeignInvoice.Supplier", "=",
    				new Value( document.createDocumentLink() ) ) );
    		CollectionDocument forInvoiceLines = application.performQuery( query );

    		// The links are the values the Source field of the invoice lines is matched against.
    		Vector<DocumentLink> lineLinks = new Vector<>();
    		for( int i=0; i<forInvoiceLines.getDocumentCount(); i++ ) {
    			Document line = forInvoiceLines.getDocument( i );
    			lineLinks.add( line.createDocumentLink() );
    		}

    		query = new Query();
    		query.setDocumentType( "InvoiceLine" );
    		query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
    		query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "!=",
    				new Value( InvoiceStatus.CANCELLED.toString() ) ) );
    		// The date limits apply to the header date of the InvoiceLine documents, not to the
    		// foreign invoices; each bound is inclusive and an absent one leaves that side open.
    		if( start != null ) {
    			query.add( Query.exp( "InvoiceHeader.InvoiceDate", ">=",
    					new Value( start ) ) );
    		}
    		if( end != null ) {
    			query.add( Query.exp( "InvoiceHeader.InvoiceDate", "<=",
    					new Value( end ) ) );
    		}

    		// getQueryPackages builds Source = link conditions from the collected list, and
    		// bulkLoad combines them with the status and date conditions above.
    		CollectionDocument invoiceLines = projectile.bulkLoad
    				( query, projectile.getQueryPackages( "Source", "=", lineLinks ) );
    		
    		for( int i=0; i<invoiceLines.getDocumentCount(); i++ ) {
    			Document line = invoiceLines.getDocument( i );
    			// Each line adds its AmountExternal: lines of 120 and 80 give 200.
    			forInvoiceAmount = forInvoiceAmount + line.doubleValue( "AmountExternal" );
    		}

    		BasicResult result = new BasicResult(
    				resultId, new SimpleDatedValue( new Value(forInvoiceAmount), new Date() ) );

    		if( figureParam.isAccumulated() ) {

    			Date firstInvoice = new DateTime( "1.1.2000", true ).getTime();
    			// A fixed date serves as the first invoice, so the previous period is added only
    			// while the current period starts after it.
    			if( firstInvoice != null && firstInvoice.before( figureParam.getDate1() ) ) {

    				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
    				// The lookup uses this figure's own id, so the manager runs this method again
    				// for the earlier period and the sum builds up period by period.
    				Result previousResult = figuresManager.getFigure
    						( clientId, new SimpleFigureId( TYPE, SOURCE, "Customer" ), previousPeriod, maxAge, true );

    				result.add(previousResult);
    			}
    		}

    		return result;
    	}
    	catch( DatastoreException ex ) {
    		
    		application.log( ex );
    		// Both handlers log the exception and return an Error result with a null value rather
    		// than rethrowing, so the failure shows in the result type.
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
        // The initial total is zero, the neutral start for the summed invoice amounts.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
