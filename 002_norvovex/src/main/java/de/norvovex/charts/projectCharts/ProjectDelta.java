/*
 * Builds a per-project table comparing planned or estimated working time with actually tracked
 * time, and can add a chart image to it. `evaluate` drives the flow: it reads the date window and
 * flags, then waits for two consolidation results from the `Manager`, one for the project
 * hierarchy and one for time tracking totals. `getData` turns the filter parameters into project
 * and job queries and returns the matching jobs. `groupRelevantJobs` buckets them by project, or
 * by top project, in project-name order, and `fillReportDocuments` appends one row per project to
 * the shared `reportData` collection. `evaluate` then renders the table, image and footer from
 * `reportData`, so grouping must finish before the row count is checked.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.consolidator.Manager;
import com.cyteto.v20.consolidator.base.SimpleRequest;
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
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.chart.ChartReport;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimeoutException;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ConsolidatorPROHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ResultPROHIR;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ConsolidatorTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ResultTTT;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.ChartAccessLevel;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Chart compares estimated working time with actual working time of the projects
 * (normal project).
 * <br>
 * The estimated working time can either be the planned working time (normal) or the estimated
 * working time from the time tracking input forms.
 */
public class ProjectDelta extends AbstractReportBasedChart {

    /**
     * Upper bound on the number of `Job.Project` expressions that `getData` puts into one job
     * query, taken from `getMaxQueryExpressions()` in the application constructor. For example,
     * 250 projects with a limit of 100 give three queries with 100, 100 and 50 expressions.
     */
    private int maxPackageSize;

    /**
     * Public text constants; the three display values all hold "n/a", while the other three hold
     * key-like names.
     */
    public static final String unableToGetDifference = "n/a";

    public static final String noEstimatedTimeComment = "noEstimatedTimeComment";

    public static final String noEstimatedTime = "n/a";

    public static final String noJobTimeButJobState = "noJobTimeButJobState";

    public static final String noActualTime = "n/a";

    public static final String timeIsEstimatedComment = "timeIsEstimatedComment";

    /**
     * True in order to have the top project in the chart, too.
     */
    private boolean useTopProject;

    /**
     * 'true' if the "ShowDocumentsWithoutTrackedTime" flag is set.
     */
    private boolean showProjectsWithoutTrackedTime = false;

    /*
     * Captions are not showed unless 'true'.
     */
    protected boolean showCaptionFields = false;

    /**
     * Collects the data for the chart.
     */
    private CollectionDocument reportData;

    /**
     * Document type of a chart. The current document type of this chart is:
     * "ProjectDelta"
     */
    private static final String chartDocumentType = "ProjectDelta";


    /**
     * Empty constructor.
     */
    public ProjectDelta() {
    }


    /**
     * Constructor with an application.
     *
     * @param application the application
     */
    public ProjectDelta( Application application ) {
        // The `reportData` collection and `maxPackageSize` are set only by this constructor, so
        // `evaluate` and `getData` depend on it rather than on the empty one.
        super( application, chartDocumentType );
        reportData = new CollectionDocument( application );
        Projectile projectile = application.getComponentOfType( Projectile.class );
        // Copied once here and read by the job-query packaging in `getData`.
        this.maxPackageSize = projectile.getMaxQueryExpressions();
        // Defaults to false; only the ShowTopProjectInChart customization flag switches it on.
        this.useTopProject = false;

        // The customization document may be null. Each flag needs both an existing key and a true
        // value before its field is changed.
        Document customizingDocument = projectile.getCustomization( "Projectile" );
        if ( customizingDocument != null &&
                customizingDocument.hasValue( "ShowTopProjectInChart" ) &&
                customizingDocument.booleanValue( "ShowTopProjectInChart" ) ) {
            this.useTopProject = true;
        }
        if ( customizingDocument != null &&
                customizingDocument.hasValue( "ShowCaptionFieldsInReportCharts" ) &&
                customizingDocument.booleanValue( "ShowCaptionFieldsInReportCharts" ) ) {
            this.showCaptionFields = true;
        }
        // Runs after `showCaptionFields` is settled, because `createTemplate` reads that field to
        // decide whether the caption columns go into the template.
        createSessionTemplates( application );
    }


    /**
     * Evaluates the chart and write the result into result.
     *
     * @param parameters parameters describing the input for the chart evaluation.
     * @param result     result of the evaluation.
     * @return true if data was found, false otherwise.
     */
    public boolean evaluate( Document parameters, ChartResult result ) throws TimeoutException {
        // A Start or End parameter switches `fillReportDocuments` to window mode. In that mode
        // planned time comes from per-job estimates over the window and actual time comes from the
        // time tracking consolidation, rather than from the stored job totals.
        boolean useTimeTrackings = false;
        DateTime start = null;
        DateTime end = null;
        // The check uses the date-time value, but the stored bound is the date value of the same
        // parameter. A missing bound stays null and means open-ended.
        if ( parameters.dateTimeValue( "Start" ) != null ) {
            useTimeTrackings = true;
            start = parameters.dateValue( "Start" );
        }
        if ( parameters.dateTimeValue( "End" ) != null ) {
            useTimeTrackings = true;
            end = parameters.dateValue( "End" );
        }

        // When set, jobs are grouped under their top project and the project totals cover that
        // project's jobs as `Project.getJobs` returns them with this flag.
        boolean topOnly = false;
        if ( parameters.hasValue( "TopProjectsOnly" ) && parameters.booleanValue( "TopProjectsOnly" ) ) {
            topOnly = true;
        }

        // Read by `fillReportDocuments`, which otherwise drops every project row whose summed
        // actual time is zero.
        if (parameters.hasValue( "ShowDocumentsWithoutTrackedTime" ) && parameters.booleanValue( "ShowDocumentsWithoutTrackedTime" ) ) {
            showProjectsWithoutTrackedTime = true;
        }

        Manager manager = application.getComponentOfType( Manager.class );
        // One hour in milliseconds: 1000 × 60 × 60 = 3,600,000. Both consolidation waits use it.
        long timeout = 1000L * 60L * 60L;
        // The hierarchy result is used later to map a project key to its document (`getProject`),
        // its top project (`getTopProject`) and its subprojects (`getSubProjects`).
        ConsolidatorPROHIR consolidator1 =
                new ConsolidatorPROHIR( application.getDefaultDatastore(), application.getLanguage(), null );
        SimpleRequest r = new SimpleRequest( consolidator1, application );
        // Blocks until the consolidation result is ready, bounded by the timeout above.
        ResultPROHIR consolidatedProjects = ( ResultPROHIR ) manager.waitForResult( r, 0L, timeout );
        // The window bounds are passed as `java.util.Date` values, or as null for an open side.
        // `fillReportDocuments` reads each job's tracked time from this result with
        // `getTimeSubrange`.
        ConsolidatorTTT consolidator2 = new ConsolidatorTTT( application.getDefaultDatastore(),
                start == null ? null : start.getTime(),
                end == null ? null : end.getTime()
        );
        r = new SimpleRequest( consolidator2, application );
        ResultTTT consolidatedTimes = ( ResultTTT ) manager.waitForResult( r, 0L, timeout );


        // Returns the job documents that pass every filter. It may be empty, in which case no rows
        // are produced.
        CollectionDocument relevantJobs = getData( parameters, useTimeTrackings, topOnly, start, end, consolidatedProjects );

        // Fetched before grouping because `groupRelevantJobs` scans its columns for
        // TimeToCompletion, and `fillReportDocuments` reads its max age and interval.
        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );


