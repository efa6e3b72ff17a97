/*
 * Sums booked maintenance for a project straight from the datastore. A query selects billed
 * invoice lines of this project that are split maintenance positions with a non-empty booked
 * field, and it can narrow them by maintenance month to the request's dates. The external amounts
 * of the matching lines are added, and that sum becomes the result. A request that is not flat
 * then adds this same figure for each direct subproject through the figures manager. No job-level
 * figures are involved.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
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

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class MaintenanceBookedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.MAINTENANCE;
	public static final FigureSource SOURCE = ProjectileFigureSource.BOOKED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		Application application = document.getApplication();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		Project projectUtil = new Project( document );

		DateTime start = null;
		DateTime end = null;
		
		// A total request sets no bounds; otherwise each bound is set only when its date is
		// present.
		if ( !figureParam.isTotal() ) {

			if ( figureParam.getDate1() != null ) {
				
				start = new DateTime( figureParam.getDate1() );
				
			}
			if ( figureParam.getDate2() != null ) {
				
				end = new DateTime( figureParam.getDate2() );
				
			}
			
		}

		boolean deep = !figureParam.isFlat();

		double sumMaintenance = 0;
		
		Query query = Query.create( false, "InvoiceLine" );
		// The "->" condition links each line to its InvoiceHeader through the Invoice field, so
		// the header conditions below can filter lines.
		query.add( "InvoiceLine.Invoice", "->", "InvoiceHeader" );
		query.add( "InvoiceHeader.InvoiceStatus", "=", new Value( 
				InvoiceStatus.BILLED.toString() ) );
		// Only invoices whose Project link matches this document are counted; subprojects'
		// invoices come in through the recursion below.
		query.add( "InvoiceHeader.Project", "=", new Value( 
				document.createDocumentLink() ) );
		query.add( "MaintenancePosSplit", "=", new Value( true ) );
		// Lines whose MaintenancePosBooked is empty are left out.
		query.add( "MaintenancePosBooked", "!=", new Value( "" ) );

		// Both month bounds are inclusive, and a missing bound leaves that side open, so a total
		// request has no month filter at all.
		if ( start != null ) {
			
			query.add( "MaintenancePosMonth", ">=", new Value( start ) );
			
		}
		
		if ( end != null ) {
			
			query.add( "MaintenancePosMonth", "<=", new Value( end ) );
			
		}
		
		CollectionDocument maintenancePos = application.performQuery( query );
		
		// Example: two matching lines with AmountExternal 100.0 and 250.5 give 350.5; no matching
		// lines give 0.0.
		for ( Document pos : maintenancePos ) {
			
			sumMaintenance += pos.doubleValue( "AmountExternal" );
			
		}
		
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
				new Value( sumMaintenance ), new Date() ) );

		// The query result is the base value; each direct subproject's figure, at the same depth,
		// is added onto it.
		if ( deep ) {

			CollectionDocument subprojects = projectUtil.getSubprojects(
					false, false );

			for ( int subIndex = 0; subIndex < subprojects.getDocumentCount(); subIndex++ ) {

				Document subproject = subprojects.get( subIndex );

				FigureParam projectParam = figureParam
					.forDocument( subproject );

				Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId(
						TYPE, SOURCE, "Project" ), projectParam, maxAge, true );

				result.add( projectResult );

			}

		}

		return result;

	}


	public FigureId getFigureId() {
		
		return ID;
		
	}


	public Result createInitialTotal( DocumentId documentId, Document document ) {
		
		// The initial total is a fixed zero, whatever document is passed.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
		
	}

}
