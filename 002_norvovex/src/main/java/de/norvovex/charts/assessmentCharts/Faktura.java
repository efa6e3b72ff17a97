/*
 * Builds a financial chart that totals, for each selected project, offers, budgets, confirmations,
 * optional advances, invoices, payments, tracked cost and foreign invoices and payments as report
 * rows. evaluate first narrows the filtered source data with fillDocumentsOfType, then resolves
 * the project list and hands it to fillReportDocuments. That method gets each project's amounts
 * from getCostOfType and, for sub-projects, combines them with addCosts. Every project yields
 * internal, external netto and external brutto rows in a main-currency collection, plus matching
 * rows scaled by an exchange factor in a second one. Running totals live in the shared sum arrays,
 * which evaluate resets before each run and which end as three sum rows.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.FakturaChartFilter;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ConfirmationUtils;
import de.norvovex.project.ConfirmationHeader;
import de.norvovex.project.ForeignInvoiceLine;
import de.norvovex.project.ForeignPayment;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Payment;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.PreCaching;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * This chart shows for every project the sums of its offers, budgets, confirmations, optionally
 * advances, invoices and payments as well as the difference of invoices and payments, the
 * tracked cost, the foreign invoices and foreign payments and their difference.
 * At last the theoretical cover and the cover are shown as well.
 * Every project gets one row each for internal, external netto and external brutto values,
 * optionally also in a second report in the secondary currency.
 */
public class Faktura extends AbstractReportBasedChart {
    
    /** The sorting of the chart's result data elements. */
    protected Sorting sorting = new Sorting( application );
    
    /** Whether a second report in the secondary currency is created. */
    private boolean secondCurrency = true;

    /**
     * This switch describes, if advance invoices are shown as extra column. It is read from the
     * customization "Projectile" and can be overridden by the chart parameters.
     * The default value is false.
     */
    private boolean showAdvances = false;
    
    /** The default currency, from which we convert. */
    private String fromCurrency = "_";
    /** The secondary currency, to which we convert. */
    private String toCurrency = "_";
    
    /** These fields contain the actual total values for the adances.
     * The index have the value 0 for internal, 1 for external netto and 2 for external brutto.
     */
    protected double advancesSum [] = {0.0,0.0,0.0};
        /** These fields contain the actual total values for the offers.
     * The index have the value 0 for internal, 1 for external netto and 2 for external brutto.
     */
    protected double offersSum [] = {0.0,0.0,0.0};
    /** These fields contain the actual total values for the budgets.
     * The index have the value 0 for internal, 1 for external netto and 2 for external brutto.
     */
    protected double budgetsSum [] = {0.0,0.0,0.0};
    /** These fields contain the actual total values for the confirmations.
     * The index have the value 0 for internal, 1 for external netto and 2 for external brutto.
     */
    protected double confirmationsSum [] = {0.0,0.0,0.0};
    /** These fields contain the actual total values for the invoices.
     * The index have the value 0 for internal, 1 for external netto and 2 for external brutto.
     */
    protected double invoicesSum [] = {0.0,0.0,0.0};
    /** These fields contain the actual total values for the payments.
     * The index have the value 0 for internal, 1 for external netto and 2 for external brutto.
     */
    protected double paymentsSum [] = {0.0,0.0,0.0};
    /** These fields contain the actual total values for the tracked Sums.
     * The index have the value 0 for internal, 1 for external netto and 2 for external brutto.
     */
    protected double trackedSum [] = {0.0,0.0,0.0};
    /** These are the differences between advances plus invoices and the payments, summed up
     * for the external netto (index 1) and external brutto (index 2) values.
     */
    protected double difference1Sum [] = {0.0,0.0,0.0};
        /** These fields contain the actual total values for the foreign invoices.
     * The index have the value 0 for internal, 1 for external netto and 2 for external brutto.
     */
    protected double foreignInvoicesSum [] = {0.0,0.0,0.0};
        /** These fields contain the actual total values for the foreign payments.
     * The index have the value 0 for internal, 1 for external netto and 2 for external brutto.
     */
    protected double foreignPaymentsSum [] = {0.0,0.0,0.0};
    /** These are the differences between the foreignInvoices and the foreignPayments. So the value
     * 'foreignInvoicesSum[1] - foreignPaymentsSum[1]' can be written as difference2Sum[1].
     */
    protected double difference2Sum [] = {0.0,0.0,0.0};
    
    /** These fields contain the theoretical cover, computed per project as external netto
     * invoices minus the tracked cost minus the foreign invoices.
     */
    protected double theoCoverSum [] = {0.0,0.0,0.0};
   /** These fields contain the cover, computed per project as external netto
     * payments minus the tracked cost minus the foreign payments.
     */
    protected double coverSum [] = {0.0,0.0,0.0};
    
    
    /** The document type, in which the result information is stored. */
    private static final String chartDocumentType = "Report_Faktura";
    
    
    /**
     * Creates the chart without an application. The currency fields keep their "_" defaults, the
     * Project sort order is not set and no session templates are built here.
     */
    public Faktura() {
        super();
    }
    
