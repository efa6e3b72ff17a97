/*
 * Turns an invoice document into a printed file. readAction is the entry point from a view: it
 * checks that the document is saved and that the action's preconditions hold, finds office
 * templates and builds a PrintAction callback. After any template choice, that callback runs
 * printInvoiceImpl, which maps the action command to a byte output type and a target file and
 * calls the main print overload. print picks an RTF template path or an office template file and
 * fills it through TemplateReplacer, using a layout-specific writer or the generic writeData. It
 * then writes the result directly or hands it to a background queue.
 */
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
import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.queue.AfterExecutionAction;
import com.cyteto.v20.queue.Execution;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.queue.SimplePresentResultAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import de.norvovex.charts.invoice.InvoiceSeitenbau_TimeSheet;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.views.invoice.PrintInvoice_Address;
import de.norvovex.views.invoice.PrintInvoice_Aerotec;
import de.norvovex.views.invoice.PrintInvoice_Binz;
import de.norvovex.views.invoice.PrintInvoice_HOB;
import de.norvovex.views.invoice.PrintInvoice_JCatalog;
import de.norvovex.views.invoice.PrintInvoice_Lauer;
import de.norvovex.views.invoice.PrintInvoice_Morelogs;
import de.norvovex.views.invoice.PrintInvoice_NetCologne;
import de.norvovex.views.invoice.PrintInvoice_OEW;
import de.norvovex.views.invoice.PrintInvoice_QMC;
import de.norvovex.views.invoice.PrintInvoice_Seitenbau;
import de.norvovex.views.invoice.PrintInvoice_Sicnum;
import de.norvovex.views.invoice.PrintInvoice_Sigma;
import de.norvovex.views.invoice.PrintInvoice_TelcoMedia;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.openoffice.templating.SimpleContextData;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.MathUtils;
import de.norvovex.calendar.Calendar;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.Employee;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.SystemDocument;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.link.Links;
import de.norvovex.project.pricing.ExternalJobPricing;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.openoffice.gui.TemplateDesigning;

/**
 * Prints invoices and related documents such as credits and delivery notes.
 */
public class InvoicePrintOut {
	/**
	 * Holds everything needed to print one document, so printing can wait until a template file
	 * has been chosen. The same instance serves as the callback for the selection dialog and for
	 * the template designer. call forwards the chosen file, which may be null, to printInvoiceImpl
	 * unchanged.
	 */
	static class PrintAction implements TemplateSelectedCallback {

		private View view;
		private Application application;
		private Projectile projectile;
		private PrintingSettings settings;
		private Document document;
		/**
		 * The command string that printInvoiceImpl matches, with equals, startsWith and endsWith,
		 * to an output type. DesignAction also reads it to rebuild the "actionEvent:" string for
		 * the designer.
		 */
		private String actionCommand;
		/**
		 * Stays false unless readAction found more than one template. It reaches print as
		 * openTemplateSelector, where true makes print go back to the template passed in after its
		 * own template branches have run.
		 */
		private boolean useSelectionDialog = false;

		/**
		 * Read by DesignAction.call, which needs the command to start a print from the designer.
		 */
		public String getActionCommand() {
			return actionCommand;
		}
		
		/**
		 * Set by readAction just before it shows the selection dialog, so the later call already
		 * carries the flag.
		 */
		public void useSelectionDialog(boolean useSelectionDialog) {
			this.useSelectionDialog = useSelectionDialog;
		}

		/**
		 * Stores the references as given, with no checks. The document must not be null, because
		 * printInvoiceImpl reads its Invoice value straight away.
		 */
		public PrintAction(View view, Application application, Projectile projectile, 
				PrintingSettings settings, Document document, String actionCommand) {

			this.view = view;
			this.application = application;
			this.projectile = projectile;
			this.settings = settings;
			this.document = document;
			this.actionCommand = actionCommand;
		}

		/**
		 * Runs either directly from readAction or from the selection dialog once the user picks a
		 * file. A null selectedTemplate means no office template was found.
		 */
		@Override
		public void call(final File selectedTemplate) throws LockException {

			// The first six arguments come from the constructor. Only the template and the dialog
			// flag can differ from one call to the next.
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
	 * Each action command maps to one of these byte codes in printInvoiceImpl. print and writeData
	 * compare them with ==, so every value has to stay distinct from the others.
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
	/**
	 * Shared by the Print_NoLogo and PrintInvoiceCancelNoLogo commands. In print it selects the
	 * InvoiceTemplateNoLogo system property as the RTF template.
	 */
	public static final byte PRINT_NOLOGO = 40;
	/**
	 * Sent only by PrintInvoiceCancel, together with cancel = true. In writeData it is one of the
	 * types whose lines are printed one by one.
	 */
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
	/**
	 * The only type whose output goes to the printing settings' invoice folder. printInvoiceImpl
	 * also skips displaying the result for it.
	 */
	public static final byte PRINT_2033_AUTO = 53;

	/**
	 * Plain print commands. Within this class they are read only by isPrintInvoiceAction. The set
	 * is public and mutable, so names added elsewhere are accepted there as well.
	 */
	public static Set<String> standardPrintActions = new HashSet<String>();
	/**
	 * Command variants: cancel, credit, delivery-note, grouped and man-day forms, plus the "Yes"
	 * forms that printInvoiceImpl handles as confirmed repeats. Print1225 is in both sets, which a
	 * HashSet tolerates without effect.
	 */
	public static Set<String> specialPrintActions = new HashSet<String>();

	static {

		// Filled once when the class loads. Nothing here checks that every name has a matching
		// branch in printInvoiceImpl.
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

		// The cancel commands pass cancel = true to print, so amounts can carry a minus sign and
		// the cancel opening and closing texts are used.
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
		// Matched in printInvoiceImpl exactly like Print1166_Combined. Because it is a different
		// string, readAction skips the job-price check for it.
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
		// printInvoiceImpl prints this one without asking again, even when a delivery note date
		// already exists.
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
	 * Handles a print command coming from a view. It returns silently for a null document and
	 * stops with a dialog for unsaved documents or unmet preconditions. A preliminary invoice may
	 * get an auto-numbered description first. Then it either prints at once or lets the user pick
	 * among several office templates.
	 */
	public static void readAction(View view, Document document,
			ActionEvent e) throws LockException {

		// The command is read before the null check, so the event itself must not be null.
		String actionCommand = e.getActionCommand();

		if (document == null) {
			return;
		}

		// Turns a null InvoiceStatus into NO_INVOICE, so the equals checks below never see null.
		String invoiceStatus = getInvoiceStatus(document);
		Application application = document.getApplication();
		Projectile projectile = application
				.getComponentOfType(Projectile.class);

		// the document must be saved before any action is performed with it
		if (document.getState() != 1) {
			view.showDialog(new ViewDialog(
					(byte) 1,
					application
					.getCaption("System",
							"Please save the Document before performing Actions with it"),
					null));
			// Returns before any settings are read, so nothing is auto-numbered, saved or printed
			// for an unsaved document.
			return;
		}

		// A credit for a cancellation is only allowed when the stored status string equals
		// CANCELLED.toString(). With a null status the NO_INVOICE default fails this test.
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

		// Only the exact command Print1166_Combined is checked. The confirmed form
		// Print1166_CombinedYes is not equal to it and goes straight on to printing.
		if (actionCommand.equals("Print1166_Combined")) {
			ComputationCache recalculateCache = projectile
					.getComputationCache();
			// Compares each job-based line amount with a price recomputed from the project's
			// shared computation cache, within the configured tolerance.
			boolean jobPositionAltered = jobPositionAltered(application,
					document, recalculateCache);

			if (jobPositionAltered) {

				String message = application
						.getCaption(
								"Warning",
								"The external amount of one ore several invoice positions based on jobs has been altered, perform action anyway?");

				// Dialog type 4 with yes/no options. Its action string names the same command, so
				// confirming starts the print again through the dialog's own handling rather than
				// through this method.
				view.showDialog(new ViewDialog(
						(byte) 4,
						message,
						"actionEvent:Print1166_Combined",
						ViewDialog.yesNoOptions(),
						ViewDialog.yesNoCaptions(application)));

				// Stops the current call so that nothing prints until the user answers.
				return;
			}
		}

		// Both values are properties of the Description field, not field values. Either can be
		// null when the property is not defined.
		Value generateDescriptionOnBilling = document.getProperty(
				"Description", "GenerateDescriptionOnBilling");

		Value generateDescriptionOnBillingPreliminary = document
				.getProperty("Description",
						"GenerateDescriptionOnBillingPreliminary");

		// Auto-numbering needs four things: the GenerateDescriptionOnBilling property is true, the
		// billing period is PreliminaryInvoice, and the description is null or only whitespace.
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

				// Numbers the description and saves before printing, so the printout shows the new
				// number. Any failure is logged and printing continues with the description as it
				// was.
				document.autoNumber("Description");
				document.save(true);
			} catch (Exception ex) {

				application.log(ex);
			}
		}

		// The same settings object is handed to PrintAction, so template lookup and printing see
		// the same configuration.
		PrintingSettings settings = projectile.getPrintingSettings();
		PrintAction printAction = new PrintAction(view, application, projectile, settings, document, actionCommand);

		// With office printing disabled the template list stays empty, and the document is printed
		// with the RTF template path instead.
		boolean enableOpenOffice = settings.getEnableOpenOffice();

		List<File> templates = Collections.emptyList();

		if (enableOpenOffice) {

			String templateName;

			// Picks the template name by command. PrintCreditCancel starts with PrintCredit and
			// gets the credit template. Print1134SumDeliveryNote starts with Print and ends with
			// DeliveryNote and gets the delivery template. Print843 matches neither and gets the
			// invoice template.
			if (actionCommand.startsWith("PrintCredit")) {

				templateName = settings.getOOCreditTemplate();
			} else if (actionCommand.startsWith("PrintDeliveryNote")) {

				templateName = settings.getOODeliveryTemplate();
			} else if (actionCommand.startsWith("Print") && actionCommand.endsWith("DeliveryNote")) {

				templateName = settings.getOODeliveryTemplate();
			} else {

				templateName = settings.getOOInvoiceTemplate();
			}

			// Searches the configured template directory for files matching the name for this
			// document. The result can hold zero, one or several files.
			templates = PrintOutUtils.findTemplates(
					new File(Fullname.fullname(settings.getOOTemplateDir())), 
					templateName,
					document);
		}

		// With several matches the user chooses. The selection dialog later calls printAction with
		// the chosen file, so nothing is printed during this call.
		if (templates.size() > 1) {

			printAction.useSelectionDialog(true);
			PrintOutUtils.selectOfficeTemplate(view, templates, printAction);
		} else {

			// With no match the template stays null, and print then falls back to the settings'
			// invoice template or to RTF.
			File officeTemplate = null;

			if (templates.size() > 0) {
				officeTemplate = templates.iterator().next();
			}

			printAction.call(officeTemplate);
		}
	}

	/**
	 * Returns the stored status string, or the NO_INVOICE string when the field is null. Callers
	 * compare the result with enum toString values.
	 */
	private static String getInvoiceStatus(Document document) {
		
		String invoiceStatus = InvoiceStatus.NO_INVOICE.toString();

		if (!document.getValue("InvoiceStatus").isNull()) {
			invoiceStatus = document.stringValue("InvoiceStatus");
		}
		return invoiceStatus;
	}

	/**
	 * Convenience overload with grouping "Undefined" and no man days. Cancel is derived from the
	 * invoice status one level down.
	 */
	public static EasyFile print(EasyFile file, Document document, String link, byte outputType, File openOfficeTemplate, boolean useSelectionDialog, Value queueMode) {

		return print(file, document, link, outputType, "Undefined", false, openOfficeTemplate, useSelectionDialog, queueMode);
	}

	/**
	 * Same as the EasyFile overload, but wraps the path string first.
	 */
	public static EasyFile print(String file, Document document, String link, byte outputType, File openOfficeTemplate, boolean useSelectionDialog, Value queueMode) {

		return print(new EasyFile(new File(file)), document, link, outputType, "Undefined", false, openOfficeTemplate, useSelectionDialog, queueMode);
	}

	/**
	 * Marks the print as a cancellation when the stored status is CANCELLED. International
	 * printing is always off on this path.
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


    /**
     * Reloads the invoice, picks the template, fills it and writes the output. It returns the
     * output file, whose extension comes from the office format when office printing is used. Two
     * candidates evolve side by side: invoicetemplate is an RTF path under the working directory,
     * and oofile is an office template. useoo decides which one is used. Later branches overwrite
     * earlier ones, so output-type branches beat closing and customisation choices, and an
     * InvoiceTemplate value on the invoice overrides any RTF choice.
     */
    public static EasyFile print( EasyFile file, Document invoice,
        String link, byte outputType, String groupingMode,
        boolean displayManDays, boolean international, boolean cancel,
        File oofile,
        boolean openTemplateSelector,
        Value queue )
    {
        // Keeps the caller's template, because the branches below may replace oofile and
        // openTemplateSelector has to restore the file the user picked.
        File origTemplate = oofile;

        Application application = invoice.getApplication();
        Projectile projectile = application
            .getComponentOfType( Projectile.class );
        try
        {
            // Prints from the stored state rather than the in-memory copy. A missing document is
            // rethrown unchecked.
            invoice = application.load( new DocumentLink( invoice ) );
        }
        catch ( DataNotFoundException ex )
        {
            throw new RuntimeException( ex );
        }
        InvoiceHeader invUtil = new InvoiceHeader( invoice );
        // project may be null. Every branch that uses it checks for null first.
        Document project = invUtil.getProjectDocument();
        Project projectUtil = new Project( project );
        String invoicetemplate = "";
        PrintingSettings settings = projectile.getPrintingSettings();


        // The decimal format is built once and passed to writeData, so every amount on the page
        // uses the same formatting.
        DecimalFormat f = settings.createDecimalFormat();
        boolean useoo = settings.getEnableOpenOffice();
        // Office printing needs either an explicit template or a non-empty invoice template name
        // in the settings. With neither, the RTF path below is used.
        if ( useoo )
        {
            if ( oofile != null )
            {
                useoo = true;
            }
            else
            {
                String name = settings.getOOInvoiceTemplate();
                if ( !StringUtils.isEmpty( name ) )
                {
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                    useoo = true;
                }
                else
                {
                    useoo = false;
                }
            }
        }

        // Becomes true only for a Closing billing period that has billed predecessors, plus a
        // usable closing template further down.
        boolean closingInvoice = false;
        boolean hasPrevInvoice = false;

        if ( !invoice.getValue( "BillingPeriod" ).isNull()
            && invoice.stringValue( "BillingPeriod" ).equals( "Closing" ) )
        {
            // check, whether preliminary invoices exists for that project
            closingInvoice = true;
            // Looks for billed invoices of the same project other than this one. A single hit is
            // enough to count as having predecessors.
            CollectionDocument prelimInvoices = getPreviousInvoices( invoice );
            if ( prelimInvoices.getDocumentCount() > 0 )
            {
                hasPrevInvoice = true;
            }
        }

        // The default RTF template is the InvoiceTemplate system property, resolved against the
        // working directory.
        invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
            + application.getSystemProperty( "InvoiceTemplate" ).stringValue();

        // Kundenspezifische Dokumentvorlage ?
        // Dateiname InvoiceTemplate _kdid _Endung
        // Kontrolle Dokumentvorlage existiert
        String kdid = application.getClientId();
        // Uses a client-specific variant when one exists: ".rtf" in ".../inv.rtf" with client id 7
        // gives ".../inv_7_.rtf". Only the first occurrence of ".rtf" is used, and the base
        // template is kept when the file is missing.
        int ext = invoicetemplate.indexOf( ".rtf" );
        if ( ext > -1 )
        {
            String beforeEnding = invoicetemplate.substring( 0, ext );
            String ending = invoicetemplate.substring( ext );
            String kdTemplate = beforeEnding + "_" + kdid + "_" + ending;
            File f1 = new File( kdTemplate );
            if ( f1.exists() )
            {
                invoicetemplate = kdTemplate;
            }
        }

        // International Invoice?
        if ( international )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application
                    .getSystemProperty( "InvoiceTemplateInternational" )
                    .stringValue();
        }

