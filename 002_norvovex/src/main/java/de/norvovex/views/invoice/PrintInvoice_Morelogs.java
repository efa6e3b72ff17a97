/*
 * Fills an invoice print template with the currency, grouped amounts, tax and project data of one
 * invoice document. writeData does the work in order: it picks the print currency and rate, groups
 * invoice lines by the project of their Job source, marks those projects and all their ancestors
 * as relevant, then builds the container tree text, the row of direct jobs and the list of lines
 * without a Job source. The helpers share three tables built in that order: projectContainers maps
 * each project in the tree to its subprojects, projectJobs maps project links to invoice lines,
 * and relevantProjects holds the links to print. Rows use RTF tab and line-break control words.
 */
package de.norvovex.views.invoice;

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
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PrintInvoice_Morelogs {
    
    /**
     * Replaces every placeholder of the template from the invoice document. All amounts are
     * multiplied by projectCurrencyRate. Totals use the currency's precision, and list rows use
     * two decimals.
     */
    public static void writeData( TemplateReplacer template, Document document ) {

        Application application = document.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Document config = projectile.getCustomization( "Projectile" );

        // allLines is read twice: once for grouping by project, and once more in getPositionsList
        // for the lines without a Job source.
        InvoiceHeader invUtil = new InvoiceHeader(document);

        CollectionDocument allLines = invUtil.getLines();

        // Projekt
        // =====================================================================
        Document invoiceProject = null;

        Currency projectCurrency = null;
        boolean setProjectCurrency = false;
        double projectCurrencyRate = 1.0;

        // Failures to load the project are passed to handleException, and the invoice then prints
        // as if it had no project: default currency and no container tree.
        if( document.hasValue( "Project" ) )
            if( !document.getValue( "Project" ).isNull() )
                try {
                    invoiceProject = application.getDocument( document.documentLinkValue( "Project" ) );
                                    
                    if( invoiceProject != null ) {
                        if ( invoiceProject.hasValue( "Currency" ) ) {
                            if ( !invoiceProject.getValue( "Currency" ).isNull() ) {
                                projectCurrency = projectile.getCurrencyByLink( invoiceProject.documentLinkValue( "Currency" ) );
                            }
                        }
                    }
                }
                catch( AccessException ex ) { application.handleException( ex ); }
                catch( DatastoreException ex ) { application.handleException( ex ); }

        // The project currency only takes effect when it differs from the default currency.
        // Otherwise the default currency's precision and constant are used and the rate stays 1.0.
        if( projectCurrency != null )
            if( !projectCurrency.equals( projectile.getDefaultCurrency() ) )
                setProjectCurrency = true;
        
        // Print
        // =====================================================================
        
        double sum = document.doubleValue( "InvoiceAmount" );
        double total = document.doubleValue( "InvoiceTotal" );
        
        int printPrecision = 2;
        String printConstant = "";
        String symbol1 = "";
        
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

        String printConstant2 = "";
        
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        
        if( !setProjectCurrency )
            printConstant2 = projectile.getSecondaryCurrency().getPrintConstant();
        else {
            printConstant2 = projectile.getDefaultCurrency().getPrintConstant();
            
            try {
                 // The rate is the value of 1.0 in the default currency expressed in the project
                 // currency. If no rate exists, the rate stays 1.0 and amounts print unconverted
                 // in the default currency. For example, a rate of 1.1 turns an amount of
                 // 100.00 into 110.00.
                 projectCurrencyRate = moneyExchange.convert(1.0, printConstant2, printConstant, new DateTime() ); 
            }
            catch( NoExchangeRateException ex ) {
                // Without a rate, the precision and constant fall back to the default currency.
                // The printed symbol then matches the unconverted amounts.
                printPrecision = projectile.getDefaultCurrency().getPrecision();
                printConstant = printConstant2;
            }
        }

        // Set again here because the catch block above may have replaced printConstant.
        symbol1 = printConstant;

        // The RTF euro symbol replaces the code only when the configuration enables it and the
        // final constant is "EUR".
        if( config != null )
            if( config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) )
                if( printConstant.equals( "EUR" ) )
                    symbol1 = PrintOutUtils.EURO_SYMBOL_RTF;

        template.replace( "Waehrung", symbol1 );


        // Container und Positionen
        // =====================================================================

        Hashtable projectContainers = new Hashtable();
        
        Hashtable projectJobs = new Hashtable();
        Hashtable relevantProjects = new Hashtable();
        
        // The container tree is only built under the invoice's own project. Without one,
        // projectContainers stays empty and getContainerList returns "".
        if( invoiceProject != null )
            putProjectContainers( invoiceProject, projectContainers );
        
        // assign all relations to the table
        // ---------------------------------------------------------------------
        
        for( int i = 0; i < allLines.getDocumentCount(); i++ ) {
            
            Document temp = allLines.getDocument(i);

            Document sourceDoc = null;

            // Lines whose source cannot be loaded are skipped after handleException. They are
            // neither grouped here nor listed later.
            if( temp.hasValue( "Source" ) )
                if( !temp.getValue( "Source" ).isNull() ) {
                    DocumentLink sourceLink = temp.documentLinkValue( "Source" );

                    try {
                        sourceDoc = application.getDocument( sourceLink );
                    }
                    catch( AccessException ex ) {
                        application.handleException( ex );
                        continue;
                    }
                    catch( DataNotFoundException ex ) {
                        application.handleException( ex );
                        continue;
                    }
                }

            // Only lines sourced from a Job with a project are grouped. A Job line without a
            // project is excluded here and also by getPositionsList, so it appears in neither
            // list.
            if( sourceDoc != null )
                if( sourceDoc.getType().equals( "Job" ) ) {
                    Job job = new Job(sourceDoc);

                    Document projectDoc = null;

                    if( sourceDoc.hasValue( "Project" ) )
                        if( !sourceDoc.getValue( "Project" ).isNull() )
                            projectDoc = job.getProject( false );

                    if( projectDoc != null ) {
                       
                        // Keys are fresh DocumentLink objects. Lines of the same project land in
                        // one Vector only because Hashtable compares the links with equals, not by
                        // identity.
                        if( !projectJobs.containsKey( new DocumentLink( projectDoc ) ) ) {
                            Vector positions = new Vector();
                            positions.addElement( temp );
                            projectJobs.put( new DocumentLink( projectDoc ), positions ); 
                            
                        }
                        else {
                            Vector positions = (Vector) projectJobs.get( new DocumentLink( projectDoc ) );
                            positions.addElement( temp );
                        }
                    }                    
                }
        }
        
        // Must run after grouping, since relevance is derived from the keys of projectJobs.
        assessProjects( projectJobs, relevantProjects, application );
        
        String list = "";
        
        // Container and position amounts are converted by projectCurrencyRate like the totals,
        // and always printed with two decimals.
        list = getContainerList( invoiceProject, projectContainers, projectJobs, relevantProjects, "", "", symbol1, projectCurrencyRate );
        
        // getContainerList lists only subprojects, so the invoice project's own direct jobs are
        // prepended as the first row.
        if( invoiceProject != null )
            list = getJobsRow( invoiceProject, projectJobs, "", symbol1, projectCurrencyRate ) + list;
        else {
            // Without an invoice project, each job-bearing project gets one unindented row. The
            // order follows the Hashtable enumeration and is not defined.
            Enumeration jobProjects = projectJobs.keys();
            while( jobProjects.hasMoreElements() ) {
                try {
                    list += getJobsRow( application.getDocument( (DocumentLink) jobProjects.nextElement() ), projectJobs, "", symbol1, projectCurrencyRate );
                }
                catch( AccessException ex ) { application.handleException( ex ); }
                catch( DatastoreException ex ) { application.handleException( ex ); }
            }
        }
        
        template.replace( "Container", list );            
        
        list = getPositionsList( allLines, application, symbol1, projectCurrencyRate );
        
        template.replace( "Positions", list );   
                
        // Netto, Mwst
        // =====================================================================
 
        template.replace( "Nettobetrag", StringUtils.printPrecision( sum*projectCurrencyRate, printPrecision ) );
        
        // The MwSt placeholder gets the tax document's TaxAmount as unformatted text. The printed
        // surcharge, by contrast, is computed from the invoice totals.
        DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
        Document taxDocument = null;
        
        try {
            taxDocument = application.getDocument( taxLink );
            
        }
        catch( AccessException e ) { application.handleException( e ); }
        catch( DataNotFoundException e ) { application.handleException( e ); }
        
        double tax = 0.0;
        if( taxDocument != null ) {
            tax = taxDocument.doubleValue( "TaxAmount" ); 
        }
        template.replace( "MwSt", new Value( tax ).stringValue() );
        
        // Example: total 119.00 and sum 100.00 give 19.00. At a rate of 1.1 and precision 2, this
        // prints "20.90".
        tax = total - sum;
        template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( tax*projectCurrencyRate, printPrecision ) );
        template.replace( "Gesamtbetrag", StringUtils.printPrecision( total*projectCurrencyRate, printPrecision ) );
 
        // client, project
        // =====================================================================

        String projektNummer = "";
        String projektBezeichnung = "";
        String projektBeginn = "";
        String projektEnde = "";
        String kostenstelle = "";
        String kundenNummer = "";

        Value temp = document.hasValue( "Project" ) ? document.getValue( "Project" ) : null;
        
        // This if governs only the try block. The invoice number and key below are always set, and
        // failures leave the project fields empty or partly filled, without handleException.
        if( temp != null ) if( ! temp.isNull() )
            try {
                Document project = application.getDocument( temp.documentLinkValue() );
                
                temp = project.hasValue( "Customer" ) ? project.getValue( "Customer" ) : null;
        
                if( temp != null ) if( ! temp.isNull() ) {
                    Document customer = application.getDocument( temp.documentLinkValue() );
                    temp = customer.hasValue( "ContactNumber" ) ? customer.getValue( "ContactNumber" ) : null;
                    
                    if( temp != null ) if( ! temp.isNull() )
                        kundenNummer = temp.stringValue();
                }
                
                projektNummer = project.stringValue( "Project" );
                projektBezeichnung = project.stringValue( "Description" );
                // These fields are read without a hasValue check, unlike Customer and
                // ContactNumber above.
                if( ! project.getValue( "ProjectBeginDatePlanning" ).isNull() )
                    projektBeginn = project.dateValue( "ProjectBeginDatePlanning" ).getDateString();
                if( ! project.getValue( "ProjectEndDatePlanning" ).isNull() )
                    projektEnde = project.dateValue( "ProjectEndDatePlanning" ).getDateString();
                kostenstelle = project.stringValue( "CostUnit" );
            }
            catch( AccessException e ) { }
            catch( DataNotFoundException e ) { }
            
            String rechnungsNummer = "";
            
            rechnungsNummer = document.stringValue( "Description" );
            
            String rechnungsSchluessel = "";
            
            rechnungsSchluessel = document.stringValue( "Invoice" );
 
            template.replace( "ProjektNummer", projektNummer );
            template.replace( "ProjektBezeichnung", projektBezeichnung );
            template.replace( "ProjektBeginn", projektBeginn );
            template.replace( "ProjektEnde", projektEnde );
            template.replace( "KundenNummer", kundenNummer );
            template.replace( "Kostenstelle", kostenstelle );
            template.replace( "RechnungsNummer", rechnungsNummer );
            template.replace( "RechnungsSchluessel", rechnungsSchluessel );
    }

    /**
     * Builds one row per invoice line that has no source or a non-Job source. Lines with a Job
     * source are covered by the container and job rows instead.
     */
    public static String getPositionsList( CollectionDocument allLines, Application application, String currency, double rate ) {
        
        String result = "";
        
        for( int i = 0; i < allLines.getDocumentCount(); i++ ) {
            
            Document temp = allLines.getDocument(i);

            Document sourceDoc = null;

            // Check for Source
            if( temp.hasValue( "Source" ) )
                if( !temp.getValue( "Source" ).isNull() ) {
                    DocumentLink sourceLink = temp.documentLinkValue( "Source" );

                    try {
                        sourceDoc = application.getDocument( sourceLink );
                    }
                    catch( AccessException ex ) {
                        application.handleException( ex );
                        continue;
                    }
                    catch( DataNotFoundException ex ) {
                        application.handleException( ex );
                        continue;
                    }
                }

            // Example: a line "Travel" with AmountExternal 50.00 at rate 1.1 gives "  Travel \tab
            // EUR  \tab 55.00 \n". The row has a double space after the currency.
            if( sourceDoc == null || (sourceDoc.getType().equals( "Job" ) == false )) {
                result += "  " + temp.stringValue( "Description" ) + " \\tab " + currency + " " + 
                          " \\tab " + StringUtils.printPrecision( temp.doubleValue( "AmountExternal" ) * rate, 2 ) + " \\n ";
            }
        }
        
        return result;
    }    

    /**
     * Walks the subproject tree depth first and adds an entry for every project in it, leaves
     * included with an empty collection. getContainerList reads each entry without a null check,
     * so every container it visits must be present.
     */
    public static void putProjectContainers( Document project, Hashtable projectContainers ) {

        CollectionDocument subprojects = new Project( project ).getSubprojects( false, false );

        projectContainers.put( project, subprojects );

        for( int i = 0; i < subprojects.getDocumentCount(); i++ )
            putProjectContainers( subprojects.getDocument(i), projectContainers );

    }    
    
    /**
     * Returns the indented RTF rows for the subtree below project. Each level adds four spaces of
     * indent, and every container is visited, but only those in relevantProjects are printed.
     */
    public static String getContainerList( Document project, Hashtable projectContainers, 
        Hashtable projectJobs, Hashtable relevantProjects, String indent, String oldResult,
        String currency, double rate ) {

        String result = "";

        // no invoiced project means no container tree
        if( project == null )
            return result;
        
        CollectionDocument subprojects = (CollectionDocument) projectContainers.get( project );
        
        indent += "    ";
        
        // The recursive call follows each container's own row, so children print directly beneath
        // their parent.
        for( int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); subprojectIndex++ ) {
            
            Document containerDoc = subprojects.getDocument( subprojectIndex );
            
            // Containers holding invoiced jobs, or lying above such containers, are
            // listed by name.
            if( relevantProjects.containsKey( new DocumentLink( containerDoc ) ) ) {
                result += indent + containerDoc.stringValue( "Description" );

                // Summing of the relevant positions in this container
                
                Vector positions = null;
                
                if( projectJobs.get( new DocumentLink( containerDoc ) ) != null ) {
                    positions = ( Vector ) projectJobs.get( new DocumentLink( containerDoc ) );
                }
                
                // A relevant container without direct job lines is printed as a heading row with
                // no amount. Example: two lines of 40.00 and 60.00 at rate 1.0 give "    Design
                // \tab EUR \tab 100.00 \n".
                if( positions != null ) {
                    
                    double posSum = 0.0;

                    for( int posIndex = 0; posIndex < positions.size(); posIndex++ ) {
                        Document pos = (Document) positions.elementAt( posIndex );
                        posSum += pos.doubleValue( "AmountExternal" );
                    }

                    result += " \\tab " + currency + " \\tab " + StringUtils.printPrecision( posSum * rate, 2 ) + " \\n";
                }
                else {
                    result += " \\n";
                }
            }

            result += getContainerList( containerDoc, projectContainers, projectJobs, relevantProjects, indent, result, currency, rate );
        }     
        
        return result;
    }

    /**
     * Marks each project that has job lines, and every ancestor reached through getParent, in
     * relevantProjects. Only the keys are read later, so "dddd" is just a marker value.
     */
    public static void assessProjects( Hashtable projectJobs, Hashtable relevantProjects, Application application ) {
        
        Enumeration jobKeys = projectJobs.keys();
        
        while( jobKeys.hasMoreElements() ) {
            DocumentLink projectLink = (DocumentLink) jobKeys.nextElement();
            
            relevantProjects.put( projectLink, "dddd" );
            
            // Parent Project rueckwaerts rausfiltern
            Document project = null;
            
            try { 
                project = application.getDocument(projectLink);
            } catch( DatastoreException ex ) {
                application.handleException( ex );
            } catch( AccessException ex ) {
                application.handleException( ex );
            }

            // Climbs until getParent returns null. Ancestors shared by several projects are simply
            // put again, so a Hashtable entry is never duplicated.
            while( ( project = (new Project(project)).getParent( false ) ) != null ) {
                relevantProjects.put( new DocumentLink( project ), "dddd" );
            }
        }
    }

    /**
     * Sums the AmountExternal of one project's own job lines, without its subprojects. It returns
     * "" when the project has no grouped lines, which keeps an invoice project without direct jobs
     * from adding an empty row.
     */
    private static String getJobsRow( Document project, Hashtable projectJobs, String indent, String currency, double rate ) {
        Vector positions = (Vector) projectJobs.get( new DocumentLink( project ) );
        if( positions == null )
            return "";
        double posSum = 0.0;
        for( int posIndex = 0; posIndex < positions.size(); posIndex++ )
            posSum += ((Document) positions.elementAt( posIndex )).doubleValue( "AmountExternal" );
        return indent + project.stringValue( "Description" ) + " \\tab " + currency + " \\tab " + StringUtils.printPrecision( posSum * rate, 2 ) + " \\n";
    }
}
