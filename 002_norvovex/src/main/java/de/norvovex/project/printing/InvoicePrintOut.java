package de.norvovex.project.printing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.openoffice.gui.TemplateSelectedCallback;
import com.cyteto.v20.util.file.EasyFile;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Prints invoices and related documents such as credits and delivery notes.
 */
public class InvoicePrintOut {
	/**
	 * Callback that holds everything a print needs, so it can run right away or later once the
	 * user has chosen a template in the selection dialog.
	 */
	static class PrintAction implements TemplateSelectedCallback {

		private View view;
		private Application application;
		private Projectile projectile;
		private PrintingSettings settings;
		private Document document;
		private String actionCommand;
		private boolean useSelectionDialog = false;

		public String getActionCommand() {
			return actionCommand;
		}
		
		/**
		 * Set to true only when the user was offered a choice of templates; the flag is passed to
		 * the print call.
		 */
		public void useSelectionDialog(boolean useSelectionDialog) {
			this.useSelectionDialog = useSelectionDialog;
		}

		public PrintAction(View view, Application application, Projectile projectile, 
				PrintingSettings settings, Document document, String actionCommand) {

			this.view = view;
			this.application = application;
			this.projectile = projectile;
			this.settings = settings;
			this.document = document;
			this.actionCommand = actionCommand;
		}

		@Override
		public void call(final File selectedTemplate) throws LockException {

			printInvoiceImpl(
					view, 
					application, 
					projectile, 
					settings, 
					document,
					actionCommand,
					selectedTemplate,				    			
					useSelectionDialog);
		}
	}

	/**
	 * Output type codes passed to print; 8 is not assigned, so the values after PRINT_766 are not
	 * contiguous with it.
	 */
	public static final byte PRINT_INVOICE = 0;
	public static final byte PRINT_449 = 1;
	public static final byte PRINT_DELIVERY = 2;
	public static final byte PRINT_CREDIT = 3;
	public static final byte PRINT_595 = 4;
	public static final byte PRINT_957 = 5;
	public static final byte PRINT_957_XLS = 6;
	public static final byte PRINT_766 = 7;
	public static final byte PRINT_27 = 9;
	public static final byte PRINT_27_AUFTRAG = 10;
	public static final byte PRINT_429 = 11;
	public static final byte PRINT_1104 = 12;
	public static final byte PRINT_1104_NOLOGO = 13;
	public static final byte PRINT_1104_EMPLOYEE = 14;
	public static final byte PRINT_1104_EMPLOYEE_NOLOGO = 15;
	public static final byte PRINT_1104_DELIVERY = 16;
	public static final byte PRINT_174 = 17;
	public static final byte PRINT_843 = 18;
	public static final byte PRINT_843_DELIVERY = 19;
	public static final byte PRINT_1134 = 20;
	public static final byte PRINT_1134_SUM = 21;
	public static final byte PRINT_1134_DELIVERY = 22;
	public static final byte PRINT_1134_DELIVERY_SUM = 23;
	public static final byte PRINT_826_ENG = 24;
	public static final byte PRINT_1192 = 25;
	public static final byte PRINT_1202 = 26;
	public static final byte PRINT_1202_EXPENSE_DAYS = 27;
	public static final byte PRINT_1166_COMBINED = 28;
	public static final byte PRINT_938 = 29;
	public static final byte PRINT_938_TIMESHEET = 30;
	public static final byte PRINT_1225 = 31;
	public static final byte PRINT_1359 = 32;
	public static final byte PRINT_1359_GROUPED = 33;
	public static final byte PRINT_1359_CREDIT = 34;
	public static final byte PRINT_1449 = 35;
	public static final byte PRINT_1449v2 = 36;
	public static final byte PRINT_1449v3 = 37;
	public static final byte PRINT_1625 = 38;
	public static final byte PRINT_1451 = 39;
	public static final byte PRINT_NOLOGO = 40;
	public static final byte PRINT_CANCEL = 41;
	public static final byte PRINT_1601 = 42;
	public static final byte PRINT_1601_CREDIT = 43;
	public static final byte PRINT_1449_CREDIT = 44;
	public static final byte PRINT_1449v2_CREDIT = 45;
	public static final byte PRINT_1449v3_CREDIT = 46;
	public static final byte PRINT_1453 = 47;
	public static final byte PRINT_1702 = 48;
	public static final byte PRINT_1702_CREDIT = 49;
	public static final byte PRINT_1667 = 50;
	public static final byte PRINT_1517 = 51;
	public static final byte PRINT_1516 = 52;
	public static final byte PRINT_2033_AUTO = 53;

	/**
	 * Action command names, grouped into standard and special commands. "Print1225" is listed in
	 * both sets.
	 */
	public static Set<String> standardPrintActions = new HashSet<String>();
	public static Set<String> specialPrintActions = new HashSet<String>();

