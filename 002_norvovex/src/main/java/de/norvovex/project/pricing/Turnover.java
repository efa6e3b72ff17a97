package de.norvovex.project.pricing;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.base.ValueListImpl;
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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.earnedValue.ReportEarnedUtils;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.profitFields.ProjectProfitFields;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.ConfirmationUtils;
import de.norvovex.project.Contract;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.ItemSheet;
import de.norvovex.project.Project;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.QueryUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides turnover functionality.
 */
public class Turnover {

	/**
	 * Determines the billable amount of an invoice line. It is only counted, if
	 * the status of the invoice is only "billed".
	 * 
	 * @param application
	 *            application connection
	 * @param internal
	 *            if true, then the internal amount will be taken, otherwise
	 *            external amount
	 * @param document
	 *            the source document (e.g., a WorkSheetItem)
	 * @param begin
	 *            begin of the relevant turnover time span
	 * @param end
	 *            end of the relevant turnover time span
	 * @return Billed amount
	 */
	public static double getBilledAmountsDocument(Application application,
	        boolean internal, Document document, DateTime begin, DateTime end) {
		return getBilledAmountsDocument(application, internal, document, begin,
				end, false);
	}

	/**
	 * Determines the billable amount of an invoice line. It is only counted, if
	 * the status of the invoice is only "billed".
	 * 
	 * @param application
	 *            application connection
	 * @param internal
	 *            if true, then the internal amount will be taken, otherwise
	 *            external amount
	 * @param document
	 *            the source document (e.g., a WorkSheetItem)
	 * @param begin
	 *            begin of the relevant turnover time span
	 * @param end
	 *            end of the relevant turnover time span
	 * @param breakDownToInterval
	 *            if true, then the related days are considered instead of the
	 *            complete time range (even if it is overlapping the chart
	 *            interval)
	 * @return Billed amount
	 */
	public static double getBilledAmountsDocument(Application application,
	        boolean internal, Document document, DateTime begin, DateTime end,
	        boolean breakDownToInterval) {
		double billedAmounts = 0.0;
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("InvoiceLine");
		// Only lines whose Source is this document and whose header is billed are summed.
		query.addQueryExpression(new QueryExpression("Source", (byte) 0,
		        new Value(new DocumentLink(document))));
		query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
		query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value(
		        InvoiceStatus.BILLED.toString())));
		CollectionDocument jobLines = application.performQuery(query);
		billedAmounts = calculateTurnover(jobLines, begin, end, internal,
		        breakDownToInterval);
		return billedAmounts;
	}

	public static double getBilledAmountsProject(Application application,
	        Document projectDoc, DateTime begin, DateTime end,
	        boolean breakDownToInterval, boolean deep) {
		return getBilledAmountsProject(application, projectDoc, begin, end,
		        breakDownToInterval, deep, null);
	}

	public static DateTime getFirstBilledDate(Application application,
	        Document project, boolean deep, boolean considerTimeSpan) {
		DateTime firstDate = null;
		CollectionDocument billedInvoices = getBilledInvoices(application,
		        project, deep);
		for (Document invoice : billedInvoices) {
			DateTime invoiceBegin = invoice.dateValue("InvoiceDate");
			// Ueberschneidung beruecksichtigen (Leistungszeitraum ...)
			if (considerTimeSpan
			        && invoice.hasValue("DateBegin")
			        && !invoice.getValue("DateBegin").isNull()) {
				DateTime beginTimeSpan = invoice.dateValue("DateBegin");
				// compare returning 1 means the left date is later. So the earlier of InvoiceDate
				// and DateBegin is used as the invoice's start.
				if (invoiceBegin == null
				        || invoiceBegin.compare(beginTimeSpan) == 1) {
					invoiceBegin = beginTimeSpan;
				}
			}
			// Invoices without any usable date are skipped. The result is null when no billed
			// invoice has a date.
			if (invoiceBegin != null
			        && (firstDate == null || firstDate.compare(
			                invoiceBegin) == 1)) {
				firstDate = invoiceBegin;
			}
		}
		return firstDate;
	}

	public static CollectionDocument getBilledInvoices(Application application,
	        Document project, boolean deep) {
		CollectionDocument billedInvoices = new CollectionDocument(application);
		// Deep collects billed headers through the project utility, which can include subprojects.
		// Flat queries only headers linked directly to this project.
		if (deep) {
			Project projectUtil = new Project(project);
			List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();
			QueryExpression exp = new QueryExpression("InvoiceStatus",
			        (byte) 0, new Value(
			                InvoiceStatus.BILLED.toString()));
			queryExpressions.add(exp);
			billedInvoices = projectUtil.getActualOfType(true, false,
			        "InvoiceHeader", new ArrayList(), queryExpressions);
		} else {
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("InvoiceHeader");
			query.add(Query.exp("InvoiceStatus", "=", new Value(
			        InvoiceStatus.BILLED.toString())));
			query.add(Query.exp("Project", "=", new Value(project)));

			billedInvoices = application.performQuery(query);
		}
		return billedInvoices;
	}

	/**
	 * Determines the billable amount of an invoice. It is only counted, if the
	 * status of the invoice is only "billed".
	 * 
	 * @param application
	 *            application connection
	 * @param projectDoc
	 *            the source document (e.g., a Project)
	 * @param begin
	 *            begin of the relevant turnover time span
	 * @param end
	 *            end of the relevant turnover time span
	 * @param breakDownToInterval
	 *            if true, then the related days are considered instead of the
	 *            complete time range (even if it is overlapping the chart
	 *            interval)
	 * @param deep
	 *            if true, then all subproject are considered as well
	 * @param invoiceAmountCalculator
	 *            Calculates the invoice amount for customized invoices
	 * 
	 * @return Billed amount
	 */
	public static double getBilledAmountsProject(Application application,
	        Document projectDoc, DateTime begin, DateTime end,
	        boolean breakDownToInterval, boolean deep,
	        InvoiceAmountCalculator invoiceAmountCalculator) {
		double billedAmounts = 0.0;

		CollectionDocument billedInvoices = getBilledInvoices(application,
		        projectDoc, deep);
		for (int i = 0; i < billedInvoices.getDocumentCount(); i++) {
			Document invoiceDoc = billedInvoices.getDocument(i);
			// compute the amount of net (external) in this invoice (might
			// depend
			// on invoice type!)
			double invoiceNetAmount = 0.0;
			// The calculator, when present, replaces the stored InvoiceAmount for every invoice.
			if (invoiceAmountCalculator == null) {
				invoiceNetAmount = invoiceDoc.doubleValue("InvoiceAmount");
			} else {
				invoiceNetAmount = invoiceAmountCalculator
				        .getInvoiceAmount(invoiceDoc);
			}

			// Without an interval every billed invoice counts in full.
			if (begin == null && end == null) {
				billedAmounts += invoiceNetAmount;
			} else {
				// Without a full DateBegin/DateEnd span, or without breakdown, an invoice counts
				// in full or not at all, depending on whether its InvoiceDate lies within the
				// interval (both ends inclusive).
				if (invoiceDoc.getValue("DateBegin").isNull()
				        || invoiceDoc.getValue("DateEnd").isNull()
				        || !breakDownToInterval) {
					DateTime invoiceDate = invoiceDoc
					        .dateValue("InvoiceDate");
					if ((begin == null || begin.compare(invoiceDate) <= 0)
					        && (end == null || invoiceDate.compare(end) <= 0)) {
						billedAmounts += invoiceNetAmount;
					}
				} else {
					DateTime invoiceBegin = invoiceDoc
					        .dateValue("DateBegin");
					DateTime invoiceEnd = invoiceDoc.dateValue("DateEnd");
					if (begin != null && end != null) {
						double weighting = calculateOverlapPart(begin, end,
						        invoiceBegin, invoiceEnd);
						billedAmounts += invoiceNetAmount * weighting;
					}
				}
			}

		}
		return billedAmounts;
	}

	/**
	 * computes the billed invoice amount of a project (and its subprojects, if
	 * deep) for the invoices whose booking type belongs to the given type.
	 * 
	 * @param application
	 *            connection
	 * @param document
	 *            project document
	 * @param begin
	 *            begin of the time span
	 * @param end
	 *            end of the time span
	 * @param deep
	 *            if true, subprojects are considered as well
	 * @param type
	 *            "Value", "Proforma" or "Prodomo"
	 * @return sum of the matching invoice amounts, rounded to two decimals
	 */
	public static double getTurnoverInvoiceProject(Application application,
	        Document document, DateTime begin, DateTime end, boolean deep,
	        String type) {

		double billedAmounts = 0.0;

		CollectionDocument billedInvoices = getBilledInvoices(application,
		        document, deep);
		// Rechnungen werden errechnet
		for (int i = 0; i < billedInvoices.getDocumentCount(); i++) {

			Document invoiceDoc = billedInvoices.getDocument(i);
			String invoiceBookingType = null;
			// Invoices without a BookingType never count, even when no interval is given.
			if (J.notNull(invoiceDoc.getValue("BookingType"))) {
				invoiceBookingType = invoiceDoc.stringValue("BookingType");
			}

			if (invoiceBookingType != null) {
				double invoiceNetAmount = invoiceDoc.doubleValue("InvoiceAmount");
				// no chart interval specified, does not matter on which day the
				// invoice was billed
				if (begin == null && end == null) {
					billedAmounts = calculateAmount(billedAmounts,
					        invoiceNetAmount, type, invoiceBookingType);
				} else {
					// Invoices without DateBilled are left out whenever an interval is given.
					if (J.notNull(invoiceDoc.dateValue("DateBilled"))) {
						// Am Tag verkauft?
						DateTime invoiceDate = invoiceDoc
						        .dateValue("DateBilled");
						if ((begin == null || begin.compare(invoiceDate) <= 0)
						        && (end == null || invoiceDate.compare(end) <= 0)) {
							billedAmounts = calculateAmount(billedAmounts,
							        invoiceNetAmount, type, invoiceBookingType);
						}

					}
				}

			}
		}

		// Rounded once after summing, so small errors from the separate additions are not rounded
		// away invoice by invoice.
		billedAmounts = Value.round(billedAmounts, 2);
		return billedAmounts;

	}

	private static double calculateAmount(double billedAmounts,
	        double invoiceNetAmount, String type, String invoiceBookingType) {

		// Each figure type takes two booking type codes. "Value" takes "1"/"4", "Proforma" takes
		// "2"/"5", and "Prodomo" takes "3"/"6". Any other type adds nothing.
		if (type.equals("Value")) {
			if (invoiceBookingType.equals("1")
			        || invoiceBookingType.equals("4")) {
				billedAmounts += invoiceNetAmount;

			}
		} else if (type.equals("Proforma")) {
			if (invoiceBookingType.equals("2")
			        || invoiceBookingType.equals("5")) {
				billedAmounts += invoiceNetAmount;

			}
		} else if (type.equals("Prodomo")) {
			if (invoiceBookingType.equals("3")
			        || invoiceBookingType.equals("6")) {
				billedAmounts += invoiceNetAmount;

			}
		}

		return billedAmounts;

	}

	/**
	 * Computes the turnover for the invoice amount based on the overlapping of
	 * its booking interval with the chart interval.
	 * 
	 * @param chartInterval
	 *            Chart interval
	 * @param documentInterval
	 *            Document interval
	 * 
	 * @return percentage of the documents to consider
	 */
	public static double calculateOverlapPart(TimePeriod chartInterval,
	        TimePeriod documentInterval) {
		return calculateOverlapPart(chartInterval.getStart(),
		        chartInterval.getEnd(), documentInterval.getStart(),
		        documentInterval.getEnd());
	}

	/**
	 * Computes the turnover for the invoice amount based on the overlapping of
	 * its booking interval with the chart interval.
	 * 
	 * @param begin
	 *            beginning of the chart interval
	 * @param end
	 *            end of the chart interval
	 * @param intervalBegin
	 *            timespan begin of the invoice
	 * @param intervalEnd
	 *            timespan end of the invoice
	 * 
	 * @return percentage of the documents to consider
	 */
	public static double calculateOverlapPart(Date begin, Date end,
	        Date intervalBegin, Date intervalEnd) {
		return calculateOverlapPart(new DateTime(begin), new DateTime(end),
		        new DateTime(intervalBegin), new DateTime(intervalEnd));
	}

	/**
	 * Computes the turnover for the invoice amount based on the overlapping of
	 * its booking interval with the chart interval.
	 * 
	 * @param begin
	 *            beginning of the chart interval
	 * @param end
	 *            end of the chart interval
	 * @param invoiceBegin
	 *            timespan begin of the invoice
	 * @param invoiceEnd
	 *            timespan end of the invoice
	 * 
	 * @return percentage of the documents to consider
	 */
	public static double calculateOverlapPart(DateTime begin, DateTime end,
	        DateTime invoiceBegin, DateTime invoiceEnd) {
		double weighting = 0.0;
		// With no chart interval at all, the whole amount counts. This check has to come before
		// the chart end is copied.
		if (begin == null && end == null) {
			return 1.0;
		}

		// the end dates are made inclusive by adding one day
		DateTime endInclusive = new DateTime(end);
		endInclusive.add(Calendar.DAY_OF_MONTH, 1);

		TimePeriod timePeriodInterval = new TimePeriod(begin, endInclusive);

		TimePeriod timePeriodInvoice = null;

		// Without both invoice dates no invoice period exists, and the result is 0.0, not 1.0.
		if (invoiceBegin != null && invoiceEnd != null) {
			DateTime invEndInclusive = new DateTime(invoiceEnd);
			invEndInclusive.add(Calendar.DAY_OF_MONTH, 1);

			timePeriodInvoice = new TimePeriod(invoiceBegin, invEndInclusive);
		}

		if (timePeriodInvoice != null) {
			TimePeriod cut = null;

			// When the invoice span lies inside the chart span, the cut is taken as the whole
			// chart interval. That ratio is then at least 1 and is clamped to 1.0 below.
			if (begin.compare(invoiceBegin) <= 0
			        && invoiceEnd.compare(endInclusive) <= 0) {
				cut = timePeriodInterval;
			} else {
				// No overlap gives a null cut, and the weighting stays 0.0. Example: chart Jan
				// 1–31 and invoice Jan 20–Feb 8 give a cut of Jan 20–Feb 1 (12 days) over Jan
				// 20–Feb 9 (20 days), so the weighting is 0.6.
				cut = timePeriodInterval.cut(timePeriodInvoice);
			}

			if (cut != null) {
				long ms = cut.getMsecs();
				long ms2 = timePeriodInvoice.getMsecs();
				weighting = (double) ms / ms2;

				// Keeps the share in the range 0..1, so an amount is never counted more than once.
				if (weighting > 1.0) {
					weighting = 1.0;
				}
			}

		}

		return weighting;
	}

	/**
	 * calculates the amount.
	 * 
	 * @param invoiceLines
	 *            CollectionDocument
	 * @param begin
	 *            DateTime
	 * @param end
	 *            DateTime
	 * @param internal
	 *            boolean
	 * @param breakDownToInterval
	 *            boolean
	 * @return double
	 */
	public static double calculateTurnover(CollectionDocument invoiceLines,
	        DateTime begin, DateTime end, boolean internal,
	        boolean breakDownToInterval) {
		double billedAmounts = 0.0;
		Application application = invoiceLines.getApplication();
		for (int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++) {
			Document lineDoc = invoiceLines.getDocument(lineIndex);
			// compute the amount of this line
			Document invoice = null;
			double internalExternalAmount = 0.0;
			if (internal) {
				// An empty amount field counts as 0. The line still goes through the date checks.
				if (!lineDoc.getValue("AmountInternal").isNull()) {
					internalExternalAmount = lineDoc
					        .doubleValue("AmountInternal");
				}
			} else {
				if (!lineDoc.getValue("AmountExternal").isNull()) {
					internalExternalAmount = lineDoc
					        .doubleValue("AmountExternal");
				}
			}

			try {
				// get invoice from the invoiceline and check dates
				if (!lineDoc.getValue("Invoice").isNull()) {
					DocumentLink invoiceLink = lineDoc
					        .documentLinkValue("Invoice");
					invoiceLink.setAccessControl(false);
					invoice = application.getDocument(invoiceLink);
				}

			} catch (AccessException ex) {

			} catch (DatastoreException ex) {
				application.handleException(ex);
			}

			if (invoice != null) {
				// no chart interval specified, does not matter on which day the
				// worksheetitem was booked
				if (begin == null && end == null) {
					billedAmounts += internalExternalAmount;
				} else {
					// Without a service span, the InvoiceDate decides. A missing end side (or
					// start side) leaves the interval open on that side.
					if (invoice.getValue("DateBegin").isNull()
					        || invoice.getValue("DateEnd").isNull()) {

						DateTime invoiceDate = null;
						// Am Tag verkauft?
						if (!invoice.getValue("InvoiceDate").isNull()) {
							invoiceDate = invoice.dateValue("InvoiceDate");
							if (begin != null && end != null) {
								if (begin.compareTo(invoiceDate) <= 0
								        && invoiceDate.compareTo(end) <= 0) {
									billedAmounts += internalExternalAmount;
								}

							} else if (begin != null) {
								if (begin.compareTo(invoiceDate) <= 0) {
									billedAmounts += internalExternalAmount;

								}
							} else if (end != null) {
								if (invoiceDate.compareTo(end) <= 0) {
									billedAmounts += internalExternalAmount;
								}
							}
						}
					} else {
						DateTime invoiceBegin = invoice
						        .dateValue("DateBegin");
						DateTime invoiceEnd = invoice.dateValue("DateEnd");
						if (breakDownToInterval) {

							// the end dates are made inclusive by adding one
							// day
							DateTime invoiceEndInclusive = new DateTime(
							        invoiceEnd);
							invoiceEndInclusive.add(Calendar.DAY_OF_MONTH, 1);

							DateTime endInclusive = new DateTime(end);
							endInclusive.add(Calendar.DAY_OF_MONTH, 1);

							// The weighted share applies only when both chart ends are given.
							// Otherwise such a line adds nothing in breakdown mode.
							if (begin != null && end != null) {
								double weighting = calculateOverlapPart(begin,
								        end, invoiceBegin, invoiceEnd);
								double fractionInternal = internalExternalAmount
								        * weighting;
								billedAmounts += fractionInternal;

							}
						} else {
							// Mit Überprüfung der Intervalle
							// Jede Rechnung wird ganz gezählt
							if (begin != null && end != null) {
								// Without breakdown, a line counts in full when its service span
								// touches the chart interval: over its start, over its end, or
								// inside it.
								if (invoiceEnd.compareTo(begin) >= 0
								        && invoiceBegin.compareTo(begin) <= 0) {
									// Rechnungsintervall geht über Anfangsdatum
									billedAmounts += internalExternalAmount;

								} else if (invoiceEnd.compareTo(end) >= 0
								        && invoiceBegin.compareTo(end) <= 0) {
									// RechnungsintervalL geht über Enddatum
									billedAmounts += internalExternalAmount;
								} else if (invoiceEnd.compareTo(end) <= 0
								        && invoiceBegin.compareTo(begin) >= 0) {
									// RechnungsintervalL ist innerhalb von
									// Chartintervall
									billedAmounts += internalExternalAmount;
								}

							} else if (begin != null) {
								if (invoiceEnd.compareTo(begin) >= 0) {
									billedAmounts += internalExternalAmount;
								}
							} else if (end != null) {
								if (invoiceBegin.compareTo(end) <= 0) {
									billedAmounts += internalExternalAmount;
								}
							}

						}
					}
				}
			}
		}

		return billedAmounts;
	}

	/*
	 * retrieves all amounts of the documents from a specific class related to a
	 * given project and sums them up
	 * 
	 * @param projectDocument
	 *            project document
	 * @param docType
	 *            type of the documents to consider
	 * @param start
	 *            starting date
	 * @param end
	 *            end date
	 * @return sum of the amounts of the document found using the given criteria
	 */
	public static double getTrackedAmount(Document projectDocument,
	        String docType, DateTime start, DateTime end) {

		double result = 0.0;

		Application application = projectDocument.getApplication();

		Query query = Query.create(false, docType);
		query.add(Query.exp("Project", "=", new Value(new DocumentLink(
		        projectDocument))));

		if (start != null)
			query.add(Query.exp("Date", ">=", new Value(start)));

		if (end != null)
			query.add(Query.exp("Date", "<=", new Value(end)));

		CollectionDocument docs = application.perform(
		        query, projectDocument.getDatastore());

		for (Document doc : docs) {
			// ItemSheets add AmountTotal. Receipts add Amount unless ReportEarnedUtils.skipReceipt
			// excludes them. Other types add nothing.
			if (doc.getType().equals("ItemSheet"))
				result += doc.doubleValue("AmountTotal");
			else if (doc.getType().equals("Receipt")) {
				if (!ReportEarnedUtils.skipReceipt(doc)) {
					result += doc.doubleValue("Amount");
				}
			}
		}

		return result;
	}
	
	/**
	 * Calculates the offered amount for a project.
	 * Takes all the included offers of the project and sums them up.
	 * @param projectDocument Project document to consider
	 * @param start Given chart interval begin
	 * @param end Given chart interval end
	 * 
	 * @return sum of all included offers
	 */
	public static double getOffersAmount(Document projectDocument, DateTime start, DateTime end) {

		double result = 0.0;

		Application application = projectDocument.getApplication();

		Query query = Query.create(false, "OfferHeader");
		query.add(OfferStatus.getInludedClause());
		query.add(Query.exp("Project", "=", new Value(new DocumentLink(
				projectDocument))));

		if (start != null)
			query.add(Query.exp("OfferDate", ">=", new Value(start)));

		if (end != null)
			query.add(Query.exp("OfferDate", "<=", new Value(end)));

		CollectionDocument offers = application.perform(
				query, projectDocument.getDatastore());

		for (Document offerDocument : offers) {
			result += offerDocument.doubleValue("Amount");
		}

		return result;
	}
	
	/**
	 * Calculates the distributed offers amount.
	 * Sums up all the offers of a project (excluding cancelled and lost ones)
	 * and weights the sum by the overlap of the planned project duration with
	 * the given chart interval.
	 *  
	 * @param projectDocument
	 * @param start
	 * @param end
	 * @return offers multiplied by the overlap part
	 */
	public static double getOffersDistributedAmount(Document projectDocument, DateTime start, DateTime end) {

		double netAmountSum = 0.0;
		double result = 0.0;

		Application application = projectDocument.getApplication();

		// first sum up all amounts of all offers of the project...
		Query query = Query.create(false, "OfferHeader");
		// Cancelled and lost offers are left out of the sum that gets spread.
		QueryExpression offerStatusExpression = new QueryExpression(
				true,
				new QueryExpression[] {
						Query.exp("OfferStatus", "!=",
								new Value(OfferStatus.CANCELLED.toString())),
						Query.exp("OfferStatus", "!=",
								new Value(OfferStatus.LOST.toString())) });
		query.add(offerStatusExpression);
		query.add(Query.exp("Project", "=", new Value(new DocumentLink(
				projectDocument))));

		CollectionDocument offers = application.perform(
				query, projectDocument.getDatastore());

		for (Document offerDocument : offers) {
			netAmountSum += offerDocument.doubleValue("Amount");
		}
		
		// ... then we distribute the amount over the project duration:
		DateTime projectBegin = projectDocument.dateValue("ProjectBeginDatePlanning");
		DateTime projectEnd = projectDocument.dateValue("ProjectEndDatePlanning");
		
		// With no chart interval the full sum is returned. If the planned project dates are
		// missing, the share is 0.
		double weighting = calculateOverlapPart(start, end, projectBegin, projectEnd);
		result = netAmountSum * weighting;

		return result;
	}

	/*
	 * retrieves all amounts of the internal budget assigned to the given
	 * project and sums them up
	 * 
	 * @param projectDocument
	 *            project document
	 * @param start
	 *            starting date
	 * @param end
	 *            end date
	 * @param field
	 *            the field which provides the amount. Usually this is
	 *            "BudgetIntern"
	 * @return sum of the amounts of the document found using the given criteria
	 */
	public static double getBudgetAmount(Document projectDocument,
			DateTime start, DateTime end, String field) {
		return getBudgetAmount(projectDocument, start, end, field, null);
	}

	/**
	 * retrieves all amounts of the internal budget assigned to the given
	 * project and sums them up
	 * 
	 * @param projectDocument
	 *            project document
	 * @param start
	 *            starting date
	 * @param end
	 *            end date
	 * @param field
	 *            the field which provides the amount. Usually this is
	 *            "BudgetIntern"
	 * @param costs
	 *            Types of costs to consider (undefined, if null)
	 * @return sum of the amounts of the document found using the given
	 *         criteria
	 */
	public static double getBudgetAmount(Document projectDocument,
	        DateTime start, DateTime end, String field, ValueList costs) {

		double result = 0.0;

		Application application = projectDocument.getApplication();

		Query query = Query.create(false, "Budget");
		query.add(Query.exp("Project", "=",
		        new Value(new DocumentLink(projectDocument))));

		QueryExpression exp = QueryUtils.getIntervalQuery(start, end,
		        "DateBegin", "DateEnd");
		if (exp != null) {
			query.add(exp);
		}

		if (costs != null) {
			int max = costs.size();
			// An empty cost list means no cost type can match, so 0 is returned without a query. A
			// null list means no filter on cost.
			if (max <= 0) {

				return result;

			} else if (max == 1) {
				query.add(Query.exp("Cost", "=", costs.get(0)));
			} else {
				QueryExpression[] expCost = new QueryExpression[max];
				for (int c = 0; c < max; c++) {
					expCost[c] = Query.exp("Cost", "=", costs.get(c));
				}
				query.add(new QueryExpression(false, expCost));
			}
		}

		CollectionDocument budgets = application.perform(
				query, projectDocument.getDatastore());

		for (Document budgetDocument : budgets) {
			double amount = 0.0;
			// If the requested field is absent, BudgetIntern is used instead.
			if (budgetDocument.hasValue(field)) {
				amount += budgetDocument.doubleValue(field);
			} else {
				amount += budgetDocument.doubleValue("BudgetIntern");
			}

			// distribute by weighting
			DateTime budgetBegin = budgetDocument
			        .dateValue("DateBegin");
			DateTime budgetEnd = budgetDocument.dateValue("DateEnd");
			// Each budget counts by the share of its DateBegin–DateEnd span that lies in the
			// interval.
			double weighting = calculateOverlapPart(start, end, budgetBegin,
			        budgetEnd);
			result += amount * weighting;
		}

		return result;
	}

	/*
	 * Determines the budget (Plan*) amount for a project
	 * 
	 * @param clientId
	 *            client ID
	 * @param param
	 *            figure parameter
	 * @param figuresManager
	 * @param maxAge
	 *            max age of the result
	 * @param ID
	 *            figure ID
	 * @param type
	 *            type
	 * @param source
	 *            source
	 */
	public static Result getBudgetAmount(String clientId, FigureParam param,
	        FiguresManager figuresManager, FigureAgeDefinition maxAge,
	        FigureId ID, FigureType type, FigureSource source) {

		Document document = param.getDocument();
		ProjectileSettings settings = document
		        .getApplication().getComponentOfType(ProjectileSettings.class);

		ResultId resultId = new SimpleResultId(ID, param.getId());

		DateTime start = null;
		DateTime end = null;

		// Total figures ignore the parameter dates, so the whole span is used.
		if (!param.isTotal()) {
			if (param.getDate1() != null)
				start = new DateTime(param.getDate1());
			if (param.getDate2() != null)
				end = new DateTime(param.getDate2());
		}
		// For other figure types the list stays empty, and getBudgetAmount then returns 0.
		ValueList costs = new ValueListImpl(document.getApplication());
		if (type == ProjectileFigureType.BUDGET_TRAVEL) {
			costs.add(settings.getTravelCosts(), false);
		} else if (type == ProjectileFigureType.BUDGET_MATERIAL) {
			costs.add(settings.getMaterialCosts(), false);
		} else if (type == ProjectileFigureType.BUDGET_THIRD_PARTY) {
			costs.add(settings.getThirdPartyCosts(), false);
		}

		de.norvovex.pmkernel.Project project = new ProjectDocument(document);
		boolean deep = !param.isFlat();

		double budgetAmount = getBudgetAmount(document, start, end,
		        "BudgetIntern", costs);

		BasicResult result = new BasicResult(resultId, new SimpleDatedValue(
		        new Value(budgetAmount), new Date()));

		if (param.isAccumulated()) {
			// Auf ProjectStartTracking prüfen
			Date trackingStart = null;
			Result jobStartResult = figuresManager.getFigure(clientId,
			        new SimpleFigureId(ProjectileFigureType.START, source,
			                "Project"), param, maxAge, true);

			if (!jobStartResult.getValue().getValue().isNull()) {
				trackingStart = jobStartResult.getValue().getValue()
				        .dateValue().getTime();
			}

			// For accumulated figures, the figure of the previous period is added when tracking
			// started before this period. This repeats back through earlier periods via the
			// figures manager.
			if (trackingStart != null && trackingStart.before(param.getDate1())) {

				// frühere Werte auch berücksichtigen
				FigureParam previousPeriod = BasicParam.previousPeriod(param);

				Result previousResult = figuresManager.getFigure(clientId,
				        new SimpleFigureId(type, source, "Project"),
				        previousPeriod, maxAge, true);

				result.add(previousResult);
			}

		}

		// Each subproject's figure comes from the figures manager, so cached results may be used
		// within maxAge.
		if (deep) {
			// add sub jobs
			EntityList subprojects = project.getSubprojects();
			for (int subIndex = 0; subIndex < subprojects.size(); subIndex++) {
				de.norvovex.pmkernel.Project subproject = (de.norvovex.pmkernel.Project) subprojects
				        .get(subIndex);
				FigureParam projectParam = param
				        .forDocument(((ProjectDocument) subproject)
				                .getDocument());
				Result projectResult = figuresManager.getFigure(clientId,
				        new SimpleFigureId(type, source, "Project"),
				        projectParam, maxAge, true);
				result.add(projectResult);
			}
		}

		return result;
	}

	/*
	 * Determines the cost figures for a project
	 * 
	 * @param clientId client ID
	 * @param figuresManager Figures manager
	 * @param maxAge max age of the results
	 * @param ID Figure ID
	 * @param type figure type
	 * @param source figure source
	 */
	public static Result getCostAmount(String clientId, FigureParam param,
	        FiguresManager figuresManager, FigureAgeDefinition maxAge,
	        FigureId ID, FigureType type, FigureSource source) {

		Document document = param.getDocument();
		Application application = document.getApplication();
		ProjectileSettings settings = application
		        .getComponentOfType(ProjectileSettings.class);

		ResultId resultId = new SimpleResultId(ID, param.getId());

		DateTime start = null;
		DateTime end = null;

		if (!param.isTotal()) {
			if (param.getDate1() != null)
				start = new DateTime(param.getDate1());
			if (param.getDate2() != null)
				end = new DateTime(param.getDate2());
		}
		ValueList costs = new ValueListImpl(document.getApplication());
		boolean other = false;
		if (type == ProjectileFigureType.COST_TRAVEL) {
			costs.add(settings.getTravelCosts(), false);
		} else if (type == ProjectileFigureType.COST_MATERIAL) {
			costs.add(settings.getMaterialCosts(), false);
		} else if (type == ProjectileFigureType.COST_THIRD_PARTY) {
			costs.add(settings.getThirdPartyCosts(), false);
		} else if (type == ProjectileFigureType.COST_OTHER) {
			costs.add(settings.getMaterialCosts(), false);
			costs.add(settings.getTravelCosts(), false);
			costs.add(settings.getThirdPartyCosts(), false);
			other = true;
		}

		// Bestimme Expression
		QueryExpression costExp = null;
		int max = costs.size();
		// With no cost types the result is 0 at once, with no accumulation and no subprojects.
		if (max > 0) {
			if (max == 1) {
				costExp = Query.exp("Cost", "=", costs.get(0));
			} else {
				QueryExpression[] expCost = new QueryExpression[max];
				for (int c = 0; c < max; c++) {
					if (!other)
						expCost[c] = Query.exp("Cost", "=", costs.get(c));
					else
						expCost[c] = Query.exp("Cost", "!=", costs.get(c));
				}
				costExp = new QueryExpression(other, expCost);
			}

			// Bestimme Kosten aus verschiedenen Quellen
			double costAmount = 0.0;

			// 1. Belege
			Query query = new Query();
			query.setDocumentType("Receipt");
			query.setAccessControl(false);
			query.add(Query.exp("Project", "=",
			        new Value(document.createDocumentLink())));
			if (start != null)
				query.add(Query.exp("Date", ">=", new Value(start)));
			if (end != null)
				query.add(Query.exp("Date", "<=", new Value(end)));
			query.add(costExp);

			CollectionDocument receipts = application.performQuery(query);

			for (int r = 0; r < receipts.getDocumentCount(); r++) {
				costAmount += receipts.getDocument(r).doubleValue("Amount");
			}

			// 2. Travels
			query = new Query();
			query.setDocumentType("Travel");
			query.setAccessControl(false);
			query.add(Query.exp("Project", "=",
			        new Value(document.createDocumentLink())));

			// Travels and drives are filtered by span overlap through QueryUtils. Receipts and
			// items are filtered by a single Date.
			QueryExpression dateExp = QueryUtils.getIntervalQuery(start, end,
			        "TimeBegin", "TimeEnd");
			if (dateExp != null) {
				query.add(dateExp);
			}

			query.add(costExp);

			CollectionDocument travels = application.performQuery(query);

			for (int t = 0; t < travels.getDocumentCount(); t++) {
				Document travel = travels.getDocument(t);
				Travel documentUtil = new Travel(travel);
				double[] temp = documentUtil.travelCost();
				// Only the first element of travelCost() is counted.
				costAmount += temp[0];
			}

			// 3. Drive
			query = new Query();
			query.setDocumentType("Drive");
			query.setAccessControl(false);
			query.add(Query.exp("Project", "=",
			        new Value(document.createDocumentLink())));
			dateExp = QueryUtils.getIntervalQuery(start, end, "DriveBegin",
			        "DriveEnd");
			if (dateExp != null) {
				query.add(dateExp);
			}
			query.add(costExp);

			CollectionDocument drives = application.performQuery(query);

			for (int d = 0; d < drives.getDocumentCount(); d++) {
				costAmount += drives.getDocument(d).doubleValue("Amount");
			}

			// 4. Items
			query = new Query();
			query.setDocumentType("ItemSheet");
			query.setAccessControl(false);
			query.add(Query.exp("Project", "=",
			        new Value(document.createDocumentLink())));
			if (start != null)
				query.add(Query.exp("Date", ">=", new Value(start)));
			if (end != null)
				query.add(Query.exp("Date", "<=", new Value(end)));
			query.add(costExp);

			CollectionDocument items = application.performQuery(query);

			for (int i = 0; i < items.getDocumentCount(); i++) {
				Document item = items.getDocument(i);
				ItemSheet itemUtil = new ItemSheet(item);
				// Items whose internal price cannot be read add nothing, without notice.
				try {
					costAmount += itemUtil.getPriceInternal();
				} catch (DatastoreException ex) {

				} catch (AccessException ex) {

				}
			}

			// 5. Foreign Invoice Lines
			query = new Query();
			query.setDocumentType("ForeignInvoiceLine");
			query.setAccessControl(false);
			query.add(Query.exp("Project", "=",
			        new Value(document.createDocumentLink())));

			query.add(Query.exp("ForeignInvoiceLine.Invoice", "->",
			        "ForeignInvoice"));
			// Foreign invoice lines count only when their invoice is billed, and they are dated by
			// that invoice's date.
			query.add(Query.exp("ForeignInvoice.InvoiceStatus", "=", new Value(
			        InvoiceStatus.BILLED.toString())));

			if (start != null)
				query.add(Query.exp("ForeignInvoice.InvoiceDate", ">=",
				        new Value(start)));
			if (end != null)
				query.add(Query.exp("ForeignInvoice.InvoiceDate", "<=",
				        new Value(end)));
			query.add(costExp);

			CollectionDocument fils = application.performQuery(query);
			for (int f = 0; f < fils.getDocumentCount(); f++) {
				costAmount += fils.getDocument(f).doubleValue("AmountInternal");
			}

			boolean deep = !param.isFlat();
			
			// Berücksichtige Start des Projekts

			BasicResult result = new BasicResult(resultId,
			        new SimpleDatedValue(new Value(costAmount), new Date()));

			if (param.isAccumulated()) {
				// Auf ProjectStartTracking prüfen
				Date trackingStart = null;
				Result jobStartResult = figuresManager.getFigure(clientId,
				        new SimpleFigureId(ProjectileFigureType.START, source,
				                "Project"), param, maxAge, true);

				if (!jobStartResult.getValue().getValue().isNull()) {
					trackingStart = jobStartResult.getValue().getValue()
					        .dateValue().getTime();
				}

				if (trackingStart != null
				        && trackingStart.before(param.getDate1())) {

					// frühere Werte auch berücksichtigen
					FigureParam previousPeriod = BasicParam
					        .previousPeriod(param);

					Result previousResult = figuresManager.getFigure(clientId,
					        new SimpleFigureId(type, source, "Project"),
					        previousPeriod, maxAge, true);

					result.add(previousResult);
				}

			}

			if (deep) {
				// add sub jobs
				de.norvovex.pmkernel.Project project = new ProjectDocument(
				        document);
				EntityList subprojects = project.getSubprojects();
				for (int subIndex = 0; subIndex < subprojects.size(); subIndex++) {
					de.norvovex.pmkernel.Project subproject = (de.norvovex.pmkernel.Project) subprojects
					        .get(subIndex);
					FigureParam projectParam = param
					        .forDocument(((ProjectDocument) subproject)
					                .getDocument());
					Result projectResult = figuresManager.getFigure(clientId,
					        new SimpleFigureId(type, source, "Project"),
					        projectParam, maxAge, true);
					result.add(projectResult);
				}
			}

			return result;

		} else
			return new BasicResult(resultId, new SimpleDatedValue(new Value(0.0),
			        new Date()));
	}
	
	
	/**
	 * Amount of all order confirmations of a project, that are billed.
	 * @param projectDocument Document
	 * @param start beginning date of the search range.
	 * @param end end date of the search range.
	 * @return sum of the amounts for all order confirmationheaders.
	 */
	public static double getOrderConfirmationsAmount(Document projectDocument, DateTime start, DateTime end) {

		double result = 0.0;

		Application application = projectDocument.getApplication();

		Query query = Query.create(false, "ConfirmationHeader");
		QueryExpression billed = ConfirmationUtils.billedExpression();
		query.add(billed);
		query.add(Query.exp("Project", "=", new Value(new DocumentLink(projectDocument))));

		if (start != null)
			query.add(Query.exp("ConfirmationDate", ">=", new Value(start)));

		if (end != null)
			query.add(Query.exp("ConfirmationDate", "<=", new Value(end)));

		CollectionDocument offers = application.perform(query, projectDocument.getDatastore());

		for (Document offerDocument : offers) {
			result += offerDocument.doubleValue("Amount");
		}
		
		// Rounded to four decimals, not the two used for invoice turnover.
		result = Value.round(result, 4);

		return result;
	}
	
	public static double getEstimatedTurnover(String clientId, FigureParam param, FiguresManager figuresManager,
		        FigureAgeDefinition maxAge,
		        Document document){
		
		
		double turnover=0.0;
		boolean fixPriceProject = false;
		// Festpreis
		if (!document.getValue("TypeCommision").isNull()
		        && !document.stringValue("TypeCommision").equals(
		                "Aufwand")) {
			// Use actual completion
			fixPriceProject = true;

		}
		
		if (fixPriceProject) {
			// Completion

			Result completionResult = figuresManager
			        .getFigure(
			                clientId,
			                new SimpleFigureId(
			                        ProjectileFigureType.COMPLETION,
			                        ProjectileFigureSource.MANAGER_ESTIMATED,
			                        "Project"), param, maxAge, true);

			// The completion figure is a percent, so 40 becomes 0.4.
			double completion = completionResult.getValue().getValue()
			        .doubleValue() / 100.0;
			
			// Below 100 percent the turnover is the planned turnover times the completion. For
			// example, 10000 × 0.4 gives 4000. At 100 percent or more, tracked turnover is used
			// instead.
			if (completion < 1.0) {
				double fixPrice = Project.getPlannedTurnOver(document);
				turnover = fixPrice * completion;
			} else {
				// complete use tracked
				// Projekt ist abgeschlossen, Umsatz aus den
				// Tätigkeiten
				Result turnoverResult = figuresManager
				        .getFigure(
				                clientId,
				                new SimpleFigureId(
				                        ProjectileFigureType.TURNOVER,
				                        ProjectileFigureSource.TRACKED,
				                        "Project"), param,
				                maxAge, true);

				turnover = turnoverResult.getValue().getValue()
				        .doubleValue();
			}

		} else {
			// use tracked
			// Umsatz aus den Tätigkeiten
			Result turnoverResult = figuresManager
			        .getFigure(
			                clientId,
			                new SimpleFigureId(
			                        ProjectileFigureType.TURNOVER,
			                        ProjectileFigureSource.TRACKED,
			                        "Project"), param,
			                maxAge, true);

			turnover = turnoverResult.getValue().getValue()
			        .doubleValue();
		}



		return turnover;
	}

	/**
	 * Determines the amount of the contracts for a given project
	 * 
	 * @param project
	 *            Project
	 * @param contracts
	 *            all related contracts
	 * @param paymentPlans
	 *            all payment plans
	 * @param begin
	 *            Begindate of the invoice
	 * @param end
	 *            Enddate of the invoice
	 * @return sum of amount of all periodic contracts + all invoiceable
	 *         payment points of all payment plan, plus the expenses
	 */
	public static double getChargeableAmountContract(Document project,
	        CollectionDocument contracts, CollectionDocument paymentPlans,
	        DateTime begin, DateTime end) {

		double amount = 0;
		// A null project gives 0 before any field is read.
		if (project==null) return amount;
		
		Application application = project.getApplication();

		DateTime invoiceBegin = begin;
		DateTime invoiceEnd = end;
		String invoicePeriod = null;

		// A period set on the project itself wins over any period derived from the contracts.
		if (project.hasValue("InvoicePeriod")
				&& !project.getValue("InvoicePeriod").isNull()) {
			// Period not empty
			invoicePeriod = project.stringValue("InvoicePeriod");
		} else if (contracts.getDocumentCount() > 0) {
			// some contracts available
			boolean projectContractFound = false;
			
			// Every contract with a Period is checked, so a later matching contract overrides the
			// period taken from an earlier one, except that a base contract never overrides a
			// project contract.
			for (int c = 0; c < contracts.getDocumentCount(); c++) {
				Document contract = contracts.getDocument(c);
				if (!contract.getValue("Period").isNull()) {
					
					// Check Type
					if (contract.hasValue("ContractType")) {
						if (!contract.getValue("ContractType").isNull()) {
							if (contract.stringValue("ContractType").equals("Projektvertrag")) {
								// found possible contract
								// derive invoice period
								invoicePeriod = contract.stringValue("Period");
								projectContractFound = true;
							} else if (contract.stringValue("ContractType").equals("Grundlagenvertrag") && !projectContractFound) {
								invoicePeriod = contract.stringValue("Period");
							}	
						}
					} else {
						invoicePeriod = contract.stringValue("Period");
					}	
					
					
				}
			}
		}
		boolean addTimeExpenses = project.booleanValue("ExpenseTimeYes");
		boolean addForeignExpenses = project.booleanValue("ExpenseFIYes");
		boolean addContractExpenses = project.booleanValue("ExpenseContractYes");
		
		
		double timeExpensesPercent = project.doubleValue("ExpensePercentTime");
		double foreignExpensesPercent = project.doubleValue("ExpensePercentFI");
		double contractExpensesPercent = project.doubleValue("ExpensePercentContract");
		
		
		if (invoicePeriod != null && invoiceBegin != null && invoiceEnd != null) {
			// Period not empty
			NamedPeriod np = null;
			// Only these six names give a period. Any other value skips the contract amounts but
			// still reaches the expenses.
			if (invoicePeriod.equals("Daily")) {
				np = NamedPeriod.TODAY;
			} else if (invoicePeriod.equals("Weekly")) {
				np = NamedPeriod.THIS_WEEK;
			} else if (invoicePeriod.equals("Monthly")) {
				np = NamedPeriod.THIS_MONTH;
			} else if (invoicePeriod.equals("Quartal")) {
				np = NamedPeriod.THIS_QUARTER;
			} else if (invoicePeriod.equals("Halfyearly")) {
				np = NamedPeriod.THIS_HALFYEAR;
			} else if (invoicePeriod.equals("Yearly")) {
				np = NamedPeriod.THIS_YEAR;
			}

			if (np != null) {
				DateTime today = application.getLocalTime().now();
				today.setMidnight(false);

				// Find interval for creation date
				TimePeriod tp = DateUtils.createPeriod(np, begin);
				if (tp != null) {
					DateTime periodBegin = tp.getStart();
					DateTime periodEnd = tp.getEnd();

					// Check if end of invoice is in current period,
					// then we are allowed to use the current period
					// otherwise, use period of the end date to check for
					// contracts which are due

					if (invoiceEnd.compareTo(periodEnd) < 0) {
						// create invoice only for periods in
						// which invoice.end is
						// allowed (i.e., the last fixPrice is still open)
						invoiceBegin = null;
						invoiceEnd = null;
					} else {
						// The contract amounts are computed for the whole calendar period that
						// holds begin, not for the given begin/end.
						invoiceBegin = periodBegin;
						invoiceEnd = periodEnd;
					}
				}

				if (invoiceBegin != null && project.hasValue("DateFirstInvoice")
						&& !project.getValue("DateFirstInvoice").isNull()) {
					// Check first invoice
					DateTime dateFirstInvoice = project
							.dateValue("DateFirstInvoice");
					// Periods that start before the project's first invoice date bring in no
					// contract amount.
					if (invoiceBegin.compare(dateFirstInvoice) < 0) {
						invoiceBegin = null;
						invoiceEnd = null;
					}
				}

			}

			if (invoiceBegin != null && invoiceEnd != null) {
				double contractAmount = 0.0;

				// This header is only a date carrier for Contract.calculatePercentage and is not
				// stored here.
				Document tempInvoice = application.create("InvoiceHeader");

				tempInvoice.setValue("Project", project.createDocumentLink());
				tempInvoice.setValue("DateBegin", invoiceBegin);
				tempInvoice.setValue("DateEnd", invoiceEnd);

				for (int c = 0; c < contracts.getDocumentCount(); c++) {
					Document contract = contracts.getDocument(c);

					double factor = Contract.calculatePercentage(tempInvoice,
							contract);
					// Each contract adds its amount scaled by the share that calculatePercentage
					// gives for the period.
					contractAmount += contract.doubleValue("Amount") * factor;
				}

				for (int pp = 0; pp < paymentPlans.getDocumentCount(); pp++) {
					Document paymentPlan = paymentPlans.getDocument(pp);

					contractAmount += paymentPlan.doubleValue("InvoiceAmount");
				}
				
				if (addContractExpenses && contractExpensesPercent > 0) {
					double add =contractAmount * (contractExpensesPercent / 100.0);
					contractAmount += add;

				}

				amount += contractAmount;

			}

		} else if (!project.getValue("TypeCommision").isNull()
				&& project.stringValue("TypeCommision").endsWith("Festpreis")) {

			// Fixprice project without given period
			Query query = Query.create(false, "Contract");
			query.add("Project", "=", new Value(project.createDocumentLink()));
			// The passed contracts and payment plans are replaced here by all contracts of the
			// project and by an empty plan collection.
			contracts = application.performQuery(query);
			paymentPlans = new CollectionDocument(application);
			// Calculate the open amount to currentBegin-currentEnd
			// DateFirstInvoice considered
			DateTime dateFirstInvoice = null;
			if (project.hasValue("DateFirstInvoice")
					&& !project.getValue("DateFirstInvoice").isNull()) {
				dateFirstInvoice = project.dateValue("DateFirstInvoice");
			}

			double contractAmount = 0.0;
			// determine the already billed amounts per source document
			// (contracts and payment plans) from all non-cancelled invoices
			query = Query.create(false, "InvoiceHeader");
			query.add(Query.exp("Project", "=",
					new Value(project.createDocumentLink())));
			query.add(Query.exp("InvoiceStatus", "!=",
					new Value(InvoiceStatus.CANCELLED.toString())));
			CollectionDocument invoices = application.performQuery(query);
			// Holds the external amounts already billed, summed per source link over all invoices
			// that are not cancelled.
			Map<DocumentLink, Double> billedAmountsForDocuments = new HashMap<DocumentLink, Double>();
			for (int i = 0; i < invoices.getDocumentCount(); i++) {
				Document invoice = invoices.getDocument(i);
				InvoiceHeader invUtil = new InvoiceHeader(invoice);
				CollectionDocument lines = invUtil.getLines();
				for (int l = 0; l < lines.getDocumentCount(); l++) {
					Document line = lines.getDocument(l);
					if (!line.getValue("Source").isNull()) {
						DocumentLink sourceLink = line
								.documentLinkValue("Source");
						double lineAmount = line.doubleValue("AmountExternal");

						Double sourceSum = new Double(0.0);
						if (billedAmountsForDocuments.containsKey(sourceLink)) {
							sourceSum = billedAmountsForDocuments
									.get(sourceLink);
						}
						sourceSum = new Double(sourceSum.doubleValue()
								+ lineAmount);

						billedAmountsForDocuments.put(sourceLink, sourceSum);
					}
				}

			}

			for (int c = 0; c < contracts.getDocumentCount(); c++) {

				Document contract = contracts.getDocument(c);
				DocumentLink contractLink = contract.createDocumentLink();

				// Check period

				if (!contract.getValue("Period").isNull()) {

					DateTime contractBegin = contract.dateValue("DateBegin");
					// Periods before the first invoice date are not counted as billable.
					if (dateFirstInvoice != null
							&& contractBegin.compare(dateFirstInvoice) < 0) {
						contractBegin = dateFirstInvoice;
					}
					DateTime contractEnd = contract.dateValue("DateEnd");

					double thisAmount = contract.doubleValue("Amount");

					int numberInvoices = calculatePeriods(contract,
							contractBegin, contractEnd);

					// Open amount = amount per period × number of periods − amount already billed.
					// For example, 500 × 4 periods with 800 billed leaves 1200.
					double invoiceAmountForContract = thisAmount
							* numberInvoices;

					if (billedAmountsForDocuments.containsKey(contractLink)) {
						invoiceAmountForContract -= billedAmountsForDocuments
								.get(contractLink).doubleValue();
					}
					contractAmount += invoiceAmountForContract;
					TimePeriod contractBillingPeriod = new TimePeriod(
							contractBegin, contractEnd);

					// get Payment Plans for contract
					ValueList planList = contract.collectionValue("PaymentPlans");
					for (int p = 0; p < planList.size(); p++) {
						try {
							Document paymentPlan = application
									.getDocument(planList.get(p)
											.documentLinkValue());
							if (paymentPlan != null) {
								// Check date
								DateTime dueDate = paymentPlan
										.dateValue("Date");

								// Only plans due within the contract's billing span are collected.
								// Plans that fail to load are skipped without notice.
								if (contractBillingPeriod.isInside(dueDate)) {
									paymentPlans.addDocument(paymentPlan);
								}
							}
						} catch (Exception ex) {

						}

					}

				}

			}

			// erst mal ohne Bezug zu Zeit
			for (int pp = 0; pp < paymentPlans.getDocumentCount(); pp++) {
				Document paymentPlan = paymentPlans.getDocument(pp);
				// A plan with any billed line is left out completely; the amount is not reduced by
				// part.
				if (!billedAmountsForDocuments.containsKey(paymentPlan
						.createDocumentLink())) {
					contractAmount += paymentPlan.doubleValue("InvoiceAmount");
				}
			}
			
			// The expense surcharge is a percent of the contract total. For example, 1200 at 5
			// percent adds 60.
			if (addContractExpenses && contractExpensesPercent > 0) {
				double add =contractAmount * (contractExpensesPercent / 100.0);
				contractAmount += add;

			}
			
			
			amount += contractAmount;

		}

		// Expenses

		
		double timesExpenses = 0.0;
		double fiExpenses = 0.0;
	
		// use a temporary invoice to determine expenses for foreign invoices
		Document tempInvoice = application.create("InvoiceHeader");
		tempInvoice.setValue("Project", project.createDocumentLink());
		tempInvoice.setValue("DateBegin", begin);
		tempInvoice.setValue("DateEnd", end);

		if (addForeignExpenses && foreignExpensesPercent > 0) {
			CollectionDocument fis = InvoiceHeader
					.showInvoiceableForeignInvoiceLines(tempInvoice, false);
			double foreignInvoiceBillAmount = 0;
			for (int f = 0; f < fis.getDocumentCount(); f++) {
				foreignInvoiceBillAmount += fis.getDocument(f).doubleValue(
						"CurrentAssessableCost");
			}
			fiExpenses = foreignInvoiceBillAmount * (foreignExpensesPercent / 100.0);
			
		}


		// TimeSheet Expenses

		if (addTimeExpenses && timeExpensesPercent > 0) {

			double jobCost = 0.0;
			Projectile projectile = application
					.getComponentOfType(Projectile.class);
			ComputationCache computationCache = ComputationCache
					.getInstance(application);
			Project projectUtil = new Project(project);
			CollectionDocument jobs = projectUtil.getJobs(false, true);
			for (int j = 0; j < jobs.getDocumentCount(); j++) {
				try {
					Document job = jobs.getDocument(j);
					// A job whose cost cannot be computed is logged and skipped, so the sum can be
					// partial.
					jobCost += ExternalJobPricing
							.getExternalCost(
									job,
									projectile.getSettings(),
									begin,
									end,
									computationCache,
									false,
									ExternalJobPricing.PricingMode.ASSESSABLE_TIME);

				} catch (Exception ex) {
					application.log(ex);
				}

			}

			timesExpenses = jobCost * (timeExpensesPercent / 100.0);
		}

		// Time and foreign-invoice expenses are added on every path, even when no contract amount
		// was counted.
		amount += (timesExpenses + fiExpenses);

		return amount;
	}

	/*
	 * Collects the actual contracts of the given projects. Payment plan
	 * entries of contracts with payment mode "Plan" whose date lies within the
	 * interval and which are not yet invoiced are collected separately,
	 * filtered by checkType. Contracts with payment mode "Periodic" are taken,
	 * if no invoice exists yet for the given period.
	 * 
	 * @param projects
	 *            collection of all possible projects to use
	 * @param begin
	 *            beginning date
	 * @param end
	 *            end date
	 * @param checkType
	 *            could be "all", "checked" or "unchecked"
	 * @param application
	 *            application connection
	 * 
	 * @return an array with two collections of documents. The first array
	 *         contains all qualified contracts, the second one all qualified
	 *         payment plans.
	 */
	public static CollectionDocument[] getContracts(
	        CollectionDocument projects, DateTime begin, DateTime end,
	        String checkType, Application application) {

		CollectionDocument contracts = new CollectionDocument(application);
		CollectionDocument paymentPlans = new CollectionDocument(application);
		CollectionDocument[] result = { contracts, paymentPlans };
		CollectionDocument tempContracts = new CollectionDocument(application);

		// retrieve contracts from each project which is in the collection
		if (projects.getDocumentCount() > 0) {
			int max = projects.getDocumentCount();
			for (int p = 0; p < max; p++) {
				Document project = projects.getDocument(p);
				if (project != null && project.hasValue("ActualContract")) {
					Document actualContractOfProject = null;
					// get up to date status of the actual contract
					project.recalculateFigure("ActualContract",
					        new FigureAgeDefinition(0.0), false, true, true);
					try {
						actualContractOfProject = project.followLink(
						        "ActualContract", false);
						if (actualContractOfProject != null) {
							tempContracts.addDocument(actualContractOfProject);
						}
					} catch (Exception ex) {
						application.log(ex);
					}

				}
			}
			// run through all contracts
			for (int ci = 0; ci < tempContracts.getDocumentCount(); ci++) {
				Document contract = tempContracts.getDocument(ci);
				if (contract != null && !contract.getValue("PaymentMode").isNull()
				        && contract.stringValue("PaymentMode").equals("Plan")) {
					// if PaymentMode is Plan, all sub paymentplans are
					// collected separately
					ValueList plans = contract.collectionValue("PaymentPlans");
					for (int p = 0; p < plans.size(); p++) {
						DocumentLink planLink = plans.get(p)
						        .documentLinkValue();
						planLink.setAccessControl(false);
						try {
							Document plan = application.getDocument(planLink);
							if (!plan.getValue("Date").isNull()) {
								// filter on all payment points which have the
								// right time within chart interval
								DateTime date = plan.dateValue("Date");
								// With no interval every dated plan qualifies. Both ends are
								// inclusive.
								if ((begin == null && end == null)
								        || (begin.compare(date) <= 0 && date
								                .compare(end) <= 0)) {
									// A plan already attached to an invoice header is skipped.
									// Plans without that field are always taken.
									if (plan.hasValue("InvoiceHeader")) {
										// not yet invoiced (then it is not
										// attached
										// to an invoice header
										if (plan.getValue("InvoiceHeader")
										        .isNull()) {
											// Konsolidierte Schleife
											// var checkType = all, checked,
											// unchecked
											if (checkType.equals("all")) {
												paymentPlans.addDocument(plan,
												        (byte) 1);
											} else if (checkType
											        .equals("checked")) {
												if (plan.hasValue("Checked")
												        && plan.booleanValue("Checked")) {
													paymentPlans.addDocument(
													        plan,
													        (byte) 1);
												}
											} else if (checkType
											        .equals("unchecked")) {
												if (plan.hasValue("Checked")
												        && !plan.booleanValue("Checked")) {
													paymentPlans.addDocument(
													        plan,
													        (byte) 1);
												}
											}
										}

									} else {
										paymentPlans.addDocument(plan,
										        (byte) 1);
									}

								}

							}
						} catch (Exception ex) {
							application.log(ex);
						}
					}

				}
				if (contract != null && !contract.getValue("PaymentMode").isNull()
				        && contract.stringValue("PaymentMode").equals(
				                "Periodic")) {

					// Check, if there is already an existing and valid contract
					// invoice for the periodic contract
					if (!findContractInvoice(null, contract, begin, end)) {
						contracts.addDocument(contract);
					}
				}

			}
		}

		return result;
	}

	/**
	 * Checks, if already a Contract Invoice exists for a given period
	 * 
	 * @param project
	 *            can be set to null for all projects
	 * @param contract
	 *            the contract
	 * @param start
	 *            start date
	 * @param end
	 *            end date
	 * @return true if a contract invoice exists
	 */
	public static boolean findContractInvoice(Document project,
	        Document contract, DateTime start, DateTime end) {
		Query invoiceQuery = Query.create(false, "InvoiceLine");
		invoiceQuery.add(Query.exp("Source", "=",
		        new Value(contract.createDocumentLink())));
		invoiceQuery.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));

		if (project != null) {
			invoiceQuery
			        .add(Query.exp("InvoiceHeader.Project", "=",
			                new Value(project.createDocumentLink())));
		}
		// The dates must match exactly, so an invoice over a shifted or partial span does not
		// count as existing.
		invoiceQuery.add(Query.exp("InvoiceHeader.DateBegin", "=", new Value(
		        start)));
		invoiceQuery
		        .add(Query.exp("InvoiceHeader.DateEnd", "=", new Value(end)));

		invoiceQuery.add(Query.exp("InvoiceHeader.InvoiceStatus", "!=",
		        new Value(InvoiceStatus.CANCELLED.toString())));

		CollectionDocument contractInvoices = contract.getApplication()
		        .performQuery(invoiceQuery);

		return contractInvoices.getDocumentCount() > 0;
	}

	/*
	 * calculates how often a contract's payment date will appear within the
	 * interval. It uses the document field "Period" as well as the given
	 * dates
	 * 
	 * @param document the contract
	 * @param d1 first date
	 * @param d2 end date
	 * @return count how often the payment interval appears
	 */
	private static int calculatePeriods(Document document, DateTime d1,
	        DateTime d2) {
		Value period = document.getValue("Period");
		// The dates are copied because the loop moves rangeDate forward in place. Stepping the
		// caller's objects would change them.
		DateTime begin = new DateTime(d1);
		DateTime end = new DateTime(d2);

		DateTime rangeDate = begin;
		int periods = 0;
		// iterate over intervals; end is not included!
		while (rangeDate.compare(end) < 0) {
			if (period.compareTo((byte) 0, new Value("Daily"))) {
				rangeDate.add(Calendar.DAY_OF_YEAR, 1);
			} else if (period
			        .compareTo((byte) 0, new Value("Weekly"))) {
				rangeDate.add(Calendar.DAY_OF_YEAR, 7);
			} else if (period.compareTo((byte) 0, new Value(
			        "Monthly"))) {
				rangeDate.add(Calendar.MONTH, 1);
			} else if (period.compareTo((byte) 0,
			        new Value("Quartal"))) {
				rangeDate.add(Calendar.MONTH, 3);
			} else if (period.compareTo((byte) 0, new Value(
			        "Halfyearly"))) {
				rangeDate.add(Calendar.MONTH, 6);
			} else if (period.compareTo((byte) 0,
			        new Value("Yearly"))) {
				rangeDate.add(Calendar.YEAR, 1);
			} else {
				break;
			}
			periods++;
		}

		return periods;
	}
	
	/**
	 * Get the planned or confirmed amount for a project document or one of its subjobs.
	 * Provides the most relevant amount (in the priority Confirmation > Offer > Calculated Revenue Total).
	 * 
	 * @param document particular project or plan job document.
	 * @param deep not evaluated.
	 * @return the amount.
	 */
	public static double getPlannedAmountWithProjectLines(Document document, boolean deep) {
		double result = 0.0;
		Application application = document.getApplication();
		boolean found = false;
		// try to get the amount from one of the confirmed OrderLines
		Query q = Query.create(false, "ConfirmationLine");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.add(Query.exp("Source", "=", new Value(document.createDocumentLink())));
		q.add(Query.exp("Confirmation", "->", "ConfirmationHeader"));
		q.add(Query.exp("ConfirmationHeader.ConfirmationStatus", "=",
		        new Value(ConfirmationStatus.BILLED.toString())));
		CollectionDocument confirmationLines = application.performQuery(q);
		// The amount is taken only when exactly one line matches. Zero or several lines fall
		// through to the next source.
		if (confirmationLines.getDocumentCount() == 1) {
			result += confirmationLines.getDocument(0).doubleValue("AmountExternal");
			found = true;
		}
		if (!found) {
			// try to get the amount from one of the offer lines
			Query q1 = Query.create(false, "OfferLine");
			q1.setSpecialProperty("SQL_LoadAll", new Value(true));
			q1.add(Query.exp("Source", "=", new Value(document.createDocumentLink())));
			q1.add(Query.exp("Offer", "->", "OfferHeader"));
			q1.add(Query.exp("OfferHeader.OfferStatus", "=", new Value(OfferStatus.INCLUDED.toString())));
			CollectionDocument offerLines = application.performQuery(q1);
			Query q2 = Query.create(false, "OfferLine");
			q2.setSpecialProperty("SQL_LoadAll", new Value(true));
			q2.add(Query.exp("Source", "=", new Value(document.createDocumentLink())));
			q2.add(Query.exp("Offer", "->", "OfferHeader"));
			q2.add(Query.exp("OfferHeader.OfferStatus", "=", new Value(OfferStatus.ACCEPTED.toString())));
			// Included and accepted offer lines are combined, and again exactly one line is
			// required.
			offerLines.add(application.performQuery(q2), false);
			if (offerLines.getDocumentCount() == 1) {
				result += offerLines.getDocument(0).doubleValue("AmountExternal");
				found = true;
			}
		}
		if (!found) {
			// project lines aren't available, i must calculate the revenue total
			ProjectProfitFields.recalculate(document);
			result += document.doubleValue("RevenueTotalFinal"); 
		}
		return result;
	}
}
