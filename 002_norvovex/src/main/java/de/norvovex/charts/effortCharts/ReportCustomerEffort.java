/*
 * Builds a customer effort report that compares booked working time and its internal cost with the
 * own-effort amounts of effort shares, with one report line per pair of project and effort cost
 * center. evaluate selects projects through a chart input filter, or top-level projects when
 * neither projects nor cost centers are given, and then calls fillReportDocuments. That method
 * first sums time trackings and effort-share details for the selected projects. If cost centers
 * were chosen, it adds matching records from any project, skipping the records already counted. It
 * then derives ratios, a month span and a transfer flag for each line and appends one sum line,
 * after which evaluate renders everything through a ReportDefinition with an optional project
 * header and a parameter footer.
 */
package de.norvovex.charts.effortCharts;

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
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.EffortChartUtils;
import de.norvovex.project.EffortShare;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ReportCustomerEffort extends AbstractReportBasedChart {

    /**
     * Name of the document type for every report line and the sum line, the name of the session
     * template built in createSessionTemplates, and the chart type handed to the superclass.
     */
    private final static String chartDocumentType = "ReportCustomerEffort";


    public ReportCustomerEffort() {}


    /**
     * Passes the chart type to the superclass and builds the session template at once, so the
     * template named by chartDocumentType is registered as soon as the chart is constructed with
     * an application.
     */
    public ReportCustomerEffort( Application application ) {
        super( application, chartDocumentType );
        createSessionTemplates( application );
    }


    /**
     * Gathers the report lines and writes the generated report files into result. It returns false
     * only from the branch where reportData holds no documents. If report generation throws, it
     * still returns true but marks result invalid and carries the exception message.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {

        // get the data
        Projectile projectile = application
            .getComponentOfType(
                Projectile.class );
        // The filter reads its settings from ProjectChart.xml and uses CustomerEffortFilter to
        // turn the raw parameters into source collections keyed by document type.
        ChartInputDataFilter filter = new ChartInputDataFilter(
            application,
            new CustomerEffortFilter( application ),
            application
                .fullname( "./config/charts/ProjectChart.xml" ) );
        Map<String, CollectionDocument> parameterData = filter
            .getSourceData( parameters );

        CollectionDocument projects = parameterData.get( "Project" );
        // Cost centers chosen by the user; an empty list means no cost-center phase in
        // fillReportDocuments and also selects the top-level project fallback below.
        ValueList costCenters = parameters
            .collectionValue( "CostCenter" );
        // With no project selection and no cost centers, every project whose ParentProject is an
        // empty document link is taken. With no project selection but some cost centers, projects
        // stays null and only the cost-center phase produces lines.
        if ( projects == null ) {
            if ( costCenters.size() < 1 ) {
                // projects without parent project
                Query q = new Query();
                q.setDocumentType( "Project" );
                // Access control is switched off, so the project list does not depend on the
                // current user's read rights.
                q.setAccessControl( false );
                // Comparing with an empty document-link Value picks projects that have no parent,
                // which are the top-level projects.
                q.add( Query.exp( "ParentProject", "=",
                    new Value( Value.TYPE_DOCUMENT_LINK ) ) );
                q.setSorting( new DescriptiveSorting() );
                projects = application.performQuery( q );
            }
        } else {
            // A given project selection is replaced by the result of getTopProjects before any
            // summing happens.
            projects = projectile.getTopProjects( projects );
        }

        // Either bound may be null; fillReportDocuments then leaves that side of the date range
        // open.
        DateTime start = parameters.dateTimeValue( "Start" );
        DateTime end = parameters.dateTimeValue( "End" );

        CollectionDocument reportData = fillReportDocuments( projects,
            costCenters, start, end );
        ReportDefinition reportDefinition = getReportDefinition(
            "ReportCustomerEffort", parameters );

        // The first line supplies the report template. If it has none, a chart template is built
        // from that line's own fields.
        if ( reportData.getDocumentCount() > 0 ) {

            Document line = reportData.getDocument( 0 );

            DocumentTemplate template = line
                .getTemplate();
            if ( template == null ) {
                template = createChartTemplate( line );
            }

            reportDefinition.setTemplate( template );

            // no totals
            reportDefinition.setShowTotalsInCharts( false );
            reportDefinition.setShowSubTotals( ShowSums.NONE );
            reportDefinition.setShowTotals( ShowSums.NONE );

            // display
            OutputFormat format = OutputFormat.DEFAULT;
            try {
                // Display picks the output format; CHART is mapped back to DEFAULT, and an unknown
                // name (ClassNotFoundException) is logged and also falls back to DEFAULT.
                if ( !parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters
                        .stringValue( "Display" ) );
                    if ( format == OutputFormat.CHART )
                        format = OutputFormat.DEFAULT;
                }
            } catch ( ClassNotFoundException ex ) {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // Only the first downloadable directory is used as the target for the generated files.
            String[] fileNames = application
                .getDownloadableDirectories( "./charts",
                    "$charts", true );
            String outputDirectory = fileNames[ 0 ];
            String urlBase = null;

            // The base URL comes from the servlet when running as a ServletApplication, otherwise
            // from the ApplicationURL system property converted to a string.
            if ( application instanceof ServletApplication ) {
                urlBase = ( (ServletApplication)application )
                    .getServletURL();
            } else {
                urlBase = "" + application
                    .getSystemProperty( "ApplicationURL" );
            }

            try {
                Report report = Report
                    .createReport( reportDefinition, reportData,
                        format, urlBase, parameters );
                // The footer starts with the default parameter info for this chart. Any footer
                // defined in the report is evaluated and appended after it, so the parameter info
                // comes first.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo( this )
                    .format( application, parameterInfo );
                // The project header is added only when exactly one project was evaluated. The
                // report's own header output is appended after the project table.
                if ( projects != null
                    && projects.getDocumentCount() == 1 ) {
                    TokenStream header = createHeader( projects
                        .getDocument( 0 ) );
                    Block reportHeader = report.getReportHeader();
                    if ( reportHeader != null ) {
                        reportHeader.evaluate( null ).flush( header );
                    }
                    report.setReportHeader( header );
                }

                Block reportFooter = report.getReportFooter();
                if ( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush(
                        parameterInfo );
                }
                report.setReportFooter( parameterInfo );

                // report.generate writes into outputDirectory, and the returned files are handed
                // to the chart result.
                result.addFiles( report.generate(
                    outputDirectory ) );

            } catch ( ParseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage(
                    new LocalizedString( null, ex.getMessage() ) );
            } catch ( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage(
                    new LocalizedString( null, ex.getMessage() ) );
            } catch ( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage(
                    new LocalizedString( null, ex.getMessage() ) );
            } catch ( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage(
                    new LocalizedString( null, ex.getMessage() ) );
            }

            return true;
        } else {
            result.setValid( false );
            result.setErrorMessage(
                new LocalizedString( "System", "No data found" ) );
            return false;
        }

    }


    /**
     * Returns one line per project and effort-cost-center pair plus a final sum line. Phase one
     * walks the given projects and sums their time trackings (Hours, CostInternal) and
     * effort-share details (EffortsOwn). Phase two runs only when cost centers are given and adds
     * matching records of any project. The two used-link sets make sure no time tracking or
     * effort-share detail counted in phase one is counted again in phase two.
     */
    protected CollectionDocument fillReportDocuments(
        CollectionDocument projects, ValueList costCenters,
        DateTime start, DateTime end ) {

        // Key is (project key, effort cost center). Both phases look up and update the same line
        // through this map, so a pair found in both phases still ends up as one line.
        Map<SimpleCompoundKey, Document> projectCostCenterMap = new HashMap<SimpleCompoundKey, Document>();
        // Per-call cache passed to EffortChartUtils.getCostCenter in both phases, so lookups made
        // for one time tracking can be reused for later ones.
        Map ttCache = new HashMap();
        // Links of every effort-share detail seen in phase one, including details without a cost
        // center, so phase two never adds them again.
        Set<DocumentLink> usedEffortShareDetails = new HashSet<DocumentLink>();
        // Links of time trackings already summed in phase one, so phase two does not count them
        // again.
        Set<DocumentLink> usedTimeTrackings = new HashSet<DocumentLink>();

        // loop over all projects
        ComputationCache computationCache = ComputationCache
            .getInstance( application );
        // Employee contract cache passed to getCostCenter along with ttCache when the cost center
        // of a time tracking is resolved.
        EmployeeContractCache employeeContractCache = computationCache
            .getEmployeeContractsCache();
        // Cache handed to JobPricing.getHourlySalary for every price lookup in both phases.
        ComputationCache recalculateCache = projectile
            .getComputationCache();

        // Phase one: per-project sums. It is skipped entirely when evaluate passed no projects.
        if ( projects != null ) {

            for ( int p = 0; p < projects.getDocumentCount(); p++ ) {

                Document projectDoc = projects.getDocument( p );
                String projectKey = projectDoc
                    .stringValue( "Project" );
                Value projectCostCenter = projectDoc
                    .getValue( "CostCenter" );

                Value topProject = projectDoc.getValue( "TopProject" );
                Value customer = projectDoc.getValue( "Customer" );
                Value category = projectDoc.getValue( "Category" );

                Project projectUtil = new Project( projectDoc );
                // Job links of the project are collected so time trackings can be fetched by their
                // Job field in one bulk load.
                CollectionDocument jobs = projectUtil.getJobs( true,
                    false );
                Vector<DocumentLink> jobsLinkVector = new Vector<DocumentLink>();
                for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
                    jobsLinkVector.add(
                        jobs.getDocument( j ).createDocumentLink() );
                }

                // collect time trackings
                Query query = new Query();
                query.setAccessControl( false );
                // Only completed time trackings with Time above zero are read; the date bounds are
                // inclusive and are added only when given.
                query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
                query.add(
                    Query.exp( "Time", ">", new Value( 0.0 ) ) );

                if ( start != null ) {
                    query.add( Query.exp( "Date", ">=",
                        new Value( start ) ) );
                }
                if ( end != null ) {
                    query.add( Query.exp( "Date", "<=",
                        new Value( end ) ) );
                }
                // The Job restriction is supplied as query packages built from the job link vector
                // and combined with the base query by bulkLoad.
                CollectionDocument timeTrackings = projectile.bulkLoad(
                    query, projectile.getQueryPackages( "Job", "=",
                        jobsLinkVector ) );
                for ( int ttIndex = 0; ttIndex < timeTrackings
                    .getDocumentCount(); ttIndex++ ) {
                    Document ttDoc = timeTrackings
                        .getDocument( ttIndex );
                    // A time tracking whose cost center cannot be resolved (null) adds nothing to
                    // any line and is not marked as used.
                    String costCenter = EffortChartUtils.getCostCenter(
                        ttDoc, ttCache, employeeContractCache );
                    DateTime date = ttDoc.dateValue( "Date" );
                    if ( costCenter != null ) {
                        double time = ttDoc.doubleValue( "Time" );

                        Document job = null;
                        try {
                            // Any failure to follow the Job link is logged, and the entry is then
                            // skipped because job stays null.
                            job = ttDoc.followLink( "Job", false );
                        } catch ( Exception ex ) {
                            application.log( ex );
                        }
                        if ( job != null ) {
                            double priceInternal = 0.0;
                            try {
                                // If the salary lookup fails, priceInternal stays 0.0, so the
                                // hours are still counted but add no cost. Example: 7.5 h at a
                                // rate of 80 gives cost 600; after a failed lookup it gives 7.5 h
                                // and cost 0.
                                priceInternal = JobPricing
                                    .getHourlySalary( application, job,
                                        date, recalculateCache,
                                        true )
                                    .doubleValue();
                            } catch ( DatastoreException ex ) {
                                application.log( ex );
                            }
                            double cost = time * priceInternal;

                            SimpleCompoundKey sck = new SimpleCompoundKey(
                                projectKey, costCenter );
                            // A fresh line is created on every pass, but it is used only when the
                            // key is new; otherwise the stored line is updated.
                            Document line = application
                                .create( chartDocumentType );

                            if ( projectCostCenterMap
                                .containsKey( sck ) ) {
                                line = projectCostCenterMap
                                    .get( sck );
                            } else {

                                // Descriptive fields are written only when a line is first
                                // created; ProjectType2 receives the same project cost center as
                                // ProjectCostCenter.
                                line.setValue( "ProjectCostCenter",
                                    projectCostCenter );
                                line.setValue( "EffortCostCenter",
                                    costCenter );
                                line.setValue( "TopProject",
                                    topProject );
                                line.setValue( "Customer",
                                    customer );
                                line.setValue( "ProjectType1",
                                    category );
                                line.setValue( "ProjectType2",
                                    projectCostCenter );
                            }

                            // DateSpanBegin keeps the earliest and DateSpanEnd the latest booking
                            // date seen for the line. Example: dates in months 5, 3 and 7 give
                            // begin in month 3 and end in month 7.
                            if ( line.getValue( "DateSpanBegin" )
                                .isNull() ) {
                                // erster Startwert setzen
                                line.setValue( "DateSpanBegin",
                                    date );
                            } else if ( date
                                .compare( line.dateValue(
                                    "DateSpanBegin" ) ) < 0 ) {
                                // kleinstes Startdatum
                                line.setValue( "DateSpanBegin",
                                    date );
                            }

                            if ( line.getValue( "DateSpanEnd" )
                                .isNull() ) {
                                // erster Endewert setzen
                                line.setValue( "DateSpanEnd", date );
                            } else if ( line
                                .dateValue( "DateSpanEnd" )
                                .compare( date ) < 0 ) {
                                // groesstes Enddatum
                                line.setValue( "DateSpanEnd", date );
                            }

                            // Hours and CostInternal are running sums; on a new line they start
                            // from the 0.0 field defaults of the template.
                            line.setValue( "Hours",
                                line.doubleValue( "Hours" )
                                    + time );
                            line.setValue( "CostInternal",
                                line.doubleValue( "CostInternal" )
                                    + cost );

                            // Put after each update keeps a newly created line in the map, and the
                            // time tracking link is recorded so phase two skips it.
                            projectCostCenterMap.put( sck, line );
                            usedTimeTrackings
                                .add( ttDoc.createDocumentLink() );
                        }
                    }
                }

                // sum the own efforts of the project's effort shares per
                // cost center and remember the used details to prevent
                // assigning them twice

                List effortExps = new ArrayList();
                // Effort shares are restricted to the date range through StartTime and EndTime;
                // the expression is added only when getIntervalQuery returns one.
                QueryExpression exp = QueryUtils.getIntervalQuery(
                    start, end, "StartTime", "EndTime" );
                if ( exp != null )
                    effortExps.add( exp );

                CollectionDocument effortShares = projectUtil
                    .getActualOfType( true, false, "EffortShare", null,
                        effortExps );

                for ( int e = 0; e < effortShares
                    .getDocumentCount(); e++ ) {
                    Document effortShare = effortShares.getDocument( e );

                    EffortShare effUtil = new EffortShare(
                        effortShare );
                    CollectionDocument details = effUtil.getLines();
                    for ( int l = 0; l < details.getDocumentCount(); l++ ) {
                        Document detail = details.getDocument( l );
                        // The detail is marked as used before its cost center is checked, so a
                        // detail without a cost center is also excluded from phase two.
                        usedEffortShareDetails
                            .add( detail.createDocumentLink() );

                        Value costValue = detail
                            .getValue( "CostCenter" );
                        if ( !costValue.isNull() ) {
                            String costCenter = costValue
                                .stringValue();
                            SimpleCompoundKey sck = new SimpleCompoundKey(
                                projectKey, costCenter );
                            // The effort share's StartTime is the only date used here, for both
                            // the earliest and the latest bound of the line's span.
                            DateTime date = effortShare
                                .dateValue( "StartTime" );
                            Document line = application
                                .create( chartDocumentType );

                            if ( projectCostCenterMap
                                .containsKey( sck ) ) {
                                line = projectCostCenterMap
                                    .get( sck );
                            } else {

                                line.setValue( "ProjectCostCenter",
                                    projectCostCenter );
                                line.setValue( "EffortCostCenter",
                                    costCenter );
                                line.setValue( "TopProject",
                                    topProject );
                                line.setValue( "Customer",
                                    customer );
                                line.setValue( "ProjectType1",
                                    category );
                                line.setValue( "ProjectType2",
                                    projectCostCenter );
                            }

                            if ( line.getValue( "DateSpanBegin" )
                                .isNull() ) {
                                // erster Startwert setzen
                                line.setValue( "DateSpanBegin",
                                    date );
                            } else if ( date
                                .compare( line.dateValue(
                                    "DateSpanBegin" ) ) < 0 ) {
                                // kleinstes Startdatum
                                line.setValue( "DateSpanBegin",
                                    date );
                            }

                            if ( line.getValue( "DateSpanEnd" )
                                .isNull() ) {
                                // erster Endewert setzen
                                line.setValue( "DateSpanEnd", date );
                            } else if ( line
                                .dateValue( "DateSpanEnd" )
                                .compare( date ) < 0 ) {
                                // groesstes Enddatum
                                line.setValue( "DateSpanEnd", date );
                            }
                            // EffortAmount of each detail is added to EffortsOwn for the pair of
                            // this project and the detail's cost center.
                            line.setValue( "EffortsOwn",
                                line.doubleValue( "EffortsOwn" )
                                    + detail.doubleValue(
                                        "EffortAmount" ) );

                            projectCostCenterMap.put( sck, line );

                        }
                    }
                }// end each EffortShares

            }// end each projects
        }

        // Phase two runs only when at least one cost center was selected.
        int maxCost = costCenters.size();

        if ( maxCost > 0 ) {

            // get all effort shares where cost center was from the list
            Query query = new Query();
            query.setAccessControl( false );
            // All effort shares in the date range are read, with no project restriction, so shares
            // of projects outside the selection can contribute.
            query.setDocumentType( "EffortShare" );
            QueryExpression exp = QueryUtils.getIntervalQuery( start,
                end, "StartTime", "EndTime" );
            if ( exp != null )
                query.add( exp );

            // get all effort shares in this timeframe
            CollectionDocument effortShares = application
                .perform( query );
            // if any components have cost center we will sum the own
            // effort part to the cost center
            for ( int e = 0; e < effortShares.getDocumentCount(); e++ ) {
                Document effortShare = effortShares
                    .getDocument( e );
                EffortShare effUtil = new EffortShare( effortShare );
                CollectionDocument details = effUtil.getLines();
                for ( int l = 0; l < details.getDocumentCount(); l++ ) {
                    Document detail = details
                        .getDocument( l );
                    Value costValue = detail
                        .getValue( "CostCenter" );
                    if ( !costValue.isNull() ) {
                        String costCenter = costValue.stringValue();
                        // if component has cost center and it is found in list
                        if ( ( costCenters.contains( costValue ) ) && !usedEffortShareDetails
                            .contains( detail.createDocumentLink() ) ) {
                            Document projectDoc = null;
                            try {
                                // An AccessException leaves projectDoc null with nothing logged,
                                // and a DatastoreException is logged; in both cases the detail is
                                // skipped.
                                projectDoc = effortShare.followLink(
                                    "Project", false );
                            } catch ( AccessException ex ) {

                            } catch ( DatastoreException ex ) {
                                application.log( ex );
                            }
                            if ( projectDoc != null ) {
                                String projectKey = projectDoc
                                    .stringValue( "Project" );
                                Value projectCostCenter = projectDoc
                                    .getValue( "CostCenter" );
                                Value topProject = projectDoc
                                    .getValue( "TopProject" );
                                Value customer = projectDoc
                                    .getValue( "Customer" );
                                Value category = projectDoc
                                    .getValue( "Category" );
                                SimpleCompoundKey sck = new SimpleCompoundKey(
                                    projectKey, costCenter );
                                Document line = application
                                    .create( chartDocumentType );

                                if ( projectCostCenterMap
                                    .containsKey( sck ) ) {
                                    line = projectCostCenterMap
                                        .get( sck );
                                } else {

                                    line.setValue(
                                        "ProjectCostCenter",
                                        projectCostCenter );
                                    line.setValue(
                                        "EffortCostCenter",
                                        costCenter );
                                    line.setValue( "TopProject",
                                        topProject );
                                    line.setValue( "Customer",
                                        customer );
                                    line.setValue( "ProjectType1",
                                        category );
                                    line.setValue( "ProjectType2",
                                        projectCostCenter );

                                    // Here the date span is set only when the line is new, from
                                    // the share's StartTime and EndTime; a line that already
                                    // exists keeps its dates.
                                    if ( line.getValue(
                                        "DateSpanBegin" )
                                        .isNull() ) {
                                        // erster Startwert setzen
                                        line.setValue(
                                            "DateSpanBegin",
                                            effortShare
                                                .getValue(
                                                    "StartTime" ) );
                                    }

                                    if ( line
                                        .getValue( "DateSpanEnd" )
                                        .isNull() ) {
                                        // erster Endewert setzen
                                        line.setValue(
                                            "DateSpanEnd",
                                            effortShare.getValue(
                                                "EndTime" ) );
                                    }
                                }

                                line.setValue( "EffortsOwn",
                                    line.doubleValue( "EffortsOwn" )
                                        + detail.doubleValue(
                                            "EffortAmount" ) );
                                projectCostCenterMap.put( sck, line );
                                // Marking the detail as used keeps a detail that appears again in
                                // the result set from being added twice.
                                usedEffortShareDetails
                                    .add( detail
                                        .createDocumentLink() );
                            }
                        }
                    }
                }
            }

            // collect all time trackings in this timeframe
            // whose cost center is found in the list
            query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
            query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );

            if ( start != null ) {
                query.add( Query.exp( "Date", ">=",
                    new Value( start ) ) );
            }
            if ( end != null ) {
                query.add( Query.exp( "Date", "<=",
                    new Value( end ) ) );
            }
            // Time trackings of all projects in the date range are read; relevance by cost center
            // is checked per entry below.
            CollectionDocument tts = application
                .performQuery( query );
            for ( int ttIndex = 0; ttIndex < tts
                .getDocumentCount(); ttIndex++ ) {
                Document ttDoc = tts.getDocument( ttIndex );
                String costCenter = EffortChartUtils.getCostCenter(
                    ttDoc, ttCache, employeeContractCache );
                DateTime date = ttDoc.dateValue( "Date" );
                if ( costCenter != null ) {
                    // An entry is relevant when no cost-center filter applies or when its resolved
                    // cost center is in the selected list, compared as a string Value.
                    boolean costCenterRelevant = false;
                    if ( costCenters == null ) {
                        costCenterRelevant = true;
                    } else if ( costCenters.size() < 1 ) {
                        costCenterRelevant = true;
                    } else {
                        Value cv = new Value( costCenter );
                        if ( costCenters.contains( cv ) ) {
                            costCenterRelevant = true;
                        }
                    }

                    // Time trackings already summed in phase one are skipped through
                    // usedTimeTrackings.
                    if ( costCenterRelevant && !usedTimeTrackings
                        .contains( ttDoc.createDocumentLink() ) ) {
                        double time = ttDoc.doubleValue( "Time" );

                        Document job = null;
                        try {
                            // The project is reached through the time tracking's job. A missing
                            // job or project link skips the entry; an AccessException on the
                            // project link is ignored silently.
                            job = ttDoc.followLink( "Job", false );
                        } catch ( Exception ex ) {
                            application.log( ex );
                        }

                        Document projectDoc = null;
                        try {
                            if ( job != null ) {
                                projectDoc = job.followLink(
                                    "Project", false );
                            }
                        } catch ( DatastoreException ex ) {
                            application.log( ex );
                        } catch ( AccessException ex ) {}

                        if ( projectDoc != null ) {

                            String projectKey = projectDoc
                                .stringValue( "Project" );
                            Value projectCostCenter = projectDoc
                                .getValue( "CostCenter" );

                            Value topProject = projectDoc
                                .getValue( "TopProject" );
                            Value customer = projectDoc
                                .getValue( "Customer" );
                            Value category = projectDoc
                                .getValue( "Category" );

                            // Cost follows the same rule as in phase one: hours times hourly
                            // salary, with 0.0 as the rate when the lookup fails.
                            double priceInternal = 0.0;
                            try {
                                priceInternal = JobPricing
                                    .getHourlySalary( application, job,
                                        date, recalculateCache,
                                        true )
                                    .doubleValue();
                            } catch ( DatastoreException ex ) {
                                application.log( ex );
                            }
                            double cost = time * priceInternal;

                            SimpleCompoundKey sck = new SimpleCompoundKey(
                                projectKey, costCenter );
                            Document line = application
                                .create( chartDocumentType );

                            if ( projectCostCenterMap
                                .containsKey( sck ) ) {
                                line = projectCostCenterMap
                                    .get( sck );
                            } else {
                                line.setValue( "ProjectCostCenter",
                                    projectCostCenter );
                                line.setValue( "EffortCostCenter",
                                    costCenter );
                                line.setValue( "TopProject",
                                    topProject );
                                line.setValue( "Customer",
                                    customer );
                                line.setValue( "ProjectType1",
                                    category );
                                line.setValue( "ProjectType2",
                                    projectCostCenter );
                            }

                            if ( line.getValue( "DateSpanBegin" )
                                .isNull() ) {
                                // erster Startwert setzen
                                line.setValue( "DateSpanBegin",
                                    date );
                            } else if ( date
                                .compare( line.dateValue(
                                    "DateSpanBegin" ) ) < 0 ) {
                                // kleinstes Startdatum
                                line.setValue( "DateSpanBegin",
                                    date );
                            }

                            if ( line.getValue( "DateSpanEnd" )
                                .isNull() ) {
                                // erster Endewert setzen
                                line.setValue( "DateSpanEnd", date );
                            } else if ( line
                                .dateValue( "DateSpanEnd" )
                                .compare( date ) < 0 ) {
                                // groesstes Enddatum
                                line.setValue( "DateSpanEnd", date );
                            }

                            line.setValue( "Hours",
                                line.doubleValue( "Hours" )
                                    + time );
                            line.setValue( "CostInternal",
                                line.doubleValue( "CostInternal" )
                                    + cost );

                            projectCostCenterMap.put( sck, line );
                        }
                    }
                }
            }
        }

        // Assembly: derived fields are filled for each aggregated line. HashMap iteration gives no
        // defined line order.
        CollectionDocument result = new CollectionDocument(
            application );

        Iterator iterator = projectCostCenterMap.keySet().iterator();
        while ( iterator.hasNext() ) {
            SimpleCompoundKey sck = (SimpleCompoundKey)iterator.next();
            Document line = projectCostCenterMap.get( sck );
            double cost = line.doubleValue( "CostInternal" );
            double effort = line.doubleValue( "EffortsOwn" );
            double hours = line.doubleValue( "Hours" );
            // Ratios divide the own effort by cost and by hours, and they stay 0.0 when the
            // divisor is zero. Example: EffortsOwn 1200, CostInternal 800 and Hours 20 give
            // EffortCostsRatio 1.5 and EffortHoursRatio 60.
            double ratioCost = 0.0;
            if ( cost != 0.0 ) {
                ratioCost = effort / cost;
            }
            double ratioHour = 0.0;
            if ( hours != 0.0 ) {
                ratioHour = effort / hours;
            }
            line.setValue( "EffortCostsRatio", ratioCost );
            line.setValue( "EffortHoursRatio", ratioHour );

            DateTime lineStart = null;
            DateTime lineEnd = null;
            if ( !line.getValue( "DateSpanBegin" ).isNull() ) {
                lineStart = line.dateValue( "DateSpanBegin" );
            }
            if ( !line.getValue( "DateSpanEnd" ).isNull() ) {
                lineEnd = line.dateValue( "DateSpanEnd" );
            }
            // DateSpan is the begin month, with " - " and the end month added only when begin and
            // end fall in different months or years. With only an end date the text starts with "
            // - ".
            String dateSpan = "";
            if ( lineStart != null ) {
                dateSpan = dateSpan + EffortChartUtils
                    .getMonth( lineStart );
            }
            if ( lineEnd != null ) {
                if ( lineStart == null ) {
                    dateSpan = dateSpan + " - " + EffortChartUtils
                        .getMonth( lineEnd );
                } else {
                    // Month and year are compared separately, so the same month in two different
                    // years still shows both ends.
                    if ( ( lineStart.get( Calendar.MONTH ) != lineEnd
                        .get( Calendar.MONTH ) )
                        || ( lineStart.get( Calendar.YEAR ) != lineEnd
                            .get( Calendar.YEAR ) ) ) {
                        dateSpan = dateSpan + " - "
                            + EffortChartUtils.getMonth( lineEnd );
                    }
                }
            }
            line.setValue( "DateSpan", dateSpan );

            Value effCostCenter = line.getValue( "EffortCostCenter" );
            Value proCostCenter = line.getValue( "ProjectCostCenter" );
            // EffortTransfer starts true and is cleared when the effort cost center matches the
            // project cost center.
            boolean transfer = true;
            // no transfer if the effort cost center equals the project cost center
            if ( effCostCenter.compareTo( (byte)0,
                proCostCenter ) ) {
                transfer = false;
            } else if ( costCenters.contains( proCostCenter ) ) {
                transfer = false;
            }
            line.setValue( "EffortTransfer", transfer );

            result.addDocument( line );
        }

        // add sum line
        double sumHours = 0.0;
        double sumCosts = 0.0;
        double sumEffort = 0.0;
        for ( int i = 0; i < result.getDocumentCount(); i++ ) {

            Document line = result.getDocument( i );
            sumHours += line.doubleValue( "Hours" );
            sumCosts += line.doubleValue( "CostInternal" );
            sumEffort += line.doubleValue( "EffortsOwn" );

        }
        Document sumLine = application.create( chartDocumentType );
        double hoursRatio = 0.0;
        if ( sumHours != 0.0 ) {
            hoursRatio = sumEffort / sumHours;
        }
        double costRatio = 0.0;
        if ( sumCosts != 0.0 ) {
            costRatio = sumEffort / sumCosts;
        }
        // The sum line gets Sort "=" and a Customer string built from a fixed prefix and the
        // localized Total caption. No other line sets Sort.
        sumLine.setValue( "Sort", "=" );
        sumLine.setValue( "EffortsOwn", sumEffort );
        sumLine.setValue( "CostInternal", sumCosts );
        sumLine.setValue( "Hours", sumHours );
        sumLine.setValue( "EffortHoursRatio", hoursRatio );
        sumLine.setValue( "EffortCostsRatio", costRatio );
        String temp = application.getCaption( "Chart", "Total" );
        sumLine.setValue( "Customer",
            "^.|Default|Customer|1|" + temp );
        result.addDocument( sumLine );

        return result;
    }


    /**
     * Returns a two-column table of label and value pairs: customer, project number and project
     * description. A FormatterException is logged, and the stream is returned as far as it was
     * written.
     */
    public TokenStream createHeader( Document project ) {
        TokenStream stream = new TokenStream();
        Table headerInfo = new Table( 2 );
        try {
            stream.write( headerInfo );

            SimpleCell cell = new SimpleCell( application
                .getCaption( "Document", "Customer description" )
                + ":" );
            cell.setBold( true );
            stream.write( cell );
            String caption = "";
            Document customer = null;

            try {
                // The customer caption is its display name, replaced by the Special field when
                // that is set. A missing link gives an empty caption, and an AccessException is
                // ignored, leaving the caption empty.
                customer = project.followLink( "Customer", false );
                caption = customer != null
                    ? customer.getDisplayName( false ) : "";
                if ( customer != null && !customer.getValue( "Special" )
                    .isNull() ) {
                    caption = customer
                        .stringValue( "Special" );
                }

            } catch ( DatastoreException ex ) {
                application.log( ex );
            } catch ( AccessException ex ) {}

            cell = new SimpleCell( caption );
            stream.write( cell );

            cell = new SimpleCell( application
                .getCaption( "Document", "Project number" ) + ":" );
            cell.setBold( true );
            stream.write( cell );

            cell = new SimpleCell(
                project.stringValue( "Number" ) );
            stream.write( cell );

            cell = new SimpleCell( application
                .getCaption( "Document", "Project description" )
                + ":" );
            cell.setBold( true );
            stream.write( cell );

            cell = new SimpleCell(
                project.stringValue( "Description" ) );
            stream.write( cell );

            stream.close( headerInfo );
        } catch ( FormatterException ex ) {
            application.log( ex );
        }
        return stream;

    }


    /**
     * Registers this class under the EffortChart group with the name PerformCustomerEffortReport.
     */
    @Override
    public void registerChart() {

        ChartRegistry.registerChart( "EffortChart",
            "PerformCustomerEffortReport", this.getClass() );
    }


    public byte getType() {
        return 2;
    }


    /**
     * Provides one sample, the template looked up under chartDocumentType, which is the name
     * createSessionTemplates uses for the session template.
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
     * Builds the line template field by field from DocumentHelper definitions and adds it, wrapped
     * by createChartTemplate, as a session template under the name Default. A
     * DuplicateValueException is logged and no template is added.
     */
    @Override
    public void createSessionTemplates( Application application ) {

        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            dh.put( "FieldName=Sort IsKey=0 Type=STRING Descriptive=0 " );
            dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK"
                + " AllowedDocumentType=Customer Descriptive=0" );
            dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK"
                + " AllowedDocumentType=Project Descriptive=0" );
            // Hours, CostInternal and EffortsOwn default to 0.0; fillReportDocuments reads these
            // fields back with doubleValue before adding each new amount.
            dh.put( "FieldName=Hours Caption=HoursSpent IsKey=0 Type=FLOAT"
                + " SubType=DURATION Descriptive=0 "
                + "FieldValue=0.0" );
            dh.put( "FieldName=CostInternal IsKey=0 Type=FLOAT"
                + " SubType=MONEY Descriptive=0 "
                + "FieldValue=0.0" );
            dh.put( "FieldName=EffortsOwn IsKey=0 Type=FLOAT"
                + " SubType=MONEY Descriptive=0 "
                + "FieldValue=0.0" );

            dh.put( "FieldName=EffortCostsRatio IsKey=0 Type=FLOAT"
                + " Precision=2 Descriptive=0 "
                + "FieldValue=0.0" );

            dh.put( "FieldName=EffortHoursRatio IsKey=0 Type=FLOAT"
                + " Precision=2 Descriptive=0 "
                + "FieldValue=0.0" );

            // DateSpanBegin and DateSpanEnd are hidden; they hold the raw bounds from which the
            // visible DateSpan text is built.
            dh.put( "FieldName=DateSpanBegin IsKey=0 Type=DATE"
                + " Descriptive=0 Visible=0" );
            dh.put( "FieldName=DateSpanEnd IsKey=0 Type=DATE"
                + " Descriptive=0 Visible=0" );
            dh.put( "FieldName=DateSpan IsKey=0 Type=STRING"
                + " Descriptive=0" );

            dh.put( "FieldName=EffortCostCenter IsKey=0 Type=STRING"
                + " Descriptive=0" );
            dh.put( "FieldName=ProjectCostCenter IsKey=0 Caption=ProCostCenter Type=STRING"
                + " Descriptive=0" );
            dh.put( "FieldName=ProjectType1 IsKey=0 Type=STRING"
                + " Descriptive=0" );
            dh.put( "FieldName=ProjectType2 IsKey=0 Type=STRING"
                + " Descriptive=0" );
            dh.put( "FieldName=EffortTransfer IsKey=0 Type=BOOLEAN"
                + " Descriptive=0" );

            Document template = dh
                .getDocument( application );
            Templates.addSessionTemplate( application, "Default",
                createChartTemplate( template ) );

        } catch ( DuplicateValueException ex ) {
            application.log( ex );
        }

    }


    @Override
    public void createGlobalTemplates() {}

}
