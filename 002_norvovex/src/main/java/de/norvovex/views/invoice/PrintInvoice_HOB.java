/*
 * Fills an RTF invoice template from an invoice header document: header placeholders, a grouped
 * table of positions and, for closing invoices, the earlier partial invoices deducted from the
 * totals. writeData resets the shared static tables and reads project, customer, currency and VAT.
 * It then calls structurePositions, which files each invoice line by its source document type into
 * groups keyed by project link, using getContainerProject to lift a line's project to the invoice
 * project or a direct subproject. Lines it cannot group go to a misc list. writeData prints the
 * groups in containerOrderVector order, then the misc lines, then calls
 * printPreviousPartialInvoices for closing invoices.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface to print an invoice.
 */
public class PrintInvoice_HOB {

	
	/**
	 * These static fields are filled fresh on each writeData call and shared across calls. Calls
	 * filling them run one at a time, so invoices printed from different threads keep their state.
	 */
	protected static Hashtable containerTable;
	/**
	 * Group order for the positions table: the invoice project's link first, then each direct
	 * subproject link in the order of its Subprojects collection; a group in containerTable is
	 * printed only if its key matches an entry here.
	 */
	protected static Vector containerOrderVector;
	/**
	 * Invoice line documents that fit no group; each is printed as its own bold heading plus one
	 * detail row after all groups.
	 */
	protected static Vector miscPositions;
	/**
	 * Heading text per group link, taken from the project's Description, or "Abschlagszahlungen"
	 * for the group holding Project-sourced lines on a partial invoice.
	 */
	protected static Hashtable namesHashtable;
	/**
	 * Set from BillingPeriod at the start of each writeData call; a value other than "Partial" or
	 * "Closing", or a null one, leaves both flags false.
	 */
	protected static boolean isPartialInvoice;
	protected static boolean isClosingInvoice;
	
	/**
	 * Uses the stored invoice date for the date placeholder; pass true to the three-argument form
	 * to print today's date instead.
	 */
	public static void writeData (TemplateReplacer template, Document document) {

		writeData(template, document, false);
		
	}
	
