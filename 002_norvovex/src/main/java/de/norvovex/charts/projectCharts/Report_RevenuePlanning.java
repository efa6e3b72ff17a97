/*
 * Produces a revenue planning report with one line per project. evaluate picks the projects,
 * either from the chart filter or from a query over all projects, and fillReportDocuments builds a
 * line for each before the lines go to the report engine with the designed report definition. Each
 * line combines estimated and tracked job time, offered amounts, billed invoice amounts and
 * project position amounts, both as totals and, when Start and End are both given, as the part
 * inside that period. getBilledAmount and getOfferAmount credit invoice and offer lines to a
 * project through their Source link. The line type is the session template that the application
 * constructor registers through createSessionTemplates.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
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
import com.cyteto.v20.document.DescriptiveSorting;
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
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The type of report this chart generates is defined in the code (see chartDocumentType).
 */
public class Report_RevenuePlanning extends AbstractReportBasedChart {
    
	/**
	 * The type name used both for the session template and for every line created in
	 * fillReportDocuments, so the two stay in step.
	 */
	private static final String chartDocumentType = "RevenuePlanning" ;

    public Report_RevenuePlanning() {}
    
    public Report_RevenuePlanning( Application application ) {
        super( application, chartDocumentType ) ;
        // Registers the line template at construction, before evaluate creates any documents of
        // chartDocumentType.
        createSessionTemplates( application ) ;
    }

    
    
