package de.norvovex.views.invoice;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.InvoicePrintOut;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

public class PrintInvoice_Sigma {

	/**
	 * @param isClosingInvoice
	 *            wird eine Schlussrechnung geschrieben, oder ein Abschlag?
	 */
	public static void writeData( TemplateReplacer template,
								  Document document,
								  boolean printAllLines,
								  boolean printDelivery,
								  ComputationCache recalculateCache,
								  boolean isClosingInvoice ) {
    	
    	Application application = document.getApplication();
    	
    	InvoiceHeader invUtil = new InvoiceHeader( document );

    	// Positionen sortieren
    	Collection<Document> sorted = sort( application, invUtil.getLines() );
    	
		// This is the fallback precision. It is also the digit count for the running position
		// number.
		final int PRINTPRECISION = 2;
		
		Projectile projectile = application.getComponentOfType( Projectile.class );
		PrintingSettings settings = projectile.getPrintingSettings();
		// This is the number of decimals used for every printed hour count.
		int PRINTPRECISION_TIME = settings.getPrintingPrecisionTime();
		
		Document invoiceProject = null;

		// Projektwaehrung-Konstanten
		Currency projectCurrency = null;
		boolean setProjectCurrency = false;
		double projectCurrencyRate = 1.00;

		if(!document.getValue("Project").isNull()) {
			try {
				DocumentLink projectLink = document.documentLinkValue("Project");;
				// Access control is switched off on the link before reading, so the project is
				// loaded independently of the current user's rights.
				projectLink.setAccessControl( false );
				invoiceProject = application.getDocument(projectLink);
				
				// Wie lautet die Projektwaehrung?
				if(invoiceProject != null &&
						invoiceProject.hasValue("Currency") &&
						!invoiceProject.getValue("Currency").isNull()){
					
					projectCurrency = projectile.getCurrencyByLink(invoiceProject.documentLinkValue("Currency"));

				}
				
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		}
		
		// Projektwaehrungen-Auswertung
		// ----------------------------
		
		// Projektwaehrung = Standardwaehrung -> nichts setzen
		// ProjectCurreny = null, waehrungen-doit != null, setProjectCurrency = false
		// Projektwaehrung != Standardwaehrung -> Waehrungen-Faktor wird gesetzt
		// ProjectCurrency = !null, waehrungen-doit = !null, setProjectCurrency = true
		if(projectCurrency != null && !projectCurrency.equals(projectile.getDefaultCurrency())){
			setProjectCurrency = true;
		}

		// Auspraegungen:
		// 1) Projektwaehrung = Standardwaehrung und
		//    Projektwaehrung = !null (=> Standard !null)
		// 2) Projektwaehrung = null => Kompletter Text mit Program-Defaults (einschl. kompletter Waehrung)
		//    hinschreiben. Faktor wird der Waehrungsfaktor 1.00
		// 3) Projektwaehrung = !null und
		//    Projektwaehrung != Standardwaehrung => Alles is geliefert.

		// Druckgenauigkeit und ProjektwaEhrungskonstante setzen
		int printPrecision = PRINTPRECISION; 
		String printConstant = "";
		String symbol = "";
		
		// This branch is also taken when the project has no currency, so the default currency's
		// precision and print constant are used.
		if(setProjectCurrency == false){
			
			// 1)
			printPrecision = projectile.getDefaultCurrency().getPrecision();
			printConstant = projectile.getDefaultCurrency().getPrintConstant();
			symbol = printConstant;
			
		}else{

			// 3)
			printPrecision = projectCurrency.getPrecision();
			printConstant = projectCurrency.getPrintConstant();
			symbol = printConstant;

		}
		
		// Objektnummer der Rechnung (fuer Ausgangsrechnungen, Externe Rechnungen) 
		// ------------------------------------------------------------------------
		String objektNummer = "";
		if(!document.getValue("Description").isNull()){
			objektNummer = document.stringValue("Description");
		}
		// An invoice without a Description fills "ObjektNummer" with an empty string.
		template.replace("ObjektNummer", objektNummer);

    	// Zuordnung ist noch von den Template abhaengig
		
		// Euro-Customizing
		Document config = projectile.getCustomization("Projectile");
		if(config != null &&
				config.hasValue("PrintEuroSymbol") &&
				config.booleanValue("PrintEuroSymbol") &&
				printConstant.equals("EUR") ){
			// The RTF euro sign replaces the print constant only when the customization flag is
			// set and the currency's print constant is exactly "EUR". The "Waehrung" placeholder
			// below receives this symbol.
			symbol = PrintOutUtils.EURO_SYMBOL_RTF;
		}

		// Summen . Keine Umrechnung d. Umrechnungkurs am InvoiceDate
		double netAmount = document.doubleValue("InvoiceAmount");
		double grosAmount = document.doubleValue("InvoiceTotal");

		// If the invoice has no InvoiceDate, the current local time is used, and the job price
		// lookup below then uses that time.
		DateTime invoiceDate = application.getLocalTime().now();
		if(!document.getValue("InvoiceDate").isNull()){
			invoiceDate = document.dateValue("InvoiceDate");
		}

    	// Globaler Austausch für die Waehrungsangabe
    	template.replace("Waehrung", symbol );

    	// Es werden noch nicht alle Zeilen ausgewiesen, nur eine Art Summenzeile
    	// Sie besteht aus der Summe der geleisteten LeistungsStunden und den Preisen
    	// Extra ausgewiesen wird ein Abschlag
    	// Alle Positionen werden aufsummiert und als Endsumme wiederspiegelt
		if(!printAllLines){

    		// Summen-Abschläge
    		
    		double hours = 0.0;
    		
    		Document discountPosition = null;
    		
    		double lineSum = 0.0;
    		// Lines are visited in sorted order, which decides which customer line wins.
    		for(Document line : sorted){

    			Document sourceDoc = null;
    			try {
    				sourceDoc =
    					application.getDocument(
    							line.getValue("Source").documentLinkValue());
    			} catch (DatastoreException ex) {
    				// If the source cannot be read, the line still adds its own AmountExternal.
    				application.log( ex );
    			} catch (AccessException ex) {
    				application.handleException(ex);
    			}
    			
    			double positionExternalAmount = line.doubleValue("AmountExternal");
    			
    			if(sourceDoc != null){
    				
    				if(sourceDoc.getType().equals("Job")
    						&&
    						!line.getValue("Hours").isNull() &&
    						printDelivery
    					){
    					hours += line.doubleValue("Hours");
    				}else if(sourceDoc.getType().equals("Project")){
    					
    					// Bei Schlussrechnungen wird nur die Abschlagssumme abzueglich der Grundsumme und
    					// der Auftragssumme verwendet
						if(isClosingInvoice){
							// On a closing invoice, each Project-sourced line counts with the
							// whole project budget instead of its own AmountExternal.
							positionExternalAmount = 
									InvoiceHeader.getProjectBudget( document );
						}
						
    				}else if(sourceDoc.getType().equals("Customer")){
    					// If several lines have a Customer source, only the last one in sorted
    					// order is kept as the discount row.
    					discountPosition = line;
    				}
    			}
				// The customer (discount) line's amount is added here like every other line and
				// subtracted again after the loop. As a result, lineSum ends as the sum of the
				// remaining lines. For example, lines of 800, 200 and -50 (customer) give 950 in
				// the loop and 1000 afterwards.
				lineSum += positionExternalAmount;
    		}

    		// Abschlag (auch Rabatt oder Skonto genannnt)
    		// Wird eingebaut, wenn sein Beleg als Quelle am Rechnungsbeleg fungiert.
    		if(discountPosition != null){
				// If there is no customer line, lineSum is left unchanged.
				lineSum -= discountPosition.doubleValue("AmountExternal");
    		}
    		
			// Leistungsstunden Positionsbeschreibung
			template.replacePosition(
					"Positionen", "Position", "01"	//TODO Nicht festquetschen
					);
			
			// Position Bezeichnung
			template.replacePosition(
					"Positionen", "Bezeichnung", "Summe der Leistungen");
			
    		// Summer aller Line-Preise
			template.replacePosition(
					"Positionen", "Gesamt-Betrag",
					StringUtils.printPrecision(lineSum, 2));
			
			// Zahl der aufsummierten Stunden
			template.replacePosition(
					"Positionen", "Anzahl",
					StringUtils.printPrecision(hours,PRINTPRECISION_TIME));
			
			// Abschlag-Behandlung
			if(discountPosition!=null){
				// The discount is written as a second summary row, numbered "02", after the hours
				// row.
				template.replacePosition(
						"Positionen", "Position", "02");
				
				template.replacePosition(
						"Positionen", "Bezeichnung", discountPosition.stringValue("Description"));
				
				template.replacePosition(
						"Positionen", "Gesamt-Betrag", 
						StringUtils.printPrecision(discountPosition.doubleValue("AmountExternal"),2));
				
			}
    	}else{

    		// Alle Lines werden ausgewiesen
    		
    		int i = 0;
    		for(Document line : sorted){

    			// Positionsreferenz finden
    			if(line.hasValue("CustomerPosition") && J.notNull( line.getValue( "CustomerPosition" ) ) ) {
        			
    				// Uebergeben anstelle einer Laufnummer eine Kundenposition,
    				// so wird dieser Referenzwert eingebaut.
    				template.replacePosition(
    						"Positionen", "Position", line.getValue( "CustomerPosition" ) );
    				
    			} else {
    				
    				// The running number counts only lines without a CustomerPosition. A line with
    				// a customer reference therefore does not advance it.
    				i++;
    				template.replacePosition(
    						"Positionen", "Position", StringUtils.writeDigits(i, PRINTPRECISION) );
    				
    			}


    			// Preis auf Projektwaehrung anpassen
    			double positionExternalAmount = line.doubleValue("AmountExternal" );

        		// Quelldokument zu jedem einzelnen BestellPosition suchen.
        		
    			Document sourceDoc = null;
    			try {
    				sourceDoc =
    					application.getDocument(
    							line.getValue("Source").documentLinkValue());
    			} catch (DatastoreException ex) {
    				// If the source cannot be read, the line is printed from its own values only.
    				application.log( ex );
    			} catch (AccessException ex) {
    				application.log( ex );
    			}
    			
    			// A line with zero Hours makes this division yield Infinity or NaN. The check
    			// below resets that case to 0.0, so it must stay after the division.
    			double singlePrice =
    				line.doubleValue("AmountExternal") / line.doubleValue("Hours");
    			
    			// Ist der berechnene Wert 0, aber urspruenglich gab es eine
    			// positionExternalAmount, so soll der Wert 0 bleiben.
    			if( line.doubleValue( "Hours" ) == 0.0 ) {
    				singlePrice = 0.0;
    			}
    			
    			if(sourceDoc != null){

    				// Waehrend normale Jobpositionen aus dem Faktor berechnet werden, wird nun
        			// ein endgueltiger EK-Preis durch die direkte Suche erreicht. Dabei werden
        			// nicht rundungsgenaue Preise vermieden.
        			if( sourceDoc.getType().equals("Job") && line.doubleValue("Hours") <= 0.0 ){
        				
        				double hourlyPriceExternal = 0.0;
        				// in das Rechnungsdatum gehen die letzten Aertealmelden nicht rein.
        				try {
        					hourlyPriceExternal =
        						ExternalJobPricing.getExternalPrice(
        								sourceDoc, projectile.getSettings(),
        								invoiceDate, recalculateCache, false );
        				} catch (DatastoreException ex) {
        					application.log( ex );
        				}
        				
        				singlePrice = hourlyPriceExternal;

        			}

    				// Bei Schlussrechnungen wird nur die Abschlagssumme abzueglich der Grundsumme und
    				// der Auftragssumme verwendet
					if(isClosingInvoice){
						
						if(sourceDoc.getType().equals("Project")) { 
							
							positionExternalAmount = 
									InvoiceHeader.getProjectBudget( document);
							
							// For closing invoices, the unit price equals the total, so the row
							// reads as a single unit of the budget or confirmation amount.
							singlePrice = positionExternalAmount;
							
						} else if(sourceDoc.getType().equals("ConfirmationHeader") ) {
						
							positionExternalAmount = 
								InvoiceHeader.getConfirmationAmount( document );
							
							singlePrice = positionExternalAmount;
						
						}
						
					}
    				
    			}

    			Value.round( singlePrice, printPrecision );

				double hours = line.doubleValue("Hours");
				
    			// Leistungsstunden Positionsbeschreibung
    			String bezeichnung = "";
    			
    			if(sourceDoc != null){
    				
    				if(sourceDoc.getType().equals("Job")){
    					
    					// 1) Ist eine eigene Positionsbezeichnung vorhanden?
    					if(!line.getValue("Description").isNull()){
        					bezeichnung = line.stringValue("Description");
    					}
    					
    				}else if(sourceDoc.getType().equals("Project")){

    					// 1) Ist eine eigene Positionsbezeichnung vorhanden?
    					if(!line.getValue("Description").isNull()){
    						bezeichnung = line.stringValue("Description");
    					}

    					// Wenn TeilAbrechnungen aktiviert sind, so muss die Teilmenge
    					// gefunden werden und als Einheitspreis ausgewiesen werden
    					if(document.stringValue("BillingPeriod")
    							.equals("Partial")){

    						// Prozentwert ist fixiert und muss nicht neu ermittelt werden
    						hours = document.doubleValue("Percent") / 100.00;
    						
    						// With partial billing, Percent becomes the quantity and the unit
    						// price is scaled up to match. For example, Percent 25 gives 0.25, and
    						// an amount of 1000 gives a unit price of 4000. A zero or negative
    						// percent keeps the earlier price and avoids dividing by zero.
    						if( hours > 0.0 ) {

    							singlePrice = line.doubleValue("AmountExternal") / hours;
    							
    						}
    					}
    					
    				}else{
    					
    					// 1) Ist eine eigene Positionsbezeichnung vorhanden?
    					if(!line.getValue("Description").isNull()){
    						bezeichnung = line.stringValue("Description");
    					}

    				}
    			}else{
    				
    				// 1) Ist eine eigene Positionsbezeichnung vorhanden?
    				if(!line.getValue("Description").isNull()){
    					bezeichnung = line.stringValue("Description");
    				}
    			}

    			double estimatedTime = 0.0;
    			double billedTime = 0.0;
 				// The ordered and remaining quantities are filled only for job lines with an
 				// Occupation on a delivery print. Otherwise both stay 0.
 				if(sourceDoc != null &&
						sourceDoc.getType().equals("Job") &&
						!sourceDoc.getValue("Occupation").isNull() &&
						printDelivery
						){

 					if(!sourceDoc.getValue("EstimatedTime").isNull()){
 						estimatedTime =
 							sourceDoc.doubleValue("EstimatedTime");
 					}

 					if(!sourceDoc.getValue("BilledTime").isNull()){
 						billedTime =
 							sourceDoc.doubleValue("BilledTime");
 					}

 					// The status is compared by its string form.
 					if(document.stringValue("InvoiceStatus").equals(InvoiceStatus.NO_INVOICE.toString())){
 						// While the invoice still has NO_INVOICE status, its hours are not yet in
 						// the job's BilledTime. They are added here so RestMenge already accounts
 						// for this invoice. For example, estimated 40, billed 10 and this line 5
 						// give a RestMenge of 25.
 						billedTime += hours;
 					}
				}

    			// Leistungsstunden Positionsbeschreibung
    			template.replacePosition(
    					"Positionen", "Bezeichnung", bezeichnung);
    			
    			// Zahl der aufsummierten Stunden
    			template.replacePosition(
    					"Positionen", "Anzahl",
    					StringUtils.printPrecision(hours,PRINTPRECISION_TIME));
    			
    			// Einheitspreis der Position ausgewiesen

    			// Umrechnungskurs
    			template.replacePosition(
    					"Positionen", "Preis/Einheit",
    					StringUtils.printPrecision(singlePrice*projectCurrencyRate,printPrecision));

    			// Kosten der Position ausgewiesen
    			template.replacePosition(
    					"Positionen", "Gesamt-Betrag",
    					StringUtils.printPrecision(positionExternalAmount*projectCurrencyRate,printPrecision));

    			// bestellte Menge
    			template.replacePosition(
    					"Positionen", "BestellMenge",
    					StringUtils.printPrecision(estimatedTime,2));

    			// Rest-Menge
    			template.replacePosition(
    					"Positionen", "RestMenge",
    					StringUtils.printPrecision(estimatedTime-billedTime,2));

    			
    		}
    	}

    	// Die Mehrwertsteuer wird direkt vom VATCode-Buch bezogen und ist
		// kein Wert des Invoice-Dokuments. (Historie usw...)
    	DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
		// The VAT document is read with access control off. If the read fails, the rate prints as
		// 0.
		taxLink.setAccessControl( false );
		Document taxDocument = null;
		try {
			taxDocument = application.getDocument(taxLink);
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		}

		double tax = 0.00;
		if(taxDocument != null){
			// TaxAmount is the rate that goes into "MwSt". The variable is reused for the tax sum
			// below.
			tax = taxDocument.doubleValue("TaxAmount");
		}

		// Globaler Austausch fuer den MwSt-Prozentwert
		template.replace( "MwSt", new Value( tax ).stringValue() );

		// MwSt-Abschlag
		tax = Value.round( grosAmount, printPrecision )
				- Value.round( netAmount, printPrecision );

		// Globaler Austausch fuer den MwSt-Zuschlag
		template.replace( "Mehrwertsteueraufschlag" , StringUtils.printPrecision(tax*projectCurrencyRate,printPrecision));

		// Globaler Austausch für den Nettobetrag
		template.replace( "Nettobetrag" , StringUtils.printPrecision(netAmount*projectCurrencyRate,printPrecision));
		
		// Globaler Austausch fuer den Gesamtbetrag
		template.replace( "Gesamtbetrag" , StringUtils.printPrecision(grosAmount*projectCurrencyRate,printPrecision));
		
    	// Werden Daten in den Kopfzeilen nicht definiert, so werden
		// sie durch den leeren String entfernt.
    	DateTime invoiceStart = null;
        DateTime invoiceEnd = null;

		// Rechnungsbeginn
		if(!document.getValue("DateBegin").isNull()){
    		invoiceStart = document.dateValue("DateBegin");
    	}

		// Rechnungsende
    	if(!document.getValue("DateEnd").isNull()){
			invoiceEnd = document.dateValue("DateEnd");
		}

		// Schreiben der Rechnungszeitraeume
    	if(invoiceStart != null){
			// " - " is appended so that start and end print as a range. A missing start or end
			// leaves its placeholder untouched.
			template.replace("RechnungsBeginn", invoiceStart.getDateString()+" - ");
			
		}
    	
    	if(invoiceEnd != null){
			template.replace("RechnungsEnde", invoiceEnd.getDateString());
    	}

		// Daten zur Projektbezeichnung, dem Kunden, dem Ip auslesen.
		String projektNummer = "";
		String projektBezeichnung = "";
		String rechnungsNummer = "";
		String rechnungsSchluessel = "";
		String kundenNummer = "";
		String bestellNummer = "";

		// Projekt-Bezeichnung, Projekt, Privater Kunden-Index

		if(!document.getValue("Project").isNull()){

			Document project = null;
			
			try {

				DocumentLink projectLink = document.documentLinkValue("Project");;
				// The project is read again here with access control off, as above, for the header
				// fields.
				projectLink.setAccessControl( false );
				
				project = application.getDocument(projectLink);
				
				if(project != null){

					projektNummer = project.stringValue("Project");
					projektBezeichnung = project.stringValue("Description");
					
					if(project.hasValue("OrderNumber") && !project.getValue("OrderNumber").isNull()) {
							
						bestellNummer = project.stringValue("OrderNumber");
						
	    			}
					
					// Privater Kundenindex
					if(!project.getValue("Customer").isNull()){

						// Kunden-Zeugs
						DocumentLink customerLink = project.documentLinkValue("Customer");
						
						// The customer is read with access control off to get its VAT id.
						customerLink.setAccessControl( false );
						Document customer = application.getDocument(customerLink);
						
						if(customer != null){
							
							if(customer.hasValue("ValueAddedTaxId") && !customer.getValue("ValueAddedTaxId").isNull()){
								template.replace("KundenTaxNummer", customer.stringValue("ValueAddedTaxId"));
							}

						}
						
						// Wenn der Kunde zugeofrdenet wurde, ist ein Austausch eines Profils moeglich.
						// Anhand der ID wird nun die Kundennummer ausgewiesen.
						try {
							// The customer number is the first key of the customer link. If the
							// customer is not found, it stays empty.
							kundenNummer = Links.getFirstKey(
									application, customerLink );
						} catch (DataNotFoundException ex) {

							application.log( ex );
						}
						
					}

				}
				
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
			}
		}

		// Rechnungsnummer ermitteln
		rechnungsNummer = document.stringValue("Description");

		// Rechnungsschluessel
		rechnungsSchluessel = document.stringValue("Invoice");
		
		// UNter einem Lieferscjeinformular wird die Rechnungsnummer und der Rechnungsschluessel
		// geaendert, damit eine eindeutige Unterscheidung zwischen den beiden Belegen existiert.
		if(printDelivery){
			// On a delivery note, "RG" in the invoice key becomes "LS", so the two documents carry
			// different keys.
			rechnungsSchluessel = StringUtils.change( "RG", "LS", rechnungsSchluessel );
		}
		
		// Jetzt werden alle Daten geschrieben
		template.replace( "ProjektNummer", projektNummer );
		template.replace( "ProjektBezeichnung", projektBezeichnung );
		template.replace( "RechnungsNummer", rechnungsNummer );
		template.replace( "RechnungsSchluessel", rechnungsSchluessel );
		template.replace( "KundenNummer", kundenNummer );
		template.replace( "BestellNummer", bestellNummer );
		
		// Schlussrechnungstexte werden nun geschrieben, jedoch nur bei definierten
		// TemplatePlatzhaltern.
		// Ziel ist die direkte Verknuepfung der Vertragsinformationen mit den Anzahlungen, Schlzusszahlungen
		if( isClosingInvoice ) {
			// The closing invoice texts are written only for closing invoices, using the settings'
			// number format.
			DecimalFormat currencyFormat = settings.createDecimalFormat();
			InvoicePrintOut.writeClosingInvoiceData( template, document, projectCurrencyRate, currencyFormat );
		}
		
	}

    private static Collection<Document> sort(
			Application application,
			CollectionDocument unsorted){
		
    	// Lines are keyed as CustomerPosition + "-" + Position, for example "A7-3". TreeMap.put
    	// replaces on an equal key, so two lines with the same pair keep only the later one. The
    	// comparator below decides the print order.
    	SortedMap<String, Document> documents = new TreeMap<String, Document>(comparator);
		for (Document document : unsorted) {
			documents.put(
					document.stringValue("CustomerPosition") +
					"-" +
					document.stringValue("Position"),
					document );
		}
		
		return documents.values();
	}

	/**
	 * This orders the composite keys that sort builds.
	 */
	private static Comparator<String> comparator = new Comparator<String>() {
		@Override
		public int compare(String s1, String s2) {
			return StringUtils.compare(s1, s2, true, true, true, true, null);		
		}
	};
}
