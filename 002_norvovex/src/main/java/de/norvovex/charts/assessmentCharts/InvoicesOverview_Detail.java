/*
 * Builds a detail report of billed invoices in which job lines are summed into one row per
 * occupation and earnings account, and every other invoice line becomes a row of its own. evaluate
 * reads the Start and End dates and the chart filter data, then loads the relevant projects and
 * their billed invoice headers. It passes those headers through fillReportDocuments and
 * readCollectionDocument, which resolve project, contact, customer, tax and source documents and
 * create the row documents, some of them via createPositionLine. The rows then go to the report
 * engine with a template taken from the first row. createSessionTemplates runs in the constructor
 * and declares the row fields when no template of that name exists yet.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.DeliveryNote;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Each report row is a document of the type named by chartDocumentType, and createSessionTemplates
 * declares its fields; the row code in this class sets values only on those fields.
 */
public class InvoicesOverview_Detail
    extends AbstractReportBasedChart
{

    /**
     * Names the row document type, the session template that describes it and the report
     * definition that evaluate requests, so all three must stay in step.
     */
    private final static String chartDocumentType = "InvoicesOverview_Detail";


    /** For reflexive instantiation */
    public InvoicesOverview_Detail()
    {
    }


    /**
     * The row template is registered here, before evaluate can be called, so rows of
     * chartDocumentType can be created later in the same session.
     */
    public InvoicesOverview_Detail( Application application )
    {
        super( application, chartDocumentType );
        createSessionTemplates( application );
    }


    /**
     * Returns false, marking the result invalid with "No data found", when no rows are produced.
     * Returns true whenever rows exist, even if report generation then fails; in that case the
     * result is marked invalid and carries the exception text. A null Start or End leaves that
     * side of the date range open.
     */
    @SuppressWarnings( "unchecked" )
    public boolean evaluate( Document parameters, ChartResult result )
    {
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ComputationCache recalculateCache = projectile.getComputationCache();

        DateTime begin = parameters.dateValue( "Start" );
        DateTime end = parameters.dateValue( "End" );

        // The filter combines a fresh Filter with the Empty.xml configuration, and getSourceData
        // returns the filtered collections keyed by document type, of which only "Project" is read
        // here.
        ChartInputDataFilter filter = new ChartInputDataFilter(
            application,
            new Filter( application ),
            application.fullname( 
                "./config/charts/Empty.xml" ) );

        // collect data for the given parameters, as we only have a filtered
        // overview: all evaluation data will be filted by the chart parameters
        Map<String, CollectionDocument> inputData = filter.getSourceData( parameters );

        //       0 - projects
        CollectionDocument projects = inputData.get( "Project" );
        Vector relevantProjectLinks = new Vector();
        // When the filter returns no Project collection, all projects are loaded, so the report
        // then covers every project rather than none.
        if( projects == null )
        {
            Query projectQuery = new Query();
            projectQuery.setDocumentType( "Project" );
            projectQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            projects = application.performQuery( projectQuery );
        }
        // The links collected here restrict the invoice load below to these projects.
        for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ )
        {
            relevantProjectLinks.addElement(projects.getDocumentLink( projectIndex ));
        }

        Query invoicesQuery = new Query();
        invoicesQuery.setDocumentType( "InvoiceHeader" );
        invoicesQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        // Only invoices with status BILLED are loaded. Each date bound is inclusive and is added
        // only when given; for example, a Start with no End selects billed invoices dated on or
        // after Start.
        invoicesQuery.add(Query.exp("InvoiceStatus","=",new Value(InvoiceStatus.BILLED.toString())));

        if(begin != null)
        {
            invoicesQuery.add( Query.exp( "InvoiceDate",
                                 ">=",
                                 new Value( begin ) ) );
        }

        if(end != null)
        {
            invoicesQuery.add( Query.exp( "InvoiceDate",
                                 "<=",
                                 new Value( end ) ) );
        }

        // bulkLoad runs the invoice query together with the Project-equals conditions built from
        // the collected links, so only invoices that belong to the relevant projects are returned.
        CollectionDocument invoices = projectile.bulkLoad(
                invoicesQuery,
                projectile.getQueryPackages( "Project",
                                             "=",
                                             relevantProjectLinks ));


        // This collection is created empty and nothing adds to it, so the rows built from this
        // call come from invoices only.
        CollectionDocument deliveryNotes = new CollectionDocumentImpl( application );

        CollectionDocument reportData = fillReportDocuments( invoices,
                                                             deliveryNotes,
                                                             begin,
                                                             end,
                                                             recalculateCache);

        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );

        // Every row is created with the same document type, so the template of the first row
        // serves for the whole report; an empty result skips report creation.
        if( reportData.getDocumentCount() > 0 )
        {
            Document line = reportData.getDocument( 0 );

            // single line templates
            DocumentTemplate template = line.getTemplate();

            // no sql table -> create template from document
            if( template == null )
            {
                template = createChartTemplate( line );
            }

            // set template to report definition
            reportDefinition.setTemplate( template );

            // find out desired output format from parameters
            OutputFormat format = OutputFormat.DEFAULT;
            try
            {
                // A missing Display parameter keeps DEFAULT. CHART is replaced by DEFAULT because
                // the output is a report. A name that OutputFormat cannot resolve raises
                // ClassNotFoundException, which is logged and also falls back to DEFAULT.
                if( !parameters.getValue( "Display" ).isNull() )
                {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );
                    // Not usable here
                    if( format == OutputFormat.CHART )
                    {
                        format = OutputFormat.DEFAULT;
                    }
                }
            }
            catch( ClassNotFoundException ex )
            {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // create report
            String[] fileNames = application.getDownloadableDirectories( "./charts",
                "$charts",
                true );
            // The generated report files go to the first of the downloadable chart directories.
            String outputDirectory = fileNames[0];
            String urlBase = null;
            // Inside a servlet the servlet URL is the base for links in the report; otherwise the
            // ApplicationURL system property, turned into a string, is used.
            if( application instanceof ServletApplication )
            {
                urlBase = ((ServletApplication) application).getServletURL();
            }
            else
            {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }
            try
            {
                Report report = Report.createReport( reportDefinition,
                        reportData,
                        format,
                        urlBase,
                        parameters );

                // The parameter info is formatted first, then any existing footer content is
                // flushed after it, and the combined stream becomes the new footer. The chart's
                // parameters therefore appear ahead of the footer text from the report definition.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo( this ).format(
                    application,
                    parameterInfo
                                                                    );
                Block reportFooter = report.getReportFooter();
                if( reportFooter != null )
                {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }

                report.setReportFooter( parameterInfo );

                //generate report and add report files to chart result
                result.addFiles( report.generate( outputDirectory ) );
            }
            catch( ParseException ex )
            {
                // Each of these failures is handled the same way: the exception is logged and the
                // result is marked invalid with the exception message. The method still reaches
                // the return of true below.
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch( ApplicationException ex )
            {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch( IOException ex )
            {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            catch( BaseException ex )
            {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            return true;
        }
        else
        {
            // No billed invoice produced a row, so no report is generated and the caller gets
            // false.
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
        }

        return false;
    }


    /**
     *  fill report documents with data
     * @param invoices collection document with invoices
     * @param deliveryNotes collection document with deliverynotes
     * @param begin reporting start
     * @param end reporting end
     * @param recalculateCache computation cache
     * @return collection of report lines
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument invoices,
                                                      CollectionDocument deliveryNotes,
                                                      DateTime begin,
                                                      DateTime end,
                                                      ComputationCache recalculateCache )
    {
        // Invoice rows are appended first and delivery-note rows after them, both into the same
        // result collection.
        CollectionDocument result = new CollectionDocumentImpl( application );

        // read invoices
        this.readCollectionDocument(invoices, result);

        // read delivery notes
        this.readCollectionDocument(deliveryNotes, result);

        return result;
    }

   /**
    * For each document, reads the header data, sorts its lines by the type of their source
    * document and then appends rows to result. Job rows come first, one per occupation and
    * earnings account in key order, followed by the other lines group by group. Header values that
    * are missing stay empty strings or null, so rows are still written for such documents.
    */
   protected void readCollectionDocument( 
       CollectionDocument documents
       , CollectionDocument result)
   {
        for( int docIndex = 0; docIndex < documents.getDocumentCount(); docIndex++ )
        {
            // Maps each occupation name to the expense account of the first occupation document
            // found for it within this document.
            Hashtable occupationsExpenseAccounts = new Hashtable();

            // Keyed by the pair of occupation and earnings account, each value is a double array
            // whose slot 0 holds summed hours and slot 1 the summed net amount. The sorted key
            // order sets the order of the job rows. These collections are created anew for each
            // document, so sums never span two invoices.
            TreeMap invoiceOccupations = new TreeMap();
            // all other filter
            Vector itemSheetPositions = new Vector();
            Vector foreignInvoicePositions = new Vector();
            Vector receiptPositions = new Vector();
            Vector drivePositions = new Vector();
            Vector travelPositions = new Vector();
            Vector miscPositions = new Vector();

            Document document = documents.getDocument( docIndex );
            // Any type other than InvoiceHeader is handled as a delivery note, so its key, date
            // and lines are read from the delivery-note fields and helper.
            boolean isInvoice = (document.getType().equals( "InvoiceHeader" ));
            DocumentLink projectLink = null;
            String earningsAccount = "";
            String debitor = "";
            String documentKey = "";
            String documentNumber = "";

            // set document keys
            if( isInvoice )
            {
                documentKey = document.stringValue( "Invoice" );
            }
            else
            {
                documentKey = document.stringValue( "DeliveryNote" );
            }

            // set document description
            if( !document.getValue( "Description" ).isNull() )
            {
                documentNumber = document.stringValue( "Description" );
            }

            //set project data
            if( !document.getValue( "Project" ).isNull() )
            {
                // collect project data
                projectLink = document.documentLinkValue( "Project" );
                Document project = null;
                try
                {
                    project = application.getDocument( projectLink );
                }
                catch( AccessException ex )
                {
                    application.handleException( ex );
                }
                catch( DataNotFoundException ex )
                {
                    application.handleException( ex );
                }

                // project stays null when getDocument threw and the handler returned, so the
                // project data is only read when the lookup succeeded.
                if( project != null && !project.getValue( "Contact" ).isNull() )
                {
                    // The contact's earnings account becomes the document-level account. Job rows
                    // use it as their default account, and other rows use it as the prefix of
                    // their account.
                    DocumentLink contactLink = project.documentLinkValue( "Contact" );
                    Document contact = null;
                    try
                    {
                        contact = application.getDocument( contactLink );
                    }
                    catch( AccessException ex )
                    {
                        application.handleException( ex );
                    }
                    catch( DataNotFoundException ex )
                    {
                        application.handleException( ex );
                    }

                    if( contact != null )
                    {
                        if( contact.hasValue( "EarningsAccount" ) &&
                            !contact.getValue( "EarningsAccount" ).isNull() )
                        {
                            earningsAccount = contact.stringValue( "EarningsAccount" );
                        }
                    }

                }

                // The customer number becomes the Debitor value on every row of this document; it
                // stays empty if the customer cannot be loaded.
                if( project != null && !project.getValue( "Customer" ).isNull() )
                {
                    DocumentLink customerLink = project.documentLinkValue( "Customer" );
                    Document customer = null;
                    try
                    {
                        customer = application.getDocument( customerLink );
                    }
                    catch( AccessException ex )
                    {
                        application.handleException( ex );
                    }
                    catch( DataNotFoundException ex )
                    {
                        application.handleException( ex );
                    }
                    if( customer != null )
                    {
                        if( customer.hasValue( "CustomerNumber" ) &&
                            !customer.getValue( "CustomerNumber" ).isNull() )
                        {
                            debitor = customer.stringValue( "CustomerNumber" );
                        }
                    }

                }

            }

            // set document date value
            DateTime documentDate = null;
            // documentDate stays null when the date field is empty, and the rows then carry a null
            // InvoiceDate.
            if( isInvoice )
            {
                if( !document.getValue( "InvoiceDate" ).isNull() )
                {
                    documentDate = document.dateTimeValue( "InvoiceDate" );
                }
            }
            else
            {
                if( !document.getValue( "DeliveryNoteDate" ).isNull() )
                {
                    documentDate = document.dateTimeValue( "DeliveryNoteDate" );
                }
            }

            //collect vat-data
            DocumentLink vatLink = document.documentLinkValue( "ValueAddedTax" );
            // Access control is switched off on this link before it is resolved.
            vatLink.setAccessControl( false );
            Document vat = null;
            try
            {
                vat = application.getDocument( vatLink );
            }
            catch( DatastoreException ex )
            {
                application.handleException( ex );
            }
            catch( AccessException ex )
            {
                application.handleException( ex );
            }

            // Converts the tax percentage into a gross multiplier: a TaxAmount of 19 gives 19 /
            // 100 + 1 = 1.19, so a net 100.00 becomes 119.00. If the tax document cannot be loaded
            // the factor stays 0, and every gross amount of this document becomes 0.
            double taxAmountDouble = 0d;
            if( vat != null )
            {
                // set vat-pecent value
                Value taxAmount = vat.getValue( "TaxAmount" );
                taxAmountDouble = taxAmount.doubleValue() / 100d + 1d;
            }

            // get all invoice positions
            CollectionDocument allLines = new CollectionDocumentImpl( application );

            // The lines come from the InvoiceHeader or DeliveryNote helper, and the empty
            // collection created above is replaced in either case.
            if( isInvoice )
            {
                InvoiceHeader invUtil = new InvoiceHeader( document );
                allLines = invUtil.getLines();
            }
            else
            {
                // get delivery cnote positions
                DeliveryNote delUtil = new DeliveryNote( document );
                allLines = delUtil.getLines();
            }

            // iterate positions
            for( int i = 0; i < allLines.getDocumentCount(); i++ )
            {
                Document line = allLines.getDocument( i );
                // check position type
                // -----------------------------------------------------------------
                // get source
                Document sourceDoc = null;
                // If the source cannot be loaded, sourceDoc stays null and the line falls through
                // every type check into the misc group.
                try
                {
                    sourceDoc = application.getDocument( 
                        line.getValue( "Source" ).documentLinkValue() );
                }
                catch( DataNotFoundException ex )
                {
                    application.handleException( ex );
                }
                catch( AccessException ex )
                {
                    application.handleException( ex );
                }
                // -----------------------------------------------------------------
                // 1. jobs
                if( sourceDoc != null && sourceDoc.getType().equals( "Job" ) )
                {
                    // get earnings account of surbbprojects of current job
                    String jobEarningsAccount = earningsAccount;
                    // When the job belongs to a project other than the document's project, that
                    // project's contact may supply a different earnings account. An
                    // AccessException keeps the default silently, while a DataNotFoundException is
                    // logged and also keeps the default.
                    if( !sourceDoc.getValue( "Project" ).isNull() &&
                        !sourceDoc.getValue( "Project" ).compareTo( (byte) 0,
                            new Value( projectLink ) )
                      )
                    {
                        // collect other project data
                        Document subProjectDoc;
                        try
                        {

                            subProjectDoc = sourceDoc.followLink( "Project",
                                false );
                            if( subProjectDoc != null )
                            {
                                if( !subProjectDoc.getValue( "Contact" ).isNull() )
                                {
                                    Document subProjectContactDoc = subProjectDoc.followLink(
                                        "Contact",
                                        false );
                                    if( subProjectContactDoc != null &&
                                        !subProjectContactDoc.getValue( "EarningsAccount" ).
                                        isNull() )
                                    {
                                        jobEarningsAccount = subProjectContactDoc.stringValue(
                                            "EarningsAccount" );
                                    }

                                }

                            }
                        }
                        catch( AccessException ex )
                        {

                        }
                        catch( DataNotFoundException ex )
                        {
                            application.log( ex );
                        }
                    }

                    // A job line whose source has no Occupation is neither summed nor placed in
                    // any other group, so it produces no row.
                    if( !sourceDoc.getValue( "Occupation" ).isNull() )
                    {
                        // add line item to collection of invoice occupations
                        String occupation = null;
                        try
                        {
                            // If the occupation key cannot be found, the error is logged and
                            // occupation stays null, which is then used as part of the grouping
                            // key.
                            occupation = Links.getFirstKey( application,
                                sourceDoc.documentLinkValue( "Occupation" ) );
                        }
                        catch( DataNotFoundException ex )
                        {
                            application.log( ex );
                        }

                        Job util = new Job( sourceDoc );
                        double hours = 0d;
                        if( !line.getValue( "Hours" ).isNull() )
                        {
                            hours = line.doubleValue( "Hours" );
                        }
                        double amountExternal = 0d;

                        if( !line.getValue( "AmountExternal" ).isNull() )
                        {
                            // Each line amount is rounded to two decimals before it is summed, so
                            // a group's net amount is the sum of rounded line amounts.
                            amountExternal = Value.round( line.doubleValue( "AmountExternal" ), 2 );
                        }

                        double[] array = new double[3];
                        array[0] = hours;
                        array[1] = amountExternal;
                        // create a new key: operand 1 = occupation , operand 2 = earnings account
                        // the result is needed to create a seperate line for
                        // each occupation
                        SimpleCompoundComparable scComparable = new SimpleCompoundComparable( occupation,
                            jobEarningsAccount );
                        // add item or sum it to existent one
                        if( !invoiceOccupations.containsKey( scComparable ) )
                        {
                            invoiceOccupations.put( scComparable, array );
                        }
                        else
                        {
                            // The stored array is updated in place, so the running totals add up
                            // across all matching lines.
                            double[] tempArray = (double[]) invoiceOccupations.get( scComparable );
                            tempArray[0] += hours;
                            tempArray[1] += amountExternal;
                            invoiceOccupations.put( scComparable, tempArray );
                        }

                        // add expense-account ...
                        // collect occupation-data
                        DocumentLink occupationLink = sourceDoc.documentLinkValue( "Occupation" );
                        Document occupationDoc = null;
                        try
                        {
                            occupationDoc = application.getDocument( occupationLink );
                        }
                        catch( AccessException ex )
                        {
                            application.handleException( ex );
                        }
                        catch( DataNotFoundException ex )
                        {
                            application.handleException( ex );
                        }

                        if( occupationDoc != null )
                        {
                            String expenseAccount = "";
                            if( !occupationDoc.getValue( "ExpenseAccount" ).isNull() )
                            {
                                expenseAccount = occupationDoc.stringValue( "ExpenseAccount" );
                            }

                            // set expense-account to chart collection
                            if( !occupationsExpenseAccounts.containsKey( occupation ) )
                            {
                                occupationsExpenseAccounts.put(
                                    occupation,
                                    expenseAccount );
                            }
                        }

                    }
                    // -----------------------------------------------------------------
                    // 2. receipts
                }
                else if( sourceDoc != null && sourceDoc.getType().equals( "Receipt" ) )
                {
                    // add current line to detail receipts
                    receiptPositions.addElement( line );
                    // -----------------------------------------------------------------
                    // 3. drives
                }
                else if( sourceDoc != null && sourceDoc.getType().equals( "Drive" ) )
                {
                    // add current line to detail drivinge
                    drivePositions.addElement( line );
                    // -----------------------------------------------------------------
                    // 4. detail: travel
                }
                else if( sourceDoc != null && sourceDoc.getType().equals( "Travel" ) )
                {
                    travelPositions.addElement( line );
                    // -----------------------------------------------------------------
                    // 5. detail: item sheets
                }
                else if( sourceDoc != null && sourceDoc.getType().equals( "ItemSheet" ) )
                {
                    itemSheetPositions.addElement( line );
                    // -----------------------------------------------------------------
                    // 6. detail: foreign invoices
                }
                else if( sourceDoc != null && sourceDoc.getType().equals( "ForeignInvoiceLine" ) )
                {
                    foreignInvoicePositions.addElement( line );
                    // -----------------------------------------------------------------
                    // 7. Default_: other / misc
                }
                else
                {
                    // misc
                    miscPositions.addElement( line );
                }
            }

            // print all occupations
            Iterator iteratorOccupation = invoiceOccupations.keySet().iterator();
            // Job rows are written in the sorted order of the compound keys, not in the order of
            // the lines.
            while( iteratorOccupation.hasNext() )
            {
                SimpleCompoundComparable scComparable = (SimpleCompoundComparable) iteratorOccupation.next();
                String occupationName = (String) scComparable.getComparable( 0 );
                String jobEarningsAccount = (String) scComparable.getComparable( 1 );
                String expenseAccount = "";

                double[] array = (double[]) invoiceOccupations.get( scComparable );
                double hours = array[0];
                double amountNet = array[1];

                // calculate gros
                double amountGros = Value.round( amountNet * taxAmountDouble, 2 );

                // set expense account to suffix of jobEarningsAccount
                if( occupationsExpenseAccounts.containsKey( occupationName ) )
                {
                    expenseAccount = (String) occupationsExpenseAccounts.get( occupationName );
                }

                // create report line
                Document lineDocument = application.create( chartDocumentType );
                lineDocument.setValue( "Project",
                    projectLink );
                lineDocument.setValue( "InvoiceKey",
                    documentKey );
                lineDocument.setValue( "InvoiceNumber",
                    documentNumber );
                lineDocument.setValue( "InvoiceDate",
                    documentDate );
                lineDocument.setValue( "Time",
                    hours );
                // Derived from the group sums, for example 530.00 / 5 = 106.00. With zero hours
                // the double division yields Infinity or NaN rather than throwing an exception.
                lineDocument.setValue( "HourlyRate",
                    amountNet / hours );
                lineDocument.setValue( "Occupation",
                    occupationName );
                lineDocument.setValue( "AmountNet",
                    amountNet );
                // The account written to the row is the job earnings account followed directly by
                // the occupation's expense account, for example "40" + "12" gives "4012". It is
                // the job account alone when no expense account was found.
                lineDocument.setValue( "EarningsAccount",
                    jobEarningsAccount +
                    expenseAccount );
                lineDocument.setValue( "AmountGros",
                    amountGros );
                lineDocument.setValue( "Debitor",
                    debitor );

                result.addDocument( lineDocument );

                lineDocument = application.create( chartDocumentType );

            }

            // print all invoice positions
            // --------------------------------------------------
            // 1. ReceiptPositions
            for( int receiptIndex = 0; receiptIndex < receiptPositions.size(); receiptIndex++ )
            {
                // Non-job rows follow in fixed group order: receipts, drives, travels, item
                // sheets, foreign invoices, then misc. All of them use the document-level earnings
                // account, not the per-job account found above.
                Document line = (Document) receiptPositions.elementAt( receiptIndex );
                this.createPositionLine(
                    line,
                    result,
                    projectLink,
                    documentKey,
                    documentNumber,
                    documentDate,
                    debitor,
                    earningsAccount,
                    taxAmountDouble
                );
            }

            // --------------------------------------------------
            // 2. DrivePositions
            for( int driveIndex = 0; driveIndex < drivePositions.size(); driveIndex++ )
            {
                Document line = (Document) drivePositions.elementAt( driveIndex );
                this.createPositionLine(
                    line,
                    result,
                    projectLink,
                    documentKey,
                    documentNumber,
                    documentDate,
                    debitor,
                    earningsAccount,
                    taxAmountDouble
                );
            }

            // --------------------------------------------------
            // 3. Travels
            for( int travelIndex = 0; travelIndex < travelPositions.size(); travelIndex++ )
            {
                Document line = (Document) travelPositions.elementAt( travelIndex );
                this.createPositionLine(
                    line,
                    result,
                    projectLink,
                    documentKey,
                    documentNumber,
                    documentDate,
                    debitor,
                    earningsAccount,
                    taxAmountDouble
                );
            }

            // --------------------------------------------------
            // 4. Item Sheets
            for( int itemIndex = 0; itemIndex < itemSheetPositions.size(); itemIndex++ )
            {
                Document line = (Document) itemSheetPositions.elementAt( itemIndex );
                this.createPositionLine(
                    line,
                    result,
                    projectLink,
                    documentKey,
                    documentNumber,
                    documentDate,
                    debitor,
                    earningsAccount,
                    taxAmountDouble
                );

            }

            // --------------------------------------------------
            // 5. Foreign Invoices
            for( int foreignIndex = 0;
                 foreignIndex < foreignInvoicePositions.size(); foreignIndex++ )
            {
                Document line = (Document) foreignInvoicePositions.elementAt( foreignIndex );
                this.createPositionLine(
                    line,
                    result,
                    projectLink,
                    documentKey,
                    documentNumber,
                    documentDate,
                    debitor,
                    earningsAccount,
                    taxAmountDouble
                );
            }

            // --------------------------------------------------
            // 6. Misc.
            for( int miscIndex = 0; miscIndex < miscPositions.size(); miscIndex++ )
            {
                Document line = (Document) miscPositions.elementAt( miscIndex );
                this.createPositionLine(
                    line,
                    result,
                    projectLink,
                    documentKey,
                    documentNumber,
                    documentDate,
                    debitor,
                    earningsAccount,
                    taxAmountDouble
                );
            }
        }
    }


    /**
     * Writes one row for a single non-job line. Time and HourlyRate are left unset, Occupation
     * takes the line's Description, and EarningsAccount is the document-level account followed by
     * the source document's own EarningsAccount, if it has one.
     */
    protected void createPositionLine( Document line,
                                       CollectionDocument result,
                                       DocumentLink projectLink,
                                       String invoiceKey,
                                       String invoiceNumber,
                                       DateTime invoiceDate,
                                       String debitor,
                                       String earningsAccount,
                                       double taxAmountDouble )
    {
        // Gross is computed from the already rounded net: an AmountExternal of 45.678 becomes
        // 45.68, and 45.68 × 1.19 = 54.3592 rounds to 54.36.
        double lineAmount = Value.round( line.doubleValue( "AmountExternal" ), 2 );
        double lineAmountGros = Value.round( lineAmount * taxAmountDouble, 2 );

        // set earningsaccount
        Document lineDoc = null;
        try
        {
            // The source document is resolved again to read its account suffix. If the lookup
            // fails, the suffix stays an empty string and the row is still written.
            lineDoc = application.getDocument( 
                line.getValue( "Source" ).
                                               documentLinkValue() );
        }
        catch( DatastoreException ex )
        {
            application.handleException( ex );
        }
        catch( AccessException ex )
        {
            application.handleException( ex );
        }
        String lineName = line.stringValue( "Description" );
        String earningsAccountLine = "";
        if( lineDoc != null )
        {
            if( lineDoc.hasValue( "EarningsAccount" ) &&
                !lineDoc.getValue( "EarningsAccount" ).isNull() )
            {
                earningsAccountLine = lineDoc.stringValue(
                    "EarningsAccount" );
            }

        }

        // create report line
        Document lineDocument = application.create( chartDocumentType );
        lineDocument.setValue( "Project",
            projectLink );
        lineDocument.setValue( "InvoiceKey",
            invoiceKey );
        lineDocument.setValue( "InvoiceNumber",
            invoiceNumber );
        lineDocument.setValue( "InvoiceDate",
            invoiceDate );
        lineDocument.setValue( "Occupation",
            lineName );
        lineDocument.setValue( "AmountNet",
            lineAmount );
        lineDocument.setValue( "EarningsAccount",
            earningsAccount +
            earningsAccountLine );
        lineDocument.setValue( "AmountGros",
            lineAmountGros );
        lineDocument.setValue( "Debitor",
            debitor );

        result.addDocument( lineDocument );

        lineDocument = application.create( chartDocumentType );
    }


    public void registerChart()
    {
        // Registers this class under the AssessmentChart category with the name
        // PerformInvoicesOverview_Detail.
        ChartRegistry.registerChart(
            "AssessmentChart",
            "PerformInvoicesOverview_Detail",
            getClass() );
    }


    public byte getType()
    {
        return 2;
    }


    public DocumentTemplate[] createReportSamples()
    {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        // The single sample is the row template looked up by the same name that
        // createSessionTemplates checks and registers.
        samples[0] = application.getTemplate( "InvoicesOverview_Detail" );
        return samples;
    }


    public boolean isDesigneableReport()
    {
        return true;
    }


    @Override
    public void createSessionTemplates( Application application )
    {
        // The template is built only when none is found under this name, so creating the chart
        // again does not add it a second time.
        if( application.getTemplate( "InvoicesOverview_Detail" ) == null )
        {
            try
            {
                DocumentHelper dh = new DocumentHelper();
                dh.put( "DocumentType=" + chartDocumentType );
                // general attributes:
                dh.put(
                    "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0" ); // project
                dh.put( "FieldName=InvoiceKey IsKey=0 Type=STRING Descriptive=0" ); // invoice-number
                dh.put( "FieldName=InvoiceNumber IsKey=0 Type=STRING Descriptive=0" ); // description    
                dh.put(
                    "FieldName=InvoiceDate IsKey=0 Type=DATE Descriptive=0" ); // invoiceDate
                // Time and HourlyRate are filled only on job rows, and createPositionLine leaves
                // them unset.
                dh.put( "FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" ); // summarized times per occupation
                dh.put( "FieldName=HourlyRate IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ); // hourly rate ( netAmount / Hours )
                dh.put(
                    "FieldName=Occupation IsKey=0 Type=STRING Descriptive=0" ); // occupation name
                dh.put( "FieldName=AmountNet IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ); // net income
                dh.put( "FieldName=EarningsAccount IsKey=0 Type=STRING Descriptive=0" ); // earnings account
                dh.put( "FieldName=AmountGros IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ); // amount gros
                dh.put( "FieldName=Debitor IsKey=0 Type=STRING Descriptive=0" ); // debitor
                Document template = dh.getDocument(
                    application );

                // The helper document is turned into a chart template and added as the session
                // template under "Default". A DuplicateValueException is logged and leaves no
                // template added.
                Templates.addSessionTemplate( application,
                    "Default",
                    createChartTemplate( template ) );
            }
            catch( DuplicateValueException ex )
            {
                application.log( ex );
            }
        }
    }


    public void createGlobalTemplates()
    {

    }

}
