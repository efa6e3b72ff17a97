/*
 * Sums the "Receipt" field of every Payment document whose "Invoice" field links to the given
 * invoice, as a figure for that invoice. create reads an optional date window from the figure
 * parameter, builds one datastore query, adds up the matches and stamps the total with the current
 * time. The initial total is always zero. Bulk creation returns null, and flat figures are
 * reported as unsupported.
 */
package de.norvovex.figures.invoice;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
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
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Collection;
import java.util.Date;

/**
 * InvoiceHeader document figure
 * counting the sum of all incoming payments for an invoice.
 */
public class IncomingPaymentTrackedInvoice implements FigureFactory {
	
	public static final FigureType TYPE = ProjectileFigureType.INCOMING_PAYMENT;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	/**
	 * Figure key made from TYPE, SOURCE and the name "InvoiceHeader"; getFigureId and
	 * createInitialTotal both return results under it.
	 */
	public static final FigureId ID =
		new SimpleFigureId( TYPE, SOURCE, "InvoiceHeader" );

	@Override
	public Result create(
			String clientId,
			FigureParam param,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document invoice = param.getDocument();
		Application application = invoice.getApplication();
		ResultId resultId = new SimpleResultId( ID, param.getId() );
		
		// Both bounds stay null for a total parameter, and for any date the parameter leaves
		// unset. A null bound adds no date condition, so a total figure sums every payment linked
		// to the invoice.
		DateTime start = null;
		DateTime end = null;
		
		if( !param.isTotal() ) {
			if( param.getDate1() != null ) start = new DateTime( param.getDate1() );
			if( param.getDate2() != null ) end = new DateTime( param.getDate2() );
		}
		
		double paymentSum = 0;
		
		String dateField = "Date";
		
		Query q = Query.create( false, "Payment" );
		q.add( Query.exp( "Invoice", "=", new Value( invoice.createDocumentLink() ) ) );
		// For an accumulated parameter the lower bound is dropped while the upper one is kept,
		// giving a running total up to date2. For example, with date1 = 1 March and date2 = 31
		// March, every linked payment dated up to 31 March counts, including those from February.
		if( start != null ) if( !param.isAccumulated() ) q.add( Query.exp( dateField, ">=", new Value( start ) ) );
		if( end != null ) q.add( Query.exp( dateField, "<=", new Value( end ) ) );
		CollectionDocument payments = application.performQuery(q);
		
		for( int p=0; p<payments.getDocumentCount(); p++ ) {
			
			Document payment = payments.getDocument(p);
			// Each matching payment adds its Receipt value. With no matching payments the loop
			// never runs and the sum stays 0.
			paymentSum += payment.doubleValue("Receipt");
			
		}

		// The dated value carries the moment of computation, not the period boundaries.
		return new BasicResult( resultId, new SimpleDatedValue( new Value( paymentSum ), new Date() ) );
		
	}
	
	@Override
	public FigureId getFigureId() {
		return ID;
	}
	
	@Override
	public Result createInitialTotal(
			DocumentId documentId,
			Document document ) {
		// The document is ignored here; every invoice starts from the number 0.
		return new InitialTotalResult( ID, documentId, new Value(0));
	}
	
	@Override
	public boolean supportsFlatFigure() {
		return false;
	}
	
	@Override
	public Collection<Result> createBulk(
			String clientId,
			FigureRange range,
			TimeInterval interval,
			Collection<Document> documents,
			Collection<TimePeriod> timePeriods,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge,
			boolean isFlat ) {
		return null;
	}
}
