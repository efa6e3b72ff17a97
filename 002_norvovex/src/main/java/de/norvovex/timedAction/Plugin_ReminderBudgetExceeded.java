package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Timed action that mails a reminder for each active top-level project whose billed plus unbilled
 * amounts exceed a percentage of its Budget. getSources must run before performAction, because it
 * fills the figures map that performAction reads.
 */
public class Plugin_ReminderBudgetExceeded extends AbstractPlugin {

	/**
	 * Map of figures for all exceeded projects. Will be initialized in getSources
	 * method and later used in performAction method (if multiple email recipients)
	 * Key of the Map is DocumentLink of the Project, the value is double[3], where
	 * array[0] gains the Project.Budget, array[1] gains the amount billed via
	 * invoices and array[2] gains the unbilled efforts value
	 */
	private Map<DocumentLink, double[]> projectFiguresMap = new HashMap<DocumentLink, double[]>();

	/**
	 * Perform the action for every recipient
	 */
	@Override
	public void performAction( Application application, PlannedAction action,
							   Document source, MailRecipient[] recipients, CollectedMails mails ) {
		Projectile projectile = application.getComponentOfType(Projectile.class);

		// A subject configured on the action wins over the translated default caption.
		String subject = action.getMailSubject();
		if (subject == null) {
			subject = application.getCaption("Action", "Reminder Budget Exceeded");
		}

		// Every recipient gets the same text for this source; only the addressee differs.
		for (int i = 0; i < recipients.length; i++) {

			// Defaults
			double budget = 0.0;
			double invoiceAmount = 0.0;
			double unbilledAmounts = 0.0;

			// Load figures from the map filled in getSources
			DocumentLink projectLink = new DocumentLink(source);
			// Figures are only present for sources returned by the latest getSources call. If the
			// key is missing, everything stays 0.0 and the mail reports a zero budget that was
			// exceeded by 0.00.
			if (projectFiguresMap.containsKey(projectLink)) {
				double[] array = projectFiguresMap.get(projectLink);
				budget = array[0];
				invoiceAmount = array[1];
				unbilledAmounts = array[2];
			}

			// Compute amounts and percentages
			double excess = (budget - unbilledAmounts - invoiceAmount);

			// Build message
			String currency = projectile.getDefaultCurrency().getPrintConstant();

			String text = application.getCaption("TimedActions", "Budget was exceeded for following project")
					+ "  " + source.getDisplayName(false) + ".";
			text += "<br>" + application.getCaption("TimedActions", "The original budget was") + " "
					+ StringUtils.printPrecision(budget, 2) + " " + currency + ",";
			text += "<br>" + application.getCaption("TimedActions", "the amount of money already been billed is")
					+ " " + StringUtils.printPrecision(invoiceAmount, 2) + " " + currency + ",";
			text += "<br>" + application.getCaption("TimedActions", "the unbilled efforts amounts to") + " "
					+ StringUtils.printPrecision(unbilledAmounts, 2) + " " + currency + ",";

			// Here excess is the budget minus all spending, so zero or below means spending
			// reached the budget. For example, budget 1000, billed 800 and unbilled 300 gives
			// excess -100, reported as exceeded by 100.00.
			if (excess <= 0.0) {
				// Excess caption (variant a)
				text += "<br>" + application.getCaption("TimedActions", "the budget was exceeded by ") + " "
						+ StringUtils.printPrecision(0.0 - excess, 2) + " " + currency + ".";
			} else {
				// This branch is reached when a threshold below 100 lists a project still under
				// its budget. It reports the share spent instead: budget 1000 and spending 900
				// gives 90.00%.
				double percentage = 0.0;
				if (budget > 0.0) {
					percentage = ((unbilledAmounts + invoiceAmount) * 100 / budget);
				}
				// Excess caption (variant b)
				text += "<br>" + application.getCaption("TimedActions", "the budget is spent by ") + " "
						+ StringUtils.printPrecision(percentage, 2) + "%.";
			}

			// Add message
			mails.add(recipients[i], subject, source.getDisplayName(), text);

		}
	}

	/**
	 * Perform the action for one user only
	 */
	public void performAction( Application application, PlannedAction action,
							   Document project, User user, CollectedMails mails) {
	}

	/**
	 * Constructor (setting name and recipient mode)
	 *
	 * @param timedActions
	 */
	public Plugin_ReminderBudgetExceeded(TimedActionPlugins timedActions) {
		super( timedActions,
				"Reminder Budget Exceeded",
				RECIPIENTS_AS_DEFINED	);
	}

