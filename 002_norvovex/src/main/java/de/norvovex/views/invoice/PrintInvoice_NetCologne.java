/*
 * Fills an RTF invoice template from an invoice document by replacing named placeholders and
 * filling repeated row blocks. It writes the service period, the currency, the net, tax and gross
 * amounts and the project and invoice identifiers. It then sorts the invoice lines: lines from a
 * "Job" source whose employee and project resolve are totalled in two TreeMaps, one keyed by
 * project and unit and one by kind of service, cost center and department; all other lines go to a
 * miscellaneous list. The grouped rows come first and the miscellaneous rows follow, in the
 * "Positionen" and "Leistungen" blocks. Last come the recipient split rows and their totals, the
 * note and a signature footer that getFooter repeats once per invoice recipient.
 */
package de.norvovex.views.invoice;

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
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class PrintInvoice_NetCologne {


    // Write the basic data to the RTF-Template
	public static void  writeData( TemplateReplacer template , Document document)
	{

        // The application is the entry point for every document lookup, exception report and
        // caption lookup below.
        Application application = document.getApplication();

        Projectile projectile = application.getComponentOfType( Projectile.class );

        // May be null; it is only read, guarded, for the PrintEuroSymbol flag.
        Document config = projectile.getCustomization( "Projectile" );

        double  invTaxRate = 0.0;
        double  totalAmount = 0.0;
        double  totalAmountTax = 0.0;

        // The InvoiceHeader wrapper supplies the invoice lines that the grouping loop walks.
        InvoiceHeader  invoiceUtil = new InvoiceHeader( document );
        CollectionDocument  allLines = invoiceUtil.getLines();

        // Passed to StringUtils.writeDigits with the running row counter for every numbered row in
        // the "Positionen" block.
        int  posCount = 2; //Digits of the position number

        // Initial money precision only; both currency branches below overwrite printPrecisionMoney
        // before it is used.
        int precS = 2; //Precision standard


        // Stays empty when the invoice has no project or the project lookup fails, so
        // "LeistungsZeitraum" is then replaced with an empty string.
        String  leistungsZeitraum = "";
        String  leistungsZeitraumStart = "";
        String  leistungsZeitraumEnde = "";
        Document invoiceProject = null;
        Currency projectCurrency = null;
        boolean setProjectCurrency = false;
        // Never reassigned, so every "* projectCurrencyRate" below multiplies by 1.0 and leaves
        // the value unchanged.
        double projectCurrencyRate = 1.0;

	    // The whole try block is the body of this if, so nothing here is fetched when Project is
	    // null.
	    if ( document.getValue( "Project" ).isNull() == false)
	    try
	    {
	        // The project document gives both the currency and the fallback planning dates for the
	        // service period.
	        invoiceProject = application.getDocument( document.documentLinkValue( "Project" ));
			if (invoiceProject != null)
			{
			    // Only a set, non-null Currency value yields a project currency; otherwise
			    // projectCurrency stays null and the default currency is used.
			    if ( invoiceProject.hasValue( "Currency" ) && invoiceProject.getValue( "Currency" ).isNull() == false )
			        projectCurrency = projectile.getCurrencyByLink( invoiceProject.documentLinkValue( "Currency" ) );

                // The invoice's own DateBegin and DateEnd are used only when both are set; if
                // either is missing, both ends come from the project's planning dates, so the two
                // sources are never mixed.
                if ( document.getValue( "DateBegin" ).isNull() == false && document.getValue( "DateEnd" ).isNull() == false )
                {
                    leistungsZeitraumStart = document.dateValue( "DateBegin" ).getDateString();
                    leistungsZeitraumEnde = document.dateValue( "DateEnd" ).getDateString();
                    // Start and end are joined with " - ", giving a text such as "<begin> -
                    // <end>".
                    leistungsZeitraum = leistungsZeitraumStart + " - " + leistungsZeitraumEnde;
                }
                else
                {
                    leistungsZeitraumStart = invoiceProject.dateValue( "ProjectBeginDatePlanning" ).getDateString();
                    leistungsZeitraumEnde = invoiceProject.dateValue( "ProjectEndDatePlanning" ).getDateString();
                    leistungsZeitraum = leistungsZeitraumStart + " - " + leistungsZeitraumEnde;
                }
	        }
	    }
	    catch( AccessException e )
        {
            // Lookup failures are reported and the service period keeps whatever was set before
            // the failure, possibly empty.
            application.handleException( e );
        }
        catch( DatastoreException e )
        {
            application.handleException( e );
        }

	    // Replaced even when empty, so the placeholder never stays in the output.
	    template.replace( "LeistungsZeitraum", leistungsZeitraum );

	    //Waehrung
	    if ( projectCurrency != null && projectCurrency.equals( projectile.getDefaultCurrency() ) == false )
            setProjectCurrency = true;

        // InvoiceAmount is the net amount and InvoiceTotal the gross amount; the tax shown further
        // down is the gap between the two.
        totalAmount = document.doubleValue("InvoiceAmount");
        totalAmountTax = document.doubleValue("InvoiceTotal");

        // Time values such as the day counts in position rows use the configured time precision,
        // while money uses the currency's precision.
        PrintingSettings settings = projectile.getPrintingSettings();
        int printPrecisionTime = settings.getPrintingPrecisionTime();
        int printPrecisionMoney = precS;
        String currency="";
        String currencySymbol = "";

        // The project currency is used only when it exists and differs from the default currency;
        // in every other case the default currency's precision and print constant apply.
        if ( setProjectCurrency )
        {
            printPrecisionMoney = projectCurrency.getPrecision();
            currency = projectCurrency.getPrintConstant();
            currencySymbol = currency;
        }
        else
        {
            printPrecisionMoney = projectile.getDefaultCurrency().getPrecision();
            currency = projectile.getDefaultCurrency().getPrintConstant();
            currencySymbol = currency;
        }
        currencySymbol = currency;

        // The RTF euro sign replaces the text constant only when the customization flag is present
        // and true and the chosen currency prints as "EUR".
        if ( config != null && config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) && currency.equals( "EUR" ))
            currencySymbol = PrintOutUtils.EURO_SYMBOL_RTF;

        template.replace( "Waehrung", currencySymbol );

        //Nettobetrag
        double  invAmount = totalAmount * projectCurrencyRate ;
        // Printed at the currency precision, so with precision 2 a net amount of 1234.5 is written
        // with two decimals.
        template.replace( "Nettobetrag", StringUtils.printPrecision( invAmount, printPrecisionMoney ) );

        //Mwst
        DocumentLink   invTaxLink = document.documentLinkValue( "ValueAddedTax" );
        // Stays null if the ValueAddedTax link cannot be resolved, which leaves the printed tax
        // rate at 0.0.
        Document   invTaxDoc = null;
        try
        {
            invTaxDoc = application.getDocument(invTaxLink);
        }
        catch( AccessException e )
        {
            application.handleException( e );
        }
        catch( DataNotFoundException e )
        {
            application.handleException( e );
        }
        if (invTaxDoc != null)
        {invTaxRate = invTaxDoc.doubleValue("TaxAmount");}

        // The rate is printed as the raw stringValue of the stored TaxAmount, without the money
        // precision.
        template.replace( "MwSt", new Value(invTaxRate).stringValue() );

        //Mehrwertsteueraufschlag
        double MwstBetrag  = Value.round(totalAmountTax , printPrecisionMoney)  - Value.round( totalAmount , printPrecisionMoney );
        // Both amounts are rounded before subtracting, so the printed tax matches the two printed
        // totals; for example, a gross amount of 119.004 and a net amount of 100.004 at precision
        // 2 give 119.00 - 100.00 = 19.00.
        template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( MwstBetrag * projectCurrencyRate, printPrecisionMoney ) );

        //Gesamtbetrag
        double   invAmountTax = totalAmountTax * projectCurrencyRate ;
        template.replace( "Gesamtbetrag", StringUtils.printPrecision( invAmountTax , printPrecisionMoney ) );

        //Projekt-Nummer und bezeichnung und Rechnungsnummer
        String projektNummer = "";
        String projektBezeichnung = "";
        String rechnungsNummer = "";
        String rechnungsDescription = "";

        // The invoice number is read without a null check, while Description falls back to an
        // empty string when unset.
        rechnungsNummer = document.stringValue( "Invoice" );
        if ( document.getValue( "Description" ).isNull() == false )
            rechnungsDescription = document.stringValue( "Description" );

        // The project is fetched a second time for its number and description; lookup failures are
        // ignored here and the two fields stay empty.
        if ( document.getValue( "Project" ).isNull() == false )
        try
        {
            Document project = application.getDocument( document.documentLinkValue( "Project" ));
            if (project != null)
            {
                projektNummer = project.stringValue( "Number" );
                projektBezeichnung = project.stringValue( "Description" );
            }
        }
        catch( AccessException e )
        {
        }
        catch( DataNotFoundException e )
        {
        }

        template.replace( "ProjektNummer" , projektNummer );
        template.replace( "ProjektBezeichnung" , projektBezeichnung );
        template.replace( "RechnungsNummer" , rechnungsNummer );
        template.replace( "RechungsDescription" , rechnungsDescription );

        // Keys are SimpleCompoundComparable and values are double[2] holding {days, external
        // amount}; the TreeMap prints the groups in key order.
        TreeMap projectUnitsMap = new TreeMap();
        TreeMap kindOfServiceMap = new TreeMap();
        // Collects every line that cannot be grouped: unresolved or non-Job sources, or Job lines
        // whose employee or project is missing.
        Vector miscPositions = new Vector();
        // A running total of days over all grouped lines, summed without the per-line rounding
        // used in the maps.
        double valHours = 0.0;

        // Each line goes either into both maps and valHours, or into miscPositions, and never into
        // both.
        for ( int  i=0; i < allLines.getDocumentCount() ; i++ )
        {
            Document line = allLines.getDocument( i );

            Document source = null;
            try
            {
                // If the source lookup fails, source stays null and the line falls through to
                // miscPositions.
                source = application.getDocument( line.getValue("Source").documentLinkValue() );
            }
            catch( DatastoreException e )
            {
                application.handleException( e );
            }
            catch( AccessException e )
            {
                application.handleException( e );
            }

            DocumentLink employeeLink = null;
            Document employee = null;
            ValueList employeeUnits = null;

            String thisCostCenter = "";
            String thisDepartment = "";
            String thisKindOfService = "";
            String thisProjectName = "";
            String unitsDescription = "";

            // Only time-booking sources of type "Job" are converted to days and grouped.
            if ( source != null && source.getType().equals( "Job" ) )
            {
                // employee link
                 try
                 {
                      employeeLink = source.documentLinkValue( "Employee" );

                      employee =  application.getDocument( employeeLink );
                 }
                 catch( DataNotFoundException e )
                 {
                 }
                 catch( AccessException e )
                 {
                      application.handleException( e );
                 }

                 // A missing employee (DataNotFoundException swallowed) makes the line a
                 // miscellaneous one; continue skips the grouping and the day total.
                 if ( employee == null )
                 {
                      miscPositions.addElement( line );
                      continue;
                 }

                 Employee empUtil = new Employee( employee );
                 // Hours are turned into days using the employee's calendar; a non-positive day
                 // length falls back to 8 hours.
                 double dayWH = empUtil.getCalendar().getWorkingHoursDay();
                 if ( dayWH <= 0.0 )
                      dayWH = 8.0;

                 DocumentLink projectLink = null;
                 projectLink = source.documentLinkValue( "Project" );

                 Document projectDoc = null;
                 try
                 {
                    projectDoc = application.getDocument( projectLink );
                 }
                 catch( DataNotFoundException e )
                 {
                 }
                 catch( AccessException e )
                 {
                    application.handleException( e );
                 }

                 // Same treatment as a missing employee: the line is printed as a miscellaneous
                 // position with its amount only.
                 if ( projectDoc == null )
                 {
                     miscPositions.addElement( line );
                     continue;
                 }

                 // Only the first unit of the employee is used as the group label; an employee
                 // without units is grouped under "Keine Unit".
                 if ( employee.collectionValue( "Unit" ).size() > 0 )
                 {
                     employeeUnits = employee.collectionValue( "Unit" );
                     unitsDescription = application.getCaption( employeeUnits.get( 0 ).documentLinkValue() );
                 }
                 else
                     unitsDescription = "Keine Unit";

                 // The project's "Project" value is the first key part and is used later to
                 // rebuild a link to the project document.
                 thisProjectName = projectDoc.stringValue( "Project" );

                 // Lines of the same project booked by employees of the same first unit share one
                 // row.
                 SimpleCompoundComparable projectUnitsKey = new SimpleCompoundComparable( thisProjectName , unitsDescription );
                 double[] hoursAndAmount = new double[2];
                 // Days are rounded to three decimals per line before summing; for example, 12
                 // hours with an 8-hour day give 1.500 and 10 hours give 1.250, so the group shows
                 // 2.750.
                 hoursAndAmount[0] = Value.round( line.doubleValue( "Hours" ) / dayWH , 3 );
                 hoursAndAmount[1] = line.doubleValue( "AmountExternal" ) ;

                 if ( projectUnitsMap.containsKey( projectUnitsKey ) == false)
                 {
                     // The array built for this line becomes the stored value, so later lines with
                     // the same key add into it.
                     projectUnitsMap.put( projectUnitsKey , hoursAndAmount );
                 }
                 else
                 {
                     // The stored array is changed in place; the put that follows stores the same
                     // array again under the same key.
                     double[] tempArray = (double[])projectUnitsMap.get( projectUnitsKey );
                     tempArray[0] += Value.round( line.doubleValue( "Hours" ) / dayWH , 3 );
                     tempArray[1] += line.doubleValue( "AmountExternal" ) ;
                     projectUnitsMap.put( projectUnitsKey , tempArray );
                 }

                 //fill kindofservicemap
                 if ( source.getValue( "KindOfService" ).isNull() == false )
                     thisKindOfService = source.stringValue( "KindOfService" );
                 else
                     thisKindOfService = "Keine Leistungsart";

                 if ( employee.getValue( "CostCenter" ).isNull() == false )
                     thisCostCenter = employee.stringValue( "CostCenter" );
                 else
                     thisCostCenter = "Keine Kostenstelle";

                 if ( employee.getValue( "Department" ).isNull() == false )
                     thisDepartment = employee.stringValue( "Department" );
                 else
                     thisDepartment = "Keine Abteilung";

                 // This second grouping feeds the "Leistungen" block and uses the employee's cost
                 // center and department, not the project.
                 SimpleCompoundComparable kindOfServiceKey = new SimpleCompoundComparable( thisKindOfService , thisCostCenter , thisDepartment );
                 // A separate array from hoursAndAmount, so adding into one map's totals never
                 // changes the other map's totals.
                 double[] hoursAndAmount_2 = new double[2];
                 hoursAndAmount_2[0] = Value.round( line.doubleValue( "Hours" ) / dayWH , 3 );
                 hoursAndAmount_2[1] = line.doubleValue( "AmountExternal" ) ;

                 if ( kindOfServiceMap.containsKey( kindOfServiceKey ) == false)
                 {
                     kindOfServiceMap.put( kindOfServiceKey , hoursAndAmount_2 );
                 }
                 else
                 {
                     double[] tempArray = (double[])kindOfServiceMap.get( kindOfServiceKey );
                     tempArray[0] += Value.round( line.doubleValue( "Hours" ) / dayWH , 3 );
                     tempArray[1] += line.doubleValue( "AmountExternal" ) ;
                     kindOfServiceMap.put( kindOfServiceKey , tempArray );
                 }

                 // Unrounded, for example 1 hour on an 8-hour day adds 0.125 here while the maps
                 // add Value.round(0.125, 3).
                 valHours += (line.doubleValue("Hours")/dayWH);
            }
            else
            {
                miscPositions.addElement( line );
            }
        }

        // Numbers every numbered row in "Positionen", first the grouped rows and then the
        // miscellaneous ones, without restarting between them.
        int rowNbrCounter = 1;
        String tempProjectName = "";

        // Keys are visited in TreeMap order, and the header logic below compares each key's
        // project name with that of the key before it.
        Iterator it = projectUnitsMap.keySet().iterator();
		while(it.hasNext())
		{
		    SimpleCompoundComparable projectUnitsKey = (SimpleCompoundComparable)it.next();
		    double[] hoursAndAmounts = (double[])projectUnitsMap.get( projectUnitsKey );
		    String projectName = (String)projectUnitsKey.getComparable( 0 );
		    String unitDescription = (String)projectUnitsKey.getComparable( 1 );

		    // A link is rebuilt from the stored project value to fetch the project's Description
		    // for the header row; a failed lookup is swallowed or reported and leaves projectDoc
		    // null.
		    DocumentLink dLink = new DocumentLink( "Default" , "Project" , new Value( projectName ) );
            Document projectDoc = null;
            try
            {
                projectDoc = application.getDocument( dLink );
            }
            catch( DataNotFoundException e )
            {
            }
            catch( AccessException e )
            {
                application.handleException( e );
            }

		    // When the project name changes, a bold, unnumbered header row with the project
		    // description is written first, followed by the numbered unit row.
		    if ( projectName.equals( tempProjectName ) == false )
		    {
                template.replacePosition("Positionen", "Position", "");
                template.replacePosition("Positionen", "Bezeichnung", "\\b " + projectDoc.stringValue("Description"));
                template.replacePosition("Positionen", "Anzahl", "");
                template.replacePosition("Positionen", "Gesamt-Betrag", "");

		        // The post-increment assigns the current number to this row and advances the
		        // counter for the next one.
		        template.replacePosition("Positionen", "Position", StringUtils.writeDigits( rowNbrCounter++ , posCount ));
		        template.replacePosition("Positionen", "Bezeichnung", unitDescription);
		        template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision( hoursAndAmounts[0] * projectCurrencyRate , printPrecisionTime ) );
		        template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision( hoursAndAmounts[1] * projectCurrencyRate , printPrecisionMoney ) );
		    }
		    else
		    {
		        // Same project as the previous key: only the numbered unit row is written, without
		        // a new header.
		        template.replacePosition("Positionen", "Position", StringUtils.writeDigits( rowNbrCounter++ , posCount ));
		        template.replacePosition("Positionen", "Bezeichnung",  unitDescription);
		        template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision( hoursAndAmounts[0] * projectCurrencyRate , printPrecisionTime ) );
		        template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision( hoursAndAmounts[1] * projectCurrencyRate , printPrecisionMoney ) );
		    }

		    // Remembers the project just written so the next key can decide whether it needs a
		    // header.
		    tempProjectName = projectName;
		}

		// Miscellaneous lines follow the grouped rows, with a bold "Sonstige Positionen" header
		// written once before the first one and nothing at all when the list is empty.
		for ( int i = 0 ; i < miscPositions.size() ; i++ )
		{
		    Document line = (Document)miscPositions.elementAt( i );
		    String description = line.stringValue( "Description" );
            // Rounded to two decimals here, independent of the currency precision used when
            // printing.
            double amount = Value.round( line.doubleValue( "AmountExternal" ) , 2 );

            if ( i == 0 )
            {
                template.replacePosition("Positionen", "Position", "");
                template.replacePosition("Positionen", "Bezeichnung", "\\b Sonstige Positionen");
                template.replacePosition("Positionen", "Anzahl", "");
                template.replacePosition("Positionen", "Gesamt-Betrag", "");
            }

            template.replacePosition("Positionen", "Position", StringUtils.writeDigits( rowNbrCounter++ , posCount ));
            template.replacePosition("Positionen", "Bezeichnung", description);
            // Miscellaneous rows show no quantity, only a description and an amount.
            template.replacePosition("Positionen", "Anzahl", "");
            template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision( amount * projectCurrencyRate , printPrecisionMoney ) );
		}

		// Printed with a fixed two decimals, for example 2.75 days as "2.75".
		template.replace( "SummeStunden" , StringUtils.printPrecision( valHours , 2 ));

		// Running totals for the "Leistungen" block, combining the grouped service rows and the
		// Budget rows added below.
		double sumLPreis = 0.0;
		double sumLAufwand = 0.0 ;

		// Reuses the iterator variable for the second map; each key becomes one "Leistungen" row
		// with days and price at two decimals.
		it = kindOfServiceMap.keySet().iterator();
		while(it.hasNext())
		{
		    SimpleCompoundComparable kindOfServiceKey = (SimpleCompoundComparable)it.next();
		    double[] hoursAndAmounts = (double[])kindOfServiceMap.get( kindOfServiceKey );
		    String thisKindOfService = (String)kindOfServiceKey.getComparable( 0 );
		    String thisCostCenter = (String)kindOfServiceKey.getComparable( 1 );
		    String thisDepartment = (String)kindOfServiceKey.getComparable( 2 );

		    String lAufwand = StringUtils.printPrecision( hoursAndAmounts[0] , 2 );
		    String lPreis = StringUtils.printPrecision( hoursAndAmounts[1] , 2 );

		    template.replacePosition("Leistungen", "KostenstelleLeistungen", thisCostCenter);
		    template.replacePosition("Leistungen", "AbteilungLeistungen", thisDepartment);
		    template.replacePosition("Leistungen", "Leistungsart", thisKindOfService);
		    template.replacePosition("Leistungen", "Aufwand", lAufwand);
		    template.replacePosition("Leistungen", "Preis", lPreis);

		    sumLAufwand += hoursAndAmounts[0] ;
		    sumLPreis += hoursAndAmounts[1];
		}

        // Miscellaneous lines are checked again and appear in the "Leistungen" block only if their
        // source is a "Budget" document; all other miscellaneous lines appear in "Positionen"
        // only.
        for ( int i = 0 ; i < miscPositions.size() ; i++ )
        {
            Document line = (Document)miscPositions.elementAt( i );
            String description = line.stringValue( "Description" );
            String thisCostCenter = "";
            double amount = Value.round( line.doubleValue( "AmountExternal" ) , 2 );

            Document source = null;
            try
            {
                // The source is looked up again because miscPositions stores only the invoice
                // lines, not their sources.
                source = application.getDocument( line.getValue("Source").documentLinkValue() );
            }
            catch( DatastoreException e )
            {
                application.handleException( e );
            }
            catch( AccessException e )
            {
                application.handleException( e );
            }

            if ( source != null && source.getType().equals( "Budget" ))
            {
                if ( source.getValue( "CostCenter" ).isNull() == false )
                    thisCostCenter = source.stringValue( "CostCenter" );
                else
                    thisCostCenter = "Keine Kostenstelle";

                template.replacePosition( "Leistungen" , "KostenstelleLeistungen" , thisCostCenter );
                // For Budget rows the department column holds the line description, and kind of
                // service and effort stay empty.
                template.replacePosition( "Leistungen" , "AbteilungLeistungen" , description );
                template.replacePosition( "Leistungen" , "Leistungsart" , "" );
                template.replacePosition( "Leistungen" , "Aufwand" , "" );
                template.replacePosition( "Leistungen" , "Preis" , StringUtils.printPrecision( amount * projectCurrencyRate , printPrecisionMoney ));

                // Adds the line amount (already rounded to two decimals) to the price total.
                sumLPreis += amount;
            }
        }

        // Both totals are printed with a fixed two decimals.
        template.replace( "AufwandSumme" , StringUtils.printPrecision( sumLAufwand , 2 ));
        template.replace( "PreisSumme" , StringUtils.printPrecision( sumLPreis , 2 ));

	    /**
		 * Invoice recipients, note and footer
		 */
        int  size = 0;
        // sumPreis and sumProzent total the recipient rows; size keeps the recipient count for the
        // footer and stays 0 when there are none.
        double  sumPreis = 0.0;
        double  sumProzent = 0.0;
        double  preis = 0.0;
		// The recipient rows, their totals, the note and the footer are all written inside this
		// block, so none of those placeholders are replaced when Project is unset or the lookup
		// throws.
		if ( document.getValue( "Project" ).isNull() == false)
		try
	    {
	        Document project = application.getDocument( document.documentLinkValue( "Project" ));
	        if ( project != null)
	        {
	        	String  LeistungEmpKostenStelle = " ";
	        	String  LeistungEmpBereich = " ";
	        	String  ProzentTeil = " ";
	        	String  Preis = " ";
	        	double  prozentTeil = 0.0;
	        	String  ProzentSumme = " ";
	        	String  PreisSumme = " ";

	        	// no invoice recipients: the project customer receives the whole amount
	        	if ( project.collectionValue( "InvoiceRecipients" ).size() < 1 )
	        	{
	        	    // With no recipients the full net amount at 100 percent is added to the
	        	    // totals, even if the customer row below is skipped.
	        	    preis = document.doubleValue( "InvoiceAmount" );

	        	    prozentTeil = 100.0;
	        	    sumPreis += preis;
	        	    sumProzent += prozentTeil;

	        	    if ( project.getValue( "Customer" ).isNull() == false)
	        	    {
	        	           // The customer supplies the cost center and the "Customer1" value for
	        	           // the single recipient row.
	        	           Document customer = application.getDocument( project.documentLinkValue("Customer"));
	        	           if ( customer.getValue( "CostCenter").isNull() == false && customer.hasValue( "CostCenter" ))
	        	                  LeistungEmpKostenStelle = customer.stringValue("CostCenter");
	        	          else
		        	           LeistungEmpKostenStelle = " ";

	        	           if ( customer.getValue( "Customer1").isNull() == false)
	        	              LeistungEmpBereich =  customer.stringValue("Customer1");
	        	           else
	        	               LeistungEmpBereich =  " ";

	        	           if ( document.getValue( "InvoiceAmount" ).isNull() == false )
	        	           {
	        	               preis = document.doubleValue( "InvoiceAmount" );
 	        	               // The price is printed with two decimals, with "0.00" when the
 	        	               // invoice has no amount.
 	        	               Preis =  StringUtils.printPrecision( preis , 2 );
	        	           }
	        	           else
	        	               Preis = "0.00";
	        	         //Preis auf 2 nachkommastellen
	        	    template.replacePosition("LeistungEmpfaenger" , "KostenstelleLeistungEmpfaenger", LeistungEmpKostenStelle );
	        	    template.replacePosition("LeistungEmpfaenger" , "BereichLeistungEmpfaenger", LeistungEmpBereich);
	        	    // The single-recipient row always shows a fixed "100.00".
	        	    template.replacePosition("LeistungEmpfaenger" , "ProzentTeil", "100.00"); //ProzentTeil
	        	    template.replacePosition("LeistungEmpfaenger" , "Preis", Preis);
	        	        }
	        	}
	        	else
	        	{  size = project.collectionValue( "InvoiceRecipients" ).size();

	                 ValueList  invoiceRecipients = project.collectionValue("InvoiceRecipients");

	               // Each recipient link is resolved separately; a failed lookup is reported and
	               // that recipient is skipped without a row.
	               for ( int k = 0 ; k < invoiceRecipients.size(); k++ )
	               {
	                   DocumentLink recipientLink = invoiceRecipients.get(k).documentLinkValue();
	        	       Document recipient = null;
	        	        try
	        	        {
	        	              recipient = application.getDocument( recipientLink );
	        	        }
	        	        catch( DatastoreException e )
	        	        {
	        	              application.handleException( e );
	        	        }
	        	        catch( AccessException e )
	        	        {
	        	           application.handleException( e );
	        	        }
	        	        if (recipient != null)
	        	        {
	                        if ( recipient.getValue( "Percentage" ).isNull() == false )
	                        {
	                            // A recipient without a percentage gets a share of zero.
	                            prozentTeil= recipient.doubleValue( "Percentage" );
	                            // The percentage is printed with two decimals; an unset one prints
	                            // a blank and adds nothing to the totals.
	                            ProzentTeil =  StringUtils.printPrecision( prozentTeil , 2 );
	                        }
	                        else
	                        {
	                            prozentTeil = 0.0;
	                            ProzentTeil = " ";
	                        }
	                        if ( recipient.getValue( "Customer" ).isNull() == false)
	                        {
	                               // A recipient without a Customer gets no row and adds nothing
	                               // to the totals.
	                               Document customer = application.getDocument( recipient.documentLinkValue("Customer"));
	                               if ( customer.getValue( "CostCenter").isNull() == false && customer.hasValue( "CostCenter" ))
	                                 LeistungEmpKostenStelle = customer.stringValue("CostCenter");
	                              else
		                 	          LeistungEmpKostenStelle = " ";

		                 	      if ( customer.getValue( "Customer1").isNull() == false)
		                 	         LeistungEmpBereich =  customer.stringValue("Customer1");
		                 	      else
		                 	         LeistungEmpBereich =  " ";
	                                //Preis bestimmen
			                           if ( document.getValue( "InvoiceAmount" ).isNull() == false )
			                           {
			                               preis = document.doubleValue( "InvoiceAmount" );
			                               // The recipient's share is a percentage of the net
			                               // amount; for example, 1000.00 at 25 percent gives
			                               // 250.00.
			                               preis = preis * prozentTeil / 100.0;
			                               Preis =  StringUtils.printPrecision( preis , 2 );
			                           }
			                           else
			                           {
			                              Preis = "0.00";
			                           }
			                           //Preis auf 2 nachkommastellen
			                           template.replacePosition("LeistungEmpfaenger" , "KostenstelleLeistungEmpfaenger", LeistungEmpKostenStelle );
			                           template.replacePosition("LeistungEmpfaenger" , "BereichLeistungEmpfaenger", LeistungEmpBereich );
			                           template.replacePosition("LeistungEmpfaenger" , "ProzentTeil", ProzentTeil); //ProzentTeil
			                           template.replacePosition("LeistungEmpfaenger" , "Preis", Preis );
			                           // Totals are accumulated only for recipients whose row was printed.
			                           sumPreis += preis;
			                           sumProzent += prozentTeil;
	                        }
	        	        }
	        	    }
	        	}
                 // The percentage and price totals are printed with two decimals; for recipients
                 // at 60 and 40 percent of 1000.00 they show 100.00 and 1000.00.
                 ProzentSumme = StringUtils.printPrecision( sumProzent , 2 );  //Teile auf zwei Nachkommastellen..
                 PreisSumme = StringUtils.printPrecision( sumPreis , 2 ); //Preis

                 template.replace("EmpfaengerProzentSumme", ProzentSumme );
                 template.replace("EmpfaengerPreisSumme", PreisSumme );
                 //Bemerkung
                 String bemerkung = "";
                 // An unset Note is replaced with an empty string.
                 if ( document.getValue( "Note" ).isNull() == false )
                     bemerkung = document.stringValue( "Note" );
                 template.replace( "Bemerkung" , bemerkung );

                 // One signature block per configured recipient; with no recipients size is 0 and
                 // the footer is empty.
                 String footer = getFooter( size );
                 template.replace( "Footer" , footer );

	         }
		}
 	    catch( AccessException e )
 	    {
 	    }
		catch( DataNotFoundException e )
		{
		}
	}

    /**
     * Builds one RTF signature block and repeats it times times; for times of zero or less the
     * result is an empty string.
     */
    protected static String getFooter( int times )
    {
        String result = "";
        String footer = "";

        // The block is raw RTF: empty paragraphs, tabbed underlined signature lines and date and
        // role captions for the service provider and the recipient, joined into one string.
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

        // Blocks are appended back to back with no separator, so two recipients give the block
        // twice in a row.
        for ( int i = 0 ; i < times ; i++ )
        {
            result += footer;
        }

        return result;
    }
}