	/**
	 * Fills the template with the content from document.
	 */
	public static synchronized void writeData (TemplateReplacer template, Document document, boolean dateFormattedIsCurrentDate) {

		// The flags are static, so they must be cleared here, or a partial or closing flag from
		// the previous invoice would carry over when this invoice has no BillingPeriod.
		isPartialInvoice = false;
		isClosingInvoice = false;
		if (!document.getValue("BillingPeriod").isNull()) {
			String billing = document.stringValue("BillingPeriod");
			if (billing.equals("Partial")) {
				isPartialInvoice = true;
			}else if (billing.equals("Closing")) {
				isClosingInvoice = true;
			}
		}
		
		// Fresh collections per call; structurePositions fills them and the printing loops below
		// read them, so they must exist before structurePositions runs.
		containerTable = new Hashtable();
		containerOrderVector = new Vector();
		miscPositions = new Vector();
		namesHashtable = new Hashtable();
		
		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader(document);
		CollectionDocument allLines = invUtil.getLines();
		int numberOfLines = allLines.getDocumentCount();
		
		// precision, euroSymbolRTF's local copy and the defaults set here are placeholders until
		// the currency branch below assigns the real print values.
		int precision = 2;
		String euroSymbolRTF = PrintOutUtils.EURO_SYMBOL_RTF;
		Projectile projectile = application.getComponentOfType(Projectile.class);
		
		String projektNummer = "";
		String projektBezeichnung = "";
		String kundenNummerEigen = "";
		Document invoiceProject = null;
		Currency projectCurrency = null;
		boolean setProjectCurrency = false;
		double projectCurrencyRate = 1.0;
		// Loads the project with access control off so the printout does not depend on the
		// printing user's rights; an access or datastore failure is logged and leaves the project
		// fields as empty strings.
		if (!document.getValue("Project").isNull()) {	
			try {
					DocumentLink projectLink = document.documentLinkValue("Project");
					projectLink.setAccessControl(false);
					invoiceProject = application.getDocument(projectLink);
					if (invoiceProject != null){
						if (invoiceProject.hasValue("Currency") && !invoiceProject.getValue("Currency").isNull()) {
							projectCurrency = projectile.getCurrencyByLink(invoiceProject.documentLinkValue("Currency"));	
						}
					}
					projektNummer = invoiceProject.stringValue("Project");
					projektBezeichnung = invoiceProject.stringValue("Description");
	
					//Determine correct customer (in case header order)
					Value temp = invoiceProject.hasValue("Customer") ? invoiceProject.getValue("Customer"): null;
					if (document.hasValue("Customer") && 
							!document.getValue("Customer").isNull()) {
						temp = document.getValue("Customer");
					} 
					if ((temp != null) && !temp.isNull()){
						DocumentLink customerLink = temp.documentLinkValue();
						customerLink.setAccessControl(false);
						Document customer = application.getDocument(customerLink);
						if ((customer.hasValue("CustomerNumber")) && 
								(!customer.getValue("CustomerNumber").isNull())) {
							kundenNummerEigen = customer.stringValue("CustomerNumber");
						}
					}
			} catch (AccessException ex) {
				application.log(ex);
			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}
		
		// A project currency equal to the default is treated like no project currency, so both
		// cases print with the default currency's settings.
		if (projectCurrency != null) {
			if (!projectCurrency.equals(projectile.getDefaultCurrency())) {
				//Set true, if deviating from default currency
				setProjectCurrency = true;
			}
		}
			
		//Set the default currency/precision that is used
		int printPrecision = 2;
		String printConstant = "";
		String symbol1 = "";
		// printPrecision drives every total below; symbol1 starts as the currency's print constant
		// and is only swapped for the RTF euro sign in the next step.
		if (!setProjectCurrency) {
			//Use default currency print parameters
			printPrecision = projectile.getDefaultCurrency().getPrecision();
			printConstant = projectile.getDefaultCurrency().getPrintConstant();
			symbol1 = printConstant;
		}else {
			// ... otherwise use currency of project
			printPrecision = projectCurrency.getPrecision();
			printConstant = projectCurrency.getPrintConstant();
			symbol1 = printConstant;
		}
		
		//Apply special €-symbol when needed
		Document config = projectile.getCustomization("Projectile");	
		// Uses the RTF euro sign only when the customization flag is true and the chosen currency
		// prints as "EUR"; any other currency keeps its print constant.
		if (config != null)	{
			if (config.hasValue("PrintEuroSymbol") && 
				(config.booleanValue("PrintEuroSymbol") == true) && 
				printConstant.equals("EUR")) {
				symbol1 = euroSymbolRTF;
			}
		}
		
		
		//Date handling
		DateTime date = new DateTime();
		// Only one of the two date placeholders is filled per call: FormatiertHeute with today's
		// date, or DatumFormatiert with the invoice date; with the flag false and no InvoiceDate,
		// neither is filled.
		if (dateFormattedIsCurrentDate){
			template.replace("FormatiertHeute", InvoiceHeader.formatDate(date, true));
		}
		else if (!document.getValue("InvoiceDate").isNull()) {
			date = document.dateValue("InvoiceDate");
			template.replace("DatumFormatiert", InvoiceHeader.formatDate(date, true));
		} 
		
		//monetary fields
		double rate = 0.0;
		double sum = document.doubleValue("InvoiceAmount");
		double total = document.doubleValue("InvoiceTotal");
		template.replace("Waehrung", symbol1);
		
		//regular paragraphs
		String newLine = "\\line";
		
		//header values
		double jobHours = 0.0;
		double jobPrices = 0.0;
		// Must run after the tables are reset and before the printing loops, which only read what
		// this call collects.
		structurePositions(document, invoiceProject, allLines, application);
		
		// The VAT document is loaded with access control off; if it cannot be loaded, the rate
		// prints as 0.0 while the tax line below is still computed from the totals.
		DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
		if (taxLink != null)
			taxLink.setAccessControl(false);
		Document taxDocument = null;
		try {
			taxDocument = application.getDocument(taxLink);
		} catch (AccessException ex) {
			application.log(ex);
		} catch (DataNotFoundException ex) {
			application.log(ex);
		}
		
		double tax = 0.0;
		if (taxDocument != null) {
			tax = taxDocument.doubleValue("TaxAmount");
		}
		// MwSt receives the VAT rate from the tax document, while the variable is then reused for
		// the tax amount in currency.
		template.replace("MwSt", new Value(tax).stringValue());
		
		// The tax line is the difference of the rounded gross and net amounts, not rate times net;
		// e.g. total 119.004 and sum 100.001 at precision 2 give 119.00 - 100.00 = 19.00.
		tax = Value.round(total,printPrecision) - Value.round(sum,printPrecision);
		// projectCurrencyRate stays 1.0 in this method, so the printed amounts equal the stored
		// ones.
		template.replace(
				"Mehrwertsteueraufschlag", 
				StringUtils.printPrecision((tax*projectCurrencyRate),printPrecision));
		template.replace(
				"Nettobetrag", 
				StringUtils.printPrecision((sum*projectCurrencyRate),printPrecision));
		template.replace(
				"Gesamtbetrag", 
				StringUtils.printPrecision((total*projectCurrencyRate),printPrecision));

		
		DateTime invoiceStart = null;
		DateTime invoiceEnd = null;
		
		// Each period date is written only when set; an unset date leaves its placeholder in the
		// template untouched.
		if (!document.getValue("DateBegin").isNull()) {
			invoiceStart = document.dateValue("DateBegin");
			if (invoiceStart != null) {
				template.replace("RechnungsBeginn", invoiceStart.getDateString());
			}
		}
		
		if (!document.getValue("DateEnd").isNull()) {
			invoiceEnd = document.dateValue("DateEnd");
			if (invoiceEnd != null) {
				template.replace("RechnungsEnde", invoiceEnd.getDateString());
			}
		}
		
		String rechnungsNummer = "";
		rechnungsNummer = document.stringValue("Description");
		String rechnungsSchluessel = "";
		rechnungsSchluessel = document.stringValue("Invoice");
		
		template.replace("ProjektNummer", 		projektNummer);
		template.replace("ProjektBezeichnung", 	projektBezeichnung);
		template.replace("RechnungsNummer", 	rechnungsNummer);
		template.replace("RechnungsSchluessel", rechnungsSchluessel);
		template.replace("KundenNummerEigen", kundenNummerEigen);
		
		
		// Numbers groups from 1, skipping the invoice project's own group; e.g. the invoice
		// project plus two subprojects print with indexes " ", "1" and "2". With no invoice
		// project the order vector is empty, so this loop never reads invoiceProject.
		int counter = 1;
		for (int i=0; i < containerOrderVector.size(); i++) {
			DocumentLink link = (DocumentLink)containerOrderVector.elementAt(i);
			String name = (String)namesHashtable.get(link);
			
			if (containerTable.containsKey(link)) {
				Vector positions = (Vector)containerTable.get(link);
				double hoursSum = 0.0;
				double amountSum = 0.0;
				String printIndex = (new Value(counter)).stringValue();
				// Sums hours and amounts of all lines in the group for the bold heading row; only
				// the amount sum is printed.
				for (int j=0; j < positions.size(); j++) {
					Value[] array = (Value[])positions.elementAt(j);
					hoursSum = hoursSum + 
					array[1].doubleValue();
					amountSum = amountSum + 
					array[2].doubleValue();
				}
				
				String key = null;
				try {
					// A failed key lookup is logged and leaves key null, so J.equal fails and the
					// group is numbered like a subproject.
					key = Links.getFirstKey(application, link);
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}
				if (J.equal(key, (invoiceProject.stringValue("Project")))) {
					printIndex = " ";
				} else {
					counter++;
				}
				String figure = StringUtils.printPrecision(hoursSum, 1);
				if (isPartialInvoice){
					figure = "";
				}
				
				// Each table row writes the five columns Position, Name, Stunden, Preis and Betrag
				// in the same order, so heading, detail and blank rows stay aligned.
				template.replacePosition("Positionen", "Position", "\\b " + printIndex);
				template.replacePosition("Positionen", "Name", "\\b " + name);
				template.replacePosition("Positionen", "Stunden", " ");
				template.replacePosition("Positionen", "Preis", " ");
				template.replacePosition("Positionen", "Betrag", "\\b " +StringUtils.printPrecision(amountSum,2));
				for (int j=0; j < positions.size(); j++) {
					Value[] array = (Value[])positions.elementAt(j);
					
					template.replacePosition("Positionen", "Position", " ");
					template.replacePosition("Positionen", "Name", ":: " + 
							array[0].stringValue());
					// A unit of a single space marks lines without quantity, such as Drive,
					// Receipt, Travel, Project or item-less lines; for those, Stunden and Preis
					// stay blank.
					String unit = array[3].stringValue();
					if (!unit.equals(" ")){
						unit = "/" + unit;
						
						// only print hours if value is meaningful
						if (array[1].doubleValue()>0.0) {	
							// Example: a Job line with Hours 4.0 and AmountExternal 300 prints
							// "4.0 h" here and "75.00/h" as price, the unit price
							// structurePositions stored as 300 / 4.
							template.replacePosition("Positionen", "Stunden", StringUtils.printPrecision(array[1].doubleValue(),1) + " " + array[3].stringValue());
						}
						else {
							template.replacePosition("Positionen", "Stunden", " ");
						}
						
						template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(array[4].doubleValue(),2) + unit);
						
					}else{
						template.replacePosition("Positionen", "Stunden", " ");
						template.replacePosition("Positionen", "Preis", " ");
					}
					// Zero or negative line amounts print as a blank Betrag cell rather than a
					// number.
					if (array[2].doubleValue()>0.0) {
						template.replacePosition("Positionen", "Betrag", StringUtils.printPrecision(array[2].doubleValue(),2));
					}else {
						template.replacePosition("Positionen", "Betrag", " ");
					}
				}
				// A blank separator row goes between groups but not after the last one, so the
				// misc rows or table end follow directly.
				if (i<(containerOrderVector.size() -1)) {
					template.replacePosition("Positionen", "Position", " ");
					template.replacePosition("Positionen", "Name", " ");
					template.replacePosition("Positionen", "Stunden", " ");
					template.replacePosition("Positionen", "Preis", " ");
					template.replacePosition("Positionen", "Betrag", " ");
				}

			}
		}
		// Each misc line yields a blank row, a bold heading with its description and amount, and a
		// detail row repeating both, mirroring the layout of a one-line group.
		for (int i=0; i < miscPositions.size(); i++) 	{
		
			template.replacePosition("Positionen", "Position", " ");
			template.replacePosition("Positionen", "Name", " ");
			template.replacePosition("Positionen", "Stunden", " ");
			template.replacePosition("Positionen", "Preis", " ");
			template.replacePosition("Positionen", "Betrag", " ");
			
			Document line = (Document)miscPositions.elementAt(i);
			String name = line.stringValue("Description");
			double price = line.doubleValue("AmountExternal");
			template.replacePosition("Positionen", "Position", " ");
			template.replacePosition("Positionen", "Name", "\\b " + name);
			template.replacePosition("Positionen", "Stunden", " ");
			template.replacePosition("Positionen", "Preis", " ");
			template.replacePosition("Positionen", "Betrag", "\\b " + StringUtils.printPrecision(price,2));
			
			template.replacePosition("Positionen", "Position", " ");
			template.replacePosition("Positionen", "Name", ":: " + name);
			template.replacePosition("Positionen", "Stunden",  " ");
			template.replacePosition("Positionen", "Preis",  " ");
			template.replacePosition("Positionen", "Betrag", StringUtils.printPrecision(price,2));
		}
		
		// Only closing invoices list and deduct earlier partial invoices of the same project.
		if(isClosingInvoice) {
			printPreviousPartialInvoices(document, template);
		}

		
	}
	
	
	/**
	 * Fills the shared static tables from the invoice lines and must run inside writeData after
	 * they are reset. Each grouped line becomes a Value array: [0] description, [1] hours or
	 * quantity, [2] external amount, [3] unit or a single space, [4] unit price or a single space.
	 */
	private static void structurePositions(
			Document invoice,
			Document invoiceProject,
			CollectionDocument lines,
			Application application) {
		
		// Without an invoice project, every line is listed as a misc position.
		if (invoiceProject == null) {
			for (int i=0; i < lines.getDocumentCount(); i++) {
				miscPositions.addElement(lines.getDocument(i));
			}
			return;
		}
		// The invoice project's group is always registered first, even if no line lands in it, so
		// its heading and order are fixed.
		DocumentLink topLink = new DocumentLink(invoiceProject);
		topLink.setAccessControl(false);
		containerOrderVector.addElement(topLink);
		namesHashtable.put(topLink, invoiceProject.stringValue("Description"));
		
		ValueList directSubProjects = new ValueListImpl();
		
		directSubProjects = invoiceProject.collectionValue("Subprojects");
		// Registers each direct subproject as a group; if a subproject cannot be loaded the
		// failure is logged, its link stays in the order vector, and its heading has no name.
		for (int i=0; i < directSubProjects.size(); i++) {
			DocumentLink link = directSubProjects.get(i).documentLinkValue();
			link.setAccessControl(false);
			containerOrderVector.addElement(link);
			Document subProject = null;
			try {
				subProject = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
			if (subProject != null) {
				namesHashtable.put(link, subProject.stringValue("Description"));
			}
		}
		
		for (int i=0; i < lines.getDocumentCount(); i++) {
			Document line = lines.getDocument(i);
			Document sourceDoc = null;
			try {
				// A source that cannot be found is ignored without logging and the line falls to
				// the misc list; an access failure is logged with the same result.
				DocumentLink link = line.getValue("Source").documentLinkValue();
				if (link != null) {
					link.setAccessControl(false);
					sourceDoc = application.getDocument(link);
				}
			} catch (DataNotFoundException ex) {
				
			} catch (AccessException ex) {
				application.log(ex);
			}
			if (sourceDoc != null) {
				Document project = null;
				// Lines from these types are grouped under the container of the source's own
				// project; a source without a project, or whose project cannot be loaded, is added
				// neither to a group nor to the misc list.
				if (sourceDoc.getType().equals("Job") ||
					sourceDoc.getType().equals("Budget") ||
					sourceDoc.getType().equals("Receipt") ||
					sourceDoc.getType().equals("Drive") ||
					sourceDoc.getType().equals("Travel") ||
					sourceDoc.getType().equals("ItemSheet")) {
					
					if (!sourceDoc.getValue("Project").isNull()) {
						try {
							DocumentLink projectLink = sourceDoc.getValue("Project").documentLinkValue();
							if (projectLink != null) {
								projectLink.setAccessControl(false);
								project = application.getDocument(projectLink);
							}
							if (project != null) {
						
								Document containerProject = getContainerProject(project, directSubProjects,invoiceProject);
								DocumentLink link = new DocumentLink(containerProject);

								Value[] array = new Value[5];
								// "h" is the default unit for Job and ItemSheet lines; Budget
								// starts from "Stk." and any of these is replaced by the item's
								// Unit caption when the item has one.
								String unit = "h";
								if (sourceDoc.getType().equals("Budget")) {
									unit = "Stk.";
									array[0] = line.getValue("Description");
									
									Document item = null;
									
									if (!sourceDoc.getValue("Item").isNull()) {
										try {
											DocumentLink itemLink = sourceDoc.documentLinkValue("Item");
											itemLink.setAccessControl(false);
											item = application.getDocument(itemLink);
										} catch (DataNotFoundException ex) {
											application.log(ex);
										} catch (AccessException ex) {
											application.log(ex);
										}
									}
									
									if ((item != null) && (!item.getValue("Unit").isNull())) {
										unit  = application.getCaption(
										"Value.Unit", item.stringValue("Unit"));
									}
									
									if (!sourceDoc.getValue("Item").isNull()) {
										double hourlyPrice = line.doubleValue("AmountExternal");
										double hours = line.doubleValue("Hours");
										// With a positive quantity the unit price is amount
										// divided by quantity, e.g. 150 over 3 gives 50.0; with
										// zero or negative quantity the item's SellingPrice is
										// shown instead, or 0.0 without one.
										if (hours > 0.0){
											hourlyPrice = hourlyPrice / hours;
											
											array[1] = line.getValue("Hours");
											array[2] = line.getValue("AmountExternal");
											array[3] = new Value(unit);
											array[4] = new Value(hourlyPrice);
										}
										else {
											array[1] = line.getValue("Hours");
											array[2] = line.getValue("AmountExternal");
											array[3] = new Value(unit);
											
											Value itemPrice = new Value("0.0");
											
											if ((item != null) && (!item.getValue("SellingPrice").isNull())){
												itemPrice = item.getValue("SellingPrice");
											}
											
											array[4] = itemPrice;
										}
									}
									else {
										array[1] = new Value(" ");
										array[2] = line.getValue("AmountExternal");
										array[3] = new Value(" ");
										array[4] = new Value(" ");
									}

								}
								else if (sourceDoc.getType().equals("ItemSheet")) {
									
									Document item = null;
									if (!sourceDoc.getValue("Item").isNull()) {
										try {
											DocumentLink itemLink = sourceDoc.documentLinkValue("Item");
											itemLink.setAccessControl(false);
											item = application.getDocument(itemLink);
										} catch (DataNotFoundException ex) {
											application.log(ex);
										} catch (AccessException ex) {
											application.log(ex);
										}
									}
									
									if ((item != null) && (!item.getValue("Unit").isNull())) {
										unit  = application.getCaption(
										"Value.Unit", item.stringValue("Unit"));
									}
									array[0] = line.getValue("Description");
									array[1] = line.getValue("Hours");
									array[2] = line.getValue("AmountExternal");
									array[3] = new Value(unit);
									double hourlyPrice = line.doubleValue("AmountExternal");
									double hours = line.doubleValue("Hours");
									// Division only for positive hours; otherwise the full amount
									// is stored as unit price, e.g. 0 hours and amount 80 gives a
									// price of 80.0.
									if (hours > 0.0) {
										hourlyPrice = hourlyPrice / hours;
									}
									array[4] = new Value(hourlyPrice);

								}
								else if (sourceDoc.getType().equals("Job")) 	{
									array[0] = line.getValue("Description");
									array[1] = line.getValue("Hours");
									array[2] = line.getValue("AmountExternal");
									array[3] = new Value(unit);
									double hourlyPrice = line.doubleValue("AmountExternal");
									double hours = line.doubleValue("Hours");
									if (hours > 0.0) {
										hourlyPrice = hourlyPrice / hours;
									}
									array[4] = new Value(hourlyPrice);
								}
								else if (sourceDoc.getType().equals("Drive") ||
										sourceDoc.getType().equals("Receipt") ||
										sourceDoc.getType().equals("Travel")) {
									array[0] = line.getValue("Description");
									array[1] = new Value(" ");
									array[2] = line.getValue("AmountExternal");
									array[3] = new Value(" ");
									array[4] = new Value(" ");
								}
								
								// Appends to the group's list, creating it on first use; lines
								// keep their invoice line order within each group.
								Vector positions = new Vector();
								if (containerTable.containsKey(link)) {
									positions = (Vector)containerTable.get(link);
								}
								positions.addElement(array);
								containerTable.put(link, positions);
							}
						} catch (DataNotFoundException ex) {
							
						} catch (AccessException ex) {
							application.log(ex);
						}
					}
				}
				else if (sourceDoc.getType().equals("Project")) 	{
					DocumentLink projectLink = new DocumentLink(sourceDoc);
					projectLink.setAccessControl(false);
					
					// Project-sourced lines show no hours or price columns; the project document
					// itself is lifted to its container.
					Document containerProject = getContainerProject(sourceDoc, directSubProjects,invoiceProject);
					DocumentLink link = new DocumentLink(containerProject);
					
					// partial invoices show the percentage and are grouped as down payments
					String percentage = " ";
					// Only partial invoices relabel the group and append the percentage, e.g.
					// Percent 30 gives "Description 30% der Gesamtkosten"; the relabeling affects
					// whichever group the project resolves to, including the invoice project's
					// own.
					if (isPartialInvoice) {
						if (!invoice.getValue("Percent").isNull()) {
							percentage = percentage + invoice.stringValue("Percent") + "% der Gesamtkosten";
						}
						namesHashtable.put(link, "Abschlagszahlungen");
					}
					
					Value[] array = new Value[5];
					array[0] = new Value(line.stringValue("Description") + percentage);
					array[1] = line.getValue("Hours");
					array[2] = line.getValue("AmountExternal");
					array[3] = new Value(" ");
					array[4] = new Value(" ");
					
					Vector positions = new Vector();
					if (containerTable.containsKey(link)) {
						positions = (Vector)containerTable.get(link);
					}
					positions.addElement(array);
					containerTable.put(link, positions);
				}
				else if (sourceDoc.getType().equals("ContractPosition")) 	{
					Value[] array = new Value[5];
					// Contract positions use the same unit and price rules as Budget lines but
					// skip the project lookup.
					String unit = "Stk.";
					array[0] = line.getValue("Description");
					
					Document item = null;
					
					if (!sourceDoc.getValue("Item").isNull()) {
						try {
							DocumentLink itemLink = sourceDoc.documentLinkValue("Item");
							itemLink.setAccessControl(false);
							item = application.getDocument(itemLink);
						} catch (DataNotFoundException ex) {
							application.log(ex);
						} catch (AccessException ex) {
							application.log(ex);
						}
					}
					
					if ((item != null) && (!item.getValue("Unit").isNull())) {
						unit  = application.getCaption(
						"Value.Unit", item.stringValue("Unit"));
					}
	
					if (!sourceDoc.getValue("Item").isNull()) {
						double hourlyPrice = line.doubleValue("AmountExternal");
						double hours = line.doubleValue("Hours");
						if (hours > 0.0){
							hourlyPrice = hourlyPrice / hours;
							
							array[1] = line.getValue("Hours");
							array[2] = line.getValue("AmountExternal");
							array[3] = new Value(unit);
							array[4] = new Value(hourlyPrice);
						}
						else {
							array[1] = line.getValue("Hours");
							array[2] = line.getValue("AmountExternal");
							array[3] = new Value(unit);
							
							Value itemPrice = new Value("0.0");
							
							if ((item != null) && (!item.getValue("SellingPrice").isNull())){
								itemPrice = item.getValue("SellingPrice");
							}
							
							array[4] = itemPrice;
						}
					}
					else {
						array[1] = new Value(" ");
						array[2] = line.getValue("AmountExternal");
						array[3] = new Value(" ");
						array[4] = new Value(" ");
					}

					
					
					Vector positions = new Vector();
					// contract positions are always listed under the invoice project
					DocumentLink link = new DocumentLink(invoiceProject);	
					
					
					if (containerTable.containsKey(link)) {
						positions = (Vector)containerTable.get(link);
					}
					positions.addElement(array);
					containerTable.put(link, positions);
				} 
				else if (sourceDoc.getType().equals("Item")) 	{
					Value[] array = new Value[5];
					String unit = "Stk.";
					array[0] = line.getValue("Description");
					
					Document item = null;
					
					if (!sourceDoc.getValue("Item").isNull()) {
						try {
							// Unlike the other types, the item link is built from the raw Item
							// value in the "Default" datastore instead of read as a document link.
							DocumentLink itemLink = new DocumentLink("Default","Item",sourceDoc.getValue("Item"));
							itemLink.setAccessControl(false);
							item = application.getDocument(itemLink);
							
						} catch (DataNotFoundException ex) {
							application.log(ex);
						} catch (AccessException ex) {
							application.log(ex);
						}
					}
					
					if ((item != null) && (!item.getValue("Unit").isNull())) {
						unit  = application.getCaption(
							"Value.Unit", item.stringValue("Unit")
						);
					}
	
					if (!sourceDoc.getValue("Item").isNull()) {
						double hourlyPrice = line.doubleValue("AmountExternal");
						double hours = line.doubleValue("Hours");
						if (hours > 0.0){
							hourlyPrice = hourlyPrice / hours;
							
							array[1] = line.getValue("Hours");
							array[2] = line.getValue("AmountExternal");
							array[3] = new Value(unit);
							array[4] = new Value(hourlyPrice);
						}
						else {
							
							array[1] = line.getValue("Hours");
							array[2] = line.getValue("AmountExternal");
							array[3] = new Value(unit);
							
							Value itemPrice = new Value("0.0");
							
							if ((item != null) && (!item.getValue("SellingPrice").isNull())){
								itemPrice = item.getValue("SellingPrice");
							}
							
							array[4] = itemPrice;
						}
					}
					else {
						array[1] = new Value(" ");
						array[2] = line.getValue("AmountExternal");
						array[3] = new Value(" ");
						array[4] = new Value(" ");
					}

					Vector positions = new Vector();
					
					// Item-sourced lines are always filed under the invoice project's group.
					DocumentLink link = new DocumentLink(invoiceProject);
					
					
					if (containerTable.containsKey(link)) {
						positions = (Vector)containerTable.get(link);
					}
					positions.addElement(array);
					containerTable.put(link, positions);
				}
				else {
					// Any other source type is printed as a misc position.
					miscPositions.addElement(line);
				}
			}
			else {
				miscPositions.addElement(line);
			}
		}
	}
	
	/**
	 * Returns the project itself when its Project key matches the invoice project's under
	 * comparison operator code 0, or when its link is one of the direct subproject links.
	 * Otherwise it walks up the parent chain, testing each visited document against the subproject
	 * links. If none matches it returns the last ancestor reached, which may be a project outside
	 * the invoice's groups and then is never printed.
	 */
	private static Document getContainerProject(
			Document project,
			ValueList containers,
			Document invoiceProject
			) {
		Application app = project.getApplication();
		
		if(project.getValue("Project").compareTo((byte) 0, invoiceProject.getValue("Project"))) {
			return project;
		}
	
	
		if (containers.contains(new Value(new DocumentLink(project)))) {
			return project;
		}
		
		Document parent = project;
		Project parentUtil = new Project(parent);
		// Each pass tests the document currently wrapped, then moves one level up; the loop ends
		// when the wrapped project has no parent.
		while (parentUtil.getParent() != null){
			
			parent = parentUtil.getParent(false);
			Document currentProject = parentUtil.getDocument();
			if (containers.contains(new Value(new DocumentLink(currentProject)))) {
				return currentProject;
			}
			parentUtil = new Project(parent);
		}
		
		return parent;
	} 
	
	/**
	 * Lists earlier partial invoices of the same project that are billed and whose InvoiceDate
	 * passes the operator code 3 comparison with this invoice's date, then fills the reduced
	 * totals. These rows always print with two decimals and the RTF euro sign, whatever currency
	 * writeData chose.
	 */
	private static void printPreviousPartialInvoices(Document invoice, TemplateReplacer template) {
		Application application = invoice.getApplication();
		double sumPreviousAmounts = 0.0;
		
		Sorting sorting = new Sorting(application);
		sorting.sort("InvoiceDate", true);
		Query query = new Query();
		query.setAccessControl(false);
		query.setSorting(sorting);
		query.setDocumentType("InvoiceHeader");
		query.addQueryExpression(new QueryExpression("BillingPeriod", (byte)0, new Value("Partial")));
		query.addQueryExpression(new QueryExpression("Project", (byte)0, invoice.getValue("Project")));
		query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte)0,new Value(InvoiceStatus.BILLED.toString())));
		query.addQueryExpression(new QueryExpression("InvoiceDate", (byte)3,invoice.getValue("InvoiceDate")));
		CollectionDocument result = application.performQuery(query);
		// With no earlier partial invoices a single blank row is still written so the Abschlag
		// block has content; the totals below then equal the invoice's own net amount.
		if (result.getDocumentCount() < 1){
			template.replacePosition("Abschlag", "Schluessel","" + " ");
			template.replacePosition("Abschlag", "Betrag","" + " ");
			template.replacePosition("Abschlag", "EURSymbol", "" + " ");
			
		}else {
			//first collect all invoiced amounts
			for (int i = 0; i < result.getDocumentCount(); i++) {
				String key = "";
				double amount = 0.0;
				
				Document currentInvoice = result.getDocument(i);
				amount = currentInvoice.doubleValue("InvoiceAmount");
				
				sumPreviousAmounts = sumPreviousAmounts + amount;
			}
			
			template.replacePosition("Abschlag", "Schluessel", "\\b " + "Abschlagszahlungen");
			template.replacePosition("Abschlag", "Betrag", "\\b " + StringUtils.printPrecision(sumPreviousAmounts,2));
			template.replacePosition("Abschlag", "EURSymbol", PrintOutUtils.EURO_SYMBOL_RTF + " ");
			
			for (int i = 0; i < result.getDocumentCount(); i++) {
				String key = "";
				double amount = 0.0;
				
				Document currentInvoice = result.getDocument(i);
				key = currentInvoice.stringValue("Invoice");
				amount = currentInvoice.doubleValue("InvoiceAmount");
				
				
				template.replacePosition("Abschlag", "Schluessel", "::" + key);
				template.replacePosition("Abschlag", "Betrag", StringUtils.printPrecision(amount,2));
				template.replacePosition("Abschlag", "EURSymbol", " ");
				
			}
		}
		// The stored gross is replaced by one recomputed from the reduced net.
		double invoiceNet = invoice.doubleValue("InvoiceAmount");
		double invoiceGros = invoice.doubleValue("InvoiceTotal");
		DocumentLink vatLink = invoice.documentLinkValue("ValueAddedTax");
		if (vatLink != null)
			vatLink.setAccessControl(false);
		double taxAmount = 0.0;
		Document vat = null;
		try {
			vat = application.getDocument(vatLink);
		} catch (DatastoreException ex) {
			application.log(ex);
		} catch (AccessException ex) {
			application.log(ex);
		}double taxAmountDouble = 0.0;
		if (vat != null) {
			taxAmount = vat.doubleValue("TaxAmount");
		}
		invoiceNet = invoiceNet - sumPreviousAmounts;
		// Example: net 1000, earlier partials 600, VAT rate 19 give net 400, gross 400 × 1.19 =
		// 476.00 and tax 76.00; without a loadable VAT document the rate is 0 and gross equals
		// net.
		invoiceGros = invoiceNet * ((100.0 + taxAmount) /100.0);
		template.replace(
				"Nettobetrag_Abzug", 
				StringUtils.printPrecision(invoiceNet,2));
		template.replace(
				"Gesamtbetrag_Abzug", 
				StringUtils.printPrecision(invoiceGros,2));
		template.replace(
				"MwSt_Abzug", 
				StringUtils.printPrecision((invoiceGros - invoiceNet),2));
		
	}
	
	
}