    /**
     * Fills result with the generated report files and returns true. When no project yields a
     * line, it marks result invalid and returns false. A failure while building or writing the
     * report is logged and recorded in result as invalid with the exception message, but the
     * method still returns true.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {

        // Start and End are optional; a missing bound stays null, and then fillReportDocuments
        // builds no period and every interval sum stays zero.
        DateTime begin = null ;
        DateTime end = null ; 
        if ( ! parameters.getValue( Report_RevenuePlanning.START ).isNull() )
            begin = parameters.dateValue( Report_RevenuePlanning.START ) ;
        if ( ! parameters.getValue( Report_RevenuePlanning.END ).isNull() )
            end = parameters.dateValue( Report_RevenuePlanning.END ) ;
        
        // The filter combines the orderbook filter with the ProjectChart XML configuration; its
        // source data map is keyed by document type name.
        ChartInputDataFilter filter = new ChartInputDataFilter(
            application,
            new OrderbookChartFilter( application ),
            Fullname.fullname( "./config/charts/ProjectChart.xml" )
            ) ;
        
        Map<String,CollectionDocument> data = filter.getSourceData( parameters, false ) ;
        CollectionDocument projects = data.get( "Project" ) ;
        
        // When the filter yields no Project entry, every Project document is queried with access
        // control off. Both paths end in descriptive sorting, so line order is the same either
        // way.
        if ( projects == null ) {
            Query q = new Query() ;
            q.setAccessControl( false ) ;
            q.setDocumentType( "Project" ) ;
            q.setSorting( new DescriptiveSorting( application ) ) ;
            projects = application.performQuery( q ) ;
        } else {
            projects.getCollection().sort( application.getDescriptiveSorting() ) ;
        }
        
        // An empty project set produces zero lines and ends in the No data found branch below.
        CollectionDocument reportData = fillReportDocuments( projects, begin, end ) ;
        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters ) ;
        if ( reportData.getDocumentCount() > 0 ) {
            Document line = reportData.getDocument( 0 ) ;
            // The template of the first line stands for all lines, since every line is created
            // from the same type; a missing template is rebuilt from that line.
            DocumentTemplate template = line.getTemplate() ;
            if ( template == null )
                template = createChartTemplate( line ) ;
            reportDefinition.setTemplate( template ) ;
            
            OutputFormat format = OutputFormat.DEFAULT ;
            
            try {
                // Display selects the output format by name. CHART is turned back into the
                // default, and an unknown name throws ClassNotFoundException, which is logged and
                // also falls back to the default.
                if ( ! parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) ) ;
                    if ( format == OutputFormat.CHART )
                        format = OutputFormat.DEFAULT ;
                }
            } catch ( ClassNotFoundException ex ) {
                application.log( ex ) ;
                format = OutputFormat.DEFAULT ;
            }
            
            // The generated files go to the first directory returned.
            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true ) ;
            String outputDirectory = fileNames[0] ;
            String urlBase = null ;
            // The URL base comes from the servlet when running as one, otherwise from the
            // ApplicationURL system property.
            if ( application instanceof ServletApplication ) {
                urlBase = ( (ServletApplication)application ).getServletURL() ;
            } else {
                urlBase = application.getSystemProperty( "ApplicationURL" ) + "" ;
            }
            
            try {
                Report report =
                    Report.createReport( reportDefinition, reportData, format, urlBase, parameters ) ;
                // The new footer starts with this chart's default parameter description and then
                // appends what the designed footer evaluates to, so the parameters come first. The
                // combined stream replaces the original footer before generation.
                TokenStream parameterInfo = new TokenStream() ;
                ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo ) ;

                Block reportFooter = report.getReportFooter() ;

                if ( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush( parameterInfo ) ;
                }

                report.setReportFooter( parameterInfo ) ;
                
                // generate writes into outputDirectory and returns the files, which are handed to
                // the caller through result.
                result.addFiles( report.generate( outputDirectory ) ) ;
            } catch ( ParseException ex ) {
                // Each failure type is handled the same way: it is logged, result is marked
                // invalid, and the exception text is passed on without a category.
                application.log( ex ) ;
                result.setValid( false ) ;
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) ) ;
            } catch ( ApplicationException ex ) {
                application.log( ex ) ;
                result.setValid( false ) ;
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) ) ;
            } catch ( IOException ex ) {
                application.log( ex ) ;
                result.setValid( false ) ;
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) ) ;
            } catch ( BaseException ex ) {
                application.log( ex ) ;
                result.setValid( false ) ;
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) ) ;
            }
        }
        else {
            result.setValid( false ) ;
            result.setErrorMessage( new LocalizedString( "System", "No data found" ) ) ;
            return false ;
        }
        return true ;
    }

    
    
    
    
    
    /**
     * Parameter field names for the optional period bounds read in evaluate.
     */
    private static final String START      = "Start" ;
    private static final String END        = "End" ;
    
    
    /**
     * Creates one line per project in the given order, so the report keeps the sorting done in
     * evaluate. For each project it sums job estimates, the tracked time of bookings on those
     * jobs, offered and billed amounts, and project position amounts, then derives the totals and
     * remainders.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument projects, DateTime begin, DateTime end ) {
        CollectionDocument result = new CollectionDocumentImpl( application, false ) ;
        
        TimePeriod chartInterval = null;
        // A period needs both bounds; with only one, chartInterval stays null and every Interval
        // field is written as 0.
        if ( begin != null && end != null ) {
            chartInterval = new TimePeriod( begin, end );
        }
        
        for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
            Document line = application.create( chartDocumentType );
            
            Document projectDoc = projects.getDocument( projectIndex ) ;
            Project projectUtil = new Project(projectDoc);
            line.setValue( "Project", projectDoc.createDocumentLink() );
            line.setValue( "Active", projectDoc.getValue( "Active") );
            line.setValue( "TypeCommision", projectDoc.getValue( "TypeCommision") );
            
            // All sums start at zero, so a project with no jobs, bookings, invoices or positions
            // still gets a line of zeros instead of being skipped.
            double estimatedTime = 0 ;
            double offerAmount = 0 ;
            double trackedTime = 0 ;
            double billedAmount = 0 ;
            double projectPositions = 0 ;
            double revenueSum = 0 ;
            double trackedTimeInterval = 0 ;
            double billedAmountInterval = 0 ;
            double projectPositionsInterval = 0 ;
            double revenueSumInterval = 0 ;
            double remainingTime = 0 ;
            double remainingRevenue = 0 ;
                
            
            CollectionDocument jobs = projectUtil.getJobs(false, false);
            // Links to the project's jobs, collected so that the booking query below can select
            // bookings by Job.
            Vector<DocumentLink> jobKeys = new Vector<DocumentLink>();
            for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++)
            {
                Document jobDoc = jobs.getDocument(jobIndex);
                estimatedTime += jobDoc.doubleValue( "EstimatedTime" ) ;
                jobKeys.add( jobDoc.createDocumentLink() ) ;
            }
            Query query = new Query() ;
            query.setAccessControl( false ) ;
            query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
            // Only bookings with a Time of at least zero are loaded, so negative bookings never
            // enter the tracked time.
            query.add( Query.exp( "Time", ">=", new Value(0.0) ) );
            CollectionDocument tts = projectile.bulkLoad(query, projectile.getQueryPackages( "Job", "=", jobKeys ) ) ;
            for (int i = 0; i < tts.getDocumentCount(); i++) {
                Document ttDoc = tts.getDocument(i);
                DateTime ttDate = ttDoc.dateValue("Date");
                double time = ttDoc.doubleValue("Time");
                trackedTime += time;
                // Every booking counts in the total, but only those whose Date lies inside an
                // existing period also count in the interval sum.
                if (chartInterval != null && chartInterval.isInside(ttDate)) {
                    trackedTimeInterval += time;
                }
            }
            
            offerAmount = getOfferAmount(projectDoc);
            // getBilledAmount returns the total at index 0 and the in-period part at index 1.
            double[] temp = getBilledAmount(chartInterval, projectDoc);
            billedAmount = temp[0];
            billedAmountInterval = temp[1];
            
            List<QueryExpression> expressions = new ArrayList<QueryExpression>();
            // Project positions are read with an empty expression list and summed by
            // PositionAmount; BookingDate decides the period part.
            CollectionDocument pps = projectUtil.getActualOfType( false, false, "ProjectPosition", new ArrayList(),expressions  ) ;
            for (int ppIndex = 0; ppIndex < pps.getDocumentCount(); ppIndex++)
            {
                Document ppDoc = pps.getDocument(ppIndex);
                DateTime date =  ppDoc.dateValue( "BookingDate" ) ;
                double amount = ppDoc.doubleValue( "PositionAmount" ) ;
                projectPositions += amount;
                if (chartInterval != null && chartInterval.isInside(date)) {
                    projectPositionsInterval += amount;
                }
            }
            
            // Worked example: billed 6000 plus positions 1500 gives a revenueSum of 7500, and
            // against an offer of 10000 that leaves a remainingRevenue of 2500. An estimate of 40
            // minus 32 tracked gives a remainingTime of 8. Nothing clamps the remainders, so they
            // turn negative when tracking or revenue exceed the plan.
            revenueSum = billedAmount + projectPositions ;
            revenueSumInterval = billedAmountInterval + projectPositionsInterval ;
            remainingTime = estimatedTime - trackedTime ;
            remainingRevenue = offerAmount - revenueSum ;
            
            // These field names match the ones declared in createSessionTemplates.
            line.setValue( "EstimatedTime", estimatedTime ) ;
            line.setValue( "Offer", offerAmount ) ;
            line.setValue( "TrackedTimeTotal", trackedTime ) ;
            line.setValue( "RevenueAmount", billedAmount ) ;
            line.setValue( "ProjectPositionAmount", projectPositions ) ;
            line.setValue( "RevenueAmountTotal", revenueSum ) ;
            
            line.setValue( "TrackedTimeInterval", trackedTimeInterval ) ;
            line.setValue( "RevenueAmountInterval", billedAmountInterval ) ;
            line.setValue( "ProjectPositionAmountInterval", projectPositionsInterval ) ;
            line.setValue( "RevenueAmountIntervalSum", revenueSumInterval ) ;
            
            line.setValue( "RemainingTrackedTime", remainingTime ) ;
            line.setValue( "RemainingRevenue", remainingRevenue ) ;
            
            result.addDocument( line ) ;
        } // projects for

        return result;
    }
    
    
    
    /**
     * Sums AmountExternal over the lines of the BILLED invoices reached through the project's top
     * project, counting only lines credited to this project. It returns the total and the part
     * whose InvoiceDate lies inside chartInterval. Without a top project both sums stay 0.
     */
    private double[] getBilledAmount(TimePeriod chartInterval, Document project) {
        double billedAmount = 0 ;
        double billedAmountInterval = 0;
        Vector<QueryExpression> expressions = new Vector<QueryExpression>() ;
        QueryExpression exp = new QueryExpression( 
            Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) ) ;
        expressions.add( exp ) ;
        // True only when the top project's Project key equals this project's, i.e. this project is
        // its own top project.
        boolean isTopProject = false ;
        Document topProject = null ;
        try {
            // A datastore failure is logged and a missing access right is ignored; either way
            // topProject stays null and the method returns zeros.
            topProject = project.followLink( "TopProject", false );
        } catch ( DatastoreException ex ) {
            application.log( ex ) ;
        } catch ( AccessException ex ) {
            // ignore - topProject stays null
        }
        if (topProject != null) {
            if ( topProject.stringValue( "Project" ).equals( project.stringValue( "Project" ) ) )
                isTopProject = true ;
            Project projectUtil = new Project( topProject ) ;
            CollectionDocument invoices = projectUtil.getActualOfType( true, false, "InvoiceHeader", new ArrayList(),expressions ) ;
            for (int invIndex = 0; invIndex < invoices.getDocumentCount(); invIndex++) {
                Document invoiceDoc = invoices.getDocument(invIndex);
                DateTime invoiceDate = invoiceDoc.dateValue("InvoiceDate");
                InvoiceHeader invUtil = new InvoiceHeader( invoiceDoc ) ;
                CollectionDocument lines = invUtil.getLines() ;
                for (int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {
                    Document lineDoc = lines.getDocument(lineIndex);
                    double amount = lineDoc.doubleValue("AmountExternal");
                    boolean sourceMatches = false;
                    // A line with no Source, or with a Source of type Project or Customer, is
                    // credited only to the top project. Any other source is loaded and credited
                    // when the first key of its Project link equals this project's key.
                    if (lineDoc.getValue("Source").isNull()) {
                        if (isTopProject) {
                            billedAmount += amount;
                            sourceMatches = true;
                        }
                    } else {
                        DocumentLink sourceLink = lineDoc.documentLinkValue("Source");
                        // Access control is turned off on the link before the source document is
                        // loaded through it.
                        sourceLink.setAccessControl(false);
                        if (sourceLink.getType().equals("Project")) {
                            if (isTopProject) {
                                billedAmount += amount;
                                sourceMatches = true;
                            }
                        } else if (sourceLink.getType().equals("Customer")) {
                            if (isTopProject) {
                                billedAmount += amount;
                                sourceMatches = true;
                            }
                        } else {
                            // A source that cannot be loaded leaves sourceMatches false, so the
                            // line is left out of both sums.
                            try {
                                Document sourceDoc = application.getDocument( sourceLink ) ;
                                if (sourceDoc != null && sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()) {
                                    DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
                                    String projectKey = Links.getFirstKey(application, projectLink);
                                    if (J.equal(projectKey,project.stringValue("Project"))) {
                                        billedAmount += amount;
                                        sourceMatches = true;
                                    }
                                }
                            } catch ( DatastoreException ex ) {
                                application.log( ex );
                                // ignore line
                            } catch ( AccessException ex ) {
                                // ignore line
                            }
                        }
                    }
                    // The period sum reuses sourceMatches, so only lines already credited to the
                    // total can add to it; e.g. a line of 500 credited here with an invoice date
                    // inside the period adds 500 to both results.
                    if (chartInterval != null && chartInterval.isInside(invoiceDate) && sourceMatches) {
                        billedAmountInterval += amount;
                    }
                } // invLines for
            } // invoices for
        } // if topProject != null
        
        double[] result = new double[2];
        result[0] = billedAmount;
        result[1] = billedAmountInterval;
        return result;
    }

    
    
