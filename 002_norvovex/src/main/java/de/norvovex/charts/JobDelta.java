/*
 * Builds a planned-versus-tracked time comparison for jobs as a report, either with one line per
 * job or with one summed line per process, and can add a chart image to the report. evaluate reads
 * the request, works out an evaluation window from Start, End or the latest selected milestone
 * date, and waits for the project hierarchy and process consolidations. getData turns the input
 * links and filters into project and job queries. When a window applies, getData also loads time
 * trackings in packages and calls evaluateJob itself; otherwise evaluate calls evaluateJob for
 * each returned job. evaluateJob writes one row per job into a ProcessList grouped by project and
 * process, and createList flattens that list into report lines before setEmployeeTimePercentages
 * and report generation.
 */
package de.norvovex.charts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.consolidator.Manager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.chart.ChartReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimeoutException;

import de.norvovex.charts.projectCharts.ProjectChartUtils;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.JobEndDeviationStatus;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.consolidation.processes.ConsolidatorPROC;
import de.norvovex.pmkernel.consolidation.processes.ResultPROC;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ConsolidatorPROHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ResultPROHIR;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.info.JobEndDeviations;
import de.norvovex.pmkernel.util.ChartAccessLevel;
import de.norvovex.pmkernel.util.ChartUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Status;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Delta analysis
 *
 * Request parameters:
 * @parameter Start (dateValue) BeginDate of Evaluation. Optional
 * @parameter End (dateValue) EndDate of Evaluation. Optional
 * @parameter Inputdata (collectionLinkValue) List of DocumentLinks
 * @parameter CostCenter (CollectionLinkValue) Filter CostCenter. Optional
 * @parameter Priority (CollectionLinkValue) Filter Priority of a Job. Optional
 * @parameter ShowDocumentsWithoutTrackedTime (booleanValue) If true jobs without tracked time are shown as well
 * 
 */
