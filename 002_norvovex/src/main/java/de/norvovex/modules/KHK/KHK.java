/*
 * Bridges an accounting datastore registered as "KHK" and the Projectile application. It pulls
 * accounts, addresses and contacts into Customer and Contact documents, turns booking records into
 * DirectCost documents, numbers invoices, and writes invoice bookings as delimited text rows. The
 * constructor reads a configuration document once, filling the key=value lookup tables for
 * currencies, titles and countries, the export format settings, and the flags that callers query
 * through the allow/create accessors. importAdresses fills the customers table keyed by address
 * number and then calls importContacts, which attaches contacts only to customers recorded in that
 * same run. writeInvoiceData formats each field through getValue and picks its target through
 * getExportFileName, while getKHKInvoiceId, writeInvoiceData and sendMail read a separate
 * "KHK"/"Default" configuration document on each call.
 */
package de.norvovex.modules.KHK;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.base.SimpleExecutionContext;
import com.cyteto.v20.workflow.standard.BallotsAndMail;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.workflow.util.Voters;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds one configured connection to the KHK datastore. The lookup tables and export settings
 * below are filled in the constructor and can be replaced later through setValue, so one instance
 * carries its settings across import and export calls.
 */
public class KHK {
    
    

    /**
     * Datastore registered under the name "KHK". KHK queries, cost unit creation and the table
     * check in testKHKConnection use it, while DirectCost and Project queries in importBuchungen
     * use the "Default" datastore instead.
     */
    protected Datastore datastore;
    protected Application application;
    protected Projectile projectile;

    /**
     * Client number written onto new cost units; the address import compares each record's own
     * Mandant instead of this value.
     */
    protected int mandant;
    /**
     * Maps KHK currency codes to Projectile print constants. Imports read it forward, and
     * writeInvoiceData searches it backwards by value.
     */
    protected Hashtable currencyMap;
    /**
     * Customer documents from the latest importAdresses run, keyed by KHK address number, so that
     * importContacts can find the customer for each contact row.
     */
    protected Hashtable customers;
    /**
     * Maps title keys to Projectile titles; importContacts looks up the keys "Herr" and "Frau" and
     * each contact's Titel value.
     */
    protected Hashtable allTitles;
    /**
     * Maps KHK country values to Projectile country names for the LieferLand field of an address.
     */
    protected Hashtable allCountries;
    /**
     * Text placed between the fields of an export row by StringList.
     */
    protected String separator;
    /**
     * Symbol that getValue puts before and after type 0 values.
     */
    protected String stringSymbol;
    protected String decimal;
    /**
     * Directory that receives export rows. writeInvoiceData creates it if it is missing and
     * refuses target names that resolve outside it.
     */
    protected String directory;

    /**
     * KtoHaben values used to narrow the lookup of the main booking behind each TDiv split row;
     * with an empty list no KtoHaben expression is added.
     */
    protected ValueList projectileCostUnits;

    /**
     * Flags read from the configuration and reported only through the accessors below; the import
     * and export methods in this class do not check them themselves.
     */
    protected boolean allowImportAdresses;
    protected boolean allowImportBuchungen;
    protected boolean allowExportInvoices;
    protected boolean createCostUnit;
    /**
     * Default to true, and only an explicit false in the configuration stops accounts of type D or
     * type K from being imported.
     */
    protected boolean allowImportAdressesDebitor;
    protected boolean allowImportAdressesKreditor;
    /**
     * When true (the default), both the filter text and each address name are upper-cased before
     * comparing, so the name filter ignores case.
     */
    protected boolean disallowImportAdressesToUpperCase;
    /**
     * Substring that excludes an address from import when it is found in the address's Name1; null
     * or empty disables the filter.
     */
    protected String disallowImportAdresses;
    /**
     * Tax kind appended to normal export rows; it is empty when SteuerArt is not configured.
     */
    protected String steuerArt;
    /**
     * Tax kind appended to cancellation rows. It inherits steuerArt only when SteuerArt is
     * configured, and otherwise stays null unless SteuerArtStorno is set.
     */
    protected String steuerArtStorno;
    /**
     * When true, every row is appended to one Buchungsimport.csv that starts with a header line;
     * otherwise each invoice gets its own file, which is overwritten on every export.
     */
    protected boolean useSingleExportFile;

    /**
     * If set, the export uses the cost unit given by this property instead of the cost unit assigned to the project
     */
    private String fixedExportCostUnit = null;

    /**
     * Reads every setting from the given configuration document. List entries must have the form
     * key=value and are split at the first '='; an entry without '=' makes substring throw
     * StringIndexOutOfBoundsException and aborts construction.
     */
    public KHK( Document document ) {
        this.application = document.getApplication();
        this.projectile = this.application.getComponentOfType( Projectile.class );
        this.datastore = application.getDatastore( "KHK" );
        this.mandant = document.intValue( "Mandant" );
        this.currencyMap = new Hashtable();
        this.customers = new Hashtable();
        this.allTitles = new Hashtable();
        this.allCountries = new Hashtable();
        this.separator = document.stringValue( "Separator" );
        this.stringSymbol = document.stringValue( "StringSymbol" );
        this.decimal = document.stringValue( "Decimal" );
        this.directory = document.stringValue( "ExportDirectory" );
        this.projectileCostUnits = document.collectionValue( "ProjectileSachkonten" );
        if ( document.hasValue( "FixedExportCostUnit" ) ) {
            this.fixedExportCostUnit = document.stringValue( "FixedExportCostUnit" );
        }

        ValueList titles = document.collectionValue( "Titles" );
        for ( int i = 0; i < titles.size(); i++ ) {
            String title = titles.get( i ).stringValue();
            // Example: the entry "A=B=C" gives key "A" and value "B=C", because indexOf finds the
            // first '='.
            this.allTitles.put( title.substring( 0, title.indexOf( "=" ) ), title.substring( title.indexOf( "=" ) + 1 ) );
        }

        ValueList currencies = document.collectionValue( "Currencies" );
        for ( int i = 0; i < currencies.size(); i++ ) {
            String currency = currencies.get( i ).stringValue();
            this.currencyMap.put( currency.substring( 0, currency.indexOf( "=" ) ), currency.substring( currency.indexOf( "=" ) + 1 ) );
        }

        ValueList countries = document.collectionValue( "Countries" );
        for ( int i = 0; i < countries.size(); i++ ) {
            String country = countries.get( i ).stringValue();
            this.allCountries.put( country.substring( 0, country.indexOf( "=" ) ), country.substring( country.indexOf( "=" ) + 1 ) );
        }

        this.allowImportAdresses = document.booleanValue( "AllowImportAdresses" );
        this.allowImportBuchungen = document.booleanValue( "AllowImportBuchungen" );
        this.allowExportInvoices = document.booleanValue( "AllowExportInvoices" );
        this.createCostUnit = document.booleanValue( "CreateCostUnit" );
        // These import flags are optional: they start as permissive defaults, and only an explicit
        // false in the configuration turns one of them off.
        this.allowImportAdressesDebitor = true;
        this.allowImportAdressesKreditor = true;
        this.disallowImportAdresses = null;
        this.disallowImportAdressesToUpperCase = true;
        if ( document.hasValue( "AllowImportAdressesDebitor" ) && !document.booleanValue( "AllowImportAdressesDebitor" ) ) {
            this.allowImportAdressesDebitor = false;
        }
        if ( document.hasValue( "AllowImportAdressesKreditor" ) && !document.booleanValue( "AllowImportAdressesKreditor" ) ) {
            this.allowImportAdressesKreditor = false;
        }
        if ( document.hasValue( "DisallowImportAdressesToUpperCase" ) && !document.booleanValue( "DisallowImportAdressesToUpperCase" ) ) {
            this.disallowImportAdressesToUpperCase = false;
        }
        if ( document.hasValue( "DisallowImportAdresses" ) ) {
            this.disallowImportAdresses = document.stringValue( "DisallowImportAdresses" );
        }
        // The filter is upper-cased once here, so importAdresses only has to upper-case each name
        // it checks.
        if ( this.disallowImportAdressesToUpperCase && this.disallowImportAdresses != null ) {
            this.disallowImportAdresses = this.disallowImportAdresses.toUpperCase();
        }
        this.steuerArt = "";
        if ( document.hasValue( "SteuerArt" ) ) {
            this.steuerArt = document.stringValue( "SteuerArt" );
            // Cancellations reuse the normal tax kind unless a non-null SteuerArtStorno overrides
            // it below.
            this.steuerArtStorno = this.steuerArt;
        }
        
        
        // The isNull check keeps a present but empty SteuerArtStorno from replacing the inherited
        // tax kind.
        if (document.hasValue( "SteuerArtStorno" ) && !document.getValue( "SteuerArtStorno" ).isNull() ) {
            this.steuerArtStorno = document.stringValue( "SteuerArtStorno" );
        }
        
        
        this.useSingleExportFile = false;
        if ( document.hasValue( "UseSingleExportFile" ) ) {
            this.useSingleExportFile = document.booleanValue( "UseSingleExportFile" );
        }
    }
    
    
    
    

