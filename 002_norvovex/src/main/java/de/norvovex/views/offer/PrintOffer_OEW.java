/*
 * Builds the printable data for an offer document in one of two modes. If a template is given,
 * each value is formatted and written into its placeholder or "Positionen" table cell. Otherwise
 * raw values go into a returned map. Currency, net amount, tax and totals are resolved first, then
 * project and offer labels. Positions are grouped by project into chapters: each chapter gets a
 * bold header row numbered "n.0", followed by its positions "n.1", "n.2" and so on. The returned
 * map always carries the chapter list under "Kapitel".
 */
package de.norvovex.views.offer;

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
import de.norvovex.project.OfferHeader;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrintOffer_OEW 
{


	// set values into document
	// if template given, replace the values, otherwise put into map	

	public static Map writeData( TemplateReplacer template, Document document ) {

		// Filled only when no template is given, except for "Kapitel", which is added in both
		// modes.
		Map offerFieldMap = new HashMap();

		Application application = document.getApplication();

		Projectile projectile = application.getComponentOfType( Projectile.class );
		// The "Projectile" customization is read only for the PrintEuroSymbol switch below.
		Document config = projectile.getCustomization( "Projectile" );

		OfferHeader offer = new OfferHeader( document );

		// getCurrency
		Document offerProject = null;
		Currency projectCurrency = null;
		boolean setProjectCurrency = false;
		double projectCurrencyRate = 1;

		if( !document.getValue( "Project" ).isNull()) {
			try {
				// The linked project is loaded here only to find its currency. If loading fails,
				// the exception goes to the application's handler and projectCurrency stays null,
				// so the default currency is used.
				offerProject = application.getDocument( document.documentLinkValue( "Project" ));
				if( offerProject != null && offerProject.hasValue( "Currency" ) && !offerProject.getValue( "Currency" ).isNull())
					projectCurrency = projectile.getCurrencyByLink( offerProject.documentLinkValue( "Currency" ));
			}
			catch( AccessException ex ) {
				application.handleException( ex );
			}
			catch( DatastoreException ex ) {
				application.handleException( ex );
			}		
		}

		// The project currency takes effect only when it was found and differs from the default
		// currency.
		if( !( projectCurrency == null || projectCurrency.equals( projectile.getDefaultCurrency()))) { 
			setProjectCurrency = true;
		}


		// Get the amounts to print
		double sum = document.doubleValue( "Amount" );
		double total = document.doubleValue( "OfferTotal" );

		int printPrecision = 2;
		String printConstant = "";
		String symbol1 = "";

		// Precision and print constant come from whichever currency was chosen above, and that
		// precision formats every amount below.
		if( !setProjectCurrency ) {
			printPrecision = projectile.getDefaultCurrency().getPrecision(); 
			printConstant = projectile.getDefaultCurrency().getPrintConstant();
			symbol1 = printConstant;
		}
		else {
			printPrecision = projectCurrency.getPrecision(); 
			printConstant = projectCurrency.getPrintConstant();
			symbol1 = printConstant;

		}

		symbol1 = printConstant;

		// if symbol is euro, print euro symbol instead
		if( config != null && config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" )) {
			// The euro substitution applies only when the customization enables it and the chosen
			// currency's print constant is exactly "EUR".
			if( printConstant.equals( "EUR" )) symbol1 = PrintOutUtils.EURO_SYMBOL_RTF; // euro symbol
		}

		if( template != null ) template.replace( "Waehrung", symbol1 );
		else offerFieldMap.put( "Waehrung", symbol1 );

		// In template mode the amount is formatted as a string with printPrecision decimals. In
		// map mode the unformatted Double is stored and formatting is left to the consumer.
		if( template != null ) template.replace( "Nettobetrag", StringUtils.printPrecision( sum * projectCurrencyRate, printPrecision ));
		else offerFieldMap.put( "Nettobetrag", new Double( sum * projectCurrencyRate ));

		// Get Tax
		DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
		Document taxDocument = null;
		try {
			// If the tax document cannot be loaded, the error is reported, taxDocument stays null
			// and the printed tax value falls back to 0.
			taxDocument = application.getDocument( taxLink );
		}
		catch( AccessException ex ) {
			application.handleException( ex );
		}
		catch( DataNotFoundException ex ) {
			application.handleException( ex );
		}

		double tax = 0;
		if( taxDocument != null )
			tax = taxDocument.doubleValue( "TaxAmount" );

		// "MwSt" carries the TaxAmount field of the tax document, not the surcharge, which is
		// computed separately below.
		if( template != null ) template.replace( "MwSt", new Value( tax ).stringValue());
		else offerFieldMap.put( "MwSt", new Double( tax ));


		// The surcharge is the difference of the two rounded amounts, so the printed net,
		// surcharge and total add up at the printed precision.
		tax = com.cyteto.v20.document.Value.round( total, printPrecision )
				- com.cyteto.v20.document.Value.round( sum, printPrecision );

		if( template != null ) template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( tax * projectCurrencyRate, printPrecision ));
		else offerFieldMap.put( "Mehrwertsteueraufschlag", new Double( tax * projectCurrencyRate ));

		if( template != null ) template.replace( "Gesamtbetrag", StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ));
		else offerFieldMap.put( "Gesamtbetrag", new Double( total * projectCurrencyRate ));

		// get data
		DateTime date = new DateTime();
		if( !document.getValue( "OfferDate" ).isNull())
			date = document.dateValue( "OfferDate" );

		String projektNummer = "";
		String projektBezeichnung = "";
		String angebotsNummer = "";
		String angebotsDescription = "";

		// angebot
		angebotsNummer =  document.stringValue( "Offer" );
		if( !document.getValue( "Description" ).isNull() ) angebotsDescription = document.stringValue( "Description" );

		// bezeichnung 
		if( !document.getValue( "Project" ).isNull()) {
			// The project is loaded again for its number and description. Access or not-found
			// errors are swallowed silently, leaving both labels empty.
			try {
				Document project = application.getDocument( document.documentLinkValue( "Project" ));
				if( project != null ) {
					projektNummer = project.stringValue( "Project" );
					projektBezeichnung = project.stringValue( "Description" );
				}
			}
			catch( AccessException ex ) {
				// ignore
			}
			catch( DataNotFoundException ex ) {
			}
		}		

		if( template != null ) {

			template.replace( "ProjektNummer", projektNummer ); 
			template.replace( "ProjektBezeichnung", projektBezeichnung );
			template.replace( "AngebotsNummer", angebotsNummer );
			template.replace( "AngebotsDescription", angebotsDescription );

		} else {

			offerFieldMap.put( "ProjektNummer", projektNummer ); 
			offerFieldMap.put( "ProjektBezeichnung", projektBezeichnung );
			offerFieldMap.put( "AngebotsNummer", angebotsNummer );
			offerFieldMap.put( "AngebotsDescription", angebotsDescription );

		}

		// Index 0 maps a project key to its chapter name, 1 maps it to a Value holding the project
		// sum, and 2 maps it to a TreeMap of that project's position documents.
		TreeMap[] result = OfferHeader.groupPositionByProjects( document, application );

		// get result tree map
		TreeMap projectNames = result[0];
		TreeMap projectPrices = result[1];
		TreeMap projectPositions = result[2];

		int projectNumber = 1;
		List pageList = new ArrayList();

		// Chapters come out in the TreeMap's key order, and projectNumber numbers them from 1 in
		// that order.
		Iterator iterator = projectNames.keySet().iterator();
		while( iterator.hasNext() ) {

			Map chapterMap = new HashMap();
			Map tableHead = new HashMap();

			String projectLink = (String)iterator.next();			

			// Kapitel
			String projectName = ""; 
			projectName = (String)projectNames.get( projectLink );			

			// Summe Projekt
			double price = 0;
			Value value = (Value)projectPrices.get( projectLink );	
			if( value != null ) price = value.doubleValue();

			// PositionsId
			int positionNumber = 0;

			// The chapter header takes position number 0. The increment after it makes this
			// chapter's positions start at 1, so the second chapter yields "2.0", then "2.1",
			// "2.2".
			String projectID = new Value( projectNumber ).stringValue() + "." + new Value( positionNumber ).stringValue();			
			positionNumber++;

			// position
			if( template != null ) template.replacePosition( "Positionen", "Position", "\\b " + projectID );
			else tableHead.put( "Position", projectID );

			// bezeichnung
			if( template != null ) template.replacePosition( "Positionen", "Bezeichnung", "\\b " + projectName );
			else tableHead.put( "Bezeichnung", projectName );

			// Anzahl
			if( template != null ) template.replacePosition( "Positionen", "Anzahl", " " );

			// einheitspreis
			if( template != null ) template.replacePosition( "Positionen", "Preis/Einheit", " " );

			// Gesamtbetrag
			double sumPrice = 0;
			Value sp = (Value)projectPrices.get( projectLink );	
			if( sp != null ) sumPrice = sp.doubleValue();

			// The header total is written with fixed two decimals and without the currency rate,
			// unlike the position amounts.
			if( template != null ) template.replacePosition( "Positionen", "Gesamt-Betrag", "\\b " + StringUtils.printPrecision( sumPrice, 2 ));
			else tableHead.put( "Gesamt-Betrag", new Double( sumPrice ));

			// aus projekte holen
			// get von projectLink documents
			TreeMap positions = (TreeMap)projectPositions.get( projectLink );	

			// position list innerhalb page
			List positionsList = new ArrayList();

			// Positions are keyed by their description, so they print sorted by that text, and the
			// key doubles as the printed "Bezeichnung".
			Iterator iteratorPos = positions.keySet().iterator();
			while( iteratorPos.hasNext() ) {

				Map positionMap = new HashMap();

				String positionKey = (String)iteratorPos.next();

				Document positionDoc = (Document)positions.get( positionKey );

				// PositionsID
				String positionID = new Value( projectNumber ).stringValue() + "." + new Value( positionNumber ).stringValue();			

				if( template != null ) template.replacePosition( "Positionen", "Position", positionID );
				else {
					// "Space" exists only in map mode and gives each position row an empty leading
					// column.
					positionMap.put( "Space", " " );
					positionMap.put( "Position", positionID );
				} 
				positionNumber++;

				// bezeichnung
				// Angebots Bezeichnung
				if( template != null ) template.replacePosition( "Positionen", "Bezeichnung", positionKey ); 
				else positionMap.put( "Bezeichnung", positionKey );

				// calculate single price
				double singlePrice = positionDoc.doubleValue( "AmountExternal" ) / positionDoc.doubleValue( "Hours" );				
				// Dividing doubles by zero yields infinity or NaN instead of throwing, so a zero
				// Hours value resets the unit price to 0 here.
				if( positionDoc.doubleValue( "Hours" ) == 0 ) singlePrice = 0;
				com.cyteto.v20.document.Value.round( singlePrice, printPrecision );

				double quant = 1.0;
				// Quantity falls back to 1.0 when Hours is absent or null. A present zero stays 0.
				if( positionDoc.hasValue( "Hours" ) && !positionDoc.getValue( "Hours" ).isNull() )
					quant = positionDoc.doubleValue( "Hours" );

				// anzahl
				if( template != null ) template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( quant, printPrecision ));
				else positionMap.put( "Anzahl", new Double( quant ));

				// Einheit
				if( template != null ) template.replacePosition( "Positionen", "Preis/Einheit",  StringUtils.printPrecision(  singlePrice * projectCurrencyRate, printPrecision ));
				else {
					// The unit price and line total are scaled by projectCurrencyRate in both
					// modes, matching the offer-level amounts.
					double convPrice = singlePrice * projectCurrencyRate;
					positionMap.put( "Preis/Einheit", new Double( convPrice ));
				}

				// Gesamtbetrag
				if( template != null ) template.replacePosition( "Positionen", "Gesamt-Betrag",  StringUtils.printPrecision( positionDoc.doubleValue( "AmountExternal" ) * projectCurrencyRate, printPrecision ));
				else {
					double sumConvPrice = positionDoc.doubleValue( "AmountExternal" ) * projectCurrencyRate;
					positionMap.put( "Gesamt-Betrag", new Double( sumConvPrice  ));
				}

				positionsList.add( positionMap );
			}			

			// Each chapter map pairs the header row under "Kopf" with its position rows under
			// "Positionen". In template mode these maps stay empty, because the values went to the
			// template.
			chapterMap.put( "Kopf", tableHead );			
			chapterMap.put( "Positionen", positionsList );
			pageList.add( chapterMap );

			projectNumber++;
		}

		// The chapter list is added even in template mode, so callers always find "Kapitel" in the
		// result.
		offerFieldMap.put( "Kapitel", pageList );

		return offerFieldMap;
	}

}