	static {

		standardPrintActions.add("Print449");
		standardPrintActions.add("Print429");
		standardPrintActions.add("Print843");
		standardPrintActions.add("Print1104");
		standardPrintActions.add("Print957");
		standardPrintActions.add("Print27");
		standardPrintActions.add("Print766");
		standardPrintActions.add("Print1134");
		standardPrintActions.add("Print1192");
		standardPrintActions.add("Print1202");
		standardPrintActions.add("Print938");
		standardPrintActions.add("Print1359");
		standardPrintActions.add("Print1225");
		standardPrintActions.add("Print1601");
		standardPrintActions.add("Print1449");
		standardPrintActions.add("Print1625");
		standardPrintActions.add("Print1453");
		standardPrintActions.add("Print174");
		standardPrintActions.add("Print595");
		standardPrintActions.add("Print1451");
		standardPrintActions.add("Print1702");
		standardPrintActions.add("Print1517");
		standardPrintActions.add("Print1516");

		specialPrintActions.add("PrintInvoiceCancel");
		specialPrintActions.add("PrintInvoiceCancelNoLogo");
		specialPrintActions.add("Print826Eng");
		specialPrintActions.add("Print27Auftrag");
		specialPrintActions.add("Print1134Sum");
		specialPrintActions.add("Print1134DeliveryNote");
		specialPrintActions.add("Print1134SumDeliveryNote");
		specialPrintActions.add("PrintCredit");
		specialPrintActions.add("PrintCreditCancel");
		specialPrintActions.add("PrintDeliveryNote");
		specialPrintActions.add("Print1202_Expense_Days");
		specialPrintActions.add("Print1166_Combined");
		specialPrintActions.add("Print1166_CombinedYes");
		specialPrintActions.add("Print938_TimeSheet");
		specialPrintActions.add("PrintCredit1359");
		specialPrintActions.add("Print1225");
		specialPrintActions.add("PrintCredit1601");
		specialPrintActions.add("Print_NoLogo");
		specialPrintActions.add("Print843DeliveryNote");
		specialPrintActions.add("Print1104EmployeeNoLogo");
		specialPrintActions.add("Print1104NoLogo");
		specialPrintActions.add("Print1104Employee");
		specialPrintActions.add("Print1104Delivery");
		specialPrintActions.add("Print1104DeliveryYes");
		specialPrintActions.add("Print1449Credit");
		specialPrintActions.add("Print1449Creditv2");
		specialPrintActions.add("Print1449Creditv3");
		specialPrintActions.add("Print1449v2");
		specialPrintActions.add("Print1449v3");
		specialPrintActions.add("PrintCredit1702");
		specialPrintActions.add("Print1359Pd");
		specialPrintActions.add("Print1359GroupedPd");
		specialPrintActions.add("Print1359Grouped");
	}

