/*
 * Totals the external amounts of billed invoice lines whose source document is a foreign invoice
 * line, for a project within an optional invoice date window. create first collects billed invoice
 * headers. Unless the parameter is flat, it uses the project helper's getActualOfType with a
 * status condition and the date bounds; when flat, it runs a direct query on this project's link.
 * It then walks each invoice's lines, loads each line's source document and adds AmountExternal
 * where the source type matches. Accumulation adds the previous period's figure, bounded by the
 * project's tracked start figure.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ExternalCostsBilledInvoiceProject
		extends
		AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.EXTERNAL_COSTS_INVOICE;

	public final static FigureSource SOURCE = ProjectileFigureSource.BILLED;
	
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );
	
	
	
	public ExternalCostsBilledInvoiceProject() {
	}

	
	
	@Override
	public Result create( String clientId, 
			FigureParam param, 
			FiguresManager figuresManager, 
			FigureAgeDefinition maxAge )  {
		
		Document document = param.getDocument();

		ResultId resultId = new SimpleResultId( ID, param.getId() );

		Application application = document.getApplication();

		double amount = 0;
		
		DateTime start = null;
		
		DateTime end = null;
		
		// For a total figure invoice dates are not restricted. Otherwise each given date bounds
		// InvoiceDate inclusively.
		if( !param.isTotal() ) {
			
			if( param.getDate1() != null ) {
				
				start = new DateTime( param.getDate1() );
			}
			
			if( param.getDate2() != null ) {
				
				end = new DateTime( param.getDate2() );
			}
		}

		boolean deep = !param.isFlat();
		
		// This empty collection is replaced in both branches below.
		CollectionDocument billedInvoices = new CollectionDocument( application );

		if( deep ) {
			
			Project projectUtil = new Project( document );

			List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();
			// The status condition is built directly with an operator code rather than through
			// Query.exp. The whole list goes to the project helper, which applies it when
			// gathering invoices.
			QueryExpression exp = new QueryExpression( "InvoiceStatus", (byte) 0, new Value( InvoiceStatus.BILLED.toString() ) );
			queryExpressions.add( exp );
			
			if( start != null ) {

				queryExpressions.add( Query.exp( "InvoiceDate", ">=", new Value( start ) ) );
			}
			if( end != null ) {
				
				queryExpressions.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
			}
			
			// getActualOfType receives the condition list and an empty extra list. Its result is
			// then iterated exactly like the flat query's collection.
			billedInvoices = projectUtil.getActualOfType( true, false, "InvoiceHeader", new ArrayList(), queryExpressions );
		}
		else {
			
			Query query = new Query();
			
			query.setAccessControl( false );
			query.setDocumentType( "InvoiceHeader" );
			query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
			
			if( start != null ) {

				query.add( Query.exp( "InvoiceDate", ">=", new Value( start ) ) );
			}
			if( end != null ) {

				query.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
			}
			
			// Only invoices linked directly to this project match, so in the flat case invoices of
			// subprojects are left out.
			query.add( Query.exp( "Project", "=", new Value( document.createDocumentLink() ) ) );

			billedInvoices = application.performQuery( query );
		}
		
		Iterator it = billedInvoices.iterator();
		while( it.hasNext() ) {
			
			Document invoice = (Document)it.next();
			
			InvoiceHeader invUtil = new InvoiceHeader( invoice );
			
			CollectionDocument lines = invUtil.getLines();
			
			for( int l = 0; l < lines.getDocumentCount(); l++ ) {
				
				Document line = lines.getDocument( l );
				
				// Lines without a Source field, or with a null Source, are skipped before any
				// document is loaded.
				if( line.hasValue( "Source" ) && !line.getValue( "Source" ).isNull() ) {
					
					DocumentLink sourceLink = line.documentLinkValue( "Source" );
					
					try {
						// Loading the source can fail with an access or datastore error. The error
						// is logged and only this line is skipped, so the total leaves out any
						// amount that could not be checked.
						Document source = application.getDocument( sourceLink );
						
						String sourceType = source.getType();
						
						// The type test ignores case. Lines whose source has any other type add
						// nothing, and neither does a missing or null AmountExternal.
						if( sourceType.equalsIgnoreCase( "ForeignInvoiceLine" ) ) {
							
							if( line.hasValue( "AmountExternal" ) && !line.getValue( "AmountExternal" ).isNull() ) {
								
								// Example: two matching lines of 120.0 and 80.5, plus one line
								// with another source type, give an amount of 200.5.
								amount += line.doubleValue( "AmountExternal" );
							}
						}
						
					} catch (AccessException ex) {
					
						application.log( ex );
					} catch (DatastoreException ex) {
					
						application.log( ex );
					}
				}
			}
		}

		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( amount ), new Date() ) );
		
		if( param.isAccumulated() ) {
			
			Date trackingStart = null;
			
			// Accumulation is bounded by the project's tracked start figure.
			Result jobStartResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Project" ), param, maxAge, true );
			
			// A null start value means no tracking start is known. Accumulation is then skipped,
			// and the result holds only this period.
			if( !jobStartResult.getValue().getValue().isNull() ) {
				
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			}
			
			// When tracking began before this period, the same figure is requested for the
			// previous period and added. An accumulated request can therefore chain back period by
			// period.
			if( trackingStart != null && trackingStart.before( param.getDate1() ) ) {
				
				FigureParam previousPeriod = BasicParam.previousPeriod( param );
				Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );
				result.add( previousResult );
			}
		}
		
		return result;
	}

	
	
	@Override
	public FigureId getFigureId() {
		
		return ID;
	}



	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		
		// The initial total starts at zero.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
	
}
