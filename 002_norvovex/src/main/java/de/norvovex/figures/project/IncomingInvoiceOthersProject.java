/*
 * Sums the external amounts of the foreign invoice lines on one project whose invoice is billed,
 * leaving out lines whose linked cost entry carries the named cost value. It returns that total as
 * a figure result. A date window is applied to the invoice date unless the parameter asks for a
 * total. For accumulated figures it asks the figures manager for the previous period of this same
 * figure and adds it. Exceptions are logged and returned as an error result.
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

public class IncomingInvoiceOthersProject extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.INCOMING_INVOICE;

	public static final FigureSource SOURCE = ProjectileFigureSource.OTHERS;

	/**
	 * Must match the identifier rebuilt in create() for the previous-period lookup, since both
	 * name this figure.
	 */
	public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Project");

	/**
	 * The parameter's document is the project whose lines are summed, and its application runs the
	 * query.
	 */
	public Result create(String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge) {
		ResultId resultId = new SimpleResultId(ID, figureParam.getId());
		Document document = figureParam.getDocument();
		Application application = document.getApplication();

		try {

			DateTime start = null;
			DateTime end = null;

			// A total figure leaves both bounds null, so no date condition is added. A missing
			// single date leaves that side open.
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
			
			query.add(
					Query.exp("ForeignInvoiceLine.Invoice", "->", "ForeignInvoice")
					);

			// Unlike the tracked figure, only invoices with status BILLED count, not every invoice
			// that is not cancelled.
			query.add(
					Query.exp("ForeignInvoice.InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString()))
					);

			query.add(
					Query.exp("ForeignInvoiceLine.Project", "=", new Value(document.createDocumentLink()))
					);
			// This second join reaches the line's cost entry so the next condition can compare its
			// Cost field. A line without a linked cost entry may fall out of the result through
			// the join.
			query.add(
					Query.exp("ForeignInvoiceLine.Cost", "->", "Cost")
					);
			// The exclusion compares the whole string exactly, so any other spelling of the cost
			// value is still included.
			query.add(
					Query.exp("Cost.Cost", "!=", new Value ("Fremdleistungen"))
					);
			
			// Both date bounds are inclusive.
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

			// Each matching line adds its AmountExternal value. An empty result gives 0.0.
			for (int i = 0; i < forInvoiceLines.getDocumentCount(); i++) {
				Document orderLine = forInvoiceLines.getDocument(i);

				forInvoiceAmount += orderLine.doubleValue("AmountExternal");

			}

			BasicResult result = new BasicResult(resultId,
					new SimpleDatedValue (new Value(forInvoiceAmount), new Date()));
			// The previous period is added only while a fixed cut-off date lies before the period
			// start, so the chain of recursive lookups stops at that cut-off.
			if(figureParam.isAccumulated()) {
				Date firstInvoice = new DateTime("1.1.2000", true).getTime();
					if ((firstInvoice != null)&&(firstInvoice.before(figureParam.getDate1()))) {
					FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
					Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Project"), previousPeriod, maxAge, true);
					result.add(previousResult);
				}}
				return result;

		}
		catch (Exception ex) {
			// Every exception, datastore or not, is logged and turned into a value-less result of
			// type Error.
			application.log(ex);
			return new BasicResult(resultId, null, ResultType.Error);
		}

	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}
	
	/**
	 * The initial total is always zero for this figure.
	 */
	@Override
	public Result createInitialTotal (DocumentId documentId, Document document) {
		// TODO calculate initial sum for this sub figure
				return new InitialTotalResult (ID, documentId, new Value (0));
	}

}
