/*
 * Sums the external amounts of the foreign invoice lines booked on one project whose invoice is
 * not cancelled, and returns that total as a figure result. A date window on the invoice date
 * applies unless a total is requested. Accumulated figures add the previous period of this same
 * figure, which the figures manager obtains through the same method one period earlier. Any
 * exception is logged and returned as an error result.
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

public class IncomingInvoiceTrackedProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.INCOMING_INVOICE;

	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;

	/**
	 * The identifier is rebuilt from TYPE, SOURCE and "Project" for the recursive lookup, so these
	 * must stay consistent.
	 */
	public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

	/**
	 * The parameter's document is the project, and its application both runs the query and logs
	 * failures.
	 */
	public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
		ResultId resultId = new SimpleResultId(ID, figureParam.getId());
		Document document = figureParam.getDocument();
		Application application = document.getApplication();

		try {

			DateTime start = null;
			DateTime end = null;

			// Total figures skip both bounds, and a null date leaves only that side of the window
			// open.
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
			
			// The join to the invoice makes its status and date fields available to the conditions
			// that follow.
			query.add(
					Query.exp("ForeignInvoiceLine.Invoice", "->", "ForeignInvoice")
					);

			// Every status except cancelled counts, so open and billed invoices are both included.
			query.add(
					Query.exp("ForeignInvoice.InvoiceStatus", "!=", new Value(InvoiceStatus.CANCELLED.toString()))
					);

			query.add(
					Query.exp("ForeignInvoiceLine.Project", "=", new Value(document.createDocumentLink()))
					);
			// The bounds use >= and <=, so invoices on the boundary dates are included.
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

			// Sums AmountExternal of each line. No lines give a total of 0.0.
			for (int i = 0; i < forInvoiceLines.getDocumentCount(); i++) {
				Document orderLine = forInvoiceLines.getDocument(i);

				forInvoiceAmount += orderLine.doubleValue("AmountExternal");

			}

			// The value is stamped with the current time.
			BasicResult result = new BasicResult(resultId, new SimpleDatedValue (
					new Value(forInvoiceAmount), new Date()));
			// The previous period is added only while a fixed cut-off date lies before the period
			// start. Each step back repeats this test, which ends the chain.
			if(figureParam.isAccumulated()) {
			Date firstInvoice = new DateTime("1.1.2000", true).getTime();
				if ((firstInvoice != null)&&(firstInvoice.before(figureParam.getDate1()))) {
				FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
				// maxAge and the flag pass through unchanged to every earlier period.
				Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Project"), previousPeriod, maxAge, true);
				result.add(previousResult);
			}}
			return result;

		}
		catch (DatastoreException ex) {
			// Both catch blocks log and return a value-less Error result.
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
	 * A zero initial total is returned for any document.
	 */
	@Override
	public Result createInitialTotal (DocumentId documentId, Document document) {
		// TODO calculate initial sum for this sub figure
				return new InitialTotalResult (ID, documentId, new Value (0));
	}

}