        // The 1667 type uses the InvoiceTemplateNew property. Any later rule, such as the
        // customisation block or an invoice-level template, can still override it.
        if ( outputType == PRINT_1667 )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "InvoiceTemplateNew" )
                    .stringValue();
        }
        // Closing Invoice but no preliminary invoices ?
        if ( !hasPrevInvoice )
            closingInvoice = false;
        // For office printing, a missing closing template falls back to the invoice template, and
        // if that is missing too, to RTF. Falling back also clears closingInvoice, so writeData
        // skips the table of earlier invoices.
        if ( closingInvoice )
        {
            if ( useoo )
            {
                String name = settings.getOOInvoiceClosingTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
                if ( !oofile.exists() )
                {
                    closingInvoice = false;
                    name = settings.getOOInvoiceTemplate();
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                    if ( !oofile.exists() )
                    {
                        useoo = false;
                    }
                }
            }

            // The RTF closing template is used only when the property is present and non-null.
            // Otherwise closingInvoice is cleared here as well.
            if ( application.hasSystemProperty( "InvoiceClosingTemplate" ) )
            {
                Value template = application
                    .getSystemProperty( "InvoiceClosingTemplate" );
                if ( template != null && !template.isNull() )
                {
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application.getSystemProperty( "InvoiceClosingTemplate" )
                            .stringValue();
                }
                else
                {
                    closingInvoice = false;
                }
            }
            else
            {
                closingInvoice = false;
            }
        }

        // Projectile Customization
        Document customization = projectile
            .getCustomization( "Projectile" );
        // Customer-specific rules switched on by the PrintICD flag in the customisation document.
        // They can change both the RTF path and, through getTemplate, the office template.
        if ( customization != null && customization.hasValue( "PrintICD" )
            && customization.booleanValue( "PrintICD" ) )
        {
            // Dokumentname ändern, wenn Service Invoice
            if ( !invoice.getValue( "BillingPeriod" ).isNull()
                && invoice.stringValue( "BillingPeriod" ).equals( "Service" ) )
            {
                // Template für Service Invoice
                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application.getSystemProperty( "InvoiceContractTemplate" )
                        .stringValue();
            }
            // Kunde hat Sprachangabe ungleich deutsch ?
            if ( project != null )
            {
                // A customer without a Language field is left out of these rules entirely. A null
                // language counts as German.
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Language" ) )
                {
                    String language = "German";
                    if ( !customer.getValue( "Language" ).isNull() )
                    {
                        language = customer.stringValue( "Language" );
                    }
                    if ( !language.equals( "German" ) )
                    {
                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty( "EnglishInvoiceTemplate" )
                                .stringValue();
                        // Adds a suffix before ".rtf": "_CONS" by default, "_VERT" when
                        // TemplateType starts with "Vertrieb". For example ".../en.rtf" becomes
                        // ".../en_VERT.rtf". Whether that file exists is not checked.
                        String tt = "_CONS";
                        if ( project.hasValue( "TemplateType" )
                            && !project.getValue( "TemplateType" ).isNull() )
                        {
                            String templatetype = project
                                .stringValue( "TemplateType" );
                            if ( templatetype.startsWith( "Vertrieb" ) )
                            {
                                tt = "_VERT";
                            }
                        }
                        ext = invoicetemplate.indexOf( ".rtf" );
                        if ( ext > -1 )
                        {
                            String beforeEnding = invoicetemplate
                                .substring( 0, ext );
                            String ending = invoicetemplate.substring( ext );
                            invoicetemplate = beforeEnding + tt + ending;
                        }
                    }
                    else // deutsch
                    {
                        // The German branch adds the same suffix to whatever template is current
                        // at this point, which may be the service template chosen above.
                        String tt = "_CONS";
                        if ( project.hasValue( "TemplateType" )
                            && !project.getValue( "TemplateType" ).isNull() )
                        {
                            String templatetype = project
                                .stringValue( "TemplateType" );
                            if ( templatetype.startsWith( "Vertrieb" ) )
                            {
                                tt = "_VERT";
                            }
                        }
                        ext = invoicetemplate.indexOf( ".rtf" );
                        if ( ext > -1 )
                        {
                            String beforeEnding = invoicetemplate
                                .substring( 0, ext );
                            String ending = invoicetemplate.substring( ext );
                            invoicetemplate = beforeEnding + tt + ending;
                        }

                    }
                }
            }
            if ( useoo )
            {
                // An empty name from getTemplate keeps the office template chosen earlier.
                String name = getTemplate( invoice, settings );
                if ( !StringUtils.isEmpty( name ) )
                {
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                }
            }
        }

        // The three delivery types use the office delivery template only if that file exists.
        // Otherwise they fall back to the DeliveryNoteTemplate RTF.
        if ( outputType == PRINT_DELIVERY
            || outputType == PRINT_1134_DELIVERY
            || outputType == PRINT_843_DELIVERY )
        {
            if ( useoo )
            {
                String name = settings.getOODeliveryTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
                useoo = oofile.exists();
            }
            if ( !useoo )
            {
                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application.getSystemProperty( "DeliveryNoteTemplate" )
                        .stringValue();
            }
        }
        else if ( outputType == PRINT_NOLOGO )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "InvoiceTemplateNoLogo" )
                    .stringValue();
        }
        else if ( outputType == PRINT_CREDIT )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "CreditTemplate" )
                    .stringValue();
        }
        else if ( outputType == PRINT_27_AUFTRAG )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "CommissionTemplate" )
                    .stringValue();
        }
        else if ( outputType == PRINT_1104_NOLOGO )
        {
            // Unlike most branches, the 1104 variants take the office file name from the settings
            // without checking that it exists.
            if ( useoo )
            {
                String name = settings.getOOInvoiceTemplate_NoLogo();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
            }
            else
            {
                invoicetemplate = Fullname.fullname( "." )
                    + File.separatorChar
                    + application.getSystemProperty( "InvoiceTemplateNoLogo" )
                        .stringValue();
            }
        }
        else if ( outputType == PRINT_1104_EMPLOYEE )
        {
            if ( useoo )
            {
                String name = settings.getOOInvoiceTemplateEmployee();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
            }
            else
            {
                invoicetemplate = Fullname.fullname( "." )
                    + File.separatorChar
                    + application
                        .getSystemProperty( "InvoiceTemplateEmployee" )
                        .stringValue();
            }
        }
        else if ( outputType == PRINT_1104_EMPLOYEE_NOLOGO )
        {
            if ( useoo )
            {
                String name = settings
                    .getOOInvoiceTemplateEmployee_NoLogo();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
            }
            else
            {
                invoicetemplate = Fullname.fullname( "." )
                    + File.separatorChar
                    + application
                        .getSystemProperty(
                            "InvoiceTemplateEmployeeNoLogo" )
                        .stringValue();
            }
        }
        else if ( outputType == PRINT_1104_DELIVERY )
        {
            if ( useoo )
            {
                String name = settings.getOODeliveryTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
            }
            else
            {
                invoicetemplate = Fullname.fullname( "." )
                    + File.separatorChar
                    + application
                        .getSystemProperty( "DeliveryTemplate" )
                        .stringValue();
            }
        }
        else if ( outputType == PRINT_826_ENG )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application
                    .getSystemProperty( "EnglishInvoiceTemplate" )
                    .stringValue();
        }
        else if ( outputType == PRINT_1134_SUM )
        {
            // A closing sum layout needs both flags. The RTF sum template is set in every case, so
            // it is ready when the office file is missing and useoo drops to false.
            if ( closingInvoice && hasPrevInvoice )
            {
                if ( useoo )
                {
                    String name = settings.getOOInvoiceClosingSumTemplate();
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                    if ( !oofile.exists() )
                    {
                        useoo = false;
                    }
                }

                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application
                        .getSystemProperty( "InvoiceClosingSumTemplate" )
                        .stringValue();
            }
            else
            {
                if ( useoo )
                {
                    String name = settings.getOOInvoiceSumTemplate();
                    oofile = new File( Fullname.fullname( settings
                        .getOOTemplateDir()
                        + "/" + name ) );
                    if ( !oofile.exists() )
                    {
                        useoo = false;
                    }
                }
                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application.getSystemProperty( "InvoiceSumTemplate" )
                        .stringValue();
            }

        }
        else if ( outputType == PRINT_1134_DELIVERY_SUM )
        {
            if ( useoo )
            {
                String name = settings.getOODeliveryNoteSumTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
                if ( !oofile.exists() )
                {
                    useoo = false;
                }
            }
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application
                    .getSystemProperty( "DeliveryNoteSumTemplate" )
                    .stringValue();
        }
        // internal customer ?
        else if ( outputType == PRINT_INVOICE
            || outputType == PRINT_1517
            || outputType == PRINT_1516
            || outputType == PRINT_2033_AUTO )
        {
            // Internal customers get their own RTF template. Customers without the Internal field
            // keep the template chosen so far.
            if ( project != null )
            {
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Internal" )
                    && customer.booleanValue( "Internal" ) )
                {
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application
                            .getSystemProperty( "InvoiceTemplate_Internal" )
                            .stringValue();
                }
            }
        }
        else if ( outputType == PRINT_174 )
        {
            // Progress billing
            if ( !invoice.getValue( "BillingPeriod" ).isNull() )
            {
                // For the 174 type only a Closing billing period changes the template. Other
                // periods keep the default.
                String period = invoice.stringValue( "BillingPeriod" );
                if ( period.equals( "Closing" ) )
                {
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application
                            .getSystemProperty( "InvoiceTemplate_Closing" )
                            .stringValue();
                }
            }
        }
        // partial or fixed ?
        else if ( outputType == PRINT_1202
            || outputType == PRINT_1202_EXPENSE_DAYS )
        {
            // Partial and Fixed periods use one template and every other period uses the expense
            // template. A null period keeps the earlier choice.
            if ( !invoice.getValue( "BillingPeriod" ).isNull() )
            {
                String period = invoice.stringValue( "BillingPeriod" );
                if ( period.equals( "Partial" ) || period.equals( "Fixed" ) )
                {
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application
                            .getSystemProperty(
                                "InvoiceTemplate_PartialFixed" )
                            .stringValue();
                }
                else
                {
                    // expenses
                    invoicetemplate = Fullname.fullname( "." )
                        + File.separatorChar
                        + application
                            .getSystemProperty(
                                "InvoiceTemplate_Expense" )
                            .stringValue();
                }
            }
        }
        else if ( outputType == PRINT_1449_CREDIT
            || outputType == PRINT_1449v2_CREDIT
            || outputType == PRINT_1449v3_CREDIT )
        {
            // The default credit template is set first. Spanish and English customers then get
            // language-specific templates. Other languages use the v2 or v3 template only for
            // those types, so the plain 1449 credit keeps the default.
            if ( useoo )
            {
                String name = settings.getOOCreditTemplate();
                oofile = new File( Fullname.fullname( settings
                    .getOOTemplateDir()
                    + "/" + name ) );
                if ( !oofile.exists() )
                {
                    useoo = false;
                }
            }
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "CreditTemplate" )
                    .stringValue();
            if ( project != null )
            {
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Language" )
                    && !customer.getValue( "Language" ).isNull() )
                {
                    String language = customer.stringValue( "Language" );
                    if ( language.equals( "Spanish" ) )
                    {
                        if ( useoo )
                        {
                            String name = settings
                                .getOOCreditTemplateSpain();
                            oofile = new File( Fullname.fullname( settings
                                .getOOTemplateDir()
                                + "/" + name ) );
                            if ( !oofile.exists() )
                            {
                                useoo = false;
                            }
                        }
                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty(
                                    "SpanishCreditTemplate" )
                                .stringValue();
                    }
                    else if ( language.equals( "English" ) )
                    {
                        if ( useoo )
                        {
                            String name = settings.getOOCreditTemplateEng();
                            oofile = new File( Fullname.fullname( settings
                                .getOOTemplateDir()
                                + "/" + name ) );
                            if ( !oofile.exists() )
                            {
                                useoo = false;
                            }
                        }

                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty(
                                    "EnglishCreditTemplate" )
                                .stringValue();
                    }
                    else
                    {
                        if ( outputType == PRINT_1449v2_CREDIT )
                        {
                            if ( useoo )
                            {
                                String name = settings.getOOCreditTemplate2();
                                oofile = new File( Fullname.fullname( settings
                                    .getOOTemplateDir()
                                    + "/" + name ) );
                                if ( !oofile.exists() )
                                {
                                    useoo = false;
                                }
                            }

                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty( "CreditTemplate2" )
                                    .stringValue();
                        }
                        else if ( outputType == PRINT_1449v3_CREDIT )
                        {
                            if ( useoo )
                            {
                                String name = settings.getOOCreditTemplate3();
                                oofile = new File( Fullname.fullname( settings
                                    .getOOTemplateDir()
                                    + "/" + name ) );
                                if ( !oofile.exists() )
                                {
                                    useoo = false;
                                }
                            }

                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty( "CreditTemplate3" )
                                    .stringValue();
                        }
                    }
                }
            }
        }
        else if ( outputType == PRINT_1449
            || outputType == PRINT_1449v2
            || outputType == PRINT_1449v3 )
        {
            // Without a customer language nothing changes here, so the 1449 invoice types keep the
            // template from the earlier rules.
            if ( project != null )
            {
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Language" )
                    && !customer.getValue( "Language" ).isNull() )
                {
                    String language = customer.stringValue( "Language" );
                    if ( language.equals( "Spanish" ) )
                    {
                        if ( useoo )
                        {
                            String name = settings
                                .getOOInvoiceTemplateSpain();
                            oofile = new File( Fullname.fullname( settings
                                .getOOTemplateDir()
                                + "/" + name ) );
                            if ( !oofile.exists() )
                            {
                                useoo = false;
                            }
                        }
                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty(
                                    "SpanishInvoiceTemplate" )
                                .stringValue();
                    }
                    else if ( language.equals( "English" ) )
                    {
                        if ( useoo )
                        {
                            String name = settings.getOOInvoiceTemplateEng();
                            oofile = new File( Fullname.fullname( settings
                                .getOOTemplateDir()
                                + "/" + name ) );
                            if ( !oofile.exists() )
                            {
                                useoo = false;
                            }
                        }
                        invoicetemplate = Fullname.fullname( "." )
                            + File.separatorChar
                            + application
                                .getSystemProperty(
                                    "EnglishInvoiceTemplate" )
                                .stringValue();
                    }
                    else
                    {
                        if ( outputType == PRINT_1449v2 )
                        {
                            if ( useoo )
                            {
                                String name = settings.getOOInvoiceTemplate2();
                                oofile = new File( Fullname.fullname( settings
                                    .getOOTemplateDir()
                                    + "/" + name ) );
                                if ( !oofile.exists() )
                                {
                                    useoo = false;
                                }
                            }
                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty(
                                        "InvoiceTemplate2" )
                                    .stringValue();
                        }
                        else if ( outputType == PRINT_1449v3 )
                        {
                            if ( useoo )
                            {
                                String name = settings.getOOInvoiceTemplate3();
                                oofile = new File( Fullname.fullname( settings
                                    .getOOTemplateDir()
                                    + "/" + name ) );
                                if ( !oofile.exists() )
                                {
                                    useoo = false;
                                }
                            }
                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty(
                                        "InvoiceTemplate3" )
                                    .stringValue();
                        }
                    }
                }
            }
        }
        else if ( outputType == PRINT_938_TIMESHEET )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + application.getSystemProperty( "TimeSheetTemplate" )
                    .stringValue();
        }
        else if ( outputType == PRINT_1225
            || outputType == PRINT_1702
            || outputType == PRINT_1702_CREDIT
            || outputType == PRINT_1359
            || outputType == PRINT_1359_GROUPED
            || outputType == PRINT_1359_CREDIT
            || outputType == PRINT_1601_CREDIT
            || outputType == PRINT_1601 )
        {

            // The three credit types start from CreditTemplate. A non-German customer then gets
            // the English credit template for credits and the English invoice template for the
            // other types.
            if ( outputType == PRINT_1359_CREDIT
                || outputType == PRINT_1601_CREDIT
                || outputType == PRINT_1702_CREDIT )
            {
                invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                    + application.getSystemProperty( "CreditTemplate" )
                        .stringValue();
            }
            // Kunde hat Sprachangabe ungleich deutsch ?
            if ( project != null )
            {
                Document customer = projectUtil.getCustomer();
                if ( customer != null && customer.hasValue( "Language" )
                    && !customer.getValue( "Language" ).isNull() )
                {
                    String language = customer.stringValue( "Language" );
                    if ( !language.equals( "German" ) )
                    {
                        if ( outputType == PRINT_1359_CREDIT
                            || outputType == PRINT_1601_CREDIT
                            || outputType == PRINT_1702_CREDIT )
                        {
                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty(
                                        "CreditTemplateEngl" )
                                    .stringValue();
                        }
                        else
                        {
                            invoicetemplate = Fullname.fullname( "." )
                                + File.separatorChar
                                + application
                                    .getSystemProperty(
                                        "EnglishInvoiceTemplate" )
                                    .stringValue();
                        }
                    }
                }
            }
        }
        // A template named on the invoice itself, looked up under config/templates, wins over
        // every RTF rule above. It does not affect the office template.
        if ( invoice.hasValue( "InvoiceTemplate" )
            && !invoice.getValue( "InvoiceTemplate" ).isNull() )
        {
            invoicetemplate = Fullname.fullname( "." ) + File.separatorChar
                + "config" + File.separatorChar + "templates"
                + File.separatorChar
                + invoice.stringValue( "InvoiceTemplate" );
        }

        // Template Writer write with invoice document

        // Write Address in Template
        Map addressFieldMap = PrintInvoice_Address
            .writeAddress( invoice, projectUtil, application, outputType,
                useoo );

        // write info line in Template
        Map infosMap = PrintInvoice_Address
            .writeInfoLine( invoice );

        TemplateReplacer template = null;
        // The office replacer is built from the invoice, the RTF replacer from the template path.
        // Everything afterwards writes to it through the same replace calls.
        if ( useoo )
        {
            template = new TemplateReplacer( invoice );
        }
        else
        {
            template = new TemplateReplacer( invoicetemplate );
        }
        Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
        while ( addressFieldIterator.hasNext() )
        {
            String addressFieldKey = (String) addressFieldIterator.next();
            String addressField = (String) addressFieldMap.get( addressFieldKey );
            template.replace( addressFieldKey, addressField );
        }

        Iterator infoFieldIterator = infosMap.keySet().iterator();
        while ( infoFieldIterator.hasNext() )
        {
            String infoFieldKey = (String) infoFieldIterator.next();
            String infoField = (String) infosMap.get( infoFieldKey );
            template.replace( infoFieldKey, infoField );
        }

        // Layout-specific writers fill the template for their own types. Any type not listed here
        // goes to the generic writeData.
        if ( outputType == PRINT_449 )
        {
            PrintInvoice_Morelogs.writeData( template, invoice );
        }
        else if ( outputType == PRINT_429 )
        {
            PrintInvoice_QMC.writeData( template, invoice );
        }
        else if ( outputType == PRINT_174 )
        {
            PrintInvoice_HOB.writeData( template, invoice );
        }
        else if ( outputType == PRINT_1104
            || outputType == PRINT_1104_NOLOGO
            || outputType == PRINT_1104_EMPLOYEE
            || outputType == PRINT_1104_EMPLOYEE_NOLOGO
            || outputType == PRINT_1104_DELIVERY )
        {
            // General Write
            PrintInvoice_Binz.writeData( template, invoice, outputType );
            // The generic writer runs after the 1104 writer on the same template, so both writers'
            // placeholders get filled.
            writeData( template, invoice,
                outputType,
                closingInvoice, groupingMode, displayManDays, cancel, useoo, f );
        }
        else if ( outputType == PRINT_843 )
        {
            // The boolean flag is the only difference between the 843 invoice and the 843 delivery
            // note.
            PrintInvoice_Lauer
                .writeData( template, invoice, true, projectile.getComputationCache() );
        }
        else if ( outputType == PRINT_843_DELIVERY )
        {
            PrintInvoice_Lauer
                .writeData( template, invoice, false, projectile.getComputationCache() );
        }
        else if ( outputType == PRINT_957 )
        {
            PrintInvoice_OEW.writeData( template, invoice );
        }
        else if ( outputType == PRINT_1134 )
        {
            // Two flags set apart the four 1134 outputs. The first is false for the sum layouts,
            // the second is true for delivery notes.
            PrintInvoice_Sigma.writeData( template, invoice, true, false,
                projectile.getComputationCache(), closingInvoice );
        }
        else if ( outputType == PRINT_1134_DELIVERY )
        {
            PrintInvoice_Sigma.writeData( template, invoice, true, true,
                projectile.getComputationCache(), closingInvoice );
        }
        else if ( outputType == PRINT_1134_SUM )
        {
            PrintInvoice_Sigma.writeData( template, invoice, false, false,
                projectile.getComputationCache(), closingInvoice );
        }
        else if ( outputType == PRINT_1134_DELIVERY_SUM )
        {
            PrintInvoice_Sigma.writeData( template, invoice, false, true,
                projectile.getComputationCache(), closingInvoice );
        }
        else if ( outputType == PRINT_1192 )
        {
            PrintInvoice_NetCologne.writeData( template, invoice );
        }
        else if ( outputType == PRINT_1202 )
        {
            // The flag is true only for the expense-days variant.
            PrintInvoice_TelcoMedia.writeData( template, invoice, false );
        }
        else if ( outputType == PRINT_1202_EXPENSE_DAYS )
        {
            PrintInvoice_TelcoMedia.writeData( template, invoice, true );
        }
        else if ( outputType == PRINT_1166_COMBINED )
        {
            PrintInvoice_Sicnum.writeData( template, invoice );
        }
        else if ( outputType == PRINT_938 )
        {
            PrintInvoice_Seitenbau.writeData( template, invoice );
        }
        else if ( outputType == PRINT_938_TIMESHEET )
        {
            InvoiceSeitenbau_TimeSheet.writeData( template, invoice );
        }
        else if ( outputType == PRINT_1225 )
        {
            PrintInvoice_Aerotec.writeData( template, invoice );
        }
        else if ( outputType == PRINT_1359_GROUPED )
        {
            PrintInvoice_JCatalog.writeData( template, invoice, displayManDays );
        }
        else
        {
            writeData( template, invoice,
                outputType,
                closingInvoice, groupingMode, displayManDays, cancel, useoo, f );
        }

        // By default the output goes to the projectile invoice path.
        String path = projectile.getInvoicePath();

        // Type 53 is written to the invoice folder from the printing settings (in the application
        // path) instead of the project's invoice path.
        if ( outputType == PRINT_2033_AUTO )
        {
            path = application.fullname( settings.getInvoiceFolder() );
        }

        // The output takes the caller's file name without its extension, so any placeholder
        // extension on the incoming file is discarded. The extension starts as "rtf" and is
        // replaced for office output.
        EasyFile invoiceFile = new EasyFile(
            new File( path ), file.getNameNoExt(), "rtf" );

        // Runs after all writers, with a null third argument, on the fully filled template.
        PrintOutUtils.replaceFromScript( invoice,
            template, null );

        if ( useoo )
        {
            OOFilters.Format format;

            // An invoice-specific output format wins over the general one, and the invoice's own
            // OutputFormatOO value wins over both.
            if ( settings.getOutputFormatInvoice() != null )
            {
                format = settings.getOutputFormatInvoice();
            }
            else
            {
                format = settings.getOutputFormat();
            }

            // Default format for documents ?
            if ( invoice.hasValue( "OutputFormatOO" ) )
            {
                if ( J.notNull( invoice.getValue( "OutputFormatOO" ) ) )
                {
                    format = OOFilters.getFormatByString( invoice
                        .stringValue( "OutputFormatOO" ) );
                }
            }

            // The output file's extension follows the chosen format.
            invoiceFile.setExtension( OOFilters.getExtension( format ) );

            if ( openTemplateSelector )
            {
                // When the user picked a template, that file is used even if a branch above chose
                // another one.
                oofile = origTemplate;
            }

            // Queue Mode
            boolean asynchronous =
                Value.toBoolean( System.getProperty( "bsm.openoffice.queue", "false" ) );

            if ( asynchronous )
            {
                // Captures the current language before DefaultLanguage is applied, and passes it
                // to the task.
                String lang = application.getLanguage();

                String deflang = (String) application.getData( "DefaultLanguage" );
                if ( deflang != null )
                {
                    application.setLanguage( deflang );
                }

                // Tells the caller that the print was queued. printInvoiceImpl then skips
                // displaying the file and updating the status.
                queue.setValue( true );

                // Runs once the queued task has finished. It links the output to the invoice and,
                // for a first 1104 delivery note, sets the status and date, as the synchronous
                // path in printInvoiceImpl does.
                class AfterPrintAction implements AfterExecutionAction
                {

                    private PrintingSettings settings;
                    private EasyFile file;
                    private Document document;
                    private byte outputType;


                    public AfterPrintAction(
                        PrintingSettings settings, EasyFile file, Document doc, byte type )
                    {
                        this.settings = settings;
                        this.file = file;
                        this.document = doc;
                        this.outputType = type;
                    }


                    /**
                     * The order matters: the result is linked before the document is changed and
                     * saved.
                     */
                    public void perform( Application application )
                    {
                        PrintOutUtils
                            .linkResult( application, this.settings, this.file, this.document );

                        // check condition, if delivery note printout has to
                        // change status and set date delivery
                        if ( this.outputType == PRINT_1104_DELIVERY
                            && this.document.hasValue( "DeliveryNoteDate" ) && this.document
                                .getValue( "DeliveryNoteDate" ).isNull() )
                        {

                            // get current invoice status
                            String invoiceStatus = InvoicePrintOut
                                .getInvoiceStatus( this.document );

                            if ( invoiceStatus.equals( InvoiceStatus.NO_INVOICE.toString() ) )
                            {

                                try
                                {
                                    // set value to invoice status
                                    this.document.setValue( "InvoiceStatus", new Value(

                                        InvoiceStatus.DELIVERY_NOTE.toString() ) );

                                    // set value to delivery note date
                                    this.document.setValue( "DeliveryNoteDate",
                                        new Value( new DateTime() ) );

                                    // save invoice document
                                    this.document.save( true );
                                }
                                catch ( ApplicationException ex )
                                {
                                    // do nothing
                                }
                                catch ( DatastoreException ex )
                                {
                                    // log exception
                                    application.log( ex );
                                }
                            }
                        }
                    }


                    /**
                     * Detaches the document from its datastore. link later reattaches it to the
                     * datastore found by the document's stored datastore name.
                     */
                    public void unlink()
                    {
                        this.document.unlink();
                    }


                    public void link( Application application )
                    {
                        this.document.link( application.getDatastore( this.document
                            .getDatastoreName() ) );
                    }

                }

                AfterExecutionAction after =
                    new AfterPrintAction( settings, invoiceFile, invoice, outputType );

                // Shows the finished file to the user, using the Document/Offer caption as its
                // title.
                class PresentPrintResult extends SimplePresentResultAction
                {

                    private static final long serialVersionUID = 1L;

                    private EasyFile file;


                    public PresentPrintResult( EasyFile file )
                    {
                        super( Loc.untranslated( "Print Invoice" ) );
                        this.file = file;
                    }


                    public void perform( Application application )
                    {
                        PrintOutUtils.displayResult( application, file,
                            application.getCaption( "Document", "Offer" ) );
                    }
                }

                PresentResultAction result = new PresentPrintResult( invoiceFile );

                // Bundles client, user, the two follow-up actions, template, office file, output
                // file, format and captured language into one task. The last argument is passed as
                // true.
                PrintTask task =
                    new PrintTask( application.getClientId(), application.getUserId(),
                        after, result,
                        template, oofile, invoiceFile, format, lang, true );

                try
                {
                    // The cast requires a web-based application. A different type, like any
                    // failure while queueing, ends up in application.show.
                    QueueUtils.performTask( (WebBasedApplication) application, task, 
                        new Execution() );
                }
                catch ( Exception ex )
                {
                    application.show( ex );
                }
            }
            else
            {
                // The synchronous path fills the office template through a pooled connection and
                // writes invoiceFile before returning.
                OOConnectionPool pool = application
                    .getComponentOfType( OOConnectionPool.class );
                TemplateProcessor ooTemplate = new TemplateProcessor();
                ooTemplate.replace( application, pool, template, oofile, invoiceFile, format );

                template.finalize();
            }
        }
        else
        {

            // RTF or HTML output is written directly, with the link passed along.
            template.print( invoiceFile, link );

            template.finalize();
        }
        // The file is returned even when queued, so the caller gets the name before the file
        // itself exists.
        return invoiceFile;
    }