    public boolean createCostUnit() {
        return this.createCostUnit;
    }
    
    
    

    public boolean allowImportAdresses() {
        return this.allowImportAdresses;
    }
    
    
    

    public boolean allowImportBuchungen() {
        return this.allowImportBuchungen;
    }
    
    
    

    public boolean allowExportInvoices() {
        return this.allowExportInvoices;
    }
    
    
    

    /**
     * Creates a KHKKostenstellen record in the KHK datastore under this instance's Mandant, with
     * Bebuchbarkeit set to 0, and returns whatever save(false) reports.
     */
    public boolean createNewCostUnit( String costUnitName, String prefix, String description, String note, String leaderName, String leaderPhone, String leaderMail ) throws DatastoreException, ApplicationException {
        Document costUnit = this.application.createDocument( this.datastore, "KHKKostenstellen" );
        costUnit.setValue( "KstStelle", costUnitName );
        costUnit.setValue( "Mandant", this.mandant );
        costUnit.setValue( "KstPreset", prefix );
        costUnit.setValue( "Bezeichnung", description );
        costUnit.setValue( "Memo", note );
        costUnit.getValue( "Bebuchbarkeit" ).setValue( 0 );
        costUnit.setValue( "Leiter", leaderName );
        costUnit.setValue( "Telefon", leaderPhone );
        costUnit.setValue( "EMail", leaderMail );
        return costUnit.save( false );
    }
    
    
    

    /**
     * Loads every KHKKontoKorrent account, maps each accepted one to a Customer document, saves
     * it, and finally imports contacts for the customers recorded in this run.
     */
    public void importAdresses() {
        // Reset first, so importContacts sees only customers saved by this call.
        this.customers = new Hashtable();
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "KHKKontoKorrent" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        CollectionDocument allKHK = this.datastore.query( q );
        
        for (int i = 0; i < allKHK.getDocumentCount(); i++) {
            final Document khkKontokurrent = allKHK.getDocument( i );    
            Document projectileCustomer = this.application.createDocument( "Customer" );
            String type = khkKontokurrent.stringValue( "KtoArt" );
            
            // Category rule: type D gives Customer and type K gives Supplier. Either one becomes
            // Partner when another account of the opposite type has the same Adresse and Mandant.
            // That check rescans all accounts for each record, so the loop is quadratic in the
            // number of accounts.
            if ( type.equals( "D" ) && this.allowImportAdressesDebitor ) {
                projectileCustomer.setValue( "Category", "Customer" );
                if ( customerIsAlsoCategory( "K", allKHK, khkKontokurrent.stringValue( "Adresse" ), khkKontokurrent.intValue( "Mandant" ) ) ) {
                    projectileCustomer.setValue( "Category", "Partner" );
                }
            } else if ( type.equals( "K" ) && this.allowImportAdressesKreditor ) {
                projectileCustomer.setValue( "Category", "Supplier" );
                if ( customerIsAlsoCategory( "D", allKHK, khkKontokurrent.stringValue( "Adresse" ), khkKontokurrent.intValue( "Mandant" ) ) ) {
                    projectileCustomer.setValue( "Category", "Partner" );
                }
            } else {
                /* this Debitor/Kreditor should not be imported */
                continue;
            }
            projectileCustomer.setValue( "Product", khkKontokurrent.getValue( "Kto" ) );
            projectileCustomer.setValue( "ContactNumber", khkKontokurrent.stringValue( "Adresse" ) );

            // A mapped KHK code sets the Projectile currency with that print constant, or leaves
            // Currency unset if no such currency exists. An unmapped code falls back to the
            // configured default currency.
            String projectileCurrency = (String)this.currencyMap.get( khkKontokurrent.stringValue( "WKz" ) );
            if ( projectileCurrency != null ) {
                Currency currency = this.projectile.getCurrencyByPrintConstant( projectileCurrency );
                if ( currency != null ) {
                    projectileCustomer.setValue( "Currency", currency.createLink() );
                }
            } else {
                projectileCustomer.setValue( "Currency", this.projectile.getConfig().getCurrency() );
            }
            
            Query addressQuery = new Query();
            addressQuery.setAccessControl( false );
            addressQuery.setDocumentType( "KHKAdressen" );
            // Address details come from KHKAdressen matched on Adresse and Mandant. Unless exactly
            // one row matches, nothing is saved or recorded for this account.
            addressQuery.addQueryExpression( new QueryExpression( "Adresse", (byte) 0, khkKontokurrent.getValue( "Adresse" ) ) );
            addressQuery.addQueryExpression( new QueryExpression( "Mandant", (byte) 0, khkKontokurrent.getValue( "Mandant" ) ) );
            CollectionDocument matchingAdresses = this.datastore.query( addressQuery );
            if ( matchingAdresses.getDocumentCount() == 1 ) {
                final Document khkAdress = matchingAdresses.getDocument( 0 );
                // Name filter example: with filter "GMBH" and upper-casing on, the name "North
                // GmbH" becomes "NORTH GMBH", contains the filter, and the account is skipped. A
                // null Name1 always passes.
                if ( ( this.disallowImportAdresses != null ) && !( this.disallowImportAdresses.equals( "" ) ) ) {
                    String customerName = khkAdress.stringValue( "Name1" );
                    if ( customerName != null ) {
                        if ( this.disallowImportAdressesToUpperCase ) {
                            customerName = customerName.toUpperCase();
                        }
                        if ( customerName.indexOf( this.disallowImportAdresses ) != -1 ) {
                            continue;
                        }
                    }
                }
                projectileCustomer.setValue( "Customer1", khkAdress.getValue( "Name1" ) );
                projectileCustomer.setValue( "Customer2", khkAdress.getValue( "Name2" ) );
                projectileCustomer.setValue( "Customer3", khkAdress.getValue( "LieferZusatz" ) );
                projectileCustomer.setValue( "PhoneNumber", khkAdress.getValue( "Telefon" ) );
                projectileCustomer.setValue( "FaxNumber", khkAdress.getValue( "Telefax" ) );
                projectileCustomer.setValue( "Email", khkAdress.getValue( "EMail" ) );
                projectileCustomer.setValue( "WWW", khkAdress.getValue( "Homepage" ) );
                projectileCustomer.setValue( "Address", khkAdress.getValue( "LieferStrasse" ) );
                projectileCustomer.setValue( "PostalCode", khkAdress.getValue( "LieferPLZ" ) );
                projectileCustomer.setValue( "City", khkAdress.getValue( "LieferOrt" ) );
                projectileCustomer.setValue( "Special", khkAdress.getValue( "Referenz" ) );
                
                // A delivery country is translated through allCountries, so an unmapped value sets
                // Country to null; a missing country uses the configured default country.
                String country = khkAdress.stringValue( "LieferLand" );
                if ( country != null ) {
                    projectileCustomer.setValue( "Country", (String)this.allCountries.get( country ) );
                } else {
                    projectileCustomer.setValue( "Country", this.projectile.getConfig().getCountry() );
                }
                // getDocument is asked for the customer behind a link built from the new document.
                // When that succeeds, the returned customer receives every mapped field and is the
                // one saved and recorded.
                DocumentLink customerLink = new DocumentLink( projectileCustomer );
                customerLink.setDocument( null );
                customerLink.setAccessControl( false );
                try  {
                    Document originalCustomer = this.application.getDocument( customerLink );
                    originalCustomer.setValue( "Currency", projectileCustomer.getValue( "Currency" ) );
                    originalCustomer.setValue( "Customer1", projectileCustomer.getValue( "Customer1" ) );
                    originalCustomer.setValue( "Customer2", projectileCustomer.getValue( "Customer2" ) );
                    originalCustomer.setValue( "Customer3", projectileCustomer.getValue( "Customer3" ) );
                    originalCustomer.setValue( "PhoneNumber", projectileCustomer.getValue( "PhoneNumber" ) );
                    originalCustomer.setValue( "FaxNumber", projectileCustomer.getValue( "FaxNumber" ) );
                    originalCustomer.setValue( "Email", projectileCustomer.getValue( "Email" ) );
                    originalCustomer.setValue( "WWW", projectileCustomer.getValue( "WWW" ) );
                    originalCustomer.setValue( "Address", projectileCustomer.getValue( "Address" ) );
                    originalCustomer.setValue( "PostalCode", projectileCustomer.getValue( "PostalCode" ) );
                    originalCustomer.setValue( "City", projectileCustomer.getValue( "City" ) );
                    originalCustomer.setValue( "Country", projectileCustomer.getValue( "Country" ) );
                    originalCustomer.setValue( "Category", projectileCustomer.getValue( "Category" ) );
                    originalCustomer.setValue( "ContactNumber", projectileCustomer.getValue( "ContactNumber" ) );
                    originalCustomer.setValue( "Special", projectileCustomer.getValue( "Special" ) );
                    originalCustomer.setValue( "Product", projectileCustomer.getValue( "Product" ) );
                    originalCustomer.save( true );
                    this.customers.put( khkKontokurrent.stringValue( "Adresse" ), originalCustomer );
                } catch (final Exception e) {
                    try {
                        projectileCustomer.save(true);
                        this.customers.put( khkKontokurrent.stringValue( "Adresse" ), projectileCustomer );
                    } catch (final Exception ex) {}                    
                }
            }
        }
        // Runs after the loop because it attaches contacts only to customers stored in the table
        // above.
        this.importContacts();
    }
    
    
    

