/*
 * Computes the net value of the payments received against a project's billed invoices. A shared
 * billing routine walks the project's invoices and asks the inner calculator for each invoice's
 * amount. The calculator sums that invoice's payment receipts and removes value-added tax at the
 * invoice's tax rate. For accumulated figures the project's tracked start date decides whether the
 * previous period is fetched from the figures manager and added.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.document.ValueAddedTaxDocument;
import de.norvovex.project.pricing.InvoiceAmountCalculator;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class IncomingPaymentAccruedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.INCOMING_PAYMENT;

	public static final FigureSource SOURCE = ProjectileFigureSource.ACCRUED;

	public static final FigureId ID = new SimpleFigureId (TYPE, SOURCE, "Project");

	/**
	 * Passed to the billing routine so that each invoice is valued by the net payments received
	 * rather than by the invoice's own amount.
	 */
	private class InvoiceAmountCalculatorImpl implements InvoiceAmountCalculator {

		@Override
		public double getInvoiceAmount(Document invoice) {
			Application application = invoice.getApplication();
			Query q = new Query();
			q.setType("Payment");
			q.setAccessControl(false);

			q.add(
					Query.exp("Invoice", "=", new Value(invoice.createDocumentLink()))
					);
			
			double amount = 0.0;

			double taxAmount = 0;

			// If the tax link cannot be followed, the rate stays 0 and receipts are added
			// unchanged. A missing document is logged, while an access failure is passed over
			// without a log entry.
			Document valueAddedTax = null;
			try {
				valueAddedTax = invoice.followLink("ValueAddedTax", false);
			} catch (DataNotFoundException e) {
				application.log(e);
			} catch (AccessException e) {
			}

			if (valueAddedTax != null) { 
				// The tax amount is used as a percentage rate in the division below.
				taxAmount = new ValueAddedTaxDocument(valueAddedTax).getTaxAmount();
			}
			
			CollectionDocument payments = application.performQuery(q);
			// Only payments with a non-null Receipt count, so empty receipts never reach the
			// division.
			for (int i = 0; i < payments.getDocumentCount(); i++) {

				Document payment = payments.getDocument(i);
				if (payment.getValue("Receipt").isNull() == false) {
					double paymentAmount = payment.doubleValue("Receipt");
					
					// convert the gross receipt to its net amount
					paymentAmount = paymentAmount / ((100 + taxAmount) / 100);
					
					amount += paymentAmount;
				}
			}

			return amount;
		}
		
	}

	
	
	/**
	 * No try block surrounds this work, so exceptions from the query or the billing routine reach
	 * the caller.
	 */
	public Result create (String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
		Document document = param.getDocument();
		Application application = document.getApplication();
		ResultId resultId = new SimpleResultId(ID, param.getId());

		DateTime start = null;
		DateTime end = null;

		// A total figure passes null bounds to the billing routine, and a single null date leaves
		// that side open.
		if (!param.isTotal()) {
			if (param.getDate1() != null) {
				start = new DateTime(param.getDate1());
			}

			if (param.getDate2() != null) {
				end = new DateTime(param.getDate2());
			}
		}
		
		boolean specialGrouping = true;
		// A flat parameter disables the deep walk, so the billing routine is told to stay on this
		// project alone.
		boolean deep = !param.isFlat();
		
		// The special grouping flag is always passed as true.
		double turnover = Turnover.getBilledAmountsProject(application, document, start, end, specialGrouping, deep, new InvoiceAmountCalculatorImpl());
		
		BasicResult result = new BasicResult(resultId, new SimpleDatedValue (new Value(turnover), new Date()));
		
		if (param.isAccumulated()) {

			Date trackingStart = null;

			// The tracked start figure is requested with the same parameter, and its value
			// supplies the date that accumulation depends on.
			Result jobStartResult = figuresManager.getFigure(clientId, new SimpleFigureId(ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Project"), param, maxAge, true);
			// If the start figure has no value, trackingStart stays null and no earlier period is
			// added.
			if (!jobStartResult.getValue().getValue().isNull()) {
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			}

			// A previous period is fetched only when tracking began before this period's start, so
			// the recursive lookups stop at the first period that contains the start.
			if (trackingStart != null &&
					trackingStart.before(param.getDate1())) {

				FigureParam previousPeriod = BasicParam.previousPeriod(param);
				Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Project"), previousPeriod, maxAge, true);
				result.add(previousResult);
			}
		}

		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	/**
	 * The initial total is zero for every document.
	 */
	@Override
	public Result createInitialTotal (DocumentId documentId, Document document) {

		// TODO calculate initial sum for this sub figure
		
		return new InitialTotalResult (ID, documentId, new Value (0));
	}

}