        // Appends one row per qualifying project to `reportData`. The row order follows the
        // project display names.
        this.groupRelevantJobs( relevantJobs, topOnly,
                useTimeTrackings, start, end,
                consolidatedProjects, consolidatedTimes,
                reportDefinition );

        // Output is produced only when at least one row exists. The first row's template, or one
        // derived from it, defines the columns of the whole table.
        if ( reportData.getDocumentCount() > 0 ) {
            Document d = reportData.getDocument( 0 );
            DocumentTemplate template = d.getTemplate();
            if ( template == null ) {
                template = createChartTemplate( d );
            }
            reportDefinition.setTemplate( template );


            // Created in every case, but configured and used only when WithImage is true.
            BasicReportDefinition imageReportDefinition =
                    new BasicReportDefinition( "ProjectDeltaImage", application );
            if ( parameters.hasValue( "WithImage" ) &&
                    parameters.booleanValue( "WithImage" ) ) {

                // Width has no fallback, unlike Height, which defaults to 600, and ChartType,
                // which defaults to 2.
                int width = parameters.intValue( "Width" );
                int height = 600;
                if ( parameters.hasValue( "Height" ) && !parameters.getValue( "Height" ).isNull() ) {
                    height = parameters.intValue( "Height" );
                }
                int chartType = 2;
                if ( parameters.hasValue( "ChartType" ) && !parameters.getValue( "ChartType" ).isNull() ) {
                    // ChartType arrives as text and is converted to a number through `Value`. The
                    // result is narrowed to a byte for the definition.
                    chartType = new Value( parameters.stringValue( "ChartType" ) ).intValue();
                }

                imageReportDefinition.setDocumentType( chartDocumentType );
                imageReportDefinition.setChartType( ( byte ) chartType );
                imageReportDefinition.setChartFileFormat( ( byte ) 0 );
                imageReportDefinition.setChartHeight( height );
                imageReportDefinition.setChartWidth( width );

                // column 1:
                String fieldname = application.getCaption( "Document", "Project" );
                fieldname = StringUtils.replace( fieldname, " ", "_" );
                imageReportDefinition.add( fieldname,
                        true,
                        ( byte ) 0,
                        false,
                        null,
                        fieldname,
                        1,
                        -1, -1, -1,
                        false,
                        PeriodicColumnMode.DEFAULT,
                        false );

                // forecast:
                fieldname = application.getCaption( "Document", "PlannedTime" );
                fieldname = StringUtils.replace( fieldname, " ", "_" );
                imageReportDefinition.add( fieldname,
                        true,
                        ( byte ) 0,
                        false,
                        null,
                        fieldname,
                        -1,
                        1, -1, -1,
                        false,
                        PeriodicColumnMode.DEFAULT,
                        false );

                // actual time:
                fieldname = application.getCaption( "Document", "ActualTime" );
                fieldname = StringUtils.replace( fieldname, " ", "_" );
                imageReportDefinition.add( fieldname,
                        true,
                        ( byte ) 0,
                        false,
                        null,
                        fieldname,
                        -1,
                        1, -1, -1,
                        false,
                        PeriodicColumnMode.DEFAULT,
                        false );

                // difference:
                fieldname = application.getCaption( "Document", "Difference" );
                fieldname = StringUtils.replace( fieldname, " ", "_" );
                imageReportDefinition.add( fieldname,
                        true,
                        ( byte ) 0,
                        false,
                        null,
                        fieldname,
                        -1,
                        1, -1, -1,
                        false,
                        PeriodicColumnMode.DEFAULT,
                        false );

                // Gives the image definition the same row template that the table definition
                // received above.
                if ( reportData.getDocumentCount() > 0 ) {
                    d = reportData.getDocument( 0 );
                    template = d.getTemplate();
                    if ( template == null ) {
                        template = createChartTemplate( d );
                    }
                    imageReportDefinition.setTemplate( template );
                }
            }


            // The Display parameter selects the output format byte. Formats 0 and 5 later decide
            // the flag passed when the image file is added to the result.
            byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

            // The first downloadable chart directory receives both the table files and the image
            // file.
            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
            String outputDirectory = fileNames[0];

            // The base URL comes from the servlet when there is one, otherwise from the
            // ApplicationURL system property. The string concatenation turns a missing property
            // into the text "null".
            String urlBase = null;
            if ( application instanceof ServletApplication ) {
                urlBase = ( ( ServletApplication ) application ).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }
            try {

                Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
                // Collects the report footer in this order: the image wrapped between two
                // single-cell separator tables, if requested, then the default parameter summary,
                // then the report's original footer.
                TokenStream parameterInfo = new TokenStream();

                File file = null;
                if ( parameters.hasValue( "WithImage" ) &&
                        parameters.booleanValue( "WithImage" ) ) {
                    // Renders the image from the same rows with the image definition. The first
                    // file of the generated set is taken as the image.
                    Report reportImage = new ChartReport( application, reportData, imageReportDefinition );
                    Fileset fs = reportImage.generate( outputDirectory );
                    file = fs.get( 0 );
                    Image reportImageToken = new Image( file.getAbsolutePath() );

                    // separate image html code from the above tablereport code:
                    Table table = new Table( 1 );
                    parameterInfo.write( table );
                    parameterInfo.write( new SimpleCell( " " ) );
                    parameterInfo.close( table );
                    //  write reportImage:
                    parameterInfo.write( reportImageToken );
                    // end with separation:
                    parameterInfo.write( table );
                    parameterInfo.write( new SimpleCell( " " ) );
                    parameterInfo.close( table );
                }
                ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

                // The original footer is evaluated and flushed into `parameterInfo` before
                // `setReportFooter` replaces it, so its content ends up after the parameter
                // summary instead of being lost.
                Block footer = report.getReportFooter();
                if ( footer != null ) {
                    footer.evaluate( null ).flush( parameterInfo );
                }
                report.setReportFooter( parameterInfo );

                // The table files always go into the result. The image file is added separately so
                // it can carry its own format-dependent flag.
                Fileset files = report.generate( outputDirectory );
                result.addFiles( files );
                if ( file != null ) {
                    // The second argument is true only for output formats 0 and 5.
                    result.addFile( file, ( format == 0 || format == 5 ) );
                }

            } catch ( ParseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch ( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch ( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch ( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }

            // True means rows were found, not that generation succeeded; callers must also check
            // the result's validity.
            return true;
        }
        // chart produces no output:
        result.setValid( false );
        result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
        return false;
    }


    /**
     * Defines the ProjectDelta row layout once per application, and only while no template of that
     * type exists. The fields are: optional TopProject and caption, Project and optional caption,
     * managers, planned, estimated, actual, total, difference and remaining times, planning dates,
     * Active, PercentCompleted, and the optional Escalation and NormalizedTime.
     */
    private void createTemplate( boolean useTopProject, Application application ) {
        DocumentTemplate templateProject = application.getTemplate( "Project" );
        if ( application.getTemplate( chartDocumentType ) == null ) {
            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put( "DocumentType=ProjectDelta" );
                if ( useTopProject ) {
                    // Top project columns depend on the argument passed in, not on the
                    // `useTopProject` field. The caption column additionally needs
                    // `showCaptionFields`.
                    dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );
                    if ( showCaptionFields ) {
                        dh.put( "FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0" );
                    }
                }
                dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );
                if ( showCaptionFields ) {
                    dh.put( "FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0" );
                }
                dh.put( "FieldName=ProjectManagers IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=PlannedTime "
                        + "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=TotalEstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=ActualTime "
                        + "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=TotalActualTime "
                        + "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=Difference "
                        + "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=TimeToCompletion "
                        + "IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=Begin "
                        + "IsKey=0 Type=DATE Descriptive=0" );
                dh.put( "FieldName=End "
                        + "IsKey=0 Type=DATE Descriptive=0" );
                dh.put( "FieldName=Active "
                        + "IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=PercentCompleted "
                        + "IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                // Escalation becomes a column only if the Project template has that field.
                // `fillReportDocuments` fills it only for projects with a non-null escalation.
                if ( templateProject.hasValue( "Escalation" ) ) {
                    dh.put( "FieldName=Escalation IsKey=0 Type=STRING Descriptive=0" );
                }

                boolean showNormTime = false;
                // The NormalizedTime column depends on a ShowNormTime field in the AssessmentChart
                // template. `fillReportDocuments` fills it only when the new row has that field.
                DocumentTemplate template = application.getTemplate( "AssessmentChart" );
                if ( template.hasValue( "ShowNormTime" ) ) {
                    showNormTime = true;
                }
                if ( showNormTime ) {
                    dh.put( "FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                }

                // The helper's document is turned into a template and registered as a session
                // template under "Default".
                Document chart = dh.getDocument( application );
                Templates.addSessionTemplate( application, "Default",
                        createChartTemplate( chart ) );
            } catch ( DuplicateValueException ex ) {
                application.log( ex );
            }

        }// template not yet exists

    }


    /**
     * Produces one row for one project. It sums planned, actual and normalized time over the
     * filtered jobs, and estimated and actual totals over all of the project's jobs. It optionally
     * sums remaining time, then copies dates, status, completion and escalation from the project.
     */
    private void fillReportDocuments( Document currentProjectDoc,
                                      List relevantJobs,
                                      boolean topProjectsOnly,
                                      boolean useTimeTrackings,
                                      DateTime start, DateTime end,
                                      ResultTTT consolidatedTimes,
                                      ReportDefinition reportDefinition,
                                      boolean showTimeToCompletion
                                      ) {
        // A fresh row of the chart type. Its fields, checked with `hasValue`, decide whether
        // NormalizedTime is filled.
        Document doc = application.create( chartDocumentType );
        Project project = new Project( currentProjectDoc );

        double actualTime = 0.0d;
        double plannedTime = 0.0d;
        double normTime = 0.0d;

        // Example in window mode: two jobs with window estimates of 8.0 and 4.0 and tracked times
        // of 10.0 and 1.0 give planned 12.0 and actual 11.0.
        if ( useTimeTrackings ) {
            // A null job list is allowed and leaves all sums at zero.
            for ( int jobID = 0; relevantJobs != null && jobID < relevantJobs.size(); jobID++ ) {
                Document jobDoc = ( Document ) relevantJobs.get( jobID );
                String jobLink = jobDoc.stringValue( "Job" );
                Job job = new Job( jobDoc );
                try {
                    plannedTime += job.getEstimatedWorkingTime( start, end,
                            false, false, null, null );
                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }
                actualTime += consolidatedTimes.getTimeSubrange( jobLink );
                if ( doc.hasValue( "NormalizedTime" ) ) {
                    // Only the first element of the normalized cost array is summed.
                    double[] temp = JobUtils.getNormalizedCosts( jobDoc, start, end );
                    normTime += temp[0];
                }
            }
        } else {
            for ( int jobID = 0; relevantJobs != null && jobID < relevantJobs.size(); jobID++ ) {
                Document jobDoc = ( Document ) relevantJobs.get( jobID );
                plannedTime += jobDoc.doubleValue( "EstimatedTime" );
                actualTime += jobDoc.doubleValue( "ActualTime" );
                if ( doc.hasValue( "NormalizedTime" ) ) {
                    double[] temp = JobUtils.getNormalizedCosts( jobDoc, start, end );
                    normTime += temp[0];

                }

            }
        }

        // Planned minus actual, so a negative value means overrun. For example, planned 40.0 and
        // actual 46.0 give -6.0.
        double difference = plannedTime - actualTime;
        // Exits before any value is set, so a project with no actual time is simply not appended
        // unless ShowDocumentsWithoutTrackedTime was requested.
        if ( actualTime == 0 && ! showProjectsWithoutTrackedTime){
            return;
        }

        DocumentLink projectID = new DocumentLink( currentProjectDoc );

        // The top project column holds the project's TopProject link, or the project's own link
        // when that link is null.
        if ( useTopProject ) {
            DocumentLink topProject = currentProjectDoc.documentLinkValue( "TopProject" );
            if ( topProject != null ) {
                doc.setValue( "TopProject", new Value( topProject ) );
                if ( showCaptionFields ) {
                    // Access control is switched off on the link before its caption is read.
                    topProject.setAccessControl( false );
                    doc.setValue( "TopProjectCaption", application.getCaption( topProject, false ) );
                }
            } else {
                doc.setValue( "TopProject", new Value( projectID ) );
                if ( showCaptionFields ) {
                    projectID.setAccessControl( false );
                    doc.setValue( "TopProjectCaption", application.getCaption( projectID, false ) );
                }
            }
        }

        // These totals cover every job that `Project.getJobs` returns, regardless of the filters
        // and the window. The planned and actual sums above cover only the filtered jobs, so the
        // two pairs can differ.
        double totalEstimatedTime = 0.0d;

        CollectionDocument jobDocuments = project.getJobs( topProjectsOnly, false );
        for ( int i = 0; i < jobDocuments.getDocumentCount(); i++ ) {
            totalEstimatedTime += jobDocuments.getDocument( i ).doubleValue( "EstimatedTime" );
        }

        double totalActualTime = 0.0d;
        for ( int i = 0; i < jobDocuments.getDocumentCount(); i++ ) {
            totalActualTime += jobDocuments.getDocument( i ).doubleValue( "ActualTime" );
        }

        // Computed only when the report definition has a TimeToCompletion column. The stored
        // TimeToCompletion is used when that field is visible on the Job template. Otherwise the
        // figure-based RemainingTimeEmployeeEstimated is used if that field is visible. If neither
        // is visible, the value stays zero.
        double remainingTime = 0.0d;
        // optional, only if the report definition has a "TimeToCompletion" column:
        if( showTimeToCompletion ) {
            DocumentTemplate jobTemplate = application.getTemplate( "Job" );
            if ( jobTemplate.getField( "TimeToCompletion" ).isVisible() ) {
                for ( Document jobDoc : jobDocuments ) {
                    remainingTime += jobDoc.doubleValue( "TimeToCompletion" );
                }
            } else {
                if ( jobTemplate.getField( "RemainingTimeEmployeeEstimated" ).isVisible() ) {
                    double globalMaxAge = 0D;
                    // Without a max age in the report definition, an age of 0 is passed to
                    // `FigureAgeDefinition`.
                    if ( reportDefinition.getMaxAge() != null ) {
                        globalMaxAge = reportDefinition.getMaxAge().doubleValue();
                    }
                    Date globalStart = start == null ? null :  start.getTime();
                    Date globalEnd = null;
                    // A copy of `end` is moved with `setMidnight(true)`, so the caller's end value
                    // is left unchanged.
                    if ( end != null ) {
                        DateTime tempEnd = new DateTime( end );
                        tempEnd.setMidnight( true );
                        globalEnd = tempEnd.getTime();
                    }
                    FigureAgeDefinition ageDefinition = new FigureAgeDefinition( globalMaxAge );
                    for ( Document jobDoc : jobDocuments ) {
                        // Each job gets its own figure parameter built from the report interval
                        // and the window. The remaining-time value is then resolved through it
                        // with the age definition.
                        FigureParam fp = new BasicParam( jobDoc, FigureRange.DEFAULT,
                                reportDefinition.getInterval(), globalStart, globalEnd,
                                false );
                        Value value = jobDoc.getValue( jobDoc.getIndex( "RemainingTimeEmployeeEstimated" ),
                                fp, ageDefinition ).getValue();
                        remainingTime += value.doubleValue();
                    }
                }
            }
        }

        // The project link is stored as is. The caption, when shown, is read with access control
        // switched off, as for the top project.
        doc.setValue( "Project", projectID );
        if ( showCaptionFields ) {
            projectID.setAccessControl( false );
            doc.setValue( "ProjectCaption", application.getCaption( projectID, false ) );
        }
        // The managers are stored as one sorted text joined by "; ", built by
        // `getProjectManagers`.
        doc.setValue( "ProjectManagers",
                new Value( getProjectManagers( currentProjectDoc ) ) );
        doc.setValue( "PlannedTime", new Value( plannedTime ) );
        doc.setValue( "TotalEstimatedTime", new Value( totalEstimatedTime ) );
        doc.setValue( "ActualTime", new Value( actualTime ) );
        doc.setValue( "TotalActualTime", new Value( totalActualTime ) );
        doc.setValue( "Difference", new Value( difference ) );
        if( showTimeToCompletion ) {
            doc.setValue( "TimeToCompletion", new Value( remainingTime ) );
        }
        // The planning begin and end dates are copied unchanged from the project.
        doc.setValue( "Begin", currentProjectDoc.getValue( "ProjectBeginDatePlanning" ) );
        doc.setValue( "End", currentProjectDoc.getValue( "ProjectEndDatePlanning" ) );
        // The Active code is replaced by its Value.Active caption.
        doc.setValue( "Active", new Value(
                application.getCaption( "Value.Active", currentProjectDoc.stringValue( "Active" ) ) ) );

        doc.setValue( "PercentCompleted", new Value( project.getCompletion() ) );

        if ( currentProjectDoc.hasValue( "Escalation" ) && !currentProjectDoc.getValue( "Escalation" ).isNull() ) {
            doc.setValue( "Escalation", new Value( application.getCaption( "Value.Escalation", currentProjectDoc.stringValue( "Escalation" ) ) ) );
        }

        // Filled only when the row's template carries the NormalizedTime field.
        if ( doc.hasValue( "NormalizedTime" ) ) {
            doc.setValue( "NormalizedTime", normTime );
        }

        // Appended to the shared collection that `evaluate` renders. Its position follows the
        // name-sorted iteration in `groupRelevantJobs`.
        reportData.addDocument( doc );
    }


    /**
     * First resolves the set of projects from the project filters, then builds a job query and
     * returns the matching jobs. A null project set means no restriction by project. Explicit Job
     * inputs are filtered in memory, and project sets are queried in packages of at most
     * `maxPackageSize`.
     */
    private CollectionDocument getData( Document param, boolean useTimeTrackings, boolean topProjectsOnly,
                                        DateTime start, DateTime end,
                                        ResultPROHIR consolidatedProjects ) {
        // The input links are grouped by document type. For example, two Unit links and one
        // Customer link give a "Unit" collection with two links and a "Customer" collection with
        // one. Each collection created here holds at least one link.
        ValueList inputdata = param.collectionValue( "Inputdata" );
        Hashtable inputs = new Hashtable();
        boolean takeEmployeeUnit = false;
        if (param.hasValue("TakeEmployeeUnit")) {
            takeEmployeeUnit = param.booleanValue("TakeEmployeeUnit");
        }
        // collect all input entries:
        for ( int i = 0; i < inputdata.size(); i++ ) {
            DocumentLink inputDocumentLink = inputdata.get( i ).documentLinkValue();
            CollectionDocument input = ( CollectionDocument ) inputs.get( inputDocumentLink.getType() );
            if ( input == null ) {
                input = new CollectionDocument( application, "" );
                inputs.put( inputDocumentLink.getType(), input );
            }
            input.addDocumentLink( inputDocumentLink );
        }

        Query query = new Query();
        query.setDocumentType( "Project" );
        DocumentTemplate projectTemplate = application.getTemplate( "Project" );
        // Every Project field whose type is not 7 is listed as a required field. The index in the
        // property name keeps each key distinct.
        for ( int i = 0; i < projectTemplate.size(); i++ ) {
            DocumentField documentField = projectTemplate.getField( i );
            if ( documentField.getType() != 7 ) {
                query.setSpecialProperty( "SQL_FieldRequired_" + i,
                        new Value( projectTemplate.getName( i ) ) );
            }
        }

        // Units restrict projects only when TakeEmployeeUnit is off. Otherwise they are turned
        // into employees for the job query further down.
        if ( !takeEmployeeUnit && inputs.get( "Unit" ) != null ) {
            CollectionDocument unitInputs = ( CollectionDocument ) inputs.get( "Unit" );
            // One value becomes a plain equality. Several values become one compound expression
            // built with `false`, the form used by every multi-valued filter in this method.
            if ( unitInputs.getDocumentCount() == 1 ) {
                query.add( Query.exp( "Unit", "=", new Value( unitInputs.getDocumentLink( 0 ) ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[unitInputs.getDocumentCount()];
                for ( int i = 0; i < unitInputs.getDocumentCount(); i++ ) {
                    exp[i] = Query.exp( "Unit", "=", new Value( unitInputs.getDocumentLink( i ) ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }

        if ( inputs.get( "Customer" ) != null ) {
            CollectionDocument customerInputs = ( CollectionDocument ) inputs.get( "Customer" );
            if ( customerInputs.getDocumentCount() == 1 ) {
                query.add( Query.exp( "Customer", "=", new Value( customerInputs.getDocumentLink( 0 ) ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[customerInputs.getDocumentCount()];
                for ( int i = 0; i < customerInputs.getDocumentCount(); i++ ) {
                    exp[i] = Query.exp( "Customer", "=", new Value( customerInputs.getDocumentLink( i ) ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }

        // The remaining project filters follow the same one-or-many pattern. Note that the
        // parameter name differs from the field name in two cases: CategoryProject filters the
        // Category field, and Activity filters the Active field.
        if ( param.collectionValue( "CostCenter" ).size() != 0 ) {
            if ( param.collectionValue( "CostCenter" ).size() == 1 ) {
                query.add( Query.exp( "CostCenter", "=", param.collectionValue( "CostCenter" ).get( 0 ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[param.collectionValue( "CostCenter" ).size()];
                for ( int i = 0; i < param.collectionValue( "CostCenter" ).size(); i++ ) {
                    exp[i] = Query.exp( "CostCenter", "=", param.collectionValue( "CostCenter" ).get( i ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }

        if ( param.collectionValue( "CategoryProject" ).size() != 0 ) {
            if ( param.collectionValue( "CategoryProject" ).size() == 1 ) {
                query.add( Query.exp( "Category", "=", param.collectionValue( "CategoryProject" ).get( 0 ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[param.collectionValue( "CategoryProject" ).size()];
                for ( int i = 0; i < param.collectionValue( "CategoryProject" ).size(); i++ ) {
                    exp[i] = Query.exp( "Category", "=", param.collectionValue( "CategoryProject" ).get( i ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }
        if ( param.collectionValue( "Activity" ).size() != 0 ) {
            if ( param.collectionValue( "Activity" ).size() == 1 ) {
                query.add( Query.exp( "Active", "=", param.collectionValue( "Activity" ).get( 0 ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[param.collectionValue( "Activity" ).size()];
                for ( int i = 0; i < param.collectionValue( "Activity" ).size(); i++ ) {
                    exp[i] = Query.exp( "Active", "=", param.collectionValue( "Activity" ).get( i ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }
        if ( param.collectionValue( "External" ).size() != 0 ) {
            if ( param.collectionValue( "External" ).size() == 1 ) {
                query.add( Query.exp( "External", "=", param.collectionValue( "External" ).get( 0 ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[param.collectionValue( "External" ).size()];
                for ( int i = 0; i < param.collectionValue( "External" ).size(); i++ ) {
                    exp[i] = Query.exp( "External", "=", param.collectionValue( "External" ).get( i ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }
        if ( param.collectionValue( "Category2" ).size() != 0 ) {
            if ( param.collectionValue( "Category2" ).size() == 1 ) {
                query.add( Query.exp( "Category2", "=", param.collectionValue( "Category2" ).get( 0 ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[param.collectionValue( "Category2" ).size()];
                for ( int i = 0; i < param.collectionValue( "Category2" ).size(); i++ ) {
                    exp[i] = Query.exp( "Category2", "=", param.collectionValue( "Category2" ).get( i ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }
        if ( param.collectionValue( "Category3" ).size() != 0 ) {
            if ( param.collectionValue( "Category3" ).size() == 1 ) {
                query.add( Query.exp( "Category3", "=", param.collectionValue( "Category3" ).get( 0 ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[param.collectionValue( "Category3" ).size()];
                for ( int i = 0; i < param.collectionValue( "Category3" ).size(); i++ ) {
                    exp[i] = Query.exp( "Category3", "=", param.collectionValue( "Category3" ).get( i ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }
        if ( param.collectionValue( "Category4" ).size() != 0 ) {
            if ( param.collectionValue( "Category4" ).size() == 1 ) {
                query.add( Query.exp( "Category4", "=", param.collectionValue( "Category4" ).get( 0 ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[param.collectionValue( "Category4" ).size()];
                for ( int i = 0; i < param.collectionValue( "Category4" ).size(); i++ ) {
                    exp[i] = Query.exp( "Category4", "=", param.collectionValue( "Category4" ).get( i ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }

        if ( param.collectionValue( "Category5" ).size() != 0 ) {
            if ( param.collectionValue( "Category5" ).size() == 1 ) {
                query.add( Query.exp( "Category5", "=", param.collectionValue( "Category5" ).get( 0 ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[param.collectionValue( "Category5" ).size()];
                for ( int i = 0; i < param.collectionValue( "Category5" ).size(); i++ ) {
                    exp[i] = Query.exp( "Category5", "=", param.collectionValue( "Category5" ).get( i ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }

        // With any criteria, Project inputs are filtered in memory, or without such inputs all
        // projects are queried. Without criteria, the Project inputs are used as they are, or stay
        // null when there are none.
        CollectionDocument projects = ( CollectionDocument ) inputs.get( "Project" );
        if ( query.size() > 0 ) {
            if ( projects != null ) {
                // get the projects (because there are project data)
                // and restrict to the additional criteria:
                projects = projects.filterDocuments( query );
            } else {
                // get the projects with the criteria
                // (because there are no project data):
                projects = application.performQuery( query );
            }
        }
        if ( projects != null ) {
            // restrict the documents to top projects
            // and expand them to their sub projects:
            Projectile projectile = application.getComponentOfType( Projectile.class );

            // The project set is first reduced to its top projects and then expanded through the
            // hierarchy result with `getSubProjects`.
            projects = projectile.getTopProjects( projects );
            projects = consolidatedProjects.getSubProjects( projects, true, false );
        }

        // The job query is built from scratch. It carries only the standby, Priority and Employee
        // conditions; project restriction is added later.
        query = new Query();
        query.setDocumentType( "Job" );
        DocumentTemplate jobTemplate = application.getTemplate( "Job" );

        // The standby expression is added only when the Job template has a StandbyMode field.
        if ( jobTemplate.hasValue( "StandbyMode" ) ) {
            query.add( Job.getStandbyExpression() );
        }

        for ( int i = 0; i < jobTemplate.size(); i++ ) {
            DocumentField documentField = jobTemplate.getField( i );
            if ( documentField.getType() != 7 ) {
                query.setSpecialProperty( "SQL_FieldRequired_" + i,
                        new Value( jobTemplate.getName( i ) ) );
            }
        }


        if ( param.collectionValue( "Priority" ).size() != 0 ) {
            if ( param.collectionValue( "Priority" ).size() == 1 ) {
                query.add( Query.exp( "Priority", "=", param.collectionValue( "Priority" ).get( 0 ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[param.collectionValue( "Priority" ).size()];
                for ( int i = 0; i < param.collectionValue( "Priority" ).size(); i++ ) {
                    exp[i] = Query.exp( "Priority", "=", param.collectionValue( "Priority" ).get( i ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }

        CollectionDocument concernedEmployees = new CollectionDocument( application );

        // Members of each Unit input are collected as employees. A unit missing from the
        // collection is loaded with access control off. Access failures are skipped silently and
        // datastore failures are logged. The members are merged into any explicit Employee inputs.
        if (takeEmployeeUnit && inputs.get( "Unit" ) != null ) {
            CollectionDocument unitInputs = ( CollectionDocument ) inputs.get( "Unit" );
            for ( int j = 0; j < unitInputs.getDocumentCount(); j++ ) {
                Document d = unitInputs.getDocument( j );
                if ( d == null ) {
                    DocumentLink qLink = unitInputs.getDocumentLink( j );
                    qLink.setAccessControl( false );
                    try {
                        d = application.getDocument( qLink );
                    } catch ( AccessException ex ) {
                        // ignore security exceptions
                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }
                }
                if ( d != null ) {
                    Unit unitDocument = new Unit( d );
                    CollectionDocument employees = unitDocument.getMembers( true, true );
                    concernedEmployees.add( employees, false, ( byte ) 1 );
                }
            }
            // only employees are considered later on:
            if ( inputs.get( "Employee" ) == null ) {
                inputs.put( "Employee", concernedEmployees );
            } else {
                CollectionDocument empinputs = ( CollectionDocument ) inputs.get( "Employee" );
                empinputs.add( concernedEmployees, false, ( byte ) 1 );
                inputs.put( "Employee", empinputs );
            }
        }

        // Employees, whether explicit or derived from units, restrict jobs by their Employee field
        // using the one-or-many pattern.
        if ( inputs.get( "Employee" ) != null ) {
            CollectionDocument employeeInputs = ( CollectionDocument ) inputs.get( "Employee" );
            if ( employeeInputs.getDocumentCount() == 1 ) {
                query.add( Query.exp( "Employee", "=", new Value( employeeInputs.getDocumentLink( 0 ) ) ) );
            } else {
                QueryExpression[] exp = new QueryExpression[employeeInputs.getDocumentCount()];
                for ( int i = 0; i < employeeInputs.getDocumentCount(); i++ ) {
                    exp[i] = Query.exp( "Employee", "=", new Value( employeeInputs.getDocumentLink( i ) ) );
                }
                query.add( new QueryExpression( false, exp ) );
            }
        }
        // Explicit Job inputs are filtered by the job query. A job is kept only when there is no
        // project set or the set contains the job's project link.
        CollectionDocument jobs = ( CollectionDocument ) inputs.get( "Job" );
        CollectionDocument jobsToLoad = new CollectionDocument( application );
        if ( jobs != null ) {
            jobs = jobs.filterDocuments( query );
            for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                Document job = jobs.getDocument( i );
                if ( projects == null ||
                        projects.getCollection().contains( new Value( job.documentLinkValue( "Project" ) ) ) ) {
                    jobsToLoad.addDocument( job );
                }
            }
        } else {
            // the queries are packaged into blocks of the maximum size:
            if ( projects != null ) {
                // Project expressions are packed into blocks of exactly `maxPackageSize`. A
                // remainder of one is added bare, and a larger remainder becomes its own compound
                // block. For example, 7 projects with a limit of 3 give blocks of 3, 3 and 1.
                Vector queries = new Vector();
                Vector queryPackage = new Vector();
                for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
                    DocumentLink project = projects.getDocumentLink( i );
                    queryPackage.addElement( Query.exp( "Job.Project", "=", new Value( project ) ) );
                    if ( queryPackage.size() == maxPackageSize ) {
                        QueryExpression[] exp = new QueryExpression[ maxPackageSize ];
                        for ( int j = 0; j < exp.length; j++ ) {
                            exp[j] = ( QueryExpression ) queryPackage.elementAt( j );
                        }
                        queries.addElement( new QueryExpression( false, exp ) );
                        queryPackage = new Vector();
                    }
                }
                if ( queryPackage.size() != 0 ) {
                    if ( queryPackage.size() == 1 ) {
                        queries.addElement( queryPackage.elementAt( 0 ) );
                    } else {
                        QueryExpression[] exp = new QueryExpression[queryPackage.size()];
                        for ( int i = 0; i < queryPackage.size(); i++ ) {
                            exp[i] = ( QueryExpression ) queryPackage.elementAt( i );
                        }
                        queries.addElement( new QueryExpression( false, exp ) );
                    }
                }
                // Each block runs as its own query. The query copies the base query's special
                // properties and expressions, then adds the block. All results are appended to
                // `jobsToLoad`.
                for ( int i = 0; i < queries.size(); i++ ) {
                    Query q = new Query();
                    q.setDocumentType( "Job" );
                    Iterator specialProperties = query.getSpecialPropertyNames();
                    while ( specialProperties.hasNext() ) {
                        String name = ( String ) specialProperties.next();
                        q.setSpecialProperty( name, query.getSpecialProperty( name ) );
                    }
                    for ( int j = 0; j < query.size(); j++ ) {
                        q.add( query.get( j ) );
                    }
                    q.add( ( QueryExpression ) queries.elementAt( i ) );
                    jobs = application.performQuery( q );
                    for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
                        Document job = jobs.getDocument( j );
                        jobsToLoad.addDocument( job );
                    }
                }
            } else {
                // With neither projects nor Job inputs, the job query runs only when an IDQL
                // parameter exists and is null. In every other case, the result is empty.
                if ( param.hasValue( "IDQL" ) && param.getValue( "IDQL" ).isNull() ) {
                    // perform the query:
                    jobs = application.performQuery( query );
                    for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                        Document job = jobs.getDocument( i );
                        jobsToLoad.addDocument( job );
                    }
                }
            }
        }
        // May be empty. Access filtering and grouping by project happen afterwards in
        // `groupRelevantJobs`.
        return jobsToLoad;
    }


    /**
     * Collects the time tracking jobs by project. This makes fetching
     * all remaining information from the consolidation result more easy.
     * Also the top level project is determined if only top projects are requested.
     */
    private void groupRelevantJobs( CollectionDocument relevantJobs,
                                    boolean topProjectsOnly,
                                    boolean useTimeTrackings,
                                    DateTime start, DateTime end,
                                    ResultPROHIR consolidatedProjects,
                                    ResultTTT consolidatedTimes,
                                    ReportDefinition reportDefinition ) {

        // alphabetically sorted by project name:
        SortedMap projectsByProjectName = new TreeMap(); // Entries: project display name and id ->  Document project
        Map jobsByProject = new HashMap(); // Entries: String projectLink -> List of job documents

        // collecting all projects and their jobs:
        ChartAccessLevel calEntryToBeAdded = de.norvovex.pmkernel.util.ChartUtils.getChartAccessLevels( application );
        // The current user and the units below them, together with the chart access levels, decide
        // per job whether `isJobToBeAdded` lets it into the chart.
        Document currentUser = projectile.getUser(); 
        ValueList relevantUnits = Employee.getUnitSubordinates( currentUser, application );

        for ( int i = 0; i < relevantJobs.getDocumentCount(); i++ ) {
            Document rankingJob = relevantJobs.getDocument( i );
            if ( de.norvovex.pmkernel.util.ChartUtils.isJobToBeAdded( currentUser, rankingJob, relevantUnits, calEntryToBeAdded ) ) {

                // Jobs without a project cannot be assigned to a row and are skipped.
                if ( rankingJob.getValue( "Project" ).isNull() ) {
                    continue;  // job without project
                }
                DocumentLink projectDL = rankingJob.documentLinkValue( "Project" );
                String projectLink = null;
                try {
                    // If the key cannot be found, the error is logged and the lookup below
                    // proceeds with a null key.
                    projectLink = Links.getFirstKey( application, projectDL );
                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                }
                Document projectDoc = null;

                // Only jobs whose project appears in the hierarchy consolidation are grouped; the
                // others are dropped.
                ProjectDocument PD = consolidatedProjects.getProject( projectLink );
                if ( PD != null ) {

                    projectDoc = PD.getDocument();
                    // When only top projects are wanted, the document and key are replaced by the
                    // top project's. For example, jobs of two subprojects of P1 both collect under
                    // P1's key and give a single row.
                    if ( topProjectsOnly && projectDoc != null ) {
                        ProjectDocument topPD = consolidatedProjects.getTopProject( projectLink );
                        if ( topPD != null ) {
                            projectDoc = topPD.getDocument();
                        }
                        projectLink = projectDoc.stringValue( "Project" );
                    }
                    // The sort key pairs the display name with the link, so rows are ordered by
                    // name and two projects with the same name still get separate rows. Repeated
                    // jobs of one project just overwrite the same entry.
                    projectsByProjectName.put( new SimpleCompoundComparable( projectDoc.getDisplayName( false ), projectLink ),
                            projectDoc
                    );
                    List jobsForProject = ( List ) jobsByProject.get( projectLink );
                    if ( jobsForProject == null ) {
                        jobsForProject = new ArrayList();
                        jobsByProject.put( projectLink, jobsForProject );
                    }
                    jobsForProject.add( rankingJob );
                }
            }
        }
        // Scanned once, so `fillReportDocuments` knows whether to compute and store
        // TimeToCompletion for every row.
        boolean showTimeToCompletion = false;
        for ( ReportColumn iCol : reportDefinition.getInternalColumns() ) {
            if ( iCol.getFieldName().equals( "TimeToCompletion" ) ) {
                showTimeToCompletion = true;
                break;
            }
        }
        // one report line per project:
        for ( Iterator i = projectsByProjectName.values().iterator(); i.hasNext(); ) {
            Document projectDoc = ( Document ) i.next();
            String projectLink = projectDoc.stringValue( "Project" );
            List jobsForProject = ( List ) jobsByProject.get( projectLink );
            fillReportDocuments( projectDoc, jobsForProject,
                    topProjectsOnly, useTimeTrackings,
                    start, end, consolidatedTimes, reportDefinition, showTimeToCompletion
            );
        }
    }


    /**
     * Registers the chart with the registry.
     */
    @Override
    public void registerChart() {
        // register in chart registry:
        ChartRegistry.registerChart( "ProjectChart", "PerformProjectDelta", getClass() );
    }


    /**
     * Chart type of this chart.
     */
    public byte getType() {
        return 2;
    }


    /**
     * Returns sample report definitions for this chart.
     *
     * @return the array of created templates.
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // The single sample is whatever template is registered under ProjectDelta. This is the
        // same lookup `createTemplate` uses to decide whether the template already exists.
        DocumentTemplate templates[] = new DocumentTemplate[1];
        templates[0] = application.getTemplate( chartDocumentType );
        return templates;
        // EOF createReportSamples()
    }


    /**
     * Captions are gathered in a `TreeSet`, so they come out sorted and duplicates collapse. For
     * example, "Beta", "Alpha", "Beta" become "Alpha; Beta". A project without managers gives the
     * result of joining an empty set.
     */
    private String getProjectManagers( Document project ) {
        SortedSet result = new TreeSet();
        ValueList managers = project.collectionValue( "ProjectManagers" );
        for ( int i = 0; i < managers.size(); i++ ) {
            result.add( application.getCaption( managers.get( i ).documentLinkValue(), false ) );
        }
        return CollectionUtils.toString( result, "; " );
    }


    /**
     * Marks this chart's report as designable.
     */
    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    /**
     * Derives its own top-project flag from the customization instead of reading the field, and
     * passes it to `createTemplate`. `showCaptionFields` must already be set before this runs.
     */
    @Override
    public void createSessionTemplates( Application application ) {
        boolean useTopProject = false;
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Document customizingDocument = projectile.getCustomization( "Projectile" );
        if ( customizingDocument != null &&
                customizingDocument.hasValue( "ShowTopProjectInChart" ) &&
                customizingDocument.booleanValue( "ShowTopProjectInChart" ) ) {
            useTopProject = true;
        }
        createTemplate( useTopProject, application );

    } // EOF createSessionTemplates()


    /**
     * This chart registers only session templates, so there is nothing to create globally.
     */
    @Override
    public void createGlobalTemplates() {
        // nothing to do:
    }
}
