/*
 * Builds a project status report as an RTF file and prepares the dialog document that feeds it.
 * showDialog creates the dialog document for a project. It presets the remaining own-effort cost,
 * the last recorded completion state and two performance figures, then hands the document to
 * inheritFromLast, which copies fields from the newest earlier report, saves the document and
 * shows it. printReport loads the linked project and sets the two static flags from the fields
 * present. It then writes the main page, an optional addition page and an earned-value chart
 * through one IOWriter, pushing each written token into a TemplateReplacer under a placeholder
 * key. The page and chart methods read those flags, so they are only correct after printReport has
 * set them.
 */
package de.norvovex.util.projectReport;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.itext.RtfWriter;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.charts.projectCharts.ProjectPlan;
import de.norvovex.consolidator.TimeTrackingConsolidator;
import de.norvovex.modules.earnedValue.EarnedValueModule;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Status;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Has only static members. The two boolean flags below are class-wide, so every printReport call
 * resets them for all later calls to the page and chart methods.
 */
public class ProjectReportDialog {

    /**
     * Caption category used for every localized label in the report and for the missing-template
     * message in showDialog.
     */
    public static final String CAPTION_CATEGORY = "AareonStatusReport";

    /**
     * Set by printReport to true when the project has the fields TimePlanning, ActEffortSum and
     * Profit2. When true, createReportPage returns at once. The chart then uses target times,
     * per-job earned values, remaining times and the project totals, and also gets a smaller
     * height and its own axis captions.
     */
    private static boolean version2183 = false;
    /**
     * Set by printReport to false when the dialog has both AchievementNote and CostsNote. The
     * earned-value chart is drawn only while this is true.
     */
    private static boolean useClassicEVA = true;

    /**
     * Prepares a new ProjectReportDialog document for the given project, or shows an error dialog
     * when that template does not exist. The new document gets a link to the project, the
     * remaining own effort as a cost, and, when the template offers them, the latest
     * percent-complete state and the cost and time performance figures. inheritFromLast then fills
     * inheritable fields from the previous report, validates, saves and shows the document.
     */
    public static void showDialog( Document project )
            throws DatastoreException, ApplicationException {

        Application application = project.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        String type = "ProjectReportDialog";
        // The whole preparation depends on the template being defined; otherwise the else branch
        // only reports the template name and creates nothing.
        if( application.getTemplate( type )!=null ) {
            Document dialogDoc = application.createDocument( type );
            dialogDoc.setValue( "Project", new DocumentLink( project ) );

            // The hourly production price is divided by 8 and stays 0 when the config value is
            // null, which makes OwnEffort 0 as well. For example, an hourly price of 80 gives a
            // jobPrice of 10.
            double jobPrice = 0;
            ConfigDocument configDoc = projectile.getConfig();
            if( !configDoc.getHourlyPriceProduction().isNull() )
                jobPrice = configDoc.getHourlyPriceProduction().doubleValue() / 8.0;

            double effortsRest = 0;
            Project projectEntity = new ProjectDocument( project );
            EntityList<Job> jobList = projectEntity.findAllJobs();
            // effortsRest adds up (estimated - actual) * jobPrice over all jobs of the project.
            // For example, a job estimated at 40 with 25 tracked and a jobPrice of 10 contributes
            // 150. Jobs with more tracked than estimated time reduce the total, so the result can
            // be negative.
            for( int i=0; i<jobList.size(); i++ ) {
                Job job = jobList.getEntity( i );

                double estimatedTime = job.getEstimatedTime();
                double actualTime = job.getActualTime();

                double jobEstCosts = estimatedTime * jobPrice;
                double jobActCosts = actualTime * jobPrice;

                effortsRest += jobEstCosts;
                effortsRest -= jobActCosts;
            }
            dialogDoc.setValue( "OwnEffort", effortsRest );

            // Runs only when the template has PercentCompleted and that field carries the property
            // PresetWithLastProjectState set to true. A missing property defaults to "0", which
            // reads as false.
            if( dialogDoc.hasValue( "PercentCompleted" ) &&
                    dialogDoc.getProperty( "PercentCompleted", "PresetWithLastProjectState", new Value( "0" ) ).
                            booleanValue() ) {

                // Change notification is off for this one assignment and switched back on at the
                // end of the block. An exception from the query in between would leave it off.
                dialogDoc.setNotifyOn(false);

                // Starts as an empty double value, so a project with no State records gets this
                // empty value in PercentCompleted rather than 0.
                Value stateValue = new Value( Value.TYPE_DOUBLE );

                Query stateQuery = Query.create( false, "State" );
                stateQuery.add( Query.exp( "Project", "=", new Value( project ) ) );
                SQLDatastore.earlyLoad( stateQuery, "State" );
                // The sort is descending by ReportDate, so document 0 of the result is the newest
                // State of the project.
                stateQuery.sort( "ReportDate", false );
                CollectionDocument queryResult = application.perform( stateQuery );
                if( queryResult.getDocumentCount() > 0 ) {
                    stateValue = new Value( queryResult.getDocument(0).doubleValue( "State" ) );
                }

                dialogDoc.setValue( "PercentCompleted", stateValue);

                dialogDoc.setNotifyOn(true);
            }

            // Both performance fields must exist in the template and the Project link must be set.
            // The project is reloaded from that link rather than using the parameter directly.
            if( dialogDoc.hasValue("CostPerformanceEstimatedProject") && dialogDoc.hasValue("TimePerformanceEstimatedProject")
                    && J.notNull(dialogDoc.getValue("Project")) ) {
                Document projectDoc = application.load( dialogDoc.documentLinkValue("Project") );

                FigureParam figureParam = BasicParam.total( projectDoc, false );
                // The figures are requested for the whole project (BasicParam.total) with a
                // maximum age of 0.0. Only the plain double of each result is stored in the
                // dialog.
                FigureAgeDefinition maxAge = new FigureAgeDefinition( 0.0 );

                Result costPerformanceResult = projectDoc.getFigure( application.getFiguresManager(),
                        projectDoc.getIndex("CostPerformanceEstimatedProject"),
                        figureParam, maxAge, true );
                dialogDoc.setValue( "CostPerformanceEstimatedProject", costPerformanceResult.getValue().getValue().doubleValue() );

                Result timePerformanceResult = projectDoc.getFigure( application.getFiguresManager(),
                        projectDoc.getIndex("TimePerformanceEstimatedProject"),
                        figureParam, maxAge, true );
                dialogDoc.setValue( "TimePerformanceEstimatedProject", timePerformanceResult.getValue().getValue().doubleValue() );
            }

            // Must come last, because it saves the dialog document with every preset value made
            // above.
            inheritFromLast( dialogDoc );
        } else {
            // Error path: a view with a one-line dialog naming the missing template type is shown,
            // and no document is created.
            View view = application.getViewManager().createView();
            String message =
                    new LocalizedString( CAPTION_CATEGORY, "Template \"$0\" is missing", type )
                            .toString( application );
            view.showDialog( new ViewDialog(
                    (byte) 1,
                    message,
                    null ) );
            application.show( view );
        }
    }

    /**
     * Writes the report for a filled-in dialog document to an RTF file and, unless openOffice is
     * true, offers it for download. It returns silently when the dialog is null, when its Project
     * link is null, or when the project cannot be loaded. I/O and application errors are only
     * logged, so callers get no failure signal.
     */
    public static void printReport( Document dialogDoc, TemplateReplacer templateReplacer, boolean openOffice ) {
        if( dialogDoc==null ) {
            return;
        }
        Application application = dialogDoc.getApplication();
        if( dialogDoc.getValue( "Project" ).isNull() ) {
            return;
        }

        DocumentLink projectLink = dialogDoc.documentLinkValue( "Project" );
        // The project is loaded with access control off. An AccessException is swallowed without
        // logging, which leaves project null and ends the method at the next check.
        projectLink.setAccessControl( false );
        Document project = null;
        try {
            project = application.getDocument( projectLink );
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
            application.log(ex);
        }
        if( project==null ) {
            return;
        }

        // Both static flags are recomputed here, before any page is written, because
        // createReportPage and createEVAGraph read them instead of taking parameters.
        version2183 = project.hasValue("TimePlanning") &&
                project.hasValue("ActEffortSum") &&
                project.hasValue("Profit2");

        // Like version2183, this static flag is recomputed on every print.
        useClassicEVA = !( dialogDoc.hasValue("AchievementNote") && dialogDoc.hasValue("CostsNote") );

        Projectile projectile = application.getComponentOfType( Projectile.class );
        Document aareonReportConfig = projectile.getCustomization( "AareonReports" );

        // The output directory defaults to "./reports", relative to the working directory, unless
        // the report customization sets PfadReport. mkdirs creates missing directories and does
        // nothing when they already exist.
        String path = "./reports";
        if( aareonReportConfig.hasValue( "PfadReport" ) && !aareonReportConfig.getValue( "PfadReport" ).isNull() ) {
            path = aareonReportConfig.stringValue( "PfadReport" );
        }
        String printFileName = path;
        new File( printFileName ).mkdirs();
        String type = "Statusbericht_";
        // The file name combines the directory, "Statusbericht_", the project's Project value and
        // ".rtf". For example, "./reports" and "P-100" give ./reports/Statusbericht_P-100.rtf. An
        // existing file of that name is overwritten by the FileOutputStream.
        printFileName += File.separator + type +
                project.stringValue( "Project" ) + ".rtf";
        try {
            FileOutputStream out = new FileOutputStream( printFileName );

            IOWriter writer = new RtfWriter( out );

            // Time-tracking consolidation is switched off while the page is computed. The finally
            // block always sets it back to true, whatever its state was before the call.
            TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
            try {
                createReportPage( dialogDoc, project, aareonReportConfig, out, writer, templateReplacer );
            }
            finally {
                TimeTrackingConsolidator.setActive( true, application.currentTransaction() );
            }

            //zusätzliche Report Seite welche nur generiert wird, wenn die neuen Felder im Report vorhanden sind
            if( dialogDoc.hasValue("Fundamentals") ) {
                createReportPageAddition( dialogDoc, project, aareonReportConfig, out, writer, templateReplacer );
            }

            // The chart is written after the pages, so in the RTF it follows them. It runs with
            // the same consolidation switch-off as the main page.
            if( useClassicEVA ) {
                TimeTrackingConsolidator.setActive( false, application.currentTransaction() );
                try {
                    createEVAGraph( dialogDoc, project, path, writer, templateReplacer );
                } finally {
                    TimeTrackingConsolidator.setActive( true, application.currentTransaction() );
                }
            }

            // The writer is closed before the underlying stream so that it can flush its final
            // tokens into the still-open file.
            writer.close();
            out.close();

            // The download fileset is rooted at "$statusReports/" and lists only the bare file
            // name, so it relies on that location resolving to the directory the file was written
            // to. The application must be a ServletApplication for the casts to succeed.
            if( !openOffice ) {
                DownloadableFileset fileset = new DownloadableFileset( "$statusReports/", (ServletApplication) application, false );
                String fileName = type + project.stringValue( "Project" ) + ".rtf";
                fileset.add( fileName );
                FilesetView filesetView = new FilesetView( (ServletApplication)application, type, fileset, "_new" );
                application.show( filesetView );
            }

        } catch (BsmException ex) {
            application.log( ex );
        } catch (FileNotFoundException ex) {
            application.log( ex );
        } catch (IOException ex) {
            application.log( ex );
        }
    }

