/*
 * Fills an offer print template for one OfferHeader document. It covers plain placeholders
 * (currency, net, tax, total, version, project and manager data) and generated RTF for
 * cost-container tables, an occupation price list and a team section per container. writeData is
 * the only public method: it resets the static maps, calls structurePositions to sort the offer
 * lines into containers, external positions and occupations, and then hands those shared maps to
 * rtfTable, structureTeam and teamAsRTF. getEmployee and getOccupation load a job's employee and
 * occupation for the team. Because all state is static, structurePositions must run before any of
 * the writers.
 */
package de.norvovex.views.offer;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Every method is static and the working data sits in the static fields below; writeData resets
 * the ones it uses at its start, and the helper methods read what that same call has filled in.
 */
public class PrintOffer_Previon {

    /**
     * Taken from the offer document at the start of writeData; the helpers use it to load linked
     * documents and report exceptions, so it must be set before any of them runs.
     */
    protected static Application application;
    /**
     * writeData is synchronized on the class, so only one print at a time rebuilds and reads these
     * shared collections through it.
     */
    protected static Vector containerOrderVector;                                // Vector containing structured containers (budgets/projects) in correct order
    protected static Hashtable namesHashtable;                                   // Hashtable containing DocumentLinks to structured containers and positions as keys and corresponding names as values
    protected static Hashtable jobsHashtable;                                    // Hashtable containing DocumentLinks to projects as keys and a vector of the corresponding offer lines as values
    protected static Hashtable linesHashtable;
    protected static Hashtable amountsHashtable;                                 // Hashtable containing DocumentLinks to structured containers as keys and the corresponding amount as values
    protected static Hashtable firstTier;                                        // Hashtable containing DocumentLinks to first tier structured containers as keys and corresponding subordinated containers as a vector
    protected static Vector miscPositions;                                       // Vector containing DocumentLinks to external positions for printing
    protected static TreeMap occupationsMap;                                     // TreeMap containing names of upper level/parent occupations as keys and their lower level occupation names (as a TreeMap) as values
    protected static TreeMap occupationPriceMap;                                 // TreeMap containing names of upper and lower level occupations as keys and corresponding prices as values
    /**
     * Earliest BeginDatePlanning among the Job sources seen by structurePositions; when set, it
     * replaces the project's planned start as ArbeitsBeginn.
     */
    protected static DateTime firstJobBegin;


    /**
     * Fills the template in a fixed order: currency and money placeholders, version and project
     * header data, then structurePositions, then container tables, occupations and team, and
     * finally ArbeitsBeginn, which depends on firstJobBegin found during structuring. When a
     * linked document fails to load, the failure is reported through application.handleException
     * or ignored, depending on the call, and the affected placeholder keeps its default (empty
     * string, 0 or version 1).
     */
    public static synchronized void writeData( TemplateReplacer template, Document document ) {
        // Fresh collections for this print; they must be replaced before structurePositions fills
        // them, because the table and team writers read whatever they hold afterwards.
        containerOrderVector = new Vector( );
        namesHashtable = new Hashtable( );
        jobsHashtable = new Hashtable( );
        amountsHashtable = new Hashtable( );
        firstTier = new Hashtable( );
        miscPositions = new Vector( );
        occupationsMap = new TreeMap( );
        occupationPriceMap = new TreeMap( );

        application = document.getApplication( );
        // The Projectile component supplies the customization, currencies and the current user
        // used further down.
        Projectile projectile = application.getComponentOfType( Projectile.class );
        // config may be null; the euro symbol check below tests for that before reading it.
        Document config = projectile.getCustomization( "Projectile" );

        OfferHeader offerUtil = new OfferHeader( document );
        // allLines holds the offer line documents that structurePositions later sorts into
        // containers and external positions.
        CollectionDocument allLines = offerUtil.getLines( );

        Document offerProject = null;

        Currency projectCurrency = null;
        boolean setProjectCurrency = false;
        double projectCurrencyRate = 1.0;

        //Offer project and its currency
        if ( !document.getValue( "Project" ).isNull( ) ) {
            try {
                // offerProject is kept for structurePositions and topLink; if loading fails it
                // stays null and the offer prints without project containers.
                offerProject = application.getDocument( document.documentLinkValue( "Project" ) );

                if ( offerProject != null ) {
                    //Project currency
                    if ( offerProject.hasValue( "Currency" ) && !offerProject.getValue( "Currency" ).isNull( ) ) {
                        projectCurrency = projectile.getCurrencyByLink( offerProject.documentLinkValue( "Currency" ) );
                    }
                }
            }
            catch ( AccessException ex ) {
                application.handleException( ex );
            }
            catch ( DatastoreException ex ) {
                application.handleException( ex );
            }
        }

        // Only a project currency that differs from the default currency switches precision and
        // print constant to the project's currency; a project without a currency, or one that uses
        // the default, prints in the default currency.
        if ( projectCurrency != null && !projectCurrency.equals( projectile.getDefaultCurrency( ) ) ) {
            setProjectCurrency = true;
        }

        //Format doubles/Euro symbol
        double sum = document.doubleValue( "Amount" );
        double total = document.doubleValue( "OfferTotal" );

        // The start value 2 is always replaced by one of the two branches that follow.
        int printPrecision = 2;
        String printConstant = "";
        String symbol1 = "";
        if ( !setProjectCurrency ) {
            printPrecision = projectile.getDefaultCurrency( ).getPrecision( );
            printConstant = projectile.getDefaultCurrency( ).getPrintConstant( );
            symbol1 = printConstant;
        }
        else {
            printPrecision = projectCurrency.getPrecision( );
            printConstant = projectCurrency.getPrintConstant( );
            symbol1 = printConstant;
        }

        symbol1 = printConstant;
        // The RTF euro symbol replaces the constant only when the customization has
        // PrintEuroSymbol set to true and the constant is exactly "EUR". symbol1 also heads the
        // amount column of every container table built by rtfTable.
        if ( config != null && config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) && printConstant.equals( "EUR" ) ) {
            symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;
        }
        template.replace( "Waehrung", symbol1 );
        template.replace( "Nettobetrag", StringUtils.printPrecision( sum * projectCurrencyRate, printPrecision ) );