/**
 * Fills the invoice printing template with the invoice positions and the
 * header data of an invoice (project number, invoice number, net amount,
 * gross amount etc.).
 */

    
    
        /**
         * Fills the template with the positions and all other data of the invoice.
         */
	public static void writeData (
		TemplateReplacer template, 
		Document document, 
		byte outputType, 
		boolean isClosingInvoice,
		String groupingMode,
		boolean displayManDays,
		boolean cancel,
		boolean useOpenOffice,
                DecimalFormat currencyFormat ) {
            
                // Fills the totals, header fields and, for the position-style output types, one
                // table row per invoice line. Amounts are multiplied by printCurrencyRate and
                // formatted with the project or default currency precision. Secondary-currency
                // values are converted with the money exchange at the invoice date. Values missing
                // from the document leave their placeholders empty or at defaults, and load
                // failures are logged or skipped, never thrown.
                Application application = document.getApplication();

                InvoiceHeader invUtil = new InvoiceHeader(document);
                CollectionDocument lines = invUtil.getLines();
                
                CollectionDocument printLines = new CollectionDocument(application);
                
                // Rounding lines marked SkipPrinting are left out of the rows. The last such line
                // is kept, and its amount is later subtracted from the net amount. A 0.03 rounding
                // line on a net of 1000.03 prints 1000.00.
                Document compensationLine = null;
                for (Document line : lines) {
                    boolean add = true;
                    if (line.hasValue("RoundingPosition") && line.booleanValue("RoundingPosition")) {
                        Value skip = line.getProperty("RoundingPosition", "SkipPrinting");
                        if (skip != null && !skip.isNull() && skip.booleanValue()) {
                            add = false;
                            compensationLine = line;
                        }
                    }
                    if (add) {
                        printLines.addDocument(line);
                    }
                }
            
                // The digit width passed to writeDigits for position numbers.
                int precision = 2;
                
                Projectile projectile = 
                    application.getComponentOfType(Projectile.class);
                
                Document invoiceProject = null;
                Currency projectCurrency = null;
                boolean setProjectCurrency = false;
                
                // Find out whether this invoice is international
                // (customer language other than German).
                boolean international = false;
                
                Double printCurrencyRate = null;
                
                // Reads the project with access control off, to get its currency, its exchange
                // rate and the customer's language. Load failures are logged, and the defaults are
                // kept.
                if (document.hasValue("Project") && !document.getValue("Project").isNull()) {
                    try {
                        DocumentLink projectLink = document.documentLinkValue ("Project");
                        projectLink.setAccessControl(false);
                        invoiceProject = application.getDocument (projectLink);
                    
                        if (invoiceProject != null) {
                            if (invoiceProject.hasValue("Currency")
                                    && !invoiceProject.getValue("Currency").isNull()) {
                                DocumentLink currencyLink = invoiceProject.documentLinkValue("Currency");
                                currencyLink.setAccessControl(false);
                                projectCurrency = projectile.getCurrencyByLink(currencyLink);
                            }

                            // The project's Rate is used first. A non-null Rate on the invoice
                            // replaces it below.
                            if (!invoiceProject.getValue("Rate").isNull()) {
                                printCurrencyRate = new Double(invoiceProject.doubleValue("Rate"));
                            }
                            
                            if (invoiceProject.hasValue("Customer") 
                                    && !invoiceProject.getValue("Customer").isNull()) {
                                DocumentLink customerLink = invoiceProject.documentLinkValue("Customer");
                                customerLink.setAccessControl(false);
                                Document customer = application.getDocument(customerLink);
                                if (customer.hasValue("Language") && !customer.getValue("Language").isNull()) {
                                    String language = customer.stringValue("Language");
                                    if (!language.equals("German")) {
                                        international = true;
                                    }
                                }                            
                            }
                        }
                    } catch (AccessException ex) {
                        application.log(ex);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }
                }

                if (document.hasValue("Rate") && !document.getValue("Rate").isNull()) {
                    printCurrencyRate = new Double(document.doubleValue("Rate"));
                }
                
                Currency defaultCurrency = projectile.getDefaultCurrency();
                boolean multiCurrency2 = application.hasModule("MultiCurrency2");
                // With the MultiCurrency2 module, the project's ProjectCurrency replaces the
                // system default as the currency to compare against.
                if (multiCurrency2 && invoiceProject != null && invoiceProject.hasValue("ProjectCurrency")) {
                	DocumentLink currencyLink = invoiceProject.documentLinkValue("ProjectCurrency");
                    currencyLink.setAccessControl(false);
                    defaultCurrency = projectile.getCurrencyByLink(currencyLink);
                }
                // Amounts are printed in the project currency only when it differs from the
                // default.
                if (projectCurrency != null && !projectCurrency.equals(defaultCurrency)) setProjectCurrency = true;
                
                PrintingSettings settings = projectile.getPrintingSettings();
                int printPrecisionTime = settings.getPrintingPrecisionTime();
                
                int printPrecisionMoney = 2;
                String printConstant = "";
                String symbol1 = "";
                if (!setProjectCurrency) {
                    // Precision and print constant come from the system default currency. With
                    // MultiCurrency2, only the printed symbol switches to the project currency.
                    printPrecisionMoney = projectile.getDefaultCurrency().getPrecision();
                    printConstant = projectile.getDefaultCurrency().getPrintConstant();
                    symbol1 = printConstant;
                    if (multiCurrency2 && projectCurrency != null) symbol1 = projectCurrency.getPrintConstant();
                } else {
                    printPrecisionMoney = projectCurrency.getPrecision();
                    printConstant = projectCurrency.getPrintConstant();
                    symbol1 = printConstant;
                }
                
                boolean enableOpenOffice = settings.getEnableOpenOffice();
                Document config = projectile.getCustomization("Projectile");
                if (config != null && config.hasValue("PrintEuroSymbol") 
                        && config.booleanValue("PrintEuroSymbol") && !enableOpenOffice
                        && printConstant.equals("EUR")) {
                    symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
                }
                
                int printPrecision2 = 2;
                String printConstant2 = "";
                String symbol2 = "";
                MoneyExchange moneyExchange = projectile.getMoneyExchange();
                // The second currency is the secondary currency normally, and the default currency
                // when printing in the project currency. In that case a missing rate is derived
                // from converting 1.0 of the default into the project currency today.
                if (!setProjectCurrency) {
                    printPrecision2 = projectile.getSecondaryCurrency().getPrecision();
                    printConstant2 = projectile.getSecondaryCurrency().getPrintConstant();
                    symbol2 = printConstant2;
                } else {
                    printPrecision2 = projectile.getDefaultCurrency().getPrecision();
                    printConstant2 = projectile.getDefaultCurrency().getPrintConstant();
                    symbol2 = printConstant2;
                    if (printCurrencyRate == null) {
                        try {
                            printCurrencyRate = 
                                new Double(moneyExchange.convert (1.0, printConstant2, printConstant, new DateTime()));
                        } catch (NoExchangeRateException ex) {
                        }
                    }
                }

                // A rate of 1.0 leaves every amount unchanged when no rate is known.
                if (printCurrencyRate == null) printCurrencyRate = new Double(1.0);
                
                // Store the print parameters in the application data.
                application.putData("printCurrencyRate", printCurrencyRate);
                // These values are stored in the application data under fixed keys and stay there
                // after this call.
                application.putData("printPrecisionMoney", printPrecisionMoney);
                application.putData("currencyFormat", currencyFormat);
                
                if (config != null && config.hasValue("PrintEuroSymbol") 
                        && config.booleanValue("PrintEuroSymbol")
                        && printConstant2.equals("EUR")) {
                    symbol2 = PrintOutUtils.EURO_SYMBOL_RTF;
                }
                
                DateTime date = new DateTime();
                // The invoice date drives the currency conversions and the payment due date.
                // Without it, now is used.
                if (!document.getValue("InvoiceDate").isNull()) {
                    date = document.dateValue("InvoiceDate");
                }

                double rate = 0;
                double sum = document.doubleValue("InvoiceAmount");
                double total = document.doubleValue("InvoiceTotal");

                template.replace ("Waehrung", symbol1);
                if (groupingMode.equals("Undefined") || groupingMode.equals("No grouping")) {
                    template.replace ("WHR", symbol1);
                    template.replace ("WHRPreis", symbol1);
                }

                // Line breaks in descriptions are converted to the RTF line control, HTML breaks
                // or plain newlines, depending on the output.
                String newLine = "";
                SystemDocument system = projectile.getSystemDocument();
                if (system.getDisplayOption().equals("RTF")) {
                    newLine = "\\line ";
                } else {
                    newLine = "<br>";
                }
                if (useOpenOffice) {
                    newLine = "\n";
                }

                // Working hours per day come from the branch calendar. 8 is used when there is no
                // calendar or the value is zero or below, so the divisions by this value never
                // divide by zero.
                double workingHoursDay = 8.0;
                ConfigDocument configDoc = projectile.getConfig();
                String branch = configDoc.getFiliale();
                Calendar calendar = projectile.getCalendar(branch);
                if (calendar != null) {
                    workingHoursDay = calendar.getWorkingHoursDay();
                }
                if (workingHoursDay <= 0.0) {
                    workingHoursDay = 8.0;
                }

                Document taxDocument = null;
                if (!document.getValue("ValueAddedTax").isNull()) {
                    DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
                    taxLink.setAccessControl(false);
                    try {
                        taxDocument = application.getDocument(taxLink);
                    } catch (AccessException ex) {
                        application.log(ex);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                }
                double taxAmount = 0.0;
                if (taxDocument != null) {
                    // TaxAmount is used as a percentage. With 19, a net position of 100 gives a
                    // gross of 100 × 119 / 100 = 119.
                    taxAmount = taxDocument.doubleValue("TaxAmount");
                }
                template.replace ("MwSt", new Value (taxAmount).stringValue());

                // Tax is the difference of the rounded totals, so it always matches the printed
                // net and gross. For example 1190.004 and 1000.004 round to 1190.00 and 1000.00,
                // giving 190.00.
                double tax = Value.round(total, printPrecisionMoney) - Value.round(sum, printPrecisionMoney);

                // These output types print their positions one by one; all others
                // use a special layout.
                if (outputType != PRINT_INVOICE && outputType != PRINT_CANCEL && outputType != PRINT_NOLOGO && outputType != PRINT_766 && outputType != PRINT_DELIVERY
                        && outputType != PRINT_826_ENG && outputType != PRINT_1359 && outputType != PRINT_1359_CREDIT && outputType != PRINT_1601
                        && outputType != PRINT_1601_CREDIT && outputType != PRINT_CREDIT && outputType != PRINT_1449 && outputType != PRINT_1449v2
                        && outputType != PRINT_1449v3 && outputType != PRINT_1625 && outputType != PRINT_1451 && outputType != PRINT_1453
                        && outputType != PRINT_1104 && outputType != PRINT_1104_NOLOGO && outputType != PRINT_1104_EMPLOYEE && outputType != PRINT_1104_EMPLOYEE_NOLOGO
                        && outputType != PRINT_1104_DELIVERY && outputType != PRINT_1702 && outputType != PRINT_1702_CREDIT && outputType != PRINT_1667
                        && outputType != PRINT_1517 && outputType != PRINT_1516 && outputType != PRINT_2033_AUTO) {

                    // Outside the listed position types, only 595 and the two 27 types produce
                    // rows here. Any other type writes only the header fields below.
                    if (outputType == PRINT_595) {
                    
                            // Grouped by projects: one position per project.
                        
                        TreeMap[] result = InvoiceHeader.groupPositionByProjects (document, application);
                        // Both maps are keyed by project link. The names map drives the row order,
                        // and a link without a price prints 0.
                        TreeMap projectNames = result[0];
                        TreeMap projectPrices = result[1];
                        
                        int line = 0;
                        Iterator iterator = projectNames.keySet().iterator();
                        while (iterator.hasNext()) {
                            String projectLink = (String) iterator.next();
                            String projectName = "";
                            String projectPrice = "";
                            projectName = (String) projectNames.get(projectLink);
                            double price = 0;
                            Value value = (Value) projectPrices.get(projectLink);
                            if (value != null) price = value.doubleValue();
                            // Project totals always print with 2 decimals, whatever the currency
                            // precision.
                            projectPrice = StringUtils.printPrecision(price, 2, currencyFormat);
                            
                            template.replacePosition (
                                "Positionen", 
                                "Position", 
                                StringUtils.writeDigits (line + 1, precision));
                            
                            template.replacePosition ("Positionen", "Bezeichnung", projectName);
                            template.replacePosition ("Positionen", "Gesamt-Betrag", projectPrice);
                             
                            line++;
                        }
                    } else if (outputType == PRINT_27 || outputType == PRINT_27_AUFTRAG) {
                        
                            // Grouped into 2 different areas:
                            // First, sum of billed jobs is displayed.
                            // Next, miscellaneous costs are listed.
                        
                        TreeMap<String, Value> jobs = new TreeMap<String, Value>();
                        // Keyed by project description, so job groups print in TreeMap key order
                        // and jobs sharing a description merge into one row.
                        TreeMap<String, String> jobTexts = new TreeMap<String, String>();
                        
                        Vector<Document> misc = new Vector<Document>();
                        
                            // First pass: sum the job amounts per project description,
                            // collect all other lines as miscellaneous costs.
                            
                        double sumJobs = 0;
                        double sumMisc = 0;
                        
                        // Lines whose source is a Job are grouped by project description. That is
                        // the job's own description when the project link is null or cannot be
                        // loaded. All other lines, and lines without a source, go to misc.
                        for (int i = 0; i < printLines.getDocumentCount(); i++) {
                            Document line = printLines.getDocument(i);
                            
                            String additionalTextProject = "";
                            
                            Document textDocument = line;
                            
                            Document sourceDoc = null;
                            try {
                                DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
                                if (sourceLink != null) {
                                    sourceLink.setAccessControl(false);
                                    sourceDoc = application.getDocument(sourceLink);
                                }
                            } catch (DataNotFoundException ex) {
                            } catch (AccessException ex) {
                                application.log(ex);
                            }
                            
                            if (sourceDoc != null) {                        
                                if (sourceDoc.getType().equals("Job")) {
                                    String projectDescription = "";
                                    if (!sourceDoc.getValue("Project").isNull()) {
                                        Document projectDoc = null;
                                        try {
                                            DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
                                            projectLink.setAccessControl(false);
                                            projectDoc = application.getDocument(projectLink);
                                        } catch (DataNotFoundException ex) {
                                            application.log(ex);
                                        } catch (AccessException ex) {
                                            application.log(ex);
                                        }
                                        
                                        if (projectDoc != null) {
                                        	projectDescription = projectDoc.stringValue("Description");
                                            textDocument = projectDoc;
                                        }
                                        else {
                                            projectDescription = sourceDoc.stringValue("Description");
                                            textDocument = sourceDoc;
                                        }
                                    }
                                    else {
                                        projectDescription = sourceDoc.stringValue("Description");
                                        textDocument = sourceDoc;
                                    }
                                    
                                    Document detail = textDocument.getAdditionalInformation(false);
                                    if (detail != null) {
                                        // Collects Text01 to Text09 and then Text10 from the
                                        // additional information. Each non-null text is followed
                                        // by an RTF paragraph mark.
                                        for (int addIndex = 1; addIndex < 10; addIndex++) {
                                            if (detail.hasValue("Text0"+new Value(addIndex).stringValue())) {
                                                if (!detail.getValue("Text0"+new Value(addIndex).stringValue()).isNull()) {
                                                    additionalTextProject += detail.getValue("Text0"+new Value(addIndex).stringValue()).stringValue() + " \\par ";
                                                }
                                            }
                                        }
                                        if (detail.hasValue("Text10")) {
                                            if (!detail.getValue("Text10").isNull()) {
                                                additionalTextProject += detail.getValue("Text10").stringValue() + " \\par ";
                                            }
                                        }
                                    }
                                    
                                    // The first line of a group sets the amount and the text.
                                    // Later lines only add their amount: jobs of 500 and 300 under
                                    // one description print one row of 800.
                                    if (!jobs.containsKey(projectDescription)) {
                                        jobs.put(projectDescription, new Value(line.getValue("AmountExternal")));
                                        jobTexts.put(projectDescription, additionalTextProject);
                                    }
                                    else {
                                        double projectSum = jobs.get(projectDescription).doubleValue();
                                        projectSum += line.doubleValue("AmountExternal");
                                        jobs.put(projectDescription, new Value(projectSum));
                                    }
                                }
                                else {
                                    misc.add(line);
                                }
                            }
                            else {
                                misc.add(line);
                            }
                        }
                        
                            // Second pass: write jobs.
                        
                        int loop = 0;

                        // A header row with an empty number and price, shown only when there is at
                        // least one job group.
                        if (jobs.size() > 0) {
                        	template.replacePosition ("Positionen", "Nummer", " ");
                        	template.replacePosition ("Positionen", "Text", "\\b HONORAR");
                        	template.replacePosition ("Positionen", "Preis", " ");
                        }
                        
                        Iterator iterator = jobs.keySet().iterator();
                        while (iterator.hasNext()) {
                            String projectName = (String) iterator.next();
                            Value priceValue = jobs.get(projectName);
                            String addText = jobTexts.get(projectName);
                            
                            String text = projectName;
                            
                            if (addText != null)
                                text += " " + addText;
                            
                            text = StringUtils.change ("\n", newLine, text);
                            
                            double price = priceValue.doubleValue();
                            sumJobs += price;
                            
                            // Letters continue across both sections because loop is shared. Two
                            // job groups get A. and B., and the first miscellaneous line gets C.
                            template.replacePosition (
                                "Positionen", 
                                "Nummer", 
                                letterForNumber (loop)+".");

                            template.replacePosition (
                                "Positionen", 
                                "Text", 
                                text);
                            template.replacePosition (
                                "Positionen", 
                                "Preis", 
                                StringUtils.printPrecision(price, 2, currencyFormat) + " " + symbol1);
                            
                            loop++;
                        }
                        
                        if (jobs.size() > 0) {
                            template.replacePosition ("Positionen", "Nummer", " ");
                            // The job subtotal adds the group amounts unconverted, with 2 decimals
                            // and the primary symbol.
                            template.replacePosition ("Positionen", "Text", "Honorar gesamt " );
                            template.replacePosition (
                                	"Positionen", 
                                    "Preis", 
                                    StringUtils.printPrecision(sumJobs, 2, currencyFormat) + " " + symbol1);
                        }
                        
                        if (misc.size() > 0 && jobs.size() > 0) {
                        }
                        
                        if (misc.size() > 0) {
                        	template.replacePosition ("Positionen", "Nummer", " ");
                        	template.replacePosition ("Positionen", "Text", "\\b PRODUKTIONSKOSTEN");
                        	template.replacePosition ("Positionen", "Preis", " ");
                        }
                        
                            // Third pass: print miscellaneous costs.
                        
                        for (int m = 0; m < misc.size(); m++) {
                            // Each miscellaneous line prints on its own with its own description
                            // and AmountExternal. None of them are merged.
                            Document line = misc.elementAt(m);
                            
                            String text = line.stringValue("Description");
                            // split and replace newlines from description filed for RTF
                            text = StringUtils.change ("\n", newLine, text);	
                            
                            double price = line.doubleValue("AmountExternal");
                            sumMisc += price;
                            
                            template.replacePosition (
                                "Positionen", 
                                "Nummer", 
                                letterForNumber (loop)+".");

                            template.replacePosition (
                                "Positionen", 
                                "Text", 
                                text);
                            template.replacePosition (
                                "Positionen", 
                                "Preis", 
                                StringUtils.printPrecision(price, 2, currencyFormat) + " " + symbol1);
                            
                            loop++;
                        }
                    
                        if (misc.size() > 0) {
                        	template.replacePosition ("Positionen", "Nummer", " ");
                        	template.replacePosition ("Positionen", "Text", "Produktionskosten gesamt " );
                        	
                        	template.replacePosition (
                                	"Positionen", 
                                    "Preis", 
                                    StringUtils.printPrecision(sumMisc, 2, currencyFormat) + " " + symbol1);
                        }
                    }
                } else {
                    
                    // The position-style layouts. jobSum and jobHoursSum collect job lines only
                    // and feed the subtotal and average day rate.
                    double miscCostSum = 0;
                    SortedSet<String> miscCostKeys = new TreeSet<String>();
                    
                    double jobSum = 0;
                    double jobHoursSum = 0;

                    // For an InvoiceHeader that has the TakePriceFromPeriodOccupation field,
                    // grouping is switched from Undefined to grouping by occupation, which sends
                    // it to the grouped branch.
                    if (document.getType().equals("InvoiceHeader") 
                            && document.hasValue("TakePriceFromPeriodOccupation")
                            && groupingMode.equals("Undefined")) {
                        groupingMode = "According to occupation in time tracked";
                    }

                    if (!groupingMode.equals("Undefined") && !groupingMode.equals("No grouping")) {
                    
                    	// Grouped printing is done entirely by groupPositions. jobSum then stays
                    	// 0, and the subtotal below prints 0.
                    	PrintOutUtils.groupPositions(document, groupingMode, template, international, printCurrencyRate.doubleValue());
                    
                    } else {
                    
                            // Regular invoice, each position is printed separately.
                        
                        template.replace("BelegArt", "DR");
                        
                        // When normalisation is enabled, the highest UnitPrice among job lines is
                        // found. With prices 80 and 100 it is 100, and every job's time is later
                        // restated at that price.
                        Double mostExpensiveJobPrice = null;
                        if (projectile.getSettings().getNormaliseJobsInInvoicePrintout()) {
                            for (int i = 0; i < printLines.getDocumentCount(); i++) {
                                Document line = printLines.getDocument(i);
                                Document sourceDoc = null;
                                try {
                                    DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
                                    if (sourceLink != null) {
                                        sourceLink.setAccessControl(false);
                                        sourceDoc = application.getDocument(sourceLink);
                                        if (sourceDoc != null && sourceDoc.getType().equals("Job")) {
                                            double price = line.doubleValue("UnitPrice");
                                            if (mostExpensiveJobPrice == null) {
                                                mostExpensiveJobPrice = new Double(price);
                                            } else if (mostExpensiveJobPrice < price) {
                                                mostExpensiveJobPrice = new Double(price);
                                            }
                                        }
                                    }
                                } catch (DataNotFoundException ex) {
                                } catch (AccessException ex) {
                                    application.log(ex);
                                }
                            }                    
                        }
                        
    		            String earningsAccountsString = "";
    		            ArrayList<String> earningsAccounts = new ArrayList<String>();                
                    
                        CollectionDocument linesSorted = new CollectionDocument(application);
                        
                        if (projectile.getSettings().getIsRealtechVersion()) {
    	                    // Sort the lines: payment plans, jobs, travels, then all others.
    	                    CollectionDocument linesPaymentPlan = new CollectionDocument(application);
    	                    CollectionDocument linesJob = new CollectionDocument(application);
    	                    CollectionDocument linesTravel = new CollectionDocument(application);
    	                    CollectionDocument linesOther = new CollectionDocument(application);
    	                    // A line whose source cannot be loaded goes into the last group. An
    	                    // AccessException here is ignored without logging.
    	                    for (Document line : printLines) {
    	                    	Document source = null;                            
                                try {
                                   source = line.followLink("Source", false);
                                } catch (DataNotFoundException e) {
                                   application.log(e);
                                } catch (AccessException e) {
                                }
    	                    	if (source != null) {
    		                    	if (source.getType().equals("PaymentPlan")) {
    		                    		linesPaymentPlan.addDocument(line);
    		        				} else if (source.getType().equals("Job")) {
    		        					linesJob.addDocument(line);
    		        				} else if (source.getType().equals("Travel")) {
    		        					linesTravel.addDocument(line);
    		        				} else {
    		        					linesOther.addDocument(line);
    		        				}
    	                    	} else {
    	                    		linesOther.addDocument(line);
    	                    	}
    	                    }
    	                    linesSorted.add(linesPaymentPlan, false);
    	                    linesSorted.add(linesJob, false);
    	                    linesSorted.add(linesTravel, false);
    	                    linesSorted.add(linesOther, false);
    	                } else {
    	                	linesSorted = printLines;
    	                }
    	                
                        boolean useGroupingPlaceHolders = true;
                        // The GroupingBlock1 placeholders are filled only when the invoice has no
                        // grouping positions of its own.
                        if (document.hasValue("InvoiceGroupingPositions") 
                        	 && document.collectionValue("InvoiceGroupingPositions").size() > 0) {
                        	useGroupingPlaceHolders = false;
                        }
                        
                        int lineIndex = 0;
                        // lineIndex starts at 1 and counts every printed line, including lines
                        // without a source.
                        for (Document line : linesSorted) {
                            lineIndex++;
                            
                            Document sourceDoc = null;
                            try {
                                DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
                                if (sourceLink != null) {
                                    sourceLink.setAccessControl(false);
                                    sourceDoc = application.getDocument(sourceLink);
                                }
                            } catch (DataNotFoundException ex) {
                            } catch (AccessException ex) {
                                application.log(ex);
                            }
                        
                            String tableName = "Positionen";
                            if (useOpenOffice) {
                                // For the 1516 layout in office mode, job lines go to the
                                // GruppedJobs table, and every other line stays in Positionen.
                                if (outputType == PRINT_1516 
                                        && sourceDoc != null) {
                                    if (sourceDoc.getType().equals("Job")) {
                                        tableName = "GruppedJobs";
                                    }
                                }                        
                            }                                        
                            
                            template.replacePosition (
                                tableName,
                                "Position", 
                                StringUtils.writeDigits (lineIndex, precision));

                            String wagetype = "";
                            if (line.hasValue("Wagetype")) {
                                wagetype = line.getLocalizedValue("Wagetype");
                            }
                            // WagetypeLine is always replaced, empty if needed. The fields below
                            // are replaced only when the line has them, so their placeholders stay
                            // as they are otherwise.
                            template.replacePosition (
                                tableName,
                                "WagetypeLine", 
                                wagetype);                            
                            
                            if (line.hasValue("TypeIndication")) {
                                String typeIndication = line.getLocalizedValue("TypeIndication");
                                template.replacePosition (
                                    tableName,
                                    "TypeIndication", 
                                    typeIndication);
                            }  
                            if (line.hasValue("StatePercent")) {
                                template.replacePosition (
                                    tableName,
                                    "StatePercent", 
                                    line.stringValue("StatePercent"));
                            }
                            if (line.hasValue("FeePerformed")) {
                                template.replacePosition (
                                    tableName,
                                    "FeePerformed", 
                                    line.stringValue("FeePerformed"));
                            }
                            if (line.hasValue("AlreadyInvoicedPercent")) {
                                template.replacePosition (
                                    tableName,
                                    "AlreadyInvoicedPercent", 
                                    line.stringValue("AlreadyInvoicedPercent"));
                            }
                            if (line.hasValue("BilledPercent")) {
                                template.replacePosition (
                                    tableName,
                                    "BilledPercent", 
                                    line.stringValue("BilledPercent"));
                            }
                            if (line.hasValue("FullAmount")) {
                                template.replacePosition (
                                    tableName,
                                    "FullAmount", 
                                    line.stringValue("FullAmount"));
                            }
                            
                            Document itemDocument = null;
                            String itemNumber = "";
                            
                            // On a load failure the Item placeholder gets an empty number, because
                            // the replacement still runs.
                            if (line.hasValue("Item") && !line.getValue("Item").isNull()) {
                                try {
                                    itemDocument = application.getDocument(line.documentLinkValue("Item"));
                                    itemNumber = itemDocument.stringValue("Item");
                                } catch (AccessException ex) {
                                    application.log(ex);
                                } catch (DataNotFoundException ex) {
                                    application.log(ex);
                                }
                                
                                template.replacePosition (
                                    tableName, 
                                    "Item", 
                                    itemNumber);
                            }

                            String costCenterLine = "";
                            if (line.hasValue("CostCenter") && !line.getValue("CostCenter").isNull()){
                                costCenterLine = line.stringValue("CostCenter");
                            }
                            
                            template.replacePosition (
                                tableName, 
                                "CostCenterLine", 
                                costCenterLine);
                            
                            String itemUnit = "";
                            // A unit caption is added only for ItemSheet sources whose linked item
                            // has a Unit.
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("ItemSheet")) {
                                    if (sourceDoc.hasValue("Item") && !sourceDoc.getValue("Item").isNull()) {
                                        Document item = null;
                                        try {
                                            item = sourceDoc.followLink("Item", false);
                                        } catch (DataNotFoundException e) {
                                            application.log(e);
                                        } catch (AccessException e) {
                                            application.log(e);
                                        }
                                        if (item != null) {
                                            if (item.hasValue("Unit") && !item.getValue("Unit").isNull()) {
                                                itemUnit = application.getCaption("Value.Unit", item.stringValue("Unit"));
                                            }
                                        }
                                    }
                                }
                            }
                            template.replacePosition (
                                tableName, 
                                "ItemUnit", 
                                itemUnit);
                                 
                            String confirmationLineDescr = "";
                            if (line.hasValue("ConfirmationLine") && !line.getValue("ConfirmationLine").isNull()){
                            	try {
                            		Document confirmationLine = line.followLink("ConfirmationLine", false);
                            		confirmationLineDescr = confirmationLine.stringValue("Description");
    							} catch (DataNotFoundException e) {
    								application.log(e);
    							} catch (AccessException e) {
    								application.log(e);
    							}
                            }
                            template.replacePosition (
                                tableName, 
                                "ConfirmationLineDescr", 
                                confirmationLineDescr);
                                

                            // EAN and AnzahlInt are blanked for every non-job line. Job lines fill
                            // them further down.
                            if (sourceDoc == null) {
                                template.replacePosition (
                                    tableName, 
                                    "EAN", 
                                    "");
                                template.replacePosition (
                                    tableName, 
                                    "AnzahlInt", 
                                    "");                          
                            } else {
                                if (!sourceDoc.getType().equals("Job")) {
                                    template.replacePosition (
                                        tableName, 
                                        "EAN", 
                                        "");
                                    template.replacePosition (
                                        tableName, 
                                        "AnzahlInt", 
                                        "");
                                }
                            }
                            
                            double positionExternalAmount = line.doubleValue("AmountExternal");
                            double hours = line.doubleValue("Hours");
                            
                            // displayManDays converts hours to days for all lines. A line whose
                            // unit is person days is then not divided again below.
                            if (displayManDays) {
                                hours /= workingHoursDay;
                            }
                            
                            // pricePerUnit starts as the line amount, and UnitPrice overrides it.
                            // When MathUtils.equal with tolerance 0.5 reports it unequal to amount
                            // divided by hours, the calculated value is used. For example 1000
                            // over 8 hours gives 125, which replaces a UnitPrice of 120.
                            double pricePerUnit = positionExternalAmount;
                            if (line.hasValue("UnitPrice") && !line.getValue("UnitPrice").isNull()) {
                                pricePerUnit =
                                    line.doubleValue("UnitPrice");
                            }

                            boolean travelDaysAsNumber = false;
                            
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Travel")) {
                                	// Travel lines get their printable hours from TravelUtils.
                                	// They count as days when DaysSet is true or the hours
                                	// changed, and that stops the person-day division below.
                                	double hoursOld = hours;
                                    hours = 
                                        TravelUtils.
                                                getPrintingHours (sourceDoc, line, hours);
                                    if (line.hasValue("DaysSet") && line.booleanValue("DaysSet")) {
                                    	travelDaysAsNumber = true;
                                    } else {
                                    	travelDaysAsNumber = (hoursOld!=hours);
                                    }
                                }
                            }

                            if (hours > 0) {
                                double calculatedUnitPrice = 
                                    positionExternalAmount / hours;

                                if (!MathUtils.equal(pricePerUnit, calculatedUnitPrice, 0.5)) {
                                    pricePerUnit = calculatedUnitPrice;
                                }
                            }
                            
                            String bezeichnung = "";
                            if (!line.getValue("Description").isNull()) {
                                bezeichnung = line.stringValue("Description");
                            }
                            
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Travel")) {
                                    if (config != null && config.hasValue("PrintTravelIDAsDescription") 
                                            && config.booleanValue("PrintTravelIDAsDescription")) {
                                    	// Switches the global caption category to get the TravelID
                                    	// label, then sets it to "Document" again. Other caption
                                    	// lookups read the same static field.
                                    	Captions.NAMES_CATEGORY = "Printing";
                                    	bezeichnung = Loc.name("TravelID").toString(application) + " " + sourceDoc.getLocalizedValue("Travel");
                                        Captions.NAMES_CATEGORY = "Document";
                                    }
                                    
                                	Value printTravelDateInDescription = sourceDoc.getProperty("PrintTravelDateInDescription");
                                	if(J.notNull(printTravelDateInDescription) && printTravelDateInDescription.booleanValue()) {
                                		DateTime begin = sourceDoc.dateTimeValue("TimeBegin");
                                		DateTime end = sourceDoc.dateTimeValue("TimeEnd");
                                		if(J.notNull(begin) && J.notNull(end)) {
                                			// The begin and end dates are joined with a plain
                                			// newline, which the conversion below turns into the
                                			// output's line break.
                                			bezeichnung += "\n" + begin.getDateString() + " - "+ end.getDateString();
                                		}
                                	}
                                }
                            }
                            
                            if (outputType == PRINT_766 ||
                                outputType == PRINT_CREDIT) {
                                // For 766 and plain credits the row gets the project's planned
                                // dates, the place of performance and, on expense-type projects,
                                // the job's employee. Credits keep the line's own description.
                                String projectBegin = "";
                                String projectEnd = "";
                                String erfOrt = "";
                                String posEmployee = "";
                                if (sourceDoc != null) {
                                    Document project = null;
                                    if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()) {
                                        if (sourceDoc.getType().equals("Project")) {
                                            project = sourceDoc;
                                        } else {                                        
                                            try {
                                                DocumentLink projectLink = sourceDoc.getValue("Project").documentLinkValue();
                                                projectLink.setAccessControl(false);
                                                project = application.getDocument (projectLink);         
                                            } catch (DatastoreException ex) {
                                                application.log(ex);
                                            } catch (AccessException ex) {
                                                application.log(ex);
                                            }
                                        }
                                        if (project != null) {
                                            if (outputType != PRINT_CREDIT &&
                                                    project.hasValue("Description")
                                                    && !project.getValue("Description").isNull()) {
                                                bezeichnung = project.stringValue("Description");
                                            }
                                            if (project.hasValue("ProjectBeginDatePlanning") 
                                                    && !project.getValue("ProjectBeginDatePlanning").isNull()) {
                                                projectBegin = project.stringValue("ProjectBeginDatePlanning");
                                            }
                                            if (project.hasValue("ProjectEndDatePlanning") 
                                                    && !project.getValue("ProjectEndDatePlanning").isNull()) {
                                                projectEnd = project.stringValue("ProjectEndDatePlanning");
                                            }
                                        }

                                        // The employee is added only when the project's
                                        // TypeCommision is "Aufwand" and the source is a Job.
                                        if (!project.getValue("TypeCommision").isNull() && project.stringValue("TypeCommision").equals("Aufwand")) {
                                            if (sourceDoc.getType().equals("Job")) {
                                                posEmployee = application.getCaption(sourceDoc.documentLinkValue("Employee"), false);
                                            }
                                        }
                                    }
                                    if (sourceDoc.hasValue("Erfuellungsort")
                                            && !sourceDoc.getValue("Erfuellungsort").isNull()) {
                                        erfOrt = sourceDoc.stringValue("Erfuellungsort");
                                    }
                                }
                                template.replacePosition (tableName, "ProjektBeginn", projectBegin);
                                template.replacePosition (tableName, "ProjektEnde", projectEnd);
                                template.replacePosition (tableName, "ErfuellungsOrt", erfOrt);
                                template.replacePosition (tableName, "PositionMA", posEmployee);
                            }
                                                                    
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("ItemSheet") && sourceDoc.hasValue("LicenceKey")) {
                                    if (!sourceDoc.getValue("LicenceKey").isNull()) {
                                        // License key and note are appended with the output's line
                                        // break, after the newline conversion has already run on
                                        // the text.
                                        bezeichnung += newLine + "Lizenzschl\u00fcssel: " + newLine + sourceDoc.stringValue("LicenceKey");
                                    }
                                    if (!sourceDoc.getValue("Note").isNull()) {
                                        bezeichnung += newLine + sourceDoc.stringValue("Note");
                                    }                                
                                }
                                if (sourceDoc.getType().equals("ForeignInvoiceLine") 
                                        && sourceDoc.hasValue("Expenses")
                                        && sourceDoc.booleanValue("Expenses")) {
                                    String employeeName = "";
                                    if (!sourceDoc.getValue("Employee").isNull()) {
                                        employeeName = application.getCaption(sourceDoc.documentLinkValue("Employee"), false);
                                    }
                                    // Expense lines from foreign invoices replace the description
                                    // with the Expenses caption and the employee name.
                                    bezeichnung =
                                        application.getCaption("Document", "Expenses") + " " +
                                        employeeName;
                                }
                            }
                            
                            // Converts every newline gathered so far in the description to the
                            // output's line break.
                            bezeichnung = StringUtils.change ("\n", newLine, bezeichnung);	// split and replace newlines from description filed for RTF

                            String discountInfoStr = "";
                            if (line.hasValue("TradeDiscount") && !line.getValue("TradeDiscount").isNull()) {
                                double tradeDiscount = line.doubleValue("TradeDiscount");                            
                                // A positive TradeDiscount prints as a discount and a negative one
                                // as a surcharge with the sign removed: -5 gives "plus $0 %
                                // surcharge" with 5.0 filled in for $0. With TradeDiscountAbs set,
                                // the text has no percentage.
                                if (tradeDiscount != 0.0) {
                                    LocalizedString discountInfo = new LocalizedString("","");
                                    
                                    String tradeDiscountText = "minus $0 % trade discount";
                                    String surchargeText = "plus $0 % surcharge";
                                    
                                    if (line.hasValue("TradeDiscountAbs") && !line.getValue("TradeDiscountAbs").isNull()) {
                                        tradeDiscountText = "minus trade discount";
                                        surchargeText = "plus surcharge";
                                    }
                                    
                                    if (line.hasValue("TradeDiscountText") && !line.getValue("TradeDiscountText").isNull()) {
                                        tradeDiscountText = line.stringValue("TradeDiscountText");
                                    }

                                    if (tradeDiscount > 0.0) { // Discount
                                        String tradeDiscountStr = StringUtils.printPrecision(tradeDiscount, 1, currencyFormat);
                                        discountInfo = new LocalizedString ("Printing", tradeDiscountText, tradeDiscountStr);                                     
                                    }
                                    else { // Surcharge!
                                        String tradeDiscountStr = StringUtils.printPrecision(0.0-tradeDiscount, 1, currencyFormat);
                                        discountInfo = new LocalizedString ("Printing", surchargeText, tradeDiscountStr);                                    
                                    }
    				
                                    // With NoDiscountInPositionDescription the text goes to
                                    // RabattText. Otherwise it is appended to the description and
                                    // RabattText is left empty.
                                    if (config != null && config.hasValue("NoDiscountInPositionDescription") && config.booleanValue("NoDiscountInPositionDescription")) {
                                        discountInfoStr = discountInfo.toString(application);                                    
                                    } else {
                                        bezeichnung = bezeichnung + " " + discountInfo.toString(application);
                                    }
                                }
                            }                                                                
                            template.replacePosition(tableName, "RabattText", discountInfoStr);

                            boolean displayManDaysJob = false;
                            String quantityUnitField = "QuantityUnit";
                            String number;
                            // Person-day lines are divided by hours per day unless displayManDays
                            // already did so, and print with 3 decimals. For example 16 hours at 8
                            // per day prints 2.000.
                            if (!travelDaysAsNumber && line.hasValue(quantityUnitField) 
                                    && !line.getValue(quantityUnitField).isNull() 
                                    && (line.stringValue(quantityUnitField).equals("Pd") 
                                    || line.stringValue(quantityUnitField).equals("Person days"))) {
                                displayManDaysJob = true;
                                if (!displayManDays) {
                                    hours /= workingHoursDay;
                                }
                                number = StringUtils.printPrecision(hours, 3, currencyFormat);
                            } else {                            
                                number = StringUtils.printPrecision(hours, printPrecisionTime, currencyFormat);
                            }
                            
                            template.replacePosition (
                                tableName, 
                                "Anzahl", 
                                number);
                            if (useGroupingPlaceHolders) {
                            	template.replacePosition ("GroupingBlock1", "GroupingBlock1.Hours", number);
                            }
                            
    		                // For job lines with normalisation enabled and a non-zero top price,
    		                // the time becomes the amount divided by the top price, and the price
    		                // becomes the top price. An amount of 800 at a top price of 100 shows
    		                // 8 at 100.
    		                String normalisedTime = number;
                            String normPrice = StringUtils.printPrecision(pricePerUnit * printCurrencyRate, printPrecisionMoney, currencyFormat);
                            String numberDaysString = number;
                            String fullNumberDaysString = number;
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Job")) {
                                    // Days are hours divided by hours per day, unless hours
                                    // already hold days.
                                    double numberDays = (displayManDaysJob)? hours : hours / workingHoursDay;
                                    numberDaysString = StringUtils.printPrecision(numberDays, PrintOutUtils.MANDAYS_PRECISION, currencyFormat);                            
                                    fullNumberDaysString = StringUtils.printPrecision(numberDays, 5, currencyFormat);
                                    
                                    if (mostExpensiveJobPrice != null) {
                                        double extAmount = line.doubleValue("AmountExternal");
                                        if (mostExpensiveJobPrice != 0.00) {
                                            double temp = extAmount / mostExpensiveJobPrice;
                                            normalisedTime = StringUtils.printPrecision(temp, printPrecisionTime, currencyFormat);
                                            normPrice = StringUtils.printPrecision(mostExpensiveJobPrice * printCurrencyRate,
                                                            printPrecisionMoney, currencyFormat);
                                        }
                                    }
                                }
                            }

                            template.replacePosition(tableName, "NormZeit", normalisedTime);
                            template.replacePosition(tableName, "NormPreis", normPrice);                        

                            String employeeNameJob = "";
                            String employeeName = "";
                            String employeeNameAndFirstname = "";
                            String occupationName = "";
                            String zusatzBem = "";

                            if (sourceDoc != null) {
                                if (sourceDoc.hasValue("Employee") && !sourceDoc.getValue("Employee").isNull()) {
                                    DocumentLink employeeLink = sourceDoc.documentLinkValue("Employee");
                                    employeeLink.setAccessControl(false);
                                    employeeName = application.getCaption(employeeLink, false);
                                }
                                if (sourceDoc.getType().equals("Job")) {
                                    template.replacePosition (
                                        tableName, 
                                        "AnzahlInt", 
                                        StringUtils.printPrecision( hours, printPrecisionTime, currencyFormat));

                                    // Only job lines add to the sums. hours may already be in days
                                    // at this point, when displayManDays or a person-day unit
                                    // applied.
                                    jobSum += line.doubleValue("AmountExternal");
                                    jobHoursSum += hours;

                                    if (!sourceDoc.getValue("Employee").isNull()) {
                                        DocumentLink employeeLink = sourceDoc.documentLinkValue("Employee");
                                         employeeLink.setAccessControl(false);
                                        employeeNameJob = application.getCaption(employeeLink, false);

                                        if(outputType == PRINT_1517) {
                                            try {
                                                Document employeeDoc = application.getDocument(employeeLink);
                                                if (!employeeDoc.getValue("Name").isNull()) {
                                                    // Only the 1517 type builds the surname-first name.
                                                    // Load failures leave it empty without logging.
                                                    employeeNameAndFirstname += employeeDoc.stringValue("Name");
                                                }
                                                if (!employeeDoc.getValue("FirstName").isNull()) {
                                                    employeeNameAndFirstname += " " + employeeDoc.stringValue("FirstName");
                                                }
                                            }catch(DataNotFoundException e) {}
                                            catch(AccessException e) {}
                                        }
                                    }

                                    if (!sourceDoc.getValue("Occupation").isNull()) {
                                        occupationName = application.getCaption(sourceDoc.documentLinkValue("Occupation"), false);
                                    }
                                    // The remark falls back in order: the line's note, the job's
                                    // note, then the occupation's note.
                                    if (!line.getValue("Note").isNull()) {
                                        zusatzBem = line.stringValue("Note");
                                    } else {
                                        if (!sourceDoc.getValue("Note").isNull()) {
                                            zusatzBem = sourceDoc.stringValue("Note");
                                        } else if (!sourceDoc.getValue("Occupation").isNull()) {
                                            try {
                                                Document occDoc = sourceDoc.followLink ("Occupation", false);
                                                if (!occDoc.getValue("Note").isNull()) {
                                                    zusatzBem = occDoc.stringValue("Note");
                                                }
                                            } catch (DatastoreException ex) {
                                                application.log(ex);
                                            } catch (AccessException ex) {
                                            }
                                        }                                    
                                    }                               
                                    
                                    if(outputType != PRINT_1104 && outputType != PRINT_1104_NOLOGO && outputType != PRINT_1104_EMPLOYEE 
                                            && outputType != PRINT_1104_EMPLOYEE_NOLOGO && outputType != PRINT_1104_DELIVERY) {
                                        template.replacePosition(tableName, "EAN", "");
                                    } else {
                                        // Only the 1104 family fills EAN on job lines, taking it
                                        // from the job's order number.
                                        String eanNumber = PrintInvoice_Binz.getOrderNumber (sourceDoc);
                                        template.replacePosition(tableName, "EAN", eanNumber);
                                    }
                                    
                                    if (outputType == PRINT_1517) {                                    
                                        String jobCaption = application.getCaption("Document", "Job");
                                        String jobNumber = sourceDoc.stringValue("Number");
                                        String jobDescription = sourceDoc.stringValue("Description");

                                        bezeichnung = jobCaption + " " + jobNumber + " " + jobDescription;
                                    }

                                }
                                if (isClosingInvoice) {
                                    if (sourceDoc.getType().equals("Project")) {
                                        // On a closing invoice, a line sourced from a Project is
                                        // priced at the project budget, both for the total and for
                                        // the unit price.
                                        positionExternalAmount = InvoiceHeader.getProjectBudget (document);
                                        pricePerUnit = positionExternalAmount;
                                    }
                                }
                            }

                            template.replacePosition (tableName, "MitarbeiterPos", employeeName);
                            template.replacePosition (tableName, "MitarbeiterJob", employeeNameJob);
                            template.replacePosition (tableName, "MitarbeiterJobName", employeeNameAndFirstname);
                            template.replacePosition (tableName, "TaetigkeitJob", occupationName);
                            template.replacePosition (tableName, "ZusatzBemerkung", zusatzBem);

                            String priceString = 
                                StringUtils.printPrecision(pricePerUnit * printCurrencyRate, printPrecisionMoney, currencyFormat);
                            
                            // Alternative unit price, if the line has one.
                            if (line.hasValue("UnitPrice2")) {
                                double pricePerUnit2 = pricePerUnit;
                                if (!line.getValue("UnitPrice2").isNull()) {
                                    pricePerUnit2 = line.doubleValue("UnitPrice2");                        
                                } else if (line.hasValue("AmountExternal2") && !line.getValue("AmountExternal2").isNull()) {
                                    pricePerUnit2 = line.doubleValue("AmountExternal2");
                                    if (hours != 0.0) {
                                      pricePerUnit2 = line.doubleValue("AmountExternal2") / hours;  
                                    }
                                }                            
                                priceString = StringUtils.printPrecision(pricePerUnit2, printPrecisionMoney, currencyFormat);
                            }
                            
                            template.replacePosition (tableName, "Preis/Einheit", priceString);
                            if (useGroupingPlaceHolders) {
                            	template.replacePosition ("GroupingBlock1", "GroupingBlock1.UnitPrice", priceString);
                            }
                            
                            String dayRateString = priceString;
                            if (sourceDoc != null) {
                            	if (sourceDoc.getType().equals("Job")) {
                            		// A job's day rate is the unit price × rate × hours per day,
                            		// for example 100 × 1.0 × 8 = 800.
                            		double dayRate = pricePerUnit * printCurrencyRate * workingHoursDay; 
                            		dayRateString = StringUtils.printPrecision(dayRate, printPrecisionMoney, currencyFormat);
                            	}
                            } 
                           
                            double totalAmountofPosition = 0;
                            String totalAmountofPositionStr = "";
                            // A cancellation prints the converted amount, or AmountExternal2 when
                            // present. A minus sign is added only when the settings ask for
                            // negative cancellations.
                            if (cancel) {
                                totalAmountofPositionStr = StringUtils.printPrecision(
                                                   positionExternalAmount * printCurrencyRate, printPrecisionMoney, currencyFormat);
                                
                                if (line.hasValue("AmountExternal2") && !line.getValue("AmountExternal2").isNull()) {
                                    totalAmountofPosition = line.doubleValue("AmountExternal2");
                                    totalAmountofPositionStr = StringUtils.printPrecision(totalAmountofPosition, printPrecisionMoney, currencyFormat);
                                }
                                
                                if (settings.getPrintNegativeCancel()) {
                                    totalAmountofPositionStr = "-" + totalAmountofPositionStr;
                                }
                            } else {
                                // Outside cancellations the numeric total is kept, because the
                                // 1516 drive rate below divides it by the distance.
                                totalAmountofPosition = positionExternalAmount * printCurrencyRate;
                                totalAmountofPositionStr = StringUtils.printPrecision(totalAmountofPosition, printPrecisionMoney, currencyFormat);
                                
                                if (line.hasValue("AmountExternal2") && !line.getValue("AmountExternal2").isNull()) {
                                    totalAmountofPositionStr = StringUtils.printPrecision(line.doubleValue("AmountExternal2"),printPrecisionMoney, currencyFormat);
                                }
                            }
                            template.replacePosition (
                                tableName, 
                                "Gesamt-Betrag", 
                                totalAmountofPositionStr);
                            if (useGroupingPlaceHolders) {
                            	template.replacePosition ("GroupingBlock1", "GroupingBlock1.AmountExternal", totalAmountofPositionStr);
                            }
                            
                            	// Vor Rabatt.
                            double amountExternalBeforeDiscount = line.doubleValue ("AmountExternalOriginal");
                            if (line.hasValue ("SumWOTradeDiscount")) {
                                amountExternalBeforeDiscount = line.doubleValue ("SumWOTradeDiscount");
                            }                        
        
                            String amountExternalBeforeDiscountStr = 
                                StringUtils.printPrecision(
                                		amountExternalBeforeDiscount * printCurrencyRate, printPrecisionMoney, currencyFormat);
                            
                            double discount = amountExternalBeforeDiscount - positionExternalAmount;
                            String discountStr = "";
                            if (discount != 0.0) {
                                discountStr = 
                                    StringUtils.printPrecision(discount * printCurrencyRate * (-1) , printPrecisionMoney, currencyFormat);
                            }
                            
                            double pricePerUnitBeforeDiscount = 
                                (hours > 0)? amountExternalBeforeDiscount / hours : amountExternalBeforeDiscount;
                            
                            String pricePerUnitBeforeDiscountStr = 
                                StringUtils.printPrecision(pricePerUnitBeforeDiscount * printCurrencyRate, printPrecisionMoney, currencyFormat);
                            
                            String dayRateBeforeDiscountStr = pricePerUnitBeforeDiscountStr;
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Job")) {
                                    dayRateBeforeDiscountStr = 
                                        StringUtils.printPrecision(pricePerUnitBeforeDiscount * workingHoursDay * printCurrencyRate, printPrecisionMoney, currencyFormat);
                                }
                            }
                    
                            template.replacePosition(tableName, "OriginalEinzelpreis", pricePerUnitBeforeDiscountStr);
                            template.replacePosition(tableName, "OriginalTagessatz", dayRateBeforeDiscountStr);
                            template.replacePosition(tableName, "OriginalBetrag", amountExternalBeforeDiscountStr);
                            template.replacePosition(tableName, "Rabatt", discountStr);
                            
                            if (outputType == PRINT_1516) {
                                if (sourceDoc != null) {
                                    if (sourceDoc.getType().equals("Job")) {
                                        // In the 1516 layout, job rows describe the work in days,
                                        // drive rows show the route, the start date and kilometres
                                        // at a per-km rate, and foreign-invoice rows show a "by
                                        // Receipt" caption.
                                        bezeichnung = application.getCaption("Document", "Job") + " " + numberDaysString + " " + application.getCaption("Printing","DaysWork");
                                        dayRateString = application.getCaption("Printing", "per") + " " + application.getCaption("Printing", "EUR") + " " + dayRateString;
                                    }

                                    if (sourceDoc.getType().equals("Drive")) {
                                        String driveRoute = " ";
                                        if (!sourceDoc.getValue("Route").isNull()) {
                                            driveRoute = " (" + sourceDoc.stringValue("Route") + ") ";
                                        }

                                        bezeichnung = application.getCaption("Document", "Drive") 
                                                + driveRoute 
                                                + application.getCaption("Printing", "when") 
                                                + " " 
                                                + sourceDoc.dateValue("DriveBegin").getDateString();

                                        if (sourceDoc.hasValue("Distance") && !sourceDoc.getValue("Distance").isNull()) {
                                            double distance = sourceDoc.doubleValue("Distance");
                                            String driveRate = StringUtils.printPrecision(totalAmountofPosition / distance, printPrecisionMoney, currencyFormat);

                                            dayRateString = sourceDoc.doubleValue("Distance") + " km \u00e0" + " " + driveRate + " " + application.getCaption("Printing", "EUR");
                                        }
                                    } else {
                                        if (sourceDoc.getType().equals("ForeignInvoiceLine")) {
                                            dayRateString = application.getCaption("Printing", "by Receipt");
                                        }
                                    }
                                }
                            }

                            template.replacePosition (
                                tableName, 
                                "Tagessatz", 
                                dayRateString);

                            template.replacePosition (
                                tableName, 
                                "AnzahlTage", 
                                numberDaysString);
                            
                            template.replacePosition (
                                tableName, 
                                "AnzahlTageUngerundet", 
                                fullNumberDaysString);

                            template.replacePosition (
                                tableName, 
                                "Bezeichnung", 
                                bezeichnung);
                            if (useGroupingPlaceHolders) {
                            	template.replacePosition ("GroupingBlock1", "GroupingBlock1.Description", bezeichnung);
                            }
                            
                            // Gross per row is net × (100 + tax) / 100, based on AmountExternal2
                            // when present. For example 900 at 19 gives 1071.
                            double positionExternal = positionExternalAmount * printCurrencyRate;
                            if (line.hasValue("AmountExternal2") && !line.getValue("AmountExternal2").isNull()) {
                                positionExternal = line.doubleValue("AmountExternal2");
                            }
                            totalAmountofPosition =  positionExternal * ((100.0 + taxAmount)/100.0);
                            
                            template.replacePosition (
                            	tableName, 
                            	"BruttoPosition",
                            	StringUtils.printPrecision(totalAmountofPosition, printPrecisionMoney, currencyFormat));
                            
                            if (line.hasValue("Note") && !line.getValue("Note").isNull()) {
                                String bemerk = line.stringValue("Note");
                                bemerk = StringUtils.change("\n", newLine, bemerk);
                                
                                template.replacePosition (
                                    tableName, 
                                    "Bemerkung", 
                                    bemerk);
                            } else {
                                // Without a note, PrintICD puts the row number into the remark.
                                // Otherwise it is cleared.
                                if (config != null && config.hasValue("PrintICD") && config.booleanValue("PrintICD")) {
                                     template.replacePosition (
                                         tableName, 
                                         "Bemerkung", 
                                         StringUtils.writeDigits (lineIndex, precision));
                                }
                                else {
                                    template.replacePosition (
                                        tableName, 
                                        "Bemerkung", 
                                        "");
                                }
                            }
                            
                            Document detail = line.getAdditionalInformation(false);
                            String additionalText = "";
                            if (detail != null) {
                                for (int addIndex = 1; addIndex < 10; addIndex++) {
                                        if (detail.hasValue("Text0"+new Value(addIndex).stringValue())) {
                                            if (!detail.getValue("Text0"+new Value(addIndex).stringValue()).isNull()) {
                                                additionalText += detail.getValue("Text0"+new Value(addIndex).stringValue()).stringValue() + " \\par ";
                                            }
                                        }
                                    }
                                    if (detail.hasValue("Text10")) {
                                        if (!detail.getValue("Text10").isNull()) {
                                            additionalText += detail.getValue("Text10").stringValue() + " \\par ";
                                        }
                                    }
                            }
                            template.replacePosition (
                                tableName, 
                                "AdditionalText", 
                                additionalText);
                                
                            // The second-currency total is left unreplaced when no exchange rate
                            // exists.
                            try {
                                double totalConv = moneyExchange.convert (
                                    positionExternalAmount, printConstant, printConstant2, date);
                                
                                template.replacePosition (
                                    tableName, 
                                    "ZweitGesamtbetrag", 
                                    StringUtils.printPrecision(totalConv, printPrecisionMoney, currencyFormat));
                            } catch (NoExchangeRateException ex) {                            
                            }

                            // Both values stay 0 if conversion fails, so the second-currency unit
                            // and total print as zero.
                            double singlePriceConv = 0;
                            double totalPriceConv = 0;
                            try {
                                singlePriceConv = moneyExchange.convert (
                                    pricePerUnit, printConstant, printConstant2, date);
                                
                                totalPriceConv = moneyExchange.convert (
                                    positionExternalAmount, printConstant, printConstant2, date);                            
                            } catch (NoExchangeRateException ex) {
                            }

                            template.replacePosition (
                                tableName, 
                                "ZWPreis/Einheit", 
                                StringUtils.printPrecision(singlePriceConv, printPrecisionMoney, currencyFormat));
                            
                            template.replacePosition (
                                tableName, 
                                "ZWGesamt-Betrag", 
                                StringUtils.printPrecision(totalPriceConv, printPrecisionMoney, currencyFormat));

                            // The unit defaults to "pcs". Jobs use "h", or the person-day caption
                            // when displayManDays is set. Foreign-invoice lines with visible,
                            // non-empty job links use "h". PositionUnit and then QuantityUnit
                            // override all of these.
                            String hoursType = "pcs";
                            String stundenAngabe = "";
                            if (sourceDoc != null) {
                                if (sourceDoc.getType().equals("Job")) {
                                    stundenAngabe = line.stringValue("Hours") + 
                                                    " Stunden \u00e0 " + 
                                                    StringUtils.printPrecision(pricePerUnit, printPrecisionMoney, currencyFormat) + 
                                                    " " + printConstant;
                                    if(!displayManDays) {
                                    	hoursType = "h";
                                    }
                                    else {
                                    	hoursType = application.getCaption("Application", "Pd");
                                    }
                                } else if (sourceDoc.getType().equals("ForeignInvoiceLine")) {
                                    if (sourceDoc.hasValue("Jobs")) {
                                        Value visible = sourceDoc.getProperty("Jobs", "Visible");
                                        if (visible == null || visible.booleanValue()) {
                                            if (sourceDoc.collectionValue("Jobs").size() > 0) {
                                                hoursType = "h";
                                            }
                                        }
                                    }
                                    
                                    if (sourceDoc.hasValue("Job")) {
                                        Value visible = sourceDoc.getProperty("Job", "Visible");
                                        if (visible == null || visible.booleanValue()) {
                                            if (!sourceDoc.getValue("Job").isNull()) {
                                                hoursType = "h";
                                            }
                                        }                                    
                                    }
                                }
                            }
                            if (line.hasValue("PositionUnit") && !line.getValue("PositionUnit").isNull()) {
                                hoursType = line.stringValue("PositionUnit");
                            }                

                            if (line.hasValue(quantityUnitField) && !line.getValue(quantityUnitField).isNull()) {
                                hoursType = line.stringValue(quantityUnitField);
                            }   

                            // For jobs the person-day unit maps "h" to "Pd" and "Hours" to "Person
                            // days". Other units are kept.
                            String hoursTypeMD = hoursType;
                            if (sourceDoc != null) {
                            	if(sourceDoc.getType().equals("Job")) {
                            		hoursTypeMD = hoursType.equals("h") ? "Pd" : hoursType;
                            		hoursTypeMD = hoursType.equals("Hours") ? "Person days" : hoursTypeMD;
                            	}
                            }
                            // International invoices print the raw unit keys, and others the
                            // captions from the Printing category.
                            if (!international) {
                                hoursType = application.getCaption("Printing", hoursType);
                                hoursTypeMD = application.getCaption("Printing", hoursTypeMD);
                            }

                            template.replacePosition (tableName, "Einheit", hoursType);                                              
                            template.replacePosition (tableName, "EinheitPT", hoursTypeMD);                                              
                            template.replacePosition (tableName, "StundenAngabe", stundenAngabe);
                            
    		                if (line.hasValue("EarningsAccount") && !line.getValue("EarningsAccount").isNull()) {
    							try {
    								String currentEarningsAccount =	line.followLink("EarningsAccount", false).stringValue("Account"); 
    								// Each account number is listed once, in first-seen order,
    								// separated by line breaks.
    								if (!earningsAccounts.contains(currentEarningsAccount)) {
    									earningsAccounts.add(currentEarningsAccount);
    									if (earningsAccountsString.length() > 0) {
    										earningsAccountsString +=  newLine + currentEarningsAccount;
    									} else {
    										earningsAccountsString +=  currentEarningsAccount;
    									}
    								}
    							} catch (DataNotFoundException e) {
    								application.log(e);
    							} catch (AccessException e) {
    								application.log(e);
    							}
    		                }
                        }
    	                template.replace("EarningsAccounts", earningsAccountsString);

                        // The total job time is formatted as a duration.
                        String formattedHours = StringUtils.formatDuration(jobHoursSum, 2, DurationDisplayStyle.CLASSIC);
                        template.replace ("SummeStunden", formattedHours);
                        
                        // Days are total job hours divided by hours per day. The average day rate
                        // divides the job amount by those days.
                        double jobDaysSum = jobHoursSum / workingHoursDay;
                        template.replace ("SummeTage", StringUtils.printPrecision(jobDaysSum, 2, currencyFormat));
                        
                        template.replace ("TagessatzMittel", 
                            StringUtils.printPrecision(jobSum / jobDaysSum, 2, currencyFormat));
                    } // End of regular positions-style.
                    
                    // The subtotal is the unconverted job sum with 2 decimals. In the grouped and
                    // special layouts it prints 0.
                    template.replace ("ZwischenSumme", StringUtils.printPrecision(jobSum, 2, currencyFormat));
                    
                    // The keys are joined inside parentheses: keys A and B give "Reisekosten ( A,
                    // B )". With no keys it stays just "Reisekosten".
                    String reiseKosten = "Reisekosten";
                    int keyIndex = 0;
                    Iterator iterator = miscCostKeys.iterator();
                    while (iterator.hasNext()) {
                        if (keyIndex == 0) {
                            reiseKosten += " ( ";
                        }
                        
                        reiseKosten += (String) iterator.next();
                        
                        if (keyIndex < miscCostKeys.size() - 1)
                            reiseKosten += ", ";
                        else
                            reiseKosten += " )";
                        
                        keyIndex++;
                    }
                    template.replace ("Reisekosten", reiseKosten);
                    template.replace ("SonstigeSumme",
                        StringUtils.printPrecision(miscCostSum, 2, currencyFormat) + " " + symbol1);
                } // End of positions block.	
                
            double rounding = 0.0;
            if (compensationLine != null) {
                rounding = compensationLine.doubleValue("AmountExternal");                
            }
            // Takes out the skipped rounding line so the printed net matches the visible rows.
            sum = sum - rounding;
            
            String netAmountStr = StringUtils.printPrecision(sum * printCurrencyRate, printPrecisionMoney, currencyFormat);
            // A stored InvoiceAmount2 replaces the converted net and is not multiplied by the
            // rate. The rounding amount is still subtracted from it.
            if (document.hasValue("InvoiceAmount2") && !document.getValue("InvoiceAmount2").isNull()) {
                double net2 = document.doubleValue("InvoiceAmount2");
                net2 -= rounding;
                netAmountStr = StringUtils.printPrecision(net2, printPrecisionMoney, currencyFormat);
            }
            
            String taxStr = StringUtils.printPrecision(tax * printCurrencyRate, printPrecisionMoney, currencyFormat);
            if (document.hasValue("InvoiceAmount2") && document.hasValue("InvoiceTotal2")) {
            	if (!document.getValue("InvoiceAmount2").isNull() && !document.getValue("InvoiceTotal2").isNull()) {
	                double sum2 = document.doubleValue("InvoiceAmount2");
	                double total2 = document.doubleValue("InvoiceTotal2");
	                // The secondary tax is derived from the rounded secondary totals, like the
	                // primary tax.
	                double tax2 = Value.round(total2, printPrecisionMoney) - Value.round(sum2, printPrecisionMoney);
	                
	                taxStr = StringUtils.printPrecision(tax2, printPrecisionMoney, currencyFormat);
            	}
            }
            
            String totalStr = StringUtils.printPrecision(total * printCurrencyRate, printPrecisionMoney, currencyFormat);
            if (document.hasValue("InvoiceTotal2") && !document.getValue("InvoiceTotal2").isNull()) {
                totalStr = StringUtils.printPrecision(document.doubleValue("InvoiceTotal2"), printPrecisionMoney, currencyFormat);
            }
            
            // With the negative-cancel setting, net, tax and total all get a minus sign.
            if (cancel) {
                if (settings.getPrintNegativeCancel()) {
                    netAmountStr = "-" + netAmountStr;
                    taxStr = "-" + taxStr;
                    totalStr = "-" + totalStr;
                }
            }

            template.replace ("Nettobetrag", netAmountStr);
            template.replace ("Mehrwertsteueraufschlag", taxStr);
            template.replace ("Gesamtbetrag", totalStr);
                        
            // Print the currency rate.
            template.replace("PrintCurrencyRate", new Value(printCurrencyRate.doubleValue()).stringValue());
            
            String comRounding = StringUtils.printPrecision(rounding, printPrecisionMoney, currencyFormat);
            template.replace("Rundung", comRounding);
            
            try {
                // Net, tax and total are converted into the second currency at the invoice date.
                // rate is how much of the primary currency one unit of the second currency buys.
                sum = moneyExchange.convert (sum, printConstant, printConstant2, date);
                tax = moneyExchange.convert (tax, printConstant, printConstant2, date);
                total = moneyExchange.convert (total, printConstant, printConstant2, date);
                
                rate = moneyExchange.convert (1.0, printConstant2, printConstant, date);
                
            } catch (NoExchangeRateException ex) {
                template.replace("Zweitwaehrung", symbol2);
                template.replace ("Umrechnungskurs", "n/a");
                template.replace ("ZW-Nettobetrag", "n/a");
                template.replace ("ZW-Mehrwertsteueraufschlag", "n/a");
                template.replace ("ZW-Gesamtbetrag", "n/a");
                
                application.log (ex);
            }
            
            // The rate prints with 6 decimal places.
            rate = Value.round(rate, 6);
            
            template.replace("Zweitwaehrung", symbol2);
            template.replace ("Umrechnungskurs", new Value(rate).stringValue());
            template.replace ("ZW-Nettobetrag", StringUtils.printPrecision(sum, printPrecision2, currencyFormat));
            template.replace ("ZW-Mehrwertsteueraufschlag", StringUtils.printPrecision(tax, printPrecision2, currencyFormat));
            template.replace ("ZW-Gesamtbetrag", StringUtils.printPrecision(total, printPrecision2, currencyFormat));
            
            // The following fields are retrieved from either project, invoice
            // header or customer.
            
            String projektNummer = "";
            String projektNummer2 = "";
            String projektBezeichnung = "";
            String referenceNumber = "";
            String projektBemerkung = "";
            String kundenNummer = "";
            String kostenstelle = "";
            String projektBeginn = "";
            String projektEnde = "";
            String costCenter = "";
            String kundenNummerEigen = "";
            String vertragsNummer = "";
            String startDatum = "";
            String endDatum = "";
            String startDatumEngl = "";
            String endDatumEngl = "";
            String serviceStart = "";
            String serviceEnd = "";
            String serviceTimeSpan = "";
            String bestellNummer = "";
            String bestellDatum = "";
            String managerName = "";
            String managerNameTitle = "";
            String managerFirstName = "";
            String managerSurName = "";
            String managerPhone = "";
            String managerEmail = "";
            String managerFunction = "";
            String auftragsDatum = "";
            String zahlungsModalitaeten = "";
            String zahlungsArt = "";
            String serviceStartMonthYYYY = "";
            String serviceEndMonthYYYY = "";
            String projectTimeSpanMonthYYYY = "";
            String openingPhrase = "";
            String closingPhrase = "";
            String land = "";
            String billingPeriod = "";
            String bankName = "";
            String iban = "";
            String bic = "";
            String bankDetails = "";

            // The payment period starts with the config value. A positive customer value replaces
            // it, and a project value replaces both: config 30, customer 14, project 10 gives 10.
            int paymentPeriodDays = projectile.getConfig().getPaymentPeriod().intValue();
            int projektZahlungsPeriode = paymentPeriodDays;
            
            Value temp = document.getValue("Project");
            if (!temp.isNull()) {
                try {
                    DocumentLink projectLink = temp.documentLinkValue();
                    projectLink.setAccessControl(false);
                    Document project = application.getDocument (projectLink);  
    
                    temp = project.getValue("Customer");
                    // A customer set on the invoice takes precedence over the project's customer.
                    if (document.hasValue("Customer") && !document.getValue("Customer").isNull()) {
                        temp = document.getValue("Customer");
                    }
                    if (!temp.isNull()) {
                        DocumentLink customerLink = temp.documentLinkValue();
                        customerLink.setAccessControl(false);
                        Document customer = application.getDocument (customerLink);    
                        if (customer != null) {
                            temp = customer.hasValue("PaymentPeriod") ? customer.getValue("PaymentPeriod") : null;
                            if (temp != null && !temp.isNull() && temp.intValue() > 0) {
                                paymentPeriodDays = temp.intValue();
                            }
                            temp = customer.hasValue("ContactNumber") ? customer.getValue("ContactNumber") : null;
                            if (temp != null && !temp.isNull()) {
                                kundenNummer = temp.stringValue();
                            }
                            temp = customer.hasValue("CustomerNumber") ? customer.getValue("CustomerNumber") : null;
                            if (temp != null && !temp.isNull()) {
                                kundenNummerEigen = temp.stringValue();
                            }
                            if (customer.hasValue("PaymentTerms")) {
                                zahlungsModalitaeten = customer.getLocalizedValue ("PaymentTerms");
                                if (projektBeginn.equals(projektEnde)) {
                                    projektEnde = "";
                                }
                            }
                            if (customer.hasValue("VatID") && !customer.getValue("VatID").isNull()) {
                                template.replace("UStId", customer.stringValue("VatID"));
                            }
                            if (customer.hasValue("ValueAddedTaxId") && !customer.getValue("ValueAddedTaxId").isNull()) {
                                template.replace("KundenTaxNummer", customer.stringValue("ValueAddedTaxId"));
                            }
                            if (customer.hasValue("TaxId") && !customer.getValue("TaxId").isNull()) {
                                template.replace("TaxIDCustomer", customer.stringValue("TaxId"));
                            }
                        }
                    }
    
                    // ProjektNummer2 prefers the project's Number field over its Project key.
                    projektNummer = project.stringValue("Project");
                    projektNummer2 = project.stringValue("Project");
                    if (project.hasValue("Number") && !project.getValue("Number").isNull()) {
                        projektNummer2 = project.stringValue("Number");
                    }

                    if (project.hasValue("PaymentModus") && !project.getValue("PaymentModus").isNull()) {
                        zahlungsArt = project.stringValue("PaymentModus");
                    }
                    if (project.hasValue("PaymentPeriod") && !project.getValue("PaymentPeriod").isNull()) {
                        projektZahlungsPeriode = project.intValue("PaymentPeriod");
                        paymentPeriodDays = project.intValue("PaymentPeriod");
                    }
                    template.replace ("ProjektZahlungsPeriode", new Value(projektZahlungsPeriode).stringValue());

                    
                    if (project.hasValue("PaymentTerms") && !project.getValue("PaymentTerms").isNull()) {
                        zahlungsModalitaeten = project.getLocalizedValue ("PaymentTerms");                
                    }
                    // The payment terms come from the customer, then the project, then the
                    // invoice. The invoice wins only while the PaymentTerms field of the
                    // InvoiceHeader template is visible, and a missing Visible property counts as
                    // visible.
                    DocumentTemplate invoiceTemplate = application.getTemplate("InvoiceHeader");
                    Value visibleProperty = invoiceTemplate.getField("PaymentTerms").getProperty("Visible");
                    if (visibleProperty == null || visibleProperty.booleanValue()) {
                        if (document.hasValue("PaymentTerms") && !document.getValue("PaymentTerms").isNull()) {
                            zahlungsModalitaeten = document.getLocalizedValue ("PaymentTerms");                
                        }
                    }

                    projektBezeichnung = project.stringValue("Description");
                    kostenstelle = project.stringValue("CostUnit");
                    costCenter = project.stringValue("CostCenter");
                    if (project.hasValue("OpeningPhrase") && !project.getValue("OpeningPhrase").isNull()) {
                        openingPhrase = project.stringValue("OpeningPhrase");                    
                    }
                    if (project.hasValue("ClosingPhrase") && !project.getValue("ClosingPhrase").isNull()) {
                        closingPhrase = project.stringValue("ClosingPhrase");
                    }

                    projektBeginn = InvoiceHeader.formatDate(project.dateValue("ProjectBeginDatePlanning"), false);
                    projektEnde = InvoiceHeader.formatDate(project.dateValue("ProjectEndDatePlanning"), false);                    
                    if (project.hasValue("CommissionDate") && !project.getValue("CommissionDate").isNull()) {
                        auftragsDatum = project.dateValue("CommissionDate").getDateString();
                    }
                    // When begin and end format to the same text, only the begin is printed.
                    // Otherwise the begin gets a trailing dash.
                    if (projektBeginn.equals(projektEnde)) {
                        projektEnde = "";
                    } else {
                        projektBeginn += " -";
                    }

                    // With PrintICD the contract number is printed only for the Service billing
                    // period. Otherwise it is always looked up.
                    if (config != null && config.hasValue("PrintICD") && config.booleanValue("PrintICD")) {
                        if (document.hasValue("BillingPeriod")) {
                        if (!document.getValue("BillingPeriod").isNull() && document.stringValue("BillingPeriod").equals("Service")) {
                                vertragsNummer = getContractNumber(document);
                            }
                        }
                    }
                    else {
                        vertragsNummer = getContractNumber(document);
                    }
                    // The service period comes from the invoice's own date frame. If either end is
                    // missing, the project's planned dates are used.
                    DateTime[] timeFrame = InvoiceHeader.getInvoiceDateFrame (document);
                    DateTime start = timeFrame[0];
                    DateTime end = timeFrame[1];
                    if (start != null) {
                        startDatum = start.getDateString();
                        // The English variants swap dots for slashes in the formatted dates.
                        startDatumEngl = StringUtils.replace(startDatum, ".", "/");
                    }
                    if (end != null) {
                        endDatum = " - " + end.getDateString();
                        endDatumEngl = StringUtils.replace(endDatum, ".", "/");
                    }
                    if (start != null && end != null) {
                        serviceStart = start.getDateString();
                        serviceEnd = end.getDateString();
                        serviceTimeSpan = serviceStart + " - " + serviceEnd; 
                    } else {
                        serviceStart = project.dateValue("ProjectBeginDatePlanning").getDateString();
                        serviceEnd = project.dateValue("ProjectEndDatePlanning").getDateString();
                        serviceTimeSpan = serviceStart + " - " + serviceEnd;                     
                    }
                    
                    serviceStartMonthYYYY = 
                        InvoiceHeader.formatDate(project.dateValue("ProjectBeginDatePlanning"), false);
                    serviceEndMonthYYYY =
                        InvoiceHeader.formatDate(project.dateValue("ProjectEndDatePlanning"), false);
                    projectTimeSpanMonthYYYY = 
                        serviceStartMonthYYYY + " / " + serviceEndMonthYYYY;

                    if (project.hasValue("OrderNumber") && project.hasValue("OrderNumber") 
                            && !project.getValue("OrderNumber").isNull()) {
                        bestellNummer = project.stringValue("OrderNumber"); 
                    }
                    
                    if (project.hasValue("OrderDate") && project.hasValue("OrderDate")
                            && !project.getValue("OrderDate").isNull()) {
                        bestellDatum = project.stringValue("OrderDate"); 
                    }
                    
                    if (project.hasValue("ReferenceNumber") && !project.getValue("ReferenceNumber").isNull()) {
                        referenceNumber = project.stringValue("ReferenceNumber");
                    }
                    
                    if (!project.getValue("Note").isNull()) {
                        projektBemerkung = project.stringValue("Note");
                    }
                    
                    // Only the first listed project manager supplies the name, title, phone, email
                    // and function fields.
                    Project projectUtil = new Project (project);
                    ValueList managers = projectUtil.getProjectManagers();
                    if (managers.size() > 0) {
                        DocumentLink managerLink = managers.get(0).documentLinkValue();
                        
                        Document manager = null;
                        managerLink.setAccessControl(false);
                            try {
                                manager = application.getDocument(managerLink);
                            } catch (AccessException ex) {
                            } catch (DatastoreException ex) {
                               application.log (ex);
                        }
                        
                        if (manager != null) {
                           if (manager.hasValue("Title") && !manager.get("Title").isNull()) {
                                 managerNameTitle = application.getCaption("Value.Title", manager.stringValue("Title")) + " ";
                            }

                            if (manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull()) {
                                managerName += manager.stringValue("FirstName");
                                managerFirstName = manager.stringValue("FirstName");
                                managerNameTitle = managerNameTitle + manager.stringValue("FirstName") + " ";
                            }
                            if (manager.hasValue("Name") && !manager.getValue("Name").isNull()) {
                                managerName += " " + manager.stringValue("Name");
                                managerSurName = manager.stringValue("Name");                                
                                managerNameTitle = managerNameTitle + manager.stringValue("Name"); 
                            }
                            if (!manager.getValue("WorkPhone").isNull()) {
                                managerPhone = manager.stringValue("WorkPhone");
                            }
                            if (!manager.getValue("Email").isNull()) {
                                managerEmail = manager.stringValue("Email");
                            }
                            // The manager's function is taken as of the invoice date.
                            managerFunction = new Employee(manager).getFunction(date);
                        }
                    }
                } catch (AccessException ex) {
                    
                } catch (DataNotFoundException ex) {
                }
            }
            
            template.replace ("VertragsNummer", vertragsNummer);
            template.replace ("RechnungsStart", startDatum);
            template.replace ("RechnungsEnde", endDatum);
            template.replace ("RechnungsStartEngl", startDatumEngl);
            template.replace ("RechnungsEndeEngl", endDatumEngl);
            template.replace ("RechnungsStartOhne", serviceStart);
            template.replace ("RechnungsEndeOhne", serviceEnd);
            template.replace ("BestellNummer", bestellNummer);
            template.replace ("BestellDatum", bestellDatum);
            template.replace ("AuftragsNummer", bestellNummer);
            template.replace ("ManagerName", managerName);
            template.replace ("ManagerNameTitel", managerNameTitle);
            template.replace ("ManagerVorname", managerFirstName);
            template.replace ("ManagerNachname", managerSurName);
            template.replace ("ManagerTelefon", managerPhone);
            template.replace ("ManagerEmail", managerEmail);
            template.replace ("ManagerFunktion", managerFunction);
            template.replace ("AuftragsDatum", auftragsDatum);
            template.replace ("LeistungsZeitraum", serviceTimeSpan);
            template.replace ("ProjectTimeSpanMonthYYYY", projectTimeSpanMonthYYYY);
            template.replace ("ZahlungsArt", zahlungsArt);
            
            String rechnungsNummer = "";
            rechnungsNummer = document.stringValue ("Description");
            
            String khkRechnungsNummer = "";
            if (document.hasValue("KHKInvoiceId")) {
                khkRechnungsNummer = application.getCaption ("Printing", "KHK Invoice number not yet set, please bill the invoice");
                if (!document.getValue("KHKInvoiceId").isNull()) {
                    khkRechnungsNummer = document.stringValue ("KHKInvoiceId");
                }
            }
            
            String gutschriftsNummer = "";
            // An invoice number starting with "R" gives a credit number starting with "G": "R1234"
            // becomes "G1234".
            if (rechnungsNummer != null
                        && !rechnungsNummer.isEmpty()
                        && rechnungsNummer.substring(0, 1).equals("R")) {
                gutschriftsNummer = "G" + rechnungsNummer.substring(1, rechnungsNummer.length());
            }
            
            String rechnungsSchluessel = "";
            rechnungsSchluessel = document.stringValue ("Invoice");
            
            String rechnungsBemerkung = "";
            if (!document.getValue("Note").isNull()){
                rechnungsBemerkung = document.stringValue ("Note");
            }
                        
            // The due date is the invoice date plus the payment period in days. ZahlungBisAbHeute
            // counts the same days from today.
            template.replace ("Zahlungsperiode", new Value(paymentPeriodDays).stringValue());
            // Add the payment period in days.
            DateTime payUntilDate = new DateTime(date);
            payUntilDate.add (java.util.Calendar.DAY_OF_MONTH, paymentPeriodDays);
            template.replace (
                "ZahlungBis", 
                payUntilDate.getDateString());
            DateTime payUntilTodayDate = new DateTime();
            payUntilTodayDate.add (java.util.Calendar.DAY_OF_MONTH, paymentPeriodDays);
            template.replace (
                "ZahlungBisAbHeute", 
                payUntilTodayDate.getDateString());
            template.replace ("ProjektNummer", projektNummer);
            template.replace ("ProjektNummer2", projektNummer2);
            template.replace ("ProjektBezeichnung", projektBezeichnung);
            template.replace ("RechnungsNummer", rechnungsNummer);
            template.replace ("RechnungsSchluessel", rechnungsSchluessel);
            template.replace ("Referenznummer", referenceNumber);
            template.replace ("RechnungsBemerkung", rechnungsBemerkung);
            template.replace ("ProjektBemerkung", projektBemerkung);
            template.replace ("KHKRechnungsNummer", khkRechnungsNummer);
            
            template.replace ("KundenNummer", kundenNummer);
            template.replace ("KundenNummerEigen", kundenNummerEigen);
            template.replace ("Kostenstelle", kostenstelle);
            template.replace ("CostCenter", costCenter);
            template.replace ("GutschriftsNummer", gutschriftsNummer);
            template.replace ("ProjektBeginn", projektBeginn);
            template.replace ("ProjektEnde", projektEnde);
            template.replace ("ZahlungsModalitaeten", zahlungsModalitaeten);
            template.replace ("Einleitung", openingPhrase);
            template.replace ("Schluss", closingPhrase);
            
            String angebotsNummer = "";
            String angebotsBezeichnung = "";
            String angebotsDatum = "";
            
            // Offer fields are filled only when the invoice links an offer that can be loaded.
            // Errors leave them empty.
            temp = document.hasValue("Offer") ? document.getValue("Offer") : null;
            if (temp != null && !temp.isNull()) {
                try {
                    Document offer = application.getDocument(temp.documentLinkValue());
                    
                    temp = offer.hasValue("Offer") ? offer.getValue("Offer") : null;
                    if (temp != null && !temp.isNull()) {
                        angebotsNummer = temp.stringValue();
                    }
                    
                    temp = offer.hasValue("Description") ? offer.getValue("Description") : null;
                    if (temp != null && !temp.isNull()) {
                        angebotsBezeichnung = temp.stringValue();
                    }
                    
                    if (!offer.getValue("OfferDate").isNull()) {
                        angebotsDatum = offer.stringValue("OfferDate");
                    }
                } catch (AccessException ex) {
                } catch (DataNotFoundException ex) {
                }
            }
            
            template.replace ("AngebotsNummer", angebotsNummer);
            template.replace ("AngebotsBezeichnung", angebotsBezeichnung);
            template.replace ("AngebotsDatum", angebotsDatum);
            
            if (!document.getValue("Note").isNull()) {
                template.replace ("Rechnungsbemerkung", document.stringValue ("Note"));
            }            
            if (document.hasValue("InvoiceInfo") && !document.getValue("InvoiceInfo").isNull()) {
                template.replace ("Rechnungsart", document.getLocalizedValue ("InvoiceInfo"));
            }
            if (document.hasValue("InvoiceInfo") && !document.getValue("InvoiceInfo").isNull()) {
                // Uses the English label of the invoice info value, whatever the current language
                // is.
                template.replace("RechnungsartEng", document.getLocalizedValue(document.getIndex("InvoiceInfo"), document.getValue("InvoiceInfo"), "English"));
            }
            if (document.hasValue("DateBilled") && !document.getValue("DateBilled").isNull()) {
                template.replace ("DatumFakturiert", document.dateTimeValue("DateBilled").getDateString());
            }
            if (isClosingInvoice) {
                // Called after the regular totals. It passes the same total keys again with values
                // based on the budget, and it adds the table of earlier invoices.
                writeClosingInvoiceData(template, document, printCurrencyRate, currencyFormat);
            }
            template.replace ("Steuernummer", settings.getTaxNumber());
            template.replace ("UstId", settings.getVatIDNumber());
            
            template.replace ("BankName", settings.getBankName());
            template.replace ("BLZ", settings.getBankCode());
            template.replace ("KontoNummer", settings.getBankAccount());
            
            CollectionDocument previousPartialInvoices = getPreviousPartialInvoices(document);
            if (previousPartialInvoices.getDocumentCount() > 0) {
                // Counts this invoice among the billed predecessors dated up to it: 2 earlier ones
                // print "3 .".
                template.replace("AnzahlAbschlagsRechnungen", "" + (previousPartialInvoices.getDocumentCount() + 1) + " .");
            }

            // The contract note replaces the default opening text. The contract comes only from
            // the first invoice line's source.
            String vertragsBemerkung = settings.getOpeningTextInvoice();            
            
            Document contractDoc = getContract (document);            
            if (contractDoc != null) {
                if (!contractDoc.getValue("Note").isNull()) {
                    vertragsBemerkung = contractDoc.stringValue("Note");
                }
                
                if (!contractDoc.getValue("Description").isNull()) {
                    template.replace("VertragsBezeichnung", contractDoc.stringValue("Description"));
                }
                
                if (!contractDoc.getValue("DateBegin").isNull() && !contractDoc.getValue("DateEnd").isNull()) {
                    template.replace("VertragsSpanne", contractDoc.dateValue("DateBegin").getDateString() + " - " + contractDoc.dateValue("DateEnd").getDateString());
                }
            }
            
            template.replace ("VertragsBemerkung", vertragsBemerkung);
            
            String invoiceOpenningText = settings.getOpeningTextInvoice();
            // A cancellation replaces the opening text with the cancel text followed by the
            // invoice number.
            if (cancel) {
                invoiceOpenningText = settings.getOpeningTextCancelInvoice() + " " + rechnungsNummer;
            }
            template.replace ("BeginnText", invoiceOpenningText);
            
            String invoiceClosingText = settings.getClosingTextInvoice();
            if (cancel) {
                invoiceClosingText = settings.getClosingTextCancelInvoice();
            }
            template.replace ("EndeText", invoiceClosingText);
            
            if (cancel) {
                template.replace ("ZeichenStorno", settings.getSignCancelInvoice());
                template.replace ("Topic", settings.getTopicCancelInvoice());
            } else {
                template.replace ("Topic", settings.getTopicInvoice());
            }
            
            String dunNumber = "";
            String auftragNummer = "";
            String auftragDatum = "";
            // Confirmation fields are read when a linked confirmation can be loaded. Errors leave
            // them empty.
            if (document.hasValue("ConfirmationHeader") && !document.getValue("ConfirmationHeader").isNull()) {
                try {
                    Document confirmationDoc = document.followLink("ConfirmationHeader", false);
                    if (confirmationDoc != null) {
                        if (confirmationDoc.hasValue("DUNNumber") && !confirmationDoc.getValue("DUNNumber").isNull()) {
                            dunNumber = confirmationDoc.stringValue("DUNNumber");
                        }
                        if (!confirmationDoc.getValue("Description").isNull()) {
                            auftragNummer = confirmationDoc.stringValue("Description");
                        }
                        if (!confirmationDoc.getValue("ConfirmationDate").isNull()) {
                            auftragDatum = confirmationDoc.dateValue("ConfirmationDate").getDateString();
                        }
                    }
                } catch (DatastoreException ex) {
                } catch (AccessException ex) {
                }
            }
            template.replace ("DUN", dunNumber);
            template.replace ("AuftragNummer", auftragNummer);
            template.replace ("AuftragDatum", auftragDatum);
            
            String deliverDate = "";
            if (document.hasValue("DeliveryNote") && !document.getValue("DeliveryNote").isNull()) {
                try {
                    Document deliveryDoc = document.followLink("DeliveryNote", false);
                    if (deliveryDoc != null) {
                        if (deliveryDoc.hasValue("DeliveryNoteDate") && !deliveryDoc.getValue("DeliveryNoteDate").isNull()) {
                            deliverDate = deliveryDoc.dateValue("DeliveryNoteDate").getDateString();
                        }
                    }
                } catch (DatastoreException ex) {
                } catch (AccessException ex) {
                }
            }
            template.replace ("LieferDatum", deliverDate);
            
            // The rounding-difference row is added only in the ungrouped layouts, checked against
            // InvoiceTotal2 whenever that field exists.
            if (groupingMode.equals("Undefined") ||
                groupingMode.equals("No grouping")) {
                
                double invoiceTotal = document.doubleValue("InvoiceTotal");
                if (document.hasValue("InvoiceTotal2")) {
                    invoiceTotal = document.doubleValue("InvoiceTotal2");
                }
                
                template.addLineForRoundingDifference (application, "Positionen", 
                    "BruttoPosition", "Bezeichnung", "Gesamtbetrag", invoiceTotal, 
                    currencyFormat, settings.getSmallestPossibleRoundingAmount());    
            }
            
            SimpleContextData simpleContextData = template.getContext();
            // Switches the language to English only long enough to get the country and
            // billing-period captions, then restores it.
            if(document.hasValue("InvoiceEngPrint") || (document.getProperty("UseEngPrintOut")!=null && document.getProperty("UseEngPrintOut").booleanValue())) {
            	if(simpleContextData.getValue("Land")!=null) {
            		land = simpleContextData.getValue("Land").toString();
            	}
            	if(document.hasValue("BillingPeriod") && !document.getValue("BillingPeriod").isNull()) {
            		billingPeriod = document.stringValue("BillingPeriod");
            	}
            	String currentLanguage = application.getLanguage();
            	if(!currentLanguage.equals("English")) {
            		application.setLanguage("English");
            		land = application.getCaption("Value.Country", land);
            		billingPeriod = application.getCaption("Value.BillingPeriod", billingPeriod);
            		application.setLanguage(currentLanguage);
            	}
            	template.replace("LandEng", land);
            	template.replace("BillingPeriodEng", billingPeriod);
            }
            if (document.hasValue("BankDetail") && !document.getValue("BankDetail").isNull()) {
                Document bankDetailDoc = null;
                try {
					bankDetailDoc = document.followLink("BankDetail", false);
				} catch (DataNotFoundException e) {
					application.log(e);
					
				} catch (AccessException e) {
					application.log(e);
					
				}
                if(bankDetailDoc != null) {
		            // Bank details are printed only when the linked record has bank name, IBAN and
		            // BIC fields.
		            if (bankDetailDoc.hasValue("BankName") && bankDetailDoc.hasValue("IBAN") && bankDetailDoc.hasValue("BIC")) {
		            	bankName = bankDetailDoc.stringValue("BankName");
		            	iban = bankDetailDoc.stringValue("IBAN");
		            	bic = bankDetailDoc.stringValue("BIC");
		            	bankDetails = bankName+" "+iban+" "+bic;
		            	template.replace ("BankDetails", bankDetails);
		            }
                }
            }
	}
	
	
    



	/**
	 * For each previous invoice we write a line in the output text.
	 * The line contains
	 * <ul>
	 *   <li> A position number
	 *   <li> The invoice number 
	 *   <li> The name of the invoice
	 *   <li> The date of the invoice
	 *   <li> The net amount of the invoice
	 *   <li> The tax amount
	 *   <li> The total amount
	 *   <li> and the percentage of the invoice
	 * </ul>
	 */
	public static void writeClosingInvoiceData( TemplateReplacer template, Document document, double projectCurrencyRate, DecimalFormat currencyFormat ) {

		// Uses the same tax percentage for the project budget and the confirmation amount. Budget
		// 10000 at 19 gives gross 11900 and tax 1900. Earlier invoices print unconverted, while
		// the budget and confirmation lines are multiplied by the rate.
		Application application = document.getApplication();

		double totalFixedPriceNet  = InvoiceHeader.getProjectBudget( document );
		double totalFixedPriceGros = 0;
		double totalFixedPriceVat  = 0;
		
		double confirmationAmountNet  = InvoiceHeader.getConfirmationAmount( document );
		double confirmationAmountGros = 0;
		double confirmationAmountVat  = 0;

		// The tax link may be null. Then the tax stays 0 and the gross equals the net.
		DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
		if ( taxLink != null ) {
			taxLink.setAccessControl( false );
		}
		Document taxDocument = null;

		try { 
			if ( taxLink != null ) {
				taxDocument = application.getDocument( taxLink );
			}
		} catch( AccessException e ) {
			application.log( e ) ;
		} catch( DataNotFoundException e ) {
			application.log( e );
		}		

		double tax = 0;
		
		if ( taxDocument != null ) {
			tax = taxDocument.doubleValue( "TaxAmount" );
		}

		totalFixedPriceGros = totalFixedPriceNet * ( ( 100.0 + tax ) / 100.0 ); 
		totalFixedPriceVat = totalFixedPriceGros - totalFixedPriceNet;

		template.replace( "Nettobetrag", StringUtils.printPrecision( totalFixedPriceNet * projectCurrencyRate, 2, currencyFormat ) );
		template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( totalFixedPriceVat * projectCurrencyRate, 2, currencyFormat ) );
		template.replace( "Gesamtbetrag", StringUtils.printPrecision( totalFixedPriceGros * projectCurrencyRate, 2, currencyFormat ) );

		// make calculation for confirmation fees
		confirmationAmountGros = confirmationAmountNet * ( ( 100.0 + tax ) / 100.0 ); 
		confirmationAmountVat  = confirmationAmountGros - confirmationAmountNet;
		
		template.replace( "AuftragNettobetrag", StringUtils.printPrecision( confirmationAmountNet * projectCurrencyRate, 2, currencyFormat ) );
		template.replace( "AuftragMehrwertsteueraufschlag", StringUtils.printPrecision( confirmationAmountVat * projectCurrencyRate, 2, currencyFormat ) );
		template.replace( "AuftragGesamtbetrag", StringUtils.printPrecision( confirmationAmountGros * projectCurrencyRate, 2, currencyFormat ) );

		double sumNet  = 0;
		double sumVat  = 0;
		double sumGros = 0;		

		double restPercent = 100;

		CollectionDocument previousInvoices = getPreviousInvoices( document );

		// Rows follow the order returned by getPreviousInvoices.
		for( int i = 0; i < previousInvoices.getCollection().size(); i++ ) {

			Document prevInvoice       = previousInvoices.getDocument( i );

			String position          = "" + ( i + 1 );
			// Positions are zero-padded to two digits up to 9: "01" to "09", then "10".
			if ( i < 9 ) {
				position = "0" + position;
			}
			String invoiceNumber     = prevInvoice.stringValue( "Invoice" );
			String invoiceDescription = "";
			if ( !prevInvoice.getValue( "Description" ).isNull() ) {
				invoiceDescription = prevInvoice.stringValue( "Description" );
			}
			String invoiceDate       = "";
			if ( !prevInvoice.getValue( "InvoiceDate" ).isNull() ) {
				invoiceDate = prevInvoice.stringValue( "InvoiceDate" );
			}

			double netAmount = prevInvoice.doubleValue( "InvoiceAmount" );			
			double grosAmount  = prevInvoice.doubleValue( "InvoiceTotal" );
			double vatAmount = grosAmount - netAmount;
			double percent = 0;
			// A stored Percent wins. Otherwise it is the share of the budget: 3000 of 10000 gives
			// 30, which leaves 70 for AbschlussProzent.
			if ( !prevInvoice.getValue( "Percent" ).isNull() ) {
				percent = prevInvoice.doubleValue( "Percent" );
			} else if ( totalFixedPriceNet != 0 ) {
				percent = ( netAmount / totalFixedPriceNet ) * 100;
			}

			restPercent -= percent;

			// sum up the previous invoices
			sumNet  += netAmount;
			sumVat  += vatAmount;
			sumGros += grosAmount;

			String net  = StringUtils.printPrecision( netAmount , 2, currencyFormat );
			String vat  = StringUtils.printPrecision( vatAmount, 2, currencyFormat );
			String gros = StringUtils.printPrecision( grosAmount, 2, currencyFormat );
			String perc = StringUtils.printPrecision( percent, 2, currencyFormat );

			template.replacePosition( "Anzahlungen", "APosition"     , position );
			template.replacePosition( "Anzahlungen", "ARechnung"     , invoiceNumber );
			template.replacePosition( "Anzahlungen", "ARechnungsName", invoiceDescription );
			template.replacePosition( "Anzahlungen", "ADatum"        , invoiceDate );
			template.replacePosition( "Anzahlungen", "ANetto"        , net );
			template.replacePosition( "Anzahlungen", "AUmSt"         , vat );
			template.replacePosition( "Anzahlungen", "ABrutto"       , gros );
			template.replacePosition( "Anzahlungen", "AProzent"      , perc );

		}

		template.replace( "SummeNetto", StringUtils.printPrecision( sumNet, 2, currencyFormat ) );
		template.replace( "SummeUmSt", StringUtils.printPrecision( sumVat, 2, currencyFormat ) );
		template.replace( "SummeBrutto", StringUtils.printPrecision( sumGros, 2, currencyFormat ) );
		// The remaining amounts are the budget or confirmation figures minus the sums of earlier
		// invoices. A net budget of 10000 with 3000 billed gives 7000.
		template.replace( "SummeRestNetto", StringUtils.printPrecision( totalFixedPriceNet - sumNet, 2, currencyFormat ) );
		template.replace( "SummeRestMwSt", StringUtils.printPrecision( totalFixedPriceVat - sumVat, 2, currencyFormat ) );
		template.replace( "SummeRest", StringUtils.printPrecision( totalFixedPriceGros - sumGros, 2, currencyFormat ) );

		template.replace( "AuftragSummeRestNetto", StringUtils.printPrecision( confirmationAmountNet - sumNet, 2, currencyFormat ) );
		template.replace( "AuftragSummeRestMwSt", StringUtils.printPrecision( confirmationAmountVat - sumVat, 2, currencyFormat ) );
		template.replace( "AuftragSummeRest", StringUtils.printPrecision( confirmationAmountGros - sumGros, 2, currencyFormat ) );

		template.replace( "AbschlussProzent", StringUtils.printPrecision( restPercent, 2, currencyFormat ) );

	}

	/**
	 * Finds billed invoice headers of the same project, excluding this invoice's own key, sorted
	 * by InvoiceDate with the flag true. Invoices in any other status are not counted.
	 */
	protected static CollectionDocument getPreviousInvoices( Document document ) {

		Application application  = document.getApplication();

		Query query = new Query();

		query.setDocumentType( "InvoiceHeader" );
		query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
		query.add( Query.exp( "Invoice", "!=", document.getValue( "Invoice" ) ) );
		query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
		Sorting sorting = new Sorting( application );
		sorting.sort( "InvoiceDate", true );
		query.setSorting( sorting );

		return application.performQuery( query );

	}	

	/**
	 * Same as getPreviousInvoices, but limited to invoices dated on or before this invoice's date.
	 */
	protected static CollectionDocument getPreviousPartialInvoices( Document document ) {

		Application application  = document.getApplication();

		Query query = new Query();

		query.setDocumentType( "InvoiceHeader" );
		query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
		query.add( Query.exp( "Invoice", "!=", document.getValue( "Invoice" ) ) );
		query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
		query.add( Query.exp( "InvoiceDate", "<=", document.getValue( "InvoiceDate" ) ) );
		Sorting sorting = new Sorting( application );
		sorting.sort( "InvoiceDate", true );
		query.setSorting( sorting );

		return application.performQuery( query );
	}

	/**
	 * Returns true when any job-sourced line with positive hours differs from the recomputed
	 * external price × hours by more than the tolerance, after scaling. The tolerance is 0.02
	 * unless the customisation sets RoundingTolerance.
	 */
	public static boolean jobPositionAltered( Application application, Document invoice, ComputationCache recalculateCache ) {

		double checkDiff  = 0.02;
		boolean positionAltered = false;
		Projectile projectile = application.getComponentOfType( Projectile.class );
		Document config = projectile.getCustomization( "Projectile" );
		if ( config != null && config.hasValue( "RoundingTolerance" ) && ( !config.getValue( "RoundingTolerance" ).isNull() ) ) {
			checkDiff = config.doubleValue( "RoundingTolerance" );
		}

		// Prices are recomputed as of the invoice date, or as of now when there is none.
		DateTime invoiceDate = application.getLocalTime().now();
		if ( !invoice.getValue( "InvoiceDate" ).isNull() ) {
			invoiceDate = invoice.dateTimeValue( "InvoiceDate" );
		}

		ValueList invoiceLines = invoice.collectionValue( "InvoiceLines" );
		for ( int i = 0; i < invoiceLines.size(); i++ ) {
			Value lineKey = new Value( invoiceLines.get( i ).documentLinkValue() );

			DocumentLink link = lineKey.documentLinkValue();
			link.setAccessControl( false );

			Document invoiceLineDoc = null;
			try {
				invoiceLineDoc = application.getDocument( link );
			} catch( DatastoreException e ) {
				application.log( e );
			} catch( AccessException e ) {
				application.log( e );
			}
			if ( ( invoiceLineDoc != null ) && ( !invoiceLineDoc.getValue( "Source" ).isNull() ) ) {
				DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );
				sourceLink.setAccessControl( false );
				// The link type is checked before loading, so non-job lines are never fetched.
				if ( sourceLink.getType().equals( "Job" ) ) {
					Document jobDoc = null;
					try {
						jobDoc = application.getDocument( sourceLink );
					} catch( DatastoreException e ) {
						application.log( e );
					} catch( AccessException e ) {
						application.log( e );
					}
					if ( jobDoc != null ) {
						double hours = invoiceLineDoc.doubleValue( "Hours" );
						if ( hours > 0 ) {
							double hourlyPriceExternal = 0;
							try {
								// If pricing fails the price stays 0, so any line amount above 0.1
								// counts as altered (0.1 × 0.2 = 0.02).
								hourlyPriceExternal = ExternalJobPricing.getExternalPrice( jobDoc, projectile.getSettings(), invoiceDate, recalculateCache, false );
							} catch( DatastoreException e ) {
								application.log( e );
							}
							double amountExternal = invoiceLineDoc.doubleValue( "AmountExternal" );
							double checkAmount = hourlyPriceExternal * hours;
							double diff = Math.abs( checkAmount - amountExternal );
							// scale the difference before comparing it with the rounding tolerance
							diff = diff * 0.2;
							// For example, price 100 × 8 hours = 800 against 800.20 gives 0.2 ×
							// 0.2 = 0.04, which is above 0.02, so the line counts as altered.
							if ( diff > checkDiff ) {
								positionAltered = true;
							}							
						}
					}
				}
			}

		}
		return positionAltered;
	}	

	/**
	 * Returns the contract number or the empty String if there is none.
	 */
	public static String getContractNumber( Document invoiceHeader ) {

		// Looks only at the first invoice line's source. A ContractPosition yields the first key
		// of its linked contract, and a Contract yields its own Contract value. Every other case
		// returns an empty string.
		String contractNumber = "";

		if ( invoiceHeader == null ) {
			return contractNumber;
		}

		Application application = invoiceHeader.getApplication();

		// find out if this is a contract invoice:
		ValueList invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
		if ( invoiceLines.size() > 0 ) {
			// look only at the first InvoiceLine. If it's part of a contract then everything is:
			Value lineValue = invoiceLines.get( 0 );

			DocumentLink link = lineValue.documentLinkValue();
			link.setAccessControl( false );

			Document invoiceLineDoc = null;
			try {
				invoiceLineDoc = application.getDocument( link );
			} catch( DatastoreException e ) {
				application.log( e );
			} catch( AccessException e ) {
				application.log( e );
			}

			if ( ( invoiceLineDoc != null ) && ( invoiceLineDoc.hasValue( "Source" ) ) && ( !invoiceLineDoc.getValue( "Source" ).isNull() ) ) {
				DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );
				if ( sourceLink != null ) {
					sourceLink.setAccessControl( false );	
				}

				Document sourceDoc = null;

				try {
					sourceDoc = application.getDocument( sourceLink );
				} catch( DatastoreException e ) {
					application.log( e );
				} catch( AccessException e ) {
					application.log( e );
				}
				if ( sourceDoc != null ) {												
					if ( sourceDoc.getType().equals( "ContractPosition" ) ) {		
						if ( sourceDoc.hasValue( "Contract" ) ) {
							if ( !sourceDoc.getValue( "Contract" ).isNull() ) {
								DocumentLink contractLink = sourceDoc.documentLinkValue( "Contract" );
								contractLink.setAccessControl( false );
								try {
									contractNumber = Links.getFirstKey( application, contractLink );
								} catch( DataNotFoundException e ) {
									application.log( e );
								}
							}
						}
					}
					else if ( sourceDoc.getType().equals( "Contract" ) ) {
						// if this happened then the InvoiceLine has been directly applied to the Contract as source
						if ( sourceDoc.hasValue( "Contract" ) ) {
							if ( !sourceDoc.getValue( "Contract" ).isNull() ) {
								contractNumber = sourceDoc.stringValue( "Contract" );
							}
						}
					}
				}
			}

		}

		return contractNumber;
	}

	/**
	 * Returns the contract document or null if there is none.
	 */
	public static Document getContract( Document invoiceHeader ) {

		// Follows the same path as getContractNumber but returns the contract document itself. A
		// source that is a Contract is returned as it is.
		Document contractDoc = null;

		if ( invoiceHeader == null ) {
			return contractDoc;
		}

		Application application = invoiceHeader.getApplication();

		// find out if this is a contract invoice:
		ValueList invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
		if ( invoiceLines.size() > 0 ) {
			// look only at the first InvoiceLine. If it's part of a contract then everything is:
			Value lineValue = invoiceLines.get( 0 );

			DocumentLink link = lineValue.documentLinkValue();
			link.setAccessControl( false );

			Document invoiceLineDoc = null;
			try {
				invoiceLineDoc = application.getDocument( link );
			} catch( DatastoreException e ) {
				application.log( e );
			} catch( AccessException e ) {
				application.log( e );
			}

			if ( ( invoiceLineDoc != null ) && ( invoiceLineDoc.hasValue( "Source" ) ) && ( !invoiceLineDoc.getValue( "Source" ).isNull() ) ) {
				DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );
				if ( sourceLink != null ) {
					sourceLink.setAccessControl( false );	
				}

				Document sourceDoc = null;

				try {
					sourceDoc = application.getDocument( sourceLink );
				} catch( DatastoreException e ) {
					application.log( e );
				} catch( AccessException e ) {
					application.log( e );
				}
				if ( sourceDoc != null ) {												
					if ( sourceDoc.getType().equals( "ContractPosition" ) ) {		
						if ( sourceDoc.hasValue( "Contract" ) ) {
							if ( !sourceDoc.getValue( "Contract" ).isNull() ) {
								DocumentLink contractLink = sourceDoc.documentLinkValue( "Contract" );
								contractLink.setAccessControl( false );
								try {
									contractDoc = application.getDocument( contractLink );
								} catch( DatastoreException e ) {
									application.log( e );
								} catch( AccessException e ) {									
								}
							}
						}
					}
					else if ( sourceDoc.getType().equals( "Contract" ) ) {
						// if this happened then the InvoiceLine has been directly applied to the Contract as source
						contractDoc = sourceDoc;
					}
				}
			}

		}

		return contractDoc;
	}

	/**
	 * Calculates the letter for a number. I. e. 0 gives A, 1 gives B, etc.
	 */
	public static String letterForNumber( int i ) {
		// Wraps after Z: 0 gives A, 25 gives Z, 26 gives A again.
		String letter = "";

		int j = ( i % 26 ) + 65; // assigned number (for letter) starts A = 65

		char[] c = { (char) j };
		letter = new String( c );

		return letter;
	}

	/**
	 * @return Returns true if the given action command is one of the print invoices actions,
	 * i.e. either "Print" or one of the registered standard or special print actions.
	 */
	public static boolean isPrintInvoiceAction( final String actionCommand ) {
		// The command must not be null, since equals is called on it.
		return actionCommand.equals( "Print" ) || standardPrintActions.contains( actionCommand ) || specialPrintActions.contains( actionCommand );
	}

	/**
	 * @return The action command for print action, depending on the template in design mode.
	 * It defaults to {@code Print}.
	 */
	public static String getPrintActionCommand( final Application application, final String designActionCommand ) {

		// Reads the print action configured on the default InvoiceHeader template. A command
		// containing "CreditTemplate" or "DeliveryNoteTemplate" looks up the credit or delivery
		// property instead.
		DocumentTemplate template = application.getTemplate( "Default", "InvoiceHeader" );

		String propertyName = "Action_PrintInvoice";
		if ( 0 <= designActionCommand.indexOf( "CreditTemplate" ) ) {
			propertyName = "Action_PrintCredit";
		}
		else if ( 0 <= designActionCommand.indexOf( "DeliveryNoteTemplate" ) ) {
			propertyName = "Action_PrintDeliveryNote";
		}
		
		Value action = template.getProperty( propertyName );

		// "actionEvent:Print1104" yields "Print1104". A missing value, or one without that prefix,
		// falls back to "Print".
		if ( J.notNull( action ) && action.stringValue().startsWith( "actionEvent:" ) ) {
			return J.after( action.stringValue(), "actionEvent:" );
		} else {
			return "Print";
		}

	}

	public static String getTemplate( Document invoice, PrintingSettings settings ) {

		// Picks the office invoice template from the billing period, customer language and
		// TemplateType. Service billing beats a non-German language. Within each group,
		// "Consulting" and "Vertrieb" prefixes pick a variant. Without a project, or without a
		// TemplateType value, the plain invoice template is returned.
		InvoiceHeader invUtil = new InvoiceHeader( invoice );
		Document project = invUtil.getProjectDocument();

		boolean consult = false;
		boolean vertrieb = false;
		boolean english = false;
		boolean contract = false;

		String openOfficeTemplateFileName = settings.getOOInvoiceTemplate();

		if ( project != null ) {

			Project projectUtil = new Project( project );
			Document customer = projectUtil.getCustomer();

			if ( project.hasValue( "TemplateType" ) ) {

				if ( ( !invoice.getValue( "BillingPeriod" ).isNull() ) && ( invoice.stringValue( "BillingPeriod" ).equals( "Service" ) ) ) {
					contract = true;
				}
				if ( !project.getValue( "TemplateType" ).isNull() ) {

					if ( customer != null && customer.hasValue( "Language" ) ) {
						String language = "German";
						if ( !customer.getValue( "Language" ).isNull() ) {
							language = customer.stringValue( "Language" );
						}

						if ( !language.equals( "German" ) ) {
							english = true;
						}
					}

					String temp = project.stringValue( "TemplateType" );
					if ( temp.startsWith( "Vertrieb" ) ) {
						vertrieb = true;
					} else if ( temp.startsWith( "Consulting" ) ) {
						consult = true;
					}
					// Example: a German customer, not on Service billing, with a "Consulting" type
					// gets the CONS template. A Service invoice of a "Vertrieb" project gets the
					// Contract_VERT template.
					if ( !( contract || english ) ) {

						if ( consult ) {
							openOfficeTemplateFileName = settings.getOOInvoiceTemplate_CONS();
						} else if ( vertrieb ) {
							openOfficeTemplateFileName = settings.getOOInvoiceTemplate_VERT();
						}

					} else {
						if ( contract ) {
							openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Contract();
							if ( consult ) {
								openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Contract_CONS();
							} else if ( vertrieb ) {
								openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Contract_VERT();
							}
						} else if ( english ) {
							openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Engl();
							if ( consult ) {
								openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Engl_CONS();
							} else if ( vertrieb ) {
								openOfficeTemplateFileName = settings.getOOInvoiceTemplate_Engl_VERT();
							}
						}
					} // endif contract or english

				}
			}
		}

		return openOfficeTemplateFileName;

	}


