/*
 * Builds a yearly effort report that sets, for each project and effort cost center, the amounts
 * and ratios of a requested period beside the same figures for the project's planned run. evaluate
 * picks the projects, expands them to subprojects unless only top projects are wanted, and hands
 * them to fillReportDocuments. That method fills two maps keyed by project key and cost center
 * through the EffortChartUtils finders: one for the Start/End period and one for each project's
 * planning dates. It then derives HF and two ratios per line, copies the planned figures into the
 * _Project columns and appends a totals line. evaluate renders these lines into the downloadable
 * charts directory with a project header and a parameter footer. The constructors set the document
 * type and the short flag before calling createSessionTemplates, because the session template
 * reads both.
 */
package de.norvovex.charts.effortCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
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
import com.cyteto.v20.document.ValueList;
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
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.EffortChartUtils;
import de.norvovex.project.EffortShare;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Chart whose document type, chosen at construction, names both the line documents and the session
 * template, so one class serves both the full variant and the short variant.
 */
public class ReportProjectEffortYearly extends AbstractReportBasedChart {


    /**
     * Set by each constructor for this instance only.
     */
    private String chartDocumentType = "ReportProjectEffortYearly";

    /**
     * When true, evaluate reports the given top projects directly instead of their subprojects,
     * and the flag is also passed on to the item sheet and invoice finders.
     */
    private boolean topProjectsOnly = false;
    /**
     * Becomes true only when the type is ReportShortProjectEffortYearly; createSessionTemplates
     * then hides the period amount columns and leaves the _Project columns as they are.
     */
    private boolean shortReport = false;



    /**
     * Sets up nothing: the document type keeps its field default, the short flag stays false and
     * no session template is created.
     */
    public ReportProjectEffortYearly() {
    }



    /**
     * The type and the short flag are assigned before createSessionTemplates because that call
     * builds its field list from both; the type must match exactly for the short variant to be
     * chosen.
     */
    public ReportProjectEffortYearly( Application application, String type, boolean topProjectsOnly ) {
        super( application, type );
        chartDocumentType = type;
        if ( type.equals( "ReportShortProjectEffortYearly" ) ) {
            shortReport = true;
        }         
        this.topProjectsOnly = topProjectsOnly;
        createSessionTemplates( application );
    }



    /**
     * Full variant with subprojects included: the short flag and topProjectsOnly keep their false
     * defaults when the template is created.
     */
    public ReportProjectEffortYearly( Application application ) {
        super( application, "ReportProjectEffortYearly" );
        chartDocumentType = "ReportProjectEffortYearly";
        createSessionTemplates( application );
    }