	/**
	 * Entry point for print action commands. It returns without effect for a null document, and
	 * stops with a dialog when the document is unsaved or the command's preconditions fail.
	 */
	public static void readAction(View view, Document document,
			ActionEvent e) throws LockException {

		// The command is read before the null check, so the event must not be null even when the
		// document is.
		String actionCommand = e.getActionCommand();

		if (document == null) {
			return;
		}

		String invoiceStatus = getInvoiceStatus(document);
		Application application = document.getApplication();
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		// the document must be saved before any action is performed with it
		if (document.getState() != 1) {
			view.showDialog(new ViewDialog(
					(byte) 1,
					application
					.getCaption("System",
							"Please save the Document before performing Actions with it"),
					null));
			return;
		}

		// PrintCreditCancel needs a CANCELLED status; a document with no status counts as
		// NO_INVOICE and is rejected here too.
		if (actionCommand.equals("PrintCreditCancel") && !invoiceStatus.equals(InvoiceStatus.CANCELLED
				.toString())) {
			view.showDialog(new ViewDialog(
					(byte) 1,
					application
					.getCaption("System",
							"Credits can only be created for invoices which have been cancelled"),
							null));
			return;
		}

		// When a job-based position was altered, a yes/no dialog is shown and this call returns;
		// the dialog carries "actionEvent:Print1166_Combined" as its action, so the print only
		// runs if that action comes back through here.
		if (actionCommand.equals("Print1166_Combined")) {
			ComputationCache recalculateCache = projectile
					.getComputationCache();
			boolean jobPositionAltered = jobPositionAltered(application,
					document, recalculateCache);

			if (jobPositionAltered) {

				String message = application
						.getCaption(
								"Warning",
								"The external amount of one ore several invoice positions based on jobs has been altered, perform action anyway?");

				view.showDialog(new ViewDialog(
						(byte) 4,
						message,
						"actionEvent:Print1166_Combined",
						ViewDialog.yesNoOptions(),
						ViewDialog.yesNoCaptions(application)));

				return;
			}
		}

		Value generateDescriptionOnBilling = document.getProperty(
				"Description", "GenerateDescriptionOnBilling");

		Value generateDescriptionOnBillingPreliminary = document
				.getProperty("Description",
						"GenerateDescriptionOnBillingPreliminary");

		// The preliminary flag is only null-checked, and the second operand repeats
		// generateDescriptionOnBilling, so once the first two conditions hold this clause is
		// always true; the trigger is the billing flag, the PreliminaryInvoice period and a null
		// or blank description.
		if (generateDescriptionOnBilling != null
				&& generateDescriptionOnBilling.booleanValue()
				&& (generateDescriptionOnBillingPreliminary != null || generateDescriptionOnBilling
				.booleanValue())
				&& document.stringValue("BillingPeriod").equals(
						"PreliminaryInvoice")
						&& (document.getValue("Description").isNull() || document
						.stringValue("Description").trim().equals(""))) {

			// preliminary invoice without a description: automatically
			// generate a number for the description now
			try {

				document.autoNumber("Description");
				// The auto-numbered description is saved before printing so the printout reads the
				// stored value; a failure here is only logged and printing still goes ahead.
				document.save(true);
			} catch (Exception ex) {

				application.log(ex);
			}
		}

		PrintingSettings settings = projectile.getPrintingSettings();
		PrintAction printAction = new PrintAction(view, application, projectile, settings, document, actionCommand);

		boolean enableOpenOffice = settings.getEnableOpenOffice();

		List<File> templates = Collections.emptyList();

		if (enableOpenOffice) {

			String templateName;

			// Order matters: the "PrintCredit" prefix is tested first, so credit commands get the
			// credit template even when they also end with "DeliveryNote".
			if (actionCommand.startsWith("PrintCredit")) {

				templateName = settings.getOOCreditTemplate();
			} else if (actionCommand.startsWith("PrintDeliveryNote")) {

				templateName = settings.getOODeliveryTemplate();
			} else if (actionCommand.startsWith("Print") && actionCommand.endsWith("DeliveryNote")) {

				templateName = settings.getOODeliveryTemplate();
			} else {

				templateName = settings.getOOInvoiceTemplate();
			}

			templates = PrintOutUtils.findTemplates(
					new File(Fullname.fullname(settings.getOOTemplateDir())), 
					templateName,
					document);
		}

		// With several matching templates the user picks one and the dialog invokes printAction
		// later; otherwise printing runs at once here.
		if (templates.size() > 1) {

			printAction.useSelectionDialog(true);
			PrintOutUtils.selectOfficeTemplate(view, templates, printAction);
		} else {

			// With OpenOffice disabled or no template found, printing goes ahead with a null
			// template.
			File officeTemplate = null;

			if (templates.size() > 0) {
				officeTemplate = templates.iterator().next();
			}

			printAction.call(officeTemplate);
		}
	}

	/**
	 * Returns the stored status string, or NO_INVOICE when the field is null, so callers can
	 * compare it without a null check.
	 */
	private static String getInvoiceStatus(Document document) {
		
		String invoiceStatus = InvoiceStatus.NO_INVOICE.toString();

		if (!document.getValue("InvoiceStatus").isNull()) {
			invoiceStatus = document.stringValue("InvoiceStatus");
		}
		return invoiceStatus;
	}

	/**
	 * Uses "Undefined" grouping and hides man days; the cancel flag comes from the invoice status.
	 */
	public static EasyFile print(EasyFile file, Document document, String link, byte outputType, File openOfficeTemplate, boolean useSelectionDialog, Value queueMode) {

		return print(file, document, link, outputType, "Undefined", false, openOfficeTemplate, useSelectionDialog, queueMode);
	}

	public static EasyFile print(String file, Document document, String link, byte outputType, File openOfficeTemplate, boolean useSelectionDialog, Value queueMode) {

		return print(new EasyFile(new File(file)), document, link, outputType, "Undefined", false, openOfficeTemplate, useSelectionDialog, queueMode);
	}

	/**
	 * The cancel flag is true only when the status equals CANCELLED; the international flag is
	 * always false on this path.
	 */
	public static EasyFile print(
			EasyFile file, 
			Document document, 
			String link, 
			byte outputType, 
			String groupingMode, 
			boolean displayManDays, 
			File openOfficeTemplate, 
			boolean useSelectionDialog, 
			Value queueMode) {

		boolean cancel = getInvoiceStatus(document).equals(InvoiceStatus.CANCELLED.toString());

		boolean international = false;

		return print(file, document, link, outputType, groupingMode, displayManDays, international, cancel, openOfficeTemplate, useSelectionDialog, queueMode);
	}
}
