/*
 * Renders one invoice into an RTF-style template. It reads the linked project and its currency,
 * converts amounts at today's rate from the default currency, and fills the header placeholders:
 * currency, tax, net, gross, project and invoice numbers. It then fills one "Positionen" entry per
 * project group from InvoiceHeader.groupPositionByProjects. The project currency decides
 * precision, symbol and rate, and all later conversions use them. Two passes run over the same
 * sorted project keys: the first measures the rounding gap of the converted net split, and the
 * second spreads that gap evenly over the printed project totals.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class PrintInvoice_Seitenbau {
	
	/**
	 * Fills every placeholder from the invoice document; lookup failures go to
	 * application.handleException or are swallowed, so the affected fields stay blank or zero.
	 */
	public static void writeData( TemplateReplacer template, Document document ) {
		Application application = document.getApplication();
		Projectile projectile = application.getComponentOfType( Projectile.class );
		PrintingSettings settings = projectile.getPrintingSettings();
		// Decimal places for hour quantities, kept apart from the currency precision used for
		// money.
		int printPrecisionTime = settings.getPrintingPrecisionTime();
		
		Document invoiceProject = null;
		
		Currency projectCurrency = null;
		
		boolean setProjectCurrency = false;
		
		double projectCurrencyRate = 1.0;
		
		if( !document.getValue("Project").isNull() ) {
			try {
				DocumentLink projectLink = document.documentLinkValue("Project");
				// Access control is switched off so the project and its currency load even when
				// the current user may not open the project.
				projectLink.setAccessControl(false);
				
				invoiceProject = application.getDocument(projectLink);
				
				if( invoiceProject!=null && !invoiceProject.getValue("Currency").isNull() ) {
					projectCurrency = projectile.getCurrencyByLink(invoiceProject.documentLinkValue("Currency"));
				} /* if */
			} catch (AccessException ex) {
				application.handleException(ex); 
			} catch (DatastoreException ex) {
				application.handleException(ex); 
			} /* catch */ 
		} /* if */
		
		// Conversion is only active for a project currency other than the default; with no project
		// or no currency the default is used and the rate stays 1.0.
		if( projectCurrency==null || projectCurrency.equals(projectile.getDefaultCurrency()) ) {
			setProjectCurrency = false;
		} else {
			setProjectCurrency = true;
		} /* if */
		
		int printPrecision = 2;
		String printConstant = "";
		String defaultPrintConstant = "";
		String currencySymbol = "";
		
		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		
		if( !setProjectCurrency ) {
			printPrecision = projectile.getDefaultCurrency().getPrecision();
			printConstant = projectile.getDefaultCurrency().getPrintConstant();
			
			currencySymbol = printConstant;
		} else {
			printPrecision = projectCurrency.getPrecision();
			printConstant = projectCurrency.getPrintConstant();
			defaultPrintConstant = projectile.getDefaultCurrency().getPrintConstant();
			
			currencySymbol = printConstant;
			
			try {
				// Converting 1.0 yields the multiplier from default to project currency at the
				// current time; every printed amount is multiplied by it.
				projectCurrencyRate = moneyExchange.convert(1.0, defaultPrintConstant, printConstant, new DateTime());
			} catch (NoExchangeRateException ex) {
				// Without a rate, precision and symbol fall back to the default currency and
				// projectCurrencyRate keeps 1.0, so amounts print unconverted.
				printPrecision = projectile.getDefaultCurrency().getPrecision();
				printConstant = defaultPrintConstant;
				currencySymbol = printConstant;
			} /* try */
		} /* if */
		
		Document config = projectile.getCustomization("Projectile");		
		// The RTF euro sign replaces the print constant only when the customization flag is set
		// and the chosen constant is "EUR".
		if( config!=null && config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol") ) {
			if( printConstant.equals("EUR") ) {
				currencySymbol = PrintOutUtils.EURO_SYMBOL_RTF;
			} /* if */
		} /* if */
		
		// InvoiceAmount is the net and InvoiceTotal the gross amount, both in default currency.
		double sum = document.doubleValue("InvoiceAmount");
		double total = document.doubleValue("InvoiceTotal");
		
		template.replace("Waehrung", currencySymbol);
		
		// MwSt
		DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
		taxLink.setAccessControl(false);
		Document taxDocument = null;
		try {
			taxDocument = application.getDocument(taxLink);
		} catch (AccessException ex) {
			application.handleException(ex); 
		} catch (DataNotFoundException ex) {
			application.handleException(ex); 
		} /* catch */	
		
		double tax = 0;
		if( taxDocument!=null ) {
			tax = taxDocument.doubleValue("TaxAmount");
		} /* if */
		
		// The tax document's TaxAmount is printed as is; the variable is then reused for the
		// surcharge.
		template.replace("MwSt", new Value(tax).stringValue());
		
		if( projectCurrencyRate==1.0 ) {
			// The surcharge is the difference of the rounded amounts, so it matches the printed
			// figures: total 119.004 and net 100.001 at precision 2 give 119.00 - 100.00 = 19.00.
			tax = Value.round(total, printPrecision) - Value.round(sum, printPrecision);
		} else {
			tax = Value.round(total*projectCurrencyRate, printPrecision) - Value.round(sum*projectCurrencyRate, printPrecision);
		} /* if */
		
		template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(tax, printPrecision));
		
		double convertedNetAmount = sum * projectCurrencyRate;
		
		template.replace("Nettobetrag", StringUtils.printPrecision(convertedNetAmount, printPrecision));
		template.replace("Gesamtbetrag", StringUtils.printPrecision(total*projectCurrencyRate, printPrecision));
		
		String projektNummer = "";
		String projektNummerAlt = "";
		String projektBezeichnung = "";
		String bestellNummer = "";
		
		Value temp = document.hasValue("Project") ? document.getValue("Project") : null;
		if( !document.getValue("Project").isNull() ) {

			
			// Lookup failures are ignored here, leaving the project fields empty.
			try {
				DocumentLink projectLink = document.documentLinkValue("Project"); 
				projectLink.setAccessControl(false);
			
				Document project = null;
				project = application.getDocument(projectLink);
				if( project!=null ) {
					projektNummer = project.stringValue("Project");
					// ProjektNummer2 starts as the project key and is replaced by "Number" when
					// that value is present and non-null.
					projektNummerAlt = project.stringValue("Project");
					projektBezeichnung = project.stringValue("Description");
					
					if( !project.getValue("OrderNumber").isNull() ) {
						bestellNummer = project.stringValue("OrderNumber");
					} /* if */
					
					if( project.hasValue("Number") && !project.getValue("Number").isNull() ) {
						projektNummerAlt = project.stringValue("Number");
					} /* if */ 
				} /* if */
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
			} /* catch */
		} /* if */ 
		
		String rechnungsNummer = "";		
		rechnungsNummer = document.stringValue("Description");
		
		String rechnungsSchluessel = "";
		rechnungsSchluessel = document.stringValue("Invoice");
		
		template.replace("ProjektNummer", projektNummer);
		template.replace("ProjektNummer2", projektNummerAlt);
		template.replace("ProjektBezeichnung", projektBezeichnung);
		template.replace("RechnungsNummer", rechnungsNummer);
		template.replace("RechnungsSchluessel", rechnungsSchluessel);	
		template.replace("BestellNummer", bestellNummer);
		
		// The four maps share the project link string as key, so TreeMap order fixes the order of
		// the printed entries in both passes.
		TreeMap[] result = InvoiceHeader.groupPositionByProjects( document, application );
		TreeMap<String,String> projectNames = result[0];
		TreeMap<String,Value> projectPrices = result[1];
		TreeMap<String,TreeMap<String,Document>> projectPositions = result[2];
		TreeMap<String,String> projectUnits = result[3];		
		
		int projectNumber = 1;
		
		ArrayList<Value> convertedGrossAmounts = new ArrayList<Value>();
		
		// Rounded to two decimals for the split, independent of printPrecision.
		convertedNetAmount = Value.round(convertedNetAmount, 2);
		
		// Die Projektsummen berechnen
		double convertedPositions = 0;
		double roundingOffset = 0;
		
		int positionNumber = 0;
		
		// First pass: counts the projects and, when converting, adds up each project's converted
		// share rounded to cents.
		Iterator i1 = projectNames.keySet().iterator();
		while( i1.hasNext() ) {
			String projectLink = (String) i1.next();
			positionNumber++;
			
			TreeMap<String,Document> positions = projectPositions.get(projectLink);
			
			double sumPrice = 0;
			
			Iterator i2 = positions.keySet().iterator();
			while( i2.hasNext() ) {
				String positionKey = (String) i2.next();
				Document positionDoc = positions.get(positionKey);
				
				sumPrice += positionDoc.doubleValue("AmountExternal");
			} /* while */
			
			double convertedPrice = sumPrice;
			
			if( projectCurrencyRate==1.0 ) {
				// Es geht mit den bereits konvertierten Werten weiter
			} else {
				// Diese Compliance muss angeglichen werden
				double part = 0;				
				// A project's share is its AmountExternal sum divided by the invoice net; with a
				// net of zero or less nothing is added.
				if( sum>0 ) {
					part = sumPrice / sum;
					convertedPrice = Value.round(convertedNetAmount * part, 2);
					
					convertedPositions += convertedPrice;
				} /* if */
			} /* if */			
		} /* while */
		
		// Den Wechselkurs, rundungsfehler pro Einzelposition berechnen
		roundingOffset = convertedNetAmount - convertedPositions;
		
		if( positionNumber>0 ) {
			roundingOffset = roundingOffset / (double) positionNumber;
		} /* if */
		
		// Second pass: writes one entry per project in the same key order.
		Iterator i = projectNames.keySet().iterator();
		while( i.hasNext() ) {
			String projectLink = (String) i.next();
			
			String projectName = "";
			String projectPrice = "";
			
			projectName = projectNames.get(projectLink);
			
			double price = 0;
			Value value = projectPrices.get(projectLink);
			if( value!=null ) {
				price = value.doubleValue();
			} /* if */
			
			projectPrice = StringUtils.printPrecision(price, 2);
			
			// "St." is the unit unless the grouping supplied one for this project.
			String unit = "St.";
			
			if( projectUnits.containsKey(projectLink) ) {
				unit = projectUnits.get(projectLink);
			} /* if */ 
			
			TreeMap<String,Document> positions = projectPositions.get(projectLink);
			
			double sumHours = 0;
			
			Iterator i2 = positions.keySet().iterator();
			while( i2.hasNext() ) {
				String positionKey = (String) i2.next();
				Document positionDoc = positions.get(positionKey);
				
				double singlePrice = positionDoc.doubleValue("AmountExternal") / positionDoc.doubleValue("Hours");
				
				if( positionDoc.doubleValue("Hours")==0 ) {
					singlePrice = 0;
				} /* if */ 
				
				singlePrice = Value.round(singlePrice, printPrecision);
				
				// A position with null Hours counts as one unit in the quantity total.
				double quant = 1;
				if( !positionDoc.getValue("Hours").isNull() ) {
					quant = positionDoc.doubleValue("Hours");
				} /* if */				
				
				sumHours += quant;
			} /* while */ 	
			
			// Das vierte Feld ist die Anzahl -> misbrauchen wir für die Summe an Stunden
			template.replacePosition("Positionen", "Bezeichnung", projectName);
			template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision(sumHours, printPrecisionTime));
			
			double sumPrice = 0;
			Value sp = projectPrices.get(projectLink);
			if( sp!=null ) {
				sumPrice = sp.doubleValue();
			} /* if */
			
			// The unit price is the project price over the summed quantity; with zero or negative
			// quantity the whole price is shown as the unit price.
			double rate = sumPrice;
			if( sumHours>0 ) {
				rate = sumPrice / sumHours;
			} /* if */
			
			template.replacePosition("Positionen", "Einheit", unit);
			template.replacePosition("Positionen", "Preis/Einheit", StringUtils.printPrecision(rate*projectCurrencyRate, 2));
			
			double convertedPrice = sumPrice;
			
			if( projectCurrencyRate==1.0 ) {
				// Es geht mit den bereits konvertierten Werten weiter
			} else {
				// Diese Compliance muss angeglichen werden
				double part = 0;				
				// When converting, the printed total is the unrounded share of the converted net
				// plus the per-project rounding gap from the first pass; with a rate of 1.0 the
				// project price is printed as is.
				if( sum>0 ) {
					part = sumPrice / sum;
					convertedPrice = convertedNetAmount * part;
					
					// Wir schlagen die kumulierte rundungsabweichung auf den Preis auf
					convertedPrice = convertedPrice + roundingOffset;
				} /* if */
			} /* if */
			
			// Project totals always print with two decimals, whatever the currency precision.
			template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(convertedPrice, 2) );
			
			projectNumber++;
		} /* while */
	} /* writeData */
	
	
} /* class PrintInvoice_Seitenbau */