    /**
     * Returns false only when fillReportDocuments yields no line. Failures while building or
     * writing the report are logged and marked invalid on result, yet the method still returns
     * true, so callers must check result as well.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {

        Projectile projectile = application.getComponentOfType( Projectile.class );

        // The filter reads the chart parameters against the ProjectChart configuration; its map
        // may hold no Project entry, which the branch below handles.
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectChart_SkillMatrix_Filter( application ), application.fullname( "./config/charts/ProjectChart.xml" ) );
        Map<String,CollectionDocument> parameterData = filter.getSourceData( parameters );

        CollectionDocument projects = parameterData.get( "Project" );

        // With no project selection, every project whose ParentProject equals an empty link is
        // loaded, sorted descriptively and without access checks. A given selection is instead
        // reduced to its top projects through projectile.
        if ( projects == null ) {
            Query q = new Query();
            q.setDocumentType( "Project" );
            q.setAccessControl( false );
            q.add( Query.exp( "ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK) ) );
            q.setSorting( new DescriptiveSorting() );
            projects = application.performQuery( q );
        } else {
            projects = projectile.getTopProjects( projects );
        }

        CollectionDocument subProjects = new CollectionDocumentImpl( application );

        // Each top project is replaced by its subprojects, and a project with none stands for
        // itself. A top project that has subprojects is not itself added to the list.
        if ( topProjectsOnly == false ) {
            for ( int p=0; p < projects.getDocumentCount(); p++ ) {
                Document topProject = projects.getDocument( p );
                Project projectUtil = new Project( topProject );

                CollectionDocument subs = projectUtil.getSubprojects( false, false );                
                if (subs.getDocumentCount() < 1 ) {
                    subProjects.addDocument( topProject );
                } else {
                    subProjects.add( subs, false, (byte) 1 );
                }                
            }            
        } else {
            // This is the same collection object, not a copy, so the top projects are reported as
            // they are.
            subProjects = projects;
        }


        // Start, End and the CostCenter list come straight from the parameters and bound the
        // period map and the extra cost-center pass in fillReportDocuments.
        DateTime start = parameters.dateTimeValue( "Start" );
        DateTime end = parameters.dateTimeValue( "End" );
        ValueList costCenters = parameters.collectionValue( "CostCenter" );

        CollectionDocument reportData = fillReportDocuments( subProjects, costCenters, start, end );

        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );
        if ( reportData.getDocumentCount() > 0 ) {

            // The template of the first line serves the whole report; if that line has no
            // template, a chart template is built from it, so the definition always gets a
            // template before the report is created.
            Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();
            if ( template == null ) {
                template = createChartTemplate( line );
            }            
            reportDefinition.setTemplate( template );            
        } else {

            result.setValid( false );
            result.setErrorMessage( new LocalizedString("System", "No data found" ) );
            return false;
        }


        // Report-level totals are turned off; totals come from the sum line that
        // fillReportDocuments appends last.
        reportDefinition.setShowTotals( ShowSums.NONE );

        OutputFormat format = OutputFormat.DEFAULT;
        try {
            // A Display parameter picks the output format, but CHART falls back to DEFAULT because
            // this chart emits a report. If forName throws ClassNotFoundException, the error is
            // logged and DEFAULT is used as well.
            if ( !parameters.getValue( "Display" ).isNull() ) {
                format = OutputFormat.forName( parameters.stringValue( "Display" ) );

                if ( format == OutputFormat.CHART ) {
                    format = OutputFormat.DEFAULT;
                }
            }
        }
        catch ( ClassNotFoundException ex ) {
            application.log( ex );
            format = OutputFormat.DEFAULT;
        }


        // Only the first downloadable directory is used as the output target for the generated
        // files.
        String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
        String outputDirectory = fileNames[ 0 ];

        // Report links are based on the servlet URL when the application runs as a servlet,
        // otherwise on the ApplicationURL system property converted to a string.
        String urlBase = null;
        if ( application instanceof ServletApplication ) {
            urlBase =  ( (ServletApplication) application ).getServletURL();
        }
        else {
            urlBase = "" + application.getSystemProperty( "ApplicationURL" );
        }


        try {
            Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

            TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

            // A project header is added only when exactly one project is reported. Any header
            // block from the report definition is evaluated and appended after it, and the
            // combined stream replaces the original header.
            if ( subProjects.getDocumentCount() == 1 ) {

                Document projectDoc = subProjects.getDocument( 0 );
                TokenStream header = EffortChartUtils.createHeader( application, projectDoc );


                Block reportHeader = report.getReportHeader();

                if ( reportHeader != null ) {

                    reportHeader.evaluate( null ).flush( header );

                }
                report.setReportHeader( header );
            }

            // The footer always starts with the default parameter info for this chart, followed by
            // the definition's own footer when one exists.
            Block reportFooter = report.getReportFooter();

            if ( reportFooter != null ) {

                reportFooter.evaluate( null ).flush( parameterInfo );

            }

            report.setReportFooter( parameterInfo );
            // generate writes the files into the charts directory, and result collects the
            // returned files.
            result.addFiles( report.generate( outputDirectory ) );
        }
        catch ( ParseException ex ) {
            // Each exception type below is handled the same way: it is logged, result is marked
            // invalid, and the exception message is passed on without a caption category.
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(  null, ex.getMessage() ) );
        }
        catch ( ApplicationException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(  null, ex.getMessage() ) );
        }
        catch ( IOException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(  null, ex.getMessage() ) );
        }
        catch ( BaseException ex ) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(  null, ex.getMessage() ) );
        }

        return true;
    }



    /**
     * Builds one line document per pair of project key and cost center, plus a final totals line.
     * Lines come from projectCostCenterMap for the given period, and pairs found only in the
     * planning pass are added as new lines. Line order follows HashMap iteration and is not
     * stable; only the totals line is sure to be last.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument projects, ValueList costCenters, DateTime start, DateTime end ) {

        // Period lines and planned lines live in separate maps with the same key type, which lets
        // the planned pass find the matching period line and write its _Project columns into it.
        Map<SimpleCompoundKey,Document> projectCostCenterMap = new HashMap<SimpleCompoundKey, Document>();
        Map<SimpleCompoundKey,Document> projectCostCenterMapPlanned = new HashMap<SimpleCompoundKey, Document>();        
        // These two caches are handed to every findMatchingTimeCost call in both passes and exist
        // only for this one method call.
        Map costCenterCache = new HashMap();
        Map ttCache = new HashMap();
        // Holds links of effort-share detail lines already placed. It is shared with
        // findMatchingEffortShare in both passes and checked in the cost-center pass, so a detail
        // recorded there is not added again.
        Set<DocumentLink> usedEffortShareDetails = new HashSet<DocumentLink>();
        ComputationCache recalculateCache = projectile.getComputationCache();
        boolean accumulated = true;
        // The invoice finders split by cost center only when the InvoiceHeader template has an
        // InvoiceCostCenterDistributions field.
        boolean useCostCenterDistribution = false;
        DocumentTemplate invoiceTemplate = application.getTemplate( "InvoiceHeader" );
        if ( invoiceTemplate != null && invoiceTemplate.hasValue( "InvoiceCostCenterDistributions" ) ) {
            useCostCenterDistribution = true;
        }

        // Each project goes through the same six finders twice: first against the requested Start
        // and End into the period map, then against its own planning dates into the planned map.
        for ( int p=0; p < projects.getDocumentCount(); p++ ) {

            Document projectDoc = projects.getDocument( p );
            String projectKey = projectDoc.stringValue( "Project" );            
            Project projectUtil = new Project( projectDoc );

            // charge dates
            EffortChartUtils.findMatchingEffortShare( application, projectDoc, start, end, projectCostCenterMap, usedEffortShareDetails, chartDocumentType, accumulated );
            EffortChartUtils.findMatchingTimeCost( application, projectile, projectUtil, start, end, ttCache, costCenterCache, projectCostCenterMap, recalculateCache, projectKey, chartDocumentType, accumulated );
            EffortChartUtils.findMatchingItemSheets( application, projectDoc, start, end, projectCostCenterMap, chartDocumentType, accumulated, topProjectsOnly );
            EffortChartUtils.findMatchingForeignInvoiceLines( application, projectDoc, start, end, projectCostCenterMap, chartDocumentType, accumulated, topProjectsOnly );
            EffortChartUtils.findMatchingInvoiceLines(application, projectDoc, start, end, projectCostCenterMap, chartDocumentType, accumulated, topProjectsOnly, useCostCenterDistribution );
            EffortChartUtils.findCoverInvoiceLines(application, projectDoc, start, end, projectCostCenterMap, chartDocumentType, accumulated, topProjectsOnly, useCostCenterDistribution );

            // project dates
            DateTime projectStart = projectDoc.dateValue( "ProjectBeginDatePlanning" );
            // The planned pass uses ProjectBeginDatePlanning and ProjectEndDatePlanning, so the
            // _Project columns cover each project's planned span rather than the requested period.
            DateTime projectEnd = projectDoc.dateValue( "ProjectEndDatePlanning" );
            EffortChartUtils.findMatchingEffortShare( application, projectDoc, projectStart, projectEnd, projectCostCenterMapPlanned, usedEffortShareDetails, chartDocumentType, true );
            EffortChartUtils.findMatchingTimeCost( application, projectile, projectUtil, projectStart, projectEnd, ttCache, costCenterCache, projectCostCenterMapPlanned, recalculateCache, projectKey, chartDocumentType, true );
            EffortChartUtils.findMatchingItemSheets( application, projectDoc, projectStart, projectEnd, projectCostCenterMapPlanned, chartDocumentType, accumulated, topProjectsOnly );
            EffortChartUtils.findMatchingForeignInvoiceLines( application, projectDoc, projectStart, projectEnd, projectCostCenterMapPlanned, chartDocumentType, accumulated, topProjectsOnly );
            EffortChartUtils.findMatchingInvoiceLines(application, projectDoc, projectStart, projectEnd, projectCostCenterMapPlanned, chartDocumentType, accumulated, topProjectsOnly, useCostCenterDistribution );
            EffortChartUtils.findCoverInvoiceLines(application, projectDoc, projectStart, projectEnd, projectCostCenterMapPlanned, chartDocumentType, accumulated, topProjectsOnly, useCostCenterDistribution );
        }

        // The extra pass runs only when cost centers were chosen. It adds a line for each project
        // and chosen cost center found in effort-share details not yet placed, even when that line
        // carries no amounts.
        int maxCost = costCenters.size();

        if ( maxCost > 0 ) {

            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "EffortShare" );
            // getIntervalQuery may return null; in that case the query is not limited by time and
            // reads every EffortShare.
            QueryExpression exp = QueryUtils.getIntervalQuery(  start, end, "StartTime", "EndTime" );
            if ( exp != null ) query.add( exp );

            CollectionDocument effortShares = application.perform( query );
            for ( int e=0; e < effortShares.getDocumentCount(); e++ ) {

                Document effortShare = effortShares.getDocument( e );
                EffortShare effUtil = new EffortShare( effortShare );

                CollectionDocument details = effUtil.getLines();
                for ( int l=0; l < details.getDocumentCount(); l++ ) {

                    Document detail = details.getDocument( l );
                    Value costValue = detail.getValue( "CostCenter" );
                    if ( !costValue.isNull() ) {
                        String costCenter = costValue.stringValue();
                        // costCenters is matched against the Value itself, while the map key below
                        // uses its string form. A detail counts only once, because its link is
                        // recorded after placement.
                        if ( costCenters.contains( costValue ) && !usedEffortShareDetails.contains( detail.createDocumentLink() ) ) {


                            // The project comes from the effort share's own link, not from the
                            // projects argument, so projects outside that list can gain lines
                            // here. An AccessException is ignored and a DatastoreException is
                            // logged; in both cases projectDoc stays null and the detail is
                            // skipped.
                            Document projectDoc = null;
                            try {
                                projectDoc = effortShare.followLink( "Project", false );                                        
                            }
                            catch ( AccessException ex ) {

                            }
                            catch ( DatastoreException ex ) {

                                application.log( ex );
                            }

                            if ( projectDoc != null ) {

                                Project projectUtil = new Project( projectDoc );
                                String projectKey = projectDoc.stringValue( "Project" );
                                Value projectCostCenter = projectDoc.getValue( "CostCenter" );
                                Value topProject = projectDoc.getValue( "TopProject" );  
                                Value customer = projectDoc.getValue( "Customer" );
                                Value category  = projectDoc.getValue( "Category" );
                                Value projectLeader = new Value( Value.TYPE_DOCUMENT_LINK );
                                // ProjectManager stays an empty document link unless the project
                                // has a non-null ProjectLeader.
                                if  ( projectDoc.hasValue( "ProjectLeader") && J.notNull(projectDoc.getValue("ProjectLeader")) )
                                    projectLeader = projectDoc.getValue( "ProjectLeader" );

                                
                                // An existing line for this key is reused as it is. Only a new
                                // line gets the descriptive fields, and neither kind gets any
                                // amount here.
                                SimpleCompoundKey sck = new SimpleCompoundKey( projectKey, costCenter );

                                Document line = application.create( chartDocumentType );
                                if ( projectCostCenterMap.containsKey(sck) ) {
                                    line = projectCostCenterMap.get( sck );
                                } else {
                                    line.setValue( "ProjectCostCenter", projectCostCenter );
                                    line.setValue( "EffortCostCenter", costCenter );
                                    line.setValue( "TopProject", topProject );
                                    line.setValue( "Customer", customer );
                                    line.setValue( "ProjectCategory", category );
                                    line.setValue( "ProjectManager", projectLeader );
                                }
                                projectCostCenterMap.put( sck, line );

                                usedEffortShareDetails.add( detail.createDocumentLink() );
                            }                                    
                        }                    
                    }
                }
            }
        }   

        CollectionDocument result = new CollectionDocumentImpl( application );

        // Period totals cover only the lines in projectCostCenterMap; pairs that exist only in the
        // planned map add to the planned totals below.
        double ownEffortSum = 0;
        double internalProdSum = 0;
        double externalProdSum = 0;
        double coverSum = 0;
        double billedSum = 0;
        double hfSum = 0;

        double hoursSum = 0;
        double personnelCostsSum = 0;

        Iterator<SimpleCompoundKey> iterator = projectCostCenterMap.keySet().iterator();
        while( iterator.hasNext() ){

            SimpleCompoundKey sck = iterator.next();
            Document line = projectCostCenterMap.get( sck );


            double ownEffort = line.doubleValue( "EffortCost" );
            double internalProd = line.doubleValue( "ProductsInternal" );
            double externalProd = line.doubleValue( "ProductsExternal" );
            double cover = line.doubleValue( "CoverProducts" );
            double billed = line.doubleValue( "BilledInvoiceAmount" );

            ownEffortSum += ownEffort;
            internalProdSum += internalProd;
            externalProdSum += externalProd;
            coverSum += cover;
            billedSum += billed;

            // HF adds own effort, internal and external products and cover, then subtracts the
            // billed amount: 100 + 20 + 30 + 10 - 50 gives 110.
            double hf = ownEffort + internalProd + externalProd + cover - billed;
            line.setValue( "HF", hf );
            hfSum += hf;

            double personnelCosts = line.doubleValue( "PersonnelCosts" );
            personnelCostsSum += personnelCosts; 

            // A ratio stays 0 when its divisor is zero, so no infinite or NaN value reaches the
            // report: own effort 100 over personnel costs 80 gives 1.25, and over 0 gives 0.
            double costRatio = 0;
            if ( personnelCosts != 0 ) {
                costRatio = ownEffort / personnelCosts;                    
            }      
            line.setValue( "CostRatioAccumulated", costRatio );

            double hours = line.doubleValue( "HoursTracked" );
            hoursSum += hours;
            // Own effort per tracked hour: 100 over 40 hours gives 2.5, and 0 hours gives 0.
            double timeRatio = 0;
            if ( hours != 0 ) {
                timeRatio = ownEffort / hours;                
            }
            line.setValue( "HoursProductiveAccumulated", timeRatio );

            result.addDocument( line );

        }

        // Created before the planned pass but filled only afterwards, once both sets of totals are
        // known.
        Document sumLine = application.create( chartDocumentType );

        double ownEffortSumPlanned = 0;
        double internalProdSumPlanned = 0;
        double externalProdSumPlanned = 0;
        double coverSumPlanned = 0;
        double billedSumPlanned = 0;
        double hfSumPlanned = 0;

        double hoursSumPlanned = 0;
        double personnelCostsSumPlanned = 0;

        Iterator<SimpleCompoundKey> plannedIterator = projectCostCenterMapPlanned.keySet().iterator();
        while( plannedIterator.hasNext() ){

            SimpleCompoundKey sck = plannedIterator.next();

            Document plannedLine = projectCostCenterMapPlanned.get( sck );
            boolean newLine = false;
            // A pair found in both maps reuses the period line, which is already in result, and
            // only gains _Project values. A pair found only in the planned map gets a fresh line,
            // which is added at the end of this iteration.
            Document line = application.create( chartDocumentType );
            
            if ( projectCostCenterMap.containsKey( sck ) ) {
                    line = projectCostCenterMap.get( sck );
            }
            else {
                newLine = true;                 
                // Copies the values at indexes 0 to 6 by position rather than by name, so this
                // depends on the field order of the chart document type; changing that order
                // changes which fields are carried over.
                for (int i=0; i < 7; i++) {
                        line.setValue( i, plannedLine.getValue( i ) );
                }
            }      

            // The planned line gets the same HF and ratio treatment as period lines, written onto
            // itself first so the copies below read the finished values.
            double ownEffort = plannedLine.doubleValue( "EffortCost" );
            double internalProd = plannedLine.doubleValue( "ProductsInternal" );
            double externalProd = plannedLine.doubleValue( "ProductsExternal" );
            double cover = plannedLine.doubleValue( "CoverProducts" );
            double billed = plannedLine.doubleValue( "BilledInvoiceAmount" );

            double hf = ownEffort + internalProd + externalProd + cover - billed;
            plannedLine.setValue( "HF", hf );           
            
            double personnelCosts = plannedLine.doubleValue( "PersonnelCosts" );

            double costRatio = 0;
            if ( personnelCosts != 0 ) {
                costRatio = ownEffort / personnelCosts;                    
            }      
            plannedLine.setValue( "CostRatioAccumulated", costRatio );

            double hours = plannedLine.doubleValue( "HoursTracked" );
            double timeRatio = 0;
            if ( hours != 0 ) {
                timeRatio = ownEffort / hours;                
            }
            plannedLine.setValue( "HoursProductiveAccumulated", timeRatio );            
            
            // Planned totals include every planned pair, whether or not a period line exists for
            // it.
            ownEffortSumPlanned += ownEffort;
            internalProdSumPlanned += internalProd;
            externalProdSumPlanned += externalProd;
            coverSumPlanned += cover;
            billedSumPlanned += billed;
            hfSumPlanned += hf;
            hoursSumPlanned += hours;
            personnelCostsSumPlanned += personnelCosts;               

            line.setValue( "EffortCost_Project", plannedLine.getValue( "EffortCost" ) );            
            line.setValue( "ProductsInternal_Project", plannedLine.getValue( "ProductsInternal" ) );
            line.setValue( "ProductsExternal_Project", plannedLine.getValue( "ProductsExternal" ) );
            line.setValue( "CoverProducts_Project", plannedLine.getValue( "CoverProducts" ) );
            line.setValue( "BilledInvoiceAmount_Project", plannedLine.getValue( "BilledInvoiceAmount" ) );            
            line.setValue( "HF_Project", plannedLine.getValue( "HF" ) );
            line.setValue( "HoursTracked_Project", plannedLine.getValue( "HoursTracked" ) );
            line.setValue( "PersonnelCosts_Project", plannedLine.getValue( "PersonnelCosts" ) );
            line.setValue( "CostRatioAccumulated_Project", plannedLine.getValue( "CostRatioAccumulated" ) );
            line.setValue( "HoursProductiveAccumulated_Project", plannedLine.getValue( "HoursProductiveAccumulated" ) );            

            // Only fresh lines are added here, because reused lines are already in result.
            if (newLine) {
                result.addDocument( line );
            }

        }



        // The totals line is labelled with the Chart/Total caption in the cost center column and a
        // blank project number.
        sumLine.setValue( "EffortCostCenter", application.getCaption( "Chart", "Total") );
        sumLine.setValue( "ProjectNumber", " ");

        sumLine.setValue( "EffortCost", ownEffortSum );        
        sumLine.setValue( "ProductsInternal", internalProdSum );
        sumLine.setValue( "ProductsExternal", externalProdSum );
        sumLine.setValue( "CoverProducts", coverSum );
        sumLine.setValue( "BilledInvoiceAmount", billedSum );    
        sumLine.setValue( "HF", hfSum );
        sumLine.setValue( "HoursTracked", hoursSum );
        sumLine.setValue( "PersonnelCosts", personnelCostsSum );

        // Total ratios are taken from the summed values, not averaged over lines: lines of 100/50
        // and 30/100 give 130/150, about 0.87, while their own ratios of 2.0 and 0.3 average 1.15.
        double costRatio = 0;
        if ( personnelCostsSum != 0 ) {
            costRatio = ownEffortSum / personnelCostsSum;                    
        }      
        sumLine.setValue( "CostRatioAccumulated", costRatio );

        double timeRatio = 0;
        if ( hoursSum != 0 ) {
            timeRatio = ownEffortSum / hoursSum;                
        }
        sumLine.setValue( "HoursProductiveAccumulated", timeRatio );
        
        // The _Project totals come from the sums gathered in the planned pass.
        sumLine.setValue( "EffortCost_Project", ownEffortSumPlanned );        
        sumLine.setValue( "ProductsInternal_Project", internalProdSumPlanned );
        sumLine.setValue( "ProductsExternal_Project", externalProdSumPlanned );
        sumLine.setValue( "CoverProducts_Project", coverSumPlanned );
        sumLine.setValue( "BilledInvoiceAmount_Project", billedSumPlanned );    
        sumLine.setValue( "HF_Project", hfSumPlanned );
        sumLine.setValue( "HoursTracked_Project", hoursSumPlanned );
        sumLine.setValue( "PersonnelCosts_Project", personnelCostsSumPlanned );

        double costRatioPlanned = 0;
        if ( personnelCostsSumPlanned != 0 ) {
            costRatioPlanned = ownEffortSumPlanned / personnelCostsSumPlanned;                    
        }      
        sumLine.setValue( "CostRatioAccumulated_Project", costRatioPlanned );

        double timeRatioPlanned = 0;
        if ( hoursSumPlanned != 0 ) {
            timeRatioPlanned = ownEffortSumPlanned / hoursSumPlanned;                
        }
        sumLine.setValue( "HoursProductiveAccumulated_Project", timeRatioPlanned );        
        
        
        // Added after all project lines, so it is the final row of the report.
        result.addDocument( sumLine );

        return result;
    }



    /**
     * Registers the class, not this instance, under the EffortChart group with the
     * PerformProjectEffortReportYearly name.
     */
    @Override
    public void registerChart() {
        ChartRegistry.registerChart("EffortChart", "PerformProjectEffortReportYearly", this.getClass() );
    }



