/*
 * Builds a project effort chart. It turns effort shares, tracked time, item sheets, foreign
 * invoice lines and billed invoice lines into one report line per project, cost center and month,
 * then renders those lines as a report. eval resolves the selected projects and calls
 * fillReportDocuments, then hands the resulting lines to a Report whose output files go into the
 * chart result; createTemplate registers the field layout those lines use. fillReportDocuments
 * runs the find* collectors for each project against one shared map, where each collector either
 * creates a line for its key or adds onto the existing one, then derives HF and the ratio fields
 * and appends a total line. With accumulated set, a second map gathers what lies before the period
 * per project and cost center, and running totals over the month-sorted keys fill the accumulated
 * ratios. getEarliestLatestDocument separately scans many document types for the date span of
 * projects and their subprojects.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.EffortShare;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Code to create the Projects chart
 * 
 *
 */
public class EffortChartUtils
{

    /**
     * Create report template
     * @param application The Cyteto application for Cyteto code
     */
    public static void createTemplate( Application application, AbstractReportBasedChart chart, String chartDocumentType, boolean accumulated )
    {
        try
        {
            // The helper collects one definition string per field. The field names here are
            // exactly the ones the collectors and fillReportDocuments write into each line, so
            // renaming a field in one place needs the same change in the other. The money,
            // duration and ratio fields declare a FieldValue of 0.0.
            DocumentHelper dh = new DocumentHelper();
            // fillReportDocuments and the collectors create every line through application.create
            // with the chartDocumentType they receive, so eval has to be given the same type name
            // that is used here.
            dh.put( "DocumentType=" + chartDocumentType );
            // Sort is written only on the total line, which gets "=" there; ordinary lines leave
            // it empty.
            dh.put( "FieldName=Sort IsKey=0 Type=STRING Descriptive=0 " );
            dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
            dh.put( "FieldName=ProjectNumber IsKey=0 Type=STRING CaptionsCategory=B Descriptive=0" );
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
            dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0" );
            dh.put( "FieldName=Position IsKey=0 Type=STRING Descriptive=0" );
            // EffortState is copied only from effort shares, so lines that start from time
            // tracking, item sheets or invoices leave it unset.
            dh.put( "FieldName=EffortState IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortState" );
            dh.put( "FieldName=EffortCostCenter IsKey=0 Type=STRING Descriptive=0 Caption=EffortCostCenter2" );
            dh.put( "FieldName=EffortCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            dh.put( "FieldName=ProductsInternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            dh.put( "FieldName=ProductsExternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            dh.put( "FieldName=CoverProducts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            dh.put( "FieldName=BilledInvoiceAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            // HF is not collected from any source; fillReportDocuments derives it per line and for
            // the total from the other money fields.
            dh.put( "FieldName=HF IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            dh.put( "FieldName=HoursTracked IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            dh.put( "FieldName=PersonnelCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            dh.put( "FieldName=CostRatio IsKey=0 Type=FLOAT Precision=2 Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            // The two accumulated fields are declared only in accumulated mode, matching
            // fillReportDocuments, which writes CostRatioAccumulated and
            // HoursProductiveAccumulated only when its own accumulated flag is set. Passing
            // different flags to the two methods would leave one side with fields the other does
            // not know.
            if( accumulated )
                dh.put( "FieldName=CostRatioAccumulated IsKey=0 Type=FLOAT Precision=2 Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            dh.put( "FieldName=HoursProductive IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            if( accumulated )
                dh.put( "FieldName=HoursProductiveAccumulated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0" );    //$NON-NLS-1$
            dh.put( "FieldName=ProjectCategory IsKey=0 Type=STRING Descriptive=0" );    //$NON-NLS-1$

            // ProjectManager holds an Employee link. The effort and time collectors fill it from
            // the project's ProjectLeader value, the item sheet and invoice collectors from the
            // first entry of getProjectManagers.
            dh.put( "FieldName=ProjectManager IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0 Caption=ProjectLeaders" );    //$NON-NLS-1$
            dh.put( "FieldName=ProjectCostCenter IsKey=0 Type=STRING Descriptive=0" );    //$NON-NLS-1$
            // ProjectState is declared with Visible=0; every collector copies the project's Active
            // value into it.
            dh.put( "FieldName=ProjectState Visible=0 IsKey=0 Type=STRING Descriptive=0" );    //$NON-NLS-1$
            // Month holds the text built by getMonth. StartTime and EndTime hold the first and
            // last day of the line's month, except for lines begun by an effort share, which take
            // that share's own StartTime and EndTime.
            dh.put( "FieldName=Month IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=StartTime IsKey=0 Type=DATE Descriptive=0" );
            dh.put( "FieldName=EndTime IsKey=0 Type=DATE Descriptive=0" );

            // The finished definition becomes a document, is passed through
            // AbstractReportBasedChart.createChartTemplate, and is registered for the session
            // under the name Default.
            Document template = dh.getDocument( application );
            Templates.addSessionTemplate( application, "Default", AbstractReportBasedChart.createChartTemplate( template ) );
        }
        catch( DuplicateValueException ex )
        {
            // A DuplicateValueException aborts the whole definition. It is only logged, so no
            // Default template is added in that case and the method returns normally.
            application.log( ex );
        }
    }

    /**
     * 
     * @param application The Cyteto application for Cyteto code
     * @param parameters A {@link Document} with chart parameters that control the appearence and conten of the chart
     * @param result ChartResult
     * @param chartDocumentType Name of the {@link Document} type for prepared values
     * @param chart AbstractReportBasedChart
     * @param reportDefinition Internal {@link ReportDefinition} for the chart report
     * @param accumulated Set to true if accumulated values shall be included
     * @param deep true, if whole hierarchy under the selected projects shall be included
     * @return true, if successful
     */
    public static boolean eval( Application application, Document parameters, ChartResult result,
        String chartDocumentType, AbstractReportBasedChart chart, ReportDefinition reportDefinition, boolean accumulated, boolean deep )
    {

        // The Projectile component is used here only to reduce an explicit project selection with
        // getTopProjects.
        Projectile projectile = application.getComponentOfType( Projectile.class );

        // The filter reads the chart parameters together with the ProjectChart configuration file
        // under config/charts. It returns source data keyed by document type, and only the Project
        // entry is used below.
        ChartInputDataFilter filter = new ChartInputDataFilter( application,
            new ProjectChart_SkillMatrix_Filter( application ),
            application.fullname( "./config/charts/ProjectChart.xml" ) );
        Map<String, CollectionDocument> parameterData = filter.getSourceData( parameters );
        CollectionDocument projects = parameterData.get( "Project" );

        // Without a project selection the chart covers every Project whose ParentProject equals an
        // empty document link value, read without access control and in descriptive order. With a
        // selection, the projects processed are whatever getTopProjects returns for it.
        if( projects == null )
        {
            Query q = new Query();
            q.setDocumentType( "Project" );
            q.setAccessControl( false );
            q.add( Query.exp( "ParentProject", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
            q.setSorting( new DescriptiveSorting() );

            projects = application.performQuery( q );
        }
        else
        {
            projects = projectile.getTopProjects( projects );
        }

        // Start and End may each be null. fillReportDocuments passes them on, and the collectors
        // that build their own date conditions drop the condition for a missing bound.
        DateTime start = parameters.dateTimeValue( "Start" );
        DateTime end = parameters.dateTimeValue( "End" );
        ValueList costCenters = parameters.collectionValue( "CostCenter" );
        CollectionDocument reportData = fillReportDocuments( application, projects, costCenters, start, end, chartDocumentType, accumulated, deep );

        if( reportData.getDocumentCount() > 0 )
        {
            // The template of the first line serves the whole report, since the ordinary lines and
            // the total line are all created from the same chartDocumentType. If that line carries
            // no template, one is built from its fields.
            Document line = reportData.getDocument( 0 );

            DocumentTemplate template = line.getTemplate();

            if( template == null )
            {
                template = AbstractReportBasedChart.createChartTemplate( line );
            }

            reportDefinition.setTemplate( template );
            // All built-in sums are switched off. The data already ends with the total line from
            // fillReportDocuments, whose ratio fields are divided from the summed amounts rather
            // than added up line by line.
            reportDefinition.setShowTotalsInCharts( false );
            reportDefinition.setShowSubTotals( ShowSums.NONE );
            reportDefinition.setShowTotals( ShowSums.NONE );

            // DEFAULT is used when Display is empty, when it names CHART, or when forName throws
            // ClassNotFoundException. Mapping CHART back to DEFAULT means this chart never
            // produces the CHART output format.
            OutputFormat format = OutputFormat.DEFAULT;

            try
            {
                if( !parameters.getValue( "Display" ).isNull() )
                {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );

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

            // The generated files go into the first entry returned for the downloadable chart
            // directories. The urlBase chosen below is passed to Report.createReport along with
            // the data and parameters.
            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
            String outputDirectory = fileNames[ 0 ];
            String urlBase = null;

            // Under a ServletApplication the servlet URL is used. Otherwise the ApplicationURL
            // system property is concatenated onto an empty string, which turns the property into
            // a String.
            if( application instanceof ServletApplication )
            {
                urlBase = ( ( ServletApplication )application ).getServletURL();
            }
            else
            {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }

            try
            {
                Report report = Report.createReport( reportDefinition, reportData, format, urlBase,
                    parameters );
                // The chart's default parameter description is formatted into its own stream,
                // which becomes the footer. A footer already defined in the report definition is
                // flushed in after it.
                TokenStream parameterInfo = new TokenStream();
                com.cyteto.v20.chart.ChartUtils.createDefaultParameterInfo( chart ).format( application, parameterInfo );

                // The header table with customer, project number and description is added only
                // when exactly one project is processed. A header already defined in the report
                // definition is flushed in after that table and is kept, not replaced.
                if( projects.getDocumentCount() == 1 )
                {
                    TokenStream header = createHeader( application, projects.getDocument( 0 ) );
                    Block reportHeader = report.getReportHeader();

                    if( reportHeader != null )
                    {
                        // The existing block is evaluated with a null argument and flushed into
                        // the new stream. Without this, setReportHeader would drop the
                        // definition's own header content.
                        reportHeader.evaluate( null ).flush( header );
                    }

                    report.setReportHeader( header );
                }

                Block reportFooter = report.getReportFooter();

                if( reportFooter != null )
                {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }

                report.setReportFooter( parameterInfo );
                // report.generate writes the output files into the chart directory, and the list
                // it returns is added to the result.
                result.addFiles( report.generate( outputDirectory ) );
            }
            catch( ParseException ex )
            {
                // Every failure is logged and marks the result invalid, with the exception message
                // as the error text. The method still returns true afterwards, so callers must
                // check the result's validity rather than the return value.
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

        result.setValid( false );
        result.setErrorMessage( new LocalizedString( "System", "No data found" ) );

        return false;
    }

    /**
     * Fill report documents.
     * @param application The Cyteto application for Cyteto code
     * @param projects {@link CollectionDocument} of projects to include in the chart
     * @param costCenters ValueList of cost centers
     * @param start Earliest date for charts
     * @param end Latest date for charts
     * @param chartDocumentType Name of the {@link Document} type for prepared values
     * @param accumulated Set to true if accumulated values shall be included
     * @param deep true, if whole hierarchy under the selected projects shall be included
     * @return CollectionDocument containing values to display in the chart
     */
    protected static CollectionDocument fillReportDocuments( Application application,
        CollectionDocument projects, ValueList costCenters,
        DateTime start, DateTime end, String chartDocumentType, boolean accumulated, boolean deep )
    {
        // Period lines, keyed by project key, cost center and the first of the month; all six
        // period collectors write into this one map.
        Map<SimpleCompoundKey, Document> projectCostCenterMap = new HashMap<SimpleCompoundKey, Document>();
        // Pre-period lines for accumulated mode, keyed by project key and cost center only, so
        // each pair has at most one line.
        Map<SimpleCompoundKey, Document> projectCostCenterMapAcc = new HashMap<SimpleCompoundKey, Document>();
        Map costCenterCache = new HashMap();
        // One employee cache shared by every project; getCostCenter hands it to
        // TimeTracking.getEmployee for each time tracking.
        Map<DocumentLink, Document> ttCache = new HashMap<DocumentLink, Document>();
        // Collects a link to every effort share detail visited, across both the accumulated and
        // the period pass and across all projects.
        Set<DocumentLink> usedEffortShareDetails = new HashSet<DocumentLink>();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        // The computation cache supplies the employee contract cache and is passed to
        // JobPricing.getHourlySalary in the time cost collector.
        ComputationCache recalculateCache = projectile.getComputationCache();

        boolean useCostCenterDistribution = false;
        DocumentTemplate invoiceTemplate = application.getTemplate( "InvoiceHeader" );

        // Billed amounts come from cost center distributions instead of invoice lines when the
        // InvoiceHeader template declares an InvoiceCostCenterDistributions field. The check is
        // done once and holds for all projects.
        if( invoiceTemplate != null && invoiceTemplate.hasValue( "InvoiceCostCenterDistributions" ) )
        {
            useCostCenterDistribution = true;
        }

        for( int p = 0; p < projects.getDocumentCount(); p++ )
        {
            Document projectDoc = projects.getDocument( p );
            // The project's Project value is the first part of every key, so lines of different
            // projects never merge even when cost center and month agree.
            String projectKey = projectDoc.stringValue( "Project" );

            Project projectUtil = new Project( projectDoc );

            if( accumulated )
            {
                // The accumulated pass passes null as the start and the day before the report's
                // start as the end, so it collects everything booked before the period. Its keys
                // leave out the month, so each project and cost center gets a single line.
                DateTime accEnd = null;

                if( start != null )
                {
                    // A copy is changed so start itself stays intact for the period pass. A period
                    // starting on the first of a month thus accumulates up to the last day of the
                    // previous month. With no start, accEnd stays null and the accumulated pass
                    // runs without any date bound.
                    accEnd = new DateTime( start );
                    accEnd.add( Calendar.DATE, -1 );
                }

                // Only effort shares and time tracking feed the accumulated map, so its lines
                // carry EffortCost, HoursTracked and PersonnelCosts only; products, cover and
                // billed amounts are never accumulated.
                findMatchingEffortShare( application, projectDoc, null, accEnd, projectCostCenterMapAcc,
                    usedEffortShareDetails, chartDocumentType, true );
                findMatchingTimeCost( application, projectile, projectUtil, null, accEnd, ttCache, costCenterCache,
                    projectCostCenterMapAcc, recalculateCache, projectKey, chartDocumentType, true );
            }

            // The period collectors run for each project before the loop below derives HF and the
            // ratios from the filled map. Only the item sheet and the three invoice collectors
            // receive deep; effort shares and time tracking use what getActualOfType and getJobs
            // of the project return.
            findMatchingEffortShare( application, projectDoc, start, end, projectCostCenterMap,
                usedEffortShareDetails, chartDocumentType, false );
            findMatchingTimeCost( application, projectile, projectUtil, start, end, ttCache, costCenterCache,
                projectCostCenterMap, recalculateCache, projectKey, chartDocumentType, false );
            findMatchingItemSheets( application, projectDoc, start, end, projectCostCenterMap, chartDocumentType, false, deep );
            findMatchingForeignInvoiceLines( application, projectDoc, start, end, projectCostCenterMap, chartDocumentType, false, deep );
            // Billed invoice amounts go into BilledInvoiceAmount, while findCoverInvoiceLines adds
            // the cover of invoice lines that rebill foreign invoice lines or item sheets into
            // CoverProducts.
            findMatchingInvoiceLines( application, projectDoc, start, end, projectCostCenterMap, chartDocumentType, false, deep, useCostCenterDistribution );
            findCoverInvoiceLines( application, projectDoc, start, end, projectCostCenterMap, chartDocumentType, false, deep, useCostCenterDistribution );
        }

        // The column totals are summed as each line is added. The ratios of the total line are
        // later divided from these sums, not averaged over lines.
        CollectionDocument result = new CollectionDocument( application );
        double ownEffortSum = 0.0;
        double internalProdSum = 0.0;
        double externalProdSum = 0.0;
        double coverSum = 0.0;
        double billedSum = 0.0;
        double hfSum = 0.0;
        double personnelCostsSum = 0.0;
        double hoursSum = 0.0;
        double accCostsSum = 0.0;
        double accEffortSum = 0.0;
        double accHoursSum = 0.0;
        // Remembers which project and cost center pairs have already had their pre-period amounts
        // added to the accumulated totals.
        Set<SimpleCompoundKey> accCounted = new HashSet<SimpleCompoundKey>();
        List<SimpleCompoundKey> keys = new ArrayList<SimpleCompoundKey>( projectCostCenterMap.keySet() );

        // The running accumulated totals below need the months of a project and cost center in
        // order, so the period keys are sorted by their month (index 2).
        if( accumulated )
        {
            // The period keys all have three parts, because every period collector is called with
            // accumulated false, so index 2 always holds the month start or null.
            Collections.sort( keys, new Comparator<SimpleCompoundKey>()
            {
                public int compare( SimpleCompoundKey a, SimpleCompoundKey b )
                {
                    DateTime dateA = ( DateTime )a.get( 2 );
                    DateTime dateB = ( DateTime )b.get( 2 );

                    // Keys with a null month sort before all others; effort shares with an empty
                    // StartTime produce such keys. Ordering by month alone interleaves different
                    // projects and cost centers, which does not affect the running totals because
                    // each pair's own months still appear in ascending order.
                    if( dateA == null || dateB == null )
                    {
                        return dateA == null ? ( dateB == null ? 0 : -1 ) : 1;
                    }

                    return dateA.compareTo( dateB );
                }
            } );
        }

        for( Iterator<SimpleCompoundKey> iterator = keys.iterator(); iterator.hasNext(); )
        {
            SimpleCompoundKey sck = iterator.next();
            // Each key was put by a collector together with its line, so the lookup always finds a
            // line.
            Document line = projectCostCenterMap.get( sck );

            double ownEffort = line.doubleValue( "EffortCost" );
            double internalProd = line.doubleValue( "ProductsInternal" );
            double externalProd = line.doubleValue( "ProductsExternal" );
            double cover = line.doubleValue( "CoverProducts" );
            double billed = line.doubleValue( "BilledInvoiceAmount" );
            // HF adds own effort, both product amounts and cover, then subtracts the billed
            // amount. Example: effort 1000, internal 200, external 300, cover 50 and billed 1200
            // give 1000 + 200 + 300 + 50 - 1200 = 350.
            double hf = ownEffort + internalProd + externalProd + cover - billed;
            line.setValue( "HF", hf );

            double personnelCosts = line.doubleValue( "PersonnelCosts" );
            double costRatio = 0.0;

            // A zero divisor leaves the ratio at 0.0 instead of producing Infinity or NaN from
            // double division. Example: effort 1000 over personnel costs 800 gives a CostRatio of
            // 1.25.
            if( personnelCosts != 0.0 )
            {
                costRatio = ownEffort / personnelCosts;
            }

            line.setValue( "CostRatio", costRatio );

            double hours = line.doubleValue( "HoursTracked" );
            double timeRatio = 0.0;

            // HoursProductive divides effort by tracked hours: 1000 over 40 hours gives 25, and a
            // line with no hours keeps 0.0.
            if( hours != 0.0 )
            {
                timeRatio = ownEffort / hours;
            }

            line.setValue( "HoursProductive", timeRatio );

            if( accumulated )
            {
                String projectKey = ( String )sck.get( 0 );
                String costCenter = ( String )sck.get( 1 );

                // Dropping the month finds the pre-period line of the same project and cost center
                // in the accumulated map.
                SimpleCompoundKey accSck = new SimpleCompoundKey( projectKey, costCenter );

                if( projectCostCenterMapAcc.containsKey( accSck ) )
                {
                    Document accLine = projectCostCenterMapAcc.get( accSck );

                    // Example: pre-period hours 100, costs 5000 and effort 6000, plus a first
                    // period month with 10, 500 and 700, give 110, 5500 and 6700.
                    // CostRatioAccumulated is then 6700 / 5500, about 1.22, and
                    // HoursProductiveAccumulated 6700 / 110, about 60.9.
                    double accHours = accLine.doubleValue( "HoursTracked" ) + hours;
                    double accCosts = accLine.doubleValue( "PersonnelCosts" ) + personnelCosts;
                    double accEffort = accLine.doubleValue( "EffortCost" ) + ownEffort;
                    double costRatioAcc = 0.0;

                    if( accCosts != 0.0 )
                    {
                        costRatioAcc = accEffort / accCosts;
                    }

                    line.setValue( "CostRatioAccumulated", costRatioAcc );

                    double timeRatioAcc = 0.0;

                    if( accHours != 0.0 )
                    {
                        timeRatioAcc = accEffort / accHours;
                    }

                    line.setValue( "HoursProductiveAccumulated", timeRatioAcc );
                    // The accumulated line is updated with the running totals, so a further period
                    // line with the same project and cost center builds on them.
                    accLine.setValue( "HoursTracked", accHours );
                    accLine.setValue( "PersonnelCosts", accCosts );
                    accLine.setValue( "EffortCost", accEffort );

                    // The totals take the pre-period values once per project and cost center,
                    // and the period values once per line.
                    if( accCounted.add( accSck ) )
                    {
                        // Continuing the example, the first month of the pair adds 5500, 6700 and
                        // 110 to the accumulated totals, while a later month of the same pair adds
                        // only its own period amounts.
                        accCostsSum += accCosts;
                        accEffortSum += accEffort;
                        accHoursSum += accHours;
                    }
                    else
                    {
                        accCostsSum += personnelCosts;
                        accEffortSum += ownEffort;
                        accHoursSum += hours;
                    }
                }
                else
                {
                    // A pair with nothing before the period has no accumulated line, so this line
                    // gets no accumulated ratios written, and only the totals take its period
                    // amounts.
                    accCostsSum += personnelCosts;
                    accEffortSum += ownEffort;
                    accHoursSum += hours;
                }
            }

            // Lines enter the result in key order: by month in accumulated mode, otherwise in the
            // HashMap's iteration order. The total line is always appended last.
            result.addDocument( line );
            ownEffortSum += ownEffort;
            internalProdSum += internalProd;
            externalProdSum += externalProd;
            coverSum += cover;
            billedSum += billed;
            hfSum += hf;
            personnelCostsSum += personnelCosts;
            hoursSum += hours;
        }

        // The total line is created from the same type as the ordinary lines. It has no project,
        // cost center or month, and carries the localized Total caption in Position.
        Document sumLine = application.create( chartDocumentType );
        sumLine.setValue( "Sort", "=" );
        sumLine.setValue( "EffortCost", ownEffortSum );
        sumLine.setValue( "ProductsInternal", internalProdSum );
        sumLine.setValue( "ProductsExternal", externalProdSum );
        sumLine.setValue( "CoverProducts", coverSum );
        sumLine.setValue( "BilledInvoiceAmount", billedSum );
        sumLine.setValue( "HF", hfSum );
        sumLine.setValue( "HoursTracked", hoursSum );
        sumLine.setValue( "PersonnelCosts", personnelCostsSum );

        double costRatio = 0.0;

        // Total ratios divide summed effort by summed costs and hours, so larger lines weigh more.
        // Two lines with 1000 over 800 and 200 over 200 give 1200 / 1000 = 1.2, not the mean of
        // 1.25 and 1.0.
        if( personnelCostsSum != 0.0 )
        {
            costRatio = ownEffortSum / personnelCostsSum;
        }

        sumLine.setValue( "CostRatio", costRatio );

        double timeRatio = 0.0;

        if( hoursSum != 0.0 )
        {
            timeRatio = ownEffortSum / hoursSum;
        }

        sumLine.setValue( "HoursProductive", timeRatio );

        if( accumulated )
        {
            // The accumulated totals hold the pre-period amounts once per pair plus every period
            // line. Pairs with pre-period amounts but no period line are not counted, since the
            // loop above visits only period keys.
            double costRatioAcc = 0.0;

            if( accCostsSum != 0.0 )
            {
                costRatioAcc = accEffortSum / accCostsSum;
            }

            sumLine.setValue( "CostRatioAccumulated", costRatioAcc );

            double timeRatioAcc = 0.0;

            if( accHoursSum != 0.0 )
            {
                timeRatioAcc = accEffortSum / accHoursSum;
            }

            sumLine.setValue( "HoursProductiveAccumulated", timeRatioAcc );
        }

        String temp = application.getCaption( "Chart", "Total" );
        sumLine.setValue( "Position", temp );
        result.addDocument( sumLine );

        return result;
    }

    /**
     * Find matching entries of effort shares
     * @param application The Cyteto application for Cyteto code
     * @param projectDoc {@link Document} of the project
     * @param start Earliest date allowed for effort shares
     * @param end Latest date allowed for effort shares
     * @param projectCostCenterMap Map that collects result
     * @param usedEffortShareDetails Set that collects the used effort share details
     * @param chartDocumentType Type of documents to prepare
     * @param accumulated Set to true if values shall be accumulated
     */
    public static void findMatchingEffortShare( Application application, Document projectDoc,
        DateTime start, DateTime end, Map projectCostCenterMap, Set usedEffortShareDetails, String chartDocumentType, boolean accumulated )
    {
        // New lines take their project fields from projectDoc; later details with the same key
        // only add to EffortCost.
        String projectKey = projectDoc.stringValue( "Project" );
        Value projectCostCenter = projectDoc.getValue( "CostCenter" );
        Value topProject = projectDoc.getValue( "TopProject" );
        Value customer = projectDoc.getValue( "Customer" );
        Value category = projectDoc.getValue( "Category" );

        Project projectUtil = new Project( projectDoc );
        // ProjectManager gets an empty document link unless the project has a ProjectLeader value
        // that passes the J.notNull check.
        Value projectLeader = new Value( Value.TYPE_DOCUMENT_LINK );

        if( projectDoc.hasValue( "ProjectLeader" ) && J.notNull( projectDoc.getValue( "ProjectLeader" ) ) )
        {
            projectLeader = projectDoc.getValue( "ProjectLeader" );
        }

        List effortExps = new ArrayList();
        // The date condition comes from QueryUtils.getIntervalQuery on StartTime and EndTime. When
        // it returns null, the expression list stays empty and no date restriction is applied.
        QueryExpression exp = QueryUtils.getIntervalQuery( start, end, "StartTime", "EndTime" );

        if( exp != null )
        {
            effortExps.add( exp );
        }

        // getActualOfType loads the project's EffortShare documents, with the expression list as
        // extra conditions.
        CollectionDocument effortShares = projectUtil.getActualOfType( true, false, "EffortShare", null, effortExps );

        for( int e = 0; e < effortShares.getDocumentCount(); e++ )
        {
            Document effortShare = effortShares.getDocument( e );
            // The key uses the effort share's StartTime moved to the first of the month, like the
            // other collectors do, so its lines match other sources of the same month.
            DateTime keyDate = effortShare.dateValue( "StartTime" );

            if( keyDate != null )
            {
                // The copy keeps the share's own StartTime unchanged. A null StartTime leaves
                // keyDate null, and the period key then holds null as its month, which the sort in
                // fillReportDocuments puts first.
                keyDate = new DateTime( keyDate );
                keyDate.set( Calendar.DAY_OF_MONTH, 1 );
            }

            EffortShare effUtil = new EffortShare( effortShare );
            CollectionDocument details = effUtil.getLines();

            for( int l = 0; l < details.getDocumentCount(); l++ )
            {
                Document detail = details.getDocument( l );
                // Every detail is recorded, including those skipped below for lacking a cost
                // center.
                usedEffortShareDetails.add( detail.createDocumentLink() );

                Value costValue = detail.getValue( "CostCenter" );

                // Details without a cost center are left out, because every key needs one.
                if( !costValue.isNull() )
                {
                    String costCenter = costValue.stringValue();
                    SimpleCompoundKey sck = null;

                    // In the accumulated pass the month is dropped, so all of a pair's details
                    // before the period sum into a single line.
                    if( accumulated )
                    {
                        sck = new SimpleCompoundKey( projectKey, costCenter );
                    }
                    else
                    {
                        sck = new SimpleCompoundKey( projectKey, costCenter, keyDate );
                    }

                    Document line = application.create( chartDocumentType );

                    if( projectCostCenterMap.containsKey( sck ) )
                    {
                        line = ( Document )projectCostCenterMap.get( sck );
                    }
                    else
                    {
                        line.setValue( "ProjectCostCenter", projectCostCenter );
                        line.setValue( "EffortCostCenter", costCenter );
                        line.setValue( "TopProject", topProject );
                        line.setValue( "ProjectNumber", projectDoc.getValue( "Number" ) );
                        line.setValue( "ProjectState", projectDoc.getValue( "Active" ) );
                        line.setValue( "Project", projectDoc.createDocumentLink() );
                        line.setValue( "Customer", customer );
                        line.setValue( "ProjectCategory", category );
                        line.setValue( "ProjectManager", projectLeader );
                        // Position, StartTime, EndTime, EffortState and Month come from the detail
                        // and share that create the line; later shares of the same month only add
                        // to its EffortCost.
                        line.setValue( "Position", detail.getValue( "Position" ) );
                        line.setValue( "StartTime", effortShare.getValue( "StartTime" ) );
                        line.setValue( "EndTime", effortShare.getValue( "EndTime" ) );
                        line.setValue( "EffortState", effortShare.getValue( "EffortState" ) );

                        if( !effortShare.getValue( "StartTime" ).isNull() )
                        {
                            line.setValue( "Month", getMonth( effortShare.dateValue( "StartTime" ) ) );
                        }
                    }

                    // EffortCost grows by the detail's EffortAmount. The put is needed for a newly
                    // created line and only repeats the mapping for an existing one.
                    line.setValue( "EffortCost", line.doubleValue( "EffortCost" ) + detail.doubleValue( "EffortAmount" ) );
                    projectCostCenterMap.put( sck, line );
                }
            }
        }
    }

    /**
     * Find matching entries of {@link TimeTracking} documents.
     * @param application The Cyteto application for Cyteto code
     * @param projectile Projectile component
     * @param projectUtil Convenience class for projects
     * @param start Earliest date to include values. Set to null to disable filtering by dates
     * @param end Latest date to include values. Set to null to disable filtering by dates
     * @param ttCache {@link Map} used as cache to look up employees
     * @param costCenterCache Map to hold cost center mapping
     * @param projectCostCenterMap Map that will store results
     * @param recalculateCache {@link ComputationCache} to find employee contracts
     * @param projectKey Key of the current project
     * @param chartDocumentType Type of documents with conains result
     * @param accumulated Set to true if values shall be accumulated
     */
    public static void findMatchingTimeCost( Application application, Projectile projectile,
        Project projectUtil, DateTime start, DateTime end, Map ttCache, Map costCenterCache,
        Map projectCostCenterMap, ComputationCache recalculateCache, String projectKey, String chartDocumentType, boolean accumulated )
    {
        // The contract cache and the project's job list are resolved once per call and then serve
        // every time tracking in the loop.
        EmployeeContractCache employeeContractCache = recalculateCache.getEmployeeContractsCache();
        CollectionDocument jobs = projectUtil.getJobs( true, false );
        Vector<DocumentLink> jobsLinkVector = new Vector<DocumentLink>();

        for( int j = 0; j < jobs.getDocumentCount(); j++ )
        {
            jobsLinkVector.add( jobs.getDocument( j ).createDocumentLink() );
        }

        // Only done time tracking with Time above zero counts. The special properties name Date,
        // Job and Time as required fields, and all three are read in the loop below.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );

        if( start != null )
        {
            query.add( Query.exp( "Date", ">=", new Value( start ) ) );
        }

        if( end != null )
        {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        }

        query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Date" ) );
        query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
        query.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Time" ) );

        // getQueryPackages builds Job conditions from the job links, and bulkLoad applies them
        // together with the query, so the trackings read are tied to the project's jobs.
        CollectionDocument timeTrackings = projectile.bulkLoad( query, projectile.getQueryPackages( "Job", "=", jobsLinkVector ) );

        for( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ )
        {
            Document ttDoc = timeTrackings.getDocument( ttIndex );
            // The cost center comes from the employee, overridden by the contract valid on the
            // tracking date. A tracking for which none is found is skipped entirely.
            String costCenter = getCostCenter( ttDoc, ttCache, employeeContractCache );
            DateTime date = ttDoc.dateValue( "Date" );
            DateTime keyDate = new DateTime( date );
            keyDate.set( Calendar.DAY_OF_MONTH, 1 );

            if( costCenter != null )
            {
                double time = ttDoc.doubleValue( "Time" );
                Document job = null;

                try
                {
                    // A failed Job lookup is logged and the tracking skipped, since the hourly
                    // rate below needs the job.
                    job = ttDoc.followLink( "Job", false );
                }
                catch( Exception ex )
                {
                    application.log( ex );
                }

                if( job != null )
                {
                    SimpleCompoundKey sck = null;

                    if( accumulated )
                    {
                        sck = new SimpleCompoundKey( projectKey, costCenter );
                    }
                    else
                    {
                        sck = new SimpleCompoundKey( projectKey, costCenter, keyDate );
                    }

                    Document line = application.create( chartDocumentType );
                    double priceInternal = 0.0;

                    try
                    {
                        // The hourly rate is looked up for the job at the tracking date. If that
                        // throws a DatastoreException the rate stays 0.0, so the hours still count
                        // but add no cost. Example: 7.5 hours at a rate of 60 add 450 to
                        // PersonnelCosts.
                        priceInternal = JobPricing.getHourlySalary( application, job, date, recalculateCache, true ).doubleValue();
                    }
                    catch( DatastoreException ex )
                    {
                        application.log( ex );
                    }

                    double cost = time * priceInternal;

                    if( projectCostCenterMap.containsKey( sck ) )
                    {
                        line = ( Document )projectCostCenterMap.get( sck );
                    }
                    else
                    {
                        // getBobData supplies the project document whose fields fill a new line.
                        Document projectDoc = projectUtil.getBobData();

                        Value projectCostCenter = projectDoc.getValue( "CostCenter" );
                        Value topProject = projectDoc.getValue( "TopProject" );
                        Value customer = projectDoc.getValue( "Customer" );
                        Value category = projectDoc.getValue( "Category" );

                        Value projectLeader = new Value( Value.TYPE_DOCUMENT_LINK );

                        if( projectDoc.hasValue( "ProjectLeader" ) && J.notNull( projectDoc.getValue( "ProjectLeader" ) ) )
                        {
                            projectLeader = projectDoc.getValue( "ProjectLeader" );
                        }

                        line.setValue( "ProjectCostCenter", projectCostCenter );
                        line.setValue( "EffortCostCenter", costCenter );
                        line.setValue( "TopProject", topProject );
                        line.setValue( "Customer", customer );
                        line.setValue( "ProjectCategory", category );
                        line.setValue( "ProjectManager", projectLeader );
                        line.setValue( "ProjectNumber", projectDoc.getValue( "Number" ) );
                        line.setValue( "ProjectState", projectDoc.getValue( "Active" ) );
                        line.setValue( "Project", projectDoc.createDocumentLink() );
                        line.setValue( "TopProject", topProject );

                        // The line spans its whole month: the first day, then one month on and one
                        // day back gives the last day, e.g. the 31st of a 31-day month or the 28th
                        // or 29th of February.
                        DateTime monthBegin = new DateTime( date );
                        monthBegin.set( Calendar.DAY_OF_MONTH, 1 );

                        DateTime monthEnd = new DateTime( date );
                        monthEnd.set( Calendar.DAY_OF_MONTH, 1 );
                        monthEnd.add( Calendar.MONTH, 1 );
                        monthEnd.add( Calendar.DATE, -1 );

                        line.setValue( "StartTime", monthBegin );
                        line.setValue( "EndTime", monthEnd );

                        line.setValue( "Month", getMonth( monthBegin ) );
                    }

                    // Hours and costs add onto whatever effort shares or earlier trackings already
                    // put into the same line.
                    line.setValue( "HoursTracked", line.doubleValue( "HoursTracked" ) + time );
                    line.setValue( "PersonnelCosts", line.doubleValue( "PersonnelCosts" ) + cost );

                    projectCostCenterMap.put( sck, line );
                }
            }
        }
    }

    /**
     * Find matching items sheets.
     * @param application The Cyteto application for Cyteto code
     * @param projectDoc {@link Document} of the project
     * @param start Earliest date for item sheets. Set to null to disable filtering by dates
     * @param end Latest date for item sheets. Set to null to disable filtering by dates
     * @param projectCostCenterMap Map to store information
     * @param chartDocumentType Document type to store result
     * @param accumulated Set to true if values shall be accumulated
     * @param deep true, if whole hierarchy under the selected projects shall be included
     */
    public static void findMatchingItemSheets( Application application, Document projectDoc,
        DateTime start, DateTime end, Map projectCostCenterMap, String chartDocumentType, boolean accumulated,  boolean deep )
    {
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "ItemSheet" );
        // Without deep, only item sheets of this project match. With deep, one Project comparison
        // per subproject plus one for the project itself are combined into a single expression;
        // three subprojects give an array of four, with the project in the last slot. With no
        // subprojects a single comparison is used.
        if( !deep )
        {
            query.add( Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
        }
        else
        {
            Project projectUtil = new Project( projectDoc );
            CollectionDocument subs = projectUtil.getSubprojects( deep, false );
            int max = subs.getDocumentCount();
            if( max == 0 )
                query.add( Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
            else
            {
                QueryExpression[] exp = new QueryExpression[ max + 1];
                for( int p = 0; p < max; p++ )
                    exp[ p ] = Query.exp( "Project", "=", new Value( subs.getDocument( p ).createDocumentLink() ) );
                exp[ max ] = Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) );
                query.add( new QueryExpression( false, exp ) );
            }
        }


        if( start != null )
        {
            query.add( Query.exp( "Date", ">=", new Value( start ) ) );
        }

        if( end != null )
        {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        }

        // The item sheets are read through application.perform. Rows without a cost center are
        // ignored in the loop.
        CollectionDocument itemSheets = application.perform( query );
        String projectKey = projectDoc.stringValue( "Project" );

        for( int itemIndex = 0; itemIndex < itemSheets.getDocumentCount(); itemIndex++ )
        {
            Document itemSheet = itemSheets.getDocument( itemIndex );
            String costCenter = null;

            if( !itemSheet.getValue( "CostCenter" ).isNull() )
            {
                costCenter = itemSheet.stringValue( "CostCenter" );
                DateTime date = itemSheet.dateValue( "Date" );
                // The month-start key matches the one the other collectors build, so an item sheet
                // lands on the same line as effort and time of that project, cost center and
                // month.
                DateTime keyDate = new DateTime( date );
                keyDate.set( Calendar.DAY_OF_MONTH, 1 );

                // Item sheets count as external products unless the linked item's Supplier has
                // OwnSupplier set to true.
                boolean internal = false;

                if( costCenter != null )
                {
                    SimpleCompoundKey sck = null;

                    if( accumulated )
                    {
                        sck = new SimpleCompoundKey( projectKey, costCenter );
                    }
                    else
                    {
                        sck = new SimpleCompoundKey( projectKey, costCenter, keyDate );
                    }

                    Document line = application.create( chartDocumentType );

                    if( projectCostCenterMap.containsKey( sck ) )
                    {
                        line = ( Document )projectCostCenterMap.get( sck );
                    }
                    else
                    {
                        Project projectUtil = new Project( projectDoc );
                        ValueList managers = projectUtil.getProjectManagers();
                        Value manager = new Value( Value.TYPE_DOCUMENT_LINK );

                        // ProjectManager takes the first entry of getProjectManagers, or an empty
                        // document link when the project has none.
                        if( managers.size() > 0 )
                        {
                            manager = managers.get( 0 );
                        }

                        line.setValue( "ProjectCostCenter", projectDoc.getValue( "CostCenter" ) );
                        line.setValue( "EffortCostCenter", costCenter );
                        line.setValue( "TopProject", projectDoc.getValue( "TopProject" ) );
                        line.setValue( "ProjectNumber", projectDoc.getValue( "Number" ) );
                        line.setValue( "ProjectState", projectDoc.getValue( "Active" ) );
                        line.setValue( "Project", projectDoc.createDocumentLink() );
                        line.setValue( "Customer", projectDoc.getValue( "Customer" ) );
                        line.setValue( "ProjectCategory", projectDoc.getValue( "Category" ) );
                        line.setValue( "ProjectManager", manager );
                        line.setValue( "Month", getMonth( date ) );

                        // The month end is derived from the key date the same way as in the time
                        // cost collector: one month on, one day back.
                        DateTime monthEnd = new DateTime( keyDate );
                        monthEnd.add( Calendar.MONTH, 1 );
                        monthEnd.add( Calendar.DATE, -1 );

                        line.setValue( "StartTime", keyDate );
                        line.setValue( "EndTime", monthEnd );
                    }

                    // The item sheet's AmountTotal is added either to ProductsInternal or to
                    // ProductsExternal, never to both.
                    double amount = itemSheet.doubleValue( "AmountTotal" );

                    if( !itemSheet.getValue( "Item" ).isNull() )
                    {
                        try
                        {
                            Document item = itemSheet.followLink( "Item", false );

                            if( item != null && !item.getValue( "Supplier" ).isNull() )
                            {
                                Document supplier = item.followLink( "Supplier", false );

                                if( supplier != null && supplier.hasValue( "OwnSupplier" ) )
                                {
                                    internal = supplier.booleanValue( "OwnSupplier" );
                                }
                            }
                        }
                        catch( DatastoreException ex )
                        {
                            application.log( ex );
                        }
                        catch( AccessException ex )
                        {

                        }
                    }

                    // If the item or supplier lookup fails, internal stays false and the amount
                    // goes to ProductsExternal; access errors are passed over without logging.
                    if( internal )
                    {
                        line.setValue( "ProductsInternal", line.doubleValue( "ProductsInternal" ) + amount );
                    }
                    else
                    {
                        line.setValue( "ProductsExternal", line.doubleValue( "ProductsExternal" ) + amount );
                    }

                    projectCostCenterMap.put( sck, line );
                }
            }
        }
    }

    /**
     * Find matching foreign invoice lines.
     * @param application The Cyteto application for Cyteto code
     * @param projectDoc {@link Document} of the project
     * @param start Earliest date for foreign invoices. Set to null to disable filtering by dates
     * @param end Latest date for foreign invoices. Set to null to disable filtering by dates
     * @param projectCostCenterMap Map to store information
     * @param chartDocumentType Document type to store result
     * @param accumulated Set to true if values shall be accumulated
     * @param deep true, if whole hierarchy under the selected projects shall be included
     */
    public static void findMatchingForeignInvoiceLines( Application application,
        Document projectDoc, DateTime start, DateTime end, Map projectCostCenterMap,
        String chartDocumentType, boolean accumulated, boolean deep )
    {
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "ForeignInvoiceLine" );
        // Project selection with and without deep works as in findMatchingItemSheets.
        if( !deep )
        {
            query.add( Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
        }
        else
        {
            Project projectUtil = new Project( projectDoc );
            CollectionDocument subs = projectUtil.getSubprojects( deep, false );
            int max = subs.getDocumentCount();
            if( max == 0 )
                query.add( Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
            else
            {
                QueryExpression[] exp = new QueryExpression[ max + 1];
                for( int p = 0; p < max; p++ )
                    exp[ p ] = Query.exp( "Project", "=", new Value( subs.getDocument( p ).createDocumentLink() ) );
                exp[ max ] = Query.exp( "Project", "=", new Value( projectDoc.createDocumentLink() ) );
                query.add( new QueryExpression( false, exp ) );
            }
        }
        // The arrow expression ties each line to its ForeignInvoice, whose InvoiceDate and
        // InvoiceStatus the following conditions test.
        query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );

        if( start != null )
        {
            query.add( Query.exp( "ForeignInvoice.InvoiceDate", ">=", new Value( start ) ) );
        }

        if( end != null )
        {
            query.add( Query.exp( "ForeignInvoice.InvoiceDate", "<=", new Value( end ) ) );
        }

        // Only lines of foreign invoices with status BILLED are read.
        query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        CollectionDocument forInvLines = application.perform( query );
        String projectKey = projectDoc.stringValue( "Project" );

        for( int forIndex = 0; forIndex < forInvLines.getDocumentCount(); forIndex++ )
        {
            Document foreignInvoiceLine = forInvLines.getDocument( forIndex );
            Document foreignInvoice = null;
            String costCenter = null;

            try
            {
                // The invoice is loaded again for each line to read InvoiceDate, which sets the
                // month. If it cannot be loaded the line is skipped, with access errors not
                // logged.
                foreignInvoice = foreignInvoiceLine.followLink( "Invoice", false );
            }
            catch( DatastoreException ex )
            {
                application.log( ex );
            }
            catch( AccessException ex )
            {
            }

            if( foreignInvoice != null && !foreignInvoiceLine.getValue( "CostCenter" ).isNull() )
            {
                costCenter = foreignInvoiceLine.stringValue( "CostCenter" );
                DateTime date = foreignInvoice.dateValue( "InvoiceDate" );
                DateTime keyDate = new DateTime( date );

                keyDate.set( Calendar.DAY_OF_MONTH, 1 );

                if( costCenter != null )
                {
                    SimpleCompoundKey sck = null;

                    if( accumulated )
                    {
                        sck = new SimpleCompoundKey( projectKey, costCenter );
                    }
                    else
                    {
                        sck = new SimpleCompoundKey( projectKey, costCenter, keyDate );
                    }

                    Document line = application.create( chartDocumentType );

                    if( projectCostCenterMap.containsKey( sck ) )
                    {
                        line = ( Document )projectCostCenterMap.get( sck );
                    }
                    else
                    {
                        Project projectUtil = new Project( projectDoc );
                        ValueList managers = projectUtil.getProjectManagers();
                        Value manager = new Value( Value.TYPE_DOCUMENT_LINK );

                        if( managers.size() > 0 )
                        {
                            manager = managers.get( 0 );
                        }

                        line.setValue( "ProjectCostCenter", projectDoc.getValue( "CostCenter" ) );
                        line.setValue( "EffortCostCenter", costCenter );
                        line.setValue( "TopProject", projectDoc.getValue( "TopProject" ) );
                        line.setValue( "ProjectNumber", projectDoc.getValue( "Number" ) );
                        line.setValue( "ProjectState", projectDoc.getValue( "Active" ) );
                        line.setValue( "Project", projectDoc.createDocumentLink() );
                        line.setValue( "Customer", projectDoc.getValue( "Customer" ) );
                        line.setValue( "ProjectCategory", projectDoc.getValue( "Category" ) );
                        line.setValue( "ProjectManager", manager );
                        line.setValue( "Month", getMonth( date ) );

                        DateTime monthEnd = new DateTime( keyDate );
                        monthEnd.add( Calendar.MONTH, 1 );
                        monthEnd.add( Calendar.DATE, -1 );

                        line.setValue( "StartTime", keyDate );
                        line.setValue( "EndTime", monthEnd );
                    }

                    // Foreign invoice lines always count as external products: their
                    // AmountInternal is added to ProductsExternal.
                    double amount = foreignInvoiceLine.doubleValue( "AmountInternal" );
                    line.setValue( "ProductsExternal", line.doubleValue( "ProductsExternal" ) + amount );
                    projectCostCenterMap.put( sck, line );
                }
            }
        }
    }

    /**
     * Find matching invoice lines.
     * @param application The Cyteto application for Cyteto code
     * @param projectDoc {@link Document} of the project
     * @param start Earliest date for invoices. Set to null to disable filtering by dates
     * @param end Latest date for invoices. Set to null to disable filtering by dates
     * @param projectCostCenterMap Map to store information
     * @param chartDocumentType Document type to store result
     * @param accumulated Set to true if values shall be accumulated
     * @param deep true, if whole hierarchy under the selected projects shall be included
     */
    public static void findMatchingInvoiceLines( Application application,
        Document projectDoc, DateTime start, DateTime end,
        Map<SimpleCompoundKey, Document> projectCostCenterMap,
        String chartDocumentType, boolean accumulated, boolean deep, boolean useCostCenterDistribution )
    {
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ConfigDocument config = projectile.getConfig();
        // The standard travel cost link from the configuration is compared below with the Cost of
        // each plain invoice line.
        DocumentLink travelCost = config.getStandardTravelCost();

        String type = "InvoiceLine";
        String invoiceField = "Invoice";

        // With distributions, rows come from InvoiceCostCenterDistribution, reach their header
        // through InvoiceHeader and add their Amount. Otherwise invoice lines reach it through
        // Invoice and add their AmountExternal.
        if( useCostCenterDistribution )
        {
            type = "InvoiceCostCenterDistribution";
            invoiceField = "InvoiceHeader";
        }

        Query query = Query.create( false, type );
        // The joined InvoiceHeader carries the project, date and status conditions for both row
        // types.
        query.add( Query.exp( type + "." + invoiceField, "->", "InvoiceHeader" ) );

        if( !deep )
        {
            query.add( Query.exp( "InvoiceHeader.Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
        }
        else
        {
            Project projectUtil = new Project( projectDoc );
            CollectionDocument subs = projectUtil.getSubprojects( deep, false );
            int max = subs.getDocumentCount();
            if( max == 0 )
                query.add( Query.exp( "InvoiceHeader.Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
            else
            {
                QueryExpression[] exp = new QueryExpression[ max + 1];
                for( int p = 0; p < max; p++ )
                    exp[ p ] = Query.exp( "InvoiceHeader.Project", "=", new Value( subs.getDocument( p ).createDocumentLink() ) );
                exp[ max ] = Query.exp( "InvoiceHeader.Project", "=", new Value( projectDoc.createDocumentLink() ) );
                query.add( new QueryExpression( false, exp ) );
            }
        }

        if( start != null )
        {
            query.add( Query.exp( "InvoiceHeader.InvoiceDate", ">=", new Value( start ) ) );
        }

        if( end != null )
        {
            query.add( Query.exp( "InvoiceHeader.InvoiceDate", "<=", new Value( end ) ) );
        }

        query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        CollectionDocument queryResult = application.perform( query );
        String projectKey = projectDoc.stringValue( "Project" );

        for( Document document : queryResult )
        {
            boolean skip = false;

            // The travel skip rules apply only to plain invoice lines; distribution rows are never
            // skipped.
            if( !useCostCenterDistribution )
            {
                // skip lines originating from travels or booked on the standard travel cost
                if( !document.getValue( "Source" ).isNull() &&
                    document.documentLinkValue( "Source" ).getType().equals( "Travel" ) )
                {
                    skip = true;
                }

                if( !document.getValue( "Cost" ).isNull() )
                {
                    String costKey = null;

                    try
                    {
                        // Links.getFirstKey reads the first key of each link. A
                        // DataNotFoundException is logged and leaves that key null.
                        costKey = Links.getFirstKey( application, document.documentLinkValue( "Cost" ) );
                    }
                    catch( DataNotFoundException ex )
                    {
                        application.log( ex );
                    }

                    String travelCostKey = null;

                    try
                    {
                        travelCostKey = Links.getFirstKey( application, travelCost );
                    }
                    catch( DataNotFoundException ex )
                    {
                        application.log( ex );
                    }

                    if( J.equal( costKey, travelCostKey ) )
                    {
                        skip = true;
                    }
                }
            }

            if( !skip )
            {
                Document invoice = null;
                String costCenter = null;

                try
                {
                    // The header is followed through invoiceField to read InvoiceDate. Rows whose
                    // header cannot be loaded, or that lack a cost center, add nothing.
                    invoice = document.followLink( invoiceField, false );
                }
                catch( DatastoreException ex )
                {
                    application.log( ex );
                }
                catch( AccessException ex )
                {
                }

                if( invoice != null && !document.getValue( "CostCenter" ).isNull() )
                {
                    costCenter = document.stringValue( "CostCenter" );
                    DateTime date = invoice.dateValue( "InvoiceDate" );
                    DateTime keyDate = new DateTime( date );

                    keyDate.set( Calendar.DAY_OF_MONTH, 1 );

                    if( costCenter != null )
                    {
                        SimpleCompoundKey sck = null;

                        if( accumulated )
                        {
                            sck = new SimpleCompoundKey( projectKey, costCenter );
                        }
                        else
                        {
                            sck = new SimpleCompoundKey( projectKey, costCenter, keyDate );
                        }

                        Document line = application.create( chartDocumentType );

                        if( projectCostCenterMap.containsKey( sck ) )
                        {
                            line = projectCostCenterMap.get( sck );
                        }
                        else
                        {
                            Project projectUtil = new Project( projectDoc );
                            ValueList managers = projectUtil.getProjectManagers();
                            Value manager = new Value( Value.TYPE_DOCUMENT_LINK );

                            if( managers.size() > 0 )
                            {
                                manager = managers.get( 0 );
                            }

                            line.setValue( "ProjectCostCenter", projectDoc.getValue( "CostCenter" ) );
                            line.setValue( "EffortCostCenter", costCenter );
                            line.setValue( "TopProject", projectDoc.getValue( "TopProject" ) );
                            line.setValue( "ProjectNumber", projectDoc.getValue( "Number" ) );
                            line.setValue( "ProjectState", projectDoc.getValue( "Active" ) );
                            line.setValue( "Project", projectDoc.createDocumentLink() );
                            line.setValue( "Customer", projectDoc.getValue( "Customer" ) );
                            line.setValue( "ProjectCategory", projectDoc.getValue( "Category" ) );
                            line.setValue( "ProjectManager", manager );
                            line.setValue( "Month", getMonth( date ) );

                            DateTime monthEnd = new DateTime( keyDate );
                            monthEnd.add( Calendar.MONTH, 1 );
                            monthEnd.add( Calendar.DATE, -1 );

                            line.setValue( "StartTime", keyDate );
                            line.setValue( "EndTime", monthEnd );
                        }

                        double amount = 0.0;

                        if( useCostCenterDistribution )
                        {
                            amount = document.doubleValue( "Amount" );
                        }
                        else
                        {
                            amount = document.doubleValue( "AmountExternal" );
                        }

                        // BilledInvoiceAmount is subtracted later when fillReportDocuments derives
                        // HF.
                        line.setValue( "BilledInvoiceAmount", line.doubleValue( "BilledInvoiceAmount" ) + amount );
                        projectCostCenterMap.put( sck, line );
                    }
                }
            }
        }
    }

    /**
     * Find invoice lines that cover foreign invoice lines or item sheets.
     * @param application The Cyteto application for Cyteto code
     * @param projectDoc {@link Document} of the project
     * @param start Earliest date for invoices. Set to null to disable filtering by dates
     * @param end Latest date for invoices. Set to null to disable filtering by dates
     * @param projectCostCenterMap Map to store information
     * @param chartDocumentType Document type to store result
     * @param accumulated Set to true if values shall be accumulated
     * @param deep true, if whole hierarchy under the selected projects shall be included
     */
    public static void findCoverInvoiceLines( Application application,
        Document projectDoc, DateTime start, DateTime end, Map projectCostCenterMap, String chartDocumentType,
        boolean accumulated, boolean deep, boolean useCostCenterDistribution )
    {
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "InvoiceLine" );
        // Cover is read only from plain InvoiceLine rows, joined to InvoiceHeader for the project,
        // date and status conditions.
        query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
        if( !deep )
        {
            query.add( Query.exp( "InvoiceHeader.Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
        }
        else
        {
            Project projectUtil = new Project( projectDoc );
            CollectionDocument subs = projectUtil.getSubprojects( deep, false );
            int max = subs.getDocumentCount();
            if( max == 0 )
                query.add( Query.exp( "InvoiceHeader.Project", "=", new Value( projectDoc.createDocumentLink() ) ) );
            else
            {
                QueryExpression[] exp = new QueryExpression[ max + 1];
                for( int p = 0; p < max; p++ )
                    exp[ p ] = Query.exp( "InvoiceHeader.Project", "=", new Value( subs.getDocument( p ).createDocumentLink() ) );
                exp[ max ] = Query.exp( "InvoiceHeader.Project", "=", new Value( projectDoc.createDocumentLink() ) );
                query.add( new QueryExpression( false, exp ) );
            }
        }

        if( start != null )
        {
            query.add( Query.exp( "InvoiceHeader.InvoiceDate", ">=", new Value( start ) ) );
        }

        if( end != null )
        {
            query.add( Query.exp( "InvoiceHeader.InvoiceDate", "<=", new Value( end ) ) );
        }

        query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        CollectionDocument invLines = application.perform( query );
        String projectKey = projectDoc.stringValue( "Project" );

        for( int invIndex = 0; invIndex < invLines.getDocumentCount(); invIndex++ )
        {
            Document invoiceLine = invLines.getDocument( invIndex );

            // Only lines whose Source loads as a ForeignInvoiceLine or an ItemSheet add cover;
            // other sources and failed lookups are passed over.
            if( !invoiceLine.getValue( "Source" ).isNull() )
            {
                Document sourceDoc = null;

                try
                {
                    sourceDoc = invoiceLine.followLink( "Source", false );
                }
                catch( DatastoreException ex )
                {
                    application.log( ex );
                }
                catch( AccessException ex )
                {
                }

                if(
                    sourceDoc != null &&
                        ( sourceDoc.getType().equals( "ForeignInvoiceLine" ) || sourceDoc.getType().equals( "ItemSheet" ) ) )
                {
                    Document invoice = null;
                    String costCenter = null;

                    try
                    {
                        invoice = invoiceLine.followLink( "Invoice", false );
                    }
                    catch( DatastoreException ex )
                    {
                        application.log( ex );
                    }
                    catch( AccessException ex )
                    {
                    }

                    // The cost center is taken from the source document, not from the invoice
                    // line, and the month from the invoice date. The cover therefore lands under
                    // the source's cost center in the month it was billed.
                    if( invoice != null && !sourceDoc.getValue( "CostCenter" ).isNull() )
                    {
                        costCenter = sourceDoc.stringValue( "CostCenter" );
                        DateTime date = invoice.dateValue( "InvoiceDate" );
                        DateTime keyDate = new DateTime( date );

                        keyDate.set( Calendar.DAY_OF_MONTH, 1 );

                        if( costCenter != null )
                        {
                            SimpleCompoundKey sck = null;

                            if( accumulated )
                            {
                                sck = new SimpleCompoundKey( projectKey, costCenter );
                            }
                            else
                            {
                                sck = new SimpleCompoundKey( projectKey, costCenter, keyDate );
                            }

                            Document line = application.create( chartDocumentType );

                            if( projectCostCenterMap.containsKey( sck ) )
                            {
                                line = ( Document )projectCostCenterMap.get( sck );
                            }
                            else
                            {
                                Project projectUtil = new Project( projectDoc );
                                ValueList managers = projectUtil.getProjectManagers();
                                Value manager = new Value( Value.TYPE_DOCUMENT_LINK );

                                if( managers.size() > 0 )
                                {
                                    manager = managers.get( 0 );
                                }

                                line.setValue( "ProjectCostCenter", projectDoc.getValue( "CostCenter" ) );
                                line.setValue( "EffortCostCenter", costCenter );
                                line.setValue( "TopProject", projectDoc.getValue( "TopProject" ) );
                                line.setValue( "ProjectNumber", projectDoc.getValue( "Number" ) );
                                line.setValue( "ProjectState", projectDoc.getValue( "Active" ) );
                                line.setValue( "Project", projectDoc.createDocumentLink() );
                                line.setValue( "Customer", projectDoc.getValue( "Customer" ) );
                                line.setValue( "ProjectCategory", projectDoc.getValue( "Category" ) );
                                line.setValue( "ProjectManager", manager );
                                line.setValue( "Month", getMonth( date ) );

                                DateTime monthEnd = new DateTime( keyDate );
                                monthEnd.add( Calendar.MONTH, 1 );
                                monthEnd.add( Calendar.DATE, -1 );

                                line.setValue( "StartTime", keyDate );
                                line.setValue( "EndTime", monthEnd );
                            }

                            double invAmount = 0.0;
                            double sourceAmount = 0.0;

                            // invAmount is the invoice line's AmountExternal. sourceAmount is
                            // AmountInternal for a foreign invoice line and AmountTotal for an
                            // item sheet.
                            invAmount += invoiceLine.doubleValue( "AmountExternal" );

                            if( sourceDoc.getType().equals( "ForeignInvoiceLine" ) )
                            {
                                if( sourceDoc.hasValue( "CoverageAmount" ) &&
                                    !sourceDoc.getValue( "CoverageAmount" ).isNull() )
                                {
                                    sourceAmount += sourceDoc.doubleValue( "CoverageAmount" );
                                }
                                else
                                {
                                    sourceAmount += sourceDoc.doubleValue( "AmountInternal" );
                                }
                            }
                            else if( sourceDoc.getType().equals( "ItemSheet" ) )
                            {
                                sourceAmount += sourceDoc.doubleValue( "AmountTotal" );
                            }

                            double cover = 0.0;

                            // A non-null CoverageAmount on the source is taken as the cover
                            // directly. Otherwise cover is invAmount minus sourceAmount: an item
                            // sheet with AmountTotal 1200 rebilled at 1500 gives 300, and a rebill
                            // below the source amount gives a negative cover.
                            if( sourceDoc.hasValue( "CoverageAmount" ) &&
                                !sourceDoc.getValue( "CoverageAmount" ).isNull() )
                            {
                                cover = sourceDoc.doubleValue( "CoverageAmount" );
                            }
                            else
                            {
                                cover = invAmount - sourceAmount;
                            }

                            line.setValue( "CoverProducts", line.doubleValue( "CoverProducts" ) + cover );
                            projectCostCenterMap.put( sck, line );
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the cost center for a {@link TimeTracking} document.
     * @param ttDoc {@link TimeTracking} document
     * @param ttCache {@link Map} used as cache to look up employees
     * @param contractCache Cache of employee contracts
     * @return the cost center, if existent
     */
    public static String getCostCenter( Document ttDoc, Map<DocumentLink, Document> ttCache, EmployeeContractCache contractCache )
    {
        // Returns null for a null document or when no employee is found; otherwise a contract cost
        // center wins over the employee's own.
        String costCenter = null;

        if( ttDoc == null )
        {
            return costCenter;
        }

        Application application = ttDoc.getApplication();
        Document employee = TimeTracking.getEmployee( ttDoc, ttCache );

        if( employee != null )
        {
            if( !employee.getValue( "CostCenter" ).isNull() )
            {
                costCenter = employee.stringValue( "CostCenter" );
            }

            DateTime date = ttDoc.dateValue( "Date" );
            Employee empUtil = new Employee( employee );
            Document contract = null;

            try
            {
                // The contract valid on the tracking date comes from the cache. A
                // DatastoreException is logged and the employee's cost center kept. Example: an
                // employee in center A whose contract for that date names B yields B.
                contract = Employee.getContractFromCache( contractCache, empUtil, date );
            }
            catch( DatastoreException ex )
            {
                application.log( ex );
            }

            if( contract != null && contract.hasValue( "CostCenter" ) && !contract.getValue( "CostCenter" ).isNull() )
            {
                costCenter = contract.stringValue( "CostCenter" );
            }
        }

        return costCenter;
    }

    /**
     * Create header block for the beginning of the report
     * @param application The Cyteto application for Cyteto code
     * @param project Project to use
     * @return TokenStream with header for the report
     */
    public static TokenStream createHeader( Application application, Document project )
    {

        TokenStream stream = new TokenStream();
        // A two-column table: each row writes a bold caption cell followed by its value cell, for
        // customer, project number and description.
        Table headerInfo = new Table( 2 );

        try
        {
            stream.write( headerInfo );
            SimpleCell cell = new SimpleCell( application.getCaption( "Document", "Customer description" ) + ":" );
            cell.setBold( true );
            stream.write( cell );

            String caption = "";
            Document customer = null;

            try
            {
                // The customer cell shows the display name, replaced by the Special value when
                // that is set. A failed lookup leaves the cell empty.
                customer = project.followLink( "Customer", false );

                if( customer != null )
                {
                    caption = customer.getDisplayName( false );

                    if( !customer.getValue( "Special" ).isNull() )
                    {
                        caption = customer.stringValue( "Special" );
                    }
                }
            }
            catch( DatastoreException ex )
            {
                application.log( ex );
            }
            catch( AccessException ex )
            {
            }

            cell = new SimpleCell( caption );
            stream.write( cell );

            cell = new SimpleCell( application.getCaption( "Document", "Project number" ) + ":" );
            cell.setBold( true );
            stream.write( cell );
            cell = new SimpleCell( project.stringValue( "Number" ) );
            stream.write( cell );

            cell = new SimpleCell( application.getCaption( "Document", "Project description" ) + ":" );
            cell.setBold( true );
            stream.write( cell );
            cell = new SimpleCell( project.stringValue( "Description" ) );
            stream.write( cell );
            stream.close( headerInfo );
        }
        catch( FormatterException ex )
        {
            // A FormatterException is logged, and the stream is returned with whatever was written
            // before it.
            application.log( ex );
        }

        return stream;
    }

    /**
     * Get months out of dates.
     * @param date DateTime containing the date
     * @return a statement like xxxx/xx
     */
    public static String getMonth( DateTime date )
    {
        // Calendar months are zero-based, hence the + 1. Single digits get a leading zero, so
        // month index 2 gives YEAR/03 and index 10 gives YEAR/11.
        String statement = "" + date.get( Calendar.YEAR );
        int month = date.get( Calendar.MONTH ) + 1;

        if( month < 10 )
        {
            statement += "/0" + month;
        }
        else
        {
            statement += "/" + month;
        }

        return statement;
    }

    /**
     * Get earliest and latest date for a project and its subprojects.
     * @param application The Cyteto application for Cyteto code
     * @param project Project to calculate boundaries
     * @return DateTime array with boundary dates
     */
    public static DateTime[] getEarliestLatestDocument( Application application, Document project )
    {
        // Wraps the single project in a collection so both overloads share one scan.
        CollectionDocument temp = new CollectionDocument( application );
        temp.addDocument( project );

        return getEarliestLatestDocument( application, temp );
    }

    /**
     * Get earliest and latest date of a set of projects and their subprojects.
     * @param application The Cyteto application for Cyteto code
     * @param projects Projects to consider
     * @return DateTime array with boundary dates
     */
    public static DateTime[] getEarliestLatestDocument( Application application,
        CollectionDocument projects )
    {
        DateTime earliest = null;
        DateTime latest = null;

        Projectile projectile = application.getComponentOfType( Projectile.class );
        // addSubProjects yields the projects to scan. When it returns none, no query runs and both
        // entries of the result are null.
        CollectionDocument subProjects = projectile.addSubProjects( projects );

        int max = subProjects.getDocumentCount();

        if( max > 0 )
        {

            // Time trackings done
            Query query = new Query();
            // Each block widens the running span: the first date seen seeds both ends, an earlier
            // date replaces earliest and a later one replaces latest.
            query.setAccessControl( false );
            query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Date" ) );
            query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
            // Time trackings reach their project through the Job, hence the join and the
            // Job.Project condition; only trackings with positive Time count.
            query.add( Query.exp( DocumentType.TIME_TRACKING + ".Job", "->", "Job" ) );
            query.add( getProjectExpression( subProjects, "Job" ) );

            CollectionDocument tts = application.performQuery( query );

            for( int t = 0; t < tts.getDocumentCount(); t++ )
            {
                Document ttDoc = tts.getDocument( t );
                DateTime date = ttDoc.dateValue( "Date" );

                if( earliest == null )
                {
                    earliest = date;
                }
                else
                {
                    if( date.compare( earliest ) < 0 )
                    {
                        earliest = date;
                    }
                }

                if( latest == null )
                {
                    latest = date;
                }
                else
                {
                    if( latest.compare( date ) < 0 )
                    {
                        latest = date;
                    }
                }
            }

            // Effort shares
            query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "EffortShare" );
            // Effort shares, and further down drives and travels, span a range: the start field
            // can only lower earliest and the end field can only raise latest.
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "StartTime" ) );
            query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "EndTime" ) );
            query.add( getProjectExpression( subProjects, "EffortShare" ) );

            CollectionDocument efforts = application.performQuery( query );

            for( int e = 0; e < efforts.getDocumentCount(); e++ )
            {
                Document effortDoc = efforts.getDocument( e );
                DateTime date = effortDoc.dateValue( "StartTime" );
                DateTime date2 = effortDoc.dateValue( "EndTime" );

                if( earliest == null )
                {
                    earliest = date;
                }
                else
                {
                    if( date.compare( earliest ) < 0 )
                    {
                        earliest = date;
                    }
                }

                if( latest == null )
                {
                    latest = date2;
                }
                else
                {
                    if( latest.compare( date2 ) < 0 )
                    {
                        latest = date2;
                    }
                }
            }

            // Bills
            query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "InvoiceHeader" );
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "InvoiceDate" ) );
            // Cancelled invoices are left out of the span.
            query.add( Query.exp( "InvoiceStatus", "!=", new Value( InvoiceStatus.CANCELLED.toString() ) ) );
            query.add( getProjectExpression( subProjects, "InvoiceHeader" ) );

            CollectionDocument invoices = application.performQuery( query );

            for( int i = 0; i < invoices.getDocumentCount(); i++ )
            {
                Document invDoc = invoices.getDocument( i );
                DateTime date = invDoc.dateValue( "InvoiceDate" );

                if( earliest == null )
                {
                    earliest = date;
                }
                else
                {
                    if( date.compare( earliest ) < 0 )
                    {
                        earliest = date;
                    }
                }

                if( latest == null )
                {
                    latest = date;
                }
                else
                {
                    if( latest.compare( date ) < 0 )
                    {
                        latest = date;
                    }
                }
            }

            // Offers
            query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "OfferHeader" );
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "OfferDate" ) );
            // Cancelled and lost offers are left out of the span.
            query.add( Query.exp( "OfferStatus", "!=", new Value( OfferStatus.CANCELLED.toString() ) ) );
            query.add( Query.exp( "OfferStatus", "!=", new Value( OfferStatus.LOST.toString() ) ) );
            query.add( getProjectExpression( subProjects, "OfferHeader" ) );

            CollectionDocument offers = application.performQuery( query );

            for( int o = 0; o < offers.getDocumentCount(); o++ )
            {
                Document offerDoc = offers.getDocument( o );
                DateTime date = offerDoc.dateValue( "OfferDate" );

                if( earliest == null )
                {
                    earliest = date;
                }
                else
                {
                    if( date.compare( earliest ) < 0 )
                    {
                        earliest = date;
                    }
                }

                if( latest == null )
                {
                    latest = date;
                }
                else
                {
                    if( latest.compare( date ) < 0 )
                    {
                        latest = date;
                    }
                }
            }

            // Receipts
            query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "Receipt" );
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Date" ) );
            query.add( getProjectExpression( subProjects, "Receipt" ) );

            CollectionDocument receipts = application.performQuery( query );

            for( int r = 0; r < receipts.getDocumentCount(); r++ )
            {
                Document receiptDoc = receipts.getDocument( r );
                DateTime date = receiptDoc.dateValue( "Date" );

                if( earliest == null )
                {
                    earliest = date;
                }
                else
                {
                    if( date.compare( earliest ) < 0 )
                    {
                        earliest = date;
                    }
                }

                if( latest == null )
                {
                    latest = date;
                }
                else
                {
                    if( latest.compare( date ) < 0 )
                    {
                        latest = date;
                    }
                }
            }

            // Item sheets
            query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "ItemSheet" );
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Date" ) );
            query.add( getProjectExpression( subProjects, "ItemSheet" ) );

            CollectionDocument items = application.performQuery( query );

            for( int i = 0; i < items.getDocumentCount(); i++ )
            {
                Document itemDoc = items.getDocument( i );
                DateTime date = itemDoc.dateValue( "Date" );

                if( earliest == null )
                {
                    earliest = date;
                }
                else
                {
                    if( date.compare( earliest ) < 0 )
                    {
                        earliest = date;
                    }
                }

                if( latest == null )
                {
                    latest = date;
                }
                else
                {
                    if( latest.compare( date ) < 0 )
                    {
                        latest = date;
                    }
                }
            }

            // Foreign invoices
            query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "ForeignInvoiceLine" );
            // The dates come from the foreign invoice: each line's Invoice is loaded to read
            // InvoiceDate, and failed loads are skipped.
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Invoice" ) );
            query.add( getProjectExpression( subProjects, "ForeignInvoiceLine" ) );

            CollectionDocument forLines = application.performQuery( query );

            for( int f = 0; f < forLines.getDocumentCount(); f++ )
            {
                Document forLineDoc = forLines.getDocument( f );

                if( !forLineDoc.getValue( "Invoice" ).isNull() )
                {
                    try
                    {
                        Document forInvDoc = forLineDoc.followLink( "Invoice", false );

                        if( forInvDoc != null )
                        {
                            DateTime date = forInvDoc.dateValue( "InvoiceDate" );

                            if( earliest == null )
                            {
                                earliest = date;
                            }
                            else
                            {
                                if( date.compare( earliest ) < 0 )
                                {
                                    earliest = date;
                                }
                            }

                            if( latest == null )
                            {
                                latest = date;
                            }
                            else
                            {
                                if( latest.compare( date ) < 0 )
                                {
                                    latest = date;
                                }
                            }
                        }
                    }
                    catch( DatastoreException ex )
                    {
                        application.log( ex );
                    }
                    catch( AccessException ex )
                    {
                    }
                }
            }

            // Drives
            query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "Drive" );
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "DriveBegin" ) );
            query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "DriveEnd" ) );
            query.add( getProjectExpression( subProjects, "Drive" ) );

            CollectionDocument drives = application.performQuery( query );

            for( int d = 0; d < drives.getDocumentCount(); d++ )
            {
                Document driveDoc = drives.getDocument( d );
                DateTime date = driveDoc.dateValue( "DriveBegin" );
                DateTime date2 = driveDoc.dateValue( "DriveEnd" );

                if( earliest == null )
                {
                    earliest = date;
                }
                else
                {
                    if( date.compare( earliest ) < 0 )
                    {
                        earliest = date;
                    }
                }

                if( latest == null )
                {
                    latest = date2;
                }
                else
                {
                    if( latest.compare( date2 ) < 0 )
                    {
                        latest = date2;
                    }
                }
            }

            // Travels
            query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "Travel" );
            query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "TimeBegin" ) );
            query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "TimeEnd" ) );
            query.add( getProjectExpression( subProjects, "Travel" ) );

            CollectionDocument travels = application.performQuery( query );

            for( int t = 0; t < travels.getDocumentCount(); t++ )
            {
                Document travelDoc = travels.getDocument( t );
                DateTime date = travelDoc.dateValue( "TimeBegin" );
                DateTime date2 = travelDoc.dateValue( "TimeEnd" );

                if( earliest == null )
                {
                    earliest = date;
                }
                else
                {
                    if( date.compare( earliest ) < 0 )
                    {
                        earliest = date;
                    }
                }

                if( latest == null )
                {
                    latest = date2;
                }
                else
                {
                    if( latest.compare( date2 ) < 0 )
                    {
                        latest = date2;
                    }
                }
            }
        }

        // Index 0 holds the earliest date, index 1 the latest; both are null when no project was
        // found.
        DateTime[] result = new DateTime[2];
        result[ 0 ] = earliest;
        result[ 1 ] = latest;

        return result;
    }

    /**
     * Create query expression to find documents of a {@link CollectionDocument} that are referenced in
     * some other documents of a type.
     * @param subProjects {@link CollectionDocument} with referenced documents
     * @param type Type of document that hold the reference
     * @return {@link QueryExpression} suitable to find all documents of a certain type that reference one of
     * the documents p the {@link CollectionDocument}
     */
    private static QueryExpression getProjectExpression( CollectionDocument subProjects, String type )
    {
        QueryExpression projExp = null;
        int max = subProjects.getDocumentCount();

        // One project gives a plain comparison on the type's Project field; several are combined
        // into one expression with a comparison each. Every caller runs only after checking for at
        // least one project, so the array is never empty.
        if( max == 1 )
        {
            projExp = Query.exp( type + ".Project", "=", new Value( subProjects.getDocument( 0 ).createDocumentLink() ) );
        }
        else
        {
            QueryExpression[] exp = new QueryExpression[max];

            for( int p = 0; p < max; p++ )
            {
                exp[ p ] = Query.exp( type + ".Project", "=", new Value( subProjects.getDocument( p ).createDocumentLink() ) );
            }

            projExp = new QueryExpression( false, exp );
        }

        return projExp;
    }
}