    /**
     * Passes the chart name to the superclass, then reads the settings that shape both the rows
     * and the templates: sorting by the Project field, the ShowSecondCurrency system property, the
     * default and secondary currency print constants, and the ShowAdvances customization.
     */
    public Faktura( Application application ) {
        super( application, "Faktura" );
        sorting.sort( "Project", true );
        // The property overrides the default of true only when it exists and holds a non-null
        // value; otherwise the second-currency report stays enabled.
        if( application.hasSystemProperty( "ShowSecondCurrency" ) && !application.getSystemProperty( "ShowSecondCurrency" ).isNull() ) {
            secondCurrency = application.getSystemProperty( "ShowSecondCurrency" ).booleanValue();
        }
        // These print constants become column names. The label column of main rows is named after
        // the default currency, and the label column of second rows after the secondary currency.
        fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
        toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
        Document config = projectile.getCustomization( "Projectile" );
        // Only a true customization value changes anything, since the field already defaults to
        // false; evaluate can still override it from the chart parameters.
        if( (config != null) && config.hasValue( "ShowAdvances" ) && config.booleanValue( "ShowAdvances" ) ) {
            showAdvances = config.booleanValue( "ShowAdvances" );
        }
        // Templates for both report document types are added to the session here, so their columns
        // follow the ShowAdvances customization, not the per-run parameter.
        createSessionTemplates( application );
    }
    
    
    /**
     * Runs the chart for one set of parameters and always returns true; a failure while building
     * the report shows up as result.setValid(false) with an error message instead. The order of
     * steps matters. The source data must be narrowed before fillReportDocuments reads it, and the
     * sum fields must be reset before rows are filled, or totals from an earlier run would carry
     * over.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        // The ShowAdvances parameter overwrites the field itself, so the choice persists for later
        // runs on the same instance until another parameter sets it again.
        if( parameters.hasValue( "ShowAdvances" ) ) {
            showAdvances = parameters.booleanValue( "ShowAdvances" );
        }
        // Start and End stay null when the parameter value is null, which leaves the range open on
        // that side; both bounds are passed on to the budget and tracked cost computation.
        DateTime start = null;
        if( !parameters.getValue( "Start" ).isNull() ) {
            start = parameters.dateTimeValue( "Start" );
        }
        DateTime end = null;
        if( !parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateTimeValue( "End" );
        }
        
        // The filter combines the chart's data filter with the configuration file path and yields
        // the selected collections keyed by document type name; for a type it does not supply, get
        // returns null.
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new FakturaChartFilter( application ),
                Fullname.fullname( "./config/charts/AssessmentChart.xml" ) );
        Map<String,CollectionDocument> data = filter.getSourceData( parameters );
        // Stores restricted collections for seven document types in data, querying the database
        // for any type the filter left out. getCostOfType later reads them by those keys.
        fillDocumentsOfType( parameters, data );
        
        // These locals shadow the fields of the same names, are read from the same sources and are
        // used here only to compute the exchange factor.
        String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
        String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
        
        // The factor is the converted value of 1.0 at the current time, so every second-currency
        // amount is the main amount times this rate; for example, 1000.0 at a factor of 1.1 shows
        // as 1100.0. Without a rate, every second-currency amount becomes 0.0.
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        double factor = 0.0;
        try {
            factor = moneyExchange.convert( 1.0, fromCurrency, toCurrency, new DateTime() );
        } catch( NoExchangeRateException ex ) {
            // Without an exchange rate the factor stays 0.0.
        }
        // All sum arrays are reset because they are fields that fillReportDocuments only adds to;
        // without this step, a second evaluation would add onto the totals of the first.
        advancesSum[0] = 0.0;
        advancesSum[1] = 0.0;
        advancesSum[2] = 0.0;
        offersSum[0] = 0.0;
        offersSum[1] = 0.0;
        offersSum[2] = 0.0;
        budgetsSum[0] = 0.0;
        budgetsSum[1] = 0.0;
        budgetsSum[2] = 0.0;
        confirmationsSum[0] = 0.0;
        confirmationsSum[1] = 0.0;
        confirmationsSum[2] = 0.0;
        invoicesSum[0] = 0.0;
        invoicesSum[1] = 0.0;
        invoicesSum[2] = 0.0;
        paymentsSum[0] = 0.0;
        paymentsSum[1] = 0.0;
        paymentsSum[2] = 0.0;
        trackedSum[0] = 0.0;
        trackedSum[1] = 0.0;
        trackedSum[2] = 0.0;
        difference1Sum[0] = 0.0;
        difference1Sum[1] = 0.0;
        difference1Sum[2] = 0.0;
        foreignInvoicesSum[0] = 0.0;
        foreignInvoicesSum[1] = 0.0;
        foreignInvoicesSum[2] = 0.0;
        foreignPaymentsSum[0] = 0.0;
        foreignPaymentsSum[1] = 0.0;
        foreignPaymentsSum[2] = 0.0;
        difference2Sum[0] = 0.0;
        difference2Sum[1] = 0.0;
        difference2Sum[2] = 0.0;
        theoCoverSum[0] = 0.0;
        theoCoverSum[1] = 0.0;
        theoCoverSum[2] = 0.0;
        coverSum[0] = 0.0;
        coverSum[1] = 0.0;
        coverSum[2] = 0.0;
        
        CollectionDocument projects = data.get( "Project" );
        // Wenn das Filter keine Projekte liefert, wird 'projects' null sein. In
        // diesem Fall holen wir uns alle Projekte aus der Datenbank.
        if( projects == null ) {
            // The fallback query loads every Project document, with the SQL_LoadAll special
            // property set and no further restriction.
            Query q = new Query();
            q.setDocumentType("Project");
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            projects = application.performQuery(q);
        }
        // topOnly decides in fillReportDocuments whether sub-project amounts are folded into each
        // top project's rows.
        boolean topOnly = parameters.booleanValue("TopProjectsOnly");
        // Wir behandeln 'projects' jetzt als eine Menge aller Top-Projekte.
        projects = projectile.getTopProjects( projects );
        // Wenn in den Parametern nicht die Option TopProjectsOnly gesetzt wurde, holen wir alle
        // Unterprojekte der Top-Projekte hinzu.
        if( !parameters.booleanValue("TopProjectsOnly") ) {
            // Without TopProjectsOnly, the sub-projects become entries of their own, so each one
            // gets its own three rows rather than being added into its top project.
            projects = projectile.addSubProjects( projects );
        }
        
        // The comparator comes from the sorting set up in the constructor, and the row order of
        // both report collections follows it.
        projects.sort( sorting.getComparator( application ) );
        
        // Returns two collections of equal length: index 0 holds the main-currency rows and index
        // 1 the second-currency rows.
        CollectionDocument[] reportData = fillReportDocuments( projects, start, end, data, factor, topOnly );
        
        // Holen Sie sich die passenden ReportDefinition
        ReportDefinition[] reportDefinition = new ReportDefinition[ secondCurrency ? 2 : 1 ];
        // The definitions are looked up by report document type together with the chart
        // parameters. The second one exists only with secondCurrency set, and every later use of
        // reportDefinition[1] is guarded by that flag.
        reportDefinition[0] = getReportDefinition( "Report_Faktura", chartParameters );
        if( secondCurrency ) {
            reportDefinition[1] = getReportDefinition( "Report_FakturaSecond", chartParameters );
        }
        
        // Holen Sie sich die passenden Templates
        if( reportData[0].getDocumentCount() > 0 ) {
            Document line = reportData[0].getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if( template == null ) {
                template = createChartTemplate( line );
            }
            reportDefinition[0].setTemplate( template );
        }
        // The second collection is filled alongside the first even when secondCurrency is false,
        // so it is the flag, not the row count, that keeps this code from indexing past the single
        // element of reportDefinition.
        if( (reportData[1].getDocumentCount() > 0) && secondCurrency ) {
            Document line = reportData[1].getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if( template == null ) {
                template = createChartTemplate( line );
            }
            reportDefinition[1].setTemplate( template );
        }
        
        // Zum Abschluss erzeugen wir den Ausgabereport.
        OutputFormat format = OutputFormat.DEFAULT;
        try {
            // Display names an output format. CHART is mapped to DEFAULT, and a name that raises
            // ClassNotFoundException is logged and also falls back to DEFAULT.
            if( !parameters.getValue("Display").isNull() ) {
                format = OutputFormat.forName( parameters.stringValue("Display") );
                if( format == OutputFormat.CHART ) format = OutputFormat.DEFAULT;
            }
        } catch (ClassNotFoundException ex) {
            application.log(ex);
            // Bei Fehler auf den Standardreport zurückgreifen.
            format = OutputFormat.DEFAULT;
        }
        
        // Das erste Element des Arrays mit den Ausgabeverzeichnissen ist unser Ausgabeverzeichnis.
        String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
        // The chosen directory receives the generated report files further below.
        String outputDirectory = fileNames[0];
        
        String urlBase = null;
        // Report links start from the servlet URL when running as a servlet application, and
        // otherwise from the ApplicationURL system property turned into a string.
        if( application instanceof ServletApplication ) {
            urlBase = ((ServletApplication)(application)).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty( "ApplicationURL" );
        }
        
        try {
            // The compound title is the document caption of the chart name only when ShowTitle is
            // present and true; otherwise it stays null.
            String title = null;
            if( (parameters.hasValue("ShowTitle") && parameters.booleanValue("ShowTitle") ) ) {
                title=application.getCaption("Document", getName());
            }
            CompoundReport compoundReport = new CompoundReport( title );
            // A missing SinglePagePerReport value counts as false.
            compoundReport.setSinglePagePerReport( parameters.hasValue("SinglePagePerReport") && parameters.booleanValue("SinglePagePerReport") );
            // The main-currency report is always added first; the second-currency report follows
            // it only when secondCurrency is set.
            FormatingReport report = (FormatingReport)Report.createReport( reportDefinition[0], reportData[0], format, urlBase, parameters );
            compoundReport.add( report, false );
            if( secondCurrency ) {
                report = (FormatingReport)Report.createReport( reportDefinition[1], reportData[1], format, urlBase, parameters );
                compoundReport.add( report, false );
            }
            // The chart's default parameter summary is formatted into a new token stream. If the
            // compound report already has a footer, its evaluated content is flushed into the same
            // stream, which then becomes the footer. A BaseException here is only logged, and the
            // report is still generated with its previous footer.
            try {
                // Set Parameter Info as Report Footer
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(application,parameterInfo);
                // Does Report already contain a Footer? if yes append to this, if no set as report footer
                Block reportFooter = compoundReport.getReportFooter();
                if( reportFooter != null ) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                compoundReport.setReportFooter( parameterInfo );
            } catch (BaseException ex) {
                application.log( ex );
            }
            // generate writes the report files into the download directory, and the returned files
            // are added to the chart result.
            result.addFiles( compoundReport.generate( outputDirectory ) );
        } catch( ParseException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch( ApplicationException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch (IOException ex) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }
        return true;
    }
    
    /**
     * Builds the rows for both currencies. Each project appends three rows to each collection:
     * internal, external netto and external brutto. After the projects come three sum rows, so n
     * projects give 3n + 3 rows; 2 projects, for example, give 9 rows per collection. The second
     * collection is filled in step even when secondCurrency is false, and its rows then get no
     * values, since every setValue on them is guarded. The caller must reset the sum arrays first,
     * because this method only adds to them.
     */
    protected CollectionDocument[] fillReportDocuments( CollectionDocument projects, DateTime start, DateTime end, Map<String,CollectionDocument> data, double factor, boolean topOnly ) {
        CollectionDocument[] result = new CollectionDocument[2];
        result[0] = new CollectionDocumentImpl( application, false );
        result[1] = new CollectionDocumentImpl( application, false );

        // Job tracking periods are cached once before the loop, and the same cache is passed to
        // every budget and tracked cost computation.
        ComputationCache recalculateCache = projectile.getComputationCache();
        PreCaching.cacheJobTrackingPeriods( application, recalculateCache );
        
        for( int i=0; i<projects.getDocumentCount(); i++ ) {
            try {
                // An AccessException or DatastoreException anywhere in this body is handed to the
                // application, and the loop continues with the next project; rows already added
                // for the failed project remain in the collections.
                Document project = application.getDocument( projects.getDocumentLink(i) );
                Document line = application.create( "Report_Faktura" );
                Document lineSecond = application.create( "Report_FakturaSecond" );
                // Read again for each project from the same source as the field; it names the
                // label column of the main rows.
                String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
                
                Project projectUtil = new Project(project);
                // advanceCost stays null unless showAdvances is set, and every read of it below is
                // guarded by that same flag.
                Cost offerCost = null;
                Cost budgetCost = null;
                Cost confirmationsCost = null;
                Cost advanceCost = null;
                Cost invoiceCost = null;
                Cost paymentCost = null;
                Cost trackedCost = null;
                Cost foreignInvoiceCost = null;
                Cost foreignPaymentCost = null;
                // jobTimes is only handed to getTrackedCost; nothing else in this method reads it.
                Hashtable jobTimes = new Hashtable();
                
                // Beschaffen der einzelnen Kosten für das gerade bearbeitete Projekt
                offerCost = getCostOfType(data, "OfferHeader", project);
                
                // Advances are taken from the invoice collection; getCostOfType picks out the
                // down-payment invoices when the invoice template supports the split.
                if( showAdvances ) {
                    advanceCost = getCostOfType(data, "Advances", project);
                }

                confirmationsCost = getCostOfType(data, "ConfirmationHeader", project);
                
                invoiceCost = getCostOfType(data, "InvoiceHeader", project);
                paymentCost = getCostOfType(data, "Payment", project);
                
                // Die Fremdrechnungen werden nur berücksichtigt, wenn die Fremdleistung laut
                // Einstellungen über Fremdrechnungen erfasst wird.
                
                if (projectile.getSettings().getEffortThirdParty().equals("ForeignInvoice")) {
                    foreignInvoiceCost = getCostOfType(data, "ForeignInvoiceLine", project);
                } else {
                    // When third-party effort is not recorded through foreign invoices, an
                    // all-zero cost is used, so foreign invoices show 0.0 in every row and total,
                    // and nothing is subtracted from tracked cost.
                    Value v = new Value(0.0);
                    foreignInvoiceCost = new Cost(v, v, v, v, v, v, projectile);
                }

                // Foreign payments are gathered whatever the third-party effort setting is.
                foreignPaymentCost = getCostOfType(data, "ForeignPayment", project);
                
                // Werden nur Top-Projekte angezeigt, so werden die Kosten der Unterprojekte
                // in das Top-Projekt eingerechnet.
                if( !topOnly ) {
                    // Without topOnly, each project shows only its own amounts because its
                    // sub-projects appear as separate rows. The first argument to both cost calls
                    // is false here and true in the other branch.
                    budgetCost = projectUtil.getEstimatedCost( false, false, start, end, recalculateCache );
                    trackedCost = projectUtil.getTrackedCost( false, true, "Salary", start, end, recalculateCache, jobTimes );
                } else {
                    // In top-only mode, each sub-project's offers, confirmations, advances,
                    // invoices, payments and foreign documents are fetched with getCostOfType and
                    // folded into the top project's costs through addCosts. Budget and tracked
                    // cost come from the two single calls that follow.
                    CollectionDocument subProjects = projectUtil.getSubprojects(true);
                    budgetCost = projectUtil.getEstimatedCost( true, false, start, end, recalculateCache );
                    trackedCost = projectUtil.getTrackedCost( true, true, "Salary", start, end, recalculateCache, jobTimes );
                    
                    for( int subProjectIndex = 0; subProjectIndex<subProjects.getCollection().size(); subProjectIndex++ ) {
                        Document subProjectDoc = null;
                        try {
                            DocumentLink link = subProjects.getDocumentLink( subProjectIndex );
                            // Access control on the link is switched off before loading. If
                            // loading still throws AccessException or DataNotFoundException, the
                            // exception is handled and this sub-project adds nothing.
                            link.setAccessControl( false );
                            subProjectDoc = application.getDocument( link );
                        } catch (AccessException ex) {
                            application.handleException( ex );
                        } catch (DataNotFoundException ex) {
                            application.handleException( ex );
                        }
                        
                        if( subProjectDoc != null ) {
                            Cost tempCost = null;
                            tempCost = getCostOfType( data, "OfferHeader", subProjectDoc );
                            // addCosts keeps only the internal, external netto and external brutto
                            // actual values, which are the only parts the rows read from these
                            // costs.
                            offerCost = addCosts( offerCost, tempCost );
                            
                            tempCost = getCostOfType( data, "ConfirmationHeader", subProjectDoc );
                            confirmationsCost = addCosts( confirmationsCost, tempCost );
                            if( showAdvances ) {
                                tempCost = getCostOfType( data, "Advances", subProjectDoc );
                                advanceCost = addCosts( advanceCost, tempCost );

                            } 
                            tempCost = getCostOfType( data, "InvoiceHeader", subProjectDoc );
                            invoiceCost = addCosts( invoiceCost, tempCost );
                            tempCost = getCostOfType( data, "Payment", subProjectDoc );
                            paymentCost = addCosts( paymentCost, tempCost );
                            // Fremdrechnungen und Fremdzahlungen der Unterprojekte
                            if (projectile.getSettings().getEffortThirdParty().equals("ForeignInvoice")) {
                                // The same third-party effort setting as for the project itself
                                // decides whether sub-project foreign invoice lines are added.
                                tempCost = getCostOfType( data, "ForeignInvoiceLine", subProjectDoc );
                                foreignInvoiceCost = addCosts( foreignInvoiceCost, tempCost );
                            }
                            tempCost = getCostOfType( data, "ForeignPayment", subProjectDoc );
                            foreignPaymentCost = addCosts( foreignPaymentCost, tempCost );

                        }                        
                    }  
                }
                //nun ein Dokument für die main currency erzeugen
                line.setValue( "Project", new Value( project.getDisplayName( false ) ) );
                // The label column, named after the main currency, holds the localized row kind.
                // Only this first of the three rows gets the Project display name; the netto and
                // brutto rows leave Project unset.
                line.setValue( fromCurrency, new Value( application.getCaption( "Chart", "Internal" ) ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Project", new Value( project.getDisplayName( false) ) );
                    lineSecond.setValue( toCurrency, new Value( application.getCaption( "Chart", "Internal" ) ) );
                }
                
                //im folgenden wird ein Dokument für die main currency und die second currency aufgefüllt
                //get Offer
                double offersInt = offerCost.getInternalActual().doubleValue();
                // Internal amounts use the actual internal values of offers, confirmations,
                // advances and invoices, but the estimated internal value of the budget.
                line.setValue( "Offers", new Value( offersInt ) );
                offersSum[0] += offersInt;
                if( secondCurrency ) {
                    lineSecond.setValue( "Offers", new Value( offersInt * factor ) );
                }
                //get Budget
                double budgetsInt = budgetCost.getInternalEstimated().doubleValue();
                budgetsSum[0] += budgetsInt;
                line.setValue( "Budgets", new Value( budgetsInt ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Budgets", new Value( budgetsInt * factor ) );
                }
                // get Advances
                if( showAdvances ) {
                    double advancesInt = advanceCost.getInternalActual().doubleValue();
                        advancesSum[0] += advancesInt;
                        line.setValue( "Advances", new Value( advancesInt ) );
                    if( secondCurrency ) {
                        lineSecond.setValue( "Advances", new Value( advancesInt * factor ) );
                    }
                }

                //get Confirmations
                double confirmationsInt = confirmationsCost.getInternalActual().doubleValue();
                line.setValue( "Confirmations", new Value( confirmationsInt ) );
                confirmationsSum[0] += confirmationsInt;
                if( secondCurrency ) {
                    lineSecond.setValue( "Confirmations", new Value( confirmationsInt * factor ) );
                }
                
                //get invoices
                double invoicesInt = invoiceCost.getInternalActual().doubleValue();
                invoicesSum[0] += invoicesInt;
                line.setValue( "Invoices", new Value( invoicesInt ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Invoices", new Value( invoicesInt * factor ) );
                }
                //get payments
                line.setValue( "Payments", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Payments", new Value( 0.0 ) );
                }
                //get Difference1
                line.setValue( "Difference1", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Difference1", new Value( 0.0 ) );
                }
                //get tracked Cost
                double foreignInvoicesNetto = foreignInvoiceCost.getExternalActualNetto().doubleValue();
                // Internal tracked cost has the foreign invoice netto amount taken off; for
                // example, 800.0 tracked and 150.0 foreign netto give 650.0. The internal foreign
                // invoice column also shows that netto amount.
                double trackedInt = trackedCost.getInternalActual().doubleValue() - foreignInvoicesNetto;
                trackedSum[0] +=  trackedInt;
                line.setValue( "TrackedCost", new Value( trackedInt ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "TrackedCost", new Value( trackedInt * factor ) );
                }
                //get foreign invoices
                foreignInvoicesSum[0] += foreignInvoicesNetto;
                line.setValue( "ForeignInvoices", new Value( foreignInvoicesNetto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "ForeignInvoices", new Value( foreignInvoicesNetto * factor ) );
                }
                //get foreign payments
                line.setValue( "ForeignPayments", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "ForeignPayments", new Value( 0.0 ) );
                }
                //get Difference2
                line.setValue( "Difference2", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Difference2", new Value( 0.0 ) );
                }
                //get theoretical cover
                line.setValue( "TheoreticalCover", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "TheoreticalCover", new Value( 0.0 ) );
                }
                //get Cover
                line.setValue( "Cover", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Cover", new Value( 0.0 ) );
                }
              
               // Tragen Sie die Datensätze in die Sammlungsdokumente für die verschiednen Währungen ein.
                result[0].addDocument( line );
                result[1].addDocument( lineSecond );
                //erstellt neue Dokumente für die nächste Zeile
                line = application.create("Report_Faktura");
                lineSecond = application.create("Report_FakturaSecond");
                
                // füllt Report-Dokument für external netto.
                line.setValue( fromCurrency, new Value( application.getCaption("Chart", "External Netto")));
                if( secondCurrency ) {
                    lineSecond.setValue( toCurrency, new Value( application.getCaption("Chart", "External Netto")));
                }                
                
                //get Offer 
                double offersExt = offerCost.getExternalActualNetto().doubleValue();
                offersSum[1] += offersExt;
                line.setValue( "Offers", new Value( offersExt ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Offers", new Value( offersExt * factor ) );
                }                
                //get Budget 
                double budgetsExt = budgetCost.getExternalEstimatedNetto().doubleValue();
                budgetsSum[1] += budgetsExt;
                line.setValue( "Budgets", new Value( budgetsExt ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Budgets", new Value( budgetsExt * factor ) );
                }                
                //get Confirmations 
                double confirmationsExt = confirmationsCost.getExternalActualNetto().doubleValue();
                confirmationsSum[1] += confirmationsExt;
                line.setValue( "Confirmations", new Value( confirmationsExt ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Confirmations", new Value( confirmationsExt * factor ) );
                }
               // advancesExt stays 0 when advances are hidden, so Difference1 below reduces to
               // invoices minus payments.
               double advancesExt = 0;
                // get Advances
                if( showAdvances ) {
                    advancesExt = advanceCost.getExternalActualNetto().doubleValue();
                    advancesSum[1] += advancesExt;
                    line.setValue( "Advances", new Value( advancesExt ) );
                    if( secondCurrency ) {
                        lineSecond.setValue( "Advances", new Value( advancesExt * factor ) );
                    }                
                }

                //get Invoices 
                double invoicesExt = invoiceCost.getExternalActualNetto().doubleValue();
                invoicesSum[1] += invoicesExt;
                line.setValue( "Invoices", new Value( invoicesExt ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Invoices", new Value( invoicesExt * factor ) );
                }                
                //get Payments 
                double paymentsExt = paymentCost.getExternalActualNetto().doubleValue();
                paymentsSum[1] += paymentsExt;
                line.setValue( "Payments", new Value( paymentsExt ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Payments", new Value( paymentsExt * factor ) );
                }                
                //get Difference 1
                double diff = advancesExt + invoicesExt - paymentsExt;
                difference1Sum[1] += diff;
                if( (diff < 0.0) && (diff > -0.008) ) {
                    diff = 0.0;
                }
                line.setValue( "Difference1", new Value( diff ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Difference1", new Value( diff * factor ) );
                }                
                //get Tracked
                double foreignInvoicesBrutto = foreignInvoiceCost.getExternalActualBrutto().doubleValue();
                // External tracked cost is the tracked netto value minus the foreign invoice netto
                // amount; for example, 600.0 - 100.0 = 500.0.
                double trackedExt = trackedCost.getExternalActualNetto().doubleValue() - foreignInvoicesNetto;
                trackedSum[1] += trackedExt;
                line.setValue( "TrackedCost", new Value( trackedExt ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "TrackedCost", new Value( trackedExt * factor ) );
                }                
                //get FrendInvoices 
                foreignInvoicesSum  [1] += foreignInvoicesNetto;
                // The netto foreign invoice column and total use the same netto value that was
                // subtracted from tracked cost.
                line.setValue( "ForeignInvoices", new Value( foreignInvoicesNetto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "ForeignInvoices", new Value( foreignInvoicesNetto * factor ) );
                }                
                //get ForeignPayments 
                double foreignPaymentsNetto = foreignPaymentCost.getExternalActualNetto().doubleValue();
                // Foreign payments use the netto value of the cost that ForeignPayment returns for
                // this project's link.
                foreignPaymentsSum[1] += foreignPaymentsNetto;
                line.setValue( "ForeignPayments", new Value( foreignPaymentsNetto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "ForeignPayments", new Value( foreignPaymentsNetto * factor ) );
                }                
                //get Difference2
                difference2Sum[1] += foreignInvoicesNetto - foreignPaymentsNetto;
                // Difference2 is foreign invoices minus foreign payments, for example 100.0 - 40.0
                // = 60.0, and unlike Difference1 it is not clamped.
                line.setValue( "Difference2", new Value( foreignInvoicesNetto - foreignPaymentsNetto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Difference2", new Value( (foreignInvoicesNetto - foreignPaymentsNetto)*factor ) );
                }
                //get TheoreticalCover
                double theoCover = invoicesExt - trackedExt - foreignInvoicesNetto;
                // TheoreticalCover is external netto invoices minus trackedExt minus foreign
                // invoice netto; with invoices 1000.0, trackedExt 500.0 and foreign netto 100.0 it
                // is 400.0. trackedExt already has the foreign netto amount taken off, so changing
                // either formula changes this result.
                theoCoverSum[1] += theoCover;
                line.setValue( "TheoreticalCover", new Value( theoCover ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "TheoreticalCover", new Value( theoCover*factor ) );
                }
                //get Cover
                double cover = paymentsExt - trackedExt - foreignPaymentsNetto;
                // Cover uses payments and foreign payments where TheoreticalCover uses invoices
                // and foreign invoices; payments 900.0, trackedExt 500.0 and foreign payments 40.0
                // give 360.0.
                coverSum[1] += cover;
                line.setValue( "Cover", new Value( cover ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Cover", new Value( cover*factor ) );
                }
              
                //Tragen Sie die Datensätze in die Sammlungsdokumente für die verschiednen Währungen ein.
                result[0].addDocument( line );
                result[1].addDocument( lineSecond );
          
                // neue Dokumente für externe brutto
                line = application.create("Report_Faktura");
                lineSecond = application.create("Report_FakturaSecond");
                
               
                // In the brutto row, offers, confirmations, advances, invoices, payments and
                // foreign documents use their brutto values. Budget, tracked cost and both covers
                // are written as 0.0, so those brutto totals stay 0.0 as well.
                line.setValue( fromCurrency, new Value( application.getCaption("Chart", "External Brutto")));
                if( secondCurrency ) {
                    lineSecond.setValue( toCurrency, new Value( application.getCaption("Chart", "External Brutto")));
                }                
                
                //Eintragen des Brutto Dokuments
                //get Offer 
                double offersBrutto = offerCost.getExternalActualBrutto().doubleValue();
                offersSum[2] += offersBrutto;
                line.setValue( "Offers", new Value( offersBrutto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Offers", new Value( offersBrutto * factor ) );
                }                
                //get Budget //es gibt keine Brutto Budgets
                line.setValue( "Budgets", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Budgets", new Value( 0.0 ) );
                }  
                //get Confirmations 
                double confirmationsBrutto = confirmationsCost.getExternalActualBrutto().doubleValue();
                confirmationsSum[2] += confirmationsBrutto;
                line.setValue( "Confirmations", new Value( confirmationsBrutto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Confirmations", new Value( confirmationsBrutto * factor ) );
                }
                // advancesBrutto defaults to 0 for the same reason as advancesExt, so Difference1
                // stays invoices minus payments when advances are hidden.
                double advancesBrutto = 0;
                // get Advances
                if( showAdvances ) {
                    advancesBrutto = advanceCost.getExternalActualBrutto().doubleValue();
                    advancesSum[2] += advancesBrutto;
                    line.setValue( "Advances", new Value( advancesBrutto ) );
                    if( secondCurrency ) {
                        lineSecond.setValue( "Advances", new Value( advancesBrutto * factor ) );
                    }                
                }

                //get Invoices 
                double invoicesBrutto = invoiceCost.getExternalActualBrutto().doubleValue();
                invoicesSum[2] += invoicesBrutto;
                line.setValue( "Invoices", new Value( invoicesBrutto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Invoices", new Value( invoicesBrutto * factor ) );
                }                
                //get Payments 
                double paymentsBrutto = paymentCost.getExternalActualBrutto().doubleValue();
                paymentsSum[2] += paymentsBrutto;
                line.setValue( "Payments", new Value( paymentsBrutto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Payments", new Value( paymentsBrutto * factor ) );
                }                
                //get Difference 1
                difference1Sum[2] += advancesBrutto + invoicesBrutto - paymentsBrutto;
                // Unlike in the netto row, the brutto Difference1 is written without the clamp for
                // small negative values.
                line.setValue( "Difference1", new Value( advancesBrutto + invoicesBrutto - paymentsBrutto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Difference1", new Value( (advancesBrutto + invoicesBrutto - paymentsBrutto)*factor) );
                }                
                //get Tracked //keine Brutto Werte für TrackedCost/nichts anzeigen
                line.setValue( "TrackedCost", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "TrackedCost", new Value( 0.0 ) );
                }                
                //get FrendInvoices 
                double foreignIvoicesBrutto = foreignInvoiceCost.getExternalActualBrutto().doubleValue();
                // foreignIvoicesBrutto, read just above, holds the same value as
                // foreignInvoicesBrutto; the total and column use one, and Difference2 uses the
                // other.
                foreignInvoicesSum  [2] += foreignInvoicesBrutto;
                line.setValue( "ForeignInvoices", new Value( foreignInvoicesBrutto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "ForeignInvoices", new Value( foreignInvoicesBrutto * factor ) );
                }                
                //get ForeignPayments 
                double foreignPaymentsBrutto = foreignPaymentCost.getExternalActualBrutto().doubleValue();
                foreignPaymentsSum[2] += foreignPaymentsBrutto;
                line.setValue( "ForeignPayments", new Value( foreignPaymentsBrutto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "ForeignPayments", new Value( foreignPaymentsBrutto * factor ) );
                }                
                //get Difference2
                difference2Sum[2] += foreignIvoicesBrutto - foreignPaymentsBrutto;
                line.setValue( "Difference2", new Value( foreignIvoicesBrutto - foreignPaymentsBrutto ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Difference2", new Value( (foreignIvoicesBrutto - foreignPaymentsBrutto)*factor ) );
                }
                //get TheoreticalCover
                line.setValue( "TheoreticalCover", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "TheoreticalCover", new Value( 0.0 ) );
                }
                //get Cover
                line.setValue( "Cover", new Value( 0.0 ) );
                if( secondCurrency ) {
                    lineSecond.setValue( "Cover", new Value( 0.0 ) );
                }
                
                
                // Tragen Sie die Datensätze in die Sammlungsdokumente für die verschiednen Währungen ein.
                result[0].addDocument( line );    
                result[1].addDocument( lineSecond );
                //erstelle ein neues Dokument für die main und second currency
                line = application.create("Report_Faktura");
                lineSecond = application.create("Report_FakturaSecond");
            } catch (AccessException ex) {
                application.handleException( ex );
            } catch (DatastoreException ex) {
                application.handleException( ex );
            }
        }
        
        //nun die summerow für die 2 Resultatdokumente
        Document line = application.create( "Report_Faktura" );
        Document lineSecond = application.create( "Report_FakturaSecond" );
        // Beschriftung der Summenzeilen
        line.setValue( "Project", new Value( application.getCaption("Chart", "Sum") ) );
        // Only the first sum row carries the Sum caption in the Project column, because the row
        // documents are created anew after each pass of the loop below.
        if( secondCurrency ) {
            lineSecond.setValue( "Project", new Value( application.getCaption("Chart", "Sum") ) );
        }
        // In der folgenden Schleife schreiben wir die gesammelten Summen in das
        // Result-Dokument.
        for( int k=0; k<3; k++ ) {
            // k selects both the caption and the array index: 0 is internal, 1 external netto and
            // 2 external brutto, matching the index rule of the sum arrays.
            if( k == 0 ) {
                // The label column here is named after the fromCurrency field set in the
                // constructor, while project rows use a per-call local; both are read from the
                // default currency's print constant.
                line.setValue( this.fromCurrency, new Value( application.getCaption("Chart", "Internal")) );
                if( secondCurrency ) {
                    lineSecond.setValue( toCurrency, new Value( application.getCaption("Chart", "Internal")) );
                }
            } else if( k == 1 ) {
                line.setValue( this.fromCurrency, new Value( application.getCaption("Chart", "External Netto")) );
                if( secondCurrency ) {
                    lineSecond.setValue( toCurrency, new Value( application.getCaption("Chart", "External Netto")) );
                }
            } else {
                line.setValue( this.fromCurrency, new Value( application.getCaption("Chart", "External Brutto")) );
                if( secondCurrency ) {
                    lineSecond.setValue( toCurrency, new Value( application.getCaption("Chart", "External Brutto")) );
                }
            }
         //Schreiben der einzelnen Summen, die oben pro Projekt aufaddiert wurden.
            //Offers
            line.setValue( "Offers", new Value( offersSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "Offers", new Value( offersSum[k] * factor ) );
            }  
            //Budgets
            line.setValue( "Budgets", new Value( budgetsSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "Budgets", new Value( budgetsSum[k] * factor ) );
            } 
            //Confirmatons
            line.setValue( "Confirmations", new Value( confirmationsSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "Confirmations", new Value( confirmationsSum[k] * factor ) );
            }
            // Advances are written to the sum rows only with showAdvances set, the same condition
            // used for the project rows.
            if( showAdvances ) {
                //Advances
                line.setValue( "Advances", new Value( advancesSum[k]));
                if( secondCurrency ) {
                    lineSecond.setValue( "Advances", new Value( advancesSum[k] * factor ) );
                }                 
            }
            //Invoices
            line.setValue( "Invoices", new Value( invoicesSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "Invoices", new Value( invoicesSum[k] * factor ) );
            }     
            //Payments
            line.setValue( "Payments", new Value( paymentsSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "Payments", new Value( paymentsSum[k] * factor ) );
            }     
            //Difference1
            line.setValue( "Difference1", new Value( difference1Sum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "Difference1", new Value( difference1Sum[k] * factor ) );
            }     
            //Tracked Cost
            line.setValue( "TrackedCost", new Value( trackedSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "TrackedCost", new Value( trackedSum[k] * factor ) );
            }     
            //Foreign Invoices
            line.setValue( "ForeignInvoices", new Value( foreignInvoicesSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "ForeignInvoices", new Value( foreignInvoicesSum[k] * factor ) );
            }     
            //Foreign Payments
            line.setValue( "ForeignPayments", new Value( foreignPaymentsSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "ForeignPayments", new Value( foreignPaymentsSum[k] * factor ) );
            }     
            //Difference2
            line.setValue( "Difference2", new Value( difference2Sum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "Difference2", new Value( difference2Sum[k] * factor ) );
            }  
            //TheoCover
            line.setValue( "TheoreticalCover", new Value( theoCoverSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "TheoreticalCover", new Value( theoCoverSum[k] * factor ) );
            }                    
            //Cover
            line.setValue( "Cover", new Value( coverSum[k]));
            if( secondCurrency ) {
                lineSecond.setValue( "Cover", new Value( coverSum[k] * factor ));
            }


            // Fügen Sie die neue Zeile an das Ergebnisdokument an.
            result[0].addDocument( line );
            result[1].addDocument( lineSecond );
            // Neue Zeile erzeugen, da die anderen Spalten in jedem Schleifendurchlauf wieder neu
            // gesetzt werden müssen.
            line = application.create( "Report_Faktura" );
            lineSecond = application.create( "Report_FakturaSecond" );
        }
        
        // Both collections end with the three sum rows placed after all project rows.
        return result;
    }

    /**
     * Document collection data is used to build up the cost objects. Since we need several Project
     * related cost information at the same time in this chart, we use the same filtered data
     * several times.
     * Therefore we fill in this method a cost object of this requested type for one project.
     */
    public Cost getCostOfType(Map<String,CollectionDocument> data, String documentType, Document project ) {
        // Create a new empty cost object. It stays empty if no matching documents are found.
        Value v = new Value(0.0);
        // The six Cost constructor arguments are positional. Only the second, fourth and sixth are
        // filled below, with the internal, external brutto and external netto totals. If no
        // document matches, this all-zero cost is returned.
        Cost costSum = new Cost(v, v, v, v, v, v, projectile );
        double internal = 0.0;
        double nettoExternal = 0.0;
        double bruttoExternal = 0.0;
        
        // Load the documents of the requested type from the data map; advances are invoice headers.
        CollectionDocument group = data.get( documentType );
        // Advances have no collection of their own; they are taken from the invoice headers and
        // told apart below by their billing period. Each lookup expects fillDocumentsOfType to
        // have stored the key, since filterDocuments is called on the result.
        if( documentType.equals( "Advances" ) ) {
            group = data.get( "InvoiceHeader" );
        }
        Query query = new Query();
        // Each branch keeps only the documents whose Project field matches a link to the given
        // project, filtering the collection from the map rather than querying the database.
        if( documentType.equals( "OfferHeader" ) ) {
            query.setDocumentType( "OfferHeader" );
            query.addQueryExpression( new QueryExpression("Project", (byte)0, new Value( new DocumentLink( project ) )));
            group = group.filterDocuments( query );
        } else 
        if( documentType.equals( "ConfirmationHeader" ) ) {
            query.setDocumentType( "ConfirmationHeader" );
            query.addQueryExpression( new QueryExpression("Project", (byte)0, new Value( new DocumentLink( project ) )));
            group = group.filterDocuments( query );
        } else
        if( documentType.equals( "InvoiceHeader" ) || documentType.equals( "Advances") ) {
            query.setDocumentType( "InvoiceHeader" );
            query.addQueryExpression( new QueryExpression("Project", (byte)0, new Value( new DocumentLink( project ) )));
            group = group.filterDocuments( query );

            // Wir müssen nun unterscheiden, ob wir nach echten Rechnungen oder nach
            // Vorauszahlungen suchen. Das unterscheiden wir anhand der BillingPeriod.
            CollectionDocument newGroup = new CollectionDocumentImpl( application, false );
            // InvoiceTemplate beschaffen
            DocumentTemplate invoiceTemplate = application.getTemplate("InvoiceHeader");
            // The split happens only with showAdvances set and an InvoiceAllocation field in the
            // invoice template; otherwise InvoiceHeader and Advances both get every invoice of the
            // project. With the split, invoice A with BillingPeriod DownPayment goes to Advances,
            // and invoice B with any other period goes to InvoiceHeader.
            if( showAdvances && invoiceTemplate.hasValue("InvoiceAllocation") ) {
                if( documentType.equals( "InvoiceHeader" ) ) {
                    // Wenn wir die echten Rechnungen suchen, dann nehmen wir nur
                    // die Dokumente, deren BillingPeriod nicht DownPayment ist.
                    for( int i=0; i<group.getDocumentCount(); i++ ) {
                        Document invoiceHeader = group.getDocument( i );
                        if( !invoiceHeader.stringValue("BillingPeriod").equals("DownPayment") ) {
                            newGroup.addDocument( invoiceHeader );
                        }
                    }
                    group = newGroup;
                } else {
                    // Wenn wir die Vorauszahlungen suchen, dann nehmen wir nur
                    // die Dokumente, deren BillingPeriod DownPayment ist.
                    for( int i=0; i<group.getDocumentCount(); i++ ) {
                        Document invoiceHeader = group.getDocument( i );
                        if( invoiceHeader.stringValue("BillingPeriod").equals("DownPayment") ) {
                            newGroup.addDocument( invoiceHeader );
                        }
                    }
                    group = newGroup;

                }
            }
        } else
        if( documentType.equals( "Payment" ) ) {
            query.setDocumentType( "Payment" );
            query.addQueryExpression( new QueryExpression("Project", (byte)0, new Value( new DocumentLink( project ) )));
            group = group.filterDocuments( query );
        } else
        if( documentType.equals( "ForeignInvoiceLine" ) ) {
            // A project's foreign invoice line is kept only when its invoice is in the billed set
            // and, if a chart date range is given, falls within it. Kept lines are collected as
            // links in newGroup.
            query.setDocumentType( "ForeignInvoiceLine" );
            query.addQueryExpression( new QueryExpression("Project", (byte)0, new Value( new DocumentLink( project ) )));
            CollectionDocument oldGroup = group.filterDocuments( query );
            // newGroup starts as a copy of the group and is emptied, so its link collection is
            // filled from scratch.
            CollectionDocument newGroup = new CollectionDocumentImpl( group );
            newGroup.getCollection().clear();
            
            CollectionDocument invoiceGroup = data.get("ForeignInvoice");
            // The billed foreign invoices come from a query built on the ForeignInvoice collection
            // from the map, with SQL_LoadAll set and InvoiceStatus compared to BILLED.
            Query q = new Query( invoiceGroup );
            q.setDocumentType( "ForeignInvoice" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte)0, new Value( InvoiceStatus.BILLED.toString() ) ) );
            invoiceGroup = application.performQuery(q);
            
            
            // Lines that fail to load or have no invoice are skipped.
            for( int k=0; k<oldGroup.getCollection().size(); k++ ) {
                DocumentLink link = oldGroup.getCollection().get( k ).documentLinkValue();
                
                Document foreignInvoiceLine = null;
                try {
                    foreignInvoiceLine = application.getDocument( link );
                } catch (AccessException ex) {
                    application.handleException( ex );
                } catch (DataNotFoundException ex) {
                    application.handleException( ex );
                }
                
                if( foreignInvoiceLine != null ) {
                    ForeignInvoiceLine forUtil = new ForeignInvoiceLine( foreignInvoiceLine );
                    Document foreignInvoice = forUtil.getInvoice();
                    if( foreignInvoice != null ) {
                        //check timeperiod
                        Document parameters = chartParameters.getDocument();
                        DateTime start = null;
                        if( !parameters.getValue( "Start" ).isNull() ) {
                            start = parameters.dateTimeValue( "Start" );
                        }
                        DateTime end = null;
                        if( !parameters.getValue( "End" ).isNull() ) {
                            end = parameters.dateTimeValue( "End" );
                        }
                        
                        boolean includeLine = true;
                        // Without any bound, every line is kept. When the invoice has both
                        // DateBegin and DateEnd, its period is tested. With both bounds it must
                        // overlap the chart period; with only a start it must not end before that
                        // start; with only an end it must not begin after that end. Otherwise
                        // InvoiceDate is tested in the same way, using isInside when both bounds
                        // are set.
                        if( (start != null) || (end != null) ) {
                            if( !foreignInvoice.getValue("DateBegin").isNull() && !foreignInvoice.getValue("DateEnd").isNull() ) {
                                DateTime forInvBegin = foreignInvoice.dateValue("DateBegin");
                                DateTime forInvEnd = foreignInvoice.dateValue("DateEnd");
                                TimePeriod invoicePeriod = new TimePeriod( forInvBegin, forInvEnd );
                                if( (start != null) && (end != null) ) {
                                    TimePeriod chartPeriod = new TimePeriod( start, end );
                                    if( !(chartPeriod.overlaps( invoicePeriod )) ) {
                                        includeLine = false;
                                    }
                                } else if( start != null ) {
                                    if( forInvEnd.compare( start ) < 0 ) {
                                        includeLine = false;
                                    }
                                } else if( end != null ) {
                                    if( end.compare( forInvBegin ) < 0 ) {
                                        includeLine = false;
                                    }
                                }
                            } else {
                                DateTime forInvDate = foreignInvoice.dateValue("InvoiceDate");
                                if( (start != null) && (end != null) ) {
                                    TimePeriod chartPeriod = new TimePeriod( start, end );
                                    if( !(chartPeriod.isInside( forInvDate)) ) {
                                        includeLine = false;
                                    }
                                } else if( start != null ) {
                                    if( forInvDate.compare( start ) < 0 ) {
                                        includeLine = false;
                                    }
                                } else if( end != null ) {
                                    if( end.compare( forInvDate ) < 0 ) {
                                        includeLine = false;
                                    }
                                }
                            }
                        }
                        
                        // The billed test looks for a new link value to the loaded invoice among
                        // the links in invoiceGroup's collection.
                        if( includeLine && invoiceGroup.getCollection().contains( new Value( new DocumentLink(foreignInvoice)) ) ) {
                            newGroup.getCollection().add(new Value( new DocumentLink(foreignInvoiceLine) ) );
                        }
                    }
                }
            }
            group = newGroup;
        } else
        // Für die Fremdzahlungen nehmen wir alle Zahlungen mit positivem Betrag, deren Fremdrechnung im
        // Status 'Billed' ist und eine Fremdrechnungszeile dieses Projektes enthält.
        if( documentType.equals( "ForeignPayment" ) ) {
            
            // Zuerst sammeln wir aus den Fremdrechnungszeilen des Projektes alle Fremdrechnungen,
            // die als 'BILLED' markiert sind.
            CollectionDocument paymentGroup = data.get("ForeignPayment");
            // Only the project's foreign invoice lines are looked up. The payments come from the
            // whole ForeignPayment collection in the map and are tied to the project through their
            // invoice.
            CollectionDocument lineGroup = data.get("ForeignInvoiceLine");
            query.setDocumentType( "ForeignInvoiceLine" );
            query.addQueryExpression( new QueryExpression("Project", (byte)0, new Value( new DocumentLink( project ) )));
            lineGroup = lineGroup.filterDocuments( query );
            CollectionDocument newGroup = new CollectionDocumentImpl( group );
            newGroup.getCollection().clear();
            // tempGroup collects links to billed foreign invoices that have at least one line in
            // this project. An invoice with several lines can be added more than once, which does
            // not affect the contains test below.
            CollectionDocument tempGroup = new CollectionDocumentImpl( group );
            tempGroup.getCollection().clear();
            
            for( int k=0; k<lineGroup.getCollection().size(); k++ ) {
                DocumentLink link = lineGroup.getCollection().get( k ).documentLinkValue();
                
                Document line = null;
                try {
                    line = application.getDocument( link );
                } catch (AccessException ex) {
                    application.handleException( ex );
                } catch (DataNotFoundException ex) {
                    application.handleException( ex );
                }
                
                if( line != null ) {
                    ForeignInvoiceLine lineUtil = new ForeignInvoiceLine( line );
                    Document foreignInvoice = lineUtil.getInvoice();
                    // Zeilen, deren Rechnung nicht im Status Billed ist, ignorieren wir. Eine evtl.
                    // vorhandene Zahlung dieser Zeile werden wir durch diesen Filter automatisch
                    // ausschließen.
                    if( foreignInvoice != null && foreignInvoice.stringValue("InvoiceStatus").equals( InvoiceStatus.BILLED.toString() ) ) {
                        tempGroup.getCollection().add( new Value( new DocumentLink(foreignInvoice) ) );
                    }
                }
            }
            
            // The loop visits each payment of the whole collection once, so a payment is added at
            // most once even when its invoice appears in tempGroup several times.
            for( int k=0; k<paymentGroup.getCollection().size(); k++ ) {
                DocumentLink link = paymentGroup.getCollection().get( k ).documentLinkValue();
                
                Document payment = null;
                try {
                    payment = application.getDocument( link );
                } catch (AccessException ex) {
                    application.handleException( ex );
                } catch (DataNotFoundException ex) {
                    application.handleException( ex );
                }
                
                // A payment counts only when it loads, its Receipt is greater than 0.0 and its
                // invoice is in tempGroup; zero or negative receipts are left out.
                if( (payment != null) && (payment.doubleValue("Receipt") > 0.0) ) {
                    ForeignPayment paymentUtil = new ForeignPayment( payment );
                    Document foreignInvoice = paymentUtil.getInvoice();
                    if( foreignInvoice != null && tempGroup.getCollection().contains( new Value( new DocumentLink(foreignInvoice) ) ) ) {
                        newGroup.getCollection().add(new Value( new DocumentLink(payment) ) );
                    }
                }
            }
            group = newGroup;
        }   
        
        // Each linked document's cost comes from the helper class for its document type, and the
        // costs are summed component by component. A document that fails to load adds the zero
        // cost created for this pass.
        ValueList collection = group.getCollection();
        for( int i=0; i<collection.size(); i++ ) {
            Cost cost = new Cost( v,v,v,v,v,v,projectile );
            DocumentLink link = collection.get(i).documentLinkValue();
            Document document = null;
            try {
                document = application.getDocument(link);
            } catch (AccessException ex) {
                application.handleException( ex );
            } catch (DataNotFoundException ex) {
                application.handleException( ex );
            }
            
            if( document != null ) {
                // For Advances the invoice helper applies too, since advances are invoice headers.
                if( documentType.equals("OfferHeader") ) {
                    OfferHeader offerUtil = new OfferHeader(document);
                    cost = offerUtil.getCosts();
                } else if( documentType.equals("ConfirmationHeader") ) {
                    ConfirmationHeader convUtil = new ConfirmationHeader(document);
                    cost = convUtil.getCosts();
                } else if( documentType.equals("InvoiceHeader") || documentType.equals("Advances") ) {
                    InvoiceHeader invoiceUtil = new InvoiceHeader(document);
                    cost = invoiceUtil.getCosts();
                } else if( documentType.equals("Payment") ) {
                    Payment paymentUtil = new Payment(document);
                    cost = paymentUtil.getCosts();
                } else if( documentType.equals("ForeignInvoiceLine") ) {
                    ForeignInvoiceLine forUtil = new ForeignInvoiceLine(document);
                    cost = forUtil.getCosts();
                } else if( documentType.equals("ForeignPayment") ) {
                    ForeignPayment forUtil = new ForeignPayment(document);
                    // Foreign payments are asked for their cost for the project's link, unlike the
                    // other helpers, which take no argument.
                    cost = forUtil.getCosts(new DocumentLink(project));
                }
            }
            
            // Wir summieren die Daten einfach nur zusammen.
            internal += cost.getInternalActual().doubleValue();
            nettoExternal += cost.getExternalActualNetto().doubleValue();
            bruttoExternal += cost.getExternalActualBrutto().doubleValue();
            
            // 'costSum' wird jedes Mal mit den bisherigen Summen neu belegt.
            costSum = new Cost( v, new Value(internal), v, new Value(bruttoExternal), v, new Value(nettoExternal), projectile );
        }
        
        return costSum;
    }
    
    /** Computes the sum of two cost and returns this as new cost object. */
    protected Cost addCosts( Cost costA, Cost costB ) {
        // The Projectile component is looked up from the application on each call and passed into
        // the resulting Cost.
        Projectile projectile = application.getComponentOfType( Projectile.class );
        // Create a new empty cost object.
        Value v = new Value(0.0);
        Cost costSum = new Cost(v, v, v, v, v, v, projectile );
        double internal = 0.0;
        double nettoExternal = 0.0;
        double bruttoExternal = 0.0;
        
        // Only the three actual components are added, for example netto 300.0 + 200.0 = 500.0. The
        // other positions of the result stay 0.0, so estimated values are not carried through.
        // Both arguments are dereferenced, so neither may be null.
        internal += costA.getInternalActual().doubleValue();
        nettoExternal += costA.getExternalActualNetto().doubleValue();
        bruttoExternal += costA.getExternalActualBrutto().doubleValue();
            
        internal += costB.getInternalActual().doubleValue();
        nettoExternal += costB.getExternalActualNetto().doubleValue();
        bruttoExternal += costB.getExternalActualBrutto().doubleValue();
        
        costSum = new Cost( v, new Value(internal), v, new Value(bruttoExternal), v, new Value(nettoExternal), projectile );
        
        return costSum;
    }
    
    /** This method contains the code for the filling of every relevant document type that are
     * offerHeader, ConfirmationHeader, InvoiceHeader, Payment, ForeignInvoice, ForeignInvoiceLine
     * and ForeignPayment 
     */
    protected void fillDocumentsOfType( Document parameters, Map<String,CollectionDocument> data ) {
        // Reads the same Start and End parameters as evaluate; a null value leaves that side of
        // the date range open.
        DateTime start = null;
        if( !parameters.getValue( "Start" ).isNull() ) {
            start = parameters.dateTimeValue( "Start" );
        }
        DateTime end = null;
        if( !parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateTimeValue( "End" );
        }
        
        String documentType = "";
        String[] documentTypes = {
            "InvoiceHeader", "OfferHeader", "Payment",
            "ForeignInvoiceLine", "ForeignInvoice", "ForeignPayment",
            "ConfirmationHeader"
        };

        // The loop bound matches the length of documentTypes, and each type gets its own query
        // with SQL_LoadAll set.
        for( int i=0; i<7; i++ ) {
            documentType = documentTypes[i];
            CollectionDocument group = null;
            
            group = data.get( documentType );
            
            Query query = new Query();
            query.setDocumentType( documentType );
            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            
            // Invoices and foreign invoices are kept only with status BILLED and an InvoiceDate
            // inside the range, bounds included. Offers use OfferStatus's inclusion clause with
            // OfferDate, confirmations the billed expression with ConfirmationDate, and both
            // payment kinds their Date. ForeignInvoiceLine gets no restriction beyond its document
            // type.
            if( documentType.equals( "InvoiceHeader" ) || documentType.equals("ForeignInvoice") ) { 
                query.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte)0, new Value( InvoiceStatus.BILLED.toString() ) ) );
                if( start != null ) {
                    query.add( Query.exp( "InvoiceDate", ">=", new Value(start))  );
                }
                if( end != null ) {
                    query.add( Query.exp( "InvoiceDate", "<=", new Value(end))  );
                }
            } else
            if( documentType.equals("OfferHeader") ) {
                query.add( OfferStatus.getInludedClause() );
                if( start != null ) {
                    query.add( Query.exp( "OfferDate", ">=", new Value(start))  );
                }
                if( end != null ) {
                    query.add( Query.exp( "OfferDate", "<=", new Value(end))  );
                }
            } else
            if( documentType.equals("ConfirmationHeader") ) {
                query.addQueryExpression( ConfirmationUtils.billedExpression() );
                if( start != null ) {
                    query.add( Query.exp( "ConfirmationDate", ">=", new Value(start))  );
                }
                if( end != null ) {
                    query.add( Query.exp( "ConfirmationDate", "<=", new Value(end))  );
                }
            } else
            if( documentType.equals("Payment") || documentType.equals("ForeignPayment") ) {
                if( start != null ) {
                    query.add( Query.exp( "Date", ">=", new Value(start))  );
                }
                if( end != null ) {
                    query.add( Query.exp( "Date", "<=", new Value(end))  );
                }
            }
            
            CollectionDocument result = new CollectionDocumentImpl( application );
            // Falls 'group' noch null ist, suchen wir anhand der hier erzeugten Suchanfrage
            // direkt in der Datenbank.
            if( group == null ) {
                // A type the filter did not supply is queried from the database; otherwise the
                // filter's collection is narrowed. Either way, the result replaces the map entry,
                // so getCostOfType later sees the restricted data.
                result = application.performQuery( query );
            } else {
                result = group.filterDocuments( query );
            }       
            // Abschließend vermerken wir unser neues Ergebnis in der Map 'data'.
            data.put( documentType, result );
        }
    }
    
    /**
     * No global templates are created; the report templates are added per session in
     * createSessionTemplates.
     */
    @Override
    public void createGlobalTemplates() {
    }    
    
    @Override
    public void registerChart() {
        // Registers this class under the keys AssessmentChart and PerformFaktura.
        ChartRegistry.registerChart( "AssessmentChart", "PerformFaktura", this.getClass() );
    }
    
    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // There is one sample template per report that evaluate produces, so the count follows
        // secondCurrency: one for the main report, or two with the second-currency report.
        DocumentTemplate[] samples = new DocumentTemplate[ secondCurrency ? 2 : 1 ];
        samples[0] = application.getTemplate("Report_Faktura");
        if( secondCurrency ) {
            samples[1] = application.getTemplate("Report_FakturaSecond");
        }
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    @Override
    public void createSessionTemplates( Application application ) {
        // The settings are read into locals rather than taken from the fields, so the templates
        // depend only on the given application and not on state changed by evaluate. Advances gets
        // a column only when the customization enables it.
        Projectile projectile = application.getComponentOfType(Projectile.class);
        boolean showAdvances = false;
        boolean secondCurrency = true;
        if( application.hasSystemProperty( "ShowSecondCurrency" ) && !application.getSystemProperty( "ShowSecondCurrency" ).isNull() ) {
            secondCurrency = application.getSystemProperty( "ShowSecondCurrency" ).booleanValue();
        }
        String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
        String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
        Document config = projectile.getCustomization( "Projectile" );
        if( (config != null) && config.hasValue( "ShowAdvances" ) && config.booleanValue( "ShowAdvances" ) ) {
            showAdvances = config.booleanValue( "ShowAdvances" );
        }
        
        try {
            DocumentHelper dh = new DocumentHelper();
            // Each line uses a key=value format. Every column is non-key and non-descriptive;
            // Project and the currency label are strings, and every amount column is a float with
            // two decimals.
            dh.put( "DocumentType=Report_Faktura" );
            dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
            // The column name is the default currency's print constant, the same name under which
            // fillReportDocuments stores the row-kind caption.
            dh.put( "FieldName="+fromCurrency+" IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=Offers IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=Confirmations IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=Budgets IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            
            if( showAdvances ) {
                dh.put( "FieldName=Advances IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            }
            
            dh.put( "FieldName=Invoices IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=Payments IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=Difference1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=TrackedCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=ForeignInvoices IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=ForeignPayments IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=Difference2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=TheoreticalCover IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=Cover IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                    
            Document template = dh.getDocument(application);
            // The template passes through createChartTemplate and is added as a session template
            // named Default. A DuplicateValueException is only logged and does not stop the second
            // template from being built.
            Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );
        } catch( DuplicateValueException ex ) {
            application.log( ex );
        }
        // The second template is built only when second-currency output is enabled, just as
        // evaluate adds the second report only in that case.
        if( secondCurrency ) {
            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put( "DocumentType=Report_FakturaSecond" );
                dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
                // Named after the secondary currency, matching the column that fillReportDocuments
                // fills with the row-kind caption in second-currency rows.
                dh.put( "FieldName="+toCurrency+" IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=Offers IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=Confirmations IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=Budgets IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

                if( showAdvances ) {
                    dh.put( "FieldName=Advances IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                }

                dh.put( "FieldName=Invoices IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=Payments IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=Difference1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=TrackedCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=ForeignInvoices IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=ForeignPayments IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=Difference2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=TheoreticalCover IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=Cover IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
  
                Document template = dh.getDocument(application);
                Templates.addSessionTemplate( application, "Default", createChartTemplate(template) );
            } catch( DuplicateValueException ex ) {
                application.log( ex );
            }
        }
    }

}