    /**
     * Sums AmountExternal of offer lines credited to this project, taken from the top project's
     * offers that match the included offer status clause. Unlike invoices there is no period part,
     * and only Item sources are kept for the top project; Project and Customer sources go through
     * the same source lookup as any other type.
     */
    private double getOfferAmount(Document project){
        double offerAmount = 0 ;
        List<QueryExpression> expressions = new ArrayList<QueryExpression>() ;
        QueryExpression exp = OfferStatus.getInludedClause() ;
        expressions.add( exp ) ;

        Project projectUtil = new Project( project ) ;
        // Offers are read from the top project, so a sub project sees every offer of the tree and
        // keeps only the lines whose source points at itself.
        Document topProject = projectUtil.getTopProject() ;
        projectUtil = new Project( topProject ) ;
        boolean isTopProject = false ;
        if (topProject != null && topProject.stringValue( "Project" ).equals( project.stringValue( "Project" ) ) ) {
            isTopProject = true ;
        }
        
        CollectionDocument offers = projectUtil.getActualOfType( false, false, "OfferHeader", new ArrayList(), expressions ) ;
        for (int offerIndex = 0; offerIndex < offers.getDocumentCount(); offerIndex++) {
            Document offer = offers.getDocument( offerIndex );
            OfferHeader offerUtil = new OfferHeader( offer ) ;
            CollectionDocument lines = offerUtil.getLines() ;
            for (int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {
                Document lineDoc = lines.getDocument(lineIndex);
                double amount = lineDoc.doubleValue("AmountExternal");
                // A line without Source counts only for the top project; for other projects
                // neither branch applies, so it is skipped.
                if (isTopProject && lineDoc.getValue("Source").isNull()) {
                    offerAmount += amount;
                } else if (!lineDoc.getValue("Source").isNull()) {
                    DocumentLink sourceLink = lineDoc.documentLinkValue("Source");
                    sourceLink.setAccessControl(false);
                    if (sourceLink.getType().equals("Item")) {
                        //alle Artikel gehen auf die TopProject
                        if (isTopProject) {
                            offerAmount += amount;
                        }
                    } else {
                        try {
                            Document sourceDoc = application.getDocument( sourceLink ) ;
                            if (sourceDoc != null && sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()) {
                                DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
                                String projectKey = null;
                                // A project link that cannot be resolved is logged and leaves
                                // projectKey null for the comparison below.
                                try {
                                    projectKey = Links.getFirstKey( application, projectLink ) ;
                                } catch ( DataNotFoundException ex ) {
                                    application.log( ex ) ;
                                }
                                if ( J.equal( projectKey, project.stringValue( "Project" ) ) ) {
                                    offerAmount += amount ;
                                }
                            }
                        } catch ( DatastoreException ex ) {
                            application.log( ex ) ;
                            // ignore line
                        } catch ( AccessException ex ) {
                            // ignore line
                        }
                    } // else not Item
                } // else has source
            } // lines for
        } // offers for
        return offerAmount;
    }
    
    
    
    
    
    
    /**
     * Files this class under the ProjectChart group with the key PerformRevenuePlanning.
     */
    public void registerChart() {
        ChartRegistry.registerChart( "ProjectChart", "PerformRevenuePlanning", this.getClass() ) ;
    }
    
    
    
    public byte getType() {
        return 2 ;
    }
    
    
    /**
     * Supplies the line template of chartDocumentType as the only design sample, which relies on
     * the session template registered at construction.
     */
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate( this.chartDocumentType );
        return samples;
    }
    
