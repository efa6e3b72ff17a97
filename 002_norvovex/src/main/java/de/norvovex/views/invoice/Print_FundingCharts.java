/*
 * Builds two RTF funding documents from invoice and project data: a reimbursement request and a
 * proof of usage. Each print method loads a template whose path comes from a system property,
 * writing the bundled default into the system defaults when that property is unset. It then fills
 * placeholders from the Funding customization, the project's additional information and the
 * customer, and fills repeating cost rows per cost type. The cost rows come from
 * getInvoiceAmountByCostTypes, which takes the cost types gathered by getCostTypes and
 * addSubCostTypes, sums line amounts through getInvoiceAmountOfCostType and adds the same-year
 * billed invoices found by getLastInvoices. The filled file is written under the invoice path, and
 * a link to it is shown in a new view through fullScreen.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.SystemDocument;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Holds only static helpers and keeps no state between calls, so each print call recomputes
 * everything from the documents passed in.
 */
public class Print_FundingCharts {

	public static final byte PRINT_INVOICE = 0;
	
	/**
	 * Writes the reimbursement request for one invoice header. The cost table shows, per cost
	 * type, the amount billed earlier in the same year and the cumulative amount including this
	 * invoice.
	 */
	public static void printReimbursement(View view, Document invoiceHeader) {
		Application application = invoiceHeader.getApplication();
		Projectile projectile = application.getComponentOfType(
				Projectile.class);
		// Federal share as a percentage, not a fraction. It is divided by 100 in the sums and
		// printed unchanged into the Bundesanteil placeholder; a non-null Number01 in the
		// project's additional information replaces the default of 47.
		double bundesAnteil = 47;
		
		InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
		Document project = invUtil.getProjectDocument();
		Project projectUtil = new Project(project);
		// The result may be null, so every later read of detail first checks it against null.
		Document detail = project.getAdditionalInformation(false);
		
		if (detail != null && detail.hasValue("Number01") && !detail.getValue(
				"Number01").isNull()) {
			bundesAnteil = detail.doubleValue("Number01");
		}
		
		String printConstant = projectile.getDefaultCurrency().getPrintConstant();
		
		// State 0 is treated as an unsaved document: the user sees a dialog and no file is
		// written.
		if (invoiceHeader.getState() == 0) {
			view.showDialog(new ViewDialog((byte) 1, application.getCaption(
					"System", "Please save the Document before performing Actions with it"), null));
			return;
		}
		
		// The download link depends on the servlet URL and on rewriting by the application, so
		// outside a servlet application the method returns without writing anything and without a
		// dialog.
		if (!(application instanceof ServletApplication))
			return;
		
		String name = invoiceHeader.stringValue("Invoice");
		// The purified invoice number becomes part of the file name Invoice_<name>.rtf in the
		// invoice path.
		name = StringUtils.purifyFileName(name);
		String printFileName = projectile.getInvoicePath();
		String fileServlet = ((ServletApplication) application).getServletURL() + "File";
		
		// Creates the invoice directory and any missing parents; the result of mkdirs is ignored,
		// so an existing directory is fine.
		new File(printFileName).mkdirs();
		
		printFileName = printFileName + File.separator + "Invoice_" + name + ".rtf";
		// Addresses the same file through the File servlet with the $invoices prefix instead of
		// the disk path; this URL is the link shown to the user at the end.
		String raw = fileServlet + "?f=" + "$invoices/Invoice_" + name + ".rtf";
		raw = ((URLRewriter) application).rewrite(raw);
		
		// find Template
		Value templateFile = application.getSystemProperty(
				"RequirementTemplate");
		// When RequirementTemplate is unset, the bundled template path is used and stored in the
		// System/Default config document so later calls find it. A failure to store it is only
		// logged, and printing goes on with the bundled path.
		if (templateFile == null || templateFile.isNull()) {
			// use pre-installed template
			templateFile = new Value("config/templates/RequirementTemplate.rtf");
			// store property in System Defaults
			try {
				Document systemDefault = application.getDocument(new DocumentLink(
				"//.:Config/System/Default"));
				systemDefault.addValue("RequirementTemplate", templateFile, false);
				systemDefault.save(true);
			} catch (Exception ex) {
				application.log(ex);
			}
		}
		// The property holds a path relative to the full name of the current directory, for
		// example config/templates/RequirementTemplate.rtf.
		String requirementTemplate = Fullname.fullname(".") + File.separator
						+ templateFile.stringValue();
		TemplateReplacer template = new TemplateReplacer(requirementTemplate);
		
		// Load data
		Document configFunding = projectile.getCustomization(
				"Funding");
		
		// write Address
		Map addressFieldMap = PrintInvoice_Address.writeAddress(invoiceHeader,
				projectUtil, application, (byte) 0, false);
		// Each key of the address map is a placeholder name and its value is the replacement text;
		// the map is untyped, which is why both are cast to String.
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while (addressFieldIterator.hasNext()) {
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get(
					addressFieldKey);
			template.replace(addressFieldKey, addressField);
		}
		
		//Allgemeine Daten
		DateTime today = new DateTime();
		// Uses today's date, not the invoice date.
		template.replace("DatumHeute", today.getDateString());
		
		//Bundesanteil
		template.replace(
				"Bundesanteil",
				StringUtils.printPrecision(bundesAnteil, 2)
				);
		
		//Jahr & Vorjahr
			 	DateTime invoiceDate = new DateTime();
				// The year is taken from DateBegin if it is set, else from InvoiceDate, else from
				// today. For example, a DateBegin in year N prints N as JahrHeute and N-1 as
				// VorJahr.
				if (!invoiceHeader.getValue("DateBegin").isNull())
					invoiceDate = invoiceHeader.dateValue("DateBegin");
				else
					if (!invoiceHeader.getValue("InvoiceDate").isNull())
						invoiceDate = invoiceHeader.dateValue("InvoiceDate");
		int jahr = invoiceDate.get(Calendar.YEAR);
		String jahrAbrechnung = new Value(jahr).stringValue();
		String vorjahrAbrechnung = new Value(jahr-1).stringValue();
		  template.replace("JahrHeute", jahrAbrechnung);
		  template.replace("VorJahr", vorjahrAbrechnung);
			
		// Daten der Rechnung
		String betreff = "";
		// The subject defaults to the Foerderkennzeichen of the Funding customization. A non-null
		// Text01 in the project's additional information takes precedence over it.
		if (configFunding != null && configFunding.hasValue("Foerderkennzeichen"))
					betreff = configFunding.stringValue("Foerderkennzeichen");
		// if there is an more project specific code -> overwrite the default
		if (detail != null && detail.hasValue("Text01") && !detail.getValue("Text01").isNull()) {
					betreff = detail.stringValue("Text01");
		}
		  template.replace("Rechnungsbezeichnung", betreff);
		//Daten des Kunden
			Document customer = projectUtil.getCustomer();
			
			// The customer fields are read from the project's customer document, not from the
			// invoice header.
			String descript1 = customer.stringValue("Customer1");
			String descript2 = customer.stringValue("Customer2");
			String descript3 = customer.stringValue("Customer3");
			String street = customer.stringValue("Address");
			String postalCode = customer.stringValue("PostalCode");
			String customerCity = customer.stringValue("City");
			
			 template.replace("KundeBezeichnung1", descript1);
			 template.replace("KundeBezeichnung2", descript2);
			 template.replace("KundeBezeichnung3", descript3); 
			 template.replace("KundenStrasse", street); 	 
			 template.replace("KundePLZ", postalCode);
			 template.replace("KundeOrt", customerCity);
			 
		//Daten aus der Überweisungsvorlage
			 String city = "";
			 // Each bank and recipient field falls back to an empty string when the Funding
			 // customization or the field is missing, so its placeholder is still replaced.
			 if (configFunding != null && configFunding.hasValue("Standort"))
			 	city = configFunding.stringValue("Standort");
			 	template.replace("Standort", city);
			 	
			 String bank = "";
			 if (configFunding != null && configFunding.hasValue("Bank"))
				bank = configFunding.stringValue("Bank");
				template.replace("Bank", bank);
			 
			 String blz = "";
			 if (configFunding != null && configFunding.hasValue("BLZ"))
			 	blz = configFunding.stringValue("BLZ");
			 template.replace("BLZ", blz);
			 	
			 String accountNumber = "";
			 if (configFunding != null && configFunding.hasValue("Kontonummer"))
			 	accountNumber = configFunding.stringValue("Kontonummer");
			 	template.replace("Kontonummer",accountNumber);
			 	
			 String company = "";
			 if (configFunding != null && configFunding.hasValue("Firmenname"))
			 	company = configFunding.stringValue("Firmenname");
			 	template.replace("Zuwendungsempfaenger",company);
		//Währung des Projekts
			 template.replace("Waehrung", printConstant);

			// The empty default makes the loop below run zero times if the query fails. The error
			// goes to the application's handler, and the document is still printed with zero sums.
			Vector amountsForCostType = new Vector();
		    try {
				amountsForCostType = getInvoiceAmountByCostTypes(invoiceHeader,project);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
			
			double costSum = 0;
			double lastCostSum = 0;
			// Each cost type fills one repeated Kosten row. KostenBetrag is the cumulative amount
			// (earlier billed plus this invoice), and LetzteKosten is the earlier billed part
			// alone.
			for (int i = 0; i < amountsForCostType.size(); i++) {
				String costName = "";
				double costAmount = 0;
				CostTypeAndAmount costStruct = (CostTypeAndAmount) amountsForCostType.elementAt(
						i);
				Document cost = costStruct.cost;
				costName = cost.stringValue("Cost");
				costAmount = costStruct.amount;
				double costLastAmount = costStruct.lastAmount;
				costSum += costAmount;
				lastCostSum += costLastAmount;
				template.replacePosition("Kosten", "KostenNamen", costName);
				template.replacePosition("Kosten", "KostenBetrag", StringUtils.printPrecision(
						costAmount + costLastAmount, 2));
				template.replacePosition("Kosten", "LetzteKosten", StringUtils.printPrecision(
						costLastAmount, 2));
			}
			
			
			// Example with a 47 percent share, 1000 billed earlier and 500 on this invoice: summeA
			// 1000, summeB 1500, summe14 470, summe15 705, summe16 -235 and summe19 235. So
			// summe19 equals the federal share of this invoice alone.
			double summeA = lastCostSum;
			double summeB = lastCostSum + costSum;
			
			double summe14 = summeA * (bundesAnteil / 100);
			double summe15 = summeB * (bundesAnteil / 100);
			double summe16 = summe14 - summe15;
			double summe19 = -summe16;
			template.replace("SummeKostenstellen",StringUtils.printPrecision(summeB, 2));
			template.replace("SummeLetzteKostenstellen",StringUtils.printPrecision(summeA, 2));
		    template.replace("SummeLetzteMinusBundesanteil",StringUtils.printPrecision(summe14,2));
		    template.replace("SummeMinusBundesanteil",StringUtils.printPrecision(summe15, 2));
		    template.replace("DerZeitigerKassenbestand",StringUtils.printPrecision(summe16, 2));
		    template.replace("Summe19",StringUtils.printPrecision(summe19, 2));
			// print Template
			template.print(printFileName, fileServlet + "?f=" + "$invoices/Invoice_" + name);
			// The template is not used after this explicit finalize call.
			template.finalize();
		
		// Show Printable Version (or error dialog)
		try {
			// The link opens the RTF in a new window. An ApplicationException raised while
			// building the view goes to the application's handler instead of propagating.
			fullScreen(application, printFileName, "Invoice", 
					"<a href=\"" + raw + "\" target=\"_new\">" +
					application.getCaption("Printable Version") + "</a>");
		} catch (ApplicationException ex) {
			application.handleException(ex);
		}
	}
	
	/** Prints a Proof of Usage */
	public static void printProof(View view, Document invoiceHeader) {
		Application application = invoiceHeader.getApplication();
		Projectile projectile = application.getComponentOfType(
				Projectile.class);
		InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
		Document project = invUtil.getProjectDocument();
		// Same default share as printReimbursement. A non-null DateTime01 in the additional
		// information is printed into AdditionalInfoDate as a date string; otherwise that
		// placeholder gets an empty string.
		double bundesAnteil = 47;
		String additionalDate = "";
		
		Document detail = project.getAdditionalInformation(false);
		
		if (detail != null) {
			if (detail.hasValue("Number01") && !detail.getValue("Number01").isNull()) {
				bundesAnteil = detail.doubleValue("Number01");
			}
			// and additionalDate
			if (detail.hasValue("DateTime01") && !detail.getValue("DateTime01").isNull()) {
				additionalDate = detail.dateValue("DateTime01").getDateString();
			}

		}
		
		String printConstant = projectile.getDefaultCurrency().getPrintConstant();
		
		// Same unsaved-document and servlet checks as printReimbursement. The proof is written to
		// the same Invoice_<name>.rtf file, so it replaces any reimbursement file printed earlier
		// for this invoice.
		if (invoiceHeader.getState() == 0) {
			view.showDialog(new ViewDialog((byte) 1, application.getCaption(
					"System", "Please save the Document before performing Actions with it"), null));
			return;
		}
		
		if (!(application instanceof ServletApplication))
			return;
		
		String name = invoiceHeader.stringValue("Invoice");
		name = StringUtils.purifyFileName(name);
		String printFileName = projectile.getInvoicePath();
		String fileServlet = ((ServletApplication) application).getServletURL() + "File";
		
		
		new File(printFileName).mkdirs();
		
		printFileName = printFileName + File.separator + "Invoice_" + name + ".rtf";
		String raw = fileServlet + "?f=" + "$invoices/Invoice_" + name + ".rtf";
		raw = ((URLRewriter) application).rewrite(raw);
		
		// find Template
		Value templateFile = application.getSystemProperty(
				"ProofOfUsageTemplate");
		// Same fallback as for RequirementTemplate, under the ProofOfUsageTemplate property and
		// with its own bundled file.
		if (templateFile == null || templateFile.isNull()) {
			// use pre-installed template
			templateFile = new Value("config/templates/ProofOfUsageTemplate.rtf");
			// store property in System Defaults
			try {
				Document systemDefault = application.getDocument(new DocumentLink(
				"//.:Config/System/Default"));
				systemDefault.addValue("ProofOfUsageTemplate", templateFile, false);
				systemDefault.save(true);
			} catch (Exception ex) {
				application.log(ex);
			}
		}
		String proofTemplate = Fullname.fullname(".") + File.separator
						+ templateFile.stringValue();
		TemplateReplacer template = new TemplateReplacer(proofTemplate);
		
		//Load Data
		DateTime begin = null;
		DateTime end = null;
		String beginString = "";
		String endString = "";
		
		template.replace("Waehrung", printConstant);
		// Data from additonalInformation 
		template.replace("AdditionalInfoDate", additionalDate);
		
		Document configFunding = projectile.getCustomization(
				"Funding");	
		String promotionID = ""; // Foerderkennzeichen
		if (configFunding != null && configFunding.hasValue("Foerderkennzeichen"))
			promotionID = configFunding.stringValue("Foerderkennzeichen");
		// if there is an more project specific code -> overwrite the default
		if (detail != null && detail.hasValue("Text01") && !detail.getValue("Text01").isNull()) {
			promotionID = detail.stringValue("Text01");
		}
		
		template.replace("Foerderkennzeichen", promotionID);
		
		String company = ""; // Zuwendungsempfaenger
		if (configFunding != null && configFunding.hasValue("Firmenname"))
			company = configFunding.stringValue("Firmenname");
		template.replace("Zuwendungsempfaenger",company);
		
		//Daten des Projekts
		String projektBezeichnung = project.stringValue("Description");
		template.replace("Thema",projektBezeichnung);
		// The planned begin and end dates are optional; an absent or null value leaves the
		// placeholder empty.
		if (project.hasValue("ProjectBeginDatePlanning") &&
				!project.getValue("ProjectBeginDatePlanning").isNull())
		begin = new DateTime(project.dateValue("ProjectBeginDatePlanning"));
		if (project.hasValue("ProjectEndDatePlanning") &&
				!project.getValue("ProjectEndDatePlanning").isNull())
		end = new DateTime(project.dateValue("ProjectEndDatePlanning"));		
		if (begin != null)
			beginString = begin.getDateString();
		if (end != null)
			endString = end.getDateString();
		template.replace("ProjektBeginn", beginString);
		template.replace("ProjektEnde", endString);
		
		//Datum von Heute
		DateTime now = new DateTime();
		String nowString = now.getDateString();
		template.replace("DatumHeute", nowString);

		// Calculate Sums etc.
		Vector amountsLinesForCostType = new Vector();
		try {
			// Sums the invoice lines per cost type, for the PositionenBetrag column.
			amountsLinesForCostType = getInvoiceAmountByCostTypes(invoiceHeader, project);
		} catch (DatastoreException ex) {
			application.handleException(ex);
		}
		Vector amountsBudgetsForCostType = new Vector();
		try {
			// Passing the project as the document makes getInvoiceAmountOfCostType sum the
			// project's actual budgets by BudgetExtern instead of invoice lines.
			amountsBudgetsForCostType = getInvoiceAmountByCostTypes(project, project);
		} catch (DatastoreException ex) {
			application.handleException(ex);
		}
		
		double costBudgetSum = 0;
		double costLinesSum = 0;
		// The loop runs over the budget list and reads the line list at the same index. Index i is
		// taken to be the same cost type in both lists, because both lists come from getCostTypes.
		for (int i = 0; i < amountsBudgetsForCostType.size(); i++) {
			String costName = "";
			String costDescription = "";
			double costAmount = 0;
			CostTypeAndAmount costStruct = (CostTypeAndAmount) amountsBudgetsForCostType.elementAt(
					i);
			Document cost = costStruct.cost;
			costName = cost.stringValue("Cost");
			costDescription = cost.stringValue("Description");
			costAmount = costStruct.amount;
			costBudgetSum += costAmount;
			template.replacePosition("Kosten", "KostenNamen",
					costName + " " + costDescription);
			template.replacePosition("Kosten", "BudgetBetrag", StringUtils.printPrecision(costAmount,
					2));
			costStruct = (CostTypeAndAmount) amountsLinesForCostType.elementAt(
					i);
			costAmount = costStruct.amount;
			costLinesSum += costAmount;
			template.replacePosition("Kosten", "PositionenBetrag",
					StringUtils.printPrecision(costAmount, 2));
		}		
		
		template.replace("SummeBudgets", StringUtils.printPrecision(costBudgetSum, 2));
		template.replace("SummeLines", StringUtils.printPrecision(costLinesSum, 2));
		
		// bundesAnteil & Autor-Anteil
		double summe47 = 0;
		double summe53 = 0;
		// Example: budgets summing to 2000 with a 47 percent share give Summe47 940 and Summe53
		// 1060. Both parts are split from the budget sum, not from the invoice lines.
		summe47 = costBudgetSum * (bundesAnteil / 100);
		summe53 = costBudgetSum * ((100 - bundesAnteil) / 100);
		template.replace("Summe47", StringUtils.printPrecision(summe47, 2));
		template.replace("Summe53", StringUtils.printPrecision(summe53, 2));
		template.replace("BundesAnteil", StringUtils.printPrecision(bundesAnteil, 2));
		
		// print Template
		template.print(printFileName, fileServlet + "?f=" + "$invoices/Invoice_" + name);
		template.finalize();
	
	// Show Printable Version (or error dialog)
	try {
		fullScreen(application, printFileName, "Invoice", 
				"<a href=\"" + raw + "\" target=\"_new\">" +
				application.getCaption("Printable Version") + "</a>");
	} catch (ApplicationException ex) {
		application.handleException(ex);
	}
	}
	
	// -----------------------------------------------
	// Protected ------------------------------------
	// -----------------------------------------------

	protected static class CostTypeAndAmount {
		/**
		 * One row of the cost table. It holds the cost type, the amount summed for it on the given
		 * document, and the total for that type from the other same-year billed invoices, which is
		 * 0 when there is no invoice date.
		 */
		public Document cost;
		public double amount;
		public double lastAmount;

		public CostTypeAndAmount(Document cost, double amount, double lAmount) {
			this.cost = cost;
			this.amount = amount;
			this.lastAmount = lAmount;
		}
	}

	/**
	 * Sums the amounts of the given invoice (or project budgets) per cost type,
	 * together with the amounts of the billed invoices of the same year.
	 */
	protected static Vector getInvoiceAmountByCostTypes(Document invoice, Document project) 
			throws DatastoreException {
		Application application = invoice.getApplication();
		Vector costTypes = getCostTypes(application); /* of Document as Cost */
		Vector invoiceAmounts = new Vector();
		// Earlier invoices are queried only when the document has an InvoiceDate value; otherwise
		// every lastAmount stays 0.
		DateTime invoiceDate = null;
		if (invoice.hasValue("InvoiceDate")){
			invoiceDate =invoice.dateValue("InvoiceDate");
		}
		CollectionDocument lastInvoices = null;
		if (invoiceDate != null) {
			lastInvoices = getLastInvoices(invoiceDate, project);
		}
		for (int i = 0; i < costTypes.size(); i++) {
			Document costType = (Document) costTypes.elementAt(i);
			double costAmount = getInvoiceAmountOfCostType(invoice, costType);
			double lastCostAmount = 0;
			if (lastInvoices != null) {
				for (int j = 0; j < lastInvoices.getDocumentCount(); j++) {
					Document lastInvoice = lastInvoices.getDocument(j);
					// The query also returns the current invoice once it is billed, so it is
					// skipped by link comparison to avoid counting its amount twice.
					if (new DocumentLink(lastInvoice).equals(new DocumentLink(invoice)))
						continue;
					lastCostAmount += getInvoiceAmountOfCostType(lastInvoice, costType);
				}
			}
			// Adds one entry per cost type, in the order returned by getCostTypes, even when both
			// amounts are zero.
			invoiceAmounts.addElement(new CostTypeAndAmount(costType, costAmount, 
					lastCostAmount));
		}
		return invoiceAmounts;
	}
	
	protected static Vector getCostTypes(Application application) {
		// The project root cost is put into a collection so addSubCostTypes can query its
		// children. If adding it fails, the error is ignored, the collection stays empty and no
		// cost types are returned.
		DocumentLink projectCost = CostManager.getInstance().getProjectCost(application);
		Vector costTypesVector = new Vector();
		CollectionDocument costTypes = new CollectionDocumentImpl(application, "", false);
		try {
			costTypes.addDocumentLink(projectCost);
		} catch (Exception ex) {
		}
		addSubCostTypes(costTypes, costTypesVector, application);
		// The rows pass through a collection document and back into a new Vector, and the result
		// keeps the order in which the collection returns them.
		CollectionDocument temp = new CollectionDocumentImpl(application, "", false);
		Sorting sorting = new Sorting(application);
			sorting.sort("Cost", true);
		for (int i = 0; i < costTypesVector.size(); i++) {
			try {
				temp.addDocument((Document) costTypesVector.elementAt(i));
			} catch (Exception ex) {
			}
		}
		costTypesVector = new Vector();
		for (int i = 0; i < temp.getDocumentCount(); i++) {
			costTypesVector.add(temp.getDocument(i));
		}
		return costTypesVector;
	}
	
	protected static void fullScreen(Application application, String filename, String title, 
			String raw) 
			throws ApplicationException {
		SystemDocument system = application.getComponentOfType(Projectile.class).
				getSystemDocument();
		// Opens a new view with one HTML component holding the given markup, here the download
		// link. If the system display option is HTM in a servlet application, the desktop view
		// mode is switched before the view is shown.
		View fullView = application.getViewManager().createView();
		ViewComponent component = fullView.createViewComponent(
				(byte) 14,
				"PrintableVersion",
				0, 2, 1, 1);
		((HtmlComponent) component).setRawHTML(raw);
		
		// change viewmodes
		if (system.getDisplayOption().equals("HTM") &&
				application instanceof ServletApplication) {
			((ServletApplication) application).getDesktop().setViewmode((byte) 1);
		}
		
		fullView.setCaption(application.getCaption("Application", title));
		application.showView(fullView);
	}
	
	/**
	 * Queries the billed invoices of the project from the start of the year of
	 * the given date up to that date.
	 */
	protected static CollectionDocument getLastInvoices(DateTime date, Document project) {
		Application application = project.getApplication();
		// begin is built from date and then set to day 1 of January, so it keeps the year of date,
		// while date itself is the upper bound. For example, a date in the autumn makes the query
		// span from the start of January up to that day.
		DateTime begin = new DateTime(date);
		begin.set(Calendar.DAY_OF_MONTH,1);
		begin.set(Calendar.MONTH,Calendar.JANUARY);
		Sorting sorting = new Sorting(application);
			// Sorts newest invoice dates first. Access control is switched off so that invoices
			// the current user cannot see are still counted.
			sorting.sort("InvoiceDate",false);
		Query query = new Query();
			 query.setAccessControl(false);
			query.setSorting(sorting);
			query.setDocumentType("InvoiceHeader");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0, 
					new Value(new DocumentLink(project))));
			query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, 
					new Value(InvoiceStatus.BILLED.toString())));
			// The operator codes 5 and 2 bound InvoiceDate from below by begin and from above by
			// date. Only BILLED invoices of this project are returned, so the current invoice
			// is returned only if it is already billed.
			query.addQueryExpression(new QueryExpression("InvoiceDate", (byte) 5, 
					new Value(begin)));
			query.addQueryExpression(new QueryExpression("InvoiceDate", (byte) 2, 
					new Value(date)));
		
		return application.performQuery(query);
	}

	/**
	 * Sums the external amounts of the invoice lines (or the actual project
	 * budgets) that belong to the given cost type.
	 */
	protected static double getInvoiceAmountOfCostType(Document document, Document costType) 
			throws DatastoreException {
		Application application = document.getApplication();
		ValueList lines = new ValueListImpl(application);
		// An InvoiceHeader sums its InvoiceLines by AmountExternal. Any other document is treated
		// as a project and sums its actual budgets by BudgetExtern.
		if (document.getType().equals("InvoiceHeader")) {
			lines = document.collectionValue(
					"InvoiceLines");
		} else {
			Project projectUtil = new Project(document);
			lines = projectUtil.getActualBudgets(true).
						getCollection();
		}
		double amount = 0;
		if (lines != null) {
			for (int i = 0; i < lines.size(); i++) {
				DocumentLink lineLink = lines.get(i).documentLinkValue();
				if (lineLink != null) {
					// Access control is turned off on the link so each line loads regardless of
					// the user's rights, and an AccessException is swallowed.
					lineLink.setAccessControl(false);
					Document line = null;
					try {
						line = application.getDocument(lineLink);
					} catch (AccessException ex) {
					}
					// A line counts only when its Cost link equals this cost type's link exactly;
					// amounts booked on parent or sibling cost types are not included.
					if (line.documentLinkValue("Cost").equals(
							new DocumentLink(costType))) {
						if (document.getType().equals("InvoiceHeader")) {
							amount += line.doubleValue("AmountExternal");
						} else {
							amount += line.doubleValue("BudgetExtern");
						}
					}
				}
			}
		}
		return amount;
	}
	
	protected static void addSubCostTypes(CollectionDocument costTypes, Vector costTypesVector, 
			Application application) {
		// The prefix is empty when the Funding customization lacks FoerderKostenPrefix. startsWith
		// then accepts every name, so all children with a non-null Cost are added.
		String prefix = "";
		Projectile projectile = application.getComponentOfType(Projectile.class);
		Document configFunding = projectile.getCustomization(
				"Funding");
		if (configFunding != null && configFunding.hasValue("FoerderKostenPrefix"))
			prefix = configFunding.stringValue("FoerderKostenPrefix");

		for (int i = 0; i < costTypes.getDocumentCount(); i++) {
			Query subQuery = new Query();
			subQuery.setDocumentType("Cost");
			// Queries only the direct children of each parent in costTypes, one query per parent;
			// grandchildren are not visited.
			subQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
			subQuery.addQueryExpression(new QueryExpression("ParentCost", (byte) 0,
					new Value(costTypes.getDocumentLink(i))));
			CollectionDocument subCosts = application.performQuery(subQuery);
			Sorting sorting = new Sorting(application);
			sorting.sort("Cost", true);
			// Children are sorted ascending by Cost name, so the vector is filled in name order
			// within each parent.
			subCosts.sort(sorting.getComparator(application));
			// add sub cost types whose name starts with the funding prefix
			for (int cost = 0; cost < subCosts.getDocumentCount(); cost++) {
				if (subCosts.getDocument(cost).hasValue("Cost") && 
					!subCosts.getDocument(cost).getValue("Cost").isNull() &&
					subCosts.getDocument(cost).stringValue("Cost").startsWith(prefix))
					costTypesVector.addElement(subCosts.getDocument(
					cost));
			}
		}
	}
}
