/*
 * Computes the external chargeable turnover of a job from billed foreign invoice lines, but only
 * when the job's linked employee has the status Freelancer; for any other job the figure is zero.
 * The invoice lines are fetched with one datastore query, filtered by the period in the figure
 * parameter, priced and summed. An invoice with a DateBegin/DateEnd range contributes only the
 * overlapping share of its amount, while one without that range is matched by its invoice date.
 * Datastore and access failures are logged and returned as an error result.
 */
package de.norvovex.figures.job;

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
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverChargeableExternalJob extends AbstractJobFigure {

	public static final FigureType TYPE = ProjectileFigureType.TURNOVER_EXTERNAL;
	public static final FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
	public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Job");


	@Override
	public Result create(
			String clientId, 
			FigureParam figureParam,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge) {
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		try{

			DateTime start = null;
			DateTime end = null;

			// Total parameters leave both dates null, and that later makes every billed line count
			// whatever its dates.
			if (!figureParam.isTotal()){
				if (figureParam.getDate1() != null) start = new DateTime( figureParam.getDate1() );
				if (figureParam.getDate2() != null) end = new DateTime( figureParam.getDate2() );
			}
			boolean freelance = false;
			// A missing employee link or an empty Status keeps freelance false, so the sum stays 0
			// and no query runs.
			Document employee = document.followLink("Employee",false);
			if (employee!=null){
				String state="";
				if (!employee.getValue("Status").isNull()) {
					state = employee.stringValue("Status");
					if (state.equals("Freelancer")) {
						freelance = true;
					}
				}
			}
			double sum = 0;
			if (freelance) {
				// The lines are joined to their ForeignInvoice and kept only when that invoice is
				// BILLED and the line points at this job; access control is switched off for this
				// query.
				Query query = new Query();
				query.setDocumentType("ForeignInvoiceLine");
				query.setAccessControl(false);
				query.add(Query.exp("ForeignInvoiceLine.Invoice","->","ForeignInvoice"));
				query.add(Query.exp("ForeignInvoice.InvoiceStatus","=",new Value(InvoiceStatus.BILLED.toString())));
				query.add(Query.exp("ForeignInvoiceLine.Job","=",new Value(document.createDocumentLink())));
				CollectionDocument forInvLines = application.performQuery(query);
				for (int i = 0; i < forInvLines.getDocumentCount(); i++) {
					Document forInvLineDoc = forInvLines.getDocument(i);
					boolean matchesDates = false;
					boolean calcOverlap = false;
					DateTime invoiceBegin = null;
					DateTime invoiceEnd = null;


					// Lines whose Invoice link cannot be followed are skipped and add nothing.
					Document forInvoice = forInvLineDoc.followLink("Invoice",false);
					if (forInvoice != null) {
						DateTime invoiceDate = forInvoice.dateValue("InvoiceDate");

						if ((start == null) && (end == null)) {
							matchesDates = true;
						} else {
							TimePeriod chartFrame = new TimePeriod(start, end);
							// An invoice with neither DateBegin nor DateEnd is matched by its
							// InvoiceDate alone and then counts in full; without an InvoiceDate it
							// never matches a dated period.
							if ((forInvoice.getValue("DateBegin").isNull()) && (forInvoice.getValue("DateEnd").isNull())) {
								if (!forInvoice.getValue("InvoiceDate").isNull()) {
									if (chartFrame.isInside(invoiceDate)) {
										matchesDates = true;
									}
								}
							} else {
								// If only one of the two dates is set, the other stays null here;
								// should the overlap test still match, the null check further down
								// adds the full amount instead of a share.
								invoiceBegin = forInvoice.dateValue("DateBegin");
								invoiceEnd = forInvoice.dateValue("DateEnd");
								TimePeriod invoiceFrame = new TimePeriod(invoiceBegin, invoiceEnd);
								if (chartFrame.overlaps(invoiceFrame)) {
									matchesDates = true;
									calcOverlap = true;
								}
							}

						}
						if (matchesDates) {
							double amount = 0;
							double hours = forInvLineDoc.doubleValue("Hours");
							double price = forInvLineDoc.doubleValue("Price");
							Document job = null;
							// The line's own Price is the fallback. When the Job link resolves,
							// the price is recomputed by ExternalJobPricing for the period start,
							// which is null for totals. A DatastoreException in that lookup is
							// logged and the stored Price is kept.
							if (!forInvLineDoc.getValue("Job").isNull()){
								try{
									job = forInvLineDoc.followLink("Job",false);
									if (job!=null) {
										Projectile projectile = application.getComponentOfType(Projectile.class);
										ComputationCache recalculateCache = projectile.getComputationCache();
										price = ExternalJobPricing.getExternalPrice(job,projectile.getSettings(), start, recalculateCache,true);
									}
								}catch (DatastoreException ex){
									application.log(ex);
								}
							}
							amount = hours * price;
							// Example: 10 hours at a price of 80 give 800; if calculateOverlapPart
							// returns 0.5 for an invoice lying half inside the period, 400 is
							// added to the sum.
							if (calcOverlap && (invoiceBegin != null) && (invoiceEnd != null)) {
								double overlap = Turnover.calculateOverlapPart(start, end, invoiceBegin, invoiceEnd);
								sum = sum + (amount * overlap);
							}
							else{
								sum = sum + (amount);
							}
						}

					}
				}
			}
			BasicResult result = new BasicResult(resultId, new SimpleDatedValue( new Value(sum), new Date()));
			if (figureParam.isAccumulated()){

			}
			return result;
		}catch (DatastoreException ex){
			application.log(ex);
			return new BasicResult(resultId,null,ResultType.Error);
		}catch (AccessException ex){
			application.log(ex);
			return new BasicResult(resultId,null,ResultType.Error);
		}
	}



	@Override
	public FigureId getFigureId() {
		return ID;
	}



	/**
	 * Every job starts with an initial external turnover of zero.
	 */
	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		return new InitialTotalResult(ID, documentId, new Value(0));
	}
}
