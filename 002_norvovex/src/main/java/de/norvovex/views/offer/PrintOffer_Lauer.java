/*
 * Fills an offer print template from one offer document in a single pass. It first settles the
 * print currency and exchange rate and writes the net, tax and gross amounts. It then gathers
 * project, contact, customer and manager data into the header and address placeholders. Finally it
 * lists the offer lines as rows of the Taetigkeiten section, followed by their sum. The one static
 * method reads everything through the offer's Application and the Projectile customization named
 * Projectile, and writes only into the given TemplateReplacer. Offer lines are grouped into
 * occupation rows, resource rows and plain rows, using one of two pricing schemes chosen by
 * comparing the offer date with a check date.
 */
package de.norvovex.views.offer;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Customer;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Fills the offer print template.
 * 
 * A lot of code duplication...
 */
public class PrintOffer_Lauer {


    /**
     * Writes the placeholders for one offer into template and returns nothing. document is the
     * offer, recalculateCache is handed to every job price and resource lookup, and useOpenOffice
     * picks the line-break token used inside multi-line fields. Order matters mostly inside the
     * Taetigkeiten section, where rows appear in the order of the replacePosition calls. When a
     * linked document cannot be read, the error is logged, handled or ignored, and the matching
     * placeholders keep their empty or default values.
     */
    public static void writeData ( 
            TemplateReplacer template,
            Document document,
            ComputationCache recalculateCache,
            boolean useOpenOffice ) {
        // Projectile, reached through the application, supplies currencies, the exchange service,
        // settings and the customization read below.
        Application                application = document.getApplication();
        Projectile                 projectile = 
            application.getComponentOfType( 
                Projectile.class );
        // config may be null, and each configuration check below tests for that before reading a
        // key.
        Document                   config = projectile.getCustomization(
                "Projectile" );
        
        // The offer's lines collection drives the row section at the end; it is read once here and
        // walked by whichever pricing branch is chosen.
        OfferHeader  invUtil = new OfferHeader(
                document );
        CollectionDocument allLines = invUtil.getLines();
        
        // The default break is the RTF paragraph control word, and OpenOffice output uses a plain
        // newline instead. The firm lines and the Kunde, Name and Abteilung fields append this
        // token.
        String newLine = "\\par ";
        
        if ( useOpenOffice == true ) {
            newLine = "\n";
        }
        
        // projectCurrencyRate stays 1 unless a project currency differing from the default is
        // found and an exchange rate exists, so in the default case the header amounts print
        // unconverted.
        Document                   offerProject = null;
        Currency                   projectCurrency = null;
        boolean                    setProjectCurrency = false;
        boolean                    useNewJobResources = false;
        double                     projectCurrencyRate = 1;
        
        // The project link is followed only when it is present and non-null. Lookup errors go to
        // the application and leave projectCurrency null, which keeps the default currency.
        if ( ( document.hasValue( "Project" ) == true ) && 
             ( document.getValue( "Project" ).isNull() == false ) ) {
            try {
                offerProject = application.getDocument( 
                        document.documentLinkValue( "Project" ) );
                if ( ( offerProject != null ) && ( offerProject.hasValue( 
                        "Currency" ) == true ) && ( offerProject.getValue( "Currency" ).isNull() == false ) ) {
                    // The project's Currency link is turned into a Currency object only when that
                    // value is set.
                    projectCurrency = projectile.getCurrencyByLink( 
                            offerProject.documentLinkValue( "Currency" ) );
                }
                
            }
            catch ( AccessException ex ) {
                application.handleException( ex );
            }
            catch ( DatastoreException ex ) {
                application.handleException( ex );
            }
        }
        
        // A project currency equal to the default currency is treated like having none, so no
        // conversion is attempted.
        if ( ( projectCurrency != null ) && 
             ( projectCurrency.equals( projectile.getDefaultCurrency() ) == false ) ) {
            setProjectCurrency = true;
        }
        
        // Amount is read as the net sum and OfferTotal as the gross sum, both as stored on the
        // offer before any conversion.
        double          sum = document.doubleValue( "Amount" );
        double          total = document.doubleValue( "OfferTotal" );
        int             printPrecision = 2;
        String          printConstant = "";
        String          symbol1 = "";
        
        // Precision and print constant come from the currency that is printed: the default one, or
        // the project one when it differs. printConstant is the code used both for conversion and
        // for the euro check.
        if ( setProjectCurrency == false ) {
            printPrecision = projectile.getDefaultCurrency().getPrecision();
            printConstant = projectile.getDefaultCurrency().getPrintConstant();
            symbol1 = printConstant;
        }
        else {
            printPrecision = projectCurrency.getPrecision();
            printConstant = projectCurrency.getPrintConstant();
            symbol1 = printConstant;
        }

        String          printConstant2 = "";
        MoneyExchange   moneyExchange = projectile.getMoneyExchange();
        
        // printConstant2 names the source currency of the conversion; with a project currency, the
        // stored amounts are treated as default-currency values.
        if ( setProjectCurrency == false ) {
            printConstant2 = projectile.getSecondaryCurrency().getPrintConstant();
        }
        else {
            printConstant2 = projectile.getDefaultCurrency().getPrintConstant();

            try {
                // The rate is what one default-currency unit is worth in the project currency at
                // the current moment. For example, a rate of 1.1 turns a net sum of 1000 into 1100
                // before formatting. If no rate exists, the failure is only logged and amounts
                // print at rate 1.
                projectCurrencyRate = moneyExchange.convert( 1, printConstant2, 
                        printConstant, new DateTime() );
            }
            catch ( NoExchangeRateException ex ) {
                application.log( ex );
            }            
        }
    
        symbol1 = printConstant;
        // The euro symbol constant replaces the plain code only when PrintEuroSymbol is present
        // and true and the printed currency code is exactly EUR.
        if( ( config != null ) && ( config.hasValue(
                "PrintEuroSymbol" ) == true ) && ( config.booleanValue(
                "PrintEuroSymbol" ) == true ) && ( printConstant.equals(
                "EUR" ) ) ) {
            symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
        }
        
        DateTime offerDate = null;
        // The check date defaults to the current moment. A non-null InvoiceOfferCheckDate in the
        // configuration replaces it.
        DateTime checkDate = new DateTime();
        
        if ( ( config != null ) &&
        	 ( config.hasValue(
                       "InvoiceOfferCheckDate" ) == true ) && ( config.getValue(
                       "InvoiceOfferCheckDate" ).isNull() == false ) ) {
           checkDate = config.dateTimeValue(
                       "InvoiceOfferCheckDate" );
        }
        
        // When OfferDate is null, offerDate stays null. The older scheme is then used, and null is
        // what the job pricing calls receive as the date.
        if ( document.getValue( "OfferDate" ).isNull() == false ) {
            offerDate = document.dateValue( "OfferDate" );
        }
        
        // offers dated on or after the check date use the new job resource pricing
        if ( ( offerDate != null ) && ( offerDate.compare( checkDate ) >= 0 ) ) {
        	// A compare result of zero, an offer dated exactly at the check date, already selects
        	// the newer scheme.
        	useNewJobResources = true;
        }
                
        template.replace( "Waehrung", symbol1 );
                // The net sum is multiplied by the rate and formatted with the printed currency's
                // precision.
                template.replace( "Nettobetrag", StringUtils.printPrecision( sum * projectCurrencyRate, 
                printPrecision ) );
        
        // The VAT document is fetched only for its TaxAmount, which is printed as MwSt. If the
        // fetch fails, the exception is handed to the application and MwSt gets the value 0.0.
        DocumentLink             taxLink = document.documentLinkValue( 
                "ValueAddedTax" );
        Document                 taxDocument = null;
        
        try {
            taxDocument = application.getDocument( taxLink );
        }
        catch ( AccessException ex ) {
            application.handleException( ex );
        }
        catch ( DataNotFoundException ex ) {
            application.handleException( ex );
        }
        
        double                   tax = 0.0;
        
        if ( taxDocument != null ) {
            tax = taxDocument.doubleValue( "TaxAmount" );
        }
        
        template.replace( "MwSt", new Value( tax ).stringValue() );
        // tax is reused for the VAT surcharge: total minus net, each rounded to the print
        // precision first. For example, total 1190.006 and net 1000.004 at precision 2 give
        // 1190.01 minus 1000.00, which is 190.01.
        tax =  Value.round( total, printPrecision ) - Value.round( sum, printPrecision );

        // The surcharge and the gross total are converted with the same rate as the net sum.
        template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( tax * projectCurrencyRate, printPrecision ) );
        template.replace( "Gesamtbetrag", StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ) );  
        
        // The header strings start empty so their placeholders still get a value when no project
        // is linked or its fields are missing. bestellDatum starts at the current moment.
        String                              projektNummer = "";
        String                              projektNummer2 = ""; 
        String                              projektBezeichnung = "";
        String                              projektBeginn = "";
        String                              projektEnde = "";
        String                              projektDauerWochen = "";
        String                              angebotsNummer = "";
        String                              angebotsDescription = "";
        String                              kundenNummer = "";
        String                              managerName = "";
        String                              managerName2 = "";
        String                              einkaufNummer = "";
        String                              bestellNummer = "";
        DateTime                            bestellDatum = new DateTime();
        
        
        // The offer number is read without a null check and is always written to AngebotsNummer.
        angebotsNummer = document.stringValue( "Offer" );
        
        // firmLine, firmDescription, customer1, streetLine, cityLine and postalLine start as null
        // rather than empty. A null streetLine is what later lets the customer's address stand in
        // for the contact's.
        String                              firmLine = null;
        String                              firmDescription = null;
        String                              customer1 = null;
        String                              nameLine = "";
        String                              title = "";
        String                              academicGrade = "";
        String                              surName = "";
        String                              streetLine = null;
        String                              cityLine = null;
        String                              postalLine = null;
        String                              postBox = "";
        String                              zusatzHerr = "";
        String                              abteilung = "";
        String                              kundenZusatzNummer = "";
        String                              unsereLieferantenNummer = "";
        // This payment text stays unless the customer document carries a non-null PaymentTerms.
        String                              zahlungsModalitaeten = "innerhalb 30 Tagen netto";
        String                              land = "";
        String                              landGross = "";

        if ( ( document.hasValue( "Description" ) == true ) && 
                ( document.getValue( "Description" ).isNull() == false ) ) {
            angebotsDescription = document.stringValue( "Description" );            
        }
        
        Project projectUtil = null;
        Customer customerUtil = null;
        
        // The project link is read again here for address and header data. Everything up to the
        // manager names sits in one try block whose AccessException and DataNotFoundException
        // handlers are empty, so a failure part way through leaves the later fields at their
        // defaults.
        Value temp = document.hasValue( "Project" ) ? document.getValue(
                "Project" ) : null;
        if ( ( temp != null ) &&
                ( temp.isNull() == false ) ) {
            try {
                Document             project = application.getDocument( 
                        temp.documentLinkValue() );
                if ( project != null ) {
                    
                    // Contact is read without a hasValue check; only a non-null contact link
                    // starts the name and address build-up.
                    if ( project.getValue( "Contact" ).isNull() == false ) {
                        DocumentLink contactLink = project.documentLinkValue( 
                                "Contact" );
                        // The link's access control flag is cleared before the fetch, as for the
                        // customer, resource and manager links below. Fetch errors are only logged
                        // and leave contact null.
                        contactLink.setAccessControl( false );
                        Document contact = null;
                        
                        try
                        {
                            contact = application.getDocument( contactLink );
                        }
                        catch ( AccessException ex )
                        {
                            application.log(ex);
                        }
                        catch( DatastoreException ex )
                        {
                            application.log(ex);
                        }                     
                        
                        if ( contact != null )
                        {
                            // When a gender other than None is set, its caption starts both
                            // nameLine and title. The academic title caption is added to both
                            // nameLine and academicGrade only when PrintAcademicTitle is present
                            // and true.
                            if( contact.getValue("Gender").isNull() == false && ! J.equal( contact.stringValue("Gender"),"None" ) )
                            {
                                    nameLine = application.getCaption( "Value.Gender", contact.stringValue("Gender") );
                                    title = application.getCaption( "Value.Gender", contact.stringValue("Gender") );
                                    
                                    if( config != null && ( config.hasValue(
                                            "PrintAcademicTitle" ) == true ) && ( config.booleanValue(
                                            "PrintAcademicTitle" ) == true ) )
                                    {
                                        if ( contact.getValue("Title").isNull() == false )
                                        {
                                            nameLine += " " + application.getCaption( "Value.Title", contact.stringValue("Title") );
                                            academicGrade = " " + application.getCaption( "Value.Title", contact.stringValue("Title") );
                                        }
                                    }
                            }
                            else
                            {
                                // Without a usable gender, the title caption alone, if set, starts
                                // nameLine.
                                if( contact.getValue("Title").isNull() == false )
                                {
                                    if( nameLine.length() > 1 )
                                        nameLine += " ";
                                    else
                                        nameLine = "";
                                        
                                    nameLine += application.getCaption( "Value.Title", contact.stringValue("Title") );
                                }
                            }
                            // zusatzHerr becomes r when the gender is Male. When no gender or None
                            // is set, it becomes r only if the title starts with Mister. In every
                            // other case it stays empty.
                            if ( ( contact.hasValue("Gender") == true ) &&
                                 ( contact.getValue("Gender").isNull() == false ) &&
                                 ( J.equal( contact.stringValue("Gender"),"None" ) == false ) )
                            {
                                if( contact.stringValue("Gender").equals("Male") )
                                    zusatzHerr = "r";                                    
                            }
                            else
                            {
                                if( ( contact.hasValue("Title") == true ) &&
                                    ( contact.getValue("Title").isNull() == false ) &&
                                    ( contact.stringValue("Title").startsWith("Mister") ) )
                                {
                                    zusatzHerr = "r";
                                }
                            }

                            // The department is kept apart from nameLine and fills Abteilung,
                            // which gets its own line in the address block.
                            if( contact.hasValue("Department") == true && contact.getValue("Department").isNull() == false )
                            {
                                abteilung = contact.stringValue("Department");
                            }
                            
                            
                            Value conTemp = contact.hasValue("ContactFirstName") ? contact.getValue(
                                    "ContactFirstName" ) : null;

                            // The first name is appended only when non-blank, and it is also sent
                            // straight to Vorname; when missing, Vorname is not replaced here.
                            if ( ( conTemp != null ) && ( conTemp.isNull() == false ) && ( conTemp.stringValue().trim().equals("") == false ) )
                            {
                                nameLine += " " + conTemp.stringValue();
                                String vorname = conTemp.stringValue();
                                template.replace( "Vorname", vorname );
                            }
                            
                            // The surname is appended without a check and also kept on its own for
                            // Nachname. For example, with PrintAcademicTitle set, gender caption
                            // G, title caption T and names A and B give nameLine G T A B,
                            // separated by single spaces.
                            nameLine += " " + contact.stringValue("ContactName");
                            surName = contact.stringValue("ContactName");
                            
                            // the contact's own address is used unless only the customer address is configured
                            if( ( config != null ) && ( config.hasValue(
                                    "OnlyCustomerAddress" ) == true ) && ( config.booleanValue(
                                    "OnlyCustomerAddress" ) == false ) )
                            {
                                // This runs only when OnlyCustomerAddress is present and false, so
                                // a missing config or key also keeps the contact address out.
                                // Street, postal code and city form a chain: a postal code is read
                                // only after a non-blank street, and a city only after a postal
                                // code.
                                conTemp = contact.hasValue("Address") ? contact.getValue( "Address" ) : null;
                        
                                if (conTemp != null && conTemp.isNull()==false && conTemp.stringValue().trim().equals("")==false)
                                {
                                    streetLine = conTemp.stringValue();

                                    conTemp = contact.hasValue("PostalCode") ? contact.getValue( "PostalCode" ) : null;
                                    if ( ( conTemp != null ) && ( conTemp.isNull() == false ) )
                                    {
                                        postalLine = conTemp.stringValue();
                                        
                                        conTemp = contact.hasValue("City") ? contact.getValue( "City" ) : null;
                                        if ( ( conTemp!= null ) && ( conTemp.isNull() == false ) )
                                        {
                                            cityLine = conTemp.stringValue();                                      
                                        }
                                        else
                                        {
                                            cityLine = null;
                                        }
                                    }                                                                            
                                }
                                // A country other than Germany is stored in upper case in
                                // landGross, which later also upper-cases the city. Germany leaves
                                // landGross empty.
                                if( contact.getValue("Country").isNull() == false )
                                {
                                    String country = contact.stringValue("Country");
                                    
                                    if( country.equals( "Germany" ) == false )
                                    {
                                        landGross = country.toUpperCase();
                                    }
                                }
                            }
                                        

                            // A post box sets the street line to empty. Since the customer
                            // fallback below runs only for a null street, a post box also keeps
                            // the customer address out, and Strasse prints empty.
                            if ( ( contact.hasValue("PostBox") == true ) &&
                                 ( contact.getValue("PostBox").isNull() == false ) )
                            {
                                postBox = contact.stringValue("PostBox");                            
                                streetLine = "";
                            }
                        }
                    }
                    
                    
                    // The customer is loaded a first time for firm name, address fallback,
                    // country, supplier and customer numbers and payment terms. Fetch errors are
                    // only logged.
                    if ( project.getValue("Customer").isNull() == false )
                    {
                        DocumentLink customerLink = project.documentLinkValue(
                                "Customer" );
                        customerLink.setAccessControl( false );
                        Document customer = null;
                        
                        try
                        {
                            customer = application.getDocument( customerLink );
                        }
                        catch ( AccessException ex )
                        {
                            application.log(ex);
                        }
                        catch( DatastoreException ex )
                        {
                            application.log(ex);
                        }                              
                        
                        if ( customer != null )
                        {
                            // The firm fields are built only when Customer1 exists and is
                            // non-null. Non-blank Customer1 text seeds firmLine, firmDescription
                            // and customer1 alike.
                            Value cusTemp = customer.hasValue("Customer1") ? customer.getValue("Customer1") : null;
                            
                            if ( ( cusTemp != null )
                                    && ( cusTemp.isNull() == false ) )
                            {
                                if ( cusTemp.stringValue().trim().equals("") == false )
                                {
                                    firmLine = cusTemp.stringValue();
                                    firmDescription = cusTemp.stringValue();
                                    customer1 = cusTemp.stringValue();
                                }
                                
                                // Customer2 and Customer3 extend firmLine with the line-break
                                // token for the multi-line Kunde field, but extend the one-line
                                // description with a space. For example, Customer1 A and Customer2
                                // B give firmLine A, break, B and firmDescription A B.
                                cusTemp = customer.hasValue("Customer2") ? customer.getValue("Customer2") : null;
                                
                                if ( cusTemp != null
                                        && cusTemp.isNull() == false
                                        && cusTemp.stringValue().trim().equals("") == false )
                                {
                                    firmLine += newLine + cusTemp.stringValue();
                                    firmDescription += " " + cusTemp.stringValue();
                                }                                    
                                
                                // the Customer3 line is left out when IgnoreCustomer2Offer is set
                                if ( config == null || ( config.hasValue(
                                        "IgnoreCustomer2Offer" ) == false ) || ( config.booleanValue(
                                        "IgnoreCustomer2Offer" ) == false ) ) {
                                    // Customer3 is considered when config is null, the key is
                                    // missing, or its value is false.
                                    cusTemp = customer.hasValue("Customer3") ? customer.getValue("Customer3") : null;
                                    
                                    if ( cusTemp != null
                                            && cusTemp.isNull() == false
                                            && cusTemp.stringValue().trim().equals("") == false )
                                    {
                                        firmLine += newLine + cusTemp.stringValue();
                                        firmDescription += " " +cusTemp.stringValue();
                                    }   
                                }
                                
                                // A non-null ShortDescription replaces the assembled description
                                // entirely, while firmLine keeps the joined name lines.
                                if(customer.hasValue("ShortDescription")&&
                                        customer.getValue("ShortDescription").isNull() == false)
                                {
                                    firmDescription =  customer.stringValue("ShortDescription");
                                }
                            }
                            
                            // The customer's address is used only when no contact street was set.
                            // That happens when OnlyCustomerAddress is not present-and-false, the
                            // contact Address is blank or missing, and there is no post box. The
                            // same street, postal code, city chain applies here.
                            if(streetLine == null)
                            {
                                cusTemp = customer.hasValue("Address") ? customer.getValue( "Address" ) : null;
                            
                                if (cusTemp != null && cusTemp.isNull()==false)
                                {
                                    streetLine = cusTemp.stringValue();

                                    cusTemp = customer.hasValue("PostalCode") ? customer.getValue( "PostalCode" ) : null;
                                    
                                    if ( ( cusTemp != null ) && ( cusTemp.isNull() == false ) )
                                    {
                                        postalLine = cusTemp.stringValue();
                                        
                                        cusTemp = customer.hasValue("City") ? customer.getValue( "City" ) : null;
                                        if ( ( cusTemp!= null ) && ( cusTemp.isNull() == false ) )
                                        {
                                            cityLine = cusTemp.stringValue();
                                        }
                                        else
                                        {
                                            cityLine = null;
                                        }
                                    }                                           
                                    
                                }
                            }
                            
                            
                            // The customer's country is applied after the contact's, so a
                            // non-German customer country replaces the contact's value, while a
                            // German one leaves any earlier value in place.
                            if( customer.getValue("Country").isNull() == false )
                            {
                                String country = customer.stringValue("Country");
                                
                                if( country.equals( "Germany" ) == false )
                                {
                                    landGross = country.toUpperCase();
                                }
                            }
                            // Supplier number, customer number and payment terms each override
                            // their default only when present and non-null.
                            if(customer.hasValue("OwnSupplierNumber")
                                    &&  customer.getValue("OwnSupplierNumber").isNull() == false){
                                unsereLieferantenNummer = customer.stringValue("OwnSupplierNumber");
                            }
                            if(customer.hasValue("CustomerNumber")
                                    && customer.getValue("CustomerNumber").isNull() == false){
                                kundenZusatzNummer = customer.stringValue("CustomerNumber");
                            }
                            
                            if(customer.hasValue("PaymentTerms")
                                    && customer.getValue("PaymentTerms").isNull() == false){
                                zahlungsModalitaeten = customer.stringValue("PaymentTerms");
                            }                       
                        }
                     }


                    
                    
                    // The customer is fetched again through the plain link, with its access
                    // control flag left as it is, to build the Customer helper that the pricing
                    // loops use for customer-wise resource prices. An exception here skips the
                    // rest of the project block.
                    temp = project.hasValue( "Customer" ) ? project.getValue(
                            "Customer" ) : null;
                    if ( ( temp != null ) && ( temp.isNull() == false ) ) {
                        Document customer = application.getDocument(
                                temp.documentLinkValue() );
                        customerUtil = new Customer( customer );
                        
                        temp = customer.hasValue( "ContactNumber" ) ? customer.getValue(
                                "ContactNumber" ) : null;
                        if ( ( temp != null ) && ( temp.isNull() == false ) ) {
                            kundenNummer = temp.stringValue();
                        }
                        
                        if(customer.hasValue("PurchaseNumber") && customer.getValue("PurchaseNumber").isNull() == false){
                            einkaufNummer = customer.stringValue("PurchaseNumber");
                        }
                    }
                    // Project number, description and planned dates are read without null checks,
                    // after the contact and customer data.
                    projektNummer = project.stringValue( "Project" );
                    projektBezeichnung = project.stringValue( "Description" );
                    projektBeginn = project.dateValue( "ProjectBeginDatePlanning" ).getDateString();
                    projektEnde = project.dateValue( "ProjectEndDatePlanning" ).getDateString();
                    
                    // Order number, order date and the second project number each override their
                    // defaults only when present and non-null.
                    if(project.hasValue("OrderNumber")
                            &&  project.hasValue("OrderNumber")&& project.getValue("OrderNumber").isNull() == false){
                        bestellNummer = project.stringValue("OrderNumber");
                    }
                        
                    if(project.hasValue("OrderDate")&& project.getValue("OrderDate").isNull() == false){
                        bestellDatum = project.dateValue("OrderDate");
                    }                       
                    if(project.hasValue("Number") && project.getValue("Number").isNull() == false)
                    {
                        projektNummer2 = project.stringValue("Number");
                    }
                    
                    // The duration is counted in whole weeks by integer division and raised to at
                    // least 1. For example, 10 days is 864000000 ms, giving 1 week, and 3 days
                    // gives 0, which is raised to 1. An end before the begin also ends at 1.
                    DateTime beginPro = project.dateValue(
                            "ProjectBeginDatePlanning" );
                    DateTime endPro = project.dateValue(
                            "ProjectEndDatePlanning" );
                    long msecs = endPro.getTime().getTime() -
                            beginPro.getTime().getTime();
                    // milliseconds per week
                    int dauerWeeks = ( int ) ( msecs / 604800000L );
                    
                    if ( dauerWeeks < 1 ) {
                        dauerWeeks = 1;
                    }
                    projektDauerWochen = new Value( dauerWeeks ).stringValue();
                    
                    // projectUtil supplies the manager list here and the project-wise resource
                    // prices later; only the first two managers are printed.
                    projectUtil = new Project( project );
                    ValueList managers = projectUtil.getProjectManagers();
                    if ( managers.size() > 0 ) {
                        // Each manager name is FirstName and Name joined by a space, so with no
                        // first name it starts with a space. An AccessException is ignored and
                        // leaves the name empty.
                        DocumentLink managerLink = managers.get( 0 ).documentLinkValue();
                        Document manager = null;
                        managerLink.setAccessControl(false);
                        try {
                            manager = application.getDocument(managerLink);
                        }
                        catch ( AccessException ex ) {
                        }
                        catch ( DatastoreException ex ) {
                            application.handleException( ex );
                        }
                        if ( manager != null ) {
                            if ( manager.hasValue( "FirstName" )
                                    && manager.getValue( "FirstName" ).isNull() == false ) {
                                managerName += manager.stringValue( "FirstName" );
                            }
                            if ( manager.hasValue( "Name" )
                                    && manager.getValue( "Name" ).isNull() == false ) {
                                managerName += " " + manager.stringValue( "Name" );
                            }
                        }
                    }                    
                    if ( managers.size() > 1 ) {
                        // The second manager is resolved the same way into managerName2; with a
                        // single manager, ManagerName2 prints empty.
                        DocumentLink managerLink = managers.get( 1 ).documentLinkValue();
                        Document manager = null;
                        managerLink.setAccessControl( false );
                        try {
                            manager = application.getDocument( managerLink );
                        }
                        catch ( AccessException ex ) {
                        }
                        catch ( DatastoreException ex ) {
                            application.handleException( ex );
                        }
                        if ( manager != null ) {
                            if ( manager.hasValue( "FirstName" ) &&
                                    manager.getValue( "FirstName" ).isNull() == false ) {
                                managerName2 += manager.stringValue( "FirstName" );
                            }
                            if ( manager.hasValue( "Name" ) &&
                                    manager.getValue( "Name" ).isNull() == false ) {
                                managerName2 += " " + manager.stringValue( "Name" );
                            }
                        }
                    }
                }
            }
            catch ( AccessException ex ) {
            }
            catch ( DataNotFoundException ex ) {
            }
        }
        
                
        // The collected header values are written after the project block, so each carries either
        // project data or its default.
        template.replace( "ProjektNummer", projektNummer );
        template.replace( "ProjektNummer2", projektNummer2 );
        template.replace( "ProjektBezeichnung", projektBezeichnung );
        template.replace( "ProjektBeginn", projektBeginn );
        template.replace( "ProjektEnde", projektEnde );
        template.replace( "DauerWochen",  projektDauerWochen );
        template.replace( "AngebotsNummer", angebotsNummer );
        template.replace( "AngebotsDescription", angebotsDescription );
        template.replace( "KundenNummer",  kundenNummer );
        template.replace( "EinkaufNummer",  einkaufNummer );
        template.replace( "BestellNummer",  bestellNummer );
        template.replace( "BestellDatum",  bestellDatum.getDateString() );
        template.replace( "ManagerName",  managerName);
        template.replace( "ManagerName2",  managerName2);


        // Kunde gets the firm lines plus a break token only when a name or a non-empty street
        // follows. Without a non-empty firm line it is blanked.
        if ( firmLine != null ) {

            if ( firmLine.equals("") == false ) {
                if( nameLine.equals("")
                        && ( streetLine == null || streetLine.equals("") ) ){                  
                    template.replace( "Kunde",  firmLine );
                }
                else
                {
                    template.replace( "Kunde",  firmLine + " " + newLine );
                }
            }
            else
            {
                template.replace( "Kunde",  "" );
            }           
        }
        else
            template.replace( "Kunde",  "" );
        
        // KundenBezeichnung, Kunde1 and Kunde2 receive the raw values, which are still null when
        // no usable Customer1 was found.
        template.replace("KundenBezeichnung", firmDescription);
        template.replace("Kunde1", customer1);
        template.replace("Kunde2", firmLine);
        
                
        
        // Name is followed by a break only when a department, post box or non-empty street comes
        // after it.
        if ( nameLine.equals("") == false ) {
            
            if(abteilung.equals("") 
                    && postBox.equals("")
                    && ( streetLine == null || streetLine.equals("") )){
                template.replace("Name", nameLine);
            } else {
                template.replace("Name", nameLine + " " + newLine);
            }           
        } else {
            template.replace( "Name",  "" );
        }
        // Abteilung is followed by a break only when a post box or non-empty street comes after
        // it.
        if(abteilung.equals("") == false ){
          if(postBox.equals("")
                    && ( streetLine == null || streetLine.equals("") )){
                template.replace("Abteilung", abteilung);
            } else {
                template.replace("Abteilung", abteilung + " " + newLine);
            }
        } else {
            template.replace("Abteilung", "");
        }

        // Titel, AkademischGrad and Nachname carry pieces of nameLine on their own. Land is never
        // set above and prints empty.
        template.replace("Titel", title);
        template.replace("AkademischGrad", academicGrade);
        template.replace("Nachname", surName);
        template.replace("Strasse", streetLine);
        template.replace("Hauspostcode", postBox);
        template.replace("PLZ", postalLine);
        template.replace("Land", land);
        
        template.replace("LandGross", landGross);

        // For a non-German country the city is printed in upper case, matching LandGross.
        if ( ( landGross.equals("") == false ) && ( cityLine != null ) ) {
            cityLine = cityLine.toUpperCase();            
        }
        template.replace("Ort", cityLine);
        template.replace("ZusatzHerr", zusatzHerr);
        template.replace("KundenZusatzNummer", kundenZusatzNummer);
        template.replace("UnsereLieferantenNummer",unsereLieferantenNummer);
        
        template.replace("ZahlungsModalitaeten", zahlungsModalitaeten);
        
        // Both maps hold an hourly price at index 0 and summed hours at index 1, keyed by
        // occupation or by resource caption. As TreeMaps they give their rows in ascending key
        // order when printed.
        TreeMap<String,double[]> offerOccupations = new TreeMap<String,double[]>();
        TreeMap<String,double[]> resources = new TreeMap<String,double[]>();

        
        // misc keeps whole lines whose source cannot be loaded or is not a handled type, and
        // prints them with their AmountExternal. A Job whose Occupation is null is added to no
        // collection.
        Vector<Document> misc = new Vector<Document>();

        // In the newer scheme each line is classified by the type of its Source document. Jobs add
        // to their occupation, priced by ExternalJobPricing with the last argument true.
        // ResourceItem lines add their own hours to a resource row, and anything else goes to
        // misc.
        if ( useNewJobResources == true ) {

            for ( int i = 0; i < allLines.getDocumentCount(); i++ ) {
                Document                line = allLines.getDocument( i );
    
                double                  hours = 0;
                
                // Hours are read for every line, with null counting as zero, though only Job and
                // ResourceItem lines use them.
                if ( line.getValue("Hours").isNull() == false ) {
                    hours = line.doubleValue( "Hours" );
                }
                
                Document                sourceDoc = null;
                                
                try {
                    // A missing source document is ignored silently, while an access error is
                    // logged; either way sourceDoc stays null and the line lands in misc.
                    sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
                }
                catch ( DataNotFoundException ex ) {
                }
                catch ( AccessException ex ) {
                    application.log( ex );
                }
                                
                if ( ( sourceDoc != null ) && ( sourceDoc.getType().equals( "Job" ) == true ) ) {
                    
                    if ( sourceDoc.getValue( "Occupation" ).isNull() == false ) {
                        
                        String              occupation = null;
                        
                        try {
                            // The occupation key is the first key of the linked occupation; if
                            // that lookup fails the key stays null.
                            occupation = Links.getFirstKey( application, sourceDoc.documentLinkValue( "Occupation" ) );
                        }
                        catch ( DataNotFoundException ex ) {
                            application.log( ex );
                        }
                                                
                        double              hourlyPriceExternal = 0;
                        
                        try {
                            // The job's hourly price depends on the offer date and the settings,
                            // and goes through recalculateCache. A DatastoreException is handed to
                            // the application and leaves the price 0.
                            hourlyPriceExternal = ExternalJobPricing.getExternalPrice( sourceDoc, 
                                           projectile.getSettings(), offerDate, recalculateCache, true );
                        }
                        catch ( DatastoreException ex ) {
                            application.handleException( ex );
                        }
                        
                        double[]            array = new double[ 2 ];
    
                        array[ 0 ] = hourlyPriceExternal;
                        array[ 1 ] = hours;
                        
                        // The first line of an occupation fixes its hourly price, and later lines
                        // with the same occupation only add hours. For example, 10 h at 80 then 5
                        // h at 90 give the entry 80 with 15 h, printed as 1200.
                        if ( offerOccupations.containsKey( occupation ) == false ) {
                            offerOccupations.put( occupation, array );
                        }
                        else {
                            double[]                tempArray = offerOccupations.get(
                                occupation );
                            tempArray[ 1 ] += hours;
                            offerOccupations.put( occupation, tempArray );
                        }
                    }
                }
                else if ( ( sourceDoc != null ) && ( sourceDoc.getType().equals( "ResourceItem" ) == true ) ) {
                    
                    // Price precedence is a project-wise item for the Resource value, else a
                    // customer-wise one, else the item's own PriceExternal. A chosen project or
                    // customer item without PriceExternal yields 0 rather than falling through to
                    // the next source.
                    double externalPrice = 0;
                    Document customerWiseResourceItem = null;
                    Document projectWiseResourceItem = null;

                    if ( projectUtil != null ) {
                        projectWiseResourceItem = projectUtil.getProjectWiseResourceItem(
                                sourceDoc.stringValue( "Resource" ), recalculateCache );
                    }
                    if ( customerUtil != null ) {
                        customerWiseResourceItem = customerUtil.getCustomerWiseResourceItem(sourceDoc.stringValue( "Resource" ), recalculateCache);
                        
                    }
                    if ( projectWiseResourceItem != null ) {
                        if ( ( projectWiseResourceItem.hasValue(
                                "PriceExternal" ) == true ) && ( projectWiseResourceItem.getValue(
                                "PriceExternal" ).isNull() == false ) ) {

                            externalPrice = projectWiseResourceItem.
                                doubleValue( "PriceExternal" );
                        }
                    }
                    else if ( customerWiseResourceItem != null ) {
                        if ( ( customerWiseResourceItem.hasValue(
                                "PriceExternal" ) == true ) && ( customerWiseResourceItem.getValue(
                                "PriceExternal" ).isNull() == false ) ) {

                            externalPrice = customerWiseResourceItem.
                                doubleValue( "PriceExternal" );
                        }
                    }
                    else {
                        if ( ( sourceDoc.hasValue(
                                "PriceExternal" ) == true ) &&
                                ( sourceDoc.getValue( "PriceExternal" ).isNull()  == 
                                false ) ) {
    
                            externalPrice = sourceDoc.doubleValue(
                                    "PriceExternal" );
                        }
                    }
    
                    double resourcePrice = externalPrice;
                    
                    // Resource rows are grouped by the resource item's caption; a repeated key
                    // takes the latest price and adds the hours.
                    String key = application.getCaption( new DocumentLink(
                        sourceDoc ), false );
    
                    if ( resources.containsKey( key ) == false ) {
                        double[] array = new double[2];
    
                        array[ 0 ] = resourcePrice;
                        array[ 1 ] = hours;
                        
                        resources.put( key, array );
                    }
                    else {
    
                        double[] array = resources.get( key );
                                             
                        array[ 0 ] = resourcePrice;
                        array[ 1 ] += hours;
                        
                        resources.put( key, array );
                    }
                }
                else {
                    // Lines with an unloadable source or a source of another type are printed
                    // later as plain rows.
                    misc.addElement( line );
                }
            }
        }
        else {
        
        
            // In the older scheme only Job sources are expanded, and ResourceItem sources go to
            // misc like any other line. Each job's hourly price is split between its linked
            // resource items and its occupation.
            for ( int i = 0; i < allLines.getDocumentCount(); i++ ) {
                Document                line = allLines.getDocument( i );
                
                Document                sourceDoc = null;
                                
                try {
                    sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
                }
                catch ( DataNotFoundException ex ) {
                }
                catch ( AccessException ex ) {
                    application.log( ex );
                }
                                
                if ( ( sourceDoc != null ) && ( sourceDoc.getType().equals( "Job" ) == true ) ) {
                    
                    if ( sourceDoc.getValue( "Occupation" ).isNull() == false ) {
                        
                        String              occupation = null;
                        
                        try {
                            occupation = Links.getFirstKey( application, sourceDoc.documentLinkValue( "Occupation" ) );
                        }
                        catch ( DataNotFoundException ex ) {
                            application.log( ex );
                        }
                        
                        
                        double              hourlyPriceExternal = 0;
                        
                        try {
                            // Here ExternalJobPricing is called with false, and a failure is only
                            // logged, leaving the price 0.
                            hourlyPriceExternal = ExternalJobPricing.getExternalPrice( sourceDoc, 
                                           projectile.getSettings(), offerDate, recalculateCache, false );
                        }
                        catch ( DatastoreException ex ) {
                            application.log( ex );
                        }
                        
                        // Hours are read only for jobs with an occupation, with null counting as
                        // zero; they are credited in full to each linked resource and to the
                        // occupation.
                        double         hours = 0;
                        
                        if ( line.getValue("Hours").isNull() == false ) {
                            hours = line.doubleValue( "Hours" );                    
                        }
                        
                        // Each linked resource item is priced with the same project, customer and
                        // item precedence as the newer scheme. An item that cannot be loaded adds
                        // no row and takes nothing off the job price.
                        ValueList       jobResources = sourceDoc.collectionValue( 
                            "ResourceItems" );
                                                
                        for ( int resourceIndex = 0; resourceIndex < jobResources.size(); 
                              resourceIndex++ ) {
                            
                            DocumentLink    resourceLink = jobResources.get( resourceIndex ).
                                documentLinkValue();
                            
                            if ( resourceLink != null ) {
                                Document        resourceDoc = null;
                                
                                resourceLink.setAccessControl( false );
                                
                                try {
                                    resourceDoc = application.getDocument( resourceLink );
                                }
                                catch ( DataNotFoundException ex ) {
                                }
                                catch ( AccessException ex ) {
                                    application.handleException( ex );
                                }
                                
                                if ( resourceDoc != null ) {
                                    double  externalPrice = 0;
                                    Document customerWiseResourceItem = null;
                                    Document projectWiseResourceItem = null;

                                    if ( projectUtil != null ) {
                                        projectWiseResourceItem = projectUtil.getProjectWiseResourceItem(
                                                resourceDoc.stringValue( "Resource" ), recalculateCache );
                                    }
                                    if ( customerUtil != null ) {
                                        customerWiseResourceItem = customerUtil.getCustomerWiseResourceItem(resourceDoc.stringValue( "Resource" ), recalculateCache);
                                        
                                    }
                                    if ( projectWiseResourceItem != null ) {
                                        if ( ( projectWiseResourceItem.hasValue(
                                                "PriceExternal" ) == true ) && ( projectWiseResourceItem.getValue(
                                                "PriceExternal" ).isNull() == false ) ) {

                                            externalPrice = projectWiseResourceItem.
                                                doubleValue( "PriceExternal" );
                                        }
                                    }
                                    else if ( customerWiseResourceItem != null ) {
                                        if ( ( customerWiseResourceItem.hasValue(
                                                "PriceExternal" ) == true ) && ( customerWiseResourceItem.getValue(
                                                "PriceExternal" ).isNull() == false ) ) {

                                            externalPrice = customerWiseResourceItem.
                                                doubleValue( "PriceExternal" );
                                        }
                                    }
                                    else {
                                        if ( ( resourceDoc.hasValue(
                                                "PriceExternal" ) == true ) &&
                                                ( resourceDoc.getValue( "PriceExternal" ).isNull()  == 
                                                false ) ) {

                                            externalPrice = resourceDoc.doubleValue(
                                                    "PriceExternal" );
                                        }
                                    }

                                    double resourcePrice = externalPrice;
                                    
                                    // Each resource price is taken off the job's hourly price, so
                                    // the occupation row shows the remainder. For example, a job
                                    // at 100 per hour with resources at 20 and 15 gives an
                                    // occupation rate of 65, and the three rows together still
                                    // cost 100 per hour.
                                    hourlyPriceExternal -= resourcePrice;
                                    
                                    // The key is the caption of the resource link itself, so the
                                    // same item from different jobs merges into one row with
                                    // summed hours and the latest price.
                                    String key = application.getCaption( 
                                        resourceLink, false );

                                    if ( resources.containsKey( key ) == false ) {
                                        double[] array = new double[2];

                                        array[ 0 ] = resourcePrice;
                                        array[ 1 ] = hours;
                                        
                                        resources.put( key, array );
                                    }
                                    else {

                                        double[] array = resources.get( key );
                                                             
                                        array[ 0 ] = resourcePrice;
                                        array[ 1 ] += hours;
                                        
                                        resources.put( key, array );
                                    }
                                }
                            }
                        }
                        
                        // The reduced price goes into the occupation entry. As in the newer
                        // scheme, an existing occupation keeps its first price and only gains
                        // hours.
                        double[]            array = new double[ 2 ];
    
                        array[ 0 ] = hourlyPriceExternal;
                        array[ 1 ] = hours;
                        
                        if ( offerOccupations.containsKey( occupation ) == false ) {
                            offerOccupations.put( occupation, array );
                        }
                        else {
                            double[]                tempArray = offerOccupations.get(
                                occupation );
                            tempArray[ 1 ] += hours;
                            offerOccupations.put( occupation, tempArray );
                        }
                    }
                }
                else {
                   // Non-job lines and lines with an unloadable source are kept for the plain
                   // rows.
                   misc.addElement( line );
                }
            }  
        }

        // This text follows the hour count in each Stunden cell and ends with the printed currency
        // symbol.
        String eurostatement = " Stunden \u00e0 " + symbol1;
        // occupationSum totals the price of every printed row and becomes TaetigkeitenSumme. It is
        // built from the rows, not taken from the offer's Amount, and no exchange rate is applied
        // to it.
        double occupationSum = 0;
        // Occupation rows come first, in key order. Each entry makes four replacePosition calls on
        // Taetigkeiten: name, hours with suffix, rate, and hours times rate, all formatted with
        // the currency precision.
        Iterator i = offerOccupations.keySet().iterator();
        while ( i.hasNext() == true ) {
            String                occupationName = ( String ) i.next();
            double[]              array = offerOccupations.get( occupationName );
            double                hourlyPrice = array[ 0 ];
            double                hours = array[ 1 ];
            occupationSum += hours*hourlyPrice;
            template.replacePosition("Taetigkeiten","Taetigkeit",occupationName);
            template.replacePosition("Taetigkeiten", "Stunden", StringUtils.printPrecision( hours, printPrecision ) + eurostatement);
            template.replacePosition("Taetigkeiten", "Satz", StringUtils.printPrecision( hourlyPrice, printPrecision ));
            template.replacePosition("Taetigkeiten", "Preis", StringUtils.printPrecision( hours * hourlyPrice, printPrecision ) );
        }
        
        // Resource rows follow, also in key order, all under the fixed name CAE-System; the
        // resource caption serves only to group the hours.
        Iterator j = resources.keySet().iterator();
        
        while ( j.hasNext() == true ) {
            
            String                resourceName = ( String ) j.next();
            double[]              array = resources.get( resourceName );
            double                hourlyPrice = array[ 0 ];
            double                hours = array[ 1 ];
            
            occupationSum += hours*hourlyPrice;
            template.replacePosition("Taetigkeiten","Taetigkeit","CAE-System");
            template.replacePosition("Taetigkeiten", "Stunden", StringUtils.printPrecision( hours, printPrecision ) + eurostatement);
            template.replacePosition("Taetigkeiten", "Satz", StringUtils.printPrecision( hourlyPrice, printPrecision ) );
            template.replacePosition("Taetigkeiten", "Preis", StringUtils.printPrecision( hours * hourlyPrice, printPrecision ) );
        }
                
        // The remaining lines come last, in offer order, with an empty hours cell, the symbol plus
        // amount as the rate, and the amount as the price.
        for ( int i2 = 0; i2 < misc.size(); i2++ ) {
            Document offerLine = misc.elementAt( i2 );
            // AmountExternal is read as stored and counted into the sum without multiplying by
            // hours.
            double amount = offerLine.doubleValue( "AmountExternal" );                        
            occupationSum += amount;
            
           template.replacePosition("Taetigkeiten","Taetigkeit", offerLine.stringValue( "Description" ) );
           template.replacePosition("Taetigkeiten", "Stunden", "");
           template.replacePosition("Taetigkeiten", "Satz", symbol1 + " " + StringUtils.printPrecision( amount, printPrecision ));
           template.replacePosition("Taetigkeiten", "Preis", StringUtils.printPrecision( amount, 
                        printPrecision ));
        } 
               
        // The row total is written once after all rows, formatted with the same precision as the
        // row prices.
        template.replace( "TaetigkeitenSumme", StringUtils.printPrecision( occupationSum, printPrecision ) );
    }
}