	/**
	 * Returns a collection of source documents for the passed action and the
	 * logged on user. The plugin will be called once for each returned source
	 * document.
	 *
	 * @param application
	 * @param action An action the plugin has been initialized for
	 * @return A collection of Documents
	 */
	@Override
	public Collection getSources( Application application, PlannedAction action) {
		Projectile projectile = application.getComponentOfType(Projectile.class);
		ComputationCache recalculateCache = projectile.getComputationCache();

		// Refresh Map of figures for all projects
		projectFiguresMap.clear();

		// Get high watermark
		DocumentLink addInfoLink = action.getAdditionalInformation();
		Document addInfo = null;
		if (addInfoLink != null) {
			// Access control is turned off on the link so the threshold document can be read
			// regardless of the user running the action. If loading fails, addInfo stays null and
			// the default threshold applies.
			addInfoLink.setAccessControl(false);
			try {
				addInfo = application.getDocument(addInfoLink);
			} catch (Exception ex) {
				// ignore link and show list of all projects exceeding the budget
			}
		}
		double threshold = 100;
		// Number05 of the additional information document overrides the default 100% threshold. It
		// is read with intValue, so only whole percentages count: 120 means list projects spending
		// above 120% of their budget.
		if (addInfo != null && !addInfo.getValue("Number05").isNull()) {
			threshold = addInfo.intValue("Number05"); // e.g. 120 for 120%
		}

		// Get active projects
		ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
		Collection activeStates = projectWorkflowConfig.getActiveStates();

		Query q = new Query();
		q.setDocumentType("Project");
		q.setAccessControl(false);
		// Top-level projects only
		q.add(Query.exp("ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK)));
		// All active states
		QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
		int expIndex = 0;
		Iterator iterator = activeStates.iterator();
		while (iterator.hasNext()) {
			activeExp[expIndex] = new QueryExpression(Query.exp("Active", "=", (Value) iterator.next()));
			expIndex++;
		}
		// The active-state expressions are combined into one group, so a project matches if it is
		// in any of the active states. An empty state collection yields an empty group.
		q.add(new QueryExpression(false, activeExp));

		// Collect data
		CollectionDocument activeProjects = application.performQuery(q);
		// The result collection is built in memory. Matching projects are added in query order,
		// and that order is returned as the source list.
		CollectionDocument exceededProjects = new CollectionDocumentImpl(application, false);

		for (int i = 0; i < activeProjects.getDocumentCount(); i++) {
			Document projectDoc = activeProjects.getDocument(i);
			double budget = projectDoc.doubleValue("Budget");
						
			// Get amount which has already been invoiced
			double invoiceAmount = getInvoiceAmount(projectDoc);

			// Get not billed efforts
			double unbilledEffort = getUnbilledAmount( projectDoc, recalculateCache);

			// Compare budget to already booked and unbilled efforts
			double ratio = 0.0;
			// A budget of zero or below leaves the ratio at 0, so such a project is never listed
			// unless the threshold is negative. This also avoids dividing by zero.
			if (budget > 0.0) {
				ratio = (( invoiceAmount + unbilledEffort) * 100 / budget );
			}
			// A project is listed only when spending is strictly above the threshold. With the
			// default of 100, a project at exactly its budget is not listed, but one at 100.01%
			// is.
			if (ratio > threshold) {
				exceededProjects.addDocument(projectDoc);

				// Store figures for faster access in performAction method
				double[] array = new double[3];
				array[0] = budget;
				array[1] = invoiceAmount;
				array[2] = unbilledEffort;
				projectFiguresMap.put(new DocumentLink(projectDoc), array);
			}
		}

		// The figures map is keyed by the same projects returned here, so performAction can find
		// them again through a DocumentLink of the source.
		return exceededProjects.toList();
	}

	/**
	 * Get all actual billed amounts.
	 * 
	 * @param projectDoc
	 * @return Sum of all actual invoices
	 */
	private double getInvoiceAmount( Document projectDoc) {
		// Get actual invoice data
		double invoiceAmount = 0.0;
		// Only documents with InvoiceStatus equal to BILLED are summed. Invoices in any other
		// status do not count as billed.
		Project projectUtil = new Project( projectDoc);
		Vector<QueryExpression> queryExpressions = new Vector<QueryExpression>();
		QueryExpression exp = new QueryExpression( "InvoiceStatus", (byte) 0,
				new Value(InvoiceStatus.BILLED.toString()));
		queryExpressions.add(exp);
		CollectionDocument billedInvoices = projectUtil.getActualOfType(
				true, false, "InvoiceHeader", new Vector(), queryExpressions);
		for (int i = 0 ; i < billedInvoices.getDocumentCount(); i++) {
			Document invoiceDoc = billedInvoices.getDocument(i);
			invoiceAmount += invoiceDoc.doubleValue("InvoiceAmount");
		}
		return invoiceAmount;
	}

	/**
	 * Get all unbilled efforts.
	 * 
	 * @param projectDoc
	 * @param recalculateCache
	 * @return Sum of all actual unbilled efforts
	 */
	private double getUnbilledAmount( Document projectDoc, ComputationCache recalculateCache) {
		// The result is the sum of unbilled receipts, drives, travels, item sheets, foreign
		// invoice lines and the external cost of all jobs, each read from its own amount field.
		double unbilledAmount = 0.0;

		Application application = projectDoc.getApplication();
		
		Project projectUtil = new Project( projectDoc);

		// Get actual receipt data (without travel)
		Vector<QueryExpression> queryExpressions = new Vector<QueryExpression>();
		// Both filters apply to receipts and drives. CashUp false restricts them to entries not
		// yet cashed up, and the Travel condition is kept apart from the travel documents summed
		// below.
		QueryExpression exp1 = new QueryExpression("CashUp", (byte) 0, new Value(false));
		QueryExpression exp2 = new QueryExpression("Travel", (byte) 0, new Value(Value.TYPE_DOCUMENT_LINK));
		queryExpressions.add(exp1);
		queryExpressions.add(exp2);
		CollectionDocument unbilledReceiptes = projectUtil.getActualOfType(
				true, false, "Receipt", new Vector(), queryExpressions);
		for (int i = 0 ; i < unbilledReceiptes.getDocumentCount() ; i++) {
			Document receiptDoc = unbilledReceiptes.getDocument(i);
			unbilledAmount += receiptDoc.doubleValue("Amount");
		}

		// Get actual drive data
		CollectionDocument unbilledDrives = projectUtil.getActualOfType(
				true, false, "Drive", new Vector(), queryExpressions);
		for (int i = 0 ; i < unbilledDrives.getDocumentCount() ; i++) {
			Document driveDoc = unbilledDrives.getDocument(i);
			unbilledAmount += driveDoc.doubleValue("Amount");
		}

		// Get total of all actual travel data
		queryExpressions.clear();
		// Travel, item sheet and foreign invoice line queries share only the CashUp filter; the
		// Travel condition was removed from the list just above. The expression list is reused, so
		// each query sees the list as it stands at that point.
		queryExpressions.add(exp1);
		CollectionDocument unbilledTravels = projectUtil.getActualOfType(
				true, false, "Travel", new Vector(), queryExpressions);
		for (int i = 0 ; i < unbilledTravels.getDocumentCount() ; i++) {
			Document travelDoc = unbilledTravels.getDocument(i);
			unbilledAmount += travelDoc.doubleValue("Sum");
		}

		// Get actual item sheet data
		CollectionDocument unbilledItemSheets = projectUtil.getActualOfType(
				true, false, "ItemSheet", new Vector(), queryExpressions);
		for (int i = 0 ; i < unbilledItemSheets.getDocumentCount() ; i++) {
			Document itemSheetDoc = unbilledItemSheets.getDocument(i);
			unbilledAmount += itemSheetDoc.doubleValue("AmountTotal");
		}

		// Get actual foreign invoice data
		CollectionDocument unbilledForeignInvoiceLines = projectUtil.getActualOfType(
				true, false, "ForeignInvoiceLine", new Vector(), queryExpressions);
		for (int i = 0 ; i < unbilledForeignInvoiceLines.getDocumentCount() ; i++) {
			Document filDoc = unbilledForeignInvoiceLines.getDocument(i);
			unbilledAmount += filDoc.doubleValue("AmountExternal");
		}

		// Get all jobs
		CollectionDocument jobs = projectUtil.getJobs( true, false);

		Projectile projectile = application.getComponentOfType(Projectile.class);

		// Calculate job efforts in period
		for (int j = 0 ; j < jobs.getDocumentCount() ; j++) {
			Document jobDoc = jobs.getDocument(j);

			// A job with no planned begin or end date falls back to the current local time for
			// that bound. With neither date set, the pricing period becomes a single instant.
			DateTime begin = application.getLocalTime().now();
			if (!jobDoc.getValue("BeginDatePlanning").isNull()) {
				begin = jobDoc.dateValue("BeginDatePlanning");
			}
			DateTime end = application.getLocalTime().now();
			if (!jobDoc.getValue("EndDatePlanning").isNull()) {
				end = jobDoc.dateValue("EndDatePlanning");
			}
			double externalCost = 0.0;
			// A pricing failure is logged and the job counts as 0, so the project total can be too
			// low rather than the whole run failing.
			try {
				externalCost = ExternalJobPricing.getExternalCost( jobDoc, projectile.getSettings(),
						begin, end, recalculateCache, false,
						ExternalJobPricing.PricingMode.ASSESSABLE_TIME);
			} catch (DatastoreException ex) {
				application.log(ex);
			}
			unbilledAmount += externalCost;
		}

		return unbilledAmount;
	}

}
