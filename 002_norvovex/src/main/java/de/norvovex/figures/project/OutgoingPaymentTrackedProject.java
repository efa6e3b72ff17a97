/*
 * Sums the tracked outgoing payments of one project: the Receipt amounts of payments on the
 * foreign invoices that its foreign invoice lines point to, each scaled to the line's share of its
 * invoice total. create sums calculateAmount over all lines found for the project. Unless the
 * parameter is flat, it then adds the same figure for each subproject through the FiguresManager.
 * For accumulated parameters it also adds the flat figure of the previous period. The parameter's
 * period bounds reach calculateAmount as start and end.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class OutgoingPaymentTrackedProject extends AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.OUTGOING_PAYMENT;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	/**
	 * Key under which create also requests subproject and previous-period values; it is the same
	 * key getFigureId returns.
	 */
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	@Override
	public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		Document document = figureParam.getDocument();
		Application application = document.getApplication();

		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
			new Value( 0.0 ), new Date() ) );

		DateTime start = null;
		DateTime end = null;

		boolean deep = !figureParam.isFlat();

		// For a total figure start and end stay null, so calculateAmount accepts payments of any
		// date; if only one of the two dates is set, the period is open on the other side.
		if( !figureParam.isTotal() ) {
			if( figureParam.getDate1() != null ) {
				start = new DateTime( figureParam.getDate1() );
			}
			if( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}

		// query all foreign invoice lines matching this project
		Query q = new Query();
		q.setType( "ForeignInvoiceLine" );
		q.setAccessControl( false );
		q.add( Query.exp( "Project", "=",
			new Value( document.createDocumentLink() ) ) );

		double amount = 0.0;
		// Each line adds its own prorated payments; an empty query result leaves amount at 0.0.
		CollectionDocument lines = application.performQuery( q );
		for( int i = 0; i < lines.getDocumentCount(); i++ ) {
			Document line = lines.getDocument( i );
			amount += calculateAmount( line, start, end );
		}

		result = new BasicResult( resultId, new SimpleDatedValue(
			new Value( amount ), new Date() ) );

		final Project project = new ProjectDocument( document );

		/* add subproject values */
		if( deep ) {
			EntityList<Project> subprojects = project.getSubprojects();
			for( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {
				Project subproject = subprojects.get( subIndex );

				// The subproject's parameter is derived from figureParam and the figure is
				// requested under this class's own key, so each subproject's value is computed the
				// same way and then added into result.
				FigureParam projectParam = figureParam.forDocument( ((ProjectDocument)subproject).getDocument() );

				Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );
				result.add( projectResult );
			}
		}
		
		/* add previous values */
		if( figureParam.isAccumulated() ) {
			Date trackingStart = null;
			try {
				// The fixed tracking start is parsed on every call; if parsing fails it stays null
				// and no previous period is added.
				trackingStart = new DateTime( "1.1.2000", true ).getTime();
			} catch( Exception e ) {
				application.log( e );
			}
			// Earlier periods are only requested while the requested period begins after the
			// tracking start.
			if( trackingStart != null && trackingStart.before( figureParam.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
				// Subprojects bring their earlier periods in their own accumulated results, so only
				// this project's own earlier periods are added here.
				previousPeriod.setFlat( true );
				Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );
				result.add( previousResult );				
			}
		}

		return result;
	}

	/**
	 * Returns the part of the payments on the line's invoice that falls within the bounds and
	 * belongs to this line. Payments are loaded through the invoice's ForeignPayments links. Only
	 * those with both Date and Receipt set and a date within the bounds are kept. Their Receipt
	 * values are summed after each is multiplied by the line's share. A null bound is not checked.
	 */
	private double calculateAmount( Document fil, DateTime start, DateTime end ) {
		double ret = 0.0;

		Application application = fil.getApplication();

		try {
			Document foreignInvoice = fil.followLink( "Invoice", false );
			if( foreignInvoice.getValue( "ForeignPayments" ) != null
				&& !foreignInvoice.getValue( "ForeignPayments" ).isNull() ) {
				ValueList payments = foreignInvoice.collectionValue( "ForeignPayments" );

				// get relevant payments
				Set<Document> relevantPayments = new HashSet<Document>();
				if( payments.size() > 0 ) {
					for( int i = 0; i < payments.size(); i++ ) {
						DocumentLink paymentLink = payments.get( i )
							.documentLinkValue();
						paymentLink.setAccessControl( false );
						Document payment = application.load( paymentLink );
						boolean add = true;
						if( payment.getValue( "Date" ).isNull() ) {
							add = false;
						} else if( payment.getValue( "Receipt" ).isNull() ) {
							add = false;
						} else {
							DateTime date = payment.dateValue( "Date" );
							// Both bounds are inclusive: a payment dated exactly on start or on
							// end is kept.
							if( start != null && date.compare( start ) < 0 ) {
								add = false;
							}
							if( end != null && date.compare( end ) > 0 ) {
								add = false;
							}
							if( add ) {
								relevantPayments.add( payment );
							}
						}
					}
				}

				if( relevantPayments.size() > 0 ) {
					double amount = 0.0;
					if( !foreignInvoice.getValue( "InvoiceTotal" ).isNull() ) {
						amount = foreignInvoice.doubleValue( "InvoiceTotal" );
					}
					// The share is AmountExternal divided by InvoiceTotal: a line of 250 on an
					// invoice of 1000 gives 0.25, so payments of 400 and 600 contribute 250. With
					// no invoice total or no AmountExternal the line takes the full payments.
					double percent = 1.0;
					if( amount != 0.0
						&& !fil.getValue( "AmountExternal" ).isNull() ) {
						percent = fil.doubleValue( "AmountExternal" );
						percent /= amount;
					}

					for( Iterator<Document> pays = relevantPayments.iterator(); pays.hasNext(); ) {
						Document payment = pays.next();
						ret += (payment.doubleValue( "Receipt" ) * percent);
					}
				}
			}
		} catch( DataNotFoundException e ) {
			// A missing linked document or a denied access is logged, not thrown, so one broken
			// line doesn't abort the project's sum; the method returns what ret holds at that
			// point.
			application.log( e );
		} catch( AccessException e ) {
			application.log( e );
		}

		return ret;
	}

	@Override
	public FigureId getFigureId(){
		return ID;
	}
	
	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
}