    public boolean isDesigneableReport() {
        return true ;
    }
    
    
    /**
     * Declares the line type as a session template named Default, with one field description per
     * put call, and passes it through createChartTemplate before adding it. A
     * DuplicateValueException is logged and otherwise ignored, so construction continues.
     */
    public void createSessionTemplates( Application application ) {
        try {
            DocumentHelper dh = new DocumentHelper() ;
            // The fields declared below cover every name that fillReportDocuments sets on a line.
            dh.put( "DocumentType=" + chartDocumentType ) ;
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Project" ) ;
            dh.put( "FieldName=Active IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.Active" ) ;
            dh.put( "FieldName=TypeCommision IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.TypeCommision" ) ;
            dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" ) ;
            dh.put( "FieldName=Offer IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ) ;
            dh.put( "FieldName=TrackedTimeTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" ) ;
            dh.put( "FieldName=RevenueAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ) ;
            dh.put( "FieldName=ProjectPositionAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ) ;
            dh.put( "FieldName=RevenueAmountTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ) ;
            dh.put( "FieldName=TrackedTimeInterval IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" ) ;
            dh.put( "FieldName=RevenueAmountInterval IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ) ;
            dh.put( "FieldName=ProjectPositionAmountInterval IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ) ;
            dh.put( "FieldName=RevenueAmountIntervalSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ) ;
            dh.put( "FieldName=RemainingTrackedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" ) ; 
            dh.put( "FieldName=RemainingRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ) ;
            dh.put( "FieldName=EstimatedTimeAdd IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" ) ;
            dh.put( "FieldName=EstimatedRevenueAdd IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" ) ;
            dh.put( "FieldName=Probability IsKey=0 Type=FLOAT Precision=2 Descriptive=0" ) ;
            dh.put( "FieldName=EstimatedValueAdd IsKey=0 Type=FLOAT Precision=2 Descriptive=0" ) ;
            Document template = dh.getDocument( application ) ;
            Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) ) ;
        } catch ( DuplicateValueException ex ) {
            application.log( ex ) ;
            //ignore
        }
    }
    
    
    
    /**
     * Nothing is registered globally; the line type exists only as the session template.
     */
    public void createGlobalTemplates() {}
    
        
}
