/*
 * Builds the rows of a time billing dialog. Each chosen project gets scanned, and with
 * includeSubProjects its whole subproject tree as well. Every job that passes the employee and
 * employer filters and has assessable time in the period becomes one line, with a preset
 * confirmation line. The lines collection and the start and end dates are kept for the
 * CreateInvoices handler, which also reads the Split flag from the view's document. One
 * time-per-group map is filled across all jobs and handed to each findConfLines call.
 */
package de.norvovex.modules.billTime;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.tracking_2.util.TimeBitUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the billable time of the jobs of the chosen customer and projects in the period, one row
 * per job with the confirmation line it is billed on; CreateInvoices makes the invoices of the rows
 * (BillTimeUtils.createInvoices) and shows them in a BillTimeInvoiceListView.
 */
public class BillTimeView extends View implements ExtendedActionListener {

	public static final Gui5Ref REF = new Gui5Ref("BillTimeView");

	private final DateTime start;
	private final DateTime end;
	private final CollectionDocument lines;

	public BillTimeView(Application application, DateTime start, DateTime end, Document customer, String basedOn,
			CollectionDocument projects, CollectionDocument confirmations, boolean includeSubProjects,
			String assignment, ValueList employeeStates, CollectionDocument employers, CollectionDocument employees,
			String external, int type, String checked, CollectionDocument salesContacts, boolean split) {
		super(application, new Gui5Ref(REF.getEntity(), View.createUidRef().getEntity()));
		this.start = start;
		this.end = end;
		this.lines = new CollectionDocument(application);

		// Without chosen projects the customer's top projects are billed.
		if (projects.getDocumentCount() == 0 && customer != null) {
			Query query = Query.create("Project");
			query.add("Customer", "=", new Value(customer.createDocumentLink()));
			query.add("ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK));
			projects = application.performQuery(query);
		}

		// Keyed by confirmation grouping position, it sums the time already placed on each group's
		// lines. A single map serves all projects, so later jobs see the totals of earlier ones.
		Map<Value, Double> timeStoreForConfLineMap = new HashMap<>();
		for (Document project : projects) {
			addJobs(project, includeSubProjects, assignment, employers, employees, checked, basedOn, confirmations,
					timeStoreForConfLineMap);
		}

		// If BillTime.rav cannot be read, the error is only logged and the view is still built
		// without that layout.
		try {
			new RapidView(application, this, "BillTime.rav").install(this);
		} catch (IOException ex) {
			application.log(ex);
		}
		// Split is read back from the document when invoices are created, so the value in effect
		// at that moment is the one used.
		document.addValue("Split", new Value(split));
		document.addValue("Lines", new Value(lines.getCollection()));
		setCaption(application.getCaption("BillTimes", "Bill times"));
		setActionListener(this);
	}

	private void addJobs(Document project, boolean includeSubProjects, String assignment,
			CollectionDocument employers, CollectionDocument employees, String checked, String basedOn,
			CollectionDocument confirmations, Map<Value, Double> timeStoreForConfLineMap) {
		// A failure anywhere in this project is logged and stops the rest of its scan, including
		// its subprojects. Lines added before the failure stay in the list.
		try {
			for (Value jobValue : project.collectionValue("Jobs")) {
				Document job = application.getDocument(jobValue.documentLinkValue());
				if (job == null || !chosen(job, "Employee", employees) || !chosen(job, "Employer", employers)) {
					continue;
				}
				double time = 0;
				for (Document timeBit : BillingUtils.getTimeTrackings(job, null, start, end, Boolean.FALSE, false, null)) {
					// With ALL every bit counts. Otherwise a bit counts only when its Checked flag
					// equals whether checked is CHECKED; any other setting therefore keeps only
					// the unchecked bits.
					if (BillTimeViewStarter.ALL.equals(checked)
							|| timeBit.booleanValue("Checked") == BillTimeViewStarter.CHECKED.equals(checked)) {
						time += TimeBitUtils.getAssessableTime(timeBit, false);
					}
				}
				// Jobs without positive assessable time get no line.
				if (time <= 0) {
					continue;
				}
				Document line = new Document(application);
				line.addValue("Job", new Value(job.createDocumentLink()));
				line.addValue("Time", new Value(time));
				// Both links start empty, so a job with no usable confirmation line still has the
				// fields.
				line.addValue("ConfirmationLine", new Value(Value.TYPE_DOCUMENT_LINK));
				line.addValue("ConfirmationGroupingPosition", new Value(Value.TYPE_DOCUMENT_LINK));
				// The first offered confirmation line (of the chosen confirmations when billing by
				// confirmation) is preset; a job without one is listed and not billed.
				for (Value confLineValue : BillTimeUtils.findConfLines(application, job, end, time,
						timeStoreForConfLineMap, assignment)) {
					Document confLine = application.getDocument(confLineValue.documentLinkValue());
					// Skips lines that are gone. When billing by confirmation with confirmations
					// chosen, it also skips lines of other confirmations.
					if (confLine == null || (BillTimeViewStarter.BASED_ON_CONFORMATION.equals(basedOn)
							&& confirmations.getDocumentCount() > 0 && !chosen(confLine, "Confirmation", confirmations))) {
						continue;
					}
					Value group = confLine.getValue("ConfirmationGroupingPosition");
					line.setValue("ConfirmationLine", confLineValue);
					line.setValue("ConfirmationGroupingPosition", group);
					// Only grouped lines add to the running total. For example, jobs of 3 and 2
					// hours placed on lines of the same group leave 5 in the map for that group.
					if (!group.isNull()) {
						Double stored = timeStoreForConfLineMap.get(group);
						timeStoreForConfLineMap.put(group, (stored == null ? 0 : stored) + time);
					}
					break;
				}
				lines.addDocument(line);
			}
			if (includeSubProjects) {
				// The recursion passes true, so the whole tree below is walked; subprojects that
				// cannot be found are skipped.
				for (Value subProject : project.collectionValue("SubProjects")) {
					Document sub = application.getDocument(subProject.documentLinkValue());
					if (sub != null) {
						addJobs(sub, true, assignment, employers, employees, checked, basedOn, confirmations,
								timeStoreForConfLineMap);
					}
				}
			}
		} catch (Exception ex) {
			application.log(ex);
		}
	}

	/** True when nothing is chosen or the linked document of the field is among the chosen. */
	private static boolean chosen(Document document, String field, CollectionDocument choice) {
		// An empty choice accepts any document. A document without the field yields a null link,
		// which matches none of the chosen documents.
		if (choice.getDocumentCount() == 0) {
			return true;
		}
		DocumentLink link = document.hasValue(field) ? document.documentLinkValue(field) : null;
		for (Document chosen : choice) {
			if (chosen.createDocumentLink().equals(link)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		String command = e.getActionCommand();
		// Invoices are made from all lines built in the constructor, for the same period as the
		// lines.
		if (command.equals("CreateInvoices")) {
			CollectionDocument invoices = BillTimeUtils.createInvoices(application, lines, start, end,
					document.booleanValue("Split"));
			application.show(new BillTimeInvoiceListView(application, start, end, invoices));
		}
		else if (command.equals("Cancel")) {
			application.close(this);
		}
	}

}
