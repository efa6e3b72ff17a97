/*
 * Turns invoice headers into booking rows appended to a monthly semicolon-separated CSV export,
 * and builds a copy of an invoice with its lines. bookInvoice chooses which transaction types to
 * write from the header's InvoiceStatus and BillingPeriod. writeTransaction then resolves account,
 * tax key, counter-account and amounts, using getCustomer and getCountry to walk from the header
 * through its project and any matching InvoiceRecipient to customer, contact and address. The
 * account codes and the useInvoiceLines switch are static fields that writeTransaction overwrites
 * from the Agenda customization on each call, so all callers share them and the values persist
 * between calls. newInvoiceFromCancelled does not touch the export: it creates and saves a new
 * header, copies every readable line, relinks groupings, sources and contract, and can negate
 * money fields.
 */
package de.norvovex.modules.agenda;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.modules.groupingPositions.GroupingPositionsUtils;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.project.Position;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

public class InvoiceHeaderUtil {

	/* Logik um Buchungen in einer Datei zusammenzufassen */

	protected static String FEHL = "0";
	/**
	 * Default account codes written as KONTO in the export. writeTransaction replaces ABSCHLAG,
	 * ERLOES, AUSLAND and FEHL whenever the Agenda customization has the matching key (ANZAHLUNG
	 * feeds ABSCHLAG). A replaced value stays in effect for every later call. FEHL is written as
	 * both account and tax key when neither the domestic nor the foreign rule applies.
	 */
	protected static String ABSCHLAG = "1717";
	protected static String ERLOES = "8400";
	protected static String AUSLAND = "8125";
	/**
	 * Defaults that the VORSTEUER_VOLL and VORSTEUER_HALB customization keys replace.
	 */
	protected static String VORSTKONTO_VOLL = "1575";
	protected static String VORSTKONTO_HALB = "1571";
	/**
	 * Tax-key defaults, each replaceable through a customization key of the same name;
	 * writeTransaction writes UMST_VOLL for domestic invoices with Full VAT and UMST_FREI for
	 * foreign invoices with Free VAT.
	 */
	protected static String UMST_FREI = "1";
	protected static String UMST_HALB = "2";
	protected static String UMST_VOLL = "3";
	protected static String VORST_HALB = "8";
	protected static String VORST_VOLL = "9";
	
	/**
	 * Transaction types passed to writeTransaction. GEGEN puts a minus sign before the amount. For
	 * Partial invoices, NORMAL and GEGEN book to ABSCHLAG while UMBUCH books to ERLOES.
	 */
	protected static final String NORMAL = "normal";
	protected static final String GEGEN = "gegen";
	protected static final String UMBUCH = "umbuch";

	/**
	 * When true, writeTransaction writes one row per invoice line instead of one row per header.
	 * Set from BUCHNUNG_RECHNUNG_POSITIONEN, and the setting is kept for later calls when the key
	 * is absent.
	 */
	protected static boolean useInvoiceLines = false;

	/**
	 * Chooses the rows from status and billing period. A BILLED Partial or Expense invoice gets
	 * one NORMAL booking. A BILLED Closing invoice gets a NORMAL booking and then a GEGEN and an
	 * UMBUCH booking for each BILLED Partial invoice of the same project. Any other combination of
	 * status and billing period writes nothing.
	 */
	public static void bookInvoice(Document invoiceHeader)
	/* Erzeugt Buchungssaetze in der Exportdatei */

	{
		// A missing or null BillingPeriod leaves the empty string, which matches none of the
		// branches below.
		String invoiceBilling = "";
		if (invoiceHeader.getValue("BillingPeriod") != null && !invoiceHeader.getValue("BillingPeriod").isNull())
			invoiceBilling = invoiceHeader.stringValue("BillingPeriod").trim();

		String status = "";
		if (invoiceHeader.getValue("InvoiceStatus") != null && !invoiceHeader.getValue("InvoiceStatus").isNull())
			status = invoiceHeader.stringValue("InvoiceStatus");

		// A CANCELLED invoice is reversed with GEGEN under its own billing period: a cancelled
		// Partial books to ABSCHLAG, while Expense and Closing book to ERLOES.
		if (status.equals(InvoiceStatus.BILLED.toString())) {
			if (invoiceBilling.equals("Partial")) {
				// Buechung fuer Teilrechnung
				writeTransaction(invoiceHeader, NORMAL);
			} else if (invoiceBilling.equals("Closing")) {
				// Schlussrechnung

				// Buchung fuer Schlussrechnung
				writeTransaction(invoiceHeader, NORMAL);

				// Suchen nach vorangegangenen Rechnungen

				CollectionDocument invoices = getPreviousInvoices(invoiceHeader);
				// getPreviousInvoices returns every BILLED invoice of the project, so this filter
				// keeps only the Partial ones. The Closing invoice itself is dropped here by its
				// billing period.
				Vector<Document> foundPartialInvoices = new Vector<Document>();
				for (int i = 0; i < invoices.getDocumentCount(); i++) {
					Document invoiceDoc = invoices.getDocument(i);
					if (invoiceDoc.getValue("BillingPeriod") != null
							&& !invoiceDoc.getValue("BillingPeriod").isNull()) {
						String billing = invoiceDoc.stringValue("BillingPeriod").trim();
						if (billing.equals("Partial"))
							foundPartialInvoices.addElement(invoiceDoc);
					}
				}

				// Each earlier partial invoice is first reversed with GEGEN and then rebooked with
				// UMBUCH. For example, two partial invoices add four rows after the closing row.
				if (invoices.getDocumentCount() >= 1 && foundPartialInvoices.size() > 0) {
					for (int partIndex = 0; partIndex < foundPartialInvoices.size(); partIndex++) {
						Document partialInvoice = foundPartialInvoices.elementAt(partIndex);
						// Buchungen fuer Teilrechnung
						writeTransaction(partialInvoice, GEGEN);
						writeTransaction(partialInvoice, UMBUCH);
					}
				}
			} else if (invoiceBilling.equals("Expense")) {
				// Auslagenrechnung
				writeTransaction(invoiceHeader, NORMAL);
			}
		} else if (status.equals(InvoiceStatus.CANCELLED.toString()))
			writeTransaction(invoiceHeader, GEGEN);

	}// Ende: bookInvoice