public class JobDelta
    extends AbstractReportBasedChart {
    
    public static final String unableToGetDifference = "n/a";
    /**
     * Read from the ShowTopProjectInChart customization flag in the constructor. When true,
     * evaluateJob fills TopProject with the hierarchy's top project, or with the job's own project
     * if no top project is found.
     */
    private boolean showTopProject;
    /**
     * True when the time tracker configuration normalizes times, or when the AssessmentChart
     * template has a ShowNormTime field. It adds the NormalizedTime value per job, sums it per
     * process and adds it as a series in the chart image.
     */
    private boolean showNormalisation;
    /**
     * Largest number of equality expressions getData puts into one OR group before starting a new
     * query package. Project and job lists longer than this are split across several queries.
     */
    private int maxPackageSize;
    /**
     * Names the row document type, the report definition and the session template that
     * createSessionTemplates registers. The image report definition uses this name with "Image"
     * appended.
     */
    private static final String chartDocumentType = "JobDelta";
    /**
     * True whenever the customization has an AheadThreshold value. It enables the deviation state,
     * prognosed end and deviation percent fields in the rows and in the template.
     */
    private boolean showDeviationState;
    /**
     * Taken from ShowCaptionFieldsInReportCharts. When true, evaluateJob stores readable captions
     * next to the link fields, and the template gets the matching caption columns.
     */
    protected boolean showCaptionFields = false;
    
    /**
     * Either "Project", so the CostCenter parameter filters the project query, or
     * "EmployeeContract", which forces the time tracking path. It is also passed to the cost
     * center filter on loaded time trackings. evaluate changes it only when the request has a
     * CostCenterReference value, so otherwise the value from construction or from an earlier call
     * on this instance stays.
     */
    private String costCenterMode = "Project";
    /**
     * Incremented once for each row that evaluateJob gives caption fields.
     */
    int cJob;

    /**
     * Without an application none of the configuration flags are read, so they keep their Java
     * defaults of false and 0.
     */
    public JobDelta() {

    }

    /**
     * Every configuration flag is read once here and then reused by each evaluate call on this
     * instance. createSessionTemplates reads the same flags again, so the row template and the
     * rows agree as long as the configuration is unchanged.
     */
    public JobDelta( Application application ) {

        super( application, chartDocumentType );
        // A package size taken from the platform limit keeps each generated OR group within what
        // one query may hold.
        maxPackageSize = projectile.getMaxQueryExpressions();
        Document config = projectile.getCustomization( "Projectile" );
        // A missing customization document gives false for this flag and for the caption and
        // deviation flags below, because each getter checks for null first.
        showTopProject = getShowTopProject( config );

        showNormalisation = getShowNormalisation( application );

        showDeviationState = getShowDeviationState( config );

        showCaptionFields = getShowCaptionFields( config );

        // Registers the JobDelta row template for this session before any evaluate call, since
        // evaluateJob creates its rows from that document type.
        createSessionTemplates( application );
    }

    /**
     * Returns false with a "No data found" error when no report line was built, and true once
     * report generation was attempted. Errors during generation are logged and mark result
     * invalid, but the method still returns true. Without a time window it evaluates the jobs from
     * getData itself. With a window, getData has already evaluated them while loading time
     * trackings.
     */
    public boolean evaluate( Document parameters, ChartResult result ) throws TimeoutException {

        
        // A single reference moment for the whole run, so every job status in evaluateJob and
        // createList is computed against the same day.
        DateTime today = new DateTime();
        today.setMidnight( false );

        boolean showJobsWithoutTrackedTime = parameters.booleanValue( "ShowDocumentsWithoutTrackedTime" );

        // JobDetail selects one report line per job. When false, createList merges each process's
        // jobs into one summed line.
        boolean jobDetail = parameters.booleanValue( "JobDetail" );
        
        
        // Becomes true when Start or End is given, when the cost center reference is
        // EmployeeContract, or when a selected milestone supplies an end date. It switches actual
        // times from the job's stored value to the loaded time trackings.
        boolean useTimeTrackings = false;

        DateTime start = null;
        DateTime end = null;

        // The presence test uses dateTimeValue, while the stored bound is read with dateValue.
        if( parameters.dateTimeValue( "Start" ) != null ) {
            useTimeTrackings = true;
            start = parameters.dateValue( "Start" );
        }
        if( parameters.dateTimeValue( "End" ) != null ) {
            useTimeTrackings = true;
            end = parameters.dateValue( "End" );
        }
        // A present but null CostCenterReference resets the mode to Project. Any value other than
        // the two known names leaves the mode as it was.
        if( parameters.hasValue( "CostCenterReference" ) ) {
            if( !parameters.getValue( "CostCenterReference" ).isNull() ) {
                if( parameters.stringValue( "CostCenterReference" ).equals( "Project" ) ) {
                    costCenterMode = "Project";
                }
                if( parameters.stringValue( "CostCenterReference" ).equals( "EmployeeContract" ) ) {
                    costCenterMode = "EmployeeContract";
                    useTimeTrackings = true;
                }
            } else {
                costCenterMode = "Project";
            }
        }

        ValueList inputData = parameters.collectionValue( "Inputdata" );

        // Only Milestone links from the input are loaded here; the other input types are handled
        // by getData.
        CollectionDocument selectedMilestones = new CollectionDocument( application, false );
        for( int i = 0; i < inputData.size(); i++ ) {
            DocumentLink link = inputData.get( i ).documentLinkValue();
            if( link.getType().equals( "Milestone" ) ) {
                // Access control is switched off on the link, so the milestone is read even for
                // users who may not open it. An AccessException is still swallowed without
                // logging, and that milestone is left out.
                link.setAccessControl( false );
                Document msDoc = null;
                try {
                    msDoc = application.getDocument( link );
                } catch( AccessException ex ) {
                } catch( DatastoreException ex ) {
                    application.log( ex );
                }

                if( msDoc != null ) {
                    selectedMilestones.addDocument( msDoc );
                }

            }
        }

        // Only when no End parameter is given does the latest milestone date become the end. For
        // milestones dated day A and a later day B, end becomes B. Milestones with no Date are
        // skipped, and if none has a date, end stays null and the window flag is unchanged.
        if( end == null ) {
            DateTime lastMSDate = null;
            for( int msi = 0; msi < selectedMilestones.getDocumentCount(); msi++ ) {
                Document msDoc = selectedMilestones.getDocument( msi );
                if( !msDoc.getValue( "Date" ).isNull() ) {
                    DateTime msDate = msDoc.dateValue( "Date" );
                    if( lastMSDate == null ) {
                        lastMSDate = new DateTime( msDate );
                    } else {
                        if( lastMSDate.compare( msDate ) < 0 ) {
                            lastMSDate = new DateTime( msDate );
                        }
                    }
                }
            }
            if( lastMSDate != null ) {
                useTimeTrackings = true;
                end = new DateTime( lastMSDate );
            }
        }

        Manager manager = application.getComponentOfType( Manager.class );
        // This limit of 1000 * 60 * 60 is used for both consolidation waits below.
        long timeout = 1000 * 60 * 60;
        // The project hierarchy result resolves project keys to project documents and top projects
        // in evaluateJob, and expands selected projects to their subprojects in getData.
        ConsolidatorPROHIR consolidatorPH =
            new ConsolidatorPROHIR( application.getDefaultDatastore(), application.getLanguage(), null );
        com.cyteto.v20.consolidator.base.SimpleRequest request =
            new com.cyteto.v20.consolidator.base.SimpleRequest( consolidatorPH, application );
        ResultPROHIR consolidatedProjects = (ResultPROHIR) Manager.waitForResult( request, 0, timeout );

        // An empty field set is passed to the process consolidator; its result is used only to
        // look up processes by ProcessId.
        Set fields = new HashSet();
        ConsolidatorPROC consolidatorPROC = new ConsolidatorPROC( application.getDefaultDatastore(), application.getLanguage(), fields );
        request = new com.cyteto.v20.consolidator.base.SimpleRequest( consolidatorPROC, application );
        ResultPROC consolidatedProcesses = (ResultPROC) Manager.waitForResult( request, 0, timeout );

        // These three objects are shared state for the whole run. evaluatedJobs holds the Job keys
        // already turned into rows, processList collects the rows, and documentCache maps job
        // links to job documents.
        Set evaluatedJobs = new HashSet();
        ProcessList processList = new ProcessList();
        Map documentCache = new HashMap();

        // When useTimeTrackings is true, getData already calls evaluateJob for each job it
        // selects. The returned vector is then used only by the loop below, which runs only
        // without a window.
        Vector jobs = getData( parameters, useTimeTrackings, start, end, evaluatedJobs, showJobsWithoutTrackedTime,
            processList, documentCache, consolidatedProjects, consolidatedProcesses, today );

        // Without a time window evaluateJob does not read this map, so an empty table is enough
        // here.
        Hashtable timetrackings = new Hashtable();

        ChartAccessLevel chartAccessLevel = ChartUtils.getChartAccessLevels( application );
        Document userEmployeeDoc = projectile.getUser();
        ValueList subordinates = Employee.getUnitSubordinates( userEmployeeDoc, application );
        // The same access rule as in getData is applied again per job before a row is built.
        if( !useTimeTrackings ) {
            for( int i = 0; i < jobs.size(); i++ ) {
                Document jobDoc = (Document) jobs.elementAt( i );
                if( ChartUtils.isJobToBeAdded( userEmployeeDoc, jobDoc, subordinates, chartAccessLevel ) ) {
                    evaluateJob( jobDoc, timetrackings, useTimeTrackings,
                        start, end, evaluatedJobs, processList, documentCache, consolidatedProjects, consolidatedProcesses, today );
                }
            }
        }

        // The report definition is needed before createList because it provides the maximum figure
        // age used for the RemainingTimeEmployeeEstimated figures.
        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );
        CollectionDocument reportData = null;
        // Time tracking consolidation is switched off while the list is built and switched on
        // again in the finally block, so an exception in createList still leaves it active.
        TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
        try {
            reportData = createList( processList, documentCache, jobDetail, today, reportDefinition );
        } finally {
            TimeTrackingConsolidator.setActive( true, application.currentTransaction() );
        }
        // This runs after createList, so in process mode the percentages refer to the summed
        // process lines and not to single jobs.
        setEmployeeTimePercentages( reportData );
        
        if( reportData.getDocumentCount() > 0 ) {
            Document line = reportData.getDocument( 0 );
            // The first line's template describes every line, because all rows are built from the
            // same JobDelta document type. If it has none, a chart template is derived from the
            // line itself.
            DocumentTemplate template = line.getTemplate();
            if( template == null ) {
                template = createChartTemplate( line );
            }

            reportDefinition.setTemplate( template );

            // Always created, but it gets columns and a template only when WithImage is true.
            // Otherwise it stays unused by the report.
            ReportDefinition imageDefinition =
                new ReportDefinition( chartDocumentType + "Image", application );

            if( parameters.hasValue( "WithImage" ) ) {
                if( parameters.booleanValue( "WithImage" ) ) {
                    // Width has no default and is read as given. Height falls back to 600 when
                    // absent or null.
                    int width = parameters.intValue( "Width" );
                    int height = 600;

                    if(
                        parameters.hasValue( "Height" ) &&
                        !parameters.getValue( "Height" ).isNull() ) {
                        height = parameters.intValue( "Height" );
                    }
                    // A ChartType value arrives as a string and is converted through Value.
                    // Without it the default type 2 is used.
                    int chartType = 2;
                    if(
                        parameters.hasValue( "ChartType" ) &&
                        !parameters.getValue( "ChartType" ).isNull() ) {

                        chartType = new Value( parameters.stringValue( "ChartType" ) ).intValue();
                    }
                    imageDefinition.setDocumentType( chartDocumentType );
                    imageDefinition.setChartType( (byte) chartType );
                    imageDefinition.setChartFileFormat( (byte) 0 );
                    imageDefinition.setChartHeight( height );
                    imageDefinition.setChartWidth( width );

                    // The category column uses the job number in job detail mode and the process
                    // number otherwise. Spaces in the localized caption become underscores, so a
                    // caption "Job number" gives the column name "Job_number".
                    String caption = "";
                    if(jobDetail){
                      caption = application.getCaption( "Document", "JobNumber" );
                      caption = StringUtils.replace( caption, " ", "_" );
                      imageDefinition.add(
                            caption,
                        true, (byte) 0, false, null,
                            application.getCaption( "Document", "Job" ),
                        1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );
                    }else{
                      caption = application.getCaption( "Document", "ProcessNumber" );
                      caption = StringUtils.replace( caption, " ", "_" );
                      imageDefinition.add(
                            caption,
                        true, (byte) 0, false, null,
                            application.getCaption( "Document", "Process" ),
                        1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );
                    }

                    
                    // Each series column uses its underscored caption both as field name and as
                    // label. The order set here, estimated, actual, optional normalized, then
                    // difference, is the order of the series in the image.
                    caption = application.getCaption( "Document", "EstimatedTime" );
                    caption = StringUtils.replace( caption, " ", "_" );
                    imageDefinition.add(
                            caption,
                        true, (byte) 0, false, null,
                            caption,
                        -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );
                    
                    caption = application.getCaption( "Document", "ActualTime" );
                    caption = StringUtils.replace( caption, " ", "_" );
                            imageDefinition.add(
                            caption,
                        true, (byte) 0, false, null,
                            caption,
                        -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );
                    
                    if(showNormalisation){
                        caption = application.getCaption( "Document", "NormalizedTime" );
                        caption = StringUtils.replace( caption, " ", "_" );
                        imageDefinition.add(
                                caption,
                            true, (byte) 0, false, null,
                                caption,
                            -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );
                    }
                    
                    caption = application.getCaption( "Document", "Difference" );
                    caption = StringUtils.replace( caption, " ", "_" );
                            imageDefinition.add(
                            caption,
                        true, (byte) 0, false, null,
                                caption,
                        -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

                    // The image definition takes its template from the same first line as the main
                    // report definition.
                    if( reportData.getDocumentCount() > 0 ) {
                        line = reportData.getDocument( 0 );
                        template = line.getTemplate();
                        if( template == null ) {
                            template = createChartTemplate( line );
                        }
                        imageDefinition.setTemplate( template );
                    } else {
                        result.setValid( false );
                        result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
                        return false;
                    }
                }
            }

            // A Display value of CHART is mapped to the default format, because the image is
            // produced separately through ChartReport. An unknown format name is logged and also
            // gives the default.
            OutputFormat format = OutputFormat.DEFAULT;
            try {
                if( !parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );
                    if( format == OutputFormat.CHART ) {
                        format = OutputFormat.DEFAULT;
                    }
                }
            } catch( ClassNotFoundException ex ) {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // The first downloadable chart directory receives both the report files and the image
            // file.
            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
            String outputDirectory = fileNames[0];
            String urlBase = null;
            // Servlet applications take the base URL from their servlet; others use the
            // ApplicationURL system property, with "null" text if it is unset.
            if( application instanceof ServletApplication ) {
                urlBase = ( (ServletApplication) application ).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }

            try {
                Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
                TokenStream parameterInfo = new TokenStream();
                File imageFile = null;
                // The image is generated before the main report so it can be placed into the
                // footer token stream, framed above and below by a one-column table holding a
                // single blank cell.
                if( parameters.hasValue( "WithImage" ) && parameters.booleanValue( "WithImage" ) ) {
                    Report imageReport = new ChartReport( application, reportData, imageDefinition );
                    Fileset imageReportFiles = imageReport.generate( outputDirectory );
                    imageFile = imageReportFiles.get( 0 );
                    Image image = new Image( imageFile.getAbsolutePath() );
                    Table emptyLine = new Table( 1 );
                    parameterInfo.write( emptyLine );
                    parameterInfo.write( new SimpleCell( " " ) );
                    parameterInfo.close( emptyLine );
                    parameterInfo.write( image );
                    parameterInfo.write( emptyLine );
                    parameterInfo.write( new SimpleCell( " " ) );
                    parameterInfo.close( emptyLine );
                }

                // The default parameter info follows the image in the footer. Any footer already
                // defined by the report is then appended after it, and the combined stream
                // replaces the footer.
                com.cyteto.v20.chart.ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

                Block reportFooter = report.getReportFooter();
                if( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }
                report.setReportFooter( parameterInfo );

                result.addFiles( report.generate( outputDirectory ) );

                // The image is also returned as its own result file. The flag passed along is true
                // only for the HTML and VIEW formats.
                if( imageFile != null ) {
                    result.addFile(
                        imageFile, ( ( format == OutputFormat.HTML ) || ( format == OutputFormat.VIEW ) ) );
                }

            } catch( ParseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null,  ex.getMessage() ) );
            } catch( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null,  ex.getMessage() ) );
            } catch( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }
            return true;
        } else {
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
            return false;
        }


    }

    /**
     * Builds one JobDelta row for a job and adds it to processList under its project and process.
     * A null job or one already in evaluatedJobs is ignored, so repeated calls from the different
     * getData paths never give a job two rows. In a time window, actual time comes from the job's
     * entry in timeTrackings, and a missing or null entry counts as no tracked time. Planned time
     * covers the window when one is set, and the full EstimatedTime otherwise.
     */
    private void evaluateJob(
        Document jobDocument, Map timeTrackings, boolean useTimeTrackings, DateTime begin, DateTime end,
        Set<String> evaluatedJobs, ProcessList processList, Map<DocumentLink, Document> documentCache,
        ResultPROHIR consolidatedProjects, ResultPROC consolidatedProcesses, DateTime today ) {

        if( jobDocument == null ) {
            return;
        }
        // The Job key string is the identity for deduplication. It is recorded before any early
        // return below, so a job skipped here is never evaluated again in this run.
        if( evaluatedJobs.contains( jobDocument.stringValue( "Job" ) ) ) {
            return;
        }
        evaluatedJobs.add( jobDocument.stringValue( "Job" ) );
        
        // The row is created from the JobDelta session template, so only fields registered in
        // createSessionTemplates are meaningful on it.
        Document jobRow = application.create( "JobDelta" );

        Document project = null;
        // The project is looked up in the consolidated hierarchy by its first key, not loaded from
        // the datastore. A key that cannot be resolved is logged, and project then stays null when
        // no matching project is found.
        DocumentLink projectLink = jobDocument.documentLinkValue( "Project" );
        if( projectLink != null ) {
            String projectKey = null;
            try {
                projectKey = Links.getFirstKey( application, projectLink );
            } catch( DataNotFoundException ex ) {
                application.log( ex );
            }
            ProjectDocument projectDocument = consolidatedProjects.getProject( projectKey );
            if( projectDocument != null ) {
                project = projectDocument.getDocument();
            }
        }
        // When the job template has ACCProjectTime, jobs directly on a top-level project, one with
        // a null ParentProject, get no row.
        if( jobDocument.hasValue( "ACCProjectTime" ) && project != null ) {
            if( project.getValue( "ParentProject" ).isNull() ) {
                return;
            }
        }

        DocumentLink jobLink = jobDocument.createDocumentLink();
        // The cache is filled only for jobs that pass the top-level project check above.
        documentCache.put( jobLink, jobDocument );
        
        Document topProject = null;
        if( showTopProject ) {
            if( project != null ) {
                String projectKey = null;
                try {
                    projectKey = Links.getFirstKey( application, projectLink );
                } catch( DataNotFoundException ex ) {
                    application.log( ex );
                }
                ProjectDocument top = consolidatedProjects.getTopProject( projectKey );
                if( top != null ) {
                    topProject = top.getDocument();
                }
            }
        }

        
        Job jobUtil = new Job( jobDocument );
        Status state = null;
        // With a window, actual time is computed from this job's tracking collection; an absent or
        // null map entry gives an empty collection and so no tracked time. Without a window, the
        // job's own actual time is used.
        if( useTimeTrackings ) {
            if( timeTrackings.get( jobDocument.stringValue( "Job" ) ) == null ) {
                state = jobUtil.getActualTime( new CollectionDocument( application, "", false ) );
            } else {
                state = jobUtil.getActualTime( (CollectionDocument) timeTrackings.get( jobDocument.stringValue( "Job" ) ) );
            }
        } else {
            state = jobUtil.getActualTime( true );
        }

        // A job whose project has no top project in the hierarchy shows its own project as top
        // project. A job without a project gets no TopProject value.
        if( showTopProject ) {
            if( topProject != null ) {
                jobRow.setValue( "TopProject", Value.create( topProject.createDocumentLink() ) );
                if( showCaptionFields ) {
                    DocumentLink topLink = topProject.createDocumentLink();
                    topLink.setAccessControl( false );
                    jobRow.setValue(
                        "TopProjectCaption", application.getCaption( topLink, false ) );
                }
            } else if( project != null ) {
                jobRow.setValue( "TopProject", Value.create( project.createDocumentLink() ) );
                if( showCaptionFields ) {
                    DocumentLink proLink = project.createDocumentLink();
                    proLink.setAccessControl( false );
                    jobRow.setValue(
                        "TopProjectCaption", application.getCaption( proLink, false ) );
                }
            }
        }

        // The Process value is built as text from a fixed link prefix and the job's ProcessId,
        // rather than from the job's Process link.
        jobRow.setValue( "Process", "^.|Default|Process|1|" + jobDocument.getValue( "ProcessId" ) );
        jobRow.setValue( "ProcessNumber", jobDocument.getValue( "ProcessNumber" ) );
        jobRow.setValue( "Job", Value.create( jobDocument.createDocumentLink() ) );
        jobRow.setValue( "JobNumber", jobDocument.getValue( "Number" ) );

        // Captions are resolved with access control off on each link, so they are filled even
        // where the user could not open the linked document.
        if( showCaptionFields ) {
            if( !jobDocument.getValue( "Process" ).isNull() ) {
                DocumentLink link = jobDocument.documentLinkValue( "Process" );
                link.setAccessControl( false );
                jobRow.setValue( "ProcessCaption",
                    application.getCaption( link, false ) );
            }
            if( !jobDocument.getValue( "Project" ).isNull() ) {
                DocumentLink link = jobDocument.documentLinkValue( "Project" );
                link.setAccessControl( false );
                jobRow.setValue( "ProjectCaption",
                    application.getCaption( link, false ) );
            }
            if( !jobDocument.getValue( "Employee" ).isNull() ) {
                DocumentLink link = jobDocument.documentLinkValue( "Employee" );
                link.setAccessControl( false );
                jobRow.setValue( "EmployeeCaption",
                    application.getCaption( link, false ) );
            }


            jobLink.setAccessControl( false );
            jobRow.setValue( "JobCaption",
                application.getCaption( jobLink, false ) );
            cJob++;
        }
                
        
        if( project != null ) {
            jobRow.setValue( "Project", Value.create( project.createDocumentLink() ) );
        }
        // With no Start and no End, planned time is the job's full EstimatedTime. Otherwise it is
        // the share planned inside the window, where either bound may be open. Any exception is
        // logged and leaves plannedTime at 0.
        double plannedTime = 0;

        try {
            de.norvovex.pmkernel.Job job = new de.norvovex.pmkernel.Job( jobDocument );
            ComputationCache computationCache = ComputationCache.getInstance( application );
            
            if( ( begin == null ) && ( end == null ) ) {
                plannedTime = jobDocument.doubleValue( "EstimatedTime" );
            } else {
                Date beginDate = null;
                if( begin != null ) {
                    beginDate = begin.getTime();
                }
                Date endDate = null;
                if( end != null ) {
                    endDate = end.getTime();
                }
                plannedTime =
                    job.getPlannedTime( projectile, beginDate, endDate, computationCache, false, false,
                    TimeTrackingCache.NO_CACHE, false, true, true );
            }

        } catch( Exception ex ) {
            application.log( ex );
        }

        // TotalEstimatedTime always holds the full estimate, while EstimatedTime holds the window
        // share. The two are equal when no window applies.
        jobRow.setValue( "Employee", Value.create( jobDocument.documentLinkValue( "Employee" ) ) );
        jobRow.setValue( "EstimatedTime", plannedTime );
        jobRow.setValue( "TotalEstimatedTime", jobDocument.getValue( "EstimatedTime" ) );
        jobRow.setValue( "ActualTime", state.getTime() );
        jobRow.setValue( "TimeToCompletion", jobDocument.doubleValue( "TimeToCompletion" ) );
        if(showNormalisation){
            double normalizedTime = 0.0;
            
            normalizedTime = jobUtil.getNormalizedTime( begin, end );
            
            jobRow.setValue( "NormalizedTime", normalizedTime );
        }
        // Difference is planned minus actual. A planned value of 40 with 32.5 hours tracked gives
        // 7.5, and an overrun gives a negative value.
        jobRow.setValue( "Difference", plannedTime - state.getTime().doubleValue() );
        if( jobDocument.dateTimeValue( "BeginDatePlanning" ) != null ) {
            jobRow.setValue( "Begin", jobDocument.getValue( "BeginDatePlanning" ) );
        }
        if( jobDocument.dateTimeValue( "EndDatePlanning" ) != null ) {
            jobRow.setValue( "End", jobDocument.getValue( "EndDatePlanning" ) );
        }
        if( jobDocument.dateTimeValue( "Closed" ) != null ) {
            jobRow.setValue( "ProjectClosed", jobDocument.getValue( "Closed" ) );
        }
        jobRow.setValue( "PercentCompleted", new Value( state.getState().doubleValue() ) );

        double remainingHours = 0;
        de.norvovex.pmkernel.Job jobEntity = new de.norvovex.pmkernel.Job( jobDocument );


        // With no stored TimeToCompletion, an open job's remaining effort is its estimate minus
        // its actual time, clamped at zero: 40 estimated and 45 actual gives 0. A closed job with
        // no stored value keeps 0. Otherwise the job entity computes the remaining time, again
        // clamped at zero.
        if( jobDocument.doubleValue( "TimeToCompletion" ) == 0 ) {
            if( jobDocument.getValue( "Closed" ).isNull() ) {
                double totalEstimatedTime = jobDocument.doubleValue( "EstimatedTime" );
                double totalActualTime = jobDocument.doubleValue( "ActualTime" );
                remainingHours = totalEstimatedTime - totalActualTime;
                if( remainingHours < 0 ) {
                    remainingHours = 0;
                }
            }
        } else {
            remainingHours = jobEntity.findRemainingTime( null, TimeTrackingCache.NO_CACHE );
            if( remainingHours < 0 ) {
                remainingHours = 0;
            }
        }
        jobRow.setValue( "EstimatedRemainingEffort", new Value( remainingHours ) );

        // State holds the job's day difference. createList weights it per process like
        // PercentCompleted.
        jobRow.setValue( "State", new Value( jobUtil.getDayDifference() ) );

        // Deviations are computed against the current time, not against the window end. Each
        // percent is turned into a status with the thresholds the job entity's project
        // configuration provides.
        if( showDeviationState ) {
            JobEndDeviations deviations =
                jobEntity.findJobEndDeviations( projectile, new Date(), TimeTrackingCache.NO_CACHE );
            double dev1 = deviations.getEarliestDeviation();
            double dev2 = deviations.getPlannedDeviation();

            JobEndDeviationStatus timeDeviationState1 = JobEndDeviationStatus.getStatusForPercent( dev1, projectile );
            JobEndDeviationStatus timeDeviationState2 = JobEndDeviationStatus.getStatusForPercent( dev2, projectile );

            jobRow.setValue( "TimeDeviationState1", new Value( timeDeviationState1.toString() ) );
            jobRow.setValue( "TimeDeviationState2", new Value( timeDeviationState2.toString() ) );
            DateTime earliestJobEnd = new DateTime( deviations.getEarliestEnd() );
            DateTime plannedEnd = new DateTime( deviations.getPlannedEnd() );
            double deviationPercentage1 = dev1;
            double deviationPercentage2 = dev2;

            jobRow.setValue( "PrognosedEarliestEnd", earliestJobEnd );
            jobRow.setValue( "PrognosedPlannedEnd", plannedEnd );
            jobRow.setValue( "TimeDeviationPercent1", deviationPercentage1 );
            jobRow.setValue( "TimeDeviationPercent2", deviationPercentage2 );
        }
        
        String processId = jobDocument.stringValue( "ProcessId" );
        // The process may be null when the consolidation has no entry for this ProcessId.
        // ProcessList then groups the job under empty process caption and id.
        de.norvovex.pmkernel.Process process = consolidatedProcesses.getProcess( processId );

        de.norvovex.pmkernel.Job job = new de.norvovex.pmkernel.Job( jobDocument );
        // The Active text is the job status at today, so all rows in one run use the same
        // reference day.
        jobRow.setValue(
            "Active", job.getStatus( today.getTime() ).toString( application ) );       
        
        // Only rows whose template has ActualTimeTotal get it, which createSessionTemplates adds
        // when the Job template has ACCProjectTime. Without a window it is the job's stored actual
        // time. With a window it sums tracked entries from the project's planned begin, not from
        // Start, up to end.
        if( jobRow.hasValue( "ActualTimeTotal" ) && project != null ) {
            DateTime localBegin = null;
            if( !project.getValue( "ProjectBeginDatePlanning" ).isNull() ) {
                localBegin = project.dateValue( "ProjectBeginDatePlanning" );
            }
            double actualTotalTime = 0;
            if( ( begin == null ) && ( end == null ) ) {
                actualTotalTime = jobDocument.doubleValue( "ActualTime" );
            } else {
                Query timeTrackingQuery = new Query();
                timeTrackingQuery.setAccessControl( false );
                timeTrackingQuery.setDocumentType( DocumentType.TIME_TRACKING_DONE );
                timeTrackingQuery.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Job" ) );
                timeTrackingQuery.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Date" ) );
                timeTrackingQuery.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Time" ) );
                timeTrackingQuery.add( Query.exp( "Job", "=", new Value( jobDocument.createDocumentLink() ) ) );
                // Entries with zero time are excluded in the query, so they add nothing to the
                // sum.
                timeTrackingQuery.add( Query.exp( "Time", "!=", new Value( 0.0 ) ) );

                if( localBegin != null ) {
                    timeTrackingQuery.add( Query.exp( "Date", ">=", new Value( localBegin ) ) );
                }
                if( end != null ) {
                    timeTrackingQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
                }

                CollectionDocument tts = application.performQuery( timeTrackingQuery );
                for( int t = 0; t < tts.getDocumentCount(); t++ ) {
                    actualTotalTime = actualTotalTime + tts.getDocument( t ).doubleValue( "Time" );
                }
            }
            
            jobRow.setValue( "ActualTimeTotal", actualTotalTime );
        }
        // The row is stored here, so every exit above means no line for that job in the report.
        processList.addJob( project, process, job, jobRow );
        
    }

    /**
     * Builds the project and job queries from the grouped input links and filter parameters, and
     * returns the selected jobs sorted by the application's descriptive sorting. When
     * getTimeTrackings is set, it also loads the time trackings in one of three ways and calls
     * evaluateJob as it goes: per job for explicit Job input, per project package for project
     * selections, or per job package otherwise. Each filter parameter with one value adds an
     * equality; with several values it adds an OR group of equalities.
     */
    private Vector getData(
        Document parameters, boolean getTimeTrackings, DateTime start, DateTime end, Set evaluatedJobs,
        boolean showJobsWithoutTrackedTime, ProcessList processList, Map documentCache,
        ResultPROHIR consolidatedProjects, ResultPROC consolidatedProcesses, DateTime today ) {

        // Input links are grouped by document type, giving for example one collection for Unit
        // links and another for Job links; each group is then used by its own filter below.
        ValueList inputData = parameters.collectionValue( "Inputdata" );
        Hashtable<String, CollectionDocument> documents = new Hashtable<String, CollectionDocument>();

        boolean takeEmployeeUnit = false;
        if(parameters.hasValue( "TakeEmployeeUnit" ))
          takeEmployeeUnit = parameters.booleanValue( "TakeEmployeeUnit" );
        
        for( int i = 0; i < inputData.size(); i++ ) {
            DocumentLink link = inputData.get( i ).documentLinkValue();
            CollectionDocument typeCollection = documents.get( link.getType() );
            if( typeCollection == null ) {
                typeCollection = new CollectionDocument( application, "", false );
                documents.put( link.getType(), typeCollection );
            }
            typeCollection.addDocumentLink( link );
        }
        // The project query requests every Project template field whose type is not 7, by template
        // position.
        Query projectQuery = new Query();
        projectQuery.setDocumentType( "Project" );
        DocumentTemplate projectTemplate = application.getTemplate( "Project" );
        for( int i = 0; i < projectTemplate.size(); i++ ) {
            DocumentField field = projectTemplate.getField( i );
            if( field.getType() != 7 ) {
                projectQuery.setSpecialProperty( "SQL_FieldRequired_" + i, new Value( projectTemplate.getName( i ) ) );
            }
        }

        // Units filter projects directly unless TakeEmployeeUnit is set. In that case the units
        // are instead expanded to their members and used as an employee filter on jobs.
        if( !takeEmployeeUnit && ( documents.get( "Unit" ) != null ) ) {
            CollectionDocument allUnits = documents.get( "Unit" );
            if( allUnits.getDocumentCount() == 1 ) {
                projectQuery.add( Query.exp( "Unit", "=", new Value( allUnits.getDocumentLink( 0 ) ) ) );
            } else {
                QueryExpression[] units = new QueryExpression[allUnits.getDocumentCount()];
                for( int i = 0; i < allUnits.getDocumentCount(); i++ ) {
                    units[i] = Query.exp( "Unit", "=", new Value( allUnits.getDocumentLink( i ) ) );
                }
                projectQuery.add( new QueryExpression( false, units ) );
            }
        }
        
        if( ( documents.get( "Customer" ) != null ) ) {
            CollectionDocument allCustomers = documents.get( "Customer" );
            if( allCustomers.getDocumentCount() == 1 ) {
                projectQuery.add( Query.exp( "Customer", "=", new Value( allCustomers.getDocumentLink( 0 ) ) ) );
            } else {
                QueryExpression[] customers = new QueryExpression[allCustomers.getDocumentCount()];
                for( int i = 0; i < allCustomers.getDocumentCount(); i++ ) {
                    customers[i] = Query.exp( "Customer", "=", new Value( allCustomers.getDocumentLink( i ) ) );
                }
                projectQuery.add( new QueryExpression( false, customers ) );
            }
        }
        
        // A single milestone restricts projects to the milestone's project. If it cannot be read
        // or has no project, no condition is added.
        if( documents.get( "Milestone" ) != null ) {
            CollectionDocument allMilestones = documents.get( "Milestone" );
            if( allMilestones.getDocumentCount() == 1 ) {
                DocumentLink msLink = allMilestones.getDocumentLink( 0 );
                msLink.setAccessControl( false );
                Document msDoc = null;
                try {
                    msDoc = application.getDocument( msLink );
                } catch( AccessException ex ) {
                } catch( DatastoreException ex ) {
                    application.log( ex );
                }
                if( msDoc != null ) {
                    if( !msDoc.getValue( "Project" ).isNull() ) {
                        String projectKey = null;
                        try {
                            projectKey = Links.getFirstKey( application, msDoc.documentLinkValue( "Project" ) );
                        } catch( DataNotFoundException ex ) {
                            application.log( ex );
                        }
                        projectQuery.add( Query.exp( "Project", "=", new Value( projectKey ) ) );
                    }
                }
            } else {
                Vector<QueryExpression> milestones = new Vector<QueryExpression>();
                for( int i = 0; i < allMilestones.getDocumentCount(); i++ ) {
                    DocumentLink msLink = allMilestones.getDocumentLink( i );
                    msLink.setAccessControl( false );
                    Document msDoc = null;
                    try {
                        msDoc = application.getDocument( msLink );
                    } catch( AccessException ex ) {
                    } catch( DatastoreException ex ) {
                        application.log( ex );
                    }
                    if( msDoc != null ) {
                        if( !msDoc.getValue( "Project" ).isNull() ) {
                            String projectKey = null;
                            try {
                                projectKey = Links.getFirstKey( application, msDoc.documentLinkValue( "Project" ) );
                            } catch( DataNotFoundException ex ) {
                                application.log( ex );
                            }
                            // A milestone that cannot be read, or has no project, adds no
                            // condition to the OR group.
                            milestones.addElement( Query.exp( "Project", "=", new Value( projectKey ) ) );
                        }
                    }
                }
                if( milestones.size() > 0 ) {
                    projectQuery.add( new QueryExpression( false, milestones.toArray( new QueryExpression[milestones.size()] ) ) );
                }
            }
        }


        // Cost centers filter projects only in Project mode; in EmployeeContract mode they are
        // applied later to the loaded time trackings instead.
        if( costCenterMode.equals( "Project" ) && parameters.collectionValue( "CostCenter" ).size() != 0 ) {
            if( parameters.collectionValue( "CostCenter" ).size() == 1 ) {
                projectQuery.add( Query.exp( "CostCenter", "=", parameters.collectionValue( "CostCenter" ).get( 0 ) ) );
            } else {
                QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "CostCenter" ).size()];
                for( int i = 0; i < parameters.collectionValue( "CostCenter" ).size(); i++ ) {
                    expressions[i] = Query.exp( "CostCenter", "=", parameters.collectionValue( "CostCenter" ).get(
                        i ) );
                }
                projectQuery.add( new QueryExpression( false, expressions ) );
            }
        }
        // The category, activity and external filters each follow the same one-value or OR-group
        // pattern on the project field of the same meaning.
        if( parameters.collectionValue( "CategoryProject" ).size() != 0 ) {
            if( parameters.collectionValue( "CategoryProject" ).size() == 1 ) {
                projectQuery.add( Query.exp(
                    "Category", "=", parameters.collectionValue( "CategoryProject" ).get( 0 ) ) );
            } else {
                QueryExpression[] expressions =
                    new QueryExpression[parameters.collectionValue( "CategoryProject" ).size()];
                for( int i = 0; i < parameters.collectionValue( "CategoryProject" ).size(); i++ ) {
                    expressions[i] = Query.exp(
                        "Category", "=", parameters.collectionValue( "CategoryProject" ).get( i ) );
                }
                projectQuery.add( new QueryExpression( false, expressions ) );
            }
        }
        if( parameters.collectionValue( "Activity" ).size() != 0 ) {
            if( parameters.collectionValue( "Activity" ).size() == 1 ) {
                projectQuery.add( Query.exp(
                    "Active", "=", parameters.collectionValue( "Activity" ).get( 0 ) ) );
            } else {
                QueryExpression[] expressions =
                    new QueryExpression[parameters.collectionValue( "Activity" ).size()];
                for( int i = 0; i < parameters.collectionValue( "Activity" ).size(); i++ ) {
                    expressions[i] = Query.exp(
                        "Active", "=", parameters.collectionValue( "Activity" ).get( i ) );
                }
                projectQuery.add( new QueryExpression( false, expressions ) );
            }
        }
        if( parameters.collectionValue( "External" ).size() != 0 ) {
            if( parameters.collectionValue( "External" ).size() == 1 ) {
                projectQuery.add( Query.exp(
                    "External", "=", parameters.collectionValue( "External" ).get( 0 ) ) );
            } else {
                QueryExpression[] expressions =
                    new QueryExpression[parameters.collectionValue( "External" ).size()];
                for( int i = 0; i < parameters.collectionValue( "External" ).size(); i++ ) {
                    expressions[i] = Query.exp(
                        "External", "=", parameters.collectionValue( "External" ).get( i ) );
                }
                projectQuery.add( new QueryExpression( false, expressions ) );
            }
        }
        if( parameters.collectionValue( "Category2" ).size() != 0 ) {
            if( parameters.collectionValue( "Category2" ).size() == 1 ) {
                projectQuery.add( Query.exp(
                    "Category2", "=", parameters.collectionValue( "Category2" ).get( 0 ) ) );
            } else {
                QueryExpression[] expressions =
                    new QueryExpression[parameters.collectionValue( "Category2" ).size()];
                for( int i = 0; i < parameters.collectionValue( "Category2" ).size(); i++ ) {
                    expressions[i] = Query.exp(
                        "Category2", "=", parameters.collectionValue( "Category2" ).get( i ) );
                }
                projectQuery.add( new QueryExpression( false, expressions ) );
            }
        }
        if( parameters.collectionValue( "Category3" ).size() != 0 ) {
            if( parameters.collectionValue( "Category3" ).size() == 1 ) {
                projectQuery.add( Query.exp(
                    "Category3", "=", parameters.collectionValue( "Category3" ).get( 0 ) ) );
            } else {
                QueryExpression[] expressions =
                    new QueryExpression[parameters.collectionValue( "Category3" ).size()];
                for( int i = 0; i < parameters.collectionValue( "Category3" ).size(); i++ ) {
                    expressions[i] = Query.exp(
                        "Category3", "=", parameters.collectionValue( "Category3" ).get( i ) );
                }
                projectQuery.add( new QueryExpression( false, expressions ) );
            }
        }
        if( parameters.collectionValue( "Category4" ).size() != 0 ) {
            if( parameters.collectionValue( "Category4" ).size() == 1 ) {
                projectQuery.add( Query.exp(
                    "Category4", "=", parameters.collectionValue( "Category4" ).get( 0 ) ) );
            } else {
                QueryExpression[] expressions =
                    new QueryExpression[parameters.collectionValue( "Category4" ).size()];
                for( int i = 0; i < parameters.collectionValue( "Category4" ).size(); i++ ) {
                    expressions[i] = Query.exp(
                        "Category4", "=", parameters.collectionValue( "Category4" ).get( i ) );
                }
                projectQuery.add( new QueryExpression( false, expressions ) );
            }
        }
        if( parameters.collectionValue( "Category5" ).size() != 0 ) {
            if( parameters.collectionValue( "Category5" ).size() == 1 ) {
                projectQuery.add( Query.exp(
                    "Category5", "=", parameters.collectionValue( "Category5" ).get( 0 ) ) );
            } else {
                QueryExpression[] expressions =
                    new QueryExpression[parameters.collectionValue( "Category5" ).size()];
                for( int i = 0; i < parameters.collectionValue( "Category5" ).size(); i++ ) {
                    expressions[i] = Query.exp(
                        "Category5", "=", parameters.collectionValue( "Category5" ).get( i ) );
                }
                projectQuery.add( new QueryExpression( false, expressions ) );
            }
        }
        // With project input and at least one filter, the input projects are filtered in memory.
        // With only filters, the query is run. With project input but no filter, the input stays
        // as it is. With neither, projectDocuments stays null and jobs are not restricted by
        // project.
        CollectionDocument projectDocuments = documents.get( "Project" );
        if( projectQuery.size() > 0 ) {
            if( projectDocuments != null ) {
                projectDocuments = projectDocuments.filterDocuments( projectQuery );
            } else {
                projectDocuments = application.performQuery( projectQuery );
            }
        }
        
        // The selection is first reduced to top projects and then expanded to the consolidated
        // subprojects, so choosing a subproject also brings in its siblings under the same top
        // project.
        if( projectDocuments != null ) {
            projectDocuments = projectile.getTopProjects( projectDocuments );
            projectDocuments = consolidatedProjects.getSubProjects( projectDocuments, true, false );
        }
        

        Query jobQuery = new Query();
        jobQuery.setDocumentType( "Job" );
        DocumentTemplate jobTemplate = application.getTemplate( "Job" );
        // The standby expression is added only if the Job template has a StandbyMode field.
        if( jobTemplate.hasValue( "StandbyMode" ) ) {
            jobQuery.add( Job.getStandbyExpression() );
        }
        
        // As for projects, every Job field whose type is not 7 is requested by template position.
        for( int i = 0; i < jobTemplate.size(); i++ ) {
            DocumentField field = jobTemplate.getField( i );
            if( field.getType() != 7 ) {
                jobQuery.setSpecialProperty( "SQL_FieldRequired_" + i, new Value( jobTemplate.getName( i ) ) );
            }
        }
        
        if( parameters.collectionValue( "Priority" ).size() != 0 ) {
            if( parameters.collectionValue( "Priority" ).size() == 1 ) {
                jobQuery.add( Query.exp( "Priority", "=", parameters.collectionValue( "Priority" ).get( 0 ) ) );
            } else {
                QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "Priority" ).size()];
                for( int i = 0; i < parameters.collectionValue( "Priority" ).size(); i++ ) {
                    expressions[i] = Query.exp( "Priority", "=", parameters.collectionValue( "Priority" ).get( i ) );
                }
                jobQuery.add( new QueryExpression( false, expressions ) );
            }
        }
        

        CollectionDocument unitEmployees = new CollectionDocument( application, false );

        // Members of each selected unit are merged into the Employee group, either as the whole
        // group or added to employees given directly. Unreadable units are skipped, and only a
        // DatastoreException is logged.
        if( takeEmployeeUnit && ( documents.get( "Unit" ) != null ) ) {
            CollectionDocument allUnits = documents.get( "Unit" );
            for( int unitIndex = 0; unitIndex < allUnits.getDocumentCount(); unitIndex++ ) {

                Document unitDoc = null;
                try {
                    unitDoc = application.getDocument( allUnits.getDocumentLink( unitIndex ) );
                } catch( DatastoreException ex ) {
                    application.log( ex );
                } catch( AccessException ex ) {
                }
                
                if( unitDoc != null ) {
                    Unit unitUtil = new Unit( unitDoc );
                    CollectionDocument unitMembers = unitUtil.getMembers( true, true );
                    if( unitEmployees != null ) {
                        unitEmployees.add( unitMembers, false, (byte) 1 );
                    }
                }
            }
            if( documents.get( "Employee" ) == null ) {
                documents.put( "Employee", unitEmployees );
            } else {
                CollectionDocument allEmployees = documents.get( "Employee" );
                allEmployees.add( unitEmployees, false, (byte) 1 );
                documents.put( "Employee", allEmployees );
            }
        }
        // The employee filter applies to the job query here, and again to the time tracking query
        // through Job.Employee.
        if( documents.get( "Employee" ) != null ) {
            CollectionDocument allEmployees = documents.get( "Employee" );
            if( allEmployees.getDocumentCount() == 1 ) {
                jobQuery.add( Query.exp( "Employee", "=", new Value( allEmployees.getDocumentLink( 0 ) ) ) );
            } else {
                QueryExpression[] employees = new QueryExpression[allEmployees.getDocumentCount()];
                for( int i = 0; i < allEmployees.getDocumentCount(); i++ ) {
                    employees[i] = Query.exp( "Employee", "=", new Value( allEmployees.getDocumentLink( i ) ) );
                }
                jobQuery.add( new QueryExpression( false, employees ) );
            }
        }
        
        ChartAccessLevel chartAccessLevel = ChartUtils.getChartAccessLevels( application );
        
        Document userEmployeeDoc = projectile.getUser();
        ValueList subordinates = Employee.getUnitSubordinates( userEmployeeDoc, application );
        
        // Explicit Job input is filtered in memory by the job query and kept only if its project
        // is in the selection, when there is one. Project selections are queried in packages, and
        // with neither, one query selects all matching jobs.
        CollectionDocument jobs = documents.get( "Job" );
        
        
        Vector<Document> allJobs = new Vector<Document>();
        if( jobs != null ) {
            jobs = jobs.filterDocuments( jobQuery );
            for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                Document job = jobs.getDocument( i );
                if( ChartUtils.isJobToBeAdded( userEmployeeDoc, job, subordinates, chartAccessLevel ) ) {
                    if( ( projectDocuments == null )
                        || ( projectDocuments.getCollection().contains( new Value( job.documentLinkValue( "Project" ) ) ) ) ) {
                        allJobs.addElement( job );
                    }
                }
            }
        } else if( projectDocuments != null ) {
            // Projects are split into OR packages of maxPackageSize. With a size of 50 and 120
            // projects this gives packages of 50, 50 and 20. A single leftover expression is added
            // on its own instead of as a one-element group.
            Vector<QueryExpression> queryPackages = new Vector<QueryExpression>();

            Vector<QueryExpression> actualQueryPackage = new Vector<QueryExpression>();
            for( int projectID = 0; projectID < projectDocuments.getDocumentCount(); projectID++ ) {
                DocumentLink project = projectDocuments.getDocumentLink( projectID );
                actualQueryPackage.addElement(
                    Query.exp( "Job.Project", "=", new Value( project ) ) );
                if( actualQueryPackage.size() == maxPackageSize ) {
                    QueryExpression[] expressions = new QueryExpression[maxPackageSize];
                    for( int i = 0; i < maxPackageSize; i++ ) {
                        expressions[i] = actualQueryPackage.elementAt( i );
                    }
                    queryPackages.add( new QueryExpression( false, expressions ) );
                    actualQueryPackage = new Vector<QueryExpression>();
                }
            }

            if( actualQueryPackage.size() != 0 ) {
                if( actualQueryPackage.size() == 1 ) {
                    queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
                } else {
                    QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];
                    for( int i = 0; i < actualQueryPackage.size(); i++ ) {
                        expressions[i] = actualQueryPackage.elementAt( i );
                    }
                    queryPackages.addElement( new QueryExpression( false, expressions ) );
                }
            }
            // Each package query repeats the job query's special properties and conditions, then
            // adds the package group. The jobs of all packages are collected into one list.
            for( int i = 0; i < queryPackages.size(); i++ ) {
                Query q = new Query();
                q.setDocumentType( "Job" );
                Iterator<String> specialProperties = jobQuery.getSpecialPropertyNames();
                while( specialProperties.hasNext() ) {
                    String name = specialProperties.next();
                    q.setSpecialProperty( name, jobQuery.getSpecialProperty( name ) );
                }
                for( int j = 0; j < jobQuery.size(); j++ ) {
                    q.add( jobQuery.get( j ) );
                }
                q.add( queryPackages.elementAt( i ) );
                jobs = application.performQuery( q );
                for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
                    Document job = jobs.getDocument( j );
                    if( ChartUtils.isJobToBeAdded( userEmployeeDoc, job, subordinates, chartAccessLevel ) ) {
                        allJobs.addElement( job );
                    }
                }
            }
        } else {
            jobs = application.performQuery( jobQuery );
            for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                Document job = jobs.getDocument( i );
                if( ChartUtils.isJobToBeAdded( userEmployeeDoc, job, subordinates, chartAccessLevel ) ) {
                    allJobs.addElement( job );
                }
            }
        }
        // Sorting fixes the order of allJobs. The time tracking branches below use each job's
        // position in this order as its rank.
        CollectionDocument sort = new CollectionDocument( application, "", false );
        for( int i = 0; i < allJobs.size(); i++ ) {
            sort.addDocument( allJobs.elementAt( i ) );
        }
        sort.sort( application.getDescriptiveSorting() );
        allJobs.clear();
        for( int i = 0; i < sort.getDocumentCount(); i++ ) {
            allJobs.addElement( sort.getDocument( i ) );
        }
        

        // Runs only when a time window or EmployeeContract mode applies. Every branch below calls
        // evaluateJob itself, so evaluate skips its own loop.
        if( getTimeTrackings ) {
            Query timeTrackingQuery = new Query();
            timeTrackingQuery.setAccessControl( false );
            timeTrackingQuery.setDocumentType( DocumentType.TIME_TRACKING_DONE );
            // Tracking queries run with access control off and load all fields, so entries are
            // found regardless of the user's rights on them.
            timeTrackingQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            
            if( parameters.collectionValue( "Priority" ).size() != 0 ) {
                if( parameters.collectionValue( "Priority" ).size() == 1 ) {
                    timeTrackingQuery.add( Query.exp(
                        "Job.Priority", "=", parameters.collectionValue( "Priority" ).get( 0 ) ) );
                } else {
                    QueryExpression[] expressions =
                        new QueryExpression[parameters.collectionValue( "Priority" ).size()];
                    for( int i = 0; i < parameters.collectionValue( "Priority" ).size(); i++ ) {
                        expressions[i] = Query.exp(
                            "Job.Priority", "=", parameters.collectionValue( "Priority" ).get( i ) );
                    }
                    timeTrackingQuery.add( new QueryExpression( false, expressions ) );
                }
            }

            // The "->" expression between the tracking's Job field and Job is added here only when
            // an employee filter exists. The project branch below adds it for itself.
            if( documents.get( "Employee" ) != null ) {
                CollectionDocument allEmployees = documents.get( "Employee" );
                if( allEmployees.getDocumentCount() == 1 ) {
                    timeTrackingQuery.add(
                        Query.exp( "Job.Employee", "=", new Value( allEmployees.getDocumentLink( 0 ) ) ) );
                } else {
                    QueryExpression[] employees = new QueryExpression[allEmployees.getDocumentCount()];
                    for( int i = 0; i < allEmployees.getDocumentCount(); i++ ) {
                        employees[i] = Query.exp( "Job.Employee", "=", new Value( allEmployees.getDocumentLink( i ) ) );
                    }
                    timeTrackingQuery.add( new QueryExpression( false, employees ) );
                }
                timeTrackingQuery.add( Query.exp( DocumentType.TIME_TRACKING_DONE + ".Job", "->", "Job" ) );
            }

            // Start and the evaluation end are compared to the tracked entry's date. Without an End
            // parameter, the end comes from the selected milestones.
            if( parameters.dateTimeValue( "Start" ) != null ) {
                timeTrackingQuery.add(
                    Query.exp( DocumentType.TIME_TRACKING_DONE + ".Date", ">=", parameters.getValue( "Start" ) ) );
            }
            if( end != null ) {
                timeTrackingQuery.add(
                    Query.exp( DocumentType.TIME_TRACKING_DONE + ".Date", "<=", new Value( end ) ) );
            }

            // Maps a Job key to that job's tracking entries. It is filled by sortTimeTrackings and
            // read by evaluateJob.
            Map<String, CollectionDocument> timeTrackings = new HashMap<String, CollectionDocument>();
            CollectionDocument parameterJobs = documents.get( "Job" );

            // jobRows gives each job's 1-based position in the sorted list, and jobDocuments maps
            // Job keys to job documents. Both are keyed by the Job string value.
            Hashtable<String, Integer> jobRows = new Hashtable<String, Integer>();
            Hashtable<String, Document> jobDocuments = new Hashtable<String, Document>();
            for( int i = 0; i < allJobs.size(); i++ ) {
                Document job = allJobs.elementAt( i );
                jobRows.put( job.stringValue( "Job" ), new Integer( i + 1 ) );
                jobDocuments.put( job.stringValue( "Job" ), job );
            }

            // For explicit Job input, one tracking query runs per job. Only jobs that also passed
            // the job filters, those present in jobRows, are queried and evaluated.
            if( parameterJobs != null ) {
                for( int i = 0; i < parameterJobs.getDocumentCount(); i++ ) {
                    Document job = parameterJobs.getDocument( i );
                    String jobId = null;
                    try {
                        jobId = Links.getFirstKey( application, parameterJobs.getDocumentLink( i ) );
                    } catch( DataNotFoundException ex ) {
                        application.log( ex );
                    }
                    // A job that is not loaded in the input collection is fetched by its key; a
                    // failure is only logged.
                    if( job == null ) {
                        try {
                            DocumentLink jobLink = new DocumentLink( "Default", "Job", new Value( jobId ) );
                            job = application.getDocument( jobLink );
                        } catch( Exception ex ) {
                            application.log( ex );
                        }
                    }
                    Integer jobRow = jobRows.get( jobId );
                    if( jobRow != null ) {
                        Query q = new Query();
                        q.setAccessControl( false );
                        q.setDocumentType( DocumentType.TIME_TRACKING_DONE );
                        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                        for( int j = 0; j < timeTrackingQuery.size(); j++ ) {
                            q.add( timeTrackingQuery.get( j ) );
                        }
                        q.add( 
                            Query.exp(
                                DocumentType.TIME_TRACKING_DONE + ".Job", "=",
                                new Value( job.createDocumentLink() ) ) );
                        
                        CollectionDocument timeTrackingsCollection = application.performQuery( q );
                        timeTrackingsCollection =
                            ProjectChartUtils.filterCostCenterTimeTrackings(
                            application, timeTrackingsCollection, costCenterMode,
                            parameters.collectionValue( "CostCenter" ) );
                        // After the cost center filter, sortTimeTrackings drops the job again if
                        // none of its entries has positive time.
                        sortTimeTrackings( timeTrackings, timeTrackingsCollection );
                        // With this flag every listed job not yet in the map gets a null entry.
                        // evaluateJob treats null as an empty collection, so the job still gets a
                        // row with zero actual time.
                        if( showJobsWithoutTrackedTime ) {
                            for( int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++ ) {
                                Document jobDoc = allJobs.elementAt( jobIndex );
                                String jobKey = jobDoc.stringValue( "Job" );
                                if( !timeTrackings.containsKey( jobKey ) ) {
                                    timeTrackings.put( jobKey, null );
                                }
                            }
                        }

                        // The job is evaluated only if it has an entry in the map. The map is then
                        // replaced, so a later job starts with no entries left over.
                        Document jobDoc = jobDocuments.get( jobId );
                        if( timeTrackings.containsKey( jobId )
                            && ChartUtils.isJobToBeAdded( userEmployeeDoc, jobDoc, subordinates, chartAccessLevel ) ) {
                            evaluateJob(
                                jobDoc, timeTrackings, true, start, end,
                                evaluatedJobs, processList, documentCache, consolidatedProjects,
                                consolidatedProcesses, today );
                            timeTrackings = new HashMap<String, CollectionDocument>();
                        }
                    }
                }
            } else if( projectDocuments != null ) {
                // Trackings are selected by the tracked job's project, in packages of
                // maxPackageSize like the job query, and each package's result is grouped by job
                // and evaluated at once.
                timeTrackingQuery.add( Query.exp( DocumentType.TIME_TRACKING_DONE + ".Job", "->", "Job" ) );
                Vector<QueryExpression> queryPackages = new Vector<QueryExpression>();

                Vector<QueryExpression> actualQueryPackage = new Vector<QueryExpression>();
                for( int projectID = 0; projectID < projectDocuments.getDocumentCount(); projectID++ ) {
                    DocumentLink project = projectDocuments.getDocumentLink( projectID );
                    actualQueryPackage.addElement(
                        Query.exp( "Job.Project", "=", new Value( project ) ) );
                    if( actualQueryPackage.size() == maxPackageSize ) {
                        QueryExpression[] expressions = new QueryExpression[maxPackageSize];
                        for( int i = 0; i < maxPackageSize; i++ ) {
                            expressions[i] = actualQueryPackage.elementAt( i );
                        }
                        queryPackages.addElement( new QueryExpression( false, expressions ) );
                        actualQueryPackage = new Vector<QueryExpression>();
                    }
                }

                if( actualQueryPackage.size() != 0 ) {
                    if( actualQueryPackage.size() == 1 ) {
                        queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
                    } else {
                        QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];
                        for( int i = 0; i < actualQueryPackage.size(); i++ ) {
                            expressions[i] = actualQueryPackage.elementAt( i );
                        }
                        queryPackages.addElement( new QueryExpression( false, expressions ) );
                    }
                }

                Set<String> jobWithTrackedTime = new HashSet<String>();

                for( int i = 0; i < queryPackages.size(); i++ ) {
                    Query q = new Query();
                    q.setAccessControl( false );
                    q.setDocumentType( DocumentType.TIME_TRACKING_DONE );
                    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                    for( int j = 0; j < timeTrackingQuery.size(); j++ ) {
                        q.add( timeTrackingQuery.get( j ) );
                    }
                    q.add( queryPackages.elementAt( i ) );
                    CollectionDocument timeTrackingsCollection = application.performQuery( q );
                    timeTrackingsCollection =
                        ProjectChartUtils.filterCostCenterTimeTrackings(
                        application, timeTrackingsCollection, costCenterMode,
                        parameters.collectionValue( "CostCenter" ) );
                    sortTimeTrackings( timeTrackings, timeTrackingsCollection );

                    // Every job with positive tracked time in this package is evaluated. A job
                    // whose key is not among the listed jobs gives a null document, which
                    // evaluateJob ignores.
                    Iterator jobList = timeTrackings.keySet().iterator();
                    while( jobList.hasNext() ) {
                        String jobKey = (String) jobList.next();
                        Document jobDoc = jobDocuments.get( jobKey );
                        if( ChartUtils.isJobToBeAdded( userEmployeeDoc, jobDoc, subordinates, chartAccessLevel ) ) {
                            evaluateJob(
                                jobDoc, timeTrackings, true, start, end,
                                evaluatedJobs, processList, documentCache, consolidatedProjects,
                                consolidatedProcesses, today );
                            jobWithTrackedTime.add( jobKey );
                        }
                    }

                    // A fresh map per package keeps entries from one package from being evaluated
                    // again with the next.
                    timeTrackings = new Hashtable();
                }

                // Listed jobs without any tracked time in the window are evaluated afterwards with
                // an empty tracking collection, so they show zero actual time.
                if( showJobsWithoutTrackedTime ) {
                    for( int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++ ) {
                        Document jobDoc = allJobs.elementAt( jobIndex );
                        String jobKey = jobDoc.stringValue( "Job" );
                        if( !jobWithTrackedTime.contains( jobKey ) ) {
                            timeTrackings.put( jobKey, new CollectionDocument( application, false ) );

                            Document jobDoc2 = jobDocuments.get( jobKey );
                            if( ChartUtils.isJobToBeAdded( userEmployeeDoc, jobDoc, subordinates, chartAccessLevel ) ) {
                                evaluateJob(
                                    jobDoc2, timeTrackings, true, start, end,
                                    evaluatedJobs, processList, documentCache, consolidatedProjects,
                                    consolidatedProcesses, today );
                            }
                        }
                    }
                }
            } else {

                // Without explicit jobs or projects, trackings are selected by job link, in
                // packages of maxPackageSize built from the sorted job list.
                Vector<QueryExpression> queryPackages = new Vector<QueryExpression>();

                Vector<QueryExpression> actualQueryPackage = new Vector<QueryExpression>();
                for( int jobID = 0; jobID < allJobs.size(); jobID++ ) {
                    Document job = allJobs.elementAt( jobID );
                    actualQueryPackage.addElement( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
                    if( actualQueryPackage.size() == maxPackageSize ) {
                        QueryExpression[] expressions = new QueryExpression[maxPackageSize];
                        for( int i = 0; i < maxPackageSize; i++ ) {
                            expressions[i] = actualQueryPackage.elementAt( i );
                        }
                        queryPackages.addElement( new QueryExpression( false, expressions ) );
                        actualQueryPackage = new Vector<QueryExpression>();
                    }
                }

                if( actualQueryPackage.size() != 0 ) {
                    if( actualQueryPackage.size() == 1 ) {
                        queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
                    } else {
                        QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];
                        for( int i = 0; i < actualQueryPackage.size(); i++ ) {
                            expressions[i] = actualQueryPackage.elementAt( i );
                        }
                        queryPackages.addElement( new QueryExpression( false, expressions ) );
                    }
                }
                Set jobWithTrackedTime = new HashSet();

                for( int i = 0; i < queryPackages.size(); i++ ) {
                    Query q = new Query();
                    q.setAccessControl( false );
                    q.setDocumentType( DocumentType.TIME_TRACKING_DONE );
                    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                    // This branch bounds the tracking dates with the Start and End parameters as
                    // given, comparing them to the entry's Date field.
                    if( parameters.dateTimeValue( "Start" ) != null ) {
                        q.add( Query.exp( "Date", ">=", parameters.getValue( "Start" ) ) );
                    }
                    if( parameters.dateTimeValue( "End" ) != null ) {
                        q.add( Query.exp( "Date", "<=", parameters.getValue( "End" ) ) );
                    }
                    q.add( queryPackages.elementAt( i ) );
                    CollectionDocument timeTrackingsCollection = application.performQuery( q );
                    timeTrackingsCollection =
                        ProjectChartUtils.filterCostCenterTimeTrackings(
                        application, timeTrackingsCollection, costCenterMode,
                        parameters.collectionValue( "CostCenter" ) );
                    sortTimeTrackings( timeTrackings, timeTrackingsCollection );

                    // Jobs in the package are evaluated in their sorted-list order: the TreeMap is
                    // keyed by each job's 1-based position from jobRows.
                    SortedMap<Integer, Document> sortedList = new TreeMap<Integer, Document>();

                    Iterator jobList = timeTrackings.keySet().iterator();

                    while( jobList.hasNext() ) {
                        String jobKey = (String) jobList.next();
                        sortedList.put( jobRows.get( jobKey ), jobDocuments.get( jobKey ) );
                    }

                    Collection values = sortedList.values();
                    Iterator iterator = values.iterator();
                    while( iterator.hasNext() ) {
                        Document job = (Document) iterator.next();
                        if( ChartUtils.isJobToBeAdded( userEmployeeDoc, job, subordinates, chartAccessLevel ) ) {
                            evaluateJob(
                                job, timeTrackings, true, start, end,
                                evaluatedJobs, processList, documentCache, consolidatedProjects, consolidatedProcesses, today );
                        }
                    }

                    timeTrackings = new Hashtable();
                }

                if( showJobsWithoutTrackedTime ) {
                    for( int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++ ) {
                        Document jobDoc = allJobs.elementAt( jobIndex );
                        String jobKey = jobDoc.stringValue( "Job" );
                        if( !jobWithTrackedTime.contains( jobKey ) ) {
                            Document jobDoc2 = jobDocuments.get( jobKey );
                            if( ChartUtils.isJobToBeAdded( userEmployeeDoc, jobDoc, subordinates, chartAccessLevel ) ) {
                                evaluateJob(
                                    jobDoc2, timeTrackings, true, start, end,
                                    evaluatedJobs, processList, documentCache, consolidatedProjects,
                                    consolidatedProcesses, today );
                            }
                        }
                    }
                }
            }
        }
        // With a time window the rows already exist at this point, and evaluate does not use the
        // returned list.
        return allJobs;
    }

    /**
     * Adds each tracking entry to its job's collection in map, keyed by the first key of the
     * entry's Job link. It then removes every job whose entries have no positive Time: a job with
     * entries of 0 and 2.5 stays, one with only 0 is removed. The removal covers all keys in the
     * map, including entries added before this call.
     */
    private void sortTimeTrackings( Map<String, CollectionDocument> map, CollectionDocument tts ) {
        for( int i = 0; i < tts.getDocumentCount(); i++ ) {
            Document tt = tts.getDocument( i );
            String jobKey = null;
            try {
                // An unresolvable Job link is logged and gives a null key.
                jobKey = Links.getFirstKey( application, tt.documentLinkValue( "Job" ) );
            } catch( DataNotFoundException ex ) {
                application.log( ex );
            }
            CollectionDocument ttsForJob = map.get( jobKey );

            // Entries with a null Job value are never added.
            if( !tt.getValue( "Job" ).isNull() ) {
                if( ttsForJob == null ) {
                    ttsForJob = new CollectionDocument( application, "", false );
                    map.put( jobKey, ttsForJob );
                }
                ttsForJob.addDocument( tt );
            }
        }
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its key set would throw a ConcurrentModificationException.
        Set<String> removeJobs = new HashSet<String>();
        Iterator<String> iterator = map.keySet().iterator();
        while( iterator.hasNext() ) {
            String key = iterator.next();
            CollectionDocument ttCD = map.get( key );
            boolean hasTrackedTime = false;
            for( int i = 0; i < ttCD.getDocumentCount(); i++ ) {
                if( ttCD.getDocument( i ).doubleValue( "Time" ) > 0 ) {
                    hasTrackedTime = true;
                }
            }
            if( !hasTrackedTime ) {
                removeJobs.add( key );
            }
        }
        Iterator<String> iterator1 = removeJobs.iterator();
        while( iterator1.hasNext() ) {
            String key = iterator1.next();
            map.remove( key );
        }
    }

    @Override
    public void registerChart() {
        // The chart is registered in the ProjectChart group under the name PerformJobDelta, with
        // this class as the implementation.
        ChartRegistry.registerChart( "ProjectChart", "PerformJobDelta", this.getClass() );
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // The single sample is the JobDelta template, which createSessionTemplates must have
        // registered first.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate( chartDocumentType );
        return samples;
    }
    
    /**
     * Turns the collected rows into report lines. In job detail mode each job row becomes a line.
     * Otherwise each process gets one line: time fields are summed, PercentCompleted and State are
     * weighted by each job's share of the process's actual-plus-remaining time, statuses are
     * combined, and deviations keep the latest prognosed end and the mean percent. Lines follow
     * the ProcessList order by project and process, and within a process by job caption.
     */
    private CollectionDocument createList(
        ProcessList processList, Map documentCache, boolean jobDetail, DateTime today, ReportDefinition reportDefinition ) {
    	
        // Without a maximum age on the report definition, 0 is passed as the figure age.
        double maxAge = reportDefinition.getMaxAge() != null ? reportDefinition.getMaxAge().doubleValue() : 0;
        FigureAgeDefinition figureAgeDefinition = new FigureAgeDefinition( maxAge );
        
        CollectionDocument result = new CollectionDocument( application, false );        
        if(jobDetail){
            Iterator p = processList.getRows().iterator();
            while( p.hasNext() ) {
                ProcessData processData = (ProcessData) p.next();
                Iterator j = processData.getJobs().iterator();
                while( j.hasNext() ) {
                    JobData jobData = (JobData) j.next();	             
                    Document jobRow = jobData.getRow();
                    Value jobValue = jobRow.getValue( "Job" );
                    
                    // Each job line carries its own employee and job in the Employees and Jobs
                    // collections, matching the collections a process line gets below.
                    jobRow.collectionValue( "Employees" ).add( jobRow.getValue( "Employee" ) );
                    jobRow.collectionValue( "Jobs" ).add( jobValue );
                    // The employee-estimated remaining time figure is loaded for the job. If the
                    // job cannot be loaded, the field stays unset and the error is logged.
                    if(J.notNull(jobValue)) {
                    	try {
                            Document jobDocument = application.load(jobValue.documentLinkValue());
                            Value figureValue = getFigureValue(ProjectileFigureType.REMAINING_TIME, ProjectileFigureSource.EMPLOYEE_ESTIMATED, jobDocument, figureAgeDefinition);
                            jobRow.setValue("RemainingTimeEmployeeEstimated", figureValue);
                        } catch (DataNotFoundException e) {
                            application.log(e);
                        }
                    }
                    
                    result.addDocument( jobRow );
                }
            }            
        }else{
            
            Iterator p = processList.getRows().iterator();
            while( p.hasNext() ) {
                ProcessData processData = (ProcessData) p.next();
                Document sumRow = null;
                JobStatus processStatus = null;
                double actualTimeRestForAllJobs = 0;
                // The weight denominator is the process's total time to completion plus its actual
                // time. A job without a consolidated process has 0 here, so all its weights are 0.
                if( processData.getProcess() != null ) {
                    actualTimeRestForAllJobs = processData.getProcess().getTimeToCompletion();
                    actualTimeRestForAllJobs += processData.getProcess().getActualTime();
                }
                JobEndDeviationStatus processTimeDeviationState1 = null;
                JobEndDeviationStatus processTimeDeviationState2 = null;
                DateTime earliestJobEnd = null;
                DateTime plannedEnd = null;
                double deviationPercentage1 = 0;
                double deviationPercentage2 = 0;
                int jobIndex = 0;
                Iterator j = processData.getJobs().iterator();
                while( j.hasNext() ) {
                    JobData jobData = (JobData)j.next();	      
                    de.norvovex.pmkernel.Job job = jobData.getJob();
                    Document jobRow = jobData.getRow();
                    // The first job of a process seeds the line as a copy of its row.
                    // PercentCompleted and State are reset to 0 because they are rebuilt as
                    // weighted sums, and Job and Process are set from that first job.
                    if( sumRow == null ) {
                        sumRow = new Document( jobRow );
                        sumRow.setValue( "PercentCompleted", 0.0 );
                        sumRow.setValue( "State", 0.0 );
                        sumRow.setValue( "Job", job.getDocument().createDocumentLink() );
                        sumRow.setValue( "Process", "^.|Default|Process|1|" + job.getDocument().getValue( "ProcessId" ) );
                        jobIndex = 0;
                    } else {
                        sumRow.setValue( "EstimatedTime",
                            sumRow.doubleValue( "EstimatedTime" ) + jobRow.doubleValue( "EstimatedTime" ) );
                        sumRow.setValue( "TotalEstimatedTime",
                            sumRow.doubleValue( "TotalEstimatedTime" ) + jobRow.doubleValue( "TotalEstimatedTime" ) );
                        sumRow.setValue( "ActualTime",
                            sumRow.doubleValue( "ActualTime" ) + jobRow.doubleValue( "ActualTime" ) );
                        if(showNormalisation){
                            sumRow.setValue( "NormalizedTime",
                                sumRow.doubleValue( "NormalizedTime" ) + jobRow.doubleValue( "NormalizedTime" ) );
                            
                        }
                        sumRow.setValue( "Difference",
                            sumRow.doubleValue( "Difference" ) + jobRow.doubleValue( "Difference" ) );
                        sumRow.setValue( "EstimatedRemainingEffort",
                            sumRow.doubleValue( "EstimatedRemainingEffort" ) +
                            jobRow.doubleValue( "EstimatedRemainingEffort" ) );
                        jobIndex++;
                    }
                    
                    // The process figure is looked up through the Process value of the line. A
                    // failed load is logged and leaves the field as it was.
                    Value processValue = sumRow.getValue( "Process" );
                    if(J.notNull(processValue)) {
                    	try {
                            Document processDocument = application.load(processValue.documentLinkValue());
                            Value figureValue = getFigureValue(ProjectileFigureType.REMAINING_TIME, ProjectileFigureSource.EMPLOYEE_ESTIMATED, processDocument, figureAgeDefinition);
                            sumRow.setValue("RemainingTimeEmployeeEstimated", figureValue);
                        } catch (DataNotFoundException e) {
                            application.log(e);
                        }
                    }

                    // Jobs and Employees list every job of the process, not only the evaluated
                    // ones. A job link already in Jobs is skipped, so each job and its employee
                    // are added once.
                    de.norvovex.pmkernel.Process process = job.getProcess();
                    EntityList jobList = process != null ? process.getJobs() : null;
                    for( int partIndex = 0; jobList != null && partIndex<jobList.size(); partIndex++ ) {
                        de.norvovex.pmkernel.Job partJob =
                            (de.norvovex.pmkernel.Job) jobList.getEntity( partIndex );

                        Document partJobDoc = partJob.getDocument();

                        DocumentLink partJobLink = partJobDoc.createDocumentLink();
                        ValueList partJobs = sumRow.collectionValue( "Jobs" );
                        if( !partJobs.contains( Value.create( partJobLink ) ) ) {
                            sumRow.collectionValue( "Jobs" ).add( Value.create( partJobLink ), (byte) 1 );
                            sumRow.collectionValue( "Employees" ).add( partJobDoc.getValue( "Employee" ) );
                        }
                    }

                    // The process status starts with the first job's status and combines each
                    // later job's status through JobStatus.add.
                    if( processStatus == null ) {
                        processStatus = job.getStatus( today.getTime() );
                    } else {
                        processStatus = JobStatus.add( processStatus, job.getStatus( today.getTime() ) );
                    }
                    if( jobRow.hasValue( "TimeDeviationState1" ) ) {

                        if( processTimeDeviationState1 == null ) {
                            try {
                                processTimeDeviationState1 =
                                    JobEndDeviationStatus.forName(
                                    jobRow.stringValue( "TimeDeviationState1" ) );
                                earliestJobEnd = jobRow.dateValue( "PrognosedEarliestEnd" );
                                deviationPercentage1 = jobRow.doubleValue( "TimeDeviationPercent1" );
                            } catch( ClassNotFoundException ex ) {
                                application.log( ex );
                            }
                        } else {
                            try {
                                processTimeDeviationState1 =
                                    JobEndDeviationStatus.add( processTimeDeviationState1,
                                    JobEndDeviationStatus.forName( jobRow.stringValue( "TimeDeviationState1" ) ) );
                                DateTime earliestJobEndLocal = jobRow.dateValue( "PrognosedEarliestEnd" );
                                // The later of the two prognosed ends is kept, so the line shows
                                // the latest earliest end among its jobs.
                                if( earliestJobEnd.compare( earliestJobEndLocal ) < 0 ) {
                                    earliestJobEnd = earliestJobEndLocal;
                                }
                                double dev1 = jobRow.doubleValue( "TimeDeviationPercent1" );
                                // Each later job updates the running average over the jobs seen
                                // so far. For jobs with 10, 20 and 30 percent this gives 10, then
                                // 15, then 20.
                                deviationPercentage1 += ( dev1 - deviationPercentage1 ) / ( jobIndex + 1 );
                            } catch( ClassNotFoundException ex ) {
                                application.log( ex );
                            }
                        }


                        if( processTimeDeviationState2 == null ) {
                            try {
                                processTimeDeviationState2 =
                                    JobEndDeviationStatus.forName( jobRow.stringValue( "TimeDeviationState2" ) );
                                plannedEnd = jobRow.dateValue( "PrognosedPlannedEnd" );
                                deviationPercentage2 = jobRow.doubleValue( "TimeDeviationPercent2" );
                            } catch( ClassNotFoundException ex ) {
                                application.log( ex );
                            }
                        } else {
                            try {
                                processTimeDeviationState2 =
                                    JobEndDeviationStatus.add( processTimeDeviationState2,
                                    JobEndDeviationStatus.forName( jobRow.stringValue( "TimeDeviationState2" ) ) );
                                DateTime plannedJobEndLocal = jobRow.dateValue( "PrognosedPlannedEnd" );
                                if( plannedEnd.compare( plannedJobEndLocal ) < 0 ) {
                                    plannedEnd = plannedJobEndLocal;
                                }
                                double dev2 = jobRow.doubleValue( "TimeDeviationPercent2" );
                                // This follows the same running average step as
                                // TimeDeviationPercent1. jobIndex counts the jobs after the first
                                // one, so jobIndex + 1 is the number of jobs merged so far.
                                deviationPercentage2 += ( dev2 - deviationPercentage2 ) / ( jobIndex + 1 );
                            } catch( ClassNotFoundException ex ) {
                                application.log( ex );
                            }
                        }

                    }
                    // Each job's weight is its actual plus remaining time over the process total.
                    // For a total of 100, a job with 30 actual and 10 remaining has weight 0.4, so
                    // a PercentCompleted of 50 adds 20. With a total of 0 every weight is 0 and
                    // both weighted values stay 0.
                    double actualTime = jobRow.doubleValue( "ActualTime" );
                    double rest = jobRow.doubleValue( "TimeToCompletion" );
                    double actualRest = actualTime + rest;
                    double weight = 0;
                    if( actualTimeRestForAllJobs > 0 ) {
                        weight = actualRest / actualTimeRestForAllJobs;
                    }
                    sumRow.setValue( "PercentCompleted",
                        sumRow.doubleValue( "PercentCompleted" ) +
                        weight * jobRow.doubleValue( "PercentCompleted" ) );
                    sumRow.setValue( "State",
                        sumRow.doubleValue( "State" ) +
                        weight * jobRow.doubleValue( "State" ) );
                }
                // A ProcessData is created together with its first job, so the loop always runs at
                // least once. PLANNED is only a fallback for a null status.
                if( processStatus == null ) {
                    processStatus = JobStatus.PLANNED;
                }
                sumRow.setValue( "Active", processStatus.toString( application ) );

                // Deviation fields are written only when the row template has them. A process
                // whose jobs gave no state falls back to ON_TIME for both.
                if( sumRow.hasValue( "TimeDeviationState1" ) ) {
                    if( processTimeDeviationState1 == null ) {
                        processTimeDeviationState1 = JobEndDeviationStatus.ON_TIME;
                    }
                    if( processTimeDeviationState2 == null ) {
                        processTimeDeviationState2 = JobEndDeviationStatus.ON_TIME;
                    }
                    sumRow.setValue( "TimeDeviationState1", processTimeDeviationState1.toString( application ) );
                    sumRow.setValue( "TimeDeviationState2", processTimeDeviationState2.toString( application ) );
                    sumRow.setValue( "PrognosedEarliestEnd", earliestJobEnd );
                    sumRow.setValue( "PrognosedPlannedEnd", plannedEnd );
                    sumRow.setValue( "TimeDeviationPercent1", deviationPercentage1 );
                    sumRow.setValue( "TimeDeviationPercent2", deviationPercentage2 );
                }
                result.addDocument( sumRow );
            }
        }
        return result;
    }

    /**
     * Asks the figures manager for the total figure of the given type and source for the
     * document's type and this client. It returns null when there is no result or the result has
     * no value.
     */
    private Value getFigureValue(ProjectileFigureType projectileFigureType, ProjectileFigureSource projectileFigureSource, Document document, FigureAgeDefinition figureAgeDefinition) {
        Value value = null;
		
        FiguresManager figuresManager = application.getComponentOfType(FiguresManager.class);
		
		FigureId figureId = new SimpleFigureId(projectileFigureType, projectileFigureSource, document.getType());
		FigureParam figureParam = BasicParam.total(document, true);
		Result figureResult = figuresManager.getFigure(application.getClientId(), figureId, figureParam, figureAgeDefinition, true);
		if(figureResult != null && figureResult.getValue() != null) {
		    value = figureResult.getValue().getValue();
		}
		
        return value;
	}

	/**
	 * Gives each line the share of its employee's actual time, over all lines with the same
	 * employee link, in PercentTimeEmployee. An employee with lines of 6 and 2 hours gets 75 and
	 * 25. Lines without an employee get no value, and an employee total of 0 gives 0.
	 */
	private void setEmployeeTimePercentages(CollectionDocument reportData){
        Map<DocumentLink, Double> employeeTrackedTimesMap = new HashMap<DocumentLink, Double>();
        
        // The first pass totals actual time per employee link; the second divides each line by its
        // employee's total.
        for( int i = 0; i < reportData.getDocumentCount(); i++ ) {
            Document lineDoc = reportData.getDocument( i );
            if( !lineDoc.getValue( "Employee" ).isNull() ) {

                DocumentLink empLink = lineDoc.documentLinkValue( "Employee" );
                double actualTime = lineDoc.doubleValue( "ActualTime" );
                Double sum = new Double(0.0);
                if(employeeTrackedTimesMap.containsKey(empLink)){
                    sum = employeeTrackedTimesMap.get( empLink );
                }
                sum = new Double(sum.doubleValue() + actualTime);
                employeeTrackedTimesMap.put( empLink, sum );
            }
        }
        for( int i = 0; i < reportData.getDocumentCount(); i++ ) {
            Document lineDoc = reportData.getDocument( i );
            if( !lineDoc.getValue( "Employee" ).isNull() ) {

                DocumentLink empLink = lineDoc.documentLinkValue( "Employee" );
                double actualTime = lineDoc.doubleValue( "ActualTime" );
                Double sumDbl = new Double(0.0);
                if(employeeTrackedTimesMap.containsKey(empLink)){
                    sumDbl = employeeTrackedTimesMap.get( empLink );
                }
                double sum = sumDbl.doubleValue();
                double percent = 0;
                if( sum != 0 ) {
                    percent = actualTime / sum * 100;
                }
                lineDoc.setValue( "PercentTimeEmployee", percent );
            }
        }
    }
    
    /**
     * Groups job rows by a compound key of project caption, project id, process caption and
     * process id, in a TreeMap, so getRows returns the groups in key order. A missing project or
     * process contributes empty strings to the key.
     */
    private class ProcessList {
        SortedMap<Comparable<?>, ProcessData> rows = new TreeMap<Comparable<?>, ProcessData>();

        public void addJob( Document project, de.norvovex.pmkernel.Process process, de.norvovex.pmkernel.Job job,
            Document row ) {

            String projectCaption = "";
            String projectId = "";
            if( project != null ) {
                projectCaption = project.getCaption( false );
                projectId = project.stringValue( "Project" );
            }
            String processCaption = "";
            String processId = "";
            if( process != null ) {
                processCaption = process.getCaption( false );
                processId = process.getId();
                if( processId == null ) {
                    processId = "";
                }
            }

            Comparable key =
                new SimpleCompoundComparable( projectCaption, projectId, processCaption, processId );
            // Jobs with the same project and process share one ProcessData, which keeps the
            // process of the first job added.
            ProcessData processData = rows.get( key );
            if( processData == null ) {
                processData = new ProcessData( process );
                rows.put( key, processData );
            }
            processData.add( new JobData( job, row ) );
        }

        public Collection getRows() {
            return rows.values();
        }
    }

    /**
     * Pairs a job entity with the report row evaluateJob built for it.
     */
    private class JobData {
        private de.norvovex.pmkernel.Job job;
        private Document row;

        public JobData( de.norvovex.pmkernel.Job job, Document row ) {
            this.job = job;
            this.row = row;
        }

        public Document getRow() {
            return row;
        }

        public de.norvovex.pmkernel.Job getJob() {
            return job;
        }
    }

    /**
     * Holds the jobs of one project and process, sorted by a key of job caption plus the count of
     * jobs added before.
     */
    private class ProcessData {
        private de.norvovex.pmkernel.Process process;

        private SortedMap<Comparable<?>, JobData> jobs = new TreeMap<Comparable<?>, JobData>();

        public ProcessData( de.norvovex.pmkernel.Process process ) {
            this.process = process;
        }

        public void add( JobData jobData ) {
            // The running count is part of each key, so two jobs with the same caption get
            // different keys and both are kept.
            Comparable key =
                new SimpleCompoundComparable( jobData.getJob().getCaption( false ), new Integer( jobs.size() ) );
            jobs.put( key, jobData );
        }

        public Collection getJobs() {
            return jobs.values();
        }

        public de.norvovex.pmkernel.Process getProcess() {
            return process;
        }
    }
    
    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    private boolean getShowTopProject(Document config) {
        // True only when the customization exists, has ShowTopProjectInChart and that value is
        // true.
        return ( ( config != null ) && config.hasValue( "ShowTopProjectInChart" ) && config.booleanValue( "ShowTopProjectInChart" ) );
    }
    
    private boolean getShowCaptionFields(Document config) {
        return ( ( config != null ) && config.hasValue( "ShowCaptionFieldsInReportCharts" ) && config.booleanValue( "ShowCaptionFieldsInReportCharts" ) );
    }

    private boolean getShowDeviationState(Document config) {
        // Only the presence of AheadThreshold is checked here, not its value.
        return ( config != null ) && config.hasValue( "AheadThreshold" );
    }

    /**
     * Requires the TTConfigAdapter component; its configuration decides first, and the
     * AssessmentChart template's ShowNormTime field can only turn the flag on.
     */
    private boolean getShowNormalisation(Application application) {
        TTConfigAdapter configAdapter = application.getComponentOfType( TTConfigAdapter.class );
        TimeTracker ttConfig = configAdapter.getConfig();
        boolean showNormalisation = ttConfig.getNormalizeTimes();

        if(!showNormalisation){
            DocumentTemplate assTemplate = application.getTemplate( "AssessmentChart" );
            if( assTemplate.hasValue( "ShowNormTime" ) )
                showNormalisation = true;
        }
        return showNormalisation;
    }
    
    /**
     * Builds the JobDelta template from field specifications and adds it as a session template
     * under "Default". The flags are read again here into locals that shadow the fields, so the
     * template matches what evaluateJob fills as long as the configuration has not changed since
     * construction. A DuplicateValueException from the helper is logged and no template is added.
     */
    @Override
    public void createSessionTemplates( Application application ) {
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Document config = projectile.getCustomization( "Projectile" );
        boolean showTopProject = getShowTopProject( config );
        boolean showCaptionFields = getShowCaptionFields( config );
        boolean showDeviationState = getShowDeviationState( config );
        boolean showNormalisation = getShowNormalisation( application );
        try {
            DocumentHelper dh = new DocumentHelper();

            dh.put( "DocumentType=JobDelta" );

            // Optional fields are added under the same flags that make evaluateJob fill them: top
            // project, caption, normalized time and deviation fields.
            if( showTopProject ) {
                dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );
                if( showCaptionFields ) {
                    dh.put( "FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0" );
                }
            }
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );
            if( showCaptionFields ) {
                dh.put( "FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0" );
            }
            dh.put( "FieldName=Process IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Process" );
            if( showCaptionFields ) {
                dh.put( "FieldName=ProcessCaption IsKey=0 Type=STRING Descriptive=0" );
            }
            dh.put( "FieldName=ProcessNumber IsKey=0 Type=STRING" );
            dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job" );
            if( showCaptionFields ) {
                dh.put( "FieldName=JobCaption IsKey=0 Type=STRING Descriptive=0" );
            }
            dh.put( "FieldName=JobNumber IsKey=0 Type=STRING" );
            dh.put( "FieldName=Jobs IsKey=0 Type=COLLECTION DefaultType=DOCUMENT_LINK AllowedDocumentType=Job" );

            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee" );
            if( showCaptionFields ) {
                dh.put( "FieldName=EmployeeCaption IsKey=0 Type=STRING Descriptive=0" );
            }
            dh.put(
                "FieldName=Employees IsKey=0 Type=COLLECTION DefaultType=DOCUMENT_LINK AllowedDocumentType=Employee Caption=EmployeeLinks" );

            // EstimatedTime gets a default field value of 0.
            dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0" );
            dh.put( "FieldName=TotalEstimatedTime IsKey=0 Type=FLOAT SubType=DURATION" );
            dh.put( "FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION" );
            // TimeToCompletion is part of every row but hidden; createList needs it for the
            // process weights.
            dh.put( "FieldName=TimeToCompletion IsKey=0 Type=FLOAT Visible=0" );
            if(showNormalisation)
              dh.put( "FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION" );
            dh.put( "FieldName=Difference IsKey=0 Type=FLOAT SubType=DURATION" );
            dh.put( "FieldName=Begin IsKey=0 Type=DATE" );
            dh.put( "FieldName=End IsKey=0 Type=DATE" );
            dh.put( "FieldName=Active IsKey=0 Type=STRING" );
            dh.put( "FieldName=ProjectClosed IsKey=0 Type=DATE" );
            dh.put( "FieldName=PercentCompleted IsKey=0 Type=FLOAT" );
            dh.put( "FieldName=EstimatedRemainingEffort IsKey=0 Type=FLOAT SubType=DURATION" );
            dh.put( "FieldName=State IsKey=0 Type=FLOAT Precision=2" );
            if( showDeviationState ) {
                dh.put(
                    "FieldName=TimeDeviationState1 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING" );
                dh.put(
                    "FieldName=TimeDeviationState2 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING" );
                dh.put( "FieldName=PrognosedEarliestEnd IsKey=0 Type=DATE" );
                dh.put( "FieldName=PrognosedPlannedEnd IsKey=0 Type=DATE" );

                dh.put( "FieldName=TimeDeviationPercent1 IsKey=0 Type=FLOAT Precision=2" );
                dh.put( "FieldName=TimeDeviationPercent2 IsKey=0 Type=FLOAT Precision=2" );
            }
            dh.put( "FieldName=PercentTimeEmployee IsKey=0 Type=FLOAT Precision=2" );
            DocumentTemplate jobTemplate = application.getTemplate( "Job" );
            // ActualTimeTotal exists only when the Job template has ACCProjectTime, and
            // evaluateJob fills it only when the row template has this field.
            if( jobTemplate.hasValue( "ACCProjectTime" ) ) {
                dh.put( "FieldName=ActualTimeTotal IsKey=0 Type=FLOAT SubType=DURATION" );
            }
            dh.put( "FieldName=RemainingTimeEmployeeEstimated Type=FLOAT SubType=DURATION" );
            
            DocumentTemplate template = createChartTemplate( dh.getDocument( application ) );
            Templates.addSessionTemplate( application, "Default", template );
        } catch( DuplicateValueException ex ) {
            application.log( ex );
        }
    }
    
	/**
	 * This chart registers no global templates; its row template exists only per session.
	 */
	@Override
    public void createGlobalTemplates() {
    }
}
