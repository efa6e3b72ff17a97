/*
 * Builds one report row per top-level project, comparing planned effort and budget with tracked
 * working time, its computed price, billed invoice amounts and billed invoice hours within an
 * optional date range. evaluate takes the projects from the order chart filter, or else all
 * projects that have no parent project. It reduces them to top projects, sorts them and calls
 * fillReportDocuments. That call reads the period from the begin and end fields, so evaluate must
 * set those fields first. Rows use the BilledEfforts session type, which the application
 * constructor registers only when it is absent. The report is sorted by the parameters, shown
 * without authoring information and given a footer that starts with the chart parameters.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.OrderChartFilter;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

//---------------------------------------------------------------------------------------------------------------------
public class Report_BilledEffortChart extends AbstractReportBasedChart {

    /**
     * Doubles as the row document type and, through getTemplateName, as the report definition name
     * and the session template's document type.
     */
    private static final String chartDocumentType = "BilledEfforts";
    /**
     * Holds the period of the last evaluate call; the null checks in fillReportDocuments treat a
     * missing date as an open bound.
     */
    private DateTime begin;
    private DateTime end;

    /**
     * Creates a new instance.
     * 
     */
    //-----------------------------------------------------------------------------------------------------------------
    public Report_BilledEffortChart() {
    }


    //-----------------------------------------------------------------------------------------------------------------
    public Report_BilledEffortChart( Application application ) {
        
        super( application, "Report_BilledEfforts" );
        // Registers the row template only when no template of that name exists yet.
        createSessionTemplates( application );
    }


    //-----------------------------------------------------------------------------------------------------------------
    public boolean evaluate( Document parameters, ChartResult result ) {
        
        // The same Projectile component also supplies the top-project reduction below.
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ChartInputDataFilter filter = new ChartInputDataFilter( 
            application,
            new OrderChartFilter( application ), 
            Fullname.fullname( "./config/charts/ProjectChart.xml" ) );

        Map<String,CollectionDocument> data = filter.getSourceData( parameters );
        
        begin = parameters.dateValue( "Start" );
        end = parameters.dateValue( "End" );
        
        CollectionDocument projects = data.get( "Project" );
        if( projects == null ) {
            
            Query q = new Query();
            q.setDocumentType( "Project" );
            // An empty ParentProject selects the projects that have no parent, so without a
            // project selection the report covers every root project.
            q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
            projects = application.performQuery( q );
            
        }
        
        // Rows are built only for top projects, and each top project's figures include the jobs of
        // its subprojects through getJobs.
        projects = projectile.getTopProjects( projects );

        projects.getCollection().sort( application );
        
        CollectionDocument units = data.get( "Unit" );
        // Falls back to an empty list when the filter returns no units.
        ValueList unitsList = new ValueListImpl( application );
        if( units != null ) {
        	unitsList = units.getCollection();
        }
        CollectionDocument reportData = fillReportDocuments( projects, unitsList );
        
    	// getTemplateName returns chartDocumentType, so the definition and the row template share
    	// the name "BilledEfforts".
    	ReportDefinition reportDefinition = getReportDefinition( getTemplateName(), parameters );
        
    	// An empty result skips rendering entirely and takes the "No data found" branch.
    	if( reportData.getDocumentCount() > 0 ) {

    		// Do NOT select a template by document type name but use the
    		// document's template instead:
            Document line = reportData.getDocument( 0 );
            // Every row comes from the same type, so the first row's template stands for all rows;
            // one is built from that row only when it carries none.
            DocumentTemplate template = line.getTemplate();
    		if( template == null ) {
                template = createChartTemplate( line );
    		}
        	reportDefinition.setTemplate( template );

            // sort the result data...
            sort( parameters, reportData );
            
            // do NOT show autoring information:
            reportDefinition.setShowAutoringInformation( false );

            // An empty Display parameter, the value CHART, or an unknown format name all fall back
            // to DEFAULT.
            OutputFormat format = OutputFormat.DEFAULT;
            try {
                if( !parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );
                    if( format == OutputFormat.CHART ) format = OutputFormat.DEFAULT;
                }
            } catch( java.lang.ClassNotFoundException ex ) {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // Files are written to the first downloadable charts directory; links use the servlet
            // URL, or else the ApplicationURL system property.
            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
            String outputDirectory = fileNames[0];
                    
            String urlBase = null;
            if( application instanceof ServletApplication ) {
                urlBase = ((ServletApplication)application).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }
            try {
                Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
                
                // The default parameter description comes first, and the evaluated original footer
                // is appended after it before the footer is replaced.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
                Block reportFooter = report.getReportFooter();
                if( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }
                report.setReportFooter( parameterInfo );
                
                result.addFiles( report.generate( outputDirectory ) );
                
            } catch( ParseException ex ) {
                // Each failure path logs, marks the result invalid and passes on the exception
                // text; evaluate still returns true, so callers must check result to see a
                // generation failure.
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }

    	} else {
    		// Only this branch returns false.
    		result.setValid( false );
    		result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
    		return false;
    	}
        return true;
    }


    //-----------------------------------------------------------------------------------------------------------------
    protected CollectionDocument fillReportDocuments( CollectionDocument projects, ValueList units ) {
        
        // Rows are added in project order; evaluate sorts them afterwards.
        CollectionDocument result = new CollectionDocumentImpl( application, false );

        // The one cache is passed to every pricing call in the loop, so all jobs share it.
        ComputationCache recalculateCache = projectile.getComputationCache();

        new HashMap<DocumentLink,Value>();

        for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
        
            Document project = projects.getDocument( projectIndex );
            // Each top project gets exactly one row, even when it has no jobs, no bookings and no
            // invoices.
            Document line = application.create( chartDocumentType );
            Project projectUtil = new Project( project );

            // set project:
            line.setValue( "Project", new DocumentLink( project ) );

            // set description:
            line.setValue( "Description", project.getValue( "Description" ) );

            // set estimated time:
            double estimatedTime = project.doubleValue( "ProjectTimePlanning" );
            // Planned effort is read from ProjectTimePlanning; the budget is read below, and a
            // null Budget counts as 0.
            line.setValue( "Duration", estimatedTime );
            
            // set estimated earnings:
            double estimatedEarnings = 0.0D;
            if( !project.getValue( "Budget" ).isNull() ) {
            	estimatedEarnings = project.doubleValue( "Budget" );
            }
            line.setValue( "EstimatedEarnings", estimatedEarnings );
            
            // collect jobs...
            CollectionDocument allJobs = projectUtil.getJobs( true, false );
            
            // and store jobs in a vector for later query of billed invoice lines...
            Vector<DocumentLink> jobLinks = new Vector<DocumentLink>();

            // Both sums run over all jobs of the project, including those of subprojects.
            double actualTime = 0D;
            double totalPrice = 0.0;
            for( int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++ ) {
            
                Document jobDoc = allJobs.getDocument( jobIndex );
                
                // The links are collected for the invoice-line query further down, which matches
                // invoice lines whose Source is one of these jobs.
                jobLinks.addElement( new DocumentLink( jobDoc ) );
                
                Job jobUtil = new Job( jobDoc );
                
                // The job's working time inside the begin to end period is added to actualTime
                // before pricing is attempted, so a pricing failure leaves the hours counted but
                // adds no price.
                double jobActualTime = jobUtil.getWorkingTime( begin, true, end, true, null, false );
                actualTime+=jobActualTime;

                DocumentLink resourceItemLink = null;
                double employeePrice = 0.0;
                double resourcePrice = 0.0;
                // The hasValue check keeps getValue from being called on jobs that have no
                // ResourceItem field; resourceItemLink stays null in that case.
                if( jobDoc.hasValue( "ResourceItem" ) && !jobDoc.getValue( "ResourceItem" ).isNull() ) {            
                    resourceItemLink = jobDoc.documentLinkValue( "ResourceItem" );
                }
                
                try {
                    List<PricingInformation> pricings = ExternalJobPricing.getHourlyPricesExternal( 
                        application, 
                        projectile.getSettings(), 
                        jobDoc, 
                        jobDoc.documentLinkValue( "Project" ), 
                        jobDoc.documentLinkValue( "Occupation" ), 
                        jobDoc.documentLinkValue( "Employee" ),
                        resourceItemLink, 
                        null, 
                        null, 
                        null, 
                        null, 
                        recalculateCache );
                    // Only the first pricing returned is used. For example, 10 working hours at a
                    // work price of 80 give an employeePrice of 800.
                    PricingInformation pricing = pricings.get( 0 );

                    employeePrice = jobActualTime * pricing.getWorkPrice();
                    if( resourceItemLink != null ) {
                        // The resource price is added only for jobs that link a resource item,
                        // using the resource time tracked inside the same period.
                        double trackedResourceTime = Job.getTrackedResourceTime( jobDoc, begin, end );
                        resourcePrice = trackedResourceTime * pricing.getResourcePrice();;
                    }
                    totalPrice += employeePrice + resourcePrice;
                } catch( DatastoreException ex ) {
                    // The failed job's price counts as zero and the loop goes on with the next
                    // job.
                    application.log( ex );
                }
            }
            line.setValue( "ActualTime", actualTime );
            line.setValue( "ActualPrice", totalPrice );
            
            // Both remainders go negative on overrun; for example, 100 planned hours against 60
            // tracked hours leave 40, and 120 tracked hours leave -20.
            line.setValue( "RemainingEffort", estimatedTime - actualTime );
            line.setValue( "RemainingBudget", estimatedEarnings - totalPrice );

            double invoiceAmount = 0.0;
            Vector<QueryExpression> queryExpressions = new Vector<QueryExpression>();
            // Selects invoice headers with BILLED status, adding InvoiceDate conditions only for
            // the bounds that are set.
            QueryExpression queryExpression1 = new QueryExpression( 
                "InvoiceStatus", (byte) 0, new Value( InvoiceStatus.BILLED.toString() ) );
            queryExpressions.addElement( queryExpression1 );
            if( begin != null ) {
                QueryExpression queryExpression2 = new QueryExpression( 
                    "InvoiceDate", 
                    (byte) 5, 
                    new Value( begin ) );
                queryExpressions.addElement( queryExpression2 );
            }
            if( end != null ) {
                QueryExpression queryExpression3 = new QueryExpression( 
                    "InvoiceDate", 
                    (byte) 3, 
                    new Value( end ) );
                queryExpressions.addElement( queryExpression3 );
            }
            Vector queryProjectExpressions = new Vector();
            CollectionDocument invoices = projectUtil.getActualOfType( true, true, "InvoiceHeader", queryProjectExpressions, queryExpressions );
            // InvoicedAmount is the sum of InvoiceAmount over the billed invoice headers that
            // getActualOfType returns for the project.
            for( int invoiceIndex = 0; invoiceIndex < invoices.getDocumentCount(); invoiceIndex++ ) {
                Document invoiceDoc = invoices.getDocument( invoiceIndex );
            	invoiceAmount += invoiceDoc.doubleValue( "InvoiceAmount" );
            }
            line.setValue( "InvoicedAmount", invoiceAmount );
            
            // Selects invoice lines whose header is billed and, when the bounds are set, dated
            // inside the period, restricted to lines whose Source is one of the project's jobs.
            Query q = new Query();
            q.setDocumentType( "InvoiceLine" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
            q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
            if( begin != null ) {
                q.add( Query.exp( "InvoiceHeader.InvoiceDate", ">=", new Value( begin ) ) );
            }
            if( end != null ) {
                q.add( Query.exp( "InvoiceHeader.InvoiceDate", "<=", new Value( end ) ) );
            }
            double billedEffort = 0D;
            CollectionDocument billedJobInvoiceLines = 
                projectile.bulkLoad( q, projectile.getQueryPackages( "Source", "=", jobLinks ) );
            // BilledEffort sums the Hours of those invoice lines.
            for( int lineIndex = 0; lineIndex < billedJobInvoiceLines.getDocumentCount(); lineIndex++ ) {
                Document lineDoc = billedJobInvoiceLines.getDocument( lineIndex );
                billedEffort+=lineDoc.doubleValue( "Hours" );
            }
            line.setValue( "BilledEffort", billedEffort );
            // The unbilled effort is planned hours minus billed hours; the unbilled amount is
            // budget minus invoiced amount.
            line.setValue( "RemainingUnbilledEffort", estimatedTime - billedEffort );
            line.setValue( "RemainingUnbilledAmount", estimatedEarnings - invoiceAmount );
            
            // When the price exceeds the invoiced sum, the excess goes to AdvanceEffort; otherwise
            // BilledWithoutEffort takes the difference, which is zero or negative. For example, a
            // price of 1200 against 1000 invoiced gives AdvanceEffort 200, while 800 against 1000
            // gives BilledWithoutEffort -200.
            double diff = totalPrice - invoiceAmount;
            if( diff > 0.0 ) {
                line.setValue( "AdvanceEffort", diff );
                line.setValue( "BilledWithoutEffort", 0.0 );
            } else {
                line.setValue( "AdvanceEffort", 0.0 );
                line.setValue( "BilledWithoutEffort", diff );
            }
            result.addDocument( line );
        }
        return result;
    }


    //-----------------------------------------------------------------------------------------------------------------
    public void registerChart() {
        // The same class is listed in both the OrderChart and the AssessmentChart groups under one
        // action name.
        ChartRegistry.registerChart( "OrderChart", "PerformReport_BilledEfforts", getClass() );
        ChartRegistry.registerChart( "AssessmentChart", "PerformReport_BilledEfforts", getClass() );
    }


    //-----------------------------------------------------------------------------------------------------------------
    public byte getType() {
        return 2;
    }


    //-----------------------------------------------------------------------------------------------------------------
    public String getTemplateName() {
    	// Used both as the report definition name and as the document type of the session
    	// template.
    	return chartDocumentType;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public DocumentTemplate[] createReportSamples() {
        
        DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
        
        // The single sample is the template that createSessionTemplates registered.
        samples[ 0 ] = application.getTemplate( chartDocumentType );
        
        return samples;
    }


    //-----------------------------------------------------------------------------------------------------------------
    public boolean isDesigneableReport() {
        return true;
    }


    //-----------------------------------------------------------------------------------------------------------------
    public void createSessionTemplates( Application application ) {
        
        // The existence check makes repeated construction register the template only once.
        if( application.getTemplate( getTemplateName() ) == null ) {
        
            try {
                
                DocumentHelper dh = new DocumentHelper();
                
                // The field names must match the names that fillReportDocuments sets on each row.
                dh.put( "DocumentType=" + getTemplateName() );
                dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0" );
                dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=Duration SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=EstimatedEarnings SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=ActualTime SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=ActualPrice SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=RemainingEffort SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=RemainingBudget SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=InvoicedAmount SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=BilledEffort SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=RemainingUnbilledEffort SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=RemainingUnbilledAmount Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=AdvanceEffort SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
                dh.put( "FieldName=BilledWithoutEffort SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
                Document template = dh.getDocument( application );
                // Registered as a "Default" session template after createChartTemplate has
                // prepared it; a DuplicateValueException raised while it is being built is logged,
                // and nothing is registered then.
                Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );

            } catch( DuplicateValueException ex ) {
                application.log( ex );
            }
        }
    }


    //-----------------------------------------------------------------------------------------------------------------
    public void createGlobalTemplates() {
        
    }

}