	/**
	 * Appends booking rows for one header to Buchung_MMYY.csv in the export directory, creating
	 * the directory if needed. It first refreshes the static account codes from the Agenda
	 * customization. It then reads billing period, VAT category, country and customer, and picks
	 * account and tax key. Finally it writes one header row, or one row per invoice line when
	 * useInvoiceLines is set. Read and I/O failures go to application.handleException and do not
	 * propagate to the caller.
	 */
	public static void writeTransaction(Document invoiceHeader, String transactionType)
	/*
	 * Erzeugt Buchungssaetze des Typs NORMAL, GEGEN oder UMBUCH in der Exportdatei
	 * 
	 * TODO Umsatzsteuerschluessel, Berichtigungsschluessel
	 */

	{
		// The invoice path from Projectile is the default directory; an ExportDirectory entry in
		// the Agenda customization replaces it.
		Application application = invoiceHeader.getApplication();

		Projectile projectile = application.getComponentOfType(Projectile.class);		
		String pathName = projectile.getInvoicePath();

		Document config = projectile.getCustomization("Agenda");
		if (config != null && config.hasValue("ExportDirectory"))
			pathName = config.stringValue("ExportDirectory");

		// These assignments change shared static fields. A value loaded here stays in effect for
		// later calls, even when the customization later lacks the key.
		if (config != null && config.hasValue("ERLOES"))
			ERLOES = config.stringValue("ERLOES");

		if (config != null && config.hasValue("ANZAHLUNG"))
			ABSCHLAG = config.stringValue("ANZAHLUNG");

		if (config != null && config.hasValue("AUSLAND"))
			AUSLAND = config.stringValue("AUSLAND");
			
		if (config != null && config.hasValue("VORSTEUER_HALB"))
			VORSTKONTO_HALB = config.stringValue("VORSTEUER_HALB");
			
		if (config != null && config.hasValue("VORSTEUER_VOLL"))
			VORSTKONTO_VOLL = config.stringValue("VORSTEUER_VOLL");
			
		if (config != null && config.hasValue("UMST_FREI"))
			UMST_FREI = config.stringValue("UMST_FREI");
			
		if (config != null && config.hasValue("UMST_HALB"))
			UMST_HALB = config.stringValue("UMST_HALB");
			
		if (config != null && config.hasValue("UMST_VOLL"))
			UMST_VOLL = config.stringValue("UMST_VOLL");
			
		if (config != null && config.hasValue("VORST_HALB"))
			VORST_HALB = config.stringValue("VORST_HALB");
			
		if (config != null && config.hasValue("VORST_VOLL"))
			VORST_VOLL = config.stringValue("VORST_VOLL");

		if (config != null && config.hasValue("FEHL"))
			FEHL = config.stringValue("FEHL");	
		
		if (config != null && config.hasValue("BUCHNUNG_RECHNUNG_POSITIONEN"))
			useInvoiceLines = config.booleanValue("BUCHNUNG_RECHNUNG_POSITIONEN");

		// The file name uses the current month and year, not any invoice date, so all bookings
		// made in one month land in the same file.
		DateTime now = new DateTime();
		String monatJahr = formatDate(now, "MMYY");

		// eine Buchungsdatei pro Monat
		String fileName = pathName + File.separator + "Buchung_" + monatJahr + ".csv";
		// mkdirs creates the directory and any missing parents so that the FileWriter below can
		// create the monthly file.
		File f = new File(pathName);
		f.mkdirs();

		String invoiceBilling = "";
		String vatCategory = "";
		if (invoiceHeader.getValue("BillingPeriod") != null && !invoiceHeader.getValue("BillingPeriod").isNull())
			invoiceBilling = invoiceHeader.stringValue("BillingPeriod").trim();
		// The VAT category is the ValueAddedTax field of the linked VAT document. A read failure
		// is reported and leaves the category empty, and an empty category later routes the
		// booking to FEHL.
		if (invoiceHeader.getValue("ValueAddedTax") != null && !invoiceHeader.getValue("ValueAddedTax").isNull()) {
			Value vatValue = invoiceHeader.getValue("ValueAddedTax");
			Document vatDoc = null;
			try {
				DocumentLink link = vatValue.documentLinkValue();
				link.setAccessControl(false);
				vatDoc = application.getDocument(link);
			}catch (DatastoreException ex){
				application.handleException(ex);
			} catch (AccessException ex){
				application.handleException(ex);
			}
			if (vatDoc != null)
				vatCategory = vatDoc.stringValue("ValueAddedTax").trim();
		}
		// Without a country from getCountry, the invoice is treated as domestic, with the country
		// set to Germany.
		String invoiceCountry = "Germany";
		String foundCountry = getCountry(invoiceHeader);
		if (foundCountry != null)
			invoiceCountry = foundCountry;

		// Row fields. BELEG2, both cost centres and the Berichtigungsschluessel stay at these
		// defaults in both output modes.
		String vorzeichen = "+";
		double total = 0;
		String umsatz = "";
		String gegenkonto = "";
		String beleg1 = "0";
		String beleg2 = "0";
		String datum = "";
		String konto = "";
		String kostenstelle1 = "";
		String kostenstelle2 = "";
		String skonto = "0,00";
		String buchungstext = "";
		String umsatzsteuerschluessel = "";
		String berichtigungsschluessel = "";
		// Without InvoiceTotal, the amount column stays empty and total stays 0, which also makes
		// the discount 0.
		if (invoiceHeader.getValue("InvoiceTotal") != null && !invoiceHeader.getValue("InvoiceTotal").isNull()) {
			total = invoiceHeader.doubleValue("InvoiceTotal");
			umsatz = StringUtils.printPrecision(total, 2);
		}
		// The counter-account is the customer's ContactNumber; it stays empty when no customer
		// resolves.
		Document customerDoc = null;
		customerDoc = getCustomer(invoiceHeader);
		if (customerDoc != null)
			gegenkonto = customerDoc.stringValue("ContactNumber");
		beleg1 = invoiceHeader.stringValue("Invoice");
		// The booking date is today's day and month; for example, day 7 of month 3 gives 0703.
		datum = formatDate(now, "TTMM");

		// Account by billing type: Partial uses ABSCHLAG for NORMAL and GEGEN and ERLOES for
		// UMBUCH, and Expense and Closing use ERLOES. Any other billing period leaves the account
		// empty here.
		if (invoiceBilling.equals("Partial") && (transactionType.equals(NORMAL) || transactionType.equals(GEGEN)))
			konto = ABSCHLAG;
		if (invoiceBilling.equals("Partial") && transactionType.equals(UMBUCH))
			konto = ERLOES;
		if (invoiceBilling.equals("Expense") || invoiceBilling.equals("Closing"))
			konto = ERLOES;

		// Inland: volle Umsatzsteuer, Ausland: steuerfrei, sonst Fehlerkonto
		if (invoiceCountry.equals("Germany")) {
			// The country check runs after the account choice and can replace it. A domestic
			// invoice keeps its account only with VAT category Full. A foreign one books to
			// AUSLAND only with Free VAT. Every other combination sets both account and tax key to
			// FEHL. For example, a Closing invoice to a foreign customer with Free VAT books to
			// AUSLAND, not ERLOES.
			if (vatCategory.equals("Full")) {
				umsatzsteuerschluessel = UMST_VOLL;
			} else {
				umsatzsteuerschluessel = FEHL;
				konto = FEHL;
			}
		} else {
			if (vatCategory.equals("Free")) {
				umsatzsteuerschluessel = UMST_FREI;
				konto = AUSLAND;
			} else {
				umsatzsteuerschluessel = FEHL;
				konto = FEHL;
			}
		}

		// CashDiscount is a percentage of the gross total. For example, total 1000 with
		// CashDiscount 2 gives 1000 * 0.02 = 20, printed with two decimals.
		if (invoiceHeader.getValue("CashDiscount") != null && !invoiceHeader.getValue("CashDiscount").isNull()) {
			double skontoDouble = invoiceHeader.doubleValue("CashDiscount");
			double skontoAmount = total * (skontoDouble / 100);
			skonto = StringUtils.printPrecision(skontoAmount, 2);
		}

		if (invoiceHeader.getValue("Description") != null && !invoiceHeader.getValue("Description").isNull()) {
			buchungstext = invoiceHeader.stringValue("Description");
			// Buchungstext auf 30 Zeichen begrenzen
			if (buchungstext.length() > 30) {
				// Keeps at most the first 30 characters of the description for the booking text.
				buchungstext = buchungstext.substring(0, 30);
			}
		}

		// fileName comes from string concatenation above, so it is never null and this block
		// always runs.
		if (fileName != null) {
			File transaction = new File(fileName);
			boolean transactionExists = false;
			// Existence is checked before writing, so the column header line is added only when
			// this call creates the file.
			if (transaction.exists()) {
				transactionExists = true;
			}
			if(!useInvoiceLines) {
				if (transactionType.equals(GEGEN)) {
					// GEGEN rows carry a minus sign in front of the formatted amount; every other
					// type uses plus.
					vorzeichen = "-";
				}
				try {
					// FileWriter in append mode adds to an existing monthly file. The writer is
					// closed right after the row, so the row is written out before the method
					// returns.
					PrintWriter csvFile = new PrintWriter(new FileWriter(fileName, true));
					if (!transactionExists) {
						csvFile
								.println(
										"\"UMSATZ IN DM\";\"SU-GKTO\";\"BELEG1\";\"BELEG2\";\"DATUM\";\"KONTO\";\"KST1\";\"KST2\";\"SKONTO\";\"BUCHUNGSTEXT\";\"UMSATZSTEUER-ID\";\"PROZ\"");
					}
					// Every column is wrapped in double quotes and separated by semicolons. Only
					// the description has embedded quotes doubled; all other values go out as they
					// are.
					String line = "\"" + vorzeichen + umsatz + "\";\"" + gegenkonto + "\";\"" + beleg1 + "\";\""
							+ beleg2 + "\";\"" + datum + "\";\"" + konto + "\";\"" + kostenstelle1 + "\";\""
							+ kostenstelle2 + "\";\"" + skonto + "\";\"" + buchungstext.replace("\"", "\"\"") + "\";\""
							+ umsatzsteuerschluessel + "\";\"" + berichtigungsschluessel + "\"";
					csvFile.println(line);
					csvFile.close();
				} catch (IOException ex) {
					application.handleException(ex);
				}
			}
			else {
				// In per-line mode each invoice line is booked separately with its gross amount
				// and its own account, instead of the header total and the header-level konto.
				ValueList invoiceLines = null;
				if(invoiceHeader.getValue("InvoiceLines") != null && !invoiceHeader.getValue("InvoiceLines").isNull())
					invoiceLines = invoiceHeader.collectionValue("InvoiceLines");	
				DocumentLink taxLink = invoiceHeader.documentLinkValue("ValueAddedTax");
				Document taxDocument = null;
				try {
					if (taxLink != null) {
						taxLink.setAccessControl(false);
						taxDocument = application.getDocument(taxLink);
					}
				} catch (AccessException e) {
					application.handleException(e);
				} catch (DataNotFoundException e) {
					application.handleException(e);
				}
				// tax is the TaxAmount of the linked VAT document, used as a percentage. It stays
				// 0 when the link or the document is missing.
				double tax = 0;
				if(taxDocument != null)
					tax = taxDocument.doubleValue("TaxAmount");
				// The cash discount is not spread over lines, so every line row carries 0,00.
				skonto = "0,00";
				if(invoiceLines != null) {
					// A line whose document cannot be read is reported and produces no row.
					for (int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++) {
						Value lineValue = invoiceLines.get(lineIndex);
						DocumentLink link = lineValue.documentLinkValue();
						link.setAccessControl(false);
						Document invoiceLineDoc = null;
						try{
							invoiceLineDoc = application.getDocument(link);
						}catch (DatastoreException ex){
							application.handleException(ex);
						} catch (AccessException ex){
							application.handleException(ex);
						}
						if(invoiceLineDoc != null)
						{
							String gegenkontoLine = gegenkonto;
							String kontoLine = "";							
							if (invoiceLineDoc.getValue("AmountExternal") != null && !invoiceLineDoc.getValue("AmountExternal").isNull()) {
								// The gross amount is AmountExternal times (100 + tax) / 100; for
								// example, 100 with tax 19 gives 119.
								total = invoiceLineDoc.doubleValue("AmountExternal")*((100+tax)/100);
								umsatz = StringUtils.printPrecision(total, 2);
							}							
							// The account for a line is the first key of its linked Cost document.
							// A line without Cost is written with an empty account. When the Cost
							// target is not found, the error is logged and the line is skipped
							// without a row.
							if(invoiceLineDoc.getValue("Cost") != null && !invoiceLineDoc.getValue("Cost").isNull()){
								String caption = null;
								try {
									caption = Links.getFirstKey(application, invoiceLineDoc.documentLinkValue("Cost"));
								}
								catch ( DataNotFoundException ex ) {
									application.log(ex);
									continue;
								}
								kontoLine = caption;
							}
							if (transactionType.equals(GEGEN)) {
								vorzeichen = "-";
							}
							try {
								// Each line reopens the file in append mode. transactionExists is
								// set after the first row, so the column header appears at most
								// once, and only in a file this call created.
								PrintWriter csvFile = new PrintWriter(new FileWriter(fileName, true));
								if (!transactionExists) {
									csvFile
											.println(
													"\"UMSATZ IN DM\";\"SU-GKTO\";\"BELEG1\";\"BELEG2\";\"DATUM\";\"KONTO\";\"KST1\";\"KST2\";\"SKONTO\";\"BUCHUNGSTEXT\";\"UMSATZSTEUER-ID\";\"PROZ\"");
								}
								transactionExists = true;
								String line = "\"" + vorzeichen + umsatz + "\";\"" + gegenkontoLine + "\";\"" + 
										beleg1 + "\";\"" + beleg2 + "\";\"" + datum + "\";\"" + 
										kontoLine + "\";\"" + kostenstelle1 + "\";\"" + kostenstelle2 + "\";\"" + 
										skonto + "\";\"" + buchungstext.replace("\"", "\"\"") + "\";\"" + umsatzsteuerschluessel + 
										"\";\"" + berichtigungsschluessel + "\"";								
								
								csvFile.println(line);
								csvFile.close();
							} catch (IOException ex) {
								application.handleException(ex);
							}		

						}
					}
				}
			}
		} // if(fileName != null)
	}// Ende: writeTransaction