    /**
     * Turns KHK bookings whose KtoHaben starts with R into DirectCost documents on the project
     * whose CostUnit equals that account. A DirectCost that already exists with the same booking
     * number is updated instead of being added again. Main bookings are read as gross amounts and
     * TDiv split rows as net amounts.
     */
    public void importBuchungen() {
        CostManager costManager = CostManager.getInstance();
        MoneyExchange moneyExchange = this.projectile.getMoneyExchange();

        // DirectCost and Project documents are read from the Default datastore, not the KHK one.
        final Datastore defaultDS = this.application.getDatastore( "Default" );
        
        // Only bookings with a Buchungsdatum after this fixed instant are read, both for main
        // bookings and for the main bookings behind split rows.
        DateTime lastYear = null;
        try {
            lastYear = new DateTime( "31.12.2003 23:00:00", true );
        } catch ( Exception ex ) {}
        
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "KHKBuchungserfassung" );
        // The loops below still check that KtoHaben starts with R before they create anything.
        q.addQueryExpression( new QueryExpression( "KtoHaben", (byte) 6, new Value( "R" ) ) );
        q.add( com.cyteto.v20.datastore.Query.exp("Buchungsdatum", ">", new Value(lastYear)) );
        CollectionDocument allKHK = this.datastore.query( q );
        // Collects bookings built from TDiv split rows; they are kept only in this in-memory
        // collection and processed by the second loop.
        CollectionDocument addTDivKHK = new CollectionDocumentImpl( this.application, false );
        