    public byte getType() {
        return 2;
    }



    /**
     * Offers exactly one sample: the application's current template for this chart document type.
     */
    @Override
    public DocumentTemplate[] createReportSamples() {

        DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
        samples[ 0 ] = application.getTemplate( chartDocumentType );
        return samples;
    }



    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    /**
     * Describes the line document field by field through DocumentHelper, turns it into a chart
     * template and registers it for the session under Default. If a DuplicateValueException is
     * raised, it is logged and no template is added for this session.
     */
    @Override
    public void createSessionTemplates( Application application ) {
            
        boolean shortReport = this.shortReport;
        
        try {
                        
            DocumentHelper dh = new DocumentHelper();

            dh.put( "DocumentType=" + chartDocumentType );
            // fillReportDocuments copies the first seven values of a line by position, so changes
            // to the field order here can alter what that copy carries.
            dh.put( "FieldName=EffortCostCenter IsKey=0 Type=STRING Descriptive=0 Caption=EffortCostCenter2" );
            dh.put( "FieldName=ProjectNumber IsKey=0 Type=STRING CaptionsCategory=B Descriptive=0" );            
            dh.put( "FieldName=ProjectCategory IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=ProjectState CaptionsCategory=Value.Active Caption=State IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=ProjectManager IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0 Caption=ProjectLeaders" );
            dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0" );
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );            
            // These fields are kept in each line but hidden by default.
            dh.put( "FieldName=ProjectCostCenter IsKey=0 Type=STRING Visible=0 Descriptive=0" );            
            dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Visible=0 Descriptive=0" );
            dh.put( "FieldName=Position IsKey=0 Type=STRING Visible=0 Descriptive=0" );
            dh.put( "FieldName=StartTime IsKey=0 Type=DATE Visible=0 Descriptive=0" );
            dh.put( "FieldName=EndTime IsKey=0 Type=DATE Visible=0 Descriptive=0" );
            dh.put( "FieldName=EffortState IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortState Visible=0" );
            dh.put( "FieldName=Month IsKey=0 Type=INTEGER Descriptive=0 Visible=0" );

            // In the short variant every period amount and ratio column is hidden; the _Project
            // columns have no Visible setting and are not affected.
            String visible = "1";        
            if ( shortReport ) visible = "0";            
            
            dh.put( "FieldName=EffortCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible="+visible+" FieldValue=0.0" );            
            dh.put( "FieldName=ProductsInternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible="+visible+" FieldValue=0.0");            
            dh.put( "FieldName=ProductsExternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible="+visible+" FieldValue=0.0" );            
            dh.put( "FieldName=CoverProducts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible="+visible+" FieldValue=0.0" );                        
            dh.put( "FieldName=BilledInvoiceAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible="+visible+" FieldValue=0.0" );            
            dh.put( "FieldName=HF IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible="+visible+" FieldValue=0.0" );
            dh.put( "FieldName=HoursTracked IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible="+visible+" FieldValue=0.0" );
            dh.put( "FieldName=PersonnelCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible="+visible+" FieldValue=0.0" );            
            dh.put( "FieldName=CostRatioAccumulated IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible="+visible+" FieldValue=0.0" );
            dh.put( "FieldName=HoursProductiveAccumulated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Visible="+visible+" FieldValue=0.0" );                    
            dh.put( "FieldName=ForeignInvoiceLines IsKey=0 Type=COLLECTION Visible=0 Descriptive=0" );
            
            
            // Planned-span counterparts of the columns above, filled from
            // projectCostCenterMapPlanned and from the planned totals.
            dh.put( "FieldName=EffortCost_Project IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );            
            dh.put( "FieldName=ProductsInternal_Project IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0");            
            dh.put( "FieldName=ProductsExternal_Project IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );            
            dh.put( "FieldName=CoverProducts_Project IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );                        
            dh.put( "FieldName=BilledInvoiceAmount_Project IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );            
            dh.put( "FieldName=HF_Project IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );
            dh.put( "FieldName=HoursTracked_Project IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0" );
            dh.put( "FieldName=PersonnelCosts_Project IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );            
            dh.put( "FieldName=CostRatioAccumulated_Project IsKey=0 Type=FLOAT Precision=2 Descriptive=0 FieldValue=0.0" );
            dh.put( "FieldName=HoursProductiveAccumulated_Project IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 FieldValue=0.0" );            
            
            
            Document template = dh.getDocument( application );

            Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
        }
        catch ( DuplicateValueException ex ) {
            application.log( ex );
        }
    }



    /**
     * Registers nothing globally; the chart's template comes only from createSessionTemplates.
     */
    @Override
    public void createGlobalTemplates() {
    }
}
