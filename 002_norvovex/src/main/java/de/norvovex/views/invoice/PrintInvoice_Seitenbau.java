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
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class PrintInvoice_Seitenbau {
	
	public static void writeData( TemplateReplacer template, Document document ) {
		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		PrintingSettings settings = projectile.getPrintingSettings();
		int printPrecisionTime = settings.getPrintingPrecisionTime();
		
		Document invoiceProject = null;
		
		Currency projectCurrency = null;
		
		boolean setProjectCurrency = false;
		
		double projectCurrencyRate = 1.0;
		
		if( !document.getValue("Project").isNull() ) {
			try {
				DocumentLink projectLink = document.documentLinkValue("Project");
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
				projectCurrencyRate = moneyExchange.convert(1.0, defaultPrintConstant, printConstant, new DateTime());
			} catch (NoExchangeRateException ex) {} /* try */
		} /* if */
		
		Document config = projectile.getCustomization("Projectile");		
		if( config!=null && config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol") ) {
			if( printConstant.equals("EUR") ) {
				currencySymbol = PrintOutUtils.EURO_SYMBOL_RTF;
			} /* if */
		} /* if */
		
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
		
		template.replace("MwSt", new Value(tax).stringValue());
		
		if( projectCurrencyRate==1.0 ) {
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

			
			try {
				DocumentLink projectLink = document.documentLinkValue("Project"); 
				projectLink.setAccessControl(false);
			
				Document project = null;
				project = application.getDocument(projectLink);
				if( project!=null ) {
					projektNummer = project.stringValue("Project");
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
		
		TreeMap[] result = groupPositionByProjects( document, application );
		TreeMap<String,String> projectNames = result[0];
		TreeMap<String,Value> projectPrices = result[1];
		TreeMap<String,TreeMap<String,Document>> projectPositions = result[2];
		TreeMap<String,String> projectUnits = result[3];		
		
		int projectNumber = 1;
		
		ArrayList<Value> convertedGrossAmounts = new ArrayList<Value>();
		
		convertedNetAmount = Value.round(convertedNetAmount, 2);
		
		// Die Projektsummen berechnen
		double convertedPositions = 0;
		double roundingOffset = 0;
		
		int positionNumber = 0;
		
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
		
		Iterator i = projectNames.keySet().iterator();
		while( i.hasNext() ) {
			String projectLink = (String) i.next();
			
			String projectName = "";
			String projectPrice = "";
			
			projectName = (String) projectNames.get(projectLink);
			
			double price = 0;
			Value value = projectPrices.get(projectLink);
			if( value!=null ) {
				price = value.doubleValue();
			} /* if */
			
			projectPrice = StringUtils.printPrecision(price, 2);
			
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
				if( sum>0 ) {
					part = sumPrice / sum;
					convertedPrice = convertedNetAmount * part;
					
					// Wir schlagen die kumulierte rundungsabweichung auf den Preis auf
					convertedPrice = convertedPrice + roundingOffset;
				} /* if */
			} /* if */
			
			template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(convertedPrice, 2) );
			
			projectNumber++;
		} /* while */
	} /* writeData */
	
	protected static TreeMap[] groupPositionByProjects( Document invoiceHeader, Application application ) {
		TreeMap<String,String> projectNames = new TreeMap<String,String>();
		TreeMap<String,Value> projectPrices = new TreeMap<String,Value>();
		TreeMap<String,TreeMap<String,Document>> projectPositions = new TreeMap<String,TreeMap<String,Document>>();
		TreeMap<String,String> projectUnits = new TreeMap<String,String>();
		
		TreeMap[] result = new TreeMap[4];
		
		ValueList invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
		
		for( int l=0; l<invoiceLines.size(); l++ ) {
	 		Value lineKey = new Value( invoiceLines.get(l).documentLinkValue() );
	 		
	 		DocumentLink link = lineKey.documentLinkValue();
			link.setAccessControl(false);
			
			Document lineDoc = null;
			try {
				lineDoc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex); 
			} catch (AccessException ex) {
				application.handleException(ex); 
			} /* catch */
			
			if( lineDoc!=null ) {
				Document sourceDoc = null;
				if( !lineDoc.getValue("Source").isNull() ) {
					DocumentLink sourceLink = lineDoc.documentLinkValue("Source");
					try {
						sourceDoc = application.getDocument(sourceLink);
					} catch (AccessException ex) {
						application.handleException(ex);
						continue;
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
						continue;
					} /* catch */
				} /* if */
				
				String positionKey = lineDoc.getDisplayName(false);
				if( !lineDoc.getValue("Description").isNull() ) {
					positionKey = lineDoc.stringValue("Description");
				} /* if */
				
				if( sourceDoc!=null ) {
					if( sourceDoc.hasValue("Project") && !sourceDoc.getType().equals("Contract") ) {
						// Wird auf einem Projekt eine Rechnung gestellt, so muss man
						// wie folgt vorgehen:
						// 
						// Entweder ist es ein Auftrag (Job), dann hat man eine Selbstreferenz auf sich selbst mit dem
						// Eintrag "Source".
						// 
						// Dann muss man sich das Projekt (Project) holen und in einer Positionszeile die Beschreibung,
						// sowie bei Multicurrency die Währung in die Rechnungsposition mitnehmen.
						if( sourceDoc.getType().equals("Job") ) {
							Document projectDoc = null;
							
							if( sourceDoc.getType().equals("Project") ) {
								projectDoc = sourceDoc;
							} else {
								// Source ist nicht das Projekt -> wir holen es aus dem Project Feld
								if( sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull() ) {
									DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
									projectLink.setAccessControl(false);
									try {
										projectDoc = application.getDocument(projectLink);
									} catch (AccessException ex) {
										application.handleException(ex);
										continue;
									} catch (DataNotFoundException ex) {
										application.handleException(ex);
										continue;
									} /* catch */
								} /* if */
							} /* if */
							
							if( projectDoc!=null ) {
								// Füge das Projekt bei unten
								String description = "";
								Value price = new Value( 0.0 );
								
								description = projectDoc.getDisplayName(false);
								if( !lineDoc.getValue("AmountExternal").isNull() ) {
									price = lineDoc.getValue("AmountExternal");
								} /* if */
								
								// Der Key
								String key = projectDoc.stringValue("Project") + " " + new Value(new DocumentLink(projectDoc)).stringValue();
								
								if( !projectNames.containsKey(key) ) {
									projectNames.put(key, description);
									projectPrices.put(key, price);
									
									TreeMap<String,Document> positions = new TreeMap<String,Document>();
									positions.put(positionKey, lineDoc);
									
									projectPositions.put(key, positions);
									
									projectUnits.put(key, "h");
								} else {
									Value priceValue = projectPrices.get(key);
									double sum = priceValue.doubleValue();
									projectPrices.remove(key);
									sum += price.doubleValue();
									projectPrices.put(key, new Value(sum));
									
									TreeMap<String,Document> positions = (TreeMap<String,Document>) projectPositions.get(key);
									positions.put(positionKey, lineDoc);
									
									projectPositions.put(key, positions);
									
									// Einheit existiert bereits
								} /* if */
							} /* if */
						} else {
							// Es ist nicht der Job, sondern irgendein Unterelement
							String description = "";
							Value price = new Value( 0.0 );
							
							if( !lineDoc.getValue("Description").isNull() ) {
								description = lineDoc.stringValue("Description");
							} /* if */
							
							if( !lineDoc.getValue("AmountExternal").isNull() ) {
								price = lineDoc.getValue("AmountExternal");
							} /* if */
							
							String key = new Value(new DocumentLink(lineDoc)).stringValue();
							
							if( !projectNames.containsKey(key) ) {
								projectNames.put(key, description);
								projectPrices.put(key, price);
								
								TreeMap<String,Document> positions = new TreeMap<String,Document>();
								positions.put(positionKey, lineDoc);
								
								projectPositions.put(key, positions);
								
								projectUnits.put(key, "St.");
							} else {
								Value priceValue = projectPrices.get(key);
								double sum = priceValue.doubleValue();
								projectPrices.remove(key);
								sum += price.doubleValue();
								projectPrices.put(key, new Value(sum));
								
								TreeMap<String,Document> positions = (TreeMap<String,Document>) projectPositions.get(key);
								positions.put(positionKey, lineDoc);
								
								projectPositions.put(key, positions);
							} /* if */ 
						} /* if */
					} else {
						// Das ist einfach
						String description = "";
						Value price = new Value( 0.0 );
						
						if( sourceDoc.getType().equals("ContractPosition") || sourceDoc.getType().equals("Contract") ) {
							// Der Name ist in der Auftragsposition vermerkt
							if( !lineDoc.getValue("Description").isNull() ) {
								description = lineDoc.stringValue("Description");
							} /* if */
						} else if( sourceDoc.hasValue("Description") && !sourceDoc.getValue("Description").isNull() ) {
							description = sourceDoc.stringValue("Description");
						} /* if */
						
						if( !lineDoc.getValue("AmountExternal").isNull() ) {
							price = lineDoc.getValue("AmountExternal");
						} /* if */
					
						String key = new Value(new DocumentLink(sourceDoc)).stringValue();
						
						if( !projectNames.containsKey(key) ) {
							projectNames.put(key, description);
							projectPrices.put(key, price);
							
							TreeMap<String,Document> positions = new TreeMap<String,Document>();
							positions.put(positionKey, lineDoc);
							
							projectPositions.put(key, positions);
						} else {
							Value priceValue = projectPrices.get(key);
							double sum = priceValue.doubleValue();
							projectPrices.remove(key);
							sum += price.doubleValue();
							projectPrices.put(key, new Value(sum));
							
							TreeMap<String,Document> positions = (TreeMap<String,Document>) projectPositions.get(key);
							positions.put(positionKey, lineDoc);
							
							projectPositions.put(key, positions);
						} /* if */ 
					} /* if */
				} else {
					// Das ist einfach
					String description = "";
					Value price = new Value( 0.0 );
					
					if( !lineDoc.getValue("Description").isNull() ) {
						description = lineDoc.stringValue("Description");
					} /* if */
					
					if( !lineDoc.getValue("AmountExternal").isNull() ) {
						price = lineDoc.getValue("AmountExternal");
					} /* if */
					
					String key = new Value(new DocumentLink(lineDoc)).stringValue();
					
					if( !projectNames.containsKey(key) ) {
						projectNames.put(key, description);
						projectPrices.put(key, price);
						
						TreeMap<String,Document> positions = new TreeMap<String,Document>();
						positions.put(positionKey, lineDoc);
						
						projectPositions.put(key, positions);
					} else {
						Value priceValue = projectPrices.get(key);
						double sum = priceValue.doubleValue();
						projectPrices.remove(key);
						sum += price.doubleValue();
						projectPrices.put(key, new Value(sum));
						
						TreeMap<String,Document> positions = (TreeMap<String,Document>) projectPositions.get(key);
						positions.put(positionKey, lineDoc);
						
						projectPositions.put(key, positions);
					} /* if */
				} /* if */
			} /* if */ 
		} /* for */ 
		
		result[0] = projectNames;
		result[1] = projectPrices;
		result[2] = projectPositions;
		result[3] = projectUnits;
		
		return result;
	} /* groupPositionByProjects */
	
} /* class PrintInvoice_Seitenbau */
