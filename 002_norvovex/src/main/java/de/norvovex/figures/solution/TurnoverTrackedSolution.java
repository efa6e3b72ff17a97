/*
 * Computes a solution's share of turnover from the billed invoices of its linked project within
 * the requested period. create follows the solution's Project link and queries billed invoice
 * headers for that project whose invoice date lies in the period. It sums their amounts and scales
 * the sum by the solution's Percent field. If the link cannot be followed, the zero result is
 * returned.
 */
package de.norvovex.figures.solution;

import com.cyteto.v20.access.AccessException;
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Calculates the turn over of a Solution
 */
public class TurnoverTrackedSolution
extends AbstractProjectFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.TURNOVER;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	
	public final static FigureId ID = 
		new SimpleFigureId(  TYPE, SOURCE, "Solution" );
	
	
	public Result create( 
			String clientId,
			FigureParam param, 
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {
		  
		Document document = param.getDocument();
		Application application = document.getApplication();
		
		ResultId resultId = new SimpleResultId( ID, param.getId() );

		BasicResult result = new BasicResult( resultId,
				new SimpleDatedValue( 
					new Value( 0.0 ), new Date() ) );
			
		// Percent is stored as a whole number: 25 becomes 0.25, so billed invoices totalling 10000
		// yield 2500.
		double percent = document.doubleValue( "Percent" ) / 100.0;
		
		Document project = null;
		try {
			// A datastore failure is logged and an access denial is ignored. In both cases project
			// stays null and the zero result is returned.
			project = document.followLink( "Project", false );
		} catch ( DatastoreException ex ) {
			application.log( ex );
		} catch ( AccessException ex ) {
			// Ignore the project if not permitted to access it
		}
		

		if ( project != null ) {

			// Determine the client's time period
			DateTime start1 = null;
			DateTime end1 = null;
			// A total request leaves both bounds null, so no date condition is added and every
			// billed invoice of the project counts.
			if ( !param.isTotal() ) {
				if ( param.getDate1()!=null ) {
					start1 = new DateTime( param.getDate1() );
				}
				if ( param.getDate2()!=null ) {
					end1 = new DateTime( param.getDate2() );
				}
			}
			
			double turnOver = 0.0;

			// In search of all billed invoice headers
			Query query = new Query();
			// The query runs with access control turned off, so the sum does not depend on which
			// invoices the requesting client may read.
			query.setAccessControl( false );
			query.setDocumentType( "InvoiceHeader" );
			query.add( Query.exp(
					"InvoiceStatus", "=", 
					new Value( InvoiceStatus.BILLED.toString() ) ) );
			query.add( Query.exp(
					"Project", "=", new Value( project.createDocumentLink() ) ) );
			// Both bounds are inclusive: an invoice dated exactly on the period's first or last
			// day is counted.
			if ( start1!=null ) {
				query.add( Query.exp( 
						"InvoiceDate", ">=", new Value( start1 ) ) );
			}
			if ( end1!=null ) {
				query.add( Query.exp( 
						"InvoiceDate", "<=", new Value( end1 ) ) );
			}
			CollectionDocument billedInvoices = application.performQuery( query );
			for ( int i=0; i<billedInvoices.getDocumentCount(); i++ ) {
				Document invoiceDoc = billedInvoices.getDocument( i );
				turnOver += invoiceDoc.doubleValue( "InvoiceAmount" ); 
			}
			
			// The scaled sum is added to the zero result instead of being returned directly, so
			// the returned result keeps the ID built above.
			BasicResult projectResult = new BasicResult( resultId, 
					new SimpleDatedValue( new Value( turnOver * percent ), new Date() ) );
			
			result.add( projectResult );
			
		}

		return result;
	}
    
    public FigureId getFigureId() {
        return ID;
    }
    

	@Override
	public Result createInitialTotal( DocumentId startDocId, Document doc ) {
		return new InitialTotalResult( ID, startDocId, new Value( 0 ) );
	}
	
	
}