        //Mehrwertsteuer
        DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
        Document taxDocument = null;

        try {
            // If loading the tax document fails, taxDocument stays null and MwSt receives the
            // string form of 0.0.
            taxDocument = application.getDocument( taxLink );
        }
        catch ( AccessException ex ) {
            application.handleException( ex );
        }
        catch ( DataNotFoundException ex ) {
            application.handleException( ex );
        }

        double tax = 0.0;
        if ( taxDocument != null ) {
            tax = taxDocument.doubleValue( "TaxAmount" );
        }
        template.replace( "MwSt", (new Value( tax )).stringValue( ) );

        // From here tax holds the surcharge amount, not the rate. Both figures are rounded first,
        // e.g. total 119.004 and net 100.001 at precision 2 give 119.00 - 100.00, about 19.00, so
        // the surcharge matches the difference of the rounded net and gross figures.
        tax = Value.round( total, printPrecision ) - Value.round( sum, printPrecision );
        template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( tax * projectCurrencyRate, printPrecision ) );
        template.replace( "Gesamtbetrag", StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ) );

        // Header values start as 1 or empty strings, so each placeholder below still gets a value
        // when the project cannot be loaded.
        int versionNumber = 1;
        String projektNummer = "";
        String projektBezeichnung = "";
        String projektDauerWochen = "";
        String angebotsNummer = "";
        String angebotsDescription = "";
        String managerName = "";
        String projektBeginn = "";
        // Cleared before structurePositions runs, so a date from an earlier print cannot reach
        // ArbeitsBeginn.
        firstJobBegin = null;
        
        // Offer holds the offer number string of this header; it is also used to exclude this
        // offer from the version query below.
        angebotsNummer = document.stringValue( "Offer" );

        if ( !document.getValue( "Description" ).isNull( ) ) {
            angebotsDescription = document.stringValue( "Description" );
        }

        if ( !document.getValue( "Project" ).isNull( ) ) {
            try {
                Document project = application.getDocument( document.documentLinkValue( "Project" ) );
                if ( project != null ) {
                    // Selects other offers of the same project with status "Offer Included" and an
                    // OfferDate on or before this offer's date; the query runs with access control
                    // disabled.
                    Query query = new Query( );
                    query.setAccessControl( false );
                    query.setDocumentType( "OfferHeader" );
                    query.add( Query.exp( "OfferStatus", "=", new Value( "Offer Included" ) ) );
                    query.add( Query.exp( "OfferDate", "<=", document.getValue( "OfferDate" ) ) );
                    query.add( Query.exp( "Offer", "!=", document.getValue( "Offer" ) ) );
                    query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
                    // For example, two matching earlier offers give versionNumber 1 + 2 = 3.
                    CollectionDocument result = application.performQuery( query );

                    // The version is one plus the number of included offers of the same project
                    // dated up to this offer, excluding this offer itself.
                    versionNumber += result.getDocumentCount( ); //add to previous offers

                    projektNummer = project.stringValue( "Project" );
                    projektBezeichnung = project.stringValue( "Description" );

                    Project projectUtil = new Project( project );

                    //Project manager
                    ValueList managers = projectUtil.getProjectManagers( );
                    // Only the first listed project manager is printed.
                    if ( managers.size( ) > 0 ) {
                        DocumentLink managerLink = managers.get( 0 ).documentLinkValue( );
                        Document manager = null;

                        // Access control is disabled on the link before loading; an
                        // AccessException is swallowed and leaves managerName empty.
                        managerLink.setAccessControl( false );

                        try {
                            manager = application.getDocument( managerLink );
                        }
                        catch ( AccessException ex ) {
                        }
                        catch ( DatastoreException e ) {
                            application.handleException( e );
                        }

                        // The name is the first name, a space and the last name; with only a last
                        // name the result starts with a space, and with neither it stays empty.
                        if ( manager != null ) {
                            //Zusammen fügen aus Vor- und Nachname
                            if ( manager.hasValue( "FirstName" ) && !manager.getValue( "FirstName" ).isNull( ) ) {
                                managerName += manager.stringValue( "FirstName" );
                            }
                            if ( manager.hasValue( "Name" ) && !manager.getValue( "Name" ).isNull( ) ) {
                                managerName += " " + manager.stringValue( "Name" );
                            }
                        }
                    }

                    //Get planned start/end date from main project to calculate project duration
                    DateTime beginPro = project.dateValue( "ProjectBeginDatePlanning" );
                    DateTime endPro = project.dateValue( "ProjectEndDatePlanning" );

                    //Arbeitsstart
                    if ( beginPro != null ) {
                        // projektBeginn is only a fallback: the earliest planned job start found
                        // by structurePositions overrides it at the end of writeData.
                        projektBeginn = beginPro.getDateString( );
                    }

                    //Projektdauer
                    if ( beginPro != null && endPro != null ) {
                    // Whole weeks between planned start and end, truncated. For example 20 days
                    // give 1,728,000,000 ms / 604,800,000 ms = 2. Spans under a week, and end
                    // dates before the start, give 0 or less and are raised to 1. The divisor
                    // 604,800,000 still fits in an int.
                    long msecs = endPro.getTime( ).getTime( ) - beginPro.getTime( ).getTime( );
                    int dauerWeeks = (int) (msecs / (1000 * 60 * 60 * 24 * 7));
                    
                    if ( dauerWeeks < 1 ) {
                        dauerWeeks = 1;
                    }
                    
                    projektDauerWochen = (new Value( dauerWeeks )).stringValue( );
                    }
                }

            }
            catch ( AccessException ex ) {
            }
            catch ( DataNotFoundException ex ) {
            }
        }

        template.replace( "VersionsNummer", "" + versionNumber );
        template.replace( "ProjektNummer", projektNummer );
        template.replace( "ProjektBezeichnung", projektBezeichnung );
        template.replace( "AngebotsNummer", angebotsNummer );
        template.replace( "AngebotsDescription", angebotsDescription );
        template.replace( "ManagerName", managerName );
        template.replace( "DauerWochen", projektDauerWochen );

        //Sort positions and structure containers
        structurePositions( offerProject, allLines, application );

        DocumentLink topLink = offerProject != null ? new DocumentLink( offerProject ) : null;

        // When no offer line is grouped directly under the top project, its amount entry is
        // dropped, so the table loop below prints no table for it; its subprojects keep their own
        // amounts.
        if ( topLink != null && !jobsHashtable.containsKey( topLink ) ) {
            amountsHashtable.remove( topLink );
        }

        String userEmail = "";
        // The current user's Email fills UserEmail; a user without one, or no user, leaves it
        // empty.
        Document user = projectile.getUser( );

        if ( user != null && !user.getValue( "Email" ).isNull( ) ) {
            userEmail = user.stringValue( "Email" );
        }

        template.replace( "UserEmail", userEmail );

        //Write container table parts
        String rtf = "";
        // tableIndex counts the tables written so far and is passed to rtfTable.
        int tableIndex = 0;
        for ( int containerIndex = 0; containerIndex < containerOrderVector.size( ); containerIndex++ ) {
            DocumentLink link = (DocumentLink) containerOrderVector.elementAt( containerIndex );
            String name = (String) namesHashtable.get( link );

            // Containers without an amount are skipped, so a subproject without offer lines gets
            // no table. Otherwise a container prints when it passes the mode-0 comparison against
            // topLink, which the trailing comment marks as the project top, or when it is a
            // first-tier subproject. Second-tier subprojects appear only as rows inside their
            // first-tier table.
            if ( amountsHashtable.containsKey( link ) && ( new Value( link ).compareTo( (byte) 0, new Value( topLink ) ) || firstTier.containsKey( link ) ) ) { //write project top
                Vector subProjectLinks = new Vector( );
                if ( firstTier.containsKey( link ) ) {
                    // For the top project this is the vector of its direct sources stored in
                    // structurePositions; for a first-tier subproject it lists its subprojects
                    // followed by the sources of lines booked directly on it.
                    subProjectLinks = (Vector) firstTier.get( link );
                }
                rtf += rtfTable( application, template, name, link, symbol1, subProjectLinks, tableIndex );
                tableIndex++;
            }
        }

        if ( miscPositions.size( ) > 0 ) { //write external positions
            // External positions form one final table with a null container link, so rtfTable uses
            // the sum of their rows as that table's total.
            rtf += rtfTable( application, template, "Fremdleistungen", null, symbol1, miscPositions, tableIndex );
        }

        // All table fragments go into the single "Test" placeholder, in containerOrderVector
        // order.
        template.replace( "Test", rtf );

        //Replace Taetigkeiten
        Iterator iterator = occupationsMap.keySet( ).iterator( );
        while ( iterator.hasNext( ) ) {
            String occupationName = (String) iterator.next( );

            String priceStatement = " ";
            if ( occupationPriceMap.containsKey( occupationName ) ) {
                double price = ( (Value) occupationPriceMap.get( occupationName ) ).doubleValue( );
                // Rates always print with two decimals, independent of printPrecision.
                priceStatement = StringUtils.printPrecision( price, 2 );

                template.replacePosition( "Taetigkeiten", "OberBezeichnung", occupationName );
                template.replacePosition( "Taetigkeiten", "Bezeichnung", occupationName );
                template.replacePosition( "Taetigkeiten", "Satz", priceStatement );
            }

            if ( occupationsMap.containsKey( occupationName ) ) {
                TreeMap subOccupations = (TreeMap) occupationsMap.get( occupationName );

                Iterator iteratorSub = subOccupations.keySet( ).iterator( );
                while ( iteratorSub.hasNext( ) ) {
                    String subName = (String) iteratorSub.next( );

                    // A sub-occupation without a price prints a single space in the rate column.
                    if ( occupationPriceMap.containsKey( subName ) ) {
                        double price = ( (Value) occupationPriceMap.get( subName ) ).doubleValue( );
                        priceStatement = StringUtils.printPrecision( price, 2 );
                    }
                    else {
                        priceStatement = " ";
                    }

                    template.replacePosition( "Taetigkeiten", "OberBezeichnung", " " );
                    template.replacePosition( "Taetigkeiten", "Bezeichnung", subName );
                    template.replacePosition( "Taetigkeiten", "Satz", priceStatement );
                }
            }
        }
        
        //Write out team (container/occupation/employee)
        structureTeam( containerOrderVector, template );
        
        //Write out project begin if first job begin is available
        if(firstJobBegin != null){
            // A job start found during structuring takes precedence over the project's planned
            // start; with neither, ArbeitsBeginn is empty.
            projektBeginn = firstJobBegin.getDateString( );
        }

        template.replace( "ArbeitsBeginn", projektBeginn );

    }


    /**
     * Structure positions for rtf output
     * @param offerProject top level project document
     * @param lines collection document containing all positions
     * @param application: application instance
     */
    private static void structurePositions( Document offerProject, CollectionDocument lines, Application application ) {
        // Without an offer project (topLink null) there are no containers, and its lines are still
        // sorted below, so the external positions and occupations print.
        DocumentLink topLink = offerProject != null ? new DocumentLink( offerProject ) : null;
        // Registering the top project first puts it at the head of containerOrderVector, so its
        // table prints before any subproject.
        if ( topLink != null ) {
            topLink.setAccessControl( false );

            containerOrderVector.addElement( topLink );
            namesHashtable.put( topLink, offerProject.stringValue( "Description" ) );
        }

        //Used later and structured in the following to determine subordinated projects and their position and write out book entries/titles and sums
        ValueList directSubProjects = new ValueListImpl( );

        if ( offerProject != null ) {
            // The project's "Subprojects" collection supplies the direct children; without a
            // project the list stays empty and the loop below does nothing.
            directSubProjects = offerProject.collectionValue( "Subprojects" );
        }

        //Register every direct subproject and its own subprojects
        for ( int outer = 0; outer < directSubProjects.size( ); outer++ ) {

            // Each first-tier subproject is added to containerOrderVector before its own
            // subprojects, giving the order parent, children, next parent. For example, top T with
            // subprojects A (children A1, A2) and B yields T, A, A1, A2, B.
            DocumentLink link = directSubProjects.get( outer ).documentLinkValue( );
            link.setAccessControl( false );
            containerOrderVector.addElement( link );
            // The empty vector marks the link as first tier even if it cannot be loaded; it is
            // replaced below by the list of its subprojects when loading works.
            firstTier.put( link, new Vector( ) );
            Document subProject = null;

            try {
                // A missing subproject (DataNotFoundException) is ignored: it keeps its place in
                // the order but gets no name and no subproject list.
                subProject = application.getDocument( link );
            }
            catch ( DataNotFoundException ex ) {
            }
            catch ( AccessException ex ) {
                application.handleException( ex );
            }

            if ( subProject != null ) {
                namesHashtable.put( link, subProject.stringValue( "Description" ) );

                ValueList subProjects = new ValueListImpl( );

                subProjects = subProject.collectionValue( "Subprojects" );

                //Write sub titles/positions
                Vector subsVector = new Vector( );

                // Second-tier links go both into the parent's subsVector, where they become table
                // rows, and into containerOrderVector.
                for ( int inner = 0; inner < subProjects.size( ); inner++ ) {
                    DocumentLink ulink = subProjects.get( inner ).documentLinkValue( );
                    subsVector.addElement( ulink );
                    ulink.setAccessControl( false );

                    containerOrderVector.addElement( ulink );

                    Document subSubProject = null;
                    try {
                        subSubProject = application.getDocument( ulink );
                    }
                    catch ( DataNotFoundException ex ) {
                    }
                    catch ( AccessException ex ) {
                        application.handleException( ex );
                    }
                    
                    if(subSubProject != null){ //add project caption if possible
                        // Second-tier names carry the caption of the Project document type as a
                        // prefix; a subproject that cannot be loaded gets no name, and rtfTable
                        // then falls back to the application caption.
                        namesHashtable.put( ulink, application.getCaption( "Document", "Project" ) + " " + subSubProject.stringValue( "Description" ) );
                    }
                }
                // This vector is the same object that the line loop below fetches from firstTier,
                // so sources booked directly on this subproject are appended after its
                // subprojects.
                firstTier.put( link, subsVector );
            }

        }
        //write line containers:
        for ( int i = 0; i < lines.getDocumentCount( ); i++ ) { //loop through offer lines &check budget/job
            // Each line falls into one of three cases by its Source: a Job or Budget, another
            // loaded document, or an empty or unreadable source; the last two become external
            // positions.
            Document line = lines.getDocument( i );

            Document sourceDoc = null;

            try {
                // A missing source document (DataNotFoundException) is ignored, and the line is
                // then handled like a line without a source.
                DocumentLink link = line.getValue( "Source" ).documentLinkValue( );
                if ( link != null ) {
                    link.setAccessControl( false );
                    sourceDoc = application.getDocument( link );
                }
            }
            catch ( DataNotFoundException ex ) {
            }
            catch ( AccessException ex ) {
                application.handleException( ex );
            }

            if ( sourceDoc != null ) {
                Document project = null;
                // Jobs and budgets are grouped under the project stored in their own Project
                // field.
                if ( sourceDoc.getType( ).equals( "Job" ) || sourceDoc.getType( ).equals( "Budget" ) ) {

                    //Get main project:
                    if ( !sourceDoc.getValue( "Project" ).isNull( ) ) {
                        try {
                            DocumentLink projectLink = sourceDoc.getValue( "Project" ).documentLinkValue( );

                            if ( projectLink != null ) {
                                projectLink.setAccessControl( false ); //allow access to superordinated projects
                                project = application.getDocument( projectLink );
                            }

                            //Hashtable: DocumentLink to subordinated project as key and list of links to corresponding subbudgets + jobs
                            DocumentLink sourceLink = new DocumentLink( sourceDoc );

                            // If that project cannot be loaded, the line adds no amount and joins
                            // no group; a Job still contributes its occupation and start date
                            // below.
                            if ( project != null ) {
                                //Add amounts and position names for known containers
                                if ( namesHashtable.containsKey( projectLink ) ) {

                                    // Lines of 100 and 50 on the same project give it 150: the
                                    // first line stores its AmountExternal Value as it is, later
                                    // lines replace it with a new sum Value.
                                    if ( !amountsHashtable.containsKey( projectLink ) ) { //init highest level amount
                                        amountsHashtable.put( projectLink, line.getValue( "AmountExternal" ) );
                                    }
                                    else { //add up amounts
                                        Value amountSum = (Value) amountsHashtable.get( projectLink );
                                        double sum = amountSum.doubleValue( );
                                        sum += line.doubleValue( "AmountExternal" );
                                        amountsHashtable.put( projectLink, new Value( sum ) );
                                    }

                                    Vector subsVector = new Vector( );//Empty subsVector for subsequent budgets/jobs

                                    // For a first-tier subproject this fetches the stored vector
                                    // itself, so the add below changes firstTier directly; for any
                                    // other project the fresh vector is kept only when the project
                                    // is the top project.
                                    if ( firstTier.containsKey( projectLink ) ) {
                                        subsVector = (Vector) firstTier.get( projectLink );
                                    }

                                    // A source link is listed once even when several lines share
                                    // a source, and its amount is the sum of those lines.
                                    if ( !subsVector.contains( sourceLink ) ) {
                                        subsVector.add( sourceLink ); //add current budget/project
                                    }
                                    // For example, two lines from the same job with 30 and 20 give
                                    // the job 50.
                                    Value sourceAmount = line.getValue( "AmountExternal" );
                                    if ( amountsHashtable.containsKey( sourceLink ) ) {
                                        sourceAmount = new Value( ( (Value) amountsHashtable.get( sourceLink ) ).doubleValue( ) + line.doubleValue( "AmountExternal" ) );
                                    }
                                    amountsHashtable.put( sourceLink, sourceAmount ); //add amount for this budget/project to hashtable

                                    String posName = line.stringValue( "Description" );

                                    // Storing the vector makes the top project a firstTier key;
                                    // the table loop and structureTeam rely on that key to treat
                                    // it like a first-tier container.
                                    if ( new Value( projectLink ).compareTo( (byte) 0, new Value( topLink ) ) ) {
                                        firstTier.put( projectLink, subsVector );
                                    }

                                    // Each line overwrites the name, so the source's row shows the
                                    // description of the last line seen for it.
                                    namesHashtable.put( sourceLink, posName ); //namesHashtable---> position name
                                }

                                //Collect lines per project
                                {
                                    // The only reader shown is writeData, which checks its keys to
                                    // decide whether the top project keeps its amount.
                                    if ( !jobsHashtable.containsKey( projectLink ) ) {
                                        Vector vector = new Vector( );
                                        vector.addElement( line );
                                        jobsHashtable.put( projectLink, vector );
                                    }
                                    else {
                                        Vector vector = (Vector) jobsHashtable.get( projectLink );
                                        vector.addElement( line );
                                        jobsHashtable.put( projectLink, vector );
                                    }
                                }

                                //Add up amount to all parents
                                {
                                    // getParent() is checked before getParent(false) loads the
                                    // parent, and the walk goes on until there is no parent. Each
                                    // ancestor that passes the mode-1 comparison against topLink
                                    // gets this line's amount added. For example, a line of 40 on
                                    // a second-tier project adds 40 to that project above and,
                                    // through this walk, to its first-tier parent when that parent
                                    // passes the comparison.
                                    Document parent = project;
                                    Project parentUtil = new Project( parent );

                                    //Loop through parent documents
                                    while ( parentUtil.getParent( ) != null ) {
                                        parent = parentUtil.getParent( false );
                                        parentUtil = new Project( parent );

                                        DocumentLink parentLink = new DocumentLink( parent );
                                        parentLink.setAccessControl( false );

                                        if ( new Value( parentLink ).compareTo( (byte) 1, new Value( topLink ) ) ) {

                                            if ( !amountsHashtable.containsKey( parentLink ) ) { //init amount parent container
                                                amountsHashtable.put( parentLink, line.getValue( "AmountExternal" ) );
                                            }
                                            else { //add up parent container amount amounts
                                                Value amountSum = (Value) amountsHashtable.get( parentLink );
                                                double sum = amountSum.doubleValue( );
                                                sum += line.doubleValue( "AmountExternal" );
                                                amountsHashtable.put( parentLink, new Value( sum ) );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch ( DataNotFoundException ex ) {
                        }
                        catch ( AccessException ex ) {
                            application.handleException( ex );
                        }
                    }
                    
                    //Add to maps of occupations and prices:
                    if ( sourceDoc.getType( ).equals( "Job" ) ) {
                        
                        //Job begin (planning) date
                        if(!sourceDoc.getValue( "BeginDatePlanning" ).isNull( ) ) {
                            // Keeps the earliest planned job start: a later job's date replaces it
                            // only when firstJobBegin.compare reports the stored value as greater.
                            if(firstJobBegin == null){
                                firstJobBegin = sourceDoc.dateValue( "BeginDatePlanning" );
                            }else
                            {
                                DateTime thisJobBegin = sourceDoc.dateValue( "BeginDatePlanning" );
                                if(firstJobBegin.compare( thisJobBegin ) > 0){
                                    firstJobBegin = new DateTime(thisJobBegin);
                                }
                            }
                        }
                        
                        // Jobs without an Occupation add nothing to the occupation list.
                        if ( !sourceDoc.getValue( "Occupation" ).isNull( ) ) {
                            DocumentLink occupationLink = sourceDoc.documentLinkValue( "Occupation" );
                            occupationLink.setAccessControl( false );
                            Document occupationDoc = null;

                            try {
                                occupationDoc = application.getDocument( occupationLink );
                            }
                            catch ( DataNotFoundException ex ) {
                                // Unlike the source lookup, a missing occupation is reported
                                // through handleException.
                                application.handleException( ex );
                            }
                            catch ( AccessException ex ) {
                                application.handleException( ex );
                            }

                            if ( occupationDoc != null ) {
                                // Occupations are keyed by their "Occupation" name, so two
                                // occupation documents with the same name share one entry, and the
                                // price read last wins.
                                String key = occupationDoc.stringValue( "Occupation" );
                                Value price = occupationDoc.getValue( "HourlyPrice" );

                                //Occupation has no parent: use as key
                                if ( occupationDoc.getValue( "ParentOccupation" ).isNull( ) ) {
                                    // A top-level occupation gets an empty child map only if it
                                    // has none yet, keeping any children registered earlier by
                                    // other jobs.
                                    if ( !occupationsMap.containsKey( key ) ) {
                                        occupationsMap.put( key, new TreeMap( ) );
                                    }
                                    occupationPriceMap.put( key, price );
                                }
                                else {

                                    DocumentLink topOccupationLink = occupationDoc.documentLinkValue( "ParentOccupation" );
                                    topOccupationLink.setAccessControl( false );
                                    Document topOccupationDoc = null;

                                    try {
                                        topOccupationDoc = application.getDocument( topOccupationLink );
                                    }
                                    catch ( DataNotFoundException ex ) {
                                        application.handleException( ex );
                                    }
                                    catch ( AccessException ex ) {
                                        application.handleException( ex );
                                    }

                                    if ( topOccupationDoc != null ) {
                                        String topKey = topOccupationDoc.stringValue( "Occupation" );
                                        // Sub-occupations are stored under the parent's name,
                                        // creating the parent's entry when no job uses the parent
                                        // itself; such a parent then has no price entry.
                                        TreeMap subOccupations = new TreeMap( );
                                        if(occupationsMap.containsKey( topKey )){
                                            subOccupations = (TreeMap)occupationsMap.get( topKey );
                                        }
                                        subOccupations.put( key, key );
                                        occupationsMap.put( topKey, subOccupations );
                                        occupationPriceMap.put( key, price );
                                    }
                                }
                            }
                        }
                    }
                }
                else { //sources other than jobs and budgets are external positions
                    // External positions are keyed by the line's own link, so each line gets its
                    // own row even when several lines share a source.
                    DocumentLink posLink = new DocumentLink( line );
                    miscPositions.addElement( posLink );
                    namesHashtable.put( posLink, line.stringValue( "Description" ) );
                    // A later line cannot add to this amount, because each line has its own key.
                    double amount = line.doubleValue( "AmountExternal" );
                    amountsHashtable.put( posLink, new Value( amount ) );
                }

            }
            else { //lines without source document are external positions
                // Same handling as above, for lines whose source is empty or could not be loaded.
                DocumentLink posLink = new DocumentLink( line );
                miscPositions.addElement( posLink );
                namesHashtable.put( posLink, line.stringValue( "Description" ) );
                double amount = line.doubleValue( "AmountExternal" );
                amountsHashtable.put( posLink, new Value( amount ) );
            }

        }
    }

    
    /**
     * Returns one RTF section: a heading with name, a header row whose amount column is headed by
     * currency, one row per entry of subProjectLinks, and a bold total row. It also adds a
     * "Punkte" template position with the same name and total, so the summary list follows the
     * table order. It reads namesHashtable and amountsHashtable, so structurePositions must have
     * run first.
     */
    protected static String rtfTable( Application application, TemplateReplacer template, String name, DocumentLink link, String currency, Vector subProjectLinks, int index ) {

        String rtfTopic = "";
        rtfTopic += "{\\*\\bkmkstart _Toc25373552}{\\listtext\\pard\\plain\\s16 \\b\\f17\\cgrid ";
        rtfTopic += "\\hich\\af17\\dbch\\af0\\loch\\f17 5.2\\tab}}\\pard\\plain ";
        rtfTopic += "\\s16\\fi-576\\li576\\sb240\\sl320\\slmult0\\keepn\\widctlpar";
        rtfTopic += "\\jclisttab\\tx576\\ls31\\ilvl1\\adjustright \\b\\f17\\lang2055\\cgrid ";
        // The container name is inserted into the heading markup as it is.
        rtfTopic += "{\\lang1031 " + name;
        rtfTopic += "\\par }\\pard\\plain \\s19\\sl-300\\slmult0\\widctlpar\\adjustright ";
        rtfTopic += "\\fs20\\lang2055\\cgrid ";
        rtfTopic += "{ \\par ";

        String rtfTable = "";
        rtfTable += "\\par }\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 ";
        rtfTable += "\\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
        rtfTable += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 ";
        rtfTable += "\\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
        rtfTable += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
        rtfTable += "\\clbrdrr\\brdrs\\brdrw10 \\clcfpat1\\clcbpat8\\clshdng1000\\cltxlrtb ";
        rtfTable += "\\cellx6804\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
        rtfTable += "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\clcfpat1\\clcbpat8\\clshdng1000\\cltxlrtb ";
        rtfTable += "\\cellx8647\\pard\\plain \\s15\\sl-300\\slmult0";
        rtfTable += "\\widctlpar\\intbl\\adjustright \\fs20\\lang2055\\cgrid ";
        rtfTable += "{\\f16 Bezeichnung\\cell }\\pard ";
        // The currency text chosen in writeData, the constant or the RTF euro symbol, heads the
        // amount column.
        rtfTable += "\\s15\\qr\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright {\\f16 " + currency + "}{\\lang1031 \\cell }\\pard\\plain ";
        rtfTable += "\\widctlpar\\intbl\\adjustright \\fs20\\lang1031\\cgrid ";
        rtfTable += "{\\row }";

        //Write positions values
        //Structuring:
        //Project A (first tier project): 1st position, 2nd position, Project: B, 3rd position
        //Project A: amount of this structured container
        //Project B: amount of this structured container
        String rtfLine = "";
        // The row sum is used only as the total of tables without a container link.
        double sum = 0;
        for ( int i = 0; i < subProjectLinks.size( ); i++ ) {
            DocumentLink subLink = (DocumentLink) subProjectLinks.elementAt( i );
            // The row label falls back to the application caption for links that
            // structurePositions never named.
            String subName = application.getCaption( subLink, false );
            if ( namesHashtable.containsKey( subLink ) ) {
                subName = (String) namesHashtable.get( subLink );
            }

            double subPrice = 0;
            // Links without an amount print 0 and add nothing to the sum.
            if ( amountsHashtable.containsKey( subLink ) ) {
                subPrice = ( (Value) amountsHashtable.get( subLink ) ).doubleValue( );
            }
            sum += subPrice;

            rtfLine += "\\trowd \\trgaph70\\trbrdrt";
            rtfLine += "\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 ";
            rtfLine += "\\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
            rtfLine += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx6804";
            rtfLine += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
            rtfLine += "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx8647\\pard\\plain \\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright ";
            rtfLine += "\\fs20\\lang2055\\cgrid {\\f16\\lang1031 " + subName + "\\cell }\\pard ";
            // Row amounts always print with two decimals.
            rtfLine += "\\s15\\qr\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright {\\f16\\lang1031 " + StringUtils.printPrecision( subPrice, 2 ) + "\\cell }\\pard\\plain ";
            rtfLine += "\\widctlpar\\intbl\\adjustright \\fs20\\lang1031\\cgrid {\\row }\\pard \\widctlpar\\adjustright ";
        }

        //Use the container amount, or the sum of the positions if there is no container
        double price = 0;
        // A container's total is its own accumulated amount and can differ from the row sum,
        // because the rows come from the vector while the total comes from amountsHashtable.
        if ( link != null ) {
            price = ( (Value) amountsHashtable.get( link ) ).doubleValue( );
        }
        else {
            // For the external positions table, rows of 200 and 300 give a total of 500.
            price = sum;
        }

        //Projektsumme
        template.replacePosition( "Punkte", "ProjektPunkt", name );
        template.replacePosition( "Punkte", "ProjektSumme", StringUtils.printPrecision( price, 2 ) );

        rtfLine += "\\trowd \\trgaph70\\trbrdrt";
        rtfLine += "\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 ";
        rtfLine += "\\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
        rtfLine += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx6804";
        rtfLine += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
        rtfLine += "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx8647\\pard\\plain \\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright ";
        rtfLine += "\\fs20\\lang2055\\cgrid {\\b\\f16\\lang1031 " + name + "\\cell }\\pard ";
        rtfLine += "\\s15\\qr\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright {\\b\\f16\\lang1031 " + StringUtils.printPrecision( price, 2 ) + "\\cell }\\pard\\plain ";
        rtfLine += "\\widctlpar\\intbl\\adjustright \\fs20\\lang1031\\cgrid {\\row }\\pard \\widctlpar\\adjustright ";

        // Each fragment ends with an opening brace; writeData joins the fragments without
        // separators.
        String rtfClosing = "{";
        String result;
        if ( index == 0 ) {
            result = rtfTopic + rtfTable + rtfLine + rtfClosing;
        }
        else {
            result = rtfTopic + rtfTable + rtfLine + rtfClosing;

        }
        return result;
    }


    /**
     * New RTF output for team (projectManager, employees and respective occupations with headline) of all structured containers
     */
    protected static void structureTeam( Vector containerOrderVector, TemplateReplacer template ) {
        String teamAsRTF = "";
        for ( int containerIndex = 0; containerIndex < containerOrderVector.size( ); containerIndex++ ) {

            DocumentLink link = (DocumentLink) containerOrderVector.elementAt( containerIndex );

            if ( amountsHashtable.containsKey( link ) && firstTier.containsKey( link ) ) { //process only main projects + budgets
                Document containerDoc = null;

                try {
                    containerDoc = application.getDocument( link );
                }
                catch ( DataNotFoundException ex ) {
                    application.handleException( ex );
                }
                catch ( AccessException ex ) {
                    application.handleException( ex );
                }

                //TreeMap containing subordinated employees with employee names as key and corresponding
                //occupations (TreeMap containing occupation name with occupation as key) as value
                TreeMap team = new TreeMap( );
                //Vector containing lower level children (projects/budgets/jobs)
                Vector subProjectLinks = new Vector( );

                //Get corresponding children
                if ( containerDoc != null && firstTier.containsKey( link ) && containerDoc != null ) {
                    // The vector holds subproject, budget and job links; only the job links are
                    // used below.
                    subProjectLinks = (Vector) firstTier.get( link );

                    //Generate team containing employee documents and their occupations
                    for ( int subIndex = 0; subIndex < subProjectLinks.size( ); subIndex++ ) {
                        DocumentLink subLink = (DocumentLink) subProjectLinks.elementAt( subIndex );

                        //Occupation+employee (jobs)
                        if ( subLink.getType( ).equals( "Job" ) ) {
                            //Add employee and occupation (as pair)
                            {
                                // Both helpers load the job document separately; a job without an
                                // employee or without an occupation makes one of them return null,
                                // and the job is skipped.
                                Document employeeDoc = getEmployee( application, subLink );
                                Document occupationDoc = getOccupation( application, subLink );

                                if ( employeeDoc != null && occupationDoc != null ) {

                                    String employeeName = "";

                                    // Team keys are the combined name, so two employees with the
                                    // same first and last name merge into one entry.
                                    if ( employeeDoc.hasValue( "FirstName" ) && !employeeDoc.getValue( "FirstName" ).isNull( ) ) {
                                        employeeName += employeeDoc.stringValue( "FirstName" );
                                    }
                                    if ( employeeDoc.hasValue( "Name" ) && !employeeDoc.getValue( "Name" ).isNull( ) ) {
                                        employeeName += " " + employeeDoc.stringValue( "Name" );
                                    }

                                    // Occupation labels come from getDisplayName(false), while the
                                    // occupation list in writeData uses the "Occupation" field.
                                    String occupationName = occupationDoc.getDisplayName( false );

                                    TreeMap employeeOccupations = new TreeMap( );
                                    if ( team.containsKey( employeeName ) ) {
                                        employeeOccupations = (TreeMap) team.get( employeeName );
                                    }

                                    // A repeated occupation for the same employee is added only
                                    // once; the TreeMap keeps each employee's occupations sorted
                                    // by name.
                                    if ( !employeeOccupations.containsValue( occupationName ) ) {
                                        employeeOccupations.put( occupationName, occupationName );
                                        team.put( employeeName, employeeOccupations );
                                    }
                                }
                            }
                        }
                    }
                }

                // Each container's section is appended, and the whole text replaces "Team" once at
                // the end.
                teamAsRTF += teamAsRTF( containerDoc, team );
            }
        }

        //Write replacements
        template.replace( "Team", teamAsRTF );
    }


    /**
     * Loads the job behind jobLink and then its Employee document; returns null when either load
     * fails or the job has no employee. Access control is switched off on the passed link object
     * itself.
     */
    protected static Document getEmployee( Application application, DocumentLink jobLink ) {

        Document employeeDoc = null;
        Document jobDoc = null;

        jobLink.setAccessControl( false );
        try {
            jobDoc = application.getDocument( jobLink );
        }
        catch ( DataNotFoundException ex ) {
            application.handleException( ex );
        }
        catch ( AccessException ex ) {
            application.handleException( ex );
        }

        if ( jobDoc != null && !jobDoc.getValue( "Employee" ).isNull( ) ) {
            DocumentLink empLink = jobDoc.documentLinkValue( "Employee" );
            empLink.setAccessControl( false );

            //Employee document
            try {
                employeeDoc = application.getDocument( empLink );
            }
            catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            }
            catch ( AccessException ex ) {
                application.handleException( ex );
            }

        }

        return employeeDoc;
    }


    /**
     * Loads the job again and then its Occupation document; returns null when a load fails or when
     * Employee or Occupation is empty.
     */
    protected static Document getOccupation( Application application, DocumentLink jobLink ) {

        Document occupationDoc = null;
        Document jobDoc = null;

        jobLink.setAccessControl( false );
        try {
            jobDoc = application.getDocument( jobLink );
        }
        catch ( DataNotFoundException ex ) {
            application.handleException( ex );
        }
        catch ( AccessException ex ) {
            application.handleException( ex );
        }

        // The occupation is read only for jobs that have an employee and an occupation.
        if ( jobDoc != null && !jobDoc.getValue( "Employee" ).isNull( ) && !jobDoc.getValue( "Occupation" ).isNull( ) ) {

            //Occupation document
            DocumentLink occLink = jobDoc.documentLinkValue( "Occupation" );
            occLink.setAccessControl( false );
            try {
                occupationDoc = application.getDocument( occLink );
            }
            catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            }
            catch ( AccessException ex ) {
                application.handleException( ex );
            }
        }

        return occupationDoc;
    }


    /**
     * Returns an RTF block for one container: a bold title row with the project's Description, a
     * Projektleitung row with the first project manager's name, and a Projekteam row listing each
     * employee with their occupations. The block starts with a closing brace and ends with an
     * opening one, so in a run of blocks each trailing brace pairs with the next block's leading
     * one.
     */
    protected static String teamAsRTF( Document project, TreeMap team ) {
        String rtfTeam = "";
        rtfTeam += "}\\trowd \\trgaph70\\trleft-70\\trkeep\\trbrdrt\\brdrs\\brdrw10 ";
        rtfTeam += "\\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 ";
        rtfTeam += "\\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
        rtfTeam += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
        rtfTeam += "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx8460\\pard\\plain ";
        rtfTeam += "\\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright \\fs20\\lang2055\\cgrid ";
        rtfTeam += "{\\b\\f16\\fs24 " + project.stringValue( "Description" ) + "}{\\b\\fs24 \\cell }\\pard\\plain ";
        rtfTeam += "\\widctlpar\\intbl\\adjustright \\fs20\\lang2057\\cgrid {\\row }\\trowd ";
        rtfTeam += "\\trgaph70\\trleft-70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 ";
        rtfTeam += "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 ";
        rtfTeam += "\\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
        rtfTeam += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
        rtfTeam += "\\cellx2160\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
        rtfTeam += "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
        rtfTeam += "\\cellx4320\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
        rtfTeam += "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx8460";
        rtfTeam += "\\pard\\plain \\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright ";
        rtfTeam += "\\fs20\\lang2055\\cgrid {\\b \\cell }{\\b\\f16 Projektleitung\\cell ";

        //Projektleitung (manager):
        String projectManager = "";

        // Same manager lookup as in writeData: first manager only, first and last name joined by a
        // space; access errors leave the name empty.
        Project projectUtil = new Project( project );

        ValueList managers = projectUtil.getProjectManagers( );
        if ( managers.size( ) > 0 ) {
            DocumentLink managerLink = managers.get( 0 ).documentLinkValue( );
            Document manager = null;

            managerLink.setAccessControl( false );

            try {
                manager = application.getDocument( managerLink );
            }
            catch ( AccessException ex ) {
            }
            catch ( DatastoreException e ) {
                application.handleException( e );
            }

            if ( manager != null ) {
                //Zusammen fügen aus Vor- und Nachname
                if ( manager.hasValue( "FirstName" ) && !manager.getValue( "FirstName" ).isNull( ) ) {
                    projectManager += manager.stringValue( "FirstName" );
                }
                if ( manager.hasValue( "Name" ) && !manager.getValue( "Name" ).isNull( ) ) {
                    projectManager += " " + manager.stringValue( "Name" );
                }
            }

        }

        //Projektteam (with occupations)
        String projectTeam = "";

        // Employees follow in name order. For example, an employee "F L" with occupations Design
        // and Test becomes "F L (Design, Test) \par ".
        Iterator iteratorTeam = team.keySet( ).iterator( );
        while ( iteratorTeam.hasNext( ) ) {
            String employeeName = (String) iteratorTeam.next( );
            projectTeam += employeeName;

            TreeMap employeeOccupations = (TreeMap) team.get( employeeName );
            //List all occupations in brackets after employee name
            int index = 0;
            Iterator iteratorOcc = employeeOccupations.keySet( ).iterator( );
            while ( iteratorOcc.hasNext( ) ) {
                String occupationName = (String) iteratorOcc.next( );
                //Opening bracket for first occupation
                if ( index < 1 ) {
                    projectTeam += " (" + occupationName;
                }
                else {
                    projectTeam += ", " + occupationName;
                }
                index++;
            }

            projectTeam += ") \\par ";
        }

        // The manager cell closes the Projektleitung row; the team text built above goes into the
        // following Projekteam row.
        rtfTeam += "}{\\f16 " + projectManager + "\\cell }\\pard\\plain \\widctlpar\\intbl\\adjustright ";
        rtfTeam += "\\fs20\\lang2057\\cgrid {\\row }\\trowd \\trgaph70\\trleft-70\\trbrdrt";
        rtfTeam += "\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
        rtfTeam += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
        rtfTeam += "\\clvertalt\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
        rtfTeam += "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx2160\\clvertalt\\clbrdrt";
        rtfTeam += "\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
        rtfTeam += "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx4320\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
        rtfTeam += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 ";
        rtfTeam += "\\cltxlrtb \\cellx8460\\pard\\plain ";
        rtfTeam += "\\s15\\sl-300\\slmult0\\widctlpar\\intbl\\adjustright \\fs20\\lang2055\\cgrid ";
        rtfTeam += "{\\b \\cell }{\\b\\f16 Projekteam\\cell }{\\f16 " + projectTeam;
        rtfTeam += "\\cell }\\pard\\plain \\widctlpar\\intbl\\adjustright \\fs20\\lang2057\\cgrid ";
        rtfTeam += "{\\row }\\pard\\plain \\s15\\sl-300\\slmult0";
        rtfTeam += "\\widctlpar\\adjustright \\fs20\\lang2055\\cgrid {";

        return rtfTeam;
    }
}
