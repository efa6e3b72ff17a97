/*
 * Builds a spreadsheet chart that compares, per project, tracked working time, assessable time,
 * normalized time and billed time over a Start–End period, along with their difference, tracked
 * salary cost and the totals of billed invoices. evaluate chooses the projects, from the filtered
 * source data or from every root project, and sorts them. For each project it calls
 * evaluateProject, which sums the job times, looks up the tracked cost, calls getBilledCosts and
 * writes one row. evaluate sets topProjectsOnly, begin and end, and evaluateProject and
 * getBilledCosts read them, so evaluate must run before either. createHTML and format render the
 * resulting default worksheet.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ProjectBilledTimeChart
    extends
        AbstractProjectileChart {

    private Application  application;
    private CollectionDocument  projects;
    /**
     * Selects the layout: one row per top project plus a grand total, or each root project
     * followed by its subprojects and a Total row. The flag is also passed to getJobs and
     * getTrackedCost and picks the invoice query in getBilledCosts. If an evaluation has no
     * TopProjectsOnly parameter, the value from construction or from the previous evaluation stays
     * in force.
     */
    private boolean      topProjectsOnly;
    /**
     * Read only once, in the constructor. A later change to the time-tracker configuration does
     * not add or remove the NormalizedTime column on an existing instance.
     */
    private boolean      showNormalisation;
    /**
     * Period bounds set by evaluate and passed to every job-time, cost and working-time lookup.
     */
    private DateTime     begin;
    private DateTime     end;

    /**
     * Leaves application and all other fields unset, while addColumns and evaluate call methods on
     * application, so only instances built with the Application constructor can be evaluated.
     */
    public ProjectBilledTimeChart() {
        super();
    }

    public ProjectBilledTimeChart( Application application ) {
        super( application, "ProjectBilledTimeChart" );
        this.application = application;

        projects          = new CollectionDocumentImpl( application );
        topProjectsOnly   = false;

        TTConfigAdapter   configAdapter;
        TimeTracker       ttConfig;

        configAdapter     = application.getComponentOfType( TTConfigAdapter.class );
        ttConfig    = configAdapter.getConfig();
        showNormalisation = ttConfig.getNormalizeTimes();

        begin             = null;
        end               = null;
    }

    /**
     * The NormalizedTime column is optional, so the indices that follow it shift: Billed Cost
     * lands at index 7 with normalisation and at 6 without. Every row write goes through
     * setFieldValue by column name, so rows stay aligned either way.
     */
    protected void addColumns() {
        int x;
        DurationFormat durationFormat;

        durationFormat = application.getComponentOfType( DurationFormat.class );

        x = 0;
        addColumn( "default", x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Actual Time(h)", durationFormat );
        if ( showNormalisation )
            addColumn( "default", x++, "NormalizedTime", durationFormat );
        addColumn( "default", x++, "AssessableTime", durationFormat );
        addColumn( "default", x++, "Billed Time", durationFormat );
        addColumn( "default", x++, "Delta Time", durationFormat );
        addColumn( "default", x++, "Actual Cost", new DoubleFormat() );
        addColumn( "default", x++, "Billed Cost", new DoubleFormat() );
    }

    /**
     * Always returns true. Rows are appended in order, so each project's row, its subprojects'
     * rows and its Total row come out contiguous.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        ChartInputDataFilter     chartInputDataFilter;
        Projectile        projectile;
        ComputationCache  recalculateCache;
        Map<String,CollectionDocument>  data;
        CollectionDocument  projects;

        projectile                = application.getComponentOfType( Projectile.class );
        recalculateCache          = ComputationCache.getInstance( application );

        addColumns();
        // Applies the project structure filter and the ProjectChart.xml configuration to the
        // request parameters, giving a map from document type to the matching documents.
        chartInputDataFilter      = new ChartInputDataFilter( application, new ProjectStructureChartFilter( application ), application.fullname( "./config/charts/ProjectChart.xml" ) );
        data                      = chartInputDataFilter.getSourceData( parameters );

        // The flag is overwritten only when the parameter is present.
        if ( parameters.hasValue( "TopProjectsOnly" ) )
            topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );
        begin           = parameters.dateValue( "Start" );
        end             = parameters.dateValue( "End" );

        projects        = data.get( "Project" );

        // Used when the filter gives no Project collection: it queries every project whose
        // ParentProject is empty, which means every root project.
        if ( projects == null ) {
            Query      q;

            q = new Query();
            q.setDocumentType( "Project" );
            q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
            projects = application.performQuery( q );
        }

        // Sorting with the application's descriptive sorting fixes the display order of the
        // project rows.
        if ( topProjectsOnly )
            projects = projectile.getTopProjects( projects );
        projects.sort( application.getDescriptiveSorting() );

        // Headers go into the default worksheet, and every later row is written there as well.
        spreadSheet.selectWorksheet( "default" );
        generateColumnHeaders();

        for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
            Document      project;

            project = projects.getDocument( i );
            if ( topProjectsOnly ) {
                evaluateProject( project, recalculateCache );
            } else {
                double[]         array;
                Project          projectUtil;
                CollectionDocument subProjects;

                // The root project's own row is written first. Its returned array then serves as
                // the accumulator for the Total row.
                array = evaluateProject( project, recalculateCache ); // Nur Projektstamm

                projectUtil   = new Project( project );
                subProjects   = projectUtil.getSubprojects( true, false );
                // Subprojects are sorted the same way, so their rows follow their root in a stable
                // order.
                subProjects.sort( application.getDescriptiveSorting() );
                for ( int j = 0; j < subProjects.getDocumentCount(); j++ ) {
                    Document     subProject;
                    double[]     subArray;

                    subProject = subProjects.getDocument( j );
                    subArray = evaluateProject( subProject, recalculateCache ); // Nur Subprojekte
                    // Adds in place. Each evaluateProject call returns a new array, so no
                    // subproject's result is changed. For example, a root with actual time 10 and
                    // billed time 6, plus one subproject with 4 and 3, gives a Total of 14 and 9.
                    for ( int k = 0; k < array.length; k++ )
                        array[k] += subArray[k];
                }

                int        row;

                // The Total row goes after the last subproject row. The indices follow the order
                // of evaluateProject's result, so normalized time is read from index 6 and not
                // from its column position.
                row = spreadSheet.getMaxY() + 1;
                setFieldValue( "Project", row, application.getCaption( "Chart", "Total" ) );
                setFieldValue( "Actual Time(h)", row, array[0] );
                if ( showNormalisation )
                    setFieldValue( "NormalizedTime", row, array[6] );
                setFieldValue( "AssessableTime", row, array[1] );
                setFieldValue( "Billed Time", row, array[2] );
                setFieldValue( "Delta Time", row, array[3] );
                setFieldValue( "Actual Cost", row, array[4] );
                setFieldValue( "Billed Cost", row, array[5] );

            }
        }

        // A grand total appears only in top-projects mode. The other layout has already written
        // one Total row for each root.
        if ( topProjectsOnly )
            createSum();
        return true;
    }

    /**
     * Writes one row for the project at the next free row and returns seven values in this order:
     * actual time, assessable time, billed time, delta, actual cost, billed cost, normalized time.
     * evaluate indexes the result by these positions.
     */
    protected double[] evaluateProject( Document project, ComputationCache recalculateCache ) {
        Project          projectUtil;
        CollectionDocument jobs;
        int              row;
        double[]         result;
        double           actualTime;
        double           assessableTime;
        double           normalizedTime;
        double           billedTime;
        double           delta;
        double           actualCosts;
        double           billedCosts;

        result          = new double[7];
        projectUtil     = new Project( project );
        // The row is fixed before any lookup, so it lies directly below whatever was last written.
        row             = spreadSheet.getMaxY() + 1;
        actualTime      = 0.0;
        assessableTime  = 0.0;
        normalizedTime  = 0.0;
        billedTime      = 0.0;
        delta           = 0.0;
        actualCosts     = 0.0;
        billedCosts     = 0.0;
        // topProjectsOnly is passed straight through, so the set of jobs depends on the chart
        // mode.
        jobs            = projectUtil.getJobs( topProjectsOnly, true );

        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            Document     job;
            Job          jobUtil;
            double       jobActualTime;
            double       jobAssessableTime;
            double       jobNormalizedTime;
            double       jobBilledTime;

            job           = jobs.getDocument( i );
            jobUtil       = new Job( job );
            // Working time within begin and end, with both bound flags set to true. Each job gets
            // a new, empty Hashtable.
            jobActualTime = jobUtil.getWorkingTime( begin, true, end, true, new Hashtable<>(), false );
            actualTime   += jobActualTime;

            jobAssessableTime   = jobUtil.getAssessableTime( begin, end );
            assessableTime     += jobAssessableTime;

            jobNormalizedTime   = jobUtil.getNormalizedTime( begin, end );
            normalizedTime     += jobNormalizedTime;

            jobBilledTime       = jobUtil.getBilledTime( begin, end );
            billedTime         += jobBilledTime;
        }

        // If the cost lookup throws a DatastoreException, the exception is passed to the
        // application and actualCosts stays 0.0. The row is still written.
        try {
            Cost         trackedCost;

            trackedCost     = projectUtil.getTrackedCost( topProjectsOnly, true, "Salary", begin, end, recalculateCache, new Hashtable<>() );
            // Only the internal actual amount of the tracked Salary cost is used.
            actualCosts     = trackedCost.getInternalActual().doubleValue();
        } catch ( DatastoreException ex) {
            application.handleException( ex );
        }

        billedCosts     = getBilledCosts( project );
        // Assessable time minus billed time. For example, 8.0 assessable and 6.5 billed gives 1.5,
        // and the result is negative when more is billed than is assessable.
        delta           = assessableTime - billedTime;

        setFieldValue( "Project", row, project.getDisplayName( false ) );
        setFieldValue( "Actual Time(h)", row, actualTime );
        if ( showNormalisation )
            setFieldValue( "NormalizedTime", row, normalizedTime );
        setFieldValue( "AssessableTime", row, assessableTime );
        setFieldValue( "Billed Time", row, billedTime );
        setFieldValue( "Delta Time", row, assessableTime - billedTime );
        setFieldValue( "Actual Cost", row, actualCosts );
        setFieldValue( "Billed Cost", row, billedCosts );
        result[0] = actualTime;
        result[1] = assessableTime;
        result[2] = billedTime;
        result[3] = delta;
        result[4] = actualCosts;
        result[5] = billedCosts;
        result[6] = normalizedTime;
        return result;
    }

    /**
     * Colours the header row (y = 0) and the label column (x = 0) across the whole used range.
     * Empty cells are created where none exist, so gaps are coloured too. The corner cell is set
     * twice, to the same colour.
     */
    public void colorize( SpreadSheet data ) {
        data.selectWorksheet( "default" );
        String property = "#8bc5c5";

        for ( int x = 0; x <= data.getMaxX(); x++ ) {
            Cell cell = data.get( x, 0 );
            if (cell == null) {
                cell = new Cell("");
                data.set( x, 0, cell );
            }
            cell.setProperty( "BGCOLOR", property);
        }
        for ( int y = 0; y <= data.getMaxY(); y++ ) {
            Cell cell = data.get( 0, y );
            if (cell == null) {
                cell = new Cell( "" );
                data.set( 0, y, cell );
            }
            cell.setProperty( "BGCOLOR", property );
        }
    }

    /**
     * Erzeugt einen HTML-Code für die Tabelle.
     *
     * @param sheet Blatt mit den Berechnungen
     * @param writer Ziel der HTML-Ausgabe
     */
    public void createHTML( SpreadSheet sheet, PrintWriter writer ) {
        writer.println( "<br><b><font size=+1>" + application.getCaption( "Chart", "ProjectBilledTime" ) + "</font></b><br>" );
        sheet.selectWorksheet( "default" );
        // The border attribute is set on the worksheet before beginHTML starts the output.
        sheet.setWorksheetProperty( "BORDER", "1" );
        // beginHTML, createHTML and endHTML write the table's opening, body and closing in that
        // order.
        sheet.beginHTML( writer );
        sheet.createHTML( writer );
        sheet.endHTML( writer );
    }

    /**
     * Document output: a bold title, a space, the default worksheet, then the chart's parameter
     * information.
     */
    public void format( DocumentWriter output ) {
        Text           title;

        title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        ChartUtils.addWorksheet( this, output, null, "default" );

        ChartUtils.addDefaultParameterInfo( this, output );
    }

    /**
     * Adds up InvoiceTotal over billed invoices, skipping invoices whose total is null. With no
     * matching invoices the result is 0.0.
     */
    protected double getBilledCosts( Document project ) {
        CollectionDocument billedInvoices;
        double             billedCosts;

        billedCosts     = 0.0;
        billedInvoices  = new CollectionDocumentImpl( application, false );

        // In per-project mode only invoices that link directly to this project are counted, which
        // matches the per-project rows. Access control is switched off on the query.
        if ( !topProjectsOnly ) {
            Query        query;

            query    = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "InvoiceHeader" );
            query.add( Query.exp( "Project", "=", new Value( new DocumentLink( project ) ) ) );
            query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
            billedInvoices = application.performQuery( query );
        } else {
            // In top-projects mode the billed invoices come from getActualOfType with a status
            // condition, and an empty list is passed for the project expressions.
            Vector<QueryExpression> queryExpressions;
            Project                 projectUtil;
            QueryExpression         queryExpression1;

            projectUtil     = new Project( project );
            queryExpressions = new Vector<>();
            queryExpression1 = new QueryExpression( "InvoiceStatus", (byte)0, new Value( InvoiceStatus.BILLED.toString() ) );
            queryExpressions.addElement( queryExpression1 );
            Vector queryProjectExpressions = new Vector<>();
            billedInvoices = projectUtil.getActualOfType( true, true, "InvoiceHeader", queryProjectExpressions, queryExpressions );
        }
        for ( int i = 0; i < billedInvoices.getDocumentCount(); i++ ) {
            Document      invoice;

            invoice = billedInvoices.getDocument( i );
            if ( !invoice.getValue( "InvoiceTotal" ).isNull()  )
                billedCosts  += invoice.doubleValue( "InvoiceTotal" );
        }
        return billedCosts;
    }

    /**
     * Appends the grand total row for top-projects mode.
     */
    protected void createSum() {
        int row;

        spreadSheet.selectWorksheet( "default" );
        row = spreadSheet.getMaxY() + 1;
        // The Total label is written to the next free row first, and then ChartUtils.createSum
        // totals each numeric column. NormalizedTime is summed only when addColumns has created
        // that column.
        setFieldValue( "Project", row, application.getCaption( "Chart", "Total" ) );
        ChartUtils.createSum( this, "Actual Time(h)", true );
        if ( showNormalisation )
            ChartUtils.createSum( this, "NormalizedTime", true );
        ChartUtils.createSum( this, "AssessableTime", true );
        ChartUtils.createSum( this, "Billed Time", true );
        ChartUtils.createSum( this, "Delta Time", true );
        ChartUtils.createSum( this, "Actual Cost", true );
        ChartUtils.createSum( this, "Billed Cost", true );
    }

    /**
     * Registers this class under the name ProjectBilledTimeChart in the AssessmentChart group of
     * the chart registry.
     */
    @Override
    public void registerChart() {
        ChartRegistry.registerChart( "AssessmentChart", "ProjectBilledTimeChart", this.getClass() );
    }

}