/**
 * Logic for printing invoices.
 */

	
	
	private static void printInvoiceImpl(
			View view,
			Application application,
			Projectile projectile,
			PrintingSettings printingSettings,
			Document document,
			String customName,
			File openOfficeTemplate,
			boolean useDialog )
	{
		// Builds the output file name from the command, maps the command to an output type and
		// prints. A command with no branch prints nothing.
		boolean displayResult = true;
		String invoiceNo = document.stringValue( "Invoice" );
		// The invoice number is made safe for use as a file name before it becomes part of one.
		invoiceNo = StringUtils.purifyFileName( invoiceNo );
		
		SystemDocument systemDoc = projectile.getSystemDocument();
		String fileDirectory = projectile.getInvoicePath();
		String urlBase = FileUtils.getUrlBase( application, true );
		
		File fileDir = new File( fileDirectory );
		// Creates the invoice directory if needed, before the file name is built.
		fileDir.mkdirs();
		
		String fileName = fileDirectory;
		String fName = "";
		PrintingContext.Type printingType = PrintingContext.Type.Invoice;
		// Any command ending in DeliveryNote gives "DeliveryNote_<no>.rtf". The three credit
		// commands give "Credit_", Print27Auftrag gives "Confirm_", and other commands give
		// "Invoice_", ending in .rtf for RTF display and .html otherwise.
		if ( customName.endsWith( "DeliveryNote" ) ) {
			fName += "DeliveryNote_" + invoiceNo + ".rtf";
			printingType = PrintingContext.Type.DeliveryNote;
		} else if ( customName.equals( "PrintCredit" ) || customName.equals( "PrintCreditCancel" ) || customName.equals( "PrintCredit1359" )) {
			fName += "Credit_" + invoiceNo + ".rtf";
			printingType = PrintingContext.Type.Credit;
		} else if ( customName.equals( "Print27Auftrag" ) ) {
			fName += "Confirm_" + invoiceNo + ".rtf";
		} else if ( systemDoc.getDisplayOption().equals( "RTF" ) ) {
			if ( customName.equals( "Print174" ) )
				fName += invoiceNo + "_Rechnung.rtf";
			else
				fName += "Invoice_" + invoiceNo + ".rtf";
		} else
			fName += "Invoice_" + invoiceNo + ".html";
		
		String filePattern = null;
		// A pattern is used only with office printing. The ".dummyext" ending is harmless, because
		// print keeps only the name without its extension.
		if ( printingSettings.getEnableOpenOffice() )
			filePattern = printingSettings.getFilePatternInvoice();
		if ( StringUtils.isNotEmpty( filePattern ) ) {
			// pattern comes from settings
			PrintingContext context = new PrintingContext( application, printingType, document );
			fName = PrintOutUtils.getFileName( filePattern, context ) + ".dummyext";
		}
		fileName += File.separator + fName;
		
		EasyFile file = new EasyFile( new File( fileName ) );
		
		EasyFile result = null;
		// The same Value is handed to print. If print queued the job, the flag comes back true and
		// the display and status update are skipped.
		Value queueMode = new Value( false );
		// The link argument is built from the URL base and the invoice number. print uses it only
		// when writing RTF output.
		if ( customName.equals( "PrintDeliveryNote" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/DeliveryNote_" + invoiceNo,
					PRINT_DELIVERY,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintCredit" ) || customName.equals( "PrintCreditCancel" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Credit_" + invoiceNo,
					PRINT_CREDIT,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintCredit1702" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Credit_" + invoiceNo,
					PRINT_1702_CREDIT,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_INVOICE,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print_NoLogo" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_NOLOGO,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintInvoiceInternational" ) )
			result = InvoicePrintOut.print( // print "international" invoices
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_INVOICE,
					"Undefined",
					false,
					true,
					false,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintInvoiceCancel" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_CANCEL,
					"Undefined",
					false,
					false,
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintInvoiceCancelNoLogo" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_NOLOGO,
					"Undefined",
					false,
					false,
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print449" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_449,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print429" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_429,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1104" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1104,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print826Eng" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_826_ENG,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print1104NoLogo" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1104_NOLOGO,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print1104Employee" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1104_EMPLOYEE,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print1104EmployeeNoLogo" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1104_EMPLOYEE_NOLOGO,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.startsWith( "Print1104Delivery" ) ) {
			// only print a delivery note if the document has a delivery note date field
			if ( document.hasValue( "DeliveryNoteDate" ) ) {
				// The confirmed form prints immediately, without a status change here.
				if ( customName.equals( "Print1104DeliveryYes" ) )
					result = InvoicePrintOut.print(
							file,
							document,
							urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
							PRINT_1104_DELIVERY,
							openOfficeTemplate,
							useDialog,
							queueMode  );
				else {
					// no "Yes" coming as customname
					
					// Check if DeliveryNoteDate value is not null
					if ( !document.getValue( "DeliveryNoteDate" ).isNull() ) {
						// if the delivery note was already printed we ask before printing again
						view.showDialog( new ViewDialog(
								(byte) 4,
								application.getCaption( "Warning", "Delivery note has already been printed, do you want to print it out again?" ),
								"actionEvent:Print1104Delivery",
								ViewDialog.yesNoOptions(),
								ViewDialog.yesNoCaptions( application ) ) );
						return;
					}
					
					result = InvoicePrintOut.print( // print delivery note
							file,
							document,
							urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
							PRINT_1104_DELIVERY,
							openOfficeTemplate,
							useDialog,
							queueMode  );
					
					// Runs only for synchronous prints. Queued prints are updated by the
					// after-action once the task has finished.
					if ( !queueMode.booleanValue() ) {
						// update invoice status
						String invoiceStatus = getInvoiceStatus( document );
						// Only a document still in NO_INVOICE moves to DELIVERY_NOTE with today's
						// date. ApplicationException is ignored, and datastore errors are logged.
						if ( invoiceStatus.equals( InvoiceStatus.NO_INVOICE.toString() ) )
							try {
								document.setValue( "InvoiceStatus", new Value( InvoiceStatus.DELIVERY_NOTE.toString() ) );
								document.setValue( "DeliveryNoteDate", new Value( new DateTime() ) );
								document.save( true );
							} catch (ApplicationException e) {
								
							} catch (DatastoreException e) {
								application.log(e);
							}
					}
				}
			}
		}
        else if ( customName.equals( "Print843" ) )
            result = InvoicePrintOut.print(
                    file,
                    document,
                    urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
                    PRINT_843,
                    openOfficeTemplate,
                    useDialog,
                    queueMode  );
        else if ( customName.equals( "Print843DeliveryNote" ) )
            result = InvoicePrintOut.print(
                    file,
                    document,
                    urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
                    PRINT_843_DELIVERY,
                    openOfficeTemplate,
                    useDialog,
                    queueMode  );
		else if ( customName.equals( "Print595" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_595,
					openOfficeTemplate,
					useDialog,
					queueMode  );
		else if ( customName.equals( "Print957" ) )
			result =  InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_957,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print27" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_27,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print27Auftrag" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_27_AUFTRAG,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print766" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_766,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print174" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_174,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1134" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1134,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1134Sum" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1134_SUM,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1134DeliveryNote" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1134_DELIVERY,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1134SumDeliveryNote" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1134_DELIVERY_SUM,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1192" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1192,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1202" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1202,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1202_Expense_Days" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1202_EXPENSE_DAYS,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1166_Combined" ) || customName.equals( "Print1166_CombinedYes" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1166_COMBINED,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print938" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_938,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print938_TimeSheet" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_938_TIMESHEET,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1225" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1225,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1359" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1359,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1359Grouped" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1359_GROUPED,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1359Pd" ) )
			result = InvoicePrintOut.print( // with man days displayed
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1359,
					"Undefined",
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1359GroupedPd" ) )
			result = InvoicePrintOut.print( // grouped, with man days displayed
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1359_GROUPED,
					"Undefined",
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintCredit1359" ) )
			result = InvoicePrintOut.print( // print credit note
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1359_CREDIT,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1449,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449v2" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1449v2,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449v3" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1449v3,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449Credit" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1449_CREDIT,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449Creditv2" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1449v2_CREDIT,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1449Creditv3" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1449v3_CREDIT,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1625" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1625,
					"Undefined",
					true,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1451" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1451,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1601" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1601,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "PrintCredit1601" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1601_CREDIT,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1453" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1453,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1702" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1702,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1517" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1517,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print1516" ) )
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_1516,
					openOfficeTemplate,
					useDialog,
					queueMode );
		else if ( customName.equals( "Print2033Auto" ) ) {
			result = InvoicePrintOut.print(
					file,
					document,
					urlBase + "?f=" + "$invoices/Invoice_" + invoiceNo,
					PRINT_2033_AUTO,
					openOfficeTemplate,
					useDialog,
					queueMode );
			// This type is printed without showing the result to the user.
			displayResult = false;
		}
		
		// The caption chooses the result title: Delivery Note, Credit or Invoice.
		String caption = "Invoice";
		if ( customName.endsWith( "DeliveryNote" ) )
			caption = "Delivery Note";
		else if ( customName.startsWith( "PrintCredit" ) )
			caption = "Credit";
		
		// result stays null when no branch matched or the delivery branch returned early, and then
		// nothing is shown.
		if ( result != null ) {
			if ( displayResult ) {
				// display file to user
				if ( !queueMode.booleanValue() ) {
					PrintOutUtils.displayResult( application, result, application.getCaption( "Application", caption ) );
				}
			}
		}
	}	


  /**
   * Opens the template designer for a template of the given name. With one match it opens at once,
   * and with several the user picks first. With office printing off or no match, nothing happens.
   */
  public static void designTemplate(
    Application application, Projectile projectile, View view, String templateName, String designActionCommand
  ) throws Exception{
    Document document = view.getDocument();
    PrintingSettings settings = projectile.getPrintingSettings();
    boolean enableOpenOffice = settings.getEnableOpenOffice();

    List<File> templates = Collections.emptyList();
    if( enableOpenOffice ){
      File dir = new File( Fullname.fullname( settings.getOOTemplateDir() ) );
      templates = PrintOutUtils.findTemplates( dir, templateName, document );
    }

    // The designer gets a PrintAction built from the template's configured command, so it can
    // print with the template being edited.
    String printActionName = getPrintActionCommand( application, designActionCommand );
    PrintAction printAction = new PrintAction( view, application, projectile, settings, document, printActionName );

    DesignAction designTemplate = new DesignAction( application, view, printAction, templateName );
    if( templates.size() == 1 ){
      designTemplate.call( templates.get( 0 ) );
    }else if( templates.size() > 1 ){
      PrintOutUtils.selectOfficeTemplate( view, templates, designTemplate );
    }
  }


  /** Opens the template designer for the template that was chosen. */
  static class DesignAction implements TemplateSelectedCallback{

    /**
     * printAction must be a PrintAction at runtime, because call casts it to read the action
     * command.
     */
    private Application application;
    private View view;
    private TemplateSelectedCallback printAction;
    private String baseTemplateName;

    public DesignAction( Application application, View view, TemplateSelectedCallback printAction, String baseTemplateName ){
      this.application = application;
      this.view = view;
      this.printAction = printAction;
      this.baseTemplateName = baseTemplateName;
    }

    /**
     * Opens the designer for the chosen file. It passes the action string, the print callback and
     * the base template name, so printing from the designer goes through PrintAction.call again.
     */
    public void call( File selectedTemplate ) throws Exception{
      application.show(
        new TemplateDesigning(
          application, view, "actionEvent:" + ( (PrintAction)printAction ).getActionCommand(), 
          selectedTemplate, printAction, this.baseTemplateName
        )
      );
    }
  }
}
