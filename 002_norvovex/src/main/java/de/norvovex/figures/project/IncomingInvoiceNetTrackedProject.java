/*
 * Sums the internal amounts of the foreign invoice lines booked on one project whose invoice is
 * not cancelled, and returns that total as a figure result. A date window is applied to the
 * invoice date unless the parameter asks for a total. An accumulated parameter makes the code ask
 * the figures manager for this same figure over the previous period and add it. That lookup can
 * chain back period by period. Any exception inside the calculation is logged and turned into an
 * error result.
 */
package de.norvovex.figures.project;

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

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class IncomingInvoiceNetTrackedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.INCOMING_INVOICE_NET;

	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

	/**
	 * Built from the same type, source and "Project" key that create() uses for its
	 * previous-period lookup, so the three parts must stay in step.
	 */
	public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

	/**
	 * The parameter's document must be the project itself; its application is used for the query
	 * and for logging.
	 */
	public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
		ResultId resultId = new SimpleResultId(ID, figureParam.getId());
		Document document = figureParam.getDocument();
		Application application = document.getApplication();

		try {

			DateTime start = null;
			DateTime end = null;

			// For a total figure both bounds stay null and every line of the project counts. A
			// null date on its own leaves only that side of the window open.
			if (!figureParam.isTotal()) {
				if (figureParam.getDate1() != null) {
					start = new DateTime(figureParam.getDate1());
				}

				if (figureParam.getDate2() != null) {
					end = new DateTime(figureParam.getDate2());
				}
			}

			double forInvoiceAmount = 0.0;

			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("ForeignInvoiceLine");
			
			// The "->" join links each line to its invoice, so the status and date conditions
			// below can test invoice fields.
			query.add(
					Query.exp("ForeignInvoiceLine.Invoice", "->", "ForeignInvoice")
					);

			query.add(
					Query.exp("ForeignInvoice.InvoiceStatus", "!=", new Value(InvoiceStatus.CANCELLED.toString()))
					);

			query.add(
					Query.exp("ForeignInvoiceLine.Project", "=", new Value(document.createDocumentLink()))
					);
			
			// Both bounds are inclusive, so an invoice dated exactly on the first or last day of
			// the period is counted.
			if (start != null) {
				query.add(
						Query.exp("ForeignInvoice.InvoiceDate", ">=", new Value(start))
						);
			}
			
			if (end != null) {
				query.add(
						Query.exp("ForeignInvoice.InvoiceDate", "<=", new Value(end))
						);
			}

			CollectionDocument forInvoiceLines = application.performQuery(query);

			// With no matching lines the loop does nothing and the result value is 0.0.
			for (int i = 0; i < forInvoiceLines.getDocumentCount(); i++) {
				Document orderLine = forInvoiceLines.getDocument(i);

				forInvoiceAmount += orderLine.doubleValue("AmountInternal");

			}

			// The value date is the current time, not the period end.
			BasicResult result = new BasicResult(resultId, new SimpleDatedValue (
					new Value(forInvoiceAmount), new Date()));
			// A previous period is added only when a fixed cut-off date, parsed from a constant
			// string, lies before the period start. Each recursive call moves one period back
			// until that test fails.
			if(figureParam.isAccumulated()) {
			Date firstInvoice = new DateTime("1.1.2000", true).getTime();
				if ((firstInvoice != null)&&(firstInvoice.before(figureParam.getDate1()))) {
				FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
				// maxAge and the final flag are passed on unchanged, so every earlier period is
				// resolved under the same age rule.
				Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Project"), previousPeriod, maxAge, true);
				result.add(previousResult);
			}}
			return result;

		}
		catch (DatastoreException ex) {
			// A datastore failure and any other exception both yield a result with no value and
			// type Error, so callers cannot tell them apart by the result.
			application.log(ex);
			return new BasicResult(resultId, null, ResultType.Error);
		}
		catch (Exception ex) {
			application.log(ex);
			return new BasicResult(resultId, null, ResultType.Error);
		}

	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}
	
	/**
	 * Every document starts from a zero initial total, whatever its data.
	 */
	@Override
	public Result createInitialTotal (DocumentId documentId, Document document) {
		// TODO calculate initial sum for this sub figure
				return new InitialTotalResult (ID, documentId, new Value (0));
	}

}
