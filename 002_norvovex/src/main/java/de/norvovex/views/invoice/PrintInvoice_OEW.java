/*
 * Turns an invoice document into printable invoice fields, either by writing each value into an
 * RTF template through TemplateReplacer or, when no template is given, by putting it into a map.
 * The single method first settles the currency and its precision from the invoice's project, then
 * writes the totals and the tax fields, the project and invoice identifiers, and finally one
 * chapter per project with a bold header row followed by its position rows. The project, tax and
 * position documents are loaded through the Application with access control switched off on their
 * links.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrintInvoice_OEW {
	
	/**
	 * maps all values from document into the template provided,
	 * or into the returned map if no template is given
	 * 
	 * returns the map of invoice fields
	 * 
	 */
	public static Map writeData(final TemplateReplacer template, final Document document) {

		// This map is returned in both modes. With a template it still gets the "Kapitel" entry at
		// the end, but its chapter and position maps stay empty, because every put into them sits
		// in a no-template branch.
		Map invoiceFieldMap = new HashMap();
		
			Application application = document.getApplication();
			InvoiceHeader invUtil = new InvoiceHeader(document);
			invUtil.getLines();
			
			int precision = 2;
			
			Projectile projectile = application.getComponentOfType ( Projectile.class );
			
			Document invoiceProject = null;
			
			Currency projectCurrency = null;
			boolean setProjectCurrency = false;
			
			// Nothing below reassigns this, so every amount multiplied by it keeps its stored
			// value.
			double projectCurrencyRate = 1.0;
			
			// The first project lookup only finds the project's currency. If it fails, the
			// exception goes to the Application and projectCurrency stays null, which selects the
			// default currency below.
			if ( !document.getValue ( "Project" ).isNull() ) {
				
				try {
					
					DocumentLink projectLink = document.documentLinkValue ( "Project" );
					
					// Access control is switched off on the link before loading, so the lookup
					// does not depend on the current user's rights on the project.
					projectLink.setAccessControl ( false );
					
					invoiceProject = application.getDocument ( projectLink );
					if (invoiceProject != null && invoiceProject.hasValue("Currency") && !invoiceProject.getValue ( "Currency" ).isNull() )
					{
						projectCurrency = projectile.getCurrencyByLink ( invoiceProject.documentLinkValue ( "Currency" ) );
					}
				
				}
				catch ( AccessException ex ) 
				{
					application.handleException ( ex );
				}
				catch ( DatastoreException ex ) 
				{
					application.handleException ( ex );
				}
			}
			

			// A project currency equal to the default currency counts as no project currency, so
			// both cases take their precision and print constant from the default.
			if ( projectCurrency == null || projectCurrency.equals ( projectile.getDefaultCurrency() ) )
			{
					setProjectCurrency = false;
			}
			else
			{
				setProjectCurrency = true;
			}
			
			
			PrintingSettings settings = projectile.getPrintingSettings();
			
			int printPrecisionTime = settings.getPrintingPrecisionTime();
			int printPrecisionMoney = 2;
			
			String printConstant = "";
			String symbol1 = "";
			
			if ( ! setProjectCurrency )
			{
				printPrecisionMoney = projectile.getDefaultCurrency().getPrecision();
				printConstant = projectile.getDefaultCurrency().getPrintConstant ();
				symbol1 = printConstant;
			}
			else
			{
				printPrecisionMoney = projectCurrency.getPrecision();
				printConstant = projectCurrency.getPrintConstant ();
				symbol1 = printConstant;
			}
			
			
			// check if currency is EUR and document customization specifies, that Euro symbol shall be printed
			Document config = projectile.getCustomization ( "Projectile" );
			// The RTF euro sign replaces the print constant only when the customization has
			// PrintEuroSymbol set to true and the chosen constant is exactly "EUR". It affects
			// only the "Waehrung" field; the amounts carry no symbol.
			if (  config != null && config.hasValue( "PrintEuroSymbol" ) )
			{
				if ( config.booleanValue ( "PrintEuroSymbol" ) == true ) 
				{
					if ( printConstant.equals ( "EUR" ) ) symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
				}
			}

			DateTime date = new DateTime();
			if ( !document.getValue ( "InvoiceDate" ).isNull() )
			{
				date = document.dateValue ("InvoiceDate");
			}
			
			double rate = 0.0d;
			
			// InvoiceAmount is used as the net sum and InvoiceTotal as the gross total. The tax
			// surcharge below is derived from the two.
			double sum = document.doubleValue ("InvoiceAmount");
			double total = document.doubleValue ("InvoiceTotal");
			
			// ... Waehrung Symbol
			
			if ( template != null ) template.replace("Waehrung", symbol1);
			else invoiceFieldMap.put ("Waehrung", symbol1);

			String newLine = "\\line";
			
			DocumentLink taxLink = document.documentLinkValue ( "ValueAddedTax" );
			if ( taxLink != null )
				taxLink.setAccessControl ( false );
			
			Document taxDocument = null;
			try
			{
				// If the tax document cannot be loaded, the exception is handled and taxDocument
				// stays null, so the "MwSt" field gets 0.
				taxDocument = application.getDocument ( taxLink );
				
			}
			catch ( AccessException ex )
			{
				application.handleException ( ex );
			}
			catch ( DataNotFoundException ex )
			{
				application.handleException ( ex );
			}
					
			double tax = 0.0d;
			if ( taxDocument != null ) 
			{
				tax = taxDocument.doubleValue ( "TaxAmount" );
			}
			
			// This writes the tax document's TaxAmount unformatted: as a Value string into the
			// template, or as a Double into the map.
			if ( template != null ) template.replace("MwSt", new Value ( tax ).stringValue() );
			else invoiceFieldMap.put ("MwSt", new Double ( tax ) );
			
			// tax is reused here for the surcharge, which is the total minus the net sum, each
			// passed through Value.round at the money precision. For example, a total of 119.00
			// and a net of 100.00 give 19.00.
			tax = Value.round ( total, printPrecisionMoney ) - Value.round ( sum, printPrecisionMoney );
			
			if ( template != null ) template.replace ( "Mehrwertsteueraufschlag", StringUtils.printPrecision ( ( tax * projectCurrencyRate ), printPrecisionMoney ) );
			else invoiceFieldMap.put ( "Mehrwertsteueraufschlag", new Double ( tax * projectCurrencyRate ) ) ;
			

			if ( template != null ) template.replace ( "Nettobetrag", StringUtils.printPrecision ( ( sum * projectCurrencyRate ), printPrecisionMoney ) );
			else invoiceFieldMap.put ( "Nettobetrag", new Double ( sum * projectCurrencyRate ) ) ;
			

			if ( template != null ) template.replace ( "Gesamtbetrag", StringUtils.printPrecision ( ( total * projectCurrencyRate ), printPrecisionMoney ) );
			else invoiceFieldMap.put ( "Gesamtbetrag", new Double ( total * projectCurrencyRate ) ) ;
			
			// ... ProjektNummer und Bezeichnung
			
			String projektNummer     = "";
			String projektBezeichnung = "";
			
			Value temp = ( document.hasValue("Project") ? document.getValue("Project") : null );

			// The project is loaded a second time, now for its number and description. Access or
			// not-found exceptions are swallowed here, so both fields are then written as empty
			// strings.
			if ( !document.getValue ( "Project" ).isNull()  ) 
			{
				try 
				{
					DocumentLink projectLink = document.documentLinkValue("Project");
					projectLink.setAccessControl ( false );
					
					Document project = null;
					project = application.getDocument ( projectLink );
					
					if ( project != null )
					{
						projektNummer      = project.stringValue("Project");
						projektBezeichnung = project.stringValue("Description");
					}

				}
				catch ( AccessException ex ) 
				{
					
				}
				catch ( DataNotFoundException ex ) 
				{
					
				}
				
			}
			
			// ...RechnungsNummer
			
			String rechnungsNummer     = "";
			// The invoice's Description becomes the printed invoice number and its Invoice value
			// becomes the invoice key.
			rechnungsNummer     = document.stringValue("Description");
			
			String rechnungsSchluessel = "";
			rechnungsSchluessel = document.stringValue("Invoice");
			
			if ( template != null ) 
			{
				template.replace("ProjektNummer", projektNummer);
				template.replace("ProjektBezeichnung", projektBezeichnung);
				template.replace("RechnungsNummer", rechnungsNummer);
				template.replace("RechnungsSchluessel", rechnungsSchluessel);
			}
			else
			{
				invoiceFieldMap.put("ProjektNummer", projektNummer);
				invoiceFieldMap.put("ProjektBezeichnung", projektBezeichnung);
				invoiceFieldMap.put("RechnungsNummer", rechnungsNummer);
				invoiceFieldMap.put("RechnungsSchluessel", rechnungsSchluessel);
			}
			

			// ... Positionen
			
			// draw header of list of positions

			
			
			TreeMap[] result = InvoiceHeader.groupPositionByProjects(document, application);
						
			// The three maps share the same project link strings as keys: display name, summed
			// price as a Value, and a TreeMap of positions.
			TreeMap projectNames = result[0];
			TreeMap projectPrices = result[1];
			TreeMap projectPositions = result[2];
			
			int projectNumber = 1;
			
			List pageList = new ArrayList();
			
			// Chapters follow the sorted key order of projectNames, and projectNumber counts them
			// from 1.
			for ( Iterator iterator = projectNames.keySet().iterator (); iterator.hasNext (); )
			{
				Map chapterMap = new HashMap();
				Map tableHead = new HashMap();
				
				String projectLink = (String) iterator.next();
				
				String projectName  = "";
				String projectPrice = "";
				
				projectName = (String)projectNames.get ( projectLink );
				
				double price = 0.0;
				Value value = (Value)projectPrices.get ( projectLink );
				if ( value != null ) price = value.doubleValue();
				projectPrice = StringUtils.printPrecision ( price, 2 );
				
				int positionNumber = 0;
				
				// Each header row is numbered n.0, and positionNumber then counts that project's
				// positions from 1. For example, a second project with two positions yields 2.0,
				// 2.1 and 2.2. The counter starts again for every project.
				String projectID = new Value ( projectNumber ).stringValue() + "." + new Value ( positionNumber ).stringValue();
				
				positionNumber ++;
				
				// In template mode "\\b " prefixes the header cells with the RTF bold control
				// word.
				if ( template != null ) template.replacePosition ( "Positionen", "Position", "\\b " + projectID  );
				else tableHead.put("Position", projectID);
				
				if ( template != null ) template.replacePosition("Positionen", "Bezeichnung", "\\b " + projectName);
				else tableHead.put("Bezeichnung", projectName);

				// The header row makes the same five column calls as a position row, with blank
				// quantity and unit price. In map mode those two keys are simply absent from the
				// header.
				if ( template != null ) template.replacePosition ( "Positionen", "Anzahl", " " );
				if ( template != null ) template.replacePosition ( "Positionen", "Preis/Einheit", " " );
				
				double sumPrice   = 0.0;
				
				Value sp = (Value)projectPrices.get ( projectLink );
				if ( sp != null ) sumPrice = sp.doubleValue();
				
				// The header total is printed with a fixed two digits rather than the currency
				// precision.
				if ( template != null ) template.replacePosition ( "Positionen", "Gesamt-Betrag", "\\b " + StringUtils.printPrecision ( sumPrice, 2 ) );
				else tableHead.put("Gesamt-Betrag", new Double( sumPrice ) );
				
				// print all positions of dedicated project name
				
				TreeMap positions = (TreeMap)projectPositions.get ( projectLink );
				
				List positionsList = new ArrayList();
				
				// Positions are keyed by their description, which is printed as "Bezeichnung", so
				// rows come out sorted by that text.
				for ( Iterator iteratorPos = positions.keySet().iterator (); iteratorPos.hasNext (); )
				{
					Map positionMap = new HashMap();
					
					String positionKey = (String)iteratorPos.next();
					Document positionDoc = (Document)positions.get ( positionKey );
					
					// In map mode each row also gets a "Space" entry holding a single blank.
					String positionID = new Value ( projectNumber ).stringValue() + "." + new Value ( positionNumber ).stringValue();
				
					if ( template != null ) template.replacePosition ( "Positionen", "Position", positionID );
					else 
						{
							positionMap.put("Space", " ");
							positionMap.put("Position", positionID);
						}
					
					positionNumber ++;
					
					if ( template != null ) template.replacePosition("Positionen", "Bezeichnung", positionKey);
					else positionMap.put("Bezeichnung", positionKey);
					
					// A double division by zero gives infinity or NaN instead of throwing, so zero
					// hours is checked afterwards and forces the unit price to 0. For example, 450
					// AmountExternal over 6 Hours gives 75.
					double singlePrice = positionDoc.doubleValue ( "AmountExternal" ) / positionDoc.doubleValue ( "Hours" );
					if ( positionDoc.doubleValue ( "Hours" ) == 0.0d ) singlePrice = 0.0d;
					
					Value.round ( singlePrice, printPrecisionMoney );
					
					double quant =1.0d;
					// If Hours is missing or null, the quantity defaults to 1. It is printed at
					// the time precision from the printing settings.
					if ( positionDoc.hasValue ( "Hours" ) && ! positionDoc.getValue ( "Hours" ).isNull() ) 
					{
						quant = positionDoc.doubleValue ( "Hours" );
					}
					if ( template != null ) template.replacePosition ( "Positionen", "Anzahl", StringUtils.printPrecision ( quant, printPrecisionTime ) );
					else positionMap.put("Anzahl", new Double( quant ) );

					if ( template != null ) template.replacePosition ( "Positionen", "Preis/Einheit", StringUtils.printPrecision ( ( singlePrice * projectCurrencyRate ), printPrecisionMoney ) );
					else 
					{
						double convPrice = singlePrice * ( projectCurrencyRate ) ;
						positionMap.put("Preis/Einheit", new Double( convPrice ) ); 
					}

					// The row total is the stored AmountExternal, not the quantity times the unit
					// price, so it matches the stored amount even when the unit price was forced
					// to 0.
					if ( template != null ) template.replacePosition ( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision ( ( positionDoc.doubleValue ( "AmountExternal" ) * projectCurrencyRate ), printPrecisionMoney ) );
					else
					{
						double sumConvPrice = positionDoc.doubleValue ( "AmountExternal" ) * ( projectCurrencyRate );
						positionMap.put("Gesamt-Betrag", new Double( sumConvPrice ) );
					}
					
					positionsList.add ( positionMap );

				}
				
				// Each chapter holds its header under "Kopf" and its ordered rows under
				// "Positionen".
				chapterMap.put ( "Kopf", tableHead );
				chapterMap.put ( "Positionen", positionsList );
				
				pageList.add ( chapterMap );
				
				projectNumber ++;
			}
			
			// This put runs in both modes, so the returned map always contains "Kapitel", even
			// when it has no chapters.
			invoiceFieldMap.put ( "Kapitel", pageList );
		
		return invoiceFieldMap;
		
	}

}