	/**
	 * Zero-pads day and month below 10 to two digits. For the year, it drops the first two
	 * characters of its text, which keeps the last two digits of a four-digit year. Calendar.MONTH
	 * is zero-based, hence the + 1. For example, day 5 and month 11 give TTMM 0511, and month 3 in
	 * a year ending in 29 gives MMYY 0329. Any mode other than MMYY yields TTMM.
	 */
	protected static String formatDate(DateTime date, String mode)
	/*
	 * Liefert das Datum als Text im Format TTMM oder MMYY
	 */
	{
		String day = "";
		String month = "";
		String year = "";

		int dayInt = date.get(Calendar.DAY_OF_MONTH);
		int monthInt = date.get(Calendar.MONTH) + 1;
		int yearInt = date.get(Calendar.YEAR);

		if (dayInt < 10)
			day = "0" + new Value(dayInt).stringValue();
		else
			day = new Value(dayInt).stringValue();

		if (monthInt < 10)
			month = "0" + new Value(monthInt).stringValue();
		else
			month = new Value(monthInt).stringValue();

		year = new Value(yearInt).stringValue();

		// nur die letzten beiden Stellen von year behalten
		year = year.substring(2);

		if (mode.equals("TTMM"))
			return (day + month);
		if (mode.equals("MMYY"))
			return (month + year);
		return day + month;
	}