        /* get additional transactions from TDiv */
        q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "KHKBuchungserfassungTDiv" );
        q.addQueryExpression( new QueryExpression( "KstTraeger", (byte) 6, new Value( "R" ) ) );
        CollectionDocument addTransactions = this.datastore.query( q );
        // For each split row, finds the main booking with the same Tan after the cutoff, adding
        // one KtoHaben expression per configured cost account. Only the first match is used, and
        // split rows without a match are dropped.
        if ( addTransactions.getDocumentCount() != 0 ) {
            for ( int i = 0; i < addTransactions.getDocumentCount(); i++ ) {
                Query addQuery = new Query();
                addQuery.setDocumentType( "KHKBuchungserfassung" );
                final Document buchTdiv = addTransactions.getDocument( i );
                addQuery.add( com.cyteto.v20.datastore.Query.exp("Tan", "=", buchTdiv.getValue("Tan")) );
                addQuery.add( com.cyteto.v20.datastore.Query.exp("Buchungsdatum", ">", new Value(lastYear)) );
                if ( this.projectileCostUnits.size() > 0 ) {
                    for ( int costUnitIndex = 0; costUnitIndex < this.projectileCostUnits.size(); costUnitIndex++ ) {
                        Value costUnit = this.projectileCostUnits.get( costUnitIndex );
                        addQuery.addQueryExpression( new QueryExpression( "KtoHaben", (byte) 1, costUnit ) );
                    }
                }
                CollectionDocument result = this.datastore.query( addQuery );
                if ( result.getDocumentCount() > 0 ) {                    
                    // buch is a copy of the found main booking. buchNew takes its date, currency,
                    // text and tax rate, but the split row's cost unit and amount.
                    final Document buch = new DocumentImpl( result.getDocument( 0 ) );
                    final Document buchNew = this.application.createDocument( this.datastore, "KHKBuchungserfassung" );
                    try {
                        // Errors from remove are ignored, except DatastoreException, which is
                        // logged.
                        buchNew.remove( false, true, "Shredder" );
                    } catch ( AccessException ex ) { 
                    } catch ( ApplicationException ex ) {
                    } catch ( DatastoreException ex ) {
                        this.application.log( ex );
                    }
                    // Keeps Tan unique per split row: main Tan "4711" with split ID "12" becomes
                    // "4711000012", which then serves as the DirectCost number.
                    buchNew.setValue( "Tan", buch.stringValue( "Tan" ) + "0000" + buchTdiv.stringValue( "ID" ) );
                    buchNew.setValue( "KtoHaben", buchTdiv.getValue( "KstTraeger" ) );
                    buchNew.setValue( "Buchungswaehrung", buch.getValue( "Buchungswaehrung" ) );
                    buchNew.setValue( "Buchungsdatum", buch.getValue( "Buchungsdatum" ) );
                    buchNew.setValue( "Buchungstext", buch.getValue( "Buchungstext" ) );
                    buchNew.setValue( "Steuersatz", buch.getValue( "Steuersatz" ) );
                    buchNew.setValue( "Buchungsbetrag", buchTdiv.getValue( "Betrag" ) );
                    addTDivKHK.addDocument( buchNew );
                }
            }
        }
        
        /* Get all DirectCosts */
        q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "DirectCost" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        // All DirectCosts are loaded once, so each booking can be matched by number without
        // another query.
        CollectionDocument allDirectCosts = defaultDS.query( q );
        
        /* Get all cost unit Projects */
        q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "Project" );
        // Reads the projects whose ParentProject compares to an empty link value. The table maps
        // CostUnit to project, and when two projects share a cost unit the later one wins.
        q.addQueryExpression( new QueryExpression( "ParentProject", (byte) 0, new Value( Value.TYPE_DOCUMENT_LINK ) ) );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        CollectionDocument allProjects = defaultDS.query( q );
        Hashtable costUnitHT = new Hashtable();
        for ( int projectCount = 0; projectCount < allProjects.getDocumentCount(); projectCount++ ) {
            final Document project = allProjects.getDocument( projectCount );
            final String costUnit = project.stringValue( "CostUnit" );
            if ( costUnit != null ) {
                costUnitHT.put( costUnit, project );
            }
        }
        /* Create DirectCosts for all KHK transactions */
        for ( int i = 0; i < allKHK.getDocumentCount(); i++ ) {
            final Document khkBuchung = allKHK.getDocument( i );
            Document directCost = this.application.createDocument( "DirectCost" );
            if ( khkBuchung.stringValue( "KtoHaben" ).startsWith( "R" ) ) {
                directCost.setValue( "DirectCost", khkBuchung.getValue( "Tan" ) );
                
                /* check if this DirectCost already exists */
                String buchungsNummer = khkBuchung.stringValue( "Tan" );
                // Linear search for a stored DirectCost with this Tan; if one is found it is
                // updated in place. allDirectCosts is loaded before the loop, so two bookings with
                // the same Tan in one run each create a new document.
                for ( int j = 0; j < allDirectCosts.getDocumentCount(); j++ ) {
                    Document tempDirCost = allDirectCosts.getDocument( j );
                    if ( tempDirCost.stringValue( "DirectCost" ).equals( buchungsNummer ) ) {
                        directCost = tempDirCost;
                        break;
                    }
                }
                
                Document project = null;
                String costUnit = khkBuchung.stringValue( "KtoHaben" );
                project = (Document)costUnitHT.get( costUnit );

                if ( project != null ) {
                    directCost.setValue( "Project", new DocumentLink( project ) );
                    directCost.setValue( "Description", khkBuchung.getValue( "Buchungstext" ) );
                    directCost.setValue( "Date", khkBuchung.getValue( "Buchungsdatum" ) );
                    
                    // Same currency rule as for customers, except that an unmapped code clears
                    // Currency instead of using a default.
                    String projectileCurrency = (String)this.currencyMap.get( khkBuchung.stringValue( "Buchungswaehrung" ) );
                    if ( projectileCurrency != null ) {
                        Currency currency = this.projectile.getCurrencyByPrintConstant( projectileCurrency );
                        if ( currency != null ) {
                            directCost.setValue( "Currency", currency.createLink() );
                        }
                    } else {
                        directCost.setValue( "Currency", (DocumentLink)null );
                    }
                    
                    // Cost comes from CostManager and does not depend on the booking.
                    directCost.setValue( "Cost", costManager.getProjectCost( this.application ) );
                    double amountBrutto = khkBuchung.doubleValue( "Buchungsbetrag" );
                    DateTime buchungsDatum = new DateTime();
                    String buchungsWaehrung = "";
                    buchungsDatum = khkBuchung.dateValue( "Buchungsdatum" );
                    buchungsWaehrung = (String)this.currencyMap.get( khkBuchung.stringValue( "Buchungswaehrung" ) );
                    // Converts from the booking currency into the default currency at the booking
                    // date. When no rate exists, the exception goes to the application and the
                    // unconverted amount is kept.
                    try {
                        amountBrutto = moneyExchange.convert( amountBrutto, buchungsWaehrung, moneyExchange.getDefaultCurrency(), buchungsDatum );
                    } catch ( NoExchangeRateException ex ) {
                        this.application.handleException( ex );
                    }
                    
                    Value v = new Value( amountBrutto );
                    v.round( 2 );
                    directCost.setValue( "AmountTotal", v );
                    
                    // Main bookings are gross, so net = gross * 100 / (100 + rate); for example
                    // 119 at 19 % gives 100. Without a rate, net equals gross.
                    double vat = 0;
                    double amount = amountBrutto;
                    if ( khkBuchung.getValue( "Steuersatz" ) != null && !khkBuchung.getValue( "Steuersatz" ).isNull() ) {
                        vat = khkBuchung.doubleValue( "Steuersatz" );
                        amount = ( amount * 100 ) / ( 100 + vat );
                    }
                    
                    v = new Value( amount );
                    v.round( 2 );
                    directCost.setValue( "Amount", v );                    
               
                    // The current user becomes Employee, and Rate is always set to 1.0.
                    Projectile projectile = this.application.getComponentOfType( Projectile.class );
                    Document user = projectile.getUser();
                    if ( user != null ) {
                        directCost.setValue( "Employee", new DocumentLink( user ) );
                    }
                    
                    directCost.setValue( "Rate", new Value( 1.0 ) );
                    
                    ConfigDocument config = projectile.getConfig();
                    // The VAT document is looked up by configured country, today's date and the
                    // booking's rate. If none exists, the notification group is mailed and the
                    // thrown ApplicationException is caught below, so this DirectCost is not
                    // saved. Without a config or country it is saved with no VAT link.
                    try {
                        if ( config != null ) {
                            String country = config.getCountry();
                            if ( country != null ) {
                                Document tax = projectile.getTax( country, new DateTime(), vat );
                                if ( tax == null ) {
                                    LocalizedString ls = new LocalizedString( "System", "No matching document could be found for $0 % value added tax.", StringUtils.printPrecision( vat, 2 ) );
                                    
                                    sendMail(khkBuchung, ls );
                                    
                                    throw new ApplicationException( ls );
                                }
                                directCost.setValue( "ValueAddedTax", new DocumentLink( tax ) );
                            }
                        }
                        directCost.save( true );
                    } catch ( DatastoreException ex ) {
                        this.application.handleException( ex );
                    } catch ( ApplicationException ex ) {
                        this.application.handleException( ex );
                    }
                }
            }
        }
        // Split bookings follow the same steps as above, except that the amount read is net and
        // the gross amount is derived from it.
        for ( int i = 0; i < addTDivKHK.getDocumentCount(); i++ ) {
            final Document khkBuchung = addTDivKHK.getDocument( i );
            Document directCost = this.application.createDocument( "DirectCost" );
            if ( khkBuchung.stringValue( "KtoHaben" ).startsWith( "R" ) ) {
                directCost.setValue( "DirectCost", khkBuchung.getValue( "Tan" ) );
                
                /* check if this DirectCost already exists */
                String buchungsNummer = khkBuchung.stringValue( "Tan" );
                for ( int j = 0; j < allDirectCosts.getDocumentCount(); j++ ) {
                    Document tempDirCost = allDirectCosts.getDocument( j );
                    if ( tempDirCost.stringValue( "DirectCost" ).equals( buchungsNummer ) ) {
                        directCost = tempDirCost;
                        break;
                    }
                }
                
                Document project = null;
                String costUnit = khkBuchung.stringValue( "KtoHaben" );
                project = (Document)costUnitHT.get( costUnit );
                if ( project != null ) {
                    directCost.setValue( "Project", new DocumentLink( project ) );
                    directCost.setValue( "Description", khkBuchung.getValue( "Buchungstext" ) );
                    directCost.setValue( "Date", khkBuchung.getValue( "Buchungsdatum" ) );

                    String projectileCurrency = (String)this.currencyMap.get( khkBuchung.stringValue( "Buchungswaehrung" ) );
                    if ( projectileCurrency != null ) {
                        Currency currency = this.projectile.getCurrencyByPrintConstant( projectileCurrency );
                        if ( currency != null ) {
                            directCost.setValue( "Currency", currency.createLink() );
                        }
                    } else {
                        directCost.setValue( "Currency", (DocumentLink)null );
                    }
                    
                    directCost.setValue( "Cost", costManager.getProjectCost( this.application ) );
                    double amountBrutto = 0;
                    double amountNetto = khkBuchung.doubleValue( "Buchungsbetrag" );
                    DateTime buchungsDatum = new DateTime();
                    String buchungsWaehrung = "";
                    buchungsDatum = khkBuchung.dateValue( "Buchungsdatum" );
                    buchungsWaehrung = (String)this.currencyMap.get( khkBuchung.stringValue( "Buchungswaehrung" ) );
                    try {
                        // Conversion is applied to the net amount before the gross amount is
                        // derived.
                        amountNetto = moneyExchange.convert( amountNetto, buchungsWaehrung, moneyExchange.getDefaultCurrency(), buchungsDatum );
                    } catch ( NoExchangeRateException ex ) {
                        this.application.handleException( ex );
                    }
                    
                    Value v = new Value( amountNetto );
                    v.round( 2 );
                    directCost.setValue( "Amount", v );                    

                    double vat = 0;
                    amountBrutto = amountNetto;
                    if ( khkBuchung.getValue( "Steuersatz" ) != null && !khkBuchung.getValue( "Steuersatz" ).isNull() ) {
                        vat = khkBuchung.doubleValue( "Steuersatz" );
                        // Split amounts are net and gross is derived: 100 at 19 % gives 119. With
                        // no tax rate the gross equals the net amount.
                        amountBrutto = amountNetto * ( ( 100 + vat ) / 100 );
                    }
                    
                    v = new Value( amountBrutto );
                    v.round( 2 );
                    directCost.setValue( "AmountTotal", v );
                    
                    Projectile projectile = this.application.getComponentOfType( Projectile.class );
                    Document user = projectile.getUser();
                    if ( user != null ) {
                        directCost.setValue( "Employee", new DocumentLink( user ) );
                    }

                    directCost.setValue( "Rate", new Value( 1.0 ) );
                    
                    ConfigDocument config = projectile.getConfig();
                    try {
                        if ( config != null ) {
                            String country = config.getCountry();
                            if ( country != null ) {
                                Document tax = projectile.getTax( country, new DateTime(), vat );
                                if ( tax == null ) {
                                    LocalizedString ls = new LocalizedString( "System", "No matching document could be found for $0 % value added tax.", StringUtils.printPrecision( vat, 2 ) );
                                    
                                    sendMail(khkBuchung, ls );
                                    
                                    throw new ApplicationException( ls );
                                }
                                directCost.setValue( "ValueAddedTax", new DocumentLink( tax ) );
                            }
                        }
                        directCost.save(true);
                    } catch ( DatastoreException ex ) {
                        this.application.handleException( ex );
                    } catch ( ApplicationException ex ) {
                        this.application.handleException( ex );
                    }
                }
            }
        }
    }
    
    
    

    /**
     * Overrides single settings after construction, choosing the target by the name's prefix;
     * names that match no branch are ignored. The prefix lengths are the key offsets:
     * "KHK:Currency:X" stores key "X" at offset 13, "KHK:Title:" is 10 characters long and
     * "KHK:Country:" is 12.
     */
    public void setValue( String name, Value value ) {
        if ( name.startsWith( "KHK:Currency:" ) ) {
            String key = name.substring( 13 );
            this.currencyMap.put( key, value.stringValue() );
        } else if ( name.startsWith( "KHK:Title:" ) ) {
            String key = name.substring( 10 );
            this.allTitles.put( key, value.stringValue() );
        } else if ( name.startsWith( "KHK:Country:" ) ) {
            String key = name.substring( 12 );
            this.allCountries.put( key, value.stringValue() );
        } else if ( name.equals( "KHK:Export:Directory" ) ){
            this.directory = value.stringValue();
        } else if ( name.equals( "KHK:Export:StringSymbol" ) ) {
            this.stringSymbol = value.stringValue();
        } else if ( name.equals( "KHK:Export:ItemSeparator" ) ) {
            this.separator = value.stringValue();
        } else if ( name.equals( "KHK:Export:Decimal" ) ) {
            this.decimal = value.stringValue();
        } else if ( name.equals( "KHK:Export" ) ) {
            this.directory = value.collectionValue().get( 0 ).stringValue();
            this.stringSymbol = value.collectionValue().get( 1 ).stringValue();
            this.separator = value.collectionValue().get( 2 ).stringValue();
            this.decimal = value.collectionValue().get( 3 ).stringValue();
        } else if ( name.startsWith( "KHK:Titles" ) ) {
            ValueList collection = value.collectionValue();
            for ( int i = 0; i < collection.size(); i++ ) {
                String data = collection.get( i ).stringValue();
                String key = data.substring( 0, data.indexOf( "=" ) );
                this.allTitles.put( key, data.substring( data.indexOf( "=" ) + 1 ) );
            }
        }
    }
    
    
    

    /**
     * Imports every KHKAnsprechpartner row whose Adresse is in customers. It creates a Contact, or
     * updates the contact already linked from that customer under the same key, and saves it.
     */
    private void importContacts() {
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "KHKAnsprechpartner" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        CollectionDocument allKHK = this.datastore.query( q );
        for ( int i = 0; i < allKHK.getDocumentCount(); i++ ) {
            final Document khkAnsprechpartner = allKHK.getDocument( i );
            Document projectileCustomer = (Document)this.customers.get( khkAnsprechpartner.stringValue( "Adresse" ) );
            if ( projectileCustomer != null ) {
                // The key joins number and name, for example Nummer "3" and Ansprechpartner
                // "Sales" give "3 - Sales"; it is matched against existing contact keys below.
                final String contactName = khkAnsprechpartner.stringValue( "Nummer" ) + " - " + khkAnsprechpartner.stringValue( "Ansprechpartner" );
                Document projectileContact = application.createDocument( "Contact" );
                projectileContact.setValue( "Customer", new DocumentLink( projectileCustomer ) );
                projectileContact.setValue( "Number", contactName );
                ValueList contacts = projectileCustomer.collectionValue( "Contacts" );
                // Scans the customer's Contacts links for one whose first key equals the name. A
                // DatastoreException while loading moves on to the next link, while an
                // AccessException ends the scan and keeps the new Contact.
                for ( int j = 0; j < contacts.size(); j++ ) {
                    String key = null;
                    try {
                        key = Links.getFirstKey( this.application, contacts.get( j ).documentLinkValue() );
                    } catch ( DataNotFoundException ex ) {
                        application.log( ex );
                    }
                    if ( J.equal( key, contactName ) ) {
                        final DocumentLink contactLink = contacts.get( j ).documentLinkValue();
                        contactLink.setAccessControl( false );
                        try {
                            projectileContact = this.application.getDocument( contactLink );
                        } catch ( DatastoreException ex ) {
                            continue;
                        } catch ( AccessException ex ) {
                        }
                        break;
                    }
                }
                
                // Salutation title first: a name starting with "Herr" or "Frau" uses that key's
                // mapped title. A mapped Titel below overrides it.
                if ( !khkAnsprechpartner.getValue( "Ansprechpartner" ).isNull() ) {
                    if ( khkAnsprechpartner.stringValue( "Ansprechpartner" ).startsWith( "Herr" ) ) {
                        String title = (String)allTitles.get( "Herr" );
                        if ( title != null ) {
                            projectileContact.setValue( "Title", title );
                        }
                    } else if ( khkAnsprechpartner.stringValue( "Ansprechpartner" ).startsWith( "Frau" ) ) {
                        String title = (String)allTitles.get( "Frau" );
                        if ( title != null ) {
                            projectileContact.setValue( "Title", title );
                        }
                    }
                }
                
                final String khkTitle = khkAnsprechpartner.stringValue( "Titel" );
                if ( khkTitle != null ) {
                    final String title = (String)allTitles.get( khkTitle );
                    if ( title != null ) {
                        projectileContact.setValue( "Title", title );
                    }
                }
                projectileContact.setValue( "ContactFirstName", khkAnsprechpartner.stringValue( "Vorname" ) );
                projectileContact.setValue( "ContactName", khkAnsprechpartner.stringValue( "Nachname" ) );
                projectileContact.setValue( "Function", khkAnsprechpartner.stringValue( "Gruppe" ) );
                projectileContact.setValue( "PhoneNumber", khkAnsprechpartner.stringValue( "Telefon" ) );
                projectileContact.setValue( "PhonePrivate", khkAnsprechpartner.stringValue( "TelefonPrivat" ) );
                projectileContact.setValue( "Email", khkAnsprechpartner.stringValue( "EMail" ) );
                projectileContact.setValue( "Note", khkAnsprechpartner.stringValue( "Memo" ) );
                projectileContact.setValue( "Department", khkAnsprechpartner.stringValue( "Abteilung" ) );
                // Save errors are handed to the application, and the loop continues with the next
                // contact.
                try {
                    projectileContact.save( true );
                } catch ( DatastoreException ex ) {
                    this.application.handleException( ex );
                } catch ( ApplicationException ex ) {
                    this.application.handleException( ex );
                }
            }
        }
    }
    
    
    /**
     * Linear scan that returns true if any account has the given KtoArt, Adresse and Mandant.
     * Every account needs non-null KtoArt and Adresse, since equals is called on them.
     */
    protected static boolean customerIsAlsoCategory( String category, CollectionDocument allKHK, String adresse, int mandant ) {
        for ( int i = 0; i < allKHK.getDocumentCount(); i++ ) {
            if ( allKHK.getDocument( i ).stringValue( "KtoArt" ).equals( category ) && allKHK.getDocument( i ).stringValue( "Adresse" ).equals( adresse ) && allKHK.getDocument( i ).intValue( "Mandant" ) == mandant ) {
                return true;
            }
        }
        return false;
    }
    
    
    

    /**
     * creates a new KHKInvoiceId for the given InvoiceHeader Document and returns it
     */
    public String getKHKInvoiceId( Document invoiceHeader ) throws ApplicationException {
        // AddSlashToKHKInvoiceID in the KHK/Default config selects the id format; without the
        // config document or the value, the plain format is used.
        ConfigDatastore ds = this.application.getComponentOfType( ConfigDatastore.class );
        Document khkConfig = ds.getConfigDocument( "KHK", "Default" );
        
        boolean addSlash = false;
        if ( khkConfig != null && khkConfig.hasValue( "AddSlashToKHKInvoiceID" ) ) {
            addSlash = khkConfig.booleanValue( "AddSlashToKHKInvoiceID" );
        }
        final DateTime invoiceDate = invoiceHeader.dateValue( "InvoiceDate" );
        // The year prefix is characters 2 and 3 of the year's text, so a four-digit year is
        // expected.
        String yearString = new Value( invoiceDate.get( Calendar.YEAR ) ).stringValue();
        yearString = yearString.substring( 2, 4 );
        // Both year bounds keep the invoice's time of day; only the day and month are changed.
        DateTime beginOfYear = new DateTime( invoiceDate );
        beginOfYear.set( Calendar.DAY_OF_MONTH, 1 );
        beginOfYear.set( Calendar.MONTH, 0 );
        DateTime endOfYear = new DateTime( invoiceDate );
        endOfYear.set( Calendar.DAY_OF_MONTH, 31 );
        endOfYear.set( Calendar.MONTH, 11 );
        
        // Finds the invoice that the sort puts first among this year's other invoices with a
        // non-empty KHKInvoiceId and a status other than NO_INVOICE. MaxResultSize 1 returns only
        // that one.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "InvoiceHeader" );
        query.add( com.cyteto.v20.datastore.Query.exp("InvoiceStatus", "!=", new Value(InvoiceStatus.NO_INVOICE.toString())) );
        query.add( com.cyteto.v20.datastore.Query.exp("Invoice", "!=", invoiceHeader.getValue("Invoice")) );
        query.add( com.cyteto.v20.datastore.Query.exp("KHKInvoiceId", "!=", new Value("")) );
        query.add( com.cyteto.v20.datastore.Query.exp("InvoiceDate", ">=", new Value(beginOfYear)) );
        query.add( com.cyteto.v20.datastore.Query.exp("InvoiceDate", "<=", new Value(endOfYear)) );
        query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "KHKInvoiceId" ) );
        query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
        
        Sorting sorting = new Sorting( this.application );
        sorting.sort( "KHKInvoiceId", false );
        query.setSorting( sorting );

        CollectionDocument result = this.application.performQuery( query );
        int newIndex = 1;
        if ( result.getDocumentCount() > 0 ) {
            Document lastInvoiceBilled = result.getDocument( 0 );
            String lastIndex = lastInvoiceBilled.stringValue( "KHKInvoiceId" );
            // The running number follows the year prefix. Plain id "xx0042-P" gives cut "0042" and
            // next index 43. Slash id "xx-000042" gives "-000", which starts with '-', so
            // characters 3 to 8, "000042", are parsed instead. The stored id needs at least six
            // characters.
            String cut = lastIndex.substring( 2, 6 );
            if ( addSlash && ( cut.startsWith( "/" ) || cut.startsWith( "-" ) ) ) {
                cut = lastIndex.substring( 3, 9 );
            }
            newIndex = new Value( cut ).intValue() + 1;
        }
        // Prefixes four zeros and cuts the text to four characters with CUT_BEGIN, so index 43
        // starts out as "000043".
        String indexFilled = StringUtils.cutToFit( "0000" + newIndex, 4, StringUtils.CUT_BEGIN, "" );
        // Plain ids end with the customer's Product, or with "NUL" when no customer or Product is
        // found.
        String product = "NUL";
        InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );
        Document customer = null;
        customer = invUtil.getCustomer();
        if ( customer != null && !customer.getValue( "Product" ).isNull() ) {
            product = customer.stringValue( "Product" );
        }

        // Example: year "xx", index "0043" and Product "10001" give "xx0043-10001". In slash mode
        // the product is dropped and the result is "xx-000043", the form the parsing above
        // expects.
        String newKHKId = yearString + indexFilled + "-" + product ;
        if ( addSlash ) {
            newKHKId = yearString + "-00" + indexFilled;
        }
        return newKHKId;
    }
    
    

    /**
     * Writes one delimited booking row for an invoice, or for its cancellation when cancelInvoice
     * is true. Nothing is written when the project has no CostUnit and no fixed export cost unit
     * is set, or when an AccessException occurs.
     */
    public void writeInvoiceData( Document invoice, boolean cancelInvoice ) throws IOException, DatastoreException {
        String currencyString = this.projectile.getDefaultCurrency().getPrintConstant();
        File dir = new File( this.directory );
        dir.mkdirs();
        // Reverse lookup: finds a KHK code whose mapped value equals the default currency's print
        // constant, so the entry "E=EUR" turns "EUR" into "E". Without a match the Projectile
        // constant is exported, and if several codes map to it, Hashtable order decides.
        Enumeration allCurrencies = this.currencyMap.keys();
        String sourceName;
        String targetName;
        while ( allCurrencies.hasMoreElements() ) {
            targetName = (String)allCurrencies.nextElement();
            sourceName = (String)this.currencyMap.get( targetName );
            if ( sourceName.equals( currencyString ) ) {
                currencyString = targetName;
                break;
            }
            
        }
        try {
            Document project = null;
            Document customer = null;
            String steuerCode = "1";
            
            DocumentLink projectLink = invoice.documentLinkValue( "Project" );
            projectLink.setAccessControl( false );
            project = this.application.getDocument( projectLink );
            
            DocumentLink customerLink = project.documentLinkValue( "Customer" );
            customerLink.setAccessControl( false );
            customer = this.application.getDocument( customerLink );

            // The revenue account defaults to S84000 and switches to S89500 for customers whose
            // Country is set to anything but "Germany"; the VAT document below may still change
            // it.
            String kontoNr = "S84000";
            if ( customer != null && customer.stringValue( "Country" ) != null && !customer.stringValue( "Country" ).equals( "Germany" ) ) {
                kontoNr = "S89500";
            }

            // Returns before writing anything when no cost unit could be exported.
            if ( project.getValue( "CostUnit" ).isNull() && fixedExportCostUnit == null ) {
                return;
            }

            // VAT mapping: TaxAmount 16 gives code "1", 7 gives "2", and 0 gives "0" and forces
            // account S89500; any other rate keeps "1". KHKAccount and KHKTaxNumber on the VAT
            // document override both. If the VAT document cannot be loaded, the defaults stay.
            if ( !invoice.getValue( "ValueAddedTax" ).isNull() ) {
                DocumentLink vatLink = invoice.documentLinkValue( "ValueAddedTax" );
                vatLink.setAccessControl( false );
                Document vatDoc = null;
                
                try {
                    vatDoc = this.application.getDocument( vatLink );
                } catch ( AccessException ex ) {
                } catch ( DatastoreException ex ) {
                    this.application.log( ex );
                }
                if ( vatDoc != null ) {
                    double vatAmount = vatDoc.doubleValue( "TaxAmount" );
                    if ( vatAmount == 16 ) { 
                        steuerCode = "1";
                    }
                    if ( vatAmount == 7 ) {
                        steuerCode = "2";
                    }
                    if ( vatAmount == 0 ) {
                        steuerCode = "0";
                        kontoNr = "S89500";
                    }
                    if ( vatDoc.hasValue( "KHKAccount" ) && !vatDoc.getValue( "KHKAccount" ).isNull() ) {
                        kontoNr = vatDoc.stringValue( "KHKAccount" );
                    }
                    if ( vatDoc.hasValue( "KHKTaxNumber" ) && !vatDoc.getValue( "KHKTaxNumber" ).isNull() ) {
                        steuerCode = vatDoc.stringValue( "KHKTaxNumber" );
                    }
                }
            }

            // Due date is the invoice date plus the customer's PaymentPeriod in days, or plus the
            // configured default period when the customer has none.
            Value date = new Value( Value.TYPE_DATE );
            date.setValue( invoice.dateTimeValue( "InvoiceDate" ) );

            Value paymentPeriod = customer.getValue( "PaymentPeriod" );
            if ( paymentPeriod.isNull() ) {
                paymentPeriod = new Value( this.projectile.getConfig().getPaymentPeriod() );
            }
            DateTime temp = date.dateTimeValue();
            temp.add( Calendar.DAY_OF_YEAR, paymentPeriod.intValue() );
            date.setValue( temp );
            
            // SwapKHKAccounts, AddCostCenter and DefaultCostCenter are read from the KHK/Default
            // config on each call and default to false, false and empty.
            ConfigDatastore ds = this.application.getComponentOfType( ConfigDatastore.class );
            Document khkConfig = ds.getConfigDocument( "KHK", "Default" );
            boolean swapAccounts = false;
            if ( khkConfig != null && khkConfig.hasValue( "SwapKHKAccounts" ) ) {
                swapAccounts = khkConfig.booleanValue( "SwapKHKAccounts" );
            }
            boolean addCostCenter = false;
            String defaultCostCenter = "";
            if ( khkConfig != null ) {
                if ( khkConfig.hasValue( "AddCostCenter" ) ) {
                    addCostCenter =khkConfig.booleanValue( "AddCostCenter" ); 
                }
                if ( khkConfig.hasValue( "DefaultCostCenter" ) && !khkConfig.getValue( "DefaultCostCenter" ).isNull() ) {
                    defaultCostCenter =khkConfig.stringValue( "DefaultCostCenter" );
                }
            }
            
            // Field order must match the header lines below: booking date, document date, number,
            // text, debit, credit, total, due date, cost unit, optional cost center, currency, tax
            // kind, tax code.
            final StringList data = new StringList( this.separator );
            data.add( getValue( invoice.getValue( "InvoiceDate" ), this.stringSymbol, this.decimal ) );
            data.add( getValue( invoice.getValue( "InvoiceDate" ), this.stringSymbol, this.decimal ) );
            // The document number prefers KHKInvoiceId when present. It is cut to 9 characters
            // with swapped accounts and to 6 otherwise, so "xx0043-10001" becomes "xx0043" when
            // unswapped.
            String belegNummer = invoice.stringValue( "Invoice" );
            if ( invoice.hasValue( "KHKInvoiceId" ) ) {
                belegNummer = invoice.stringValue( "KHKInvoiceId" );
            }
            if ( belegNummer != null ) {
                if ( swapAccounts ) {
                    if ( belegNummer.length() > 9 ) {
                        belegNummer = belegNummer.substring( 0, 9 );
                    }
                } else {
                    if ( belegNummer.length() > 6 ) {
                        belegNummer = belegNummer.substring( 0, 6 );
                    }
                }
            }
            data.add( getValue( new Value( belegNummer ), this.stringSymbol, this.decimal ) );
            final String buchungsText = "Rechnung:" + invoice.stringValue( "KHKInvoiceId" ); 
            final Value buchungsTextValue = new Value( buchungsText );
            data.add( getValue( buchungsTextValue, this.stringSymbol, this.decimal ) );
            // Debit is the revenue account and credit is the customer's Product. Swapping
            // exchanges them, and a cancellation writes them in reverse again, so swap plus cancel
            // puts the revenue account before Product.
            String kontoSoll = getValue( new Value( kontoNr ), this.stringSymbol, this.decimal );
            String kontoHaben = getValue( customer.getValue( "Product" ), this.stringSymbol, this.decimal );
            if ( swapAccounts ) {
                String tempString = kontoHaben;
                kontoHaben = kontoSoll;
                kontoSoll = tempString;
            }
            if ( !cancelInvoice ) {
                data.add( kontoSoll );
                data.add( kontoHaben );
            }
            else {
                data.add( kontoHaben );
                data.add( kontoSoll );
            }
            data.add( getValue( invoice.getValue( "InvoiceTotal" ), this.stringSymbol, this.decimal ) );
            data.add( getValue( date, this.stringSymbol, this.decimal ) );

            // A fixed export cost unit takes precedence over the project's own CostUnit.
            if ( this.fixedExportCostUnit != null ) {
                data.add( getValue( new Value( this.fixedExportCostUnit ), this.stringSymbol, this.decimal ) );
            }
            else {
                data.add( getValue( project.getValue("CostUnit"), this.stringSymbol, this.decimal ) );
            }
            
            if ( addCostCenter ) {
                data.add( getValue( new Value( defaultCostCenter ), this.stringSymbol, this.decimal ) );
            }
            data.add( getValue( new Value( currencyString ), this.stringSymbol, this.decimal ) );
            // Tax kind and tax code are appended raw, without quoting through getValue.
            if ( cancelInvoice ) {
                data.add( this.steuerArtStorno );
            } else {
                data.add( this.steuerArt );
            }
            data.add( steuerCode );

            // The canonical parent of the target must equal the canonical export directory. A
            // Description that contains a path separator, for example, moves the file elsewhere
            // and raises IOException before anything is written.
            String fileName = getExportFileName(invoice, cancelInvoice);
            File exportDir = new File( this.directory + File.separator ).getCanonicalFile();
            File exportParent = new File( fileName ).getCanonicalFile().getParentFile();
            if ( exportParent == null || !exportParent.equals( exportDir ) ) {
                throw new IOException( "Export file name is not located in the export directory: " + fileName );
            }
            // Existence is checked before the writer opens the file, because opening creates it;
            // the header is written only when a single export file is started.
            boolean newFile = ! new File(fileName).exists();
            // Appends only in single-file mode; per-invoice files are replaced on each export.
            PrintWriter out = new PrintWriter( new FileWriter(fileName, this.useSingleExportFile) );
            if (this.useSingleExportFile && newFile) {
                if ( !addCostCenter ) {
                    // The header labels are joined with ';' whatever separator is configured.
                    out.println( "Buchungsdatum;Belegdatum;Belegnummer;Buchungstext;Sollkonto;Habenkonto;Umsatz;Fälligkeit;Kostenträger Haben;Währung;Steuerart;Steuercode");
                }
                else {
                    out.println( "Buchungsdatum;Belegdatum;Belegnummer;Buchungstext;Sollkonto;Habenkonto;Umsatz;Fälligkeit;Kostenträger Haben;Kostenstelle;Währung;Steuerart;Steuercode");
                }
            }
            out.println( data.toString() );
            out.close();
        } catch ( AccessException ex ) {
        }
    }


    /**
     * Builds the target path inside directory: the shared Buchungsimport.csv, or
     * Invoice_<number>_<description>.txt, with an extra Cancel_ for cancellations.
     */
    private String getExportFileName ( Document invoice, boolean cancelInvoice ) {
        if ( this.useSingleExportFile) {
            return this.directory + File.separator + "Buchungsimport.csv";
        }
        else if (!cancelInvoice) {
            return this.directory + File.separator + "Invoice_" + invoice.stringValue("Invoice") + "_"+ invoice.stringValue("Description")  + ".txt";
        }
        else { // cancelInvoice == true
            return this.directory + File.separator + "Invoice_Cancel_" + invoice.stringValue("Invoice")  + "_"+ invoice.stringValue("Description")  + ".txt";
        }
    }

    /**
     * Asks FileUtils.dirFiles for the names that getExportFileName produces in the current mode.
     */
    public File [] getExportFiles() {
        if (this.useSingleExportFile) {
            return FileUtils.dirFiles(this.directory + File.separator + "Buchungsimport.csv");
        } else {
            return FileUtils.dirFiles(this.directory + File.separator + "Invoice_*.txt");
        }
    }


    /**
     * Formats one field. Type 0 is wrapped in symbol, and null gives two symbols, an empty quoted
     * field. Type 2 is printed with two decimals, then '.' is removed and ',' turned into '.'.
     * Types 1, 4, 5 and 6 pass through stringValue, and any other type yields an empty string.
     */
    protected String getValue( Value value, final String symbol, final String decimal ) throws IOException {
        if ( value.getType() == 0 ) {
            if ( value.isNull() ) {
                return symbol + symbol;
            }
            return symbol + value.stringValue() + symbol;
        } else {
            if ( value.getType() == 2 ) {
                // Example: if printPrecision gives "1.234,50", the two replacements produce
                // "1234.50".
                final String betrag = StringUtils.printPrecision( value.doubleValue(), 2);
                String amountStatement = StringUtils.change( ".", "", betrag );
                amountStatement = StringUtils.change( ",", ".", amountStatement );
                return amountStatement;
            } else {
                if ( value.getType() == 4 || value.getType() == 6 || value.getType() == 5 || value.getType() == 1 ) {
                    return value.stringValue();
                }
            }
        }
        return "";
    }
    
    
    
    
    /**
     * Checks for the KHKKostenstellen table only when the datastore is SQL-based; any other
     * datastore is reported as reachable.
     */
    public boolean testKHKConnection() {
        if ( this.datastore instanceof SQLDatastore ) {
            return ( (SQLDatastore)this.datastore ).tableExists( "KHKKostenstellen" );
        }
        return true;
    }


    /**
     * Notifies the workflow group named by the Notifications link in the KHK/Default config, with
     * the booking as context item; without that setting nothing is sent. Send errors are logged,
     * and access or datastore errors while reading the config are ignored, so neither reaches the
     * caller.
     */
    private void sendMail( Document khkBuchung, LocalizedString ls ) {

        ConfigDatastore ds = this.application.getComponentOfType(ConfigDatastore.class);
        Document khkConfig = ds.getConfigDocument("KHK", "Default");

        try {
            if (khkConfig != null && khkConfig.hasValue("Notifications") && !khkConfig.getValue("Notifications").isNull()) {

                Document adminGroup = khkConfig.followLink("Notifications", false);
                SimpleExecutionContext executionContext = new SimpleExecutionContext();
                executionContext.setContextItem(khkBuchung);

                Voters voterResolver = this.application.getComponentOfType(Voters.class);

                List<WorkflowGroup> notifications = new ArrayList<WorkflowGroup>();
                WorkflowConfigRealm workflowConfigRealm = this.application.getComponentOfType( WorkflowConfigRealm.class );
                // The group is found by the Name of the linked document within the current client
                // id.
                WorkflowGroup group = (WorkflowGroup) workflowConfigRealm.find(this.application.getClientId(), WorkflowConfigRealmType.WORKFLOW_GROUP, adminGroup.stringValue("Name"));
                notifications.add(group);

                String message = ls.toString(this.application);

                try {
                    BallotsAndMail.sendNotifications(this.application, notifications, message, null, null, voterResolver, this.application.getUser(), executionContext, null);

                } catch (Exception ex) {
                    BsmLogger.logger.error("Cannot notify on missing vat document", ex);
                }
            }
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
        }
    }
}