    /**
     * Groups every job of the project by phase into three sorted maps of summed Effort objects.
     * Index 0 holds all jobs, index 1 internal jobs and index 2 external jobs. A job with a
     * progress calculation is counted a second time under averagePhaseCaption in each map it lands
     * in. If that caption equals a phase name (for example both empty by default), the job's
     * effort is added twice to the same key.
     */
    private static SortedMap<String,Effort>[] calculatePhaseEffort( Document project, String noPhaseCaption, String averagePhaseCaption, double jobPrice ) {

        SortedMap<String,Effort> sumEffortsMap = new TreeMap<String,Effort>();
        SortedMap<String,Effort> internalEffortsMap = new TreeMap<String,Effort>();
        SortedMap<String,Effort> externalEffortsMap = new TreeMap<String,Effort>();

        Application application = project.getApplication();
        Project projectEntity = new ProjectDocument( project );
        EntityList<Job> jobList = projectEntity.findAllJobs();

        TimeTrackingCache timeTrackingCache = new TimeTrackingCache();

        boolean preCaching = true; // Switch to enable or disable caching
        if( preCaching ) {
            FlatListConfiguration GET_ALL_JOBS = new FlatListConfiguration();
            GET_ALL_JOBS.setIncludeRoot( true );
            GET_ALL_JOBS.addJobs();
            GET_ALL_JOBS.addProjects();
            GET_ALL_JOBS.setIncludeProjects( false );
            Map<String,Job> jobsById = new HashMap<String,Job>();
            for( Job job : jobList ) {
                jobsById.put( job.getId(), job );
            }
            // Because preCaching is fixed to true, the cache handed to Effort.createEffort is
            // always TimeTrackingCache.NO_CACHE.
            timeTrackingCache = TimeTrackingCache.NO_CACHE;
        }


        for( int i=0; i<jobList.size(); i++ ) {

            Job job = jobList.getEntity( i );

            boolean internalEffort = true;
            boolean avgEffort = false;

            Employee employee = job.getEmployee();
            // A job without an employee or status counts as internal effort.
            String employeeStatus = employee!=null ? employee.getStatus() : null;
            // Only these three status strings, compared case-sensitively, make a job external. Any
            // other status, including null, leaves it internal.
            if( "External".equals( employeeStatus ) || "AbstractExternal".equals( employeeStatus ) ||
                    "Freelancer".equals( employeeStatus )
            ) {
                internalEffort = false;
            }

            // Jobs without a phase collect under noPhaseCaption, which is the empty string when
            // the customization leaves KeinePhase unset.
            String phase = noPhaseCaption;
            if( job.getHasProgressCalculation() && job.getProgressCalculation()!=null ) {
                avgEffort = true;
            }
            if( job.getHasPhase() && job.getPhase()!=null ) {
                phase = job.getPhase();
            }

            // Each job's Effort is built once and then added into up to four map entries: the sum
            // map and either the internal or the external map, each under its phase and, when
            // averaged, under the average caption.
            Effort effort = Effort.createEffort( job, application, jobPrice, timeTrackingCache );

            // Merge pattern used for every map: the first job of a key is stored as is, and later
            // ones replace the entry with Effort.add of the old and new value. For example, two
            // jobs in phase "Design" end up as one entry holding their combined effort.
            if( sumEffortsMap.containsKey( phase ) ) {
                Effort sumEffort = sumEffortsMap.get( phase );
                sumEffort = Effort.add( sumEffort, effort );
                sumEffortsMap.put( phase, sumEffort );
            }
            else {
                sumEffortsMap.put( phase, effort );
            }
            if( avgEffort ) {
                if( sumEffortsMap.containsKey( averagePhaseCaption ) ) {
                    Effort sumEffort = sumEffortsMap.get( averagePhaseCaption );
                    sumEffort = Effort.add( sumEffort, effort );
                    sumEffortsMap.put( averagePhaseCaption, sumEffort );
                }
                else {
                    sumEffortsMap.put( averagePhaseCaption, effort );
                }
            }

            if( internalEffort ) {
                if( internalEffortsMap.containsKey( phase ) ) {
                    Effort sumEffort = internalEffortsMap.get( phase );
                    sumEffort = Effort.add( sumEffort, effort );
                    internalEffortsMap.put( phase, sumEffort );
                }
                else {
                    internalEffortsMap.put( phase, effort );
                }
                if( avgEffort ) {
                    if( internalEffortsMap.containsKey( averagePhaseCaption ) ) {
                        Effort sumEffort = internalEffortsMap.get( averagePhaseCaption );
                        sumEffort = Effort.add( sumEffort, effort );
                        internalEffortsMap.put( averagePhaseCaption, sumEffort );
                    }
                    else {
                        internalEffortsMap.put( averagePhaseCaption, effort );
                    }
                }
            }
            else {

                if( externalEffortsMap.containsKey( phase ) ) {
                    Effort sumEffort = externalEffortsMap.get( phase );
                    sumEffort = Effort.add( sumEffort, effort );
                    externalEffortsMap.put( phase, sumEffort );
                }
                else {
                    externalEffortsMap.put( phase, effort );
                }
                if( avgEffort ) {
                    if( externalEffortsMap.containsKey( averagePhaseCaption ) ) {
                        Effort sumEffort = externalEffortsMap.get( averagePhaseCaption );
                        sumEffort = Effort.add( sumEffort, effort );
                        externalEffortsMap.put( averagePhaseCaption, sumEffort );
                    }
                    else {
                        externalEffortsMap.put( averagePhaseCaption, effort );
                    }
                }
            }

        }

        // The generic array is created raw, since Java cannot instantiate an array of a
        // parameterized type. The fixed index order 0 sum, 1 internal, 2 external is what
        // createReportPage relies on.
        SortedMap<String,Effort>[] ret = new SortedMap[3];
        ret[0] = sumEffortsMap;
        ret[1] = internalEffortsMap;
        ret[2] = externalEffortsMap;
        return ret;
    }

    /**
     * Writes the main status page: a header table, the overall assessment, decisions, project
     * remarks, three time tables, a cost table and the deadline table. Every token is also handed
     * to the TemplateReplacer under a fixed placeholder key. The method returns at once when
     * version2183 is set. Formatter and application errors are logged and end the page early.
     */
    private static void createReportPage( Document dialogDoc, Document project, Document aareonReportConfig, FileOutputStream out,
                                          IOWriter writer, TemplateReplacer templateReplacer ) {

        if( version2183 ) {
            return;
        }

        Application application = project.getApplication();
        de.norvovex.project.Project projectUtil = new de.norvovex.project.Project( project );

        // Captions and hours per day come from the report customization. Each defaults to an empty
        // string or 0 when its field is missing or null.
        String averagePhaseCaption = "";
        if( aareonReportConfig.hasValue( "DurchschnittPhase" ) && !aareonReportConfig.getValue( "DurchschnittPhase" ).isNull() ) {
            averagePhaseCaption = aareonReportConfig.stringValue( "DurchschnittPhase" );
        }

        String noPhaseCaption = "";
        if( aareonReportConfig.hasValue( "KeinePhase" ) && !aareonReportConfig.getValue( "KeinePhase" ).isNull() ) {
            noPhaseCaption = aareonReportConfig.stringValue( "KeinePhase" );
        }

        // hoursPerDay stays 0 unless HoursPerDay is configured, and it is passed unchanged to
        // Effort.printEffortTimes for all three time tables.
        double hoursPerDay = 0;
        if( aareonReportConfig.hasValue( "HoursPerDay" ) && !aareonReportConfig.getValue( "HoursPerDay" ).isNull() ) {
            hoursPerDay = aareonReportConfig.doubleValue( "HoursPerDay" );
        }

        String newLine = "\n";
        // numberFormat shows two decimals with grouping, for example 1234.5 as "1,234.50", with
        // separators depending on the default locale. numberFormat2 shows one decimal, for example
        // 59 as "59.0".
        DecimalFormat numberFormat = new DecimalFormat( "#,##0.00" );
        DecimalFormat numberFormat2 = new DecimalFormat( "0.0" );

        try {

            // Both performance figures are recalculated with age 0.0 before their values are read
            // from the project, rounded to two decimals and placed in the template.
            project.recalculateFigure( "CostPerformanceEstimatedProject", new FigureAgeDefinition( 0.0 ), false, true, true );
            project.recalculateFigure( "TimePerformanceEstimatedProject", new FigureAgeDefinition( 0.0 ), false, true, true );

            templateReplacer.replace( "_CostPerformanceEstimatedProject", StringUtils.printPrecision(
                    project.doubleValue( "CostPerformanceEstimatedProject" ), 2 ) );
            templateReplacer.replace( "_TimePerformanceEstimatedProject", StringUtils.printPrecision(
                    project.doubleValue( "TimePerformanceEstimatedProject" ), 2 ) );

            // The page-level document token must be written before any content, so that landscape
            // orientation, font and 10 pt size apply to the whole file.
            com.cyteto.v20.format.token.Document fdocument = new com.cyteto.v20.format.token.Document();
            fdocument.setLandscape( true );
            fdocument.setFont( (byte) 2 );
            fdocument.setFontSize( 10F );
            writer.write( fdocument );

            String topic;

            topic = application.getCaption( CAPTION_CATEGORY, "Statusreport" );
            Text text = Text.line( topic );
            text.setFontSize( 20F );
            text.setBold( true );
            writer.write( text );
            // Each token goes both to the RTF writer and, as its token string, to the
            // TemplateReplacer under a placeholder such as "_TopicStatusreport". A template can
            // therefore reuse the same content.
            templateReplacer.replace( "_TopicStatusreport", text.getTokenString() );

            writer.write( Text.line( "" ) );

            // Cells written after a table fill it row by row from left to right, and
            // writer.close(table) ends it. Three header cells therefore make exactly one row here.
            Table table = new Table( 3 );
            table.setBorder( 2 );
            table.setCellspacing( 0 );
            table.setCellpadding( 2 );
            writer.write( table );

            String projectDescription = project.stringValue( "Description" );
            String projectNumber = project.stringValue( "Project" );
            // The Number field, when set, replaces the Project identifier shown as the project
            // number.
            if( !project.getValue( "Number" ).isNull() ) {
                projectNumber = project.stringValue( "Number" );
            }

            SimpleCell sc = new SimpleCell ( application.getCaption( CAPTION_CATEGORY, "Project title" ) + newLine + newLine
                    + projectDescription + newLine +
                    newLine + application.getCaption( CAPTION_CATEGORY, "Project No." ) + newLine + newLine + projectNumber );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_ProjectTitle", sc.getTokenString() );

            // The creator shown is the current Projectile user. Customer name and number stay
            // empty unless the project has a Customer value that resolves to a document.
            Document user = application.getComponentOfType( Projectile.class ).getUser();
            String userName = "";
            if( user!=null ) {
                userName = user.getDisplayName( false );
            }
            String customerName = "";
            String customerNumber = "";
            if( !project.getValue( "Customer" ).isNull() ) {
                Document customer = projectUtil.getCustomer();
                if( customer!=null ) {
                    customerName = customer.getDisplayName( false );
                    customerNumber = customer.stringValue( "ContactNumber" );
                }
            }

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Created by" ) + newLine + newLine +
                    userName + newLine + newLine
                    + application.getCaption( CAPTION_CATEGORY, "Customer" ) + newLine + newLine + customerName );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_CreatedByAndCustomer", sc.getTokenString() );

            DateTime today = application.now();

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Date" ) + newLine + newLine +
                    today.getDateString() + newLine + newLine
                    + application.getCaption( CAPTION_CATEGORY, "Customer No." ) + newLine + newLine + customerNumber );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_DateAndCustomer", sc.getTokenString() );

