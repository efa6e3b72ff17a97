/*
 * Fills an RTF offer print template from an offer document. It writes header fields (service
 * period, validity date, currency, net, VAT and gross totals, project and offer identifiers), then
 * a position table grouped by project and unit, a services table grouped by kind of service, cost
 * center and department, and an invoice-recipient table with a signature footer. writeData reads
 * the offer's linked project, VAT record, lines, their sources, employees and customers through
 * the Application. It pushes text into the TemplateReplacer with replace for single fields and
 * replacePosition for repeated table rows. Each row is written as a fixed sequence of column
 * calls, so the call order decides the table layout.
 */
package de.norvovex.views.offer;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.Employee;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class PrintOffer_NetCologne {

	public static void writeData( TemplateReplacer template, Document document ) {

		Application    application = document.getApplication();
		
		Projectile projectile = application.getComponentOfType( Projectile.class );
		
		Document customization = projectile.getCustomization( "Projectile" );

		OfferHeader offerHeader = new OfferHeader(  document );
		
		CollectionDocument lines = offerHeader.getLines();
		
		// Digit width passed to StringUtils.writeDigits when the running position numbers are
		// printed; it is unrelated to the currency precision used for amounts.
		int precision = 2;

		// These start empty so that a missing project, missing planning dates or a missing
		// validity date replace their placeholders with empty text rather than leaving them
		// unreplaced.
		String leistungsBegin = "";
		String leistungsEnde  = "";
		String leistungsZeitraum = "";
		String bindefrist    = "";
		
		Document projekt = null;
		Currency projectCurrency = null;
		double currencyFactor_ = 1.0;
		
		
		
		//
		// Projektdaten einbinden: Waehrung und Leistungszeitraum
		//
		if (!document.getValue( "Project" ).isNull()) {
			try {
				// A failed read is passed to handleException and processing continues, leaving the
				// currency null (so the default currency is used) and the service period empty.
				projekt = application.getDocument(document.documentLinkValue( "Project" ));
				if(projekt!=null){
					if(projekt.hasValue("Currency") && !projekt.getValue( "Currency" ).isNull()){
						projectCurrency = projectile.getCurrencyByLink(projekt.documentLinkValue( "Currency" ));
					}//if				
					// The period is printed only when both planning dates are set; with only one
					// date, LeistungsZeitraum stays empty. With both set the text is the begin
					// date string, " - ", then the end date string.
					if(projekt.getValue("ProjectBeginDatePlanning").isNull() == false
								&& projekt.getValue("ProjectEndDatePlanning").isNull() == false){
						leistungsBegin = projekt.dateValue("ProjectBeginDatePlanning").getDateString();
						leistungsEnde = projekt.dateValue("ProjectEndDatePlanning").getDateString();
						leistungsZeitraum = leistungsBegin 
								+ " - " + leistungsEnde;
					}
				}//if
			} catch (AccessException e) {				
				application.handleException(e);
			} catch (DatastoreException e) {
				application.handleException(e);
			}//try
		}//if
		
		template.replace( "LeistungsZeitraum", leistungsZeitraum );
		
		if(document.getValue( "ValidUntilDate" ).isNull() == false){
			bindefrist = document.dateValue( "ValidUntilDate" ).getDateString();
		}//if
		template.replace( "Bindefrist", bindefrist );
		
		//
		// Preise einbinden 
		// 
		boolean usesOtherCurrency;	
		// The project's own currency is used only when it is set and differs from the default
		// currency; no project, no currency or an equal currency all fall back to the default.
		if(projectCurrency!=null && !projectCurrency.equals(projectile.getDefaultCurrency())) usesOtherCurrency = true;
		else usesOtherCurrency = false;
		
		double netTotal   = document.doubleValue( "Amount" );
		double grossTotal = document.doubleValue( "OfferTotal" );
		
		int printPrecision = 2;
		String currency = "";
		String currencySymbol = "";
		// The chosen currency supplies both the decimal precision for every printed amount and the
		// print constant, which becomes the symbol unless the euro rule below replaces it.
		if(!usesOtherCurrency){
			printPrecision = projectile.getDefaultCurrency().getPrecision();
			currency = projectile.getDefaultCurrency().getPrintConstant();
			currencySymbol = currency;
		}///if
		else{
			printPrecision = projectCurrency.getPrecision();
			currency = projectCurrency.getPrintConstant();
			currencySymbol = currency;
		}//else
			
        // If enabled in the Customizing, we print the Euro-Symbol instead of the Three-Letter-Currency-Code
        if( customization != null && customization.hasValue( "PrintEuroSymbol" )
	    					 &&  customization.booleanValue( "PrintEuroSymbol" ) 
	    					 &&  currency.equals( "EUR" )) {
			
			currencySymbol = PrintOutUtils.EURO_SYMBOL_RTF;
            
        }//if
		
        template.replace( "Waehrung", currencySymbol );

		template.replace( "Nettobetrag", StringUtils.printPrecision( netTotal * currencyFactor_, printPrecision ) );
		
		DocumentLink va = document.documentLinkValue( "ValueAddedTax" );
		
		Document vad = null;
		try {
			// A VAT record that cannot be found or read is reported and leaves vad null, so the
			// printed rate falls back to 0.
			vad = application.getDocument( va );
		} catch (AccessException e) {
			application.handleException( e );
		} catch (DataNotFoundException e) {
			application.handleException( e );
		}

		double vat = 0;
		if (vad != null) {
			vat = vad.doubleValue("TaxAmount");
		}//if
		
	
		// The rate is formatted through Value's own string conversion, not printPrecision, so its
		// decimals follow Value's formatting rather than the currency precision.
		template.replace( "MwSt", new Value( vat ).stringValue() );
		
		// The surcharge is the difference of the already rounded totals, so the printed net plus
		// surcharge equals the printed gross. Example with precision 2: gross 119.004 and net
		// 100.004 round to 119.00 and 100.00, giving 19.00.
		double shortCutGermany = Value.round(grossTotal , printPrecision) - Value.round(netTotal, printPrecision);
		template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( shortCutGermany * currencyFactor_, printPrecision ) );
		template.replace( "Gesamtbetrag", StringUtils.printPrecision( grossTotal * currencyFactor_, printPrecision ) );
		//
		// Kopf-Daten
		//
		String nummerProjekt       = "";
		String projektBezeichnung  = "";
		String angebotsNummer      = "";
		String angebotsBezeichnung = "";
		
		// Kopfdaten aus Angebot
		angebotsNummer      = document.stringValue( "Offer" );

		if( document.getValue( "Description" ).isNull() == false ) {

			angebotsBezeichnung = document.stringValue( "Description" );

		}//if

		// Kopfdaten aus dem Projekt
		if( document.getValue( "Project" ).isNull() == false ) {
			
			// The project is read again for its number and description; a missing or unreadable
			// project is ignored silently and both fields print empty.
			try {
				
				Document project = application.getDocument( document.documentLinkValue( "Project" ) );

				if( project != null ) {

					nummerProjekt      = project.stringValue( "Number" );
					projektBezeichnung = project.stringValue( "Description" );

				}//if

			} catch( AccessException ae ) {
			} catch( DataNotFoundException d ) { }//try

		}//if


		template.replace( "NummerProjekt",        nummerProjekt );
		template.replace( "ProjektBezeichnung",   projektBezeichnung );
		template.replace( "AngebotsNummer",       angebotsNummer );
		template.replace( "AngebotsDescription",  angebotsBezeichnung );

		//
		// First step: build up a treemap with Projects and all their Units.
		// This is necessary because it is possible to have project lines
		// from the same unit in different rows, e.g. for different jobs:
		//  Consultant - Unit 1
		//  Consultant - Unit 1
		//  Consultant - Unit 1
		//  Consultant - Unit 2
		//
		// We want the positions to be grouped by unit. The treemap's key
		// consists of project and unit, so hours and amounts of lines with
		// the same project and unit are summed up in one entry.
		//
		// We also build up a list, which contains all other lines (=source != job).
		TreeMap<SimpleCompoundComparable, double[]> projectUnitsMap = new TreeMap<SimpleCompoundComparable, double[]>();
		
		
		// Second aggregation keyed by kind of service, cost center and department; each value
		// holds summed days and summed external amount, like projectUnitsMap. Iteration follows
		// the key ordering of SimpleCompoundComparable.
		TreeMap<SimpleCompoundComparable, double[]> kindOfService = new TreeMap<SimpleCompoundComparable, double[]>();
		
		
		// Collects lines that are not job lines, and also job lines whose employee or project
		// cannot be read, so they still appear as miscellaneous rows.
		Vector<Document> miscellaneousPositions = new Vector<Document>();
		
		// Total effort in days (hours divided by working hours per day), summed from unrounded
		// per-line values.
		double sumHours               = 0;
		
		for (int i = 0; i < lines.getDocumentCount(); i++) {	

			// Get a line
			Document line = lines.getDocument( i );
		
			// Get the source of the offer row (Job or Miscellaneous)
			Document jobOrMisc = null;
			try {
				// An unknown source leaves jobOrMisc null, which routes the line to the
				// miscellaneous list.
				jobOrMisc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
			} catch( DataNotFoundException de ) {
			} catch( AccessException ae ) {
				application.handleException( ae );
			}
		
		
		
			// Defining all necessary variables
			DocumentLink employee    = null;
			Document employeeDoc 	 = null;
			ValueList  units         = null;
			String costCenter 		 = "";
			String department		 = "";
			String kindOfServiceStr	 = "";
			String projectStr     	 = "";
			String unitStr        	 = "";
			

			/*
			 *  Determine, whether we are dealing with a job or a miscellaneous
			 *  position
			 * 
			 */
			if( jobOrMisc != null && jobOrMisc.getType().equals( "Job" ) ) {

				//
				// We have a job position
				//
				
				// Fetching necessary document data
				try {
					employee    = jobOrMisc.documentLinkValue( "Employee" );
					employeeDoc = application.getDocument( employee );
					
				} catch( DataNotFoundException de ) {
				} catch( AccessException ae ) {
					application.handleException( ae );
				}
				
				// Without the employee neither the working day length nor the unit is known, so
				// the line is printed as a miscellaneous position and skips both aggregations.
				if( employeeDoc == null ) {
					miscellaneousPositions.addElement( line );
					continue;
				}//if
				
				// The working hours per day are taken from the employee's calendar
				Employee employeeUtil = new Employee( employeeDoc );
				
				double workingTimeDay = employeeUtil.getCalendar().getWorkingHoursDay();
				
				// A zero or negative calendar value would make the division yield infinity or
				// negative days, so 8 hours is used instead. Example: 20 hours at 8 hours per day
				// gives 2.5 days.
				if( workingTimeDay <= 0 ) {
					
					workingTimeDay = 8;
					
				}//if

				
				
				
				DocumentLink prj = null;
				prj     = jobOrMisc.documentLinkValue( "Project" );
				Document projektDoc = null;
				try {
					projektDoc = application.getDocument( prj );
				
				} catch( DataNotFoundException de ) {
				} catch( AccessException ae ) {
					application.handleException( ae );
				}//try
				
				
							
				
				// A job whose project cannot be read is printed among the miscellaneous positions
				// instead.
				if( projektDoc == null ) {
					miscellaneousPositions.addElement( line );
					continue;
				}//if
				
				// Only the first unit in the employee's Unit collection is used for grouping; an
				// employee without units is grouped under "Keine Unit".
				if (employeeDoc.collectionValue("Unit").size() > 0) {
					units = employeeDoc.collectionValue("Unit");
					unitStr = application.getCaption( units.get( 0 ).documentLinkValue() );	
				} else {
					unitStr = "Keine Unit";
				}//else

				
				// The same string is used later as the key of a Default/Project DocumentLink to
				// re-read the project for its description heading.
				projectStr       = projektDoc.stringValue( "Project" );
				
				SimpleCompoundComparable projectUnitsKey = 
						new SimpleCompoundComparable( projectStr, unitStr );
				
			
				// Slot 0 holds days rounded to three decimals per line, slot 1 the external
				// amount. Example: 10 hours at 8 hours per day gives 1.25; 7 hours gives 0.875.
				double[] tempArray = new double[2];
				
				
				// mit Rundungen
				tempArray[0] = Value.round( line.doubleValue( "Hours" )    / workingTimeDay , 3);
				
				tempArray[1] = line.doubleValue( "AmountExternal" );
				
				
				// The first line for a key stores its array; later lines add onto the stored array
				// in place, so a project and unit reached from several jobs ends up as one row.
				if (!projectUnitsMap.containsKey(projectUnitsKey)) {
					
					projectUnitsMap.put( projectUnitsKey, tempArray );
					
				}//if
				else {
					
					tempArray = projectUnitsMap.get(projectUnitsKey);

					tempArray[0] += Value.round( line.doubleValue( "Hours" )    / workingTimeDay , 3);
					tempArray[1] += line.doubleValue( "AmountExternal" );
					
					projectUnitsMap.put(projectUnitsKey, tempArray);
					
				}//else
				
				
				// Fetching Leistungsart (Job)
				if (jobOrMisc.getValue( "KindOfService" ).isNull() == false) {
					
					kindOfServiceStr = jobOrMisc.stringValue( "KindOfService" );					
				}else{
					
					kindOfServiceStr = "Keine Leistungsart";
					
				}//else
				
				// Fetching Kostenstelle (Employee)
				if (employeeDoc.getValue( "CostCenter" ).isNull() == false) {
					
					costCenter = employeeDoc.stringValue( "CostCenter" );					
				}else{
					
					costCenter = "Keine Kostenstelle";
					
				}//else				
				
				// Fetching Abteilung (Employee)
				if (employeeDoc.getValue( "Department" ).isNull() == false) {
					
					department = employeeDoc.stringValue( "Department" );					
				}else{
					
					department = "Keine Abteilung";
					
				}//else	
				
				
				SimpleCompoundComparable kindOfServiceKey = 
						new SimpleCompoundComparable( kindOfServiceStr, costCenter, department);
				
				// A fresh array is needed here because tempArray is already stored in
				// projectUnitsMap; reusing it would let both maps share one array and add each
				// line twice.
				double[] tempArray2 = new double[2];
				
				// Hier auch, mit Runden
				tempArray2[0] = Value.round( line.doubleValue( "Hours" )    / workingTimeDay , 3);
				
				tempArray2[1] = line.doubleValue( "AmountExternal" );
			
				
				
				if (!kindOfService.containsKey(kindOfServiceKey)) {
					
					kindOfService.put( kindOfServiceKey, tempArray2 );
					
				}//if
				else {
					
					tempArray2 = kindOfService.get(kindOfServiceKey);
					
					tempArray2[0] += Value.round( line.doubleValue( "Hours" )    / workingTimeDay , 3);
					
					tempArray2[1] += line.doubleValue( "AmountExternal" );
					
					kindOfService.put(kindOfServiceKey, tempArray2);
					
				}//else				
				
				
				// Unrounded days are added here, so SummeStunden can differ from the sum of the
				// rounded rows. Example: three lines of 1 hour at 7.5 hours per day give rows of
				// 0.133 each (0.399 in total), but sumHours is 0.4.
				sumHours         += line.doubleValue( "Hours" ) / workingTimeDay;				
				
			}//if
			else {
			
				miscellaneousPositions.addElement( line );
				
			}//else
			
		}//for
		
		//
		// Stundenplane ersetzen
		//
		   
		int unit = 1;
		// Remembers the project of the previous row, so a bold project heading is written only
		// when the project string changes.
		String previousProject = "";
		
		
		//
		// Print complete unit breakdown as lines
		//
		Iterator<SimpleCompoundComparable> usu =  projectUnitsMap.keySet().iterator();
		
		while( usu.hasNext()) {
			
			SimpleCompoundComparable projectUnits = usu.next();
			
			double[] tempArray = projectUnitsMap.get(projectUnits);
			
			String projectStr = (String)projectUnits.getComparable(0);
			String unitStr = (String)projectUnits.getComparable(1);

			Document projectDoc = null;
			// The project is looked up again by its identifier string; if it cannot be read, the
			// heading shows the identifier itself instead of the description.
			DocumentLink projectL = new DocumentLink( "Default", "Project", new Value( projectStr ) );
			
			try {
				
				projectDoc = application.getDocument(projectL);
			
			} catch (DataNotFoundException de) {
			} catch (AccessException ae) {
				application.handleException(ae);
			}//try
			
			// A new project first gets a heading row: empty position, "\b " (RTF bold) plus the
			// description, and empty quantity and amount. After that comes its first unit row.
			// Every row fills Position, Bezeichnung, Anzahl and Gesamt-Betrag in that order.
			if(!projectStr.equals(previousProject)){			
				template.replacePosition( "Positionen", "Position",       "" );
				template.replacePosition( "Positionen", "Bezeichnung", "\\b " + ( projectDoc != null ? projectDoc.stringValue( "Description" ) : projectStr ) );
				template.replacePosition( "Positionen", "Anzahl",      ""     );
				template.replacePosition( "Positionen", "Gesamt-Betrag",  ""     );
				// Numbering is shared with the miscellaneous rows below, and heading rows take no
				// number. Example: project A with two units gives 1 and 2, project B with one unit
				// gives 3, and two miscellaneous lines then give 4 and 5.
				template.replacePosition( "Positionen", "Position",       StringUtils.writeDigits( unit++, precision ) );
				template.replacePosition( "Positionen", "Bezeichnung", unitStr                   );
				// Anzahl is the summed days, printed with the currency precision.
				template.replacePosition( "Positionen", "Anzahl",      StringUtils.printPrecision( tempArray[0]*currencyFactor_, printPrecision ) );
				template.replacePosition( "Positionen", "Gesamt-Betrag",  StringUtils.printPrecision( tempArray[1]*currencyFactor_, printPrecision ) );		
			}//if
			else{
				template.replacePosition( "Positionen", "Position",       StringUtils.writeDigits( unit++, precision ) );
				template.replacePosition( "Positionen", "Bezeichnung", unitStr                   );
				template.replacePosition( "Positionen", "Anzahl",      StringUtils.printPrecision( tempArray[0]*currencyFactor_, printPrecision ) );
				template.replacePosition( "Positionen", "Gesamt-Betrag",  StringUtils.printPrecision( tempArray[1]*currencyFactor_, printPrecision ) );				
			}//else
			
			previousProject = projectStr;		
		
		}//while
		
		
		//
		// Sonstige Positionen
		//
		for( int i = 0; i < miscellaneousPositions.size(); i++ ) {
			
			Document line = miscellaneousPositions.elementAt( i );
			
			String name = line.stringValue( "Description" );
			// Each miscellaneous amount is rounded to two decimals before printing.
			double cost     = Value.round( line.doubleValue( "AmountExternal" ), 2 );
			
			// The section heading appears only before the first miscellaneous row; an empty list
			// prints neither heading nor rows.
			if(i==0){//print "Sonstige Positionen" only once
				template.replacePosition( "Positionen", "Position",       "" );
				template.replacePosition( "Positionen", "Bezeichnung", "\\b Sonstige Positionen" );
				template.replacePosition( "Positionen", "Anzahl",      ""     );
				template.replacePosition( "Positionen", "Gesamt-Betrag",  ""     );
			}//if

			template.replacePosition( "Positionen", "Position",       StringUtils.writeDigits( unit++, precision ) );
			template.replacePosition( "Positionen", "Bezeichnung", name );
			// Miscellaneous rows carry no quantity, only an amount.
			template.replacePosition( "Positionen", "Anzahl",      ""   );
			template.replacePosition( "Positionen", "Gesamt-Betrag",  StringUtils.printPrecision( cost*currencyFactor_, printPrecision ) );
						
			
		}//for
		

		
		//
		// Gesamt-Stunden
		//				
		template.replace( "SummeStunden", StringUtils.printPrecision( sumHours, 2 ));
		
		
		
		
		/*
		 * 
		 * Leistungsübersicht
		 * 
		 */
		
		double costSum = 0;
		// Running totals for the services table; hourSum counts only job days, while costSum also
		// takes in budget lines below.
		double hourSum =0;
		
		Iterator<SimpleCompoundComparable> leistungen =  kindOfService.keySet().iterator();
		while( leistungen.hasNext()) {
			
			SimpleCompoundComparable kindOfServiceKey = leistungen.next();
			
			double[] tempArray2 = kindOfService.get(kindOfServiceKey);
			
			String kindOfServiceStrTemp 	= (String)kindOfServiceKey.getComparable(0);
			String costCenterTemp 			= (String)kindOfServiceKey.getComparable(1);
			String departmentTemp 			= (String)kindOfServiceKey.getComparable(2);
			// Values in the services table use two fixed decimals rather than the currency
			// precision.
			String doubleStr 	= StringUtils.printPrecision( tempArray2[0], 2 );
			String costStr 	= StringUtils.printPrecision( tempArray2[1], 2 );
			
			template.replacePosition( "Leistungen", "KostenstelleLeistungen",       costCenterTemp );
			template.replacePosition( "Leistungen", "AbteilungLeistungen", 	departmentTemp );
			template.replacePosition( "Leistungen", "Leistungsart",      		kindOfServiceStrTemp     );
			template.replacePosition( "Leistungen", "Aufwand",  				doubleStr     );
			template.replacePosition( "Leistungen", "Preis",  					costStr);
			
			hourSum += tempArray2[0];
			costSum += tempArray2[1];		
		}//while
		
		
		
		// Second pass over the miscellaneous lines: only those whose source is a Budget document
		// appear in the services table, with the line description in the department column and no
		// kind of service or effort.
		for( int i = 0; i < miscellaneousPositions.size(); i++ ) {
			
			Document line = miscellaneousPositions.elementAt( i );
			
			String name = line.stringValue( "Description" );
			String costCenterT		= "";	
			double cost     = Value.round( line.doubleValue( "AmountExternal" ), 2 );
			
			
			// Get the source of the offer row (Job or Miscellaneous)
			Document source = null;
			try {
				
				// The source is read again because only the line itself was kept in
				// miscellaneousPositions.
				source = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
			
			} catch( DataNotFoundException de ) {
			} catch( AccessException ae ) {
				
				application.handleException( ae );
			}//try
			
			if(source != null && source.getType().equals(  "Budget" )){
				
				
				if (source.getValue( "CostCenter" ).isNull() == false) {					
					costCenterT = source.stringValue( "CostCenter" );	
				
				}else{					
					costCenterT = "Keine Kostenstelle";					
				}//else				
				
				

				template.replacePosition( "Leistungen", "KostenstelleLeistungen", costCenterT );
				template.replacePosition( "Leistungen", "AbteilungLeistungen", name );
				template.replacePosition( "Leistungen", "Leistungsart",      ""  );
				template.replacePosition( "Leistungen", "Aufwand",     "" );
				// Budget rows print with the currency precision, while their contribution to
				// costSum is the two-decimal rounded cost.
				template.replacePosition( "Leistungen", "Preis",  StringUtils.printPrecision( cost*currencyFactor_, printPrecision )  );
				
				costSum += cost;		

			}//if						
		}//for
			
	
		
		
		template.replace( "AufwandSumme", StringUtils.printPrecision( hourSum, 2 ));
		template.replace( "PreisSumme", StringUtils.printPrecision( costSum, 2 ));		
		
		
		
		/*
		 * 
		 * Rechnungsempfänger
		 * 
		 */
		
		double percentageSum = 0;
		// Number of signature blocks in the footer. It stays 1 when the project has no invoice
		// recipients and becomes the recipient count otherwise. Footer and Bemerkung are replaced
		// only when the project is linked and readable.
		int percentCount = 1;
		double costSums = 0; 
		if(document.getValue( "Project" ).isNull() == false) {		
			try{						
				Document project = application.getDocument(document.documentLinkValue( "Project" ));				
				
				if(project!=null){
					
					String costCenter 		= " ";					
					String costArea   		= " ";
					
					String percentage 		= " ";
					String costsS 	  		= " ";
					String percentageSumS 	= " ";
					String costSumS 	  	= " ";
					
					double tempPercentage	= 0;
					double tempCosts		= 0;
					
					// Without invoice recipients a single row is written for the project's
					// customer, with 100 percent and the full net Amount.
					if(project.collectionValue( "InvoiceRecipients" ).size() < 1) {
						
						tempCosts = document.doubleValue( "Amount" );
						tempPercentage = 100;
						
						// The totals count this row even if the customer cannot be read and no row
						// is printed.
						costSums += tempCosts;
						percentageSum += tempPercentage;
						
						// A customer that cannot be read leaves out only its row.
						Document customer = null;
						if (!project.getValue( "Customer" ).isNull()) {
							try {
								customer = application.getDocument(project.documentLinkValue( "Customer" ));
							} catch (DataNotFoundException de) {
							} catch (AccessException ae) {
								application.handleException(ae);
							}//try
						}//if
						
						if (customer != null) {
							
							// A missing cost center prints as a single space, so the table cell is
							// never left without text.
							if (!customer.getValue( "CostCenter" ).isNull() && customer.hasValue( "CostCenter")) {
								
								costCenter = customer.stringValue( "CostCenter" );
							}else{
								
								costCenter = " ";
								
							}//else
						
							if (!customer.getValue( "Customer1" ).isNull()) {
								
								costArea = customer.stringValue( "Customer1" );
							}else{
								
								costArea = " ";
								
							}//else
						
							// A null Amount prints as "0.00" in the row, while the totals above
							// already took whatever doubleValue returned.
							if (!document.getValue( "Amount"  ).isNull()) {
								
								tempCosts = document.doubleValue( "Amount" );
								
								
								costsS 	= StringUtils.printPrecision( tempCosts, 2 );
								
							}else{
								
								costsS = "0.00";
								
							}//else		
							
							
							
							template.replacePosition( "LeistungEmpfaenger", "KostenstelleLeistungEmpfaenger", costCenter );
							template.replacePosition( "LeistungEmpfaenger", "BereichLeistungEmpfaenger",      costArea     );
							template.replacePosition( "LeistungEmpfaenger", "ProzentTeil",  					"100.00"    );
							template.replacePosition( "LeistungEmpfaenger", "Preis",  							costsS );	
							
							
							
						}//if
						
					}else{	
									
					
						ValueList invoiceRecipient = project.collectionValue( "InvoiceRecipients" );
						
						
						
						percentCount = invoiceRecipient.size();
						
						//
						// Alle Rechnungsempfaenger des Projekts einbauen
						//			
					
						for (int j = 0; j < invoiceRecipient.size(); j++) {
			
							// Reset for each recipient so that a recipient without a percentage,
							// or one that cannot be read, adds 0 percent and 0 cost to the totals.
							tempPercentage = 0;
							tempCosts = 0;
							percentage = " ";
							
							DocumentLink rL = invoiceRecipient.get( j ).documentLinkValue();
							
							Document recipient = null;
							try {
								
								recipient = application.getDocument( rL );
							
							} catch (DataNotFoundException de) {
							} catch (AccessException ae) {
								application.handleException(ae);
							}//try
							
							
							if( recipient != null ) {
								
								if (!recipient.getValue( "Percentage" ).isNull()) {
									
									tempPercentage = recipient.doubleValue( "Percentage" );
									
									
									percentage = StringUtils.printPrecision( tempPercentage, 2 );
									
								}//if
								
								// A customer that cannot be read leaves out only this recipient's row.
								Document customer = null;
								if (!recipient.getValue( "Customer" ).isNull()) {
									try {
										customer = application.getDocument(recipient.documentLinkValue( "Customer" ));
									} catch (DataNotFoundException de) {
									} catch (AccessException ae) {
										application.handleException(ae);
									}//try
								}//if
								
								if (customer != null) {
									
									if (!customer.getValue( "CostCenter" ).isNull() && customer.hasValue( "CostCenter")) {
										
										costCenter = customer.stringValue( "CostCenter" );
									}else{
										
										costCenter = " ";
										
									}//else
	
	
									if (!customer.getValue( "Customer1" ).isNull()) {
										
										costArea = customer.stringValue( "Customer1" );
									}else{
										
										costArea = " ";
										
									}//else
								
									if (!document.getValue( "Amount"  ).isNull()) {
										
										tempCosts = document.doubleValue( "Amount" );
										// Recipient share is net Amount times percentage over 100.
										// Example: Amount 2000 and 30 percent give 600.00.
										tempCosts = (tempCosts*tempPercentage)/100;
										
										costsS 	= StringUtils.printPrecision( tempCosts, 2 );
										
									}else{
										
										costsS = "0.00";
										
									}//else						
									
									template.replacePosition( "LeistungEmpfaenger", "KostenstelleLeistungEmpfaenger", costCenter );
									template.replacePosition( "LeistungEmpfaenger", "BereichLeistungEmpfaenger",      costArea     );
									template.replacePosition( "LeistungEmpfaenger", "ProzentTeil",  					percentage    );
									template.replacePosition( "LeistungEmpfaenger", "Preis",  							costsS );	
									
									
									
								}//if
								
							}//if	
							
							// Percentage is added even when the customer cannot be read and no row
							// is printed; in that case the cost stays 0.
							costSums += tempCosts;
							percentageSum += tempPercentage;
						}//for
						
					}//else
					
					// The percentage sum is printed as accumulated and is not checked against 100;
					// for example, recipients of 30 and 70 give 100.00.
					percentageSumS 	= StringUtils.printPrecision( percentageSum, 2 );
					costSumS 	= StringUtils.printPrecision( costSums, 2 );	
					
					
					template.replace("EmpfaengerProzentSumme", percentageSumS );
					template.replace("EmpfaengerPreisSumme", costSumS );

					
					
					
					String bemerkung = "";					
					if(document.getValue( "Note"  ).isNull() == false) {						
						bemerkung = document.stringValue( "Note" );					
					}//if
					
					template.replace( "Bemerkung", bemerkung );
					
					
					
					String footer = getFooter(percentCount);
					template.replace( "Footer", footer );
					
					
					
				}//if
			} catch (AccessException e) {
			} catch (DataNotFoundException e) {
			}
						
	
			
		}//if

	}

		
			/**
			 * Builds the signature area as RTF text: a line for date and representative of the
			 * provider, then a line for date and recipient. The block is repeated times times, and
			 * zero or a negative count yields an empty string.
			 */
			protected static String getFooter(int times) {
				
					String result = "";
					
					String footer = "";
					// The "}{" sequences close the enclosing RTF group and open a new one with
					// underline or font 1. The Footer placeholder must therefore sit inside an
					// open group, or the braces would not balance.
					footer += "\\par ";
					footer += "\\par \\tab \\tab \\tab \\tab \\tab }{\\ul \\tab \\tab \\tab \\tab \\tab \\tab ";
					footer += "\\par }{\\f1 \\tab \\tab \\tab \\tab \\tab \\tab     Datum\\tab        Vertreter(in) ";
					footer += "\\par \\tab \\tab \\tab \\tab \\tab \\tab \\tab                   Leistungsgeber ";
					footer += "\\par ";
					footer += "\\par ";
					footer += "\\par \\tab \\tab \\tab \\tab \\tab }{\\f1\\ul \\tab \\tab \\tab \\tab \\tab \\tab ";
					footer += "\\par }{\\f1 \\tab \\tab \\tab \\tab \\tab \\tab     Datum\\tab  Leistungsempf\u00e4nger ";
					footer += "\\par ";
					footer += "\\par ";
					footer += "\\par ";
				
				
				
					// one signature block per recipient
					for (int i = 0; i < times; i++) {
						
						result += footer;
						
					}//for			
				
				
				return result;
				
			}

}//class