	/**
	 * Queries InvoiceHeader documents with access control off, using expressions on Project with
	 * the header's Project value and on InvoiceStatus with the BILLED text. The result can include
	 * the header passed in, if it is itself BILLED; bookInvoice filters by billing period
	 * afterwards.
	 */
	protected static CollectionDocument getPreviousInvoices(Document invoiceHeader)
	/* Liefert ein CollectionDocument aller abgerechneten Rechnungen des Projekts */

	{

		Application application = invoiceHeader.getApplication();
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("InvoiceHeader");
		query.addQueryExpression(new QueryExpression("Project", (byte) 0,
				invoiceHeader.getValue("Project")));
		query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, new Value(
				InvoiceStatus.BILLED.toString())));
		return application.performQuery(query);
	}// Ende: getPreviousInvoices

	/**
	 * Returns the customer's country text or null. It starts from the project's Customer and
	 * Contact. When the header has a Customer, the first InvoiceRecipient matching its project and
	 * customer can replace both. The country then comes from the customer's Fakturaanschrift
	 * address, else from the contact's non-blank Country, else from the customer's Country.
	 * Without a resolved customer it returns null, even when a contact was found.
	 */
	protected static String getCountry(Document invoiceHeader)
	/*
	 * Liefert das Land des Kunden in Klartext
	 */

	{

		String land = null;
		Application application = invoiceHeader.getApplication();
		Document address = null;
		Value temp = null;

		Document projectDoc = null;
		Document customerDoc = null;
		Document contactDoc = null;

		// A missing Project leaves both documents null. A read failure is reported and leaves only
		// the affected document null.
		if (invoiceHeader.getValue("Project") != null && !invoiceHeader.getValue("Project").isNull()) {
			Value projectValue = invoiceHeader.getValue("Project");
			try {
				DocumentLink link = projectValue.documentLinkValue();
				link.setAccessControl(false);
				projectDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}

			if (projectDoc != null) {
				if (projectDoc.getValue("Customer") != null && !projectDoc.getValue("Customer").isNull()) {
					Value customerValue = projectDoc.getValue("Customer");
					try {
						DocumentLink link = customerValue.documentLinkValue();
						link.setAccessControl(false);
						customerDoc = application.getDocument(link);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
				}

				if (projectDoc.getValue("Contact") != null && !projectDoc.getValue("Contact").isNull()) {
					Value contactValue = projectDoc.getValue("Contact");
					try {
						DocumentLink link = contactValue.documentLinkValue();
						link.setAccessControl(false);
						contactDoc = application.getDocument(link);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
				}
			}
		} // if(invoiceHeader.getValue("Project") !=null &&
		// !invoiceHeader.getValue("Project").isNull())

		if (invoiceHeader.hasValue("Customer")) {

			// versuche zuerst, aus dem "Raus an"-Feld direkt Kunde+Kontakt zu
			// uebernehmen
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("InvoiceRecipient");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0, invoiceHeader
					.getValue("Project")));
			query.addQueryExpression(new QueryExpression("Customer", (byte) 0, invoiceHeader
					.getValue("Customer")));
			CollectionDocument result = application.performQuery(query);

			Document custDoc = null;
			Document contDoc = null;
			// Remembered so that a failure while reading the recipient's customer or contact
			// restores the project-based pair instead of a mixed one.
			Document tempCust = customerDoc;
			Document tempCont = contactDoc;
			// Only the first recipient is used when several match.
			if (result.getDocumentCount() > 0) {
				Document recipient = result.getDocument(0);
				if (recipient.getValue("Customer") != null && !recipient.getValue("Customer").isNull()) {
					custDoc = null;
					try {
						DocumentLink custLink = recipient.documentLinkValue("Customer");
						custLink.setAccessControl(false);
						custDoc = application.getDocument(custLink);
						if (custDoc != null) {
							// The recipient's contact is read only after its customer was found; a
							// recipient without Contact keeps the project's contact.
							customerDoc = custDoc;

							if (recipient.getValue("Contact") != null && !recipient.getValue("Contact").isNull()) {
								contDoc = null;
								DocumentLink contLink = recipient.documentLinkValue("Contact");
								contLink.setAccessControl(false);
								contDoc = application.getDocument(contLink);
								if (contDoc != null) {
									contactDoc = contDoc;
								}
							}
						}
					} catch (DatastoreException ex) {
						customerDoc = tempCust;
						contactDoc = tempCont;
						application.handleException(ex);
					} catch (AccessException ex) {
						customerDoc = tempCust;
						contactDoc = tempCont;
						application.handleException(ex);
					}
				} // if (recipient.getValue("Customer") != null &&
				// !recipient.getValue("Customer").isNull())
			}// endif result > 0
		} // endif hasValue("Customer")

		// suche in Adressliste nach dem Faktuanschrift-Objekt des Kundens
		if (customerDoc != null) {
			if (customerDoc.hasValue("Addresses") && customerDoc.getValue("Addresses") != null
					&& !customerDoc.getValue("Addresses").isNull()) {
				ValueList addresses = customerDoc.collectionValue("Addresses");
				// The loop checks every address without stopping, so when several have type
				// Fakturaanschrift, the last one in the list wins.
				for (int addressIndex = 0; addressIndex < addresses.size(); addressIndex++) {
					Value addressValue = addresses.get(addressIndex);
					DocumentLink link = addressValue.documentLinkValue();
					link.setAccessControl(false);
					Document currentAddressDoc = null;
					try {
						currentAddressDoc = application.getDocument(link);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					if (currentAddressDoc != null && currentAddressDoc.getValue("AddressType") != null
							&& !currentAddressDoc.getValue("AddressType").isNull()
							&& currentAddressDoc.stringValue("AddressType").equals("Fakturaanschrift")) {
						address = currentAddressDoc;
					}
				}
			}

			// lese das Land aus der gefundenen Adresse, dem Kontakt oder
			// ansonsten aus dem gefundenen Kundenstamm
			if (address != null) {
				// An address Country that is an empty string is still taken, whereas a contact's
				// Country must be non-blank to be used.
				temp = address.getValue("Country");
				if (temp != null && !temp.isNull())
					land = temp.stringValue();
			} // endif address !=null

			if (contactDoc != null && land == null) {
				temp = contactDoc.getValue("Country");
				if (temp != null && !temp.isNull() && !temp.stringValue().trim().equals(""))
					land = temp.stringValue();
			} // endif contactDoc != null

			// The customer's own Country is the last fallback, used only when neither the address
			// nor the contact supplied a country.
			if (customerDoc != null) {
				temp = customerDoc.getValue("Country");
				if (land == null && temp != null && !temp.isNull())
					land = temp.stringValue();
			} // endif customerDoc != null
		}

		return land;

	}// ende getCountry

	/**
	 * Resolves the customer the same way getCountry does, without the contact. It takes the
	 * project's Customer and replaces it with the Customer of the first InvoiceRecipient matching
	 * the header's Project and Customer. A failed recipient read falls back to the project
	 * customer. Returns null when neither source yields a document.
	 */
	protected static Document getCustomer(Document invoiceHeader) {

		Application application = invoiceHeader.getApplication();

		Document projectDoc = null;
		Document customerDoc = null;

		if (invoiceHeader.getValue("Project") != null && !invoiceHeader.getValue("Project").isNull()) {
			Value projectValue = invoiceHeader.getValue("Project");
			try {
				DocumentLink link = projectValue.documentLinkValue();
				link.setAccessControl(false);
				projectDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}

			if (projectDoc != null && projectDoc.getValue("Customer") != null
					&& !projectDoc.getValue("Customer").isNull()) {
				Value customerValue = projectDoc.getValue("Customer");
				try {
					DocumentLink link = customerValue.documentLinkValue();
					link.setAccessControl(false);
					customerDoc = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}
		} // if(invoiceHeader.getValue("Project") !=null &&
		// !invoiceHeader.getValue("Project").isNull())

		if (invoiceHeader.hasValue("Customer")) {

			// versuche zuerst, aus dem "Raus an"-Feld direkt den Kunden zu
			// uebernehmen
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("InvoiceRecipient");
			query.addQueryExpression(new QueryExpression("Project", (byte) 0, invoiceHeader
					.getValue("Project")));
			query.addQueryExpression(new QueryExpression("Customer", (byte) 0, invoiceHeader
					.getValue("Customer")));
			CollectionDocument result = application.performQuery(query);

			Document custDoc = null;
			// Kept to restore the project customer if reading the recipient's customer fails.
			Document tempCust = customerDoc;

			if (result.getDocumentCount() > 0) {
				Document recipient = result.getDocument(0);
				if (recipient.getValue("Customer") != null && !recipient.getValue("Customer").isNull()) {
					custDoc = null;
					try {
						DocumentLink custLink = recipient.documentLinkValue("Customer");
						custLink.setAccessControl(false);
						custDoc = application.getDocument(custLink);
						if (custDoc != null) {
							customerDoc = custDoc;
						}
					} catch (DatastoreException ex) {
						customerDoc = tempCust;
						application.handleException(ex);
					} catch (AccessException ex) {
						customerDoc = tempCust;
						application.handleException(ex);
					}
				} // if (recipient.getValue("Customer") != null &&
				// !recipient.getValue("Customer").isNull())
			}// endif result > 0
		} // endif hasValue("Customer")

		return customerDoc;
	} // ende getCustomer

	/**
	 * Delegates to the three-argument form with negate false, so the copied amounts keep their
	 * signs.
	 */
	public static Document newInvoiceFromCancelled(Document invoiceHeader, Application application)
			throws NumberExceededException, AutoNumberException, ApplicationException, AccessException {
	
		return newInvoiceFromCancelled ( invoiceHeader, application, false	);
	}
	
	/**
	 *  Legt neue Rechnung an und kopiert die Daten aus dem Ursprungsdokument. 
	 *  Parameter negate dreht die Vorzeichen um (für zusätzliche Storno-Rechnung). 
	 *  
	 * @param negate bei true werden alle Beträge negiert
	 */
	public static Document newInvoiceFromCancelled ( Document invoiceHeader, Application application,
			boolean negate )
			throws NumberExceededException, AutoNumberException, ApplicationException, AccessException {
		
		// The new header is created and saved before any line, because every new line links to it.
		// A header field is copied only where the new document's property InheritFromCancelled is
		// true; the property is read with a "0" fallback when absent.
		Document newInvoice = application.createDocument("InvoiceHeader");

		try {
			for (int i = 0; i < newInvoice.size(); i++) {
				if (newInvoice.getProperty(i, "InheritFromCancelled", new Value("0")).booleanValue())
					newInvoice.setValue(i, invoiceHeader.getValue(i));
			}

			// Flag AutoNumberOnInclude im Ursprungsdokument einbeziehen
			// Flag GenerateDescriptionOnBilling muss beachtet werden
			// (bewirkt ebenfalls automatische Vergabe)

			Value autoNumberOnInclude = invoiceHeader.getProperty ( "Description", "AutoNumberOnInclude" );
			Value generateDescriptionOnBilling = invoiceHeader.getProperty ( "Description", 
					"GenerateDescriptionOnBilling" );
			Value generateDescriptionOnBillingPreliminary = invoiceHeader.getProperty ( "Description", 
					"GenerateDescriptionOnBillingPreliminary" );
			
			// Description is numbered now unless the source marks it for numbering at inclusion or
			// at billing. The block below numbers it anyway for a PreliminaryInvoice when both
			// billing flags are set and the copied Description is empty; failures there are only
			// logged.
			if ( ( autoNumberOnInclude == null || ! autoNumberOnInclude.booleanValue() )
			&& ( generateDescriptionOnBilling == null || ! generateDescriptionOnBilling.booleanValue() ) )
				newInvoice.autoNumber("Description");
			
			if ( generateDescriptionOnBilling != null && generateDescriptionOnBilling.booleanValue() && 
					generateDescriptionOnBillingPreliminary != null && 
					generateDescriptionOnBillingPreliminary.booleanValue() &&
					invoiceHeader.stringValue ( "BillingPeriod" ).equals ( "PreliminaryInvoice" ) &&
					( newInvoice.getValue ( "Description" ).isNull() ||
							newInvoice.stringValue( "Description" ).trim().equals("") ) ) {
				try {
					newInvoice.autoNumber("Description");
				}
				catch ( Exception ex ) {
					application.log ( ex );
				}
			}
			
			// Querverweis auf Ursprungs-Rechnung setzen
			newInvoice.setValue("OriginalInvoice", new Value(invoiceHeader));

			// This first save persists the header so the lines below can link to it. A
			// DatastoreException here is logged, and copying continues with the unsaved header.
			newInvoice.save(true);

		} catch (DataNotFoundException ex) {
		} catch (DatastoreException ex) {
			application.log(ex);
		}

		// Kopiere die Positionen des Ursprungsdokuments
		ValueList invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
		double invoiceLineSum = 0;
		Document contractForInvoice = null;
		
		// Kopiere die Rechnungsbloecke und Gruppierungspositionen
		Map < Value, Value > [] groupings = GroupingPositionsUtils.copyGroupingDocs(invoiceHeader, newInvoice);
		
		// copyGroupingDocs returns two maps from old to new values: index 0 for invoice blocks and
		// index 1 for grouping positions. Each copied line is redirected through them below.
		Map<Value, Value> newInvoiceBlocks = groupings[0];
		Map<Value, Value> newInvoiceGroupingPositions = groupings[1];
		
		// Each source line gets a fresh InvoiceLine linked to the new header. A source line whose
		// document cannot be read is logged and not copied.
		for (int i = 0; i < invoiceLines.size(); i++) {
			Document newInvoiceLine = application.createDocument("InvoiceLine");
			Value oldLineKey = new Value(invoiceLines.get(i).documentLinkValue());
			DocumentLink link = oldLineKey.documentLinkValue();
			link.setAccessControl(false);
			Document oldLineDoc = null;
			try {
				oldLineDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
			if (oldLineDoc != null) {
				newInvoiceLine.setValue("Invoice", new Value(new DocumentLink(newInvoice)));
				newInvoiceLine.setValue("Description", new Value(oldLineDoc.getValue("Description")));
				newInvoiceLine.setValue("AmountExternalOriginal", new Value(oldLineDoc
						.getValue("AmountExternalOriginal")));
				newInvoiceLine.setValue("TradeDiscount", new Value(oldLineDoc.getValue("TradeDiscount")));
				newInvoiceLine.setValue("AmountExternal", new Value(oldLineDoc.getValue("AmountExternal")));
				// AmountExternal2 is copied only if the new line has that field. The optional
				// fields below are copied only if the source line has them.
				if (newInvoiceLine.hasValue("AmountExternal2"))
					newInvoiceLine.setValue("AmountExternal2", new Value(oldLineDoc.getValue("AmountExternal2")));
				newInvoiceLine.setValue("Hours", new Value(oldLineDoc.getValue("Hours")));
				newInvoiceLine.setValue("AmountInternal", new Value(oldLineDoc.getValue("AmountInternal")));
				newInvoiceLine.setValue("Cost", new Value(oldLineDoc.getValue("Cost")));
				newInvoiceLine.setValue("Note", new Value(oldLineDoc.getValue("Note")));

				if (oldLineDoc.hasValue("EarningsAccount"))
					newInvoiceLine.setValue("EarningsAccount", new Value(oldLineDoc.getValue("EarningsAccount")));
				if (oldLineDoc.hasValue("CostCenter"))
					newInvoiceLine.setValue("CostCenter", new Value(oldLineDoc.getValue("CostCenter")));
				if (oldLineDoc.hasValue("InitialHours"))
					newInvoiceLine.setValue("InitialHours", new Value(oldLineDoc.getValue("InitialHours")));
				if (oldLineDoc.hasValue("EffortKey"))
					newInvoiceLine.setValue("EffortKey", new Value(oldLineDoc.getValue("EffortKey")));
				if (oldLineDoc.hasValue("JobPriceExternal"))
					newInvoiceLine.setValue("JobPriceExternal", new Value(oldLineDoc.getValue("JobPriceExternal")));
				if (oldLineDoc.hasValue("PreliminaryInvoice"))
					newInvoiceLine.setValue("PreliminaryInvoice",
							new Value(oldLineDoc.getValue("PreliminaryInvoice")));
				if (oldLineDoc.hasValue("UnitPrice"))
					newInvoiceLine.setValue("UnitPrice", new Value(oldLineDoc.getValue("UnitPrice")));
				if (oldLineDoc.hasValue("TradeDiscount"))
					newInvoiceLine.setValue("TradeDiscount", new Value(oldLineDoc.getValue("TradeDiscount")));
				if (oldLineDoc.hasValue("Occupation"))
					newInvoiceLine.setValue("Occupation", new Value(oldLineDoc.getValue("Occupation")));
				if (oldLineDoc.hasValue("HoursOriginal"))
					newInvoiceLine.setValue("HoursOriginal", new Value(oldLineDoc.getValue("HoursOriginal")));
				if (oldLineDoc.hasValue("AmountExternalOriginal2"))
					newInvoiceLine.setValue("AmountExternalOriginal2", new Value(oldLineDoc
							.getValue("AmountExternalOriginal2")));
				if (oldLineDoc.hasValue("UnitPriceOriginal"))
					newInvoiceLine.setValue("UnitPriceOriginal", new Value(oldLineDoc.getValue("UnitPriceOriginal")));
				if (oldLineDoc.hasValue("QuantityUnit"))
					newInvoiceLine.setValue("QuantityUnit", new Value(oldLineDoc.getValue("QuantityUnit")));
				if (oldLineDoc.hasValue("RebatePosition"))
					newInvoiceLine.setValue("RebatePosition", new Value(oldLineDoc.getValue("RebatePosition")));
				if (oldLineDoc.hasValue("DaysSet"))
					newInvoiceLine.setValue("DaysSet", new Value(oldLineDoc.getValue("DaysSet")));
				if (oldLineDoc.hasValue("MaintenancePosSplit"))
					newInvoiceLine.setValue("MaintenancePosSplit", new Value(oldLineDoc.getValue("MaintenancePosSplit")));
				if (oldLineDoc.hasValue("MaintenancePosMonth"))
					newInvoiceLine
							.setValue("MaintenancePosMonth", new Value(oldLineDoc.getValue("MaintenancePosMonth")));
				if (oldLineDoc.hasValue("MaintenancePosAmount"))
					newInvoiceLine.setValue("MaintenancePosAmount", new Value(oldLineDoc
							.getValue("MaintenancePosAmount")));
				if (oldLineDoc.hasValue("FromForLine"))
					newInvoiceLine.setValue("FromForLine", new Value(oldLineDoc.getValue("FromForLine")));			
				if (oldLineDoc.hasValue("SourceState"))
					newInvoiceLine.setValue("SourceState", new Value(oldLineDoc.getValue("SourceState")));

				// The sum is taken from the rounded source amounts. When negate is true, the
				// sign is flipped so InvoiceAmount matches the negated lines.
				double amount = oldLineDoc.doubleValue("AmountExternal");
				Value amountRounded = new Value(amount);
				amountRounded.round(2);
				invoiceLineSum = invoiceLineSum + (negate ? -amountRounded.doubleValue() : amountRounded.doubleValue());

				// When the source line has a Source link, the new line takes it over and the
				// source document is pointed at the new invoice. The contract is remembered as
				// well: taken directly for a Contract source, or through the Contract link of a
				// ContractPosition. With several such lines, the last contract resolved wins.
				if (oldLineDoc.getValue("Source").documentLinkValue() != null) {
					newInvoiceLine.setValue("Source", new Value(oldLineDoc.getValue("Source")));

					try {
						Document source = oldLineDoc.followLink ( "Source", false );
						if ( source != null ) 
							Position.setInvoiceInSource ( source, newInvoice, false, newInvoiceLine );						
					}
					catch (DatastoreException ex) {
						application.log (ex);
					}
					
					DocumentLink sl = oldLineDoc.documentLinkValue("Source");
					if (sl != null) {
						try {
							sl.setAccessControl ( false );
							if (sl.getType().equals("Contract"))
								contractForInvoice = application.getDocument(sl);
							else if (sl.getType().equals("ContractPosition")) {
								Document contractPosition = application.getDocument(sl);
								if (contractPosition != null)
									contractForInvoice = contractPosition.followLink("Contract", false);
							}
						} catch (Exception ex) {
							application.log(ex);
						}
					}
				}
				
				// Block and grouping references are mapped to the copies made by copyGroupingDocs;
				// Map.get yields null for a value that has no copy.
				if ( newInvoiceLine.hasValue ( DocumentType.INVOICE_BLOCK ) ) {
					newInvoiceLine.setValue ( DocumentType.INVOICE_BLOCK, newInvoiceBlocks.get ( oldLineDoc.getValue ( DocumentType.INVOICE_BLOCK ) ) );
				}
				
				if ( newInvoiceLine.hasValue ( DocumentType.INVOICE_GROUPING_POSITION ) ) {
					newInvoiceLine.setValue ( DocumentType.INVOICE_GROUPING_POSITION, newInvoiceGroupingPositions.get ( oldLineDoc.getValue ( DocumentType.INVOICE_GROUPING_POSITION ) ) );
				}

				try {
					// For Maintenance invoices, the new line keeps its own Position prefix up to
					// the first hyphen and takes the source suffix from that hyphen on. For
					// example, new 12-1 and old 5-3 give 12-3. If either Position lacks a hyphen,
					// the new one stays as it is.
					if (invoiceHeader.stringValue("BillingPeriod").equals("Maintenance")) {
						// Positionssuffix der Ursprungsposition uebernehmen
						String oldPosition = oldLineDoc.stringValue("Position");
						String newPosition = newInvoiceLine.stringValue("Position");
						if (newPosition.indexOf("-") > -1 && oldPosition.indexOf("-") > -1) {
							String newPrefix = newPosition.substring(0, newPosition.indexOf("-"));
							String oldSuffix = oldPosition.substring(oldPosition.indexOf("-"));
							newInvoiceLine.setValue("Position", newPrefix + oldSuffix);
						}
					}

					// With negate, every field of type code 2 whose SubType is MONEY is multiplied
					// by -1 and rounded to six places. This happens before the line's save, so the
					// stored line already holds the reversed amounts.
					if ( negate ) {
						// Geldbetragsfelder negieren
						for ( int f = 0; f < newInvoiceLine.size(); f++) {
							DocumentField df = newInvoiceLine.getField( f );
							if ( df.getType() == 2 ) {
								Value subType = df.getProperty( "SubType" );
								if ( subType != null && ! subType.isNull() &&
								   subType.stringValue().equals ( "MONEY" ) ) {
									double negatedAmount =newInvoiceLine.doubleValue ( f ) * -1;
									negatedAmount = Value.round ( negatedAmount, 6 );
									newInvoiceLine.setValue( f, negatedAmount );
								}
							}
						}
					}
					
					// Position jetzt erst final speichern
					newInvoiceLine.save(true);

					// Position in die Positionsliste einhaengen
					newInvoice.collectionValue("InvoiceLines").add(new Value(new DocumentLink(newInvoiceLine)));

					// Angebots-Referenz der Position zusaetzlich
					// uebernehmen
					if (oldLineDoc.hasValue("BilledEffort")) {
						// BilledEffort is set only after the line has been saved and added to the
						// header's InvoiceLines, and the line is then saved a second time.
						newInvoiceLine.setValue("BilledEffort", new Value(oldLineDoc.getValue("BilledEffort")));
						// Position erneut speichern
						newInvoiceLine.save(true);
					}
					// Markierungen der Originalposition in der neuen
					// Position darstellen und nur Buchung ergaenzen
					// (Doppelbuchung verhindern, denn der
					// Ursprungsbeleg wurde nicht geloescht)
					BillingUtils.markUnmarkTimes(newInvoiceLine, newInvoice, true, true, false, true);
					// Failures from markUnmarkTimePeriods are logged for this line only and do not
					// stop copying the remaining lines.
					try {
						BillingUtils.markUnmarkTimePeriods(newInvoiceLine, newInvoice, true, true, false);
					} catch (AccessException ex) {
						application.log(ex);
					} catch (DatastoreException ex) {
						application.log(ex);
					} catch (ApplicationException ex) {
						application.log(ex);
					}
				} catch (DataNotFoundException ex) {
				} catch (DatastoreException ex) {
					application.log(ex);
				}
			}
		}

		// Setze die Summe der Positionen
		try {
			// InvoiceAmount is the rounded sum collected above, not a value recomputed from the
			// saved lines. The new invoice is then added to the remembered contract's Invoices,
			// and the contract is saved.
			newInvoice.setValue("InvoiceAmount", invoiceLineSum);
			newInvoice.save(true);
			// Referenz auf neue Rechnung im Vertrag setzen
			if (contractForInvoice != null) {
				contractForInvoice.collectionValue("Invoices").add(new Value(newInvoice), (byte) 1);
				contractForInvoice.save(true, false);
			}
		} catch (DataNotFoundException ex) {
		} catch (DatastoreException ex) {
			application.log(ex);
		}

		// The new header is returned even when some saves or line copies failed and were only
		// logged.
		return newInvoice;
	}
}