            writer.close( table );

            String space = "                       ";

            topic = application.getCaption( CAPTION_CATEGORY, "Total Assessment" );
            text = Text.line( topic );
            text.setFontSize( 16F );
            text.setBold( true );
            writer.write( text );
            templateReplacer.replace( "_TopicTotalAssessment", text.getTokenString() );

            // Assessment table with three columns: a colored label, the check-box cell and a
            // comment. The four rows run from level 3 (critical) down to level 0 (ahead).
            Table table2 = new Table( 3 );
            table2.setBorder( 2 );
            table2.setCellspacing( 0 );
            table2.setCellpadding( 2 );

            writer.write( table2 );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Status" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_StatusText", sc.getTokenString() );

            sc = new SimpleCell( " " );
            sc.setBorder( 1 );
            writer.write( sc );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Brief Annotation" ) + space );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_BriefAnnotation", sc.getTokenString() );

            String critText = application.getCaption( CAPTION_CATEGORY, "Critical" ) + newLine +
                    application.getCaption( CAPTION_CATEGORY, "(Project completion is in danger)" );
            sc = new SimpleCell( critText );
            sc.setBorder( 1 );
            sc.setForegroundColor( java.awt.Color.RED );
            writer.write( sc );
            templateReplacer.replace( "_CritText", sc.getTokenString() );

            // level is decremented after each row, so the rows get 3, 2, 1 and 0. checkBoxes puts
            // an X beside Deadlines, Costs or Quality when DeadlineState, CostState or
            // QualityState equals the row's level. For example, CostState 2 marks Costs in the
            // Problematic row.
            int level = 3;
            String checkBoxes = checkBoxes( dialogDoc, level );
            sc = new SimpleCell ( checkBoxes );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_CheckBox1", sc.getTokenString() );

            String commentCritical = " ";
            // Each comment defaults to a single space and is padded with the spaces string before
            // it goes into its cell.
            if( !dialogDoc.getValue( "CriticalComment" ).isNull() ) {
                commentCritical = dialogDoc.stringValue( "CriticalComment" );
            }
            sc = new SimpleCell ( commentCritical + space );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_CommentCritical", sc.getTokenString() );

            level--;

            String probText = application.getCaption( CAPTION_CATEGORY, "Problematic" ) + newLine +
                    application.getCaption( CAPTION_CATEGORY, "(behind plan)" );
            sc = new SimpleCell( probText );
            sc.setBorder( 1 );
            java.awt.Color brown = new java.awt.Color( 163,83,26 );
            sc.setForegroundColor( brown );
            writer.write( sc );
            templateReplacer.replace( "_ProblematicText", sc.getTokenString() );

            checkBoxes = checkBoxes( dialogDoc, level );
            sc = new SimpleCell ( checkBoxes );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_CheckBox2", sc.getTokenString() );

            String commentProblematic = " ";
            if( !dialogDoc.getValue( "ProblemComment" ).isNull() ) {
                commentProblematic = dialogDoc.stringValue( "ProblemComment" );
            }
            sc = new SimpleCell ( commentProblematic + space );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_ProblemComment", sc.getTokenString() );

            level--;

            String planText = application.getCaption( CAPTION_CATEGORY, "As planned" ) + newLine +
                    application.getCaption( CAPTION_CATEGORY, "(within plan)" );
            sc = new SimpleCell( planText );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_PlanText", sc.getTokenString() );

            checkBoxes = checkBoxes( dialogDoc, level );
            sc = new SimpleCell ( checkBoxes );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_CheckBox3", sc.getTokenString() );

            String commentPlanned = " ";
            if( !dialogDoc.getValue( "PlannedComment" ).isNull() ) {
                commentPlanned = dialogDoc.stringValue( "PlannedComment" );
            }
            sc = new SimpleCell ( commentPlanned + space );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_PlannedComment", sc.getTokenString() );

            level--;

            String aheadText = application.getCaption( CAPTION_CATEGORY, "Ahead" ) + newLine +
                    application.getCaption( CAPTION_CATEGORY, "(ahead of plan)" );
            sc = new SimpleCell( aheadText );
            sc.setBorder( 1 );
            java.awt.Color green = new java.awt.Color( 75,155,48 );
            sc.setForegroundColor( green );
            writer.write( sc );
            templateReplacer.replace( "_AheadText", sc.getTokenString() );

            checkBoxes = checkBoxes( dialogDoc, level );
            sc = new SimpleCell ( checkBoxes );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_CheckBox4", sc.getTokenString() );

            String commentAhead = " ";
            if( !dialogDoc.getValue( "AheadComment" ).isNull() ) {
                commentAhead = dialogDoc.stringValue( "AheadComment" );
            }
            sc = new SimpleCell ( commentAhead + space );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_AheadComment", sc.getTokenString() );

            writer.close( table2 );
            topic = application.getCaption( CAPTION_CATEGORY, "Need for Decision" );
            text = Text.line( topic );
            text.setFontSize( 16F );
            text.setBold( true );
            writer.write( text );
            templateReplacer.replace( "_TopicNeedForDecision", text.getTokenString() );

            Table table3 = new Table( 3 );
            table3.setBorder( 2 );
            table3.setCellspacing( 0 );
            table3.setCellpadding( 2 );

            writer.write( table3 );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Need for decision and consequences" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_NeedForDecisionAndConsequences", sc.getTokenString() );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Who" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_Who", sc.getTokenString() );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Until when" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_UntilWhen", sc.getTokenString() );

            // Decision rows 1 to 10 read DecisionText<n>, DecisionEmployee<n> and DecisionDate<n>.
            // Rows 1 to 4 are always written, even when empty. Later rows appear only when one of
            // their three values is set. For example, with only DecisionText6 filled, rows 1 to 4
            // and 6 are written, and the placeholders for rows 5 and 7 to 10 are never replaced.
            for( int i=0; i<10; i++ ) {
                String demandText = "";
                String demandEmployee = "";
                String demandDate = "";

                int rowIndex = i+1;
                if( !dialogDoc.getValue( "DecisionText" + rowIndex ).isNull() ) {
                    demandText = dialogDoc.stringValue( "DecisionText" + rowIndex );
                }

                if( !dialogDoc.getValue( "DecisionEmployee" + rowIndex ).isNull() ) {
                    // The employee link is rendered through application.getCaption instead of a
                    // stored text.
                    demandEmployee = application.getCaption( dialogDoc.documentLinkValue( "DecisionEmployee" + rowIndex ), false);
                }

                if( !dialogDoc.getValue( "DecisionDate" + rowIndex ).isNull() ) {
                    demandDate = dialogDoc.stringValue( "DecisionDate" + rowIndex);
                }

                if( i<4 || !demandText.equals( "" ) || !demandDate.equals( "" ) || !demandEmployee.equals( "" ) ) {
                    sc = new SimpleCell ( demandText );
                    sc.setBorder( 1 );
                    writer.write( sc );
                    templateReplacer.replace( "_DemandText" + rowIndex, sc.getTokenString() );

                    sc = new SimpleCell ( demandEmployee );
                    sc.setBorder( 1 );
                    writer.write( sc );
                    templateReplacer.replace( "_DemandEmployee" + rowIndex, sc.getTokenString() );

                    sc = new SimpleCell ( demandDate );
                    sc.setBorder( 1 );
                    writer.write( sc );
                    templateReplacer.replace( "_DemandDate" + rowIndex, sc.getTokenString() );
                }
            }

            writer.close( table3 );
            topic = application.getCaption( CAPTION_CATEGORY, "Annotation to Process of Project" );
            text = Text.line( topic );
            text.setFontSize( 16F );
            text.setBold( true );
            writer.write( text );
            templateReplacer.replace( "_TopicAnnotationToProcessOfProject", text.getTokenString() );

            // Each remark block is its own one-column table, so the header cell and the remark
            // text stack vertically.
            Table table41 = new Table( 1 );
            table41.setBorder( 2 );
            table41.setCellspacing( 0 );
            table41.setCellpadding( 2 );

            writer.write( table41 );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Positive" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_Positive", sc.getTokenString() );

            String remarkPositive = " ";
            if( !dialogDoc.getValue( "RemarkPositive" ).isNull() ) {
                remarkPositive = dialogDoc.stringValue( "RemarkPositive" );
            }
            sc = new SimpleCell( remarkPositive );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_RemarkPositive", sc.getTokenString() );

            writer.close( table41 );

            Table table42 = new Table( 1 );
            table42.setBorder( 2 );
            table42.setCellspacing( 0 );
            table42.setCellpadding( 2 );

            writer.write( table42 );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Negative" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_Negative", sc.getTokenString() );

            String remarkNegative = " ";
            if( !dialogDoc.getValue( "RemarkNegative" ).isNull() ) {
                remarkNegative = dialogDoc.stringValue( "RemarkNegative" );
            }
            sc = new SimpleCell( remarkNegative );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_RemarkNegative", sc.getTokenString() );

            writer.close( table42 );

            Table table43 = new Table( 1 );
            table43.setBorder( 2 );
            table43.setCellspacing( 0 );
            table43.setCellpadding( 2 );

            writer.write( table43 );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Are there critical factors / risks" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_AreThereCriticalFactorsRisks", sc.getTokenString() );

            String remarkRisks = " ";
            if( !dialogDoc.getValue("RemarkRisks").isNull() ) {
                remarkRisks = dialogDoc.stringValue( "RemarkRisks" );
            }
            sc = new SimpleCell( remarkRisks );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_RemarkRisks", sc.getTokenString() );

            writer.close( table43 );

            Table table44 = new Table( 1 );
            table44.setBorder( 2 );
            table44.setCellspacing( 0 );
            table44.setCellpadding( 2 );

            writer.write( table44 );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Did change request arise which had not been priorly agreed upon" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_DidChangeRequestAriseWhichHadNotBeenPriorlyAgreedUpon", sc.getTokenString() );

            String changeRequests = " ";
            if( !dialogDoc.getValue( "ChangeRequests" ).isNull() ) {
                changeRequests = dialogDoc.stringValue( "ChangeRequests" );
            }
            sc = new SimpleCell( changeRequests );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_ChangeRequests", sc.getTokenString() );

            writer.close( table44 );

            writer.write( Text.line( "" ));

            // The estimated end is kept twice: as text for its cell and as a date for the day
            // calculation. Without a value the text is a single space and the date stays null.
            DateTime estProjectEndDate = null;
            String estProjectEnd = " ";
            if( !dialogDoc.getValue( "EstimatedProjectEnd" ).isNull() ) {
                estProjectEnd = dialogDoc.stringValue( "EstimatedProjectEnd" );
                estProjectEndDate = dialogDoc.dateValue( "EstimatedProjectEnd" );
            }

            Projectile projectile = application.getComponentOfType( Projectile.class );

            // Same per-unit price as in showDialog, derived from the hourly production price
            // divided by 8 and 0 when that price is null.
            double jobPrice = 0;
            ConfigDocument configDoc = projectile.getConfig();
            if( !configDoc.getHourlyPriceProduction().isNull() ) {
                jobPrice = configDoc.getHourlyPriceProduction().doubleValue() / 8.0;
            }

            Map<String,Effort>[] efforts = calculatePhaseEffort( project, noPhaseCaption, averagePhaseCaption, jobPrice );

            Map<String,Effort> sumEfforts = efforts[0];
            Map<String,Effort> internalEfforts = efforts[1];
            Map<String,Effort> externalEfforts = efforts[2];

            // Table numbers 1 to 3 suffix the placeholder keys of the three time tables, and 4
            // those of the cost table, so each table's header keys stay distinct in the template.
            addEffortTableTime( application, "Total effort state", averagePhaseCaption, hoursPerDay, sumEfforts, writer, templateReplacer, 1 );

            addEffortTableTime( application, "Internal effort state", averagePhaseCaption, hoursPerDay, internalEfforts, writer, templateReplacer, 2 );

            addEffortTableTime( application, "External effort state", averagePhaseCaption, hoursPerDay, externalEfforts, writer, templateReplacer, 3 );

            // The returned order is third-party budget, real-cost budget, third-party actual,
            // real-cost actual, matching how addEffortTableCost reads costs[0..3].
            double[] costs = sumBudgetAndDirectCosts( application, projectUtil, aareonReportConfig );

            // ThirdPartyEffort and RealCosts from the dialog are passed on as the remaining
            // amounts of the third-party and real-cost rows.
            double thirdpartyCostRest = dialogDoc.doubleValue( "ThirdPartyEffort" );
            double realCostRest = dialogDoc.doubleValue( "RealCosts" );

            double volumen = 0;
            if(project.hasValue("Volume") && !project.getValue("Volume").isNull()) {
                volumen = project.doubleValue("Volume");
            }

            addEffortTableCost( application, "Cost state", averagePhaseCaption, internalEfforts, costs,
                    thirdpartyCostRest, realCostRest, volumen, writer, templateReplacer, 4 );

            // Ten empty lines separate the cost table from the deadline section.
            for( int i=0; i<10; i++ ) {
                writer.write( Text.line( "" ));
            }

            topic = application.getCaption( CAPTION_CATEGORY, "Dead line status" );
            text = Text.line( topic );
            text.setFontSize( 16F );
            text.setBold( true );
            writer.write( text );
            templateReplacer.replace( "_TopicDeadLineStatus", text.getTokenString() );

            writer.write( Text.line( "" ));

            // Eight-column table: the eight caption cells form the first row and the eight
            // computed values the second.
            Table table7 = new Table( 8 );
            table7.setBorder( 2 );
            table7.setCellspacing( 0 );
            table7.setCellpadding( 2 );

            writer.write( table7 );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Project begin date" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_ProjectBeginDate", sc.getTokenString() );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Target project end" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_TargetProjectEnd", sc.getTokenString() );

            //Erweiterung der Statusseite

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Estimated project begin" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_EstimatedProjectBegin", sc.getTokenString() );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Estimated duration calendar days" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_EstimatedDurationCalendarDays", sc.getTokenString() );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Estimated project end date" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_EstimatedProjectEndDate", sc.getTokenString() );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Duration calendar days" ) );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_DurationCalendarDays", sc.getTokenString() );

            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Difference time" ) + " (KT)" );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_DifferenceTimeKT", sc.getTokenString() );
            sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Difference percent" ) + " (%)" );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_DifferencePerc", sc.getTokenString() );

            DateTime projectBegin = project.dateValue( "ProjectBeginDatePlanning" );
            DateTime projectEnd = project.dateValue( "ProjectEndDatePlanning" );
            // Day counts divide the millisecond difference by 86,400,000 with truncation. For
            // example, 1 January to 1 March of a non-leap year gives 59.
            long calendarDaysPlanned = ( projectEnd.getTime().getTime() - projectBegin.getTime().getTime()) / 86400000;

            // Without an estimated end, estCalendarDays stays 0, which makes the difference equal
            // to the planned days and the percentage 0.
            long estCalendarDays = 0;
            if( estProjectEndDate!=null ) {
                estCalendarDays = ( estProjectEndDate.getTime().getTime() - projectBegin.getTime().getTime()) / 86400000;
            }

            sc = new SimpleCell( projectBegin.getDateString() );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_ProjectBeginDatePlanning", sc.getTokenString() );

            // Taken from the oldest project history entry when it has a planned end date,
            // otherwise from ProjectEndDatePlanning.
            DateTime firstEstimatedProjectEnd = getFirstEstimatedProjectEnd( project );
            sc = new SimpleCell( firstEstimatedProjectEnd.getDateString() );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_FirstEstimatedProjectEnd", sc.getTokenString() );

            sc = new SimpleCell( projectEnd.getDateString() );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_ProjectEnd", sc.getTokenString() );

            sc = new SimpleCell( calendarDaysPlanned );
            sc.setBorder( 1 );
            sc.setNumberFormat( numberFormat2 );
            writer.write( sc );
            templateReplacer.replace( "_CalendarDaysPlanned", sc.getTokenString() );

            sc = new SimpleCell( estProjectEnd );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_EstimatedProjectEnd", sc.getTokenString() );

            sc = new SimpleCell( estCalendarDays );
            sc.setBorder( 1 );
            sc.setNumberFormat( numberFormat2 );
            writer.write( sc );
            templateReplacer.replace( "_EstimatedCalendarDays", sc.getTokenString() );

            // Planned minus estimated days. For example, 59 planned and 70 estimated give -11.
            sc = new SimpleCell( calendarDaysPlanned - estCalendarDays );
            sc.setBorder( 1 );
            writer.write( sc );
            templateReplacer.replace( "_CalendarDaysPlannedMinusEstCalendarDays", sc.getTokenString() );

            // Percent deviation is 100 * planned / estimated - 100, so 59 and 70 give about
            // -15.71. It stays 0 when estimated days are zero or negative, which avoids dividing
            // by zero.
            double daysDiffPercent = 0;
            if( estCalendarDays>0 ) {
                daysDiffPercent =100.0 * (double)calendarDaysPlanned / (double)estCalendarDays - 100.0;
            }
            sc = new SimpleCell( daysDiffPercent );
            sc.setBorder( 1 );
            sc.setNumberFormat( numberFormat );
            writer.write( sc );
            templateReplacer.replace( "_DaysDiffPercent", sc.getTokenString() );

            writer.close( table7 );
        } catch (BsmException ex) {
            application.log(ex);
        }
    }

    /**
     * Writes the addition page, which printReport calls only when the dialog has a Fundamentals
     * field. After four empty lines, each of the 17 fields gets a bold heading captioned from the
     * "Document" category and its text indented by four spaces. The heading goes to placeholder
     * field+"Topic" and the text to the field name itself. A null field still produces its heading
     * and an indentation-only line.
     */
    private static void createReportPageAddition( Document dialogDoc, Document project, Document aareonReportConfig, FileOutputStream out,
                                                   IOWriter writer, TemplateReplacer templateReplacer ) {

        Application application = project.getApplication();

        try {
            writer.write( Text.line( "" ));
            writer.write( Text.line( "" ));
            writer.write( Text.line( "" ));
            writer.write( Text.line( "" ));

            Text text;
            String topic;
            String[] reportFields = new String[] {"Fundamentals", "ShortProjectDescription", "ProjectPurpose",
                    "BusinessEnvironment", "ProjectBackground", "PrematureProjectStop",
                    "ComparisonResultAndPurpose", "QualityPerformanceGoal",
                    "ComparisonTimeAchievedAndPlanned", "ComparisonCostAchievedAndPlanned",
                    "ProjectCooperation", "ProjectOrganization", "ProjectCooperationCommunication",
                    "CompetenceGains", "Experiences", "SuggestionsImprovement", "Miscellaneous"
            };

            for( int i=0; i<reportFields.length; i++) {
                String field = reportFields[i];

                //Titel
                topic = application.getCaption( "Document", field );
                text = Text.line( topic );
                text.setFontSize( 14F );
                text.setBold( true );
                writer.write( text );
                templateReplacer.replace( field+"Topic", text.getTokenString() );

                writer.write( Text.line( "" ));

                String input = "    ";
                if( !dialogDoc.getValue( field ).isNull() ) {
                    input += dialogDoc.stringValue( field );
                }
                Text temp = Text.line( input );
                temp.setFontSize( 10F );
                temp.setBold( false );
                writer.write( temp );
                templateReplacer.replace( field, temp.getTokenString() );
                //Zwischenzeile
                writer.write( Text.line( "" ));
            }
        } catch( BsmException ex ) {
            application.log( ex );
        }
    }

    /**
     * Sums budget and actual costs of the project into third-party and real-cost totals. Every
     * Cost document is classified by the first key of its topmost ancestor, compared with the keys
     * of the configured Fremdleistung and Sachkosten links. If either link is unset, both sets
     * stay empty and all four sums are 0.
     */
    private static double[] sumBudgetAndDirectCosts( Application application, de.norvovex.project.Project projectUtil, Document aareonReportConfig ) {

        DocumentLink thirdPartyCostLink = null;
        DocumentLink realCostLink = null;
        if( !aareonReportConfig.getValue( "Fremdleistung" ).isNull() ) {
            thirdPartyCostLink = aareonReportConfig.documentLinkValue( "Fremdleistung" );
        }
        if( !aareonReportConfig.getValue( "Sachkosten" ).isNull() ) {
            realCostLink = aareonReportConfig.documentLinkValue( "Sachkosten" );
        }

        Map<DocumentLink,DocumentLink> costParentMap = new HashMap<DocumentLink,DocumentLink>();
        Set<DocumentLink> thirdPartyCostLinks = new HashSet<DocumentLink>();
        Set<DocumentLink> realCostLinks = new HashSet<DocumentLink>();

        if( thirdPartyCostLink!=null && realCostLink!=null ) {
            thirdPartyCostLinks.add( thirdPartyCostLink );
            realCostLinks.add( realCostLink );

            Query query = new Query();
            query.setDocumentType( "Cost" );
            query.setAccessControl( false );
            // All Cost documents are read with access control off, and a child-to-parent map is
            // built from each one's ParentCost link.
            CollectionDocument allCosts = application.performQuery( query );
            for( int i=0; i<allCosts.getDocumentCount(); i++ ) {
                Document costDoc = allCosts.getDocument( i );
                costParentMap.put( costDoc.createDocumentLink(), costDoc.documentLinkValue( "ParentCost" ) );
            }

            // alle ebenen durchlaufen
            for( int i=0; i<allCosts.getDocumentCount(); i++ ) {
                Document costDoc = allCosts.getDocument( i );
                DocumentLink costLink = costDoc.createDocumentLink();
                // Follows ParentCost links until one has no parent, so costLink ends at the root
                // of the cost's tree.
                while( costParentMap.get( costLink )!=null ) {
                    costLink = costParentMap.get( costLink );
                }
                // A failed key lookup leaves that key null and is logged, except for the real-cost
                // key, whose failure is ignored silently.
                String costKey = null;
                try{
                    costKey = Links.getFirstKey( application, costLink );
                } catch (DataNotFoundException ex) {
                    application.log( ex );
                }
                String thirdPartyCostKey = null;
                try{
                    thirdPartyCostKey = Links.getFirstKey( application, thirdPartyCostLink );
                } catch (DataNotFoundException ex) {
                    application.log( ex );
                }
                String realCostKey = null;
                try{
                    realCostKey = Links.getFirstKey( application, realCostLink );
                } catch (DataNotFoundException ex) {
                }
                //ordnet die Kostenart anhand des obersten Parents zu
                if( J.equal( costKey, thirdPartyCostKey ) ) {
                    thirdPartyCostLinks.add( costDoc.createDocumentLink() );
                } else if( J.equal( costKey, realCostKey ) ) {
                    realCostLinks.add( costDoc.createDocumentLink() );
                }
            }
        }

        // Actual costs come from the project's DirectCost documents. Entries without a Cost link,
        // or whose cost is in neither set, are left out of both sums.
        CollectionDocument directCosts = projectUtil.getActualOfType( true, false, "DirectCost", new Vector(), new Vector() );
        double thirdPartyCostSum = 0;
        double realCostSum = 0;
        for( int i=0; i<directCosts.getDocumentCount(); i++ ) {
            Document dirDoc = directCosts.getDocument( i );
            if( !dirDoc.getValue( "Cost" ).isNull() ) {
                DocumentLink costLink = dirDoc.documentLinkValue( "Cost" );
                double amount = dirDoc.doubleValue( "Amount" );
                if( thirdPartyCostLinks.contains( costLink ) ) {
                    thirdPartyCostSum += amount;
                } else if( realCostLinks.contains( costLink ) ) {
                    realCostSum += amount;
                }
            }
        }

        CollectionDocument budgetCosts = projectUtil.getActualOfType( true, false, "Budget", new Vector(), new Vector() );
        double thirdPartyCostBudgetSum = 0;
        double realCostBudgetSum = 0;
        for( int i=0; i<budgetCosts.getDocumentCount(); i++ ) {
            Document budgetDoc = budgetCosts.getDocument( i );
            if( !budgetDoc.getValue( "Cost" ).isNull() ) {
                DocumentLink costLink = budgetDoc.documentLinkValue( "Cost" );
                // Budgets sum the BudgetExtern field of each Budget document, split by the same
                // two sets.
                double amount = budgetDoc.doubleValue( "BudgetExtern" );
                if( thirdPartyCostLinks.contains( costLink ) ) {
                    thirdPartyCostBudgetSum += amount;
                } else if( realCostLinks.contains( costLink ) ) {
                    realCostBudgetSum += amount;
                }
            }
        }

        double[] result = new double[] {
                thirdPartyCostBudgetSum, realCostBudgetSum,
                thirdPartyCostSum, realCostSum
        };
        return result;
    }

    /**
     * Returns the planned end date from the first entry of the oldest ProjectHistory of the
     * project, falling back to ProjectEndDatePlanning. A null project yields a freshly constructed
     * DateTime.
     */
    private static DateTime getFirstEstimatedProjectEnd( Document project ) {
        if( project==null ) {
            return new DateTime();
        }

        Application application = project.getApplication();
        DateTime firstEstimatedProjectEnd = project.dateValue( "ProjectEndDatePlanning" );
        //aus allen vorhandenen Historien die erste suchen, deren geplantes Enddatum
        //auslesen und zurueckgeben

        Query query = new Query();
        query.setDocumentType( "ProjectHistory" );
        query.setAccessControl( false );
        query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
        Sorting sorting = new Sorting();
        // Ascending Date, with Id breaking ties, makes document 0 the oldest history. Its first
        // Entries element is loaded with access control off.
        sorting.sort( "Date", true );
        sorting.sort( "Id", true );
        query.setSorting( sorting );
        CollectionDocument projectHistories = application.performQuery( query );

        if( projectHistories.getDocumentCount()>0 ) {

            Document firstProjectHistory = projectHistories.getDocument( 0 );

            ValueList entries = firstProjectHistory.collectionValue( "Entries" );
            if( entries.size()>0 ) {
                DocumentLink link = entries.get( 0 ).documentLinkValue();
                link.setAccessControl( false );
                Document projectHistoryEntry = null;
                try {
                    projectHistoryEntry = application.getDocument( link );
                } catch (AccessException ex) {
                } catch (DatastoreException ex) {
                    application.log( ex );
                }
                // An entry that cannot be loaded, or whose PlannedEndDate is null, leaves the
                // fallback in place.
                if( projectHistoryEntry!=null && !projectHistoryEntry.getValue( "PlannedEndDate" ).isNull() ) {
                    firstEstimatedProjectEnd = projectHistoryEntry.dateValue( "PlannedEndDate" );
                }
            }
        }
        return firstEstimatedProjectEnd;
    }

    /**
     * Draws the earned-value line chart with accumulated Planned, Tracked and Earned Value series
     * per time stamp, computed per phase group of the project's jobs. The chart is saved as a JPEG
     * in the first downloadable directory for path and embedded into the RTF. The _EVAGraph
     * placeholder receives the image's absolute path rather than a token string.
     */
    private static void createEVAGraph( Document reportDoc, Document projectDoc, String path, IOWriter writer,
                                        TemplateReplacer templateReplacer ) {

        Application application = projectDoc.getApplication();

        // By default values are shown in days, with the localized "Pd" axis caption. When
        // version2183 is set they stay in hours with an empty caption. A DisplayUnit on the report
        // overrides both: its localized value becomes the caption, and days are used only when it
        // equals "person-days", ignoring case.
        boolean showDays = !version2183;
        String nameYAxis = "h";
        if( showDays ) {
            nameYAxis = application.getCaption("System", "Pd" );
        }
        if( version2183 ) {
            nameYAxis = "";
        }
        if( reportDoc.hasValue("DisplayUnit") && !reportDoc.getValue("DisplayUnit").isNull() ) {
            nameYAxis = reportDoc.getLocalizedValue( "DisplayUnit" );
            showDays = reportDoc.stringValue( "DisplayUnit" ).equalsIgnoreCase( "person-days" );
        }

        Project projectEntity = new ProjectDocument(projectDoc);
        EarnedValueModule earnedValueModule = (EarnedValueModule) application.getModule( "EarnedValue" );

        String period = "WEEKLY";
        int maxDaysWeekly = 183;
        // Day conversion divides hours by this constant, for example 40 hours into 5 days.
        double hoursPerDay = 8.0; // For user conversion

        String[] paths = application.getDownloadableDirectories( path, "$statusReports", false );

        String filename1 = "StatusReport_" + projectEntity.getId() + ".jpg";
        File imageFile1 = new File( paths[0] + "/" + filename1 );

        int width = 800;
        // The chart is 800 pixels wide and 600 pixels high, or 350 when version2183 is set.
        int height = version2183 ? 350 : 600;

        de.norvovex.project.Project parentProject = new de.norvovex.project.Project(projectDoc);

        DateTime begin = projectDoc.dateTimeValue("ProjectBeginDatePlanning");
        DateTime end = projectDoc.dateTimeValue("ProjectEndDatePlanning");
        //This code adjusts begin and end date in case of out of period tracking entries
        DateTime begin2 = parentProject.getBeginDateTracking( true );
        // The planned span only widens: begin moves earlier and end later when tracking reaches
        // outside them, so every booked entry falls inside a time stamp range.
        if( begin2!=null && begin.compareTo( begin2 ) > 0 ) {
            begin = begin2;
        }
        DateTime end2 = parentProject.getEndDateTracking( true );
        if( end2!=null && end.compareTo( end2 ) < 0 ) {
            end = end2;
        }

        // The span in whole days chooses the time grid: up to 183 days is WEEKLY, beyond that
        // MONTHLY. With version2183 it becomes QUARTERLY when daysSpanned / 30 exceeds 15, that is
        // from 480 days. For example, 200 days give MONTHLY, and 500 days with version2183 give
        // QUARTERLY.
        long msecs = end.getTimeMillis() - begin.getTimeMillis();
        int daysSpanned = (int)( msecs / 86400000 );

        if( daysSpanned > maxDaysWeekly ) {
            period = "MONTHLY";

            if( version2183 ) {
                int monthsSpanned = daysSpanned / 30;
                if( monthsSpanned > 15 ) {
                    period = "QUARTERLY";
                }
            }
        }

        List<String> timeStampCaptions = new ArrayList<String>();
        // createTimeStamps fills timeStampCaptions in parallel with the returned stamps. The loops
        // below use only the first size - 1 stamps, one per interval.
        List<DateTime> timeStamps = EarnedValueModule.createTimeStamps( begin, end, period, application, timeStampCaptions );

        String sumCaption = application.getCaption("EarnedValue", "Sum");
        String accCaption = application.getCaption("EarnedValue", "accumulated");
        // Summary maps hold a "Caption" string plus Double values under "Sum", "Part" or a
        // DateTime stamp. planAcc, trackAcc and evaAcc become the plotted running totals, and
        // planSum, trackSum and evaSum hold per-stamp totals across groups.
        Map<Object,Comparable> planSum = new HashMap<Object,Comparable>();
        planSum.put( "Caption", sumCaption );
        planSum.put( "Part", new Double( 100 ) );
        Map<Object,Comparable> planAcc = new HashMap<Object,Comparable>();
        planAcc.put( "Caption", "" );
        planAcc.put( "Sum", accCaption );
        Map<Object,Comparable> trackSum = new HashMap<Object,Comparable>();
        trackSum.put( "Caption", sumCaption );
        Map<Object,Comparable> trackAcc = new HashMap<Object,Comparable>();
        trackAcc.put( "Caption", "" );
        trackAcc.put( "Sum", accCaption );
        Map<Object,Comparable> evaAcc = new HashMap<Object,Comparable>();
        evaAcc.put( "Caption", "" );
        evaAcc.put( "Sum", accCaption );
        Map<Object,Comparable> evaSum = new HashMap<Object,Comparable>();
        evaSum.put( "Caption", sumCaption );
        Map<Object,Comparable> remainingSum = new HashMap<Object,Comparable>();

        // With version2183, each group is cut down to the jobs that ProjectPlan.getJobs returns
        // for the project's documents by level. Without it, the groups are used unfiltered.
        Set<DocumentLink> jobsByLevel = null;
        if( version2183 ) {
            jobsByLevel = new HashSet<DocumentLink>();
            CollectionDocument documentsByLevel = ProjectPlan.getDocumentsByLevel( projectDoc );
            for( Document document : documentsByLevel ) {
                for( Document job : ProjectPlan.getJobs( document ) ) {
                    jobsByLevel.add( job.createDocumentLink() );
                }
            }
        }

        // Jobs are grouped by phase. The group keys become the String captions of the per-group
        // rows.
        SortedMap jobLists = EarnedValueModule.createJobGroups( new de.norvovex.project.Project( projectDoc ), "GROUP_JOB_PHASE", true );

        ComputationCache computationCache = ComputationCache.getInstance( application );

        TimeTrackingCache timeTrackingCache = new TimeTrackingCache();

        Map<String,Job> jobsById = new HashMap<String,Job>();
        Iterator i = jobLists.values().iterator();
        while( i.hasNext() ) {
            List jobDocuments = (List) i.next();
            Iterator d = jobDocuments.iterator();
            while( d.hasNext() ) {
                Job job = new Job( (Document)d.next() );
                jobsById.put( job.getId(), job );
            }
        }
        // The timeTrackingCache passed to EarnedValueModule.getTimes is always
        // TimeTrackingCache.NO_CACHE.
        timeTrackingCache = TimeTrackingCache.NO_CACHE;

        List<Map<?,?>> planTable = new ArrayList<Map<?,?>>();
        List<Map<?,?>> trackTable = new ArrayList<Map<?,?>>();
        List<Map<?,?>> evaTable = new ArrayList<Map<?,?>>();

        Iterator j = jobLists.keySet().iterator();
        while( j.hasNext() ) {

            Object groupKey = j.next();
            List list = (List) jobLists.get( groupKey );
            List<Document> jobList;

            if( jobsByLevel!=null ) {
                jobList = new ArrayList<Document>();
                for( Object obj : list ) {
                    Document job = (Document) obj;
                    if( jobsByLevel.contains( job.createDocumentLink() ) ) {
                        jobList.add( job );
                    }
                }
            }
            else {
                jobList = list;
            }

            String caption = (String)groupKey;
            Map<Object,Comparable> planRow = new HashMap<Object,Comparable>();
            planRow.put( "Caption", caption );
            planTable.add( planRow );
            Map<Object,Comparable> trackRow =  new HashMap<Object,Comparable>();
            trackRow.put( "Caption", caption );
            trackTable.add( trackRow );
            Map<Object,Comparable> evaRow = new HashMap<Object,Comparable>();
            evaRow.put( "Caption", caption );
            evaTable.add( evaRow );

            Status[] states = null;
            try {
                // states stays null for an empty group or when getTimes fails. All planned and
                // tracked values of that group then count as 0.
                if( jobList.size()>0 ) {
                    states = EarnedValueModule.getTimes( jobList, timeStamps, computationCache, timeTrackingCache );
                }
            } catch (DatastoreException ex) {
                application.log( ex );
            }

            double[] progresses = null;
            // Per-stamp progress percentages are fetched only without version2183 and are copied
            // into a separate array.
            if( jobList.size()>0 && !version2183 ) {
                try {
                    double[] jobStates = EarnedValueModule.getStates( jobList, timeStamps );
                    if( jobStates!=null ) {
                        progresses = new double[jobStates.length];
                        for( int i1=0; i1<jobStates.length; i1++ ) {
                            progresses[i1] = jobStates[i1];
                         }
                    }
                } catch (DatastoreException ex) {
                    application.log( ex );
                }
            }
            // A group's planned total is the sum of its jobs' EstimatedTime, converted to days
            // when showDays is set. For example, 16, 24 and 40 hours give 80 hours, or 10 days.
            double totalPlanned = 0;

            for( int i1=0; i1<jobList.size(); i1++ ) {
                Document job = jobList.get( i1 );
                double jobPlannedTime = job.doubleValue( "EstimatedTime" );

                totalPlanned += jobPlannedTime;
            }
            if( showDays ) {
                totalPlanned /= hoursPerDay;
            }
            planRow.put( "Sum", new Double( totalPlanned ) );
            add( planSum, "Sum", totalPlanned );

            for( int ts=0; ts<timeStamps.size()-1; ts++ ) {

                DateTime d0 = null;
                if( ts>0 ) {
                    d0 = new DateTime( timeStamps.get(ts-1) );
                }
                DateTime d1 = new DateTime( timeStamps.get(ts) );
                DateTime d2 = new DateTime( timeStamps.get(ts+1) );
                if( ts<timeStamps.size()-2 ) {
                    d2.add( Calendar.DATE, -1 );
                }
                Status status = null;
                if( states!=null ) {
                    status = states[ts];
                }

                // The planned value per stamp is the status target time with version2183 and the
                // estimated time otherwise. NaN becomes 0.
                double planned = 0.0;
                if( status!=null ) {
                    if( version2183 )
                        planned = status.getTargetTime().doubleValue();
                    else
                        planned = status.getEstimatedTime().doubleValue();
                }
                if( Double.isNaN( planned ) )
                    planned = 0;
                if( showDays )
                    planned /= hoursPerDay;
                planRow.put( d1, new Double( planned ) );
                add( planSum, d1, planned );
                // planAcc[d1] = planAcc[d0] + planSum[d1], recomputed for every group. After the
                // last group it holds the running total over all groups. For example, group A with
                // 2 and 3 and group B with 1 and 1 end as 3 and 7.
                if( d0!=null ) {
                    planAcc.put( d1, new Double( get( planAcc, d0 ) + get( planSum, d1 ) ) );
                }
                else {
                    planAcc.put( d1, new Double( get( planSum, d1 ) ) );
                }

                // Tracked time follows the same accumulation through trackSum and trackAcc. With
                // version2183, each stamp's remaining time is also summed into remainingSum, which
                // is added only to the plotted track value.
                double tracked = 0.0;
                if( status!=null ) {
                    tracked = status.getTime().doubleValue();
                    if( version2183 ) {
                        double rem = status.getRemainingTime().doubleValue();
                        if( showDays ) {
                            rem /= hoursPerDay;
                        }
                        add( remainingSum, d1, rem );
                    }
                }
                if( showDays )
                    tracked /= hoursPerDay;
                trackRow.put( d1, new Double( tracked ) );
                add( trackRow, "Sum", tracked );
                add( trackSum, d1, tracked );
                add( trackSum, "Sum", tracked );
                if( d0!=null ) {
                    trackAcc.put( d1, new Double( get( trackAcc, d0 ) + get( trackSum, d1 ) ) );
                }
                else {
                    trackAcc.put( d1, new Double( get( trackSum, d1 ) ) );
                }
            }

            // Earned value per time stamp

            for( int ts=0; ts<timeStamps.size()-1; ts++ ) {

                DateTime d0 = null;
                if( ts>0 ) {
                    d0 = new DateTime( timeStamps.get(ts-1) );
                }
                DateTime d1 = new DateTime( timeStamps.get(ts) );
                DateTime d2 = new DateTime( timeStamps.get(ts+1) );
                if( ts<timeStamps.size()-2 ) {
                    d2.add( Calendar.DATE, -1 );
                }

                // With version2183, earned value is the sum of the status's per-job earned values,
                // and stamps without a status are skipped. Otherwise it is the group's planned
                // total times progress / 100. For example, 10 days at 40 percent gives 4.
                double earnedValue = 0.0;

                if( version2183 ) {

                    Status status = null;
                    if( states!=null ) {
                        status = states[ts];
                    }
                    if( status==null )
                        continue;

                    Hashtable<DocumentLink,Double> earnedValuePerJob = status.getEarnedValuePerJob();

                    for( Double earnedValueJob : earnedValuePerJob.values() ) {
                        earnedValue += earnedValueJob;
                    }
                }
                else {
                    double progress = progresses!=null ? progresses[ts] : 0;
                    earnedValue = get( planRow, "Sum" ) * ( progress / 100.0 );
                }

                evaRow.put( d1, new Double( earnedValue ) );
                add( evaRow, "Sum", earnedValue );
                add( evaSum, d1, earnedValue );
                add( evaSum, "Sum", earnedValue );
                if( d0!=null ) {
                    evaAcc.put( d1, new Double( get( evaAcc, d0 ) + get( evaSum, d1 ) ) );
                }
                else {
                    evaAcc.put( d1, new Double( get( evaSum, d1 ) ) );
                }
            }
        }

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        String planKey = application.getCaption( "EarnedValue", "Planned" );
        String trackKey = application.getCaption( "EarnedValue", "Tracked" );
        String evaKey = application.getCaption( "EarnedValue", "Earned Value" );
        Double lastPlan = null;

        // With version2183, each series is shifted by a project-level total: planned by
        // TimePlanning, tracked by ActEffortSum, and earned value by the smaller of the two. For
        // example, 100 and 80 give an earned-value offset of 80.
        double planAdditional = 0.0;
        double trackAdditional = 0.0;
        double evaAdditional = 0.0;
        if( version2183 ) {
            planAdditional = projectDoc.doubleValue("TimePlanning");
            trackAdditional = projectDoc.doubleValue("ActEffortSum");
            if( showDays ) {
                planAdditional /= hoursPerDay;
                trackAdditional /= hoursPerDay;
            }
            if( trackAdditional<planAdditional ) {
                evaAdditional = trackAdditional;
            }
            else {
                evaAdditional = planAdditional;
            }
        }

        // One category per interval, captioned by timeStampCaptions. A stamp missing from an
        // accumulation map contributes only the offset.
        for( int i1=0; i1<timeStamps.size()-1; i1++ ) {

            DateTime date = timeStamps.get( i1 );
            String caption = timeStampCaptions.get( i1 );

            Double plan = (Double) planAcc.get( date );
            plan = plan!=null ? plan.doubleValue() + planAdditional : planAdditional;
            dataset.addValue( plan, planKey, caption );
            if( plan!=null && plan > 0.0 && ( lastPlan==null || plan > lastPlan ) ) {
                lastPlan = plan;
            }

            Double track = (Double) trackAcc.get( date );
            track = track!=null ? track.doubleValue() + trackAdditional : trackAdditional;
            if( version2183 ) {
                track += get( remainingSum, date );
            }
            dataset.addValue( track, trackKey, caption );

            Double eva = (Double) evaAcc.get( date );
            eva = eva!=null ? eva.doubleValue() + evaAdditional : evaAdditional;
            dataset.addValue( eva, evaKey, caption );
        }

        String title = application.getCaption( "EarnedValue", "Earned Value" );
        String nameXAxis = "";

        // With version2183, the title is dropped and the x-axis is labelled as calendar week,
        // month or quarter to match the chosen period.
        if( version2183 ) {
            title = "";
            nameXAxis = Loc.name( "CalendarWeekProjectReport" ).toString( application );
            if( period.equals( "MONTHLY" ) ) {
                nameXAxis = application.getCaption( "Timeline", "Month" );
            }
            else if( period.equals( "QUARTERLY" ) ) {
                nameXAxis = application.getCaption( "Timeline", "Quarter" );
            }
        }

        // Creates a vertical JFreeChart line chart with a legend and no tooltips or URLs. Legend
        // shapes and line shapes are then enabled.
        JFreeChart chart = ChartFactory.createLineChart(
                title, nameXAxis, nameYAxis, dataset,
                PlotOrientation.VERTICAL, true, false, false );

        if( version2183 )
            chart.setBackgroundPaint( Color.WHITE );

        CategoryPlot plot = chart.getCategoryPlot();

        ((StandardLegend)chart.getLegend()).setDisplaySeriesShapes( true );
        ((LineAndShapeRenderer)plot.getRenderer()).setDrawShapes( true );

        // Series colors come from NiceColors by index, so the series order Planned, Tracked,
        // Earned Value fixes their colors.
        int index=0;
        plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
        index++;
        plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
        index++;
        plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
        index++;
        plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
        index++;

        try {
            // Save errors are only logged. The writer then still tries to embed whatever file
            // exists at that path, after the thread has paused for one second.
            ChartUtilities.saveChartAsJPEG( imageFile1, 100F, chart, width, height );
            try {
                Thread.sleep( 1000 );
            } catch (InterruptedException ex) {
                application.log( ex );
            }
        } catch (IOException ex) {
            application.log( ex );
        }

        try {
            Image image = new Image( imageFile1.getAbsolutePath() );
            writer.write( image );
            templateReplacer.replace( "_EVAGraph", imageFile1.getAbsolutePath() );
        } catch (FormatterException ex) {
            application.log( ex );
        }
    }

    /**
     * Adds value to the Double stored under key, treating a missing entry as 0. For example,
     * adding 2 and then 3 under "Sum" leaves 5.0. The key must hold a Double, otherwise the cast
     * fails.
     */
    private static void add( Map<Object,Comparable> map, Object key, double value ) {
        Double oldValue = (Double) map.get( key );
        if( oldValue==null ) {
            oldValue = new Double( value );
        }
        else {
            oldValue = new Double( oldValue.doubleValue() + value );
        }
        map.put( key, oldValue );
    }

    /**
     * Reads a Double entry as a primitive, returning 0 when the key is absent. This is why
     * accumulations at the first stamp need no special case.
     */
    private static double get( Map<Object,Comparable> map, Object key ) {
        Double oldValue = (Double) map.get( key );
        if( oldValue==null ) {
            return 0;
        }
        else {
            return oldValue.doubleValue();
        }
    }

    /**
     * Writes one ten-column time table. After the header row comes one row per phase in sorted
     * order, skipping the average caption, then a Total row, a row printed with a null effort and
     * empty caption, and finally the average row. An empty map writes only the header row.
     * Placeholder keys are suffixed with tableNumber.
     */
    private static void addEffortTableTime( Application application, String topic, String averagePhaseCaption, double hoursPerDay, Map<String,Effort> efforts,
                                            IOWriter writer, TemplateReplacer templateReplacer, int tableNumber ) throws FormatterException {

        topic = application.getCaption( CAPTION_CATEGORY, topic );
        Text text = Text.line( topic );
        text.setFontSize( 16F );
        text.setBold( true );
        writer.write( text );
        templateReplacer.replace( "_Topic" + tableNumber, text.getTokenString() );

        Table table = new Table( 10 );
        table.setBorder( 2 );
        table.setCellspacing( 0 );
        table.setCellpadding( 2 );

        writer.write( table );

        // "PT" is only the unit text in the header captions.
        String timeUnit = "PT";

        SimpleCell sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Project status" ) + " " + timeUnit );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_ProjectStatus" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Target time" ) + " (" + timeUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_TargetTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Estimated time" ) + " (" + timeUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_EstimatedTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Actual time" ) + " (" + timeUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_ActualTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Remaining time" ) + " (" + timeUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_RemainingTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Actual and remaining time" ) );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_ActualAndRemainingTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Difference time" ) + " (" + timeUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_DifferenceTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Difference percent" ) + " (%) " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_DifferencePercent" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Earned value progress" ) + " (%) " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_EarnedValueProgress" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Status" ) );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_Status" + tableNumber, sc.getTokenString() );

        if( efforts.size()<1 ) {
            writer.close( table );
            return;
        }

        Effort sumEffort = null;
        Effort averageEffort = null;

        for( String phase : efforts.keySet() ) {

            Effort effort = efforts.get( phase );

            // Entries under averagePhaseCaption are held back for the last row and kept out of the
            // Total.
            if( phase.equals( averagePhaseCaption ) ) {
                if( averageEffort==null ) {
                    averageEffort = effort;
                }
                else {
                    averageEffort = Effort.add( averageEffort, effort );
                }
                continue;
            }

            if( sumEffort==null ) {
                sumEffort = effort;
            }
            else {
                sumEffort = Effort.add( sumEffort, effort );
            }

            Effort.printEffortTimes( effort, phase, application, hoursPerDay, writer, templateReplacer, tableNumber );
        }
        if( sumEffort!=null ) {
            Effort.printEffortTimes( sumEffort, application.getCaption( CAPTION_CATEGORY, "Total" ), application, hoursPerDay, writer, templateReplacer, tableNumber );
        }
        // The average row is printed even when averageEffort is null, with averagePhaseCaption as
        // its label.
        Effort.printEffortTimes( null, "", application, hoursPerDay, writer, templateReplacer, tableNumber );
        Effort.printEffortTimes( averageEffort, averagePhaseCaption, application, hoursPerDay, writer, templateReplacer, tableNumber );

        writer.close( table );
    }

    /**
     * Writes the eleven-column cost table. It has four rows: own part (the summed internal phase
     * efforts without the average entry), third party, real costs and a Total that adds up the
     * first three. Header placeholders use tableNumber, while the printEffortCosts calls for the
     * rows take no table number.
     */
    private static void addEffortTableCost( Application application, String topic, String averagePhaseCaption,
                                            Map<String,Effort> effortsMap, double[] costs, double thirdpartyCostRest, double realCostRest, double volumen,
                                            IOWriter writer, TemplateReplacer templateReplacer, int tableNumber ) throws FormatterException {

        topic = application.getCaption( CAPTION_CATEGORY, topic );
        Text text = Text.line( topic );
        text.setFontSize( 16F );
        text.setBold( true );
        writer.write( text );
        templateReplacer.replace( "_Topic" + tableNumber, text.getTokenString() );

        Table table = new Table( 11 );
        table.setBorder( 2 );
        table.setCellspacing( 0 );
        table.setCellpadding( 2 );

        writer.write( table );

        // "TEUR" is only the unit text in the header captions.
        String costUnit = "TEUR";

        SimpleCell sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Project status" ) + " " + costUnit + " " + application.getCaption( CAPTION_CATEGORY, "net" ) );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_ProjectStatus" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Target time" ) + " (" + costUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_TargetTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Estimated time" ) + " (" + costUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_EstimatedTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Actual time" ) + " (" + costUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_ActualTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Remaining time" ) + " (" + costUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_RemainingTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Actual and remaining cost" ) );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_ActualAndRemainingCost" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Difference time" ) + " (" + costUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_DifferenceTime" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Difference percent" ) + " (%) " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_DifferencePercent" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Volumen" ) + " (" + costUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_Volumen" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Profit contribution cost" ) + " (" + costUnit + ") " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_ProfitContributionCost" + tableNumber, sc.getTokenString() );

        sc = new SimpleCell( application.getCaption( CAPTION_CATEGORY, "Profit contribution percent" ) + " (%) " );
        sc.setBorder( 1 );
        sc.setFontSize( 8F );
        writer.write( sc );
        templateReplacer.replace( "_ProfitContributionPercent" + tableNumber, sc.getTokenString() );

        Effort sumEffort = null;

        for( String phase : effortsMap.keySet() ) {

            if( phase.equals( averagePhaseCaption ) ) {
                continue;
            }

            Effort effort = effortsMap.get( phase );

            if( sumEffort==null ) {
                sumEffort = effort;
            }
            else {
                sumEffort = Effort.add( sumEffort, effort );
            }
        }

        double thirdPartyCostsBudgets = costs[0];
        double realCostsBudgets = costs[1];
        double thirdPartyCosts = costs[2];
        double realCosts = costs[3];

        String caption = application.getCaption( CAPTION_CATEGORY, "Own part" );
        // The own-part row receives the project volume and the sum of actual third-party and real
        // costs alongside the internal effort.
        Effort.printEffortCosts( sumEffort, caption, volumen, thirdPartyCosts + realCosts, true, application, writer, templateReplacer );

        // The budget sum is passed in two constructor positions, followed by the actual costs and
        // the remaining amount taken from the dialog.
        Effort thirdPartyEffort = new Effort( 0, 0, 0, 0, thirdPartyCostsBudgets, thirdPartyCostsBudgets, thirdPartyCosts, thirdpartyCostRest, 0 );

        caption = application.getCaption( CAPTION_CATEGORY, "Third party" );
        Effort.printEffortCosts( thirdPartyEffort, caption, application, writer, templateReplacer );

        // Without internal phases, sumEffort is still null, so the Total starts from the
        // third-party effort instead of adding to it.
        if( sumEffort==null ) {
            sumEffort = thirdPartyEffort;
        }
        else {
            sumEffort = Effort.add( sumEffort, thirdPartyEffort );
        }

        Effort realCostEffort = new Effort( 0, 0, 0, 0, realCostsBudgets, realCostsBudgets, realCosts, realCostRest, 0 );

        caption = application.getCaption( CAPTION_CATEGORY, "Real costs" );
        Effort.printEffortCosts( realCostEffort, caption, application, writer, templateReplacer );

        if( sumEffort==null ) {
            sumEffort = realCostEffort;
        }
        else {
            sumEffort = Effort.add( sumEffort, realCostEffort );
        }

        caption = application.getCaption( CAPTION_CATEGORY, "Total" );
        Effort.printEffortCosts( sumEffort, caption, volumen, 0.0, true, application, writer, templateReplacer );

        writer.close( table );
    }

    /**
     * Builds three check-box lines for one assessment level, marking each with "X" when its state
     * field equals level. For example, DeadlineState 3 and level 3 give "[ X ] Deadlines", and the
     * other lines keep a blank box.
     */
    private static String checkBoxes( Document dialogDoc, int level ) {

        Application application = dialogDoc.getApplication();
        String newLine = "\n";
        String deadline = " ";
        String costs = " ";
        String quality = " ";
        if( dialogDoc.intValue("DeadlineState") == level )
            deadline = "X";
        if( dialogDoc.intValue("CostState") == level )
            costs = "X";
        if( dialogDoc.intValue("QualityState") == level )
            quality = "X";
        String checkBoxes = "[ " + deadline + " ] " + application.getCaption( CAPTION_CATEGORY, "Deadlines") +
                newLine + "[ " + costs + " ] " + application.getCaption( CAPTION_CATEGORY, "Costs") +
                newLine + "[ " + quality + " ] " + application.getCaption( CAPTION_CATEGORY, "Quality");
        return checkBoxes;
    }

    /**
     * Fills projectReport from the newest other report of the same project, then validates it,
     * saves it and any copied linked documents, and shows it when it is new. Only fields whose
     * InheritFromLastProjectReportDialog property is true are inherited. Fields with a BackLink
     * property have their linked documents copied and relinked to the new report.
     */
    public static void inheritFromLast( Document projectReport )
            throws DatastoreException, ApplicationException {

        // version2172 only decides whether the validity log is shown at the end.
        boolean version2172 = projectReport.hasValue("InvestmentCostsP") && projectReport.hasValue("NextSteps");
        boolean isPersistent = projectReport.getChangeState().isPersistent();
        Application application = projectReport.getApplication();

        String inheritProperty = "InheritFromLastProjectReportDialog";

        // A persistent report excludes itself by ID. Descending ReportDate makes document 0 the
        // newest remaining report.
        Query query = Query.create( false, "ProjectReportDialog" );
        query.add( Query.exp( "Project", "=", projectReport.getValue("Project") ) );
        if( isPersistent ) {
            query.add( Query.exp( "ID", "!=", projectReport.getValue("ID") ) );
        }
        query.sort( "ReportDate", false ); // newest report first

        CollectionDocument oldReports = application.performQuery( query );

        CollectionDocument duplicateSubDocs = new CollectionDocument( application );
        if( oldReports.getDocumentCount()>0 ) {

            Document lastReport = oldReports.getDocument( 0 );

            for( int i=0; i<lastReport.size(); i++ ) {

                // A missing inherit property defaults to "0", so fields are skipped unless they
                // opt in.
                if( !lastReport.getProperty( i, inheritProperty, new Value( "0" ) ).booleanValue() ) {
                    continue;
                }

                // With a BackLink, and when the allowed target type's back-link field is itself a
                // link, each linked document is copied and the copy's back-link is pointed at this
                // report. When that field is not a link, the value itself is copied. Fields
                // without BackLink are copied only into a report that is not yet persistent.
                Value backLink = lastReport.getProperty( i, "BackLink" );

                if( backLink!=null ) {

                    String allowedDocumentType = lastReport.getField( i ).getAllowedDocumentType();
                    if( allowedDocumentType!=null ) {

                        String backLinkField = backLink.stringValue();

                        DocumentTemplate template = application.getTemplate( allowedDocumentType );
                        // type 8: document link
                        if( template.getType(backLinkField) == 8 ) {
                            if( lastReport.getType( i ) == 8 ) {
                                //referenzen kopieren
                                try {
                                    Document linkedDocument = application.load(lastReport.documentLinkValue( i ));
                                    // Copies are only collected here. They are saved after the
                                    // report itself, so their back-links refer to a stored report.
                                    Document linkedDocumentCopy = new Document( linkedDocument, false, true );

                                    duplicateSubDocs.addDocument( linkedDocumentCopy );

                                    linkedDocumentCopy.setValue( backLinkField, new Value( projectReport ) );
                                } catch (DataNotFoundException ex) {
                                    application.log( ex );
                                }
                            }
                            else {
                                //copy 1:n
                                for( Value value : lastReport.collectionValue( i ) ) {
                                    try {

                                        Document linkedDocument = application.load(value.documentLinkValue());
                                        Document linkedDocumentCopy = new Document( linkedDocument, false, true );

                                        duplicateSubDocs.addDocument( linkedDocumentCopy );

                                        linkedDocumentCopy.setValue( backLinkField, new Value( projectReport ) );
                                    } catch (DataNotFoundException ex) {
                                        application.log( ex );
                                    }

                                }
                            }
                        }
                        else {
                            projectReport.setValue( i, lastReport.getValue( i ) );
                        }
                    }

                }
                else if( !isPersistent ) {
                    projectReport.setValue( i, lastReport.getValue( i ) );
                }
            }
        }
        // Saving happens only when validation yields no validity object or a saveable one.
        // Datastore actions are switched off for the report save and restored to their previous
        // state afterwards, even on failure.
        projectReport.validate();
        DocumentValidity validity = projectReport.getValidity();
        if( validity==null || validity.isSaveable() ) {
            Datastore datastore = application.getDefaultDatastore();
            boolean actionsActivated = datastore.actionsActivated();
            datastore.activateActions( false );
            try {
                projectReport.save(true);
            } finally {
                datastore.activateActions( actionsActivated );
            }
            // Copied sub-documents are saved one by one, and the report is then reloaded so that
            // it reflects the newly saved linked documents.
            if( duplicateSubDocs.getDocumentCount()>0 ) {
                for( Document subDoc : duplicateSubDocs ) {
                    subDoc.save( true, false );
                }
                projectReport.reload();
            }
        }
        // Only a report that was new when the method started is shown, which is the showDialog
        // case.
        if( !isPersistent ) {
            application.show( projectReport );
        }
        // The validity log goes to the current view only when the report lacks the
        // InvestmentCostsP and NextSteps pair and validation produced a validity object.
        if( !version2172 && validity!=null ) {
            application.getCurrentView().addLog( validity.createLog(application), false, false );
        }
    }

}
