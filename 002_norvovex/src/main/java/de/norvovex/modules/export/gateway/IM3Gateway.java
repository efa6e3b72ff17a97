/*
 * Exports invoice headers through the datastore gateway inherited from BaseDatastoreGateway. Each
 * invoice becomes one or more records: exportInvoice puts the record's parameters into a shared
 * ExportContext and calls the inherited export once per record. The records are the main one, a
 * second advance record when the billing period ends before the billing limiting date, and retro
 * records for earlier billed invoices of the same project whose own period stopped short of their
 * limit. A fixed-price closing invoice also adds a state booking and re-exports the project's
 * other billed invoices. buildRecord gathers every failure into the inherited failureMap, which
 * export returns.
 */
package de.norvovex.modules.export.gateway;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Find;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.modules.export.ExportContext;
import de.norvovex.modules.export.ExportException;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.util.CompletionEstimationView;
import de.norvovex.util.sapexport.SapExportInvoice;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IM3Gateway extends BaseDatastoreGateway {

	/**
	 * Context that buildRecord writes its properties into. export sets it and getIM3Context
	 * creates it lazily, so properties such as SkipEndLineFlag set for one record stay in place
	 * for later records until they are overwritten.
	 */
	private ExportContext contextIM3;

	/**
	 * Synchronized because the failure map and the context are instance fields that each call
	 * resets. The export flag is inverted into exportInvoice's cancel flag, so false reverses the
	 * invoices. A datastore, application or access error stops the loop at that invoice and is
	 * rethrown wrapped. Failures from the inherited export are collected and returned instead.
	 */
	@Override
	public synchronized Map<Document, List<LocalizeableObject>> export(
			List<Document> documents, ExportContext context, boolean export)
			throws ExportException {
		this.failureMap = new HashMap<Document, List<LocalizeableObject>>();
		this.contextIM3 = context;

		if (documents != null) {
			for (Document invoice : documents) {
				try {
					if (invoice.getChangeState().equals(ChangeState.NeedUpdate)) {
						// Save pending changes before the invoice is exported
						invoice.save(false);
					}
					exportInvoice(invoice, !export);
				} catch (DatastoreException e) {
					throw new ExportException(e);
				} catch (ApplicationException e) {
					throw new ExportException(e);
				} catch (AccessException e) {
					throw new ExportException(e);
				}

			}
		}

		return this.failureMap;
	}

	/**
	 * Builds every record for one invoice, with cancel choosing the reversing variant of each
	 * query, number and record. A null invoice is skipped silently.
	 */
	private void exportInvoice(Document invoice, boolean cancel)
			throws DatastoreException, ApplicationException, AccessException,
			ExportException {
		if (invoice == null) {
			return;
		}
		Application application = invoice.getApplication();
		Document project = invoice.followLink("Project", false);

		DateTime start = null;
		DateTime end = null;
		// Null dates stay null, which skips the split check, the retro loop and the DateBegin or
		// DateEnd property in buildRecord.
		if (!invoice.getValue("DateBegin").isNull()) {
			start = invoice.dateValue("DateBegin");
		}
		if (!invoice.getValue("DateEnd").isNull()) {
			end = invoice.dateValue("DateEnd");
		}

		byte type = SapExportInvoice.NORMAL;
		DateTime billingLimitingDate = null;
		if (invoice.hasValue("BillingLimitingDate")
				&& !invoice.getValue("BillingLimitingDate").isNull()) {
			billingLimitingDate = invoice.dateValue("BillingLimitingDate");
		}

		// An invoice is split when its period ends before the billing limiting date. The first
		// record covers DateBegin to DateEnd, and the rest up to the limit follows as a second
		// record further down.
		boolean splitInvoice = false;
		if (end != null && billingLimitingDate != null
				&& end.compare(billingLimitingDate) < 0) {
			splitInvoice = true;
		}

		if (splitInvoice) {
			type = SapExportInvoice.SPLIT_PRIMARY_ADVANCE;
		}

		// Finds earlier invoices of the same project whose billing limiting date falls inside this
		// invoice's period. Their collection is handed to the main and second record as
		// PreviousInvoices, and each one is checked for a retro record below.
		Query query = new Query();
		query.setDocumentType("InvoiceHeader");
		query.setAccessControl(false);
		query.add(Query.exp("Project", "=", invoice.getValue("Project")));
		if (!cancel) {
			query.add(Query.exp("InvoiceStatus", "=", new Value(
					InvoiceStatus.BILLED.toString())));
		} else {
			// When cancelling, cancelled invoices are matched too, with both status conditions
			// grouped into one expression.
			QueryExpression[] exp = new QueryExpression[2];
			exp[0] = Query.exp("InvoiceStatus", "=", new Value(
					InvoiceStatus.BILLED.toString()));
			exp[1] = Query.exp("InvoiceStatus", "=", new Value(
					InvoiceStatus.CANCELLED.toString()));
			query.add(new QueryExpression(false, exp));
		}
		query.add(Query.exp("BillingLimitingDate", "!=", new Value("")));
		query.add(Query.exp("BillingLimitingDate", ">=", new Value(start)));
		query.add(Query.exp("BillingLimitingDate", "<=", new Value(end)));

		DocumentTemplate invTemplate = application.getTemplate("InvoiceHeader");
		// The AlreadyExported filter is only added when the InvoiceHeader template has that field,
		// so templates without it still match.
		if (invTemplate.hasValue("AlreadyExported")) {
			query.add(Query.exp("AlreadyExported", "=", new Value(false)));
		}

		CollectionDocument previousInvoices = application.performQuery(query);

		ValueList pInv = previousInvoices.getCollection();

		DocumentLink foundOldState = null;
		CollectionDocument previousExportedInvoicesFixedprice = null;

		// For a fixed-price closing invoice, the state and the other billed invoices are looked up
		// before any record is built. The SkipEndLineFlag they decide has to be in the context
		// before the main record is built.
		if (project != null
				&& project.stringValue("TypeCommision").equals("Festpreis")) {
			if (SapExportInvoice.isFixedPriceClosingInvoice(invoice)) {
				// Looks for a state of the project that has an SANumber. On export it must not be
				// cancelled yet, and on cancel it must already carry a cancel number, sorted by
				// SANumber before the first is taken.
				SingleQuery oldStateQuery = new SingleQuery("State");
				oldStateQuery.setAccessControl(false);
				oldStateQuery.add(Query.exp("Project", "=",
						invoice.getValue("Project")));
				oldStateQuery.add(Query.exp("SANumber", "!=", new Value(
						Value.TYPE_STRING)));
				if (!cancel) {
					oldStateQuery.add(Query.exp("SACancelNumber", "=",
							new Value(Value.TYPE_STRING)));
				} else {
					oldStateQuery.add(Query.exp("SACancelNumber", "!=",
							new Value(Value.TYPE_STRING)));
					oldStateQuery.sort("SANumber", false);
				}

				Datastore datastore = application.getDefaultDatastore();
				foundOldState = Find.findFirst(datastore, oldStateQuery);

				Query query1 = new Query();
				query1.setDocumentType("InvoiceHeader");
				query1.setAccessControl(false);
				query1.add(Query.exp("Project", "=",
						invoice.getValue("Project")));
				query1.add(Query.exp("Invoice", "!=",
						invoice.getValue("Invoice")));
				query1.add(Query.exp("InvoiceStatus", "=", new Value(
						InvoiceStatus.BILLED.toString())));
				previousExportedInvoicesFixedprice = application.perform(query1);

				if ((foundOldState != null)
						|| ((previousExportedInvoicesFixedprice != null) && (previousExportedInvoicesFixedprice
								.getDocumentCount() > 0))) {
					getIM3Context().setProperty("SkipEndLineFlag", new Value(true));
				}
			}
		}

		buildRecord(application, invoice, start, end, cancel, type, pInv);

		// Example: a DateEnd on the 15th and a limit on the 30th give a second record from the
		// 16th to the 30th. endExclusive is a copy, so end itself is not shifted.
		if (end != null && billingLimitingDate != null
				&& end.compare(billingLimitingDate) < 0) {
			DateTime endExclusive = new DateTime(end);
			endExclusive.add(Calendar.DAY_OF_MONTH, 1);
			buildRecord(application, invoice, endExclusive,
					billingLimitingDate, cancel,
					SapExportInvoice.SPLIT_SECONDARY_ADVANCE, pInv);
		}

		// Retro records cover each previous invoice's own gap, from the day after its DateEnd to
		// its limit, and pass no previous-invoice list.
		if (invoice.hasValue("BillingLimitingDate") && start != null
				&& end != null) {
			for (int i = 0; i < previousInvoices.getDocumentCount(); i++) {
				Document prevInvoice = previousInvoices.getDocument(i);
				DateTime prevEnd = null;
				DateTime prevLimit = null;

				if (!prevInvoice.getValue("DateEnd").isNull()) {
					prevEnd = prevInvoice.dateValue("DateEnd");
				}
				if (!prevInvoice.getValue("BillingLimitingDate").isNull()) {
					prevLimit = prevInvoice.dateValue("BillingLimitingDate");
				}

				if (prevEnd != null && prevLimit != null
						&& prevEnd.compare(prevLimit) < 0) {
					DateTime endExclusive = new DateTime(prevEnd);
					endExclusive.add(Calendar.DAY_OF_MONTH, 1);
					buildRecord(application, prevInvoice, endExclusive,
							prevLimit, cancel,
							SapExportInvoice.SPLIT_RETRO, null);

					// On cancel, the retro-exported invoice is flagged so that the AlreadyExported
					// filter above leaves it out of later queries.
					if (cancel && prevInvoice.hasValue("AlreadyExported")) {
						prevInvoice.setValue("AlreadyExported", true);
						prevInvoice.save(true, false);
					}
				}
			}
		}

		// Fixed-price closing step: books the project state, then re-exports the other billed
		// invoices with the FIXEDPRICE_SA type.
		if (project != null
				&& project.stringValue("TypeCommision").equals("Festpreis")) {

			if (SapExportInvoice.isFixedPriceClosingInvoice(invoice)) {
				type = SapExportInvoice.FIXEDPRICE_SA;
				getIM3Context().setProperty("Type",
						new Value((int) SapExportInvoice.FIXEDPRICE_SA));
				getIM3Context().setProperty("BillingDate",
						invoice.getValue("DateBilled"));
				getIM3Context().setProperty("InvoiceDate", invoice.getValue("InvoiceDate"));
				Document stateToExport;

				// On export, the open state found earlier is cancelled by giving it a cancel
				// number and the billing date as CancelDate. On cancel, a copy of the cancelled
				// state is saved as a new state with a fresh ID, Number and SANumber, no cancel
				// data, and the billing date as EstimationDate.
				if (foundOldState != null) {
					foundOldState.setAccessControl(false);
					stateToExport = null;
					Document oldState = application.load(foundOldState);
					DateTime bookingDate = invoice.dateTimeValue("DateBilled");

					try {
						if (!cancel) {
							oldState.autoNumber("SACancelNumber");
							stateToExport = oldState;

							stateToExport.setValue("CancelDate", new Value(
									bookingDate));

						} else {
							stateToExport = new Document(oldState, true, false);
							stateToExport.setValue("SACancelNumber",
									new Value(Value.TYPE_STRING));
							stateToExport.autoNumber("ID", true);
							stateToExport.autoNumber("Number", true);
							stateToExport.setValue("CancelDate", new Value(
									Value.TYPE_DATE));
							stateToExport.setValue("EstimationDate", new Value(
									bookingDate));
							stateToExport.autoNumber("SANumber");
						}

					} catch (NumberExceededException e1) {
						throw new ExportException(e1);
					} catch (AutoNumberException e1) {
						throw new ExportException(e1);
					}
					stateToExport.save(true, false);

					if (previousExportedInvoicesFixedprice != null && previousExportedInvoicesFixedprice.getDocumentCount() > 0) {
						getIM3Context().setProperty("SkipEndLineFlag", new Value(true));	
					} else {
						getIM3Context().setProperty("SkipEndLineFlag", new Value(false));
					}
					
					// The state goes out through CompletionEstimationView with the shared context.
					// Its failures are not merged into failureMap; they are added as invalidations
					// on the invoice.
					Map<Document,List<LocalizeableObject>> failures = CompletionEstimationView.exportStateToSAP(stateToExport, !cancel, getIM3Context());
					if (failures != null && failures.size() != 0) {
						DocumentValidity validity = invoice.getValidity();
						if (validity == null) {
							validity = new DocumentValidity(invoice);
						}

						// Failures are recorded on the invoice whatever document they are keyed
						// by.
						for (List<LocalizeableObject> comments : failures.values()) {
							for (LocalizeableObject comment : comments) {
								validity.invalidateDocument((byte) 2, comment);
							}
						}
					}

				}

				// Every re-exported invoice but the last is built with SkipEndLineFlag true, and
				// the last gets false. Example: three invoices give true, true, false; with none,
				// the flag is left true.
				getIM3Context().setProperty("SkipEndLineFlag", new Value(true));	
				
				int previousExportedInvoicesFixedpriceCount = previousExportedInvoicesFixedprice.getDocumentCount();
				for (int i = 0; i < previousExportedInvoicesFixedpriceCount; i++) {
					Document prevInvoice = previousExportedInvoicesFixedprice.getDocument(i);
					if ((i+1) == previousExportedInvoicesFixedpriceCount) {
						getIM3Context().setProperty("SkipEndLineFlag", new Value(false));
					}
					// These records reuse this invoice's start and end, not each previous
					// invoice's own dates.
					buildRecord(application, prevInvoice, start, end, cancel, type, null);
				}
			}
		}

	}

	/**
	 * Writes one record's parameters into the shared context and runs the inherited export for a
	 * single invoice. A null start or end leaves the DateBegin or DateEnd of the previous record
	 * in the context.
	 */
	private void buildRecord(Application application, Document invoice,
			DateTime start, DateTime end, boolean cancel, byte type,
			ValueList prevInvoices) throws DatastoreException,
			ApplicationException {
		this.getIM3Context().getProperties()
				.put("PreviousInvoices", new Value(prevInvoices));
		if (start != null) {
			this.getIM3Context().getProperties()
					.put("DateBegin", new Value(start));
		}

		if (end != null) {
			this.getIM3Context().getProperties()
					.put("DateEnd", new Value(end));
		}

		this.getIM3Context().getProperties()
				.put("Type", new Value((int) type));

		// Failures from every record built are gathered in one map, which export returns;
		// super.export starts a map of its own, so the map gathered so far is kept here. An export
		// failure is logged and counts as a failure of the invoice, and the other records still go
		// out.
		Map<Document, List<LocalizeableObject>> failures = this.failureMap;
		try {
			failures.putAll(super.export(Collections.singletonList(invoice),
					this.getIM3Context(), !cancel));
		} catch (ExportException e) {
			application.log(e);
			addError(invoice);
			failures.putAll(this.failureMap);
		}
		this.failureMap = failures;
	}

	/**
	 * Returns the shared context, creating an empty one when export was given null or has not run
	 * yet.
	 */
	private ExportContext getIM3Context() {
		if (this.contextIM3 == null) {
			this.contextIM3 = new ExportContext();
		}
		return this.contextIM3;
	}
}
