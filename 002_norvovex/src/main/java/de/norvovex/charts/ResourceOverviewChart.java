/*
 * Builds a resource occupancy chart from planned job periods and tracked time. evaluate collects
 * resource items (from the filtered input, from the resources of filtered jobs, or from all
 * resource items) and passes each to addToSheet. addToSheet finds the jobs using that resource and
 * their time trackings in the chosen period. It writes a per-resource worksheet with two columns
 * per day, planned days in row 0 and tracked days in row 1, plus one row per job in the shared
 * "resources" table. format must run after evaluate: createImage reads the stored parameters and
 * turns every per-resource worksheet into timeline bars coloured by the legend names collected in
 * colors.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Relies on the inherited spreadSheet, application, addColumn, setFieldValue and
 * generateColumnHeaders members of AbstractProjectileChart.
 */
public class ResourceOverviewChart extends AbstractProjectileChart {

    /**
     * Legend names in first-seen order; a name's position is also its index into NiceColors, so
     * the bars and the legend agree.
     */
    protected Vector colors;
    protected Projectile projectile;
    protected Document parameters;
    /**
     * Largest number of job expressions combined into one time-tracking query, read from the
     * Projectile component.
     */
    protected int maxPackageSize;
    /**
     * Maps a resource link to a Vector of job key strings; a present key also marks the resource
     * as already handled in this evaluation.
     */
    protected Hashtable jobsForResource;

    /**
     * Next free row of the "resources" table; it starts at 1 and grows by one per written job.
     */
    protected int tableRow = 1;

    /**
     * Leaves colors, projectile and jobsForResource unset, so only the Application constructor
     * prepares the state evaluate needs.
     */
    public ResourceOverviewChart() {
    }


    public ResourceOverviewChart( Application application ) {

        super( application, "ResourceOverviewChart" );

        colors = new Vector();

        // maxPackageSize is read once here, so a later change to the configured limit is not seen
        // by this instance.
        projectile = application.getComponentOfType( Projectile.class );
        maxPackageSize = projectile.getMaxQueryExpressions();

        jobsForResource = new Hashtable();
    }

    /**
     * Column names given here are the keys setFieldValue uses in addToSheet; x numbers them 0 to 4
     * in this order.
     */
    protected void addColumns() {

        int x = 0;

        addColumn( "resources", x++, "Resource", new TemplateBasedValueFormat() );

        addColumn( "resources", x++, "Job", new TemplateBasedValueFormat() );
        addColumn( "resources", x++, "Begin", new TemplateBasedValueFormat() );
        addColumn( "resources", x++, "End", new TemplateBasedValueFormat() );
        addColumn( "resources", x++, "Employee", new TemplateBasedValueFormat() );
    }


    public boolean evaluate( Document parameters, ChartResult result ) {

        // Kept for format and createImage, which run later and read Width, LineHeight, Start and
        // End from it.
        this.parameters = parameters;

        // Resets the per-run state so a second evaluate call does not skip resources or continue
        // table rows from the previous run.
        jobsForResource.clear();
        tableRow = 1;

        // Reuses the producing chart's filter and configuration to select the input documents.
        ChartInputDataFilter filter = new ChartInputDataFilter(
                application,
                new ProducingChartFilter( application ),
                application.fullname( "./config/charts/ProducingChart.xml" ) );

        Map<String, CollectionDocument> data
                = filter.getSourceData( parameters, false );

        colors.removeAllElements(  );

        // Start and End are written to cells (0,0) and (1,0) of whichever worksheet is current
        // before "resources" is selected.
        spreadSheet.set( 0, 0, new Cell( parameters.stringValue("Start" ) ) );
        spreadSheet.set( 1, 0, new Cell( parameters.stringValue("End" ) ) );

        CollectionDocument resources = data.get( "ResourceItem" );
        CollectionDocument jobs = data.get( "Job" );

        // Resource items from the input data are used as they are; otherwise they come from the
        // filtered jobs or, with neither present, from all resource items.
        if ( resources == null ) {


            if ( jobs == null ) {

                // Without any filter result, every resource item is queried with access control
                // off and sorted by Resource.
                Query q = new Query();
                q.setDocumentType( "ResourceItem" );
                q.setAccessControl( false );

                Sorting sorting = new Sorting( application );
                sorting.sort( "Resource", true );

                q.setSorting( sorting );

                resources = application.performQuery( q );

                for ( int documentIndex  = 0; documentIndex < resources.getDocumentCount(); documentIndex ++ ){

                }


            } else {

                // Gathers the resources linked from each filtered job; a resource shared by
                // several jobs is added once per job, and the later copies are skipped at the
                // jobsForResource check below.
                resources = new CollectionDocument( application, "" );


                for ( int jobIndex  = 0; jobIndex < jobs.getDocumentCount(); jobIndex ++ ){


                    DocumentLink jobLink = jobs.getDocumentLink( jobIndex );


                    // Access control is off for loading; a job that is missing or refused is
                    // skipped silently.
                    jobLink.setAccessControl( false );

                    Document job = null;
                    try {
                        job = application.getDocument( jobLink );
                    } catch( DataNotFoundException ex ) {
                    } catch( AccessException ex ) {
                    }

                    if ( job != null ) {

                        ValueList jobResources = job.collectionValue( "ResourceItems" );


                        for ( int resourceIndex  = 0; resourceIndex < jobResources.size(); resourceIndex ++ ){

                            resources.addDocumentLink(
                                    jobResources.get( resourceIndex ).documentLinkValue(),
                                    (byte) 1 );
                        }

                    }

                }



                // load resources linked by Jobs
            }

        }


        // Column definitions and headers are generated on the "resources" worksheet, which must be
        // current at this point.
        spreadSheet.selectWorksheet( "resources" );

        addColumns();
        generateColumnHeaders();

        // Resources are processed in descriptive order, which fixes the order of rows in the
        // "resources" table.
        resources.sort( application.getDescriptiveSorting() );

        // iterate each resource
        for ( int i = 0; i < resources.getDocumentCount(); i ++ ) {

            DocumentLink resourceLink = resources.getDocumentLink( i );

            // After addToSheet has recorded jobs for a link, another occurrence of the same link
            // is not processed again.
            if ( jobsForResource.containsKey( resourceLink ) ) {
                continue;
            }

            addToSheet( resourceLink,
                        parameters.dateTimeValue( "Start" ),
                        parameters.dateTimeValue( "End" ) );
        }


        // The message worksheet is handled last, after all resource sheets are written.
        messages();

        return true;
    }


    /**
     * Writes the two caption cells only when the message worksheet has rows beyond row 0, that is
     * when getMaxY is not 0.
     */
    protected void messages() {

        spreadSheet.selectWorksheet( "message" );

        int i = spreadSheet.getMaxY();

        if ( i == 0 ) {
            return;
        }

        spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart",
                                                        "Messages" ) ) );

        spreadSheet.set( 1, 0, new Cell( application.getCaption( "Chart",
                                                        "EverythingOK" ) ) );
    }

    /**
     * Returns the index of the given legend entry, adding it if it is not yet known.
     */
    protected int getColor( String name ) {

        // Linear search; for example, with colors holding "Planned Job Time" and "Tracked Time", a
        // new name gets index 2 and is appended.
        for ( int i = 0; i < colors.size(); i++ ) {

            if ( ( ( String ) colors.elementAt( i ) ).equals( name ) ) {
                return i;
            }
        }

        colors.addElement( name );
        return colors.size() - 1;
    }

    /**
     * Pairs a date with a flag for the last day.
     */
    class Helper {

        public boolean lastDay;
        public DateTime date;

        /**
         * Creates a new Helper object.
         */
        public Helper( boolean lastDay, DateTime date ) {

            this.date = date;
            this.lastDay = lastDay;
        }
    }

    /**
     * Writes one resource's planned and tracked days to a worksheet named after the resource's
     * caption, and its jobs to the "resources" table. It returns null without writing when no time
     * tracking in [begin, end] belongs to any of the resource's jobs.
     */
    protected DocumentLink addToSheet( DocumentLink resourceLink, DateTime begin, DateTime end
    ) {

        boolean hasEntries = false;

        /*
        Query the jobs where this resource is used and get the related time trackings.
        */

        Query q = new Query();
        q.setDocumentType( "Job" );
        q.setAccessControl( false );
        // Selects every job whose ResourceItems field relates to this resource link under the
        // query operator code given.
        q.addQueryExpression(
                new QueryExpression( "ResourceItems", ( byte ) 9, new Value( resourceLink ) ) );

        CollectionDocument allJobs =
                application.performQuery(
                        q );

        // get all timetrackings for this resource
        CollectionDocument allTimeTrackings
                = new CollectionDocument( application, "" );

        // Job expressions are grouped into packages of maxPackageSize; with a size of 3 and 7 jobs
        // this gives packages of 3, 3 and 1.
        Vector queryPackages = new Vector();

        Vector actualQueryPackage = new Vector();

        for ( int jobID = 0; jobID < allJobs.getDocumentCount(); jobID ++ ) {

            Document job = allJobs.getDocument( jobID );

            actualQueryPackage.addElement( Query.exp( "Job", "=", job.getValue( "Job" ) ) );

            // Every job key is also recorded in jobsForResource, even if no time tracking is found
            // later.
            Vector jobsWithResource = new Vector(  );
            // jobsForResource is cleared at the start of each evaluate call, and evaluate skips
            // a resource whose jobs are already collected.
            if( jobsForResource.containsKey( resourceLink )  ) {

                jobsWithResource = ( Vector ) jobsForResource.get( resourceLink );
            }

            jobsWithResource.addElement( job.stringValue( "Job" ) );
            jobsForResource.put( resourceLink, jobsWithResource );

            // A full package becomes one combined QueryExpression and a new package is started.
            if ( actualQueryPackage.size() == maxPackageSize ) {

                // build querypackage with actualqueryPackage
                QueryExpression[] expressions = new QueryExpression[maxPackageSize];

                for ( int i = 0; i < ( maxPackageSize ); i ++ ) {

                    expressions[ i ] = (QueryExpression)actualQueryPackage.elementAt( i );
                }

                queryPackages.addElement( new QueryExpression( false, expressions ) );

                actualQueryPackage = new Vector();
            }
        }


        // Remaining expressions: a single one is added as it stands, two or more are combined;
        // with 8 jobs and size 3 the last package holds 2.
        if ( actualQueryPackage.size() != 0 ) {


            if ( actualQueryPackage.size() == 1 ) {

                queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
            } else {

                // build querypackage with actualqueryPackage
                QueryExpression[] expressions = new QueryExpression[ actualQueryPackage.size() ];

                for ( int i = 0; i < actualQueryPackage.size(); i ++ ) {

                    expressions[ i ] = (QueryExpression)actualQueryPackage.elementAt( i );
                }

                queryPackages.addElement( new QueryExpression(false, expressions) );

            }
        }

        // One time-tracking query per package, each limited to dates from begin to end inclusive,
        // and the results are merged into allTimeTrackings.
        for ( int i = 0; i < queryPackages.size(); i++) {

            Query timeTrackingQuery = new Query();

            timeTrackingQuery.setAccessControl( false );
            timeTrackingQuery.setDocumentType( DocumentType.TIME_TRACKING );
            // Passes the SQL_LoadAll special property with the value true to the time-tracking
            // query.
            timeTrackingQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            timeTrackingQuery.add( Query.exp ( "Date" , ">=", new Value( begin ) ) );
            timeTrackingQuery.add( Query.exp ( "Date" , "<=", new Value( end ) ) );
            timeTrackingQuery.add( ( QueryExpression ) queryPackages.elementAt( i ) );

            CollectionDocument timeTrackingsCollection =
                    application.performQuery(
                            timeTrackingQuery );

            // hasEntries becomes true if any package returns at least one time tracking.
            if ( timeTrackingsCollection.getDocumentCount() > 0 ) {
                hasEntries = true;
            }

            allTimeTrackings.add( timeTrackingsCollection, false );

        }



        // Resources without tracked time get no worksheet and no row in the "resources" table.
        if ( !hasEntries ) {
            return null;
        }

        // The resource's caption is the worksheet name, which createImage later shows as the
        // timeline label.
        spreadSheet.selectWorksheet( application.getCaption( resourceLink, false ) );


        int row = 0;

        Vector jobsWithResource = ( Vector ) jobsForResource.get( resourceLink );

        if( jobsWithResource != null ) {


            spreadSheet.selectWorksheet( "resources" );

            // The resource caption goes in the same table row as its first written job.
            setFieldValue( "Resource", tableRow, new Value( application.getCaption( resourceLink, false ) ) );

            // find out where the planned time is...

            for ( int jobIndex  = 0; jobIndex < jobsWithResource.size(); jobIndex ++ ) {


                String jobKey = ( String ) jobsWithResource.elementAt( jobIndex );

                // The job is reloaded from its key in the "Default" space, because jobsForResource
                // stores only key strings.
                DocumentLink jobLink = new DocumentLink( "Default", "Job", new Value( jobKey ) );

                // get Job
                Document jobDoc = null;

                jobLink.setAccessControl( false );

                try {
                    jobDoc = application.getDocument( jobLink );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                } catch( DataNotFoundException ex ) {
                    application.handleException( ex );
                }

                // Access control is switched back on after the load, whatever its outcome.
                jobLink.setAccessControl( true );


                DateTime jobBegin = null;
                DateTime jobEnd = null;

                String employeeName = "";

                if ( jobDoc != null ) {

                    if( !jobDoc.getValue( "BeginDatePlanning" ).isNull() ) {

                        jobBegin = jobDoc.dateValue( "BeginDatePlanning" );
                    }

                    if( !jobDoc.getValue( "EndDatePlanning" ).isNull() ) {

                        jobEnd = jobDoc.dateValue( "EndDatePlanning" );
                    }

                    if( !jobDoc.getValue( "Employee" ).isNull() ) {

                        DocumentLink empLink = jobDoc.documentLinkValue( "Employee" );
                        try {
                            empLink.setAccessControl( false );
                            // A job whose employee document reports an access value below 2 is
                            // skipped entirely; a failure while loading the employee is ignored
                            // and the caption is still used.
                            if( application.getDocument( empLink ).getAccess() < 2 ) {
                                continue;
                            }
                        } catch( Exception ex ) {}

                        employeeName = application.getCaption( empLink, false );
                    }

                    // Jobs missing either planned date get no table row and no planned marks.
                    if( jobBegin == null || jobEnd == null ) {
                        continue;
                    }

                    spreadSheet.selectWorksheet( "resources" );

                    setFieldValue( "Job", tableRow, new Value( jobKey ) );
                    setFieldValue( "Begin", tableRow, new Value( jobBegin.getDateString() ) );
                    setFieldValue( "End", tableRow, new Value( jobEnd.getDateString() ) );
                    setFieldValue( "Employee", tableRow, new Value( employeeName ) );

                    // tableRow is advanced only after all four fields of a job have been written.
                    tableRow++;

                    spreadSheet.selectWorksheet( application.getCaption( resourceLink, false ) );

                    // Walks each day from begin to end inclusive. With begin on a Monday and a job
                    // planned Wednesday to Thursday, days 2 and 3 match, so columns 4/5 and 6/7 of
                    // row 0 are filled.
                    DateTime actual = null;
                    String presence = application.getCaption( "Chart", "Planned Job Time" );

                    int day = 0;

                    do {

                        if ( actual != null) {
                            actual.add( Calendar.DAY_OF_MONTH, 1 );
                            day ++;
                        } else {

                            actual = new DateTime( begin );
                        }

                        // mark the days within the planned job period
                        if ( actual.compare( jobBegin ) >= 0 && actual.compare( jobEnd ) <= 0 ) {

                            // Called only to register the legend name so that it gets a colour
                            // index.
                            getColor( presence );

                            // Each day uses two columns: the legend name at 2*day and a value of
                            // 8.0 at 2*day+1; all jobs of the resource share row 0, so overlapping
                            // plans mark the same cells.
                            spreadSheet.set( 2 * day , row, new Cell( presence ) );
                            spreadSheet.set( 2 * day + 1, row, new Cell( 8.0 ) );

                        }

                    } while ( actual.compare( end ) <= 0 );

                }

            }
        }
        DocumentLink stopped = null;

        // Tracked time goes one row below the planned marks.
        row = 1;

        // Grouping by date string lets the daily loop look up a day's entries directly instead of
        // scanning every tracking.
        Hashtable allTimeTrackingsSorted = sortDocuments( allTimeTrackings );

        spreadSheet.selectWorksheet( application.getCaption( resourceLink, false ) );


        DateTime actual = null;
        String presence;

        int day = 0;

        do {

            if ( actual != null) {
                actual.add( Calendar.DAY_OF_MONTH, 1 );
                day ++;
            } else {

                actual = new DateTime( begin );
            }

            CollectionDocument selectedTimeTrackings =
                    getAllEntries( actual, allTimeTrackingsSorted );

            // One or more entries on a day produce the same mark in that day's two columns of row
            // 1.
            if ( selectedTimeTrackings.getDocumentCount() > 0 ) {


                for ( int i = 0; i < selectedTimeTrackings.getDocumentCount(); i ++ ) {

                    presence = application.getCaption( "Chart", "Tracked Time" );

                    getColor( presence );

                    spreadSheet.set( 2 * day , row, new Cell( presence ) );
                    spreadSheet.set( 2 * day + 1, row, new Cell( 8.0 ) );

                }

            }
        } while ( actual.compare( end ) <= 0 );



        return stopped;
    }


    /**
     * Groups documents by the date string of their Date field; each group keeps the order of the
     * input collection.
     */
    protected Hashtable sortDocuments( CollectionDocument allDocuments ) {

        Hashtable sorted = new Hashtable(  );

        for ( int i = 0; i < allDocuments.getDocumentCount(  ); i ++ ) {

            Document actual = allDocuments.getDocument( i );

            DateTime date = actual.dateTimeValue( "Date" );

            CollectionDocument entriesForDay = ( CollectionDocument ) sorted.get( date.getDateString() );

            if ( entriesForDay == null )   {

                entriesForDay = new CollectionDocument( application, "" );
                sorted.put( date.getDateString(), entriesForDay );
            }

            entriesForDay.addDocument( actual );
        }

        return sorted;
    }


    /**
     * Returns the group for the given day, or a new empty collection when nothing was tracked that
     * day, so callers can always test getDocumentCount.
     */
    protected CollectionDocument getAllEntries( DateTime day, Hashtable all ) {

        CollectionDocument retV = ( CollectionDocument ) all.get( day.getDateString() );


        if ( retV == null ) {
            return new CollectionDocument( application, "" );
        } else {

            return retV;
        }
    }





    /**
     * Writes the title, the chart image, the resources worksheet and the parameter info to the output.
     *
     * @param output The writer to add the content to.
     */
    public void format( DocumentWriter output ) {

        Text title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        // Depends on the parameters stored by evaluate, so format must be called after it.
        String filename = ChartUtils.getDefaultImageFileName( this.parameters );

        setImage( createImage( filename ) );
        output.add( new Image( filename ) );

        ChartUtils.addWorksheet( this, output, null, "resources" );

        ChartUtils.addDefaultParameterInfo( this, output );
    }

    /**
     * Draws one labelled timeline line per row of each per-resource worksheet. It then draws the
     * time scale, a red marker for the current time and the colour legend beneath, saves the image
     * to filename and returns it as a File.
     */
    public File createImage( String filename ) {

        int width = this.parameters.intValue( "Width" );

        int textHeight = this.parameters.intValue( "LineHeight" );

        ImageMaker imageMaker = new ImageMaker();

        /*** count the needed number of lines ************************/

        int i, j, x, lineCount = 0;

        String name;

        // Worksheet names are sorted so that the line counting, the labels and the bars all visit
        // the sheets in the same order.
        ValueList sortedList = new ValueListImpl( application );

        for ( i = 0; i < spreadSheet.getWorksheetCount(); i ++ ) {

            name = spreadSheet.getWorksheetName( i );

            sortedList.add( new Value( name ) );
        }

        Sorting sorting = new Sorting( application );

        sortedList.sort( sorting.getComparator( application ) );

        for ( i = 0; i < sortedList.size(); i ++ ) {

            name = sortedList.get( i ).stringValue();

            // The default, message and resources sheets hold no timeline data and are left out of
            // all three passes.
            if ( name.equals( "default" ) || name.equals( "message" ) || name.equals( "resources" ) ) {

                continue;
            }

            spreadSheet.selectWorksheet( name );

            spreadSheet.setWorksheetProperty( "BORDER", "1" );

            // A sheet with rows 0 and 1 adds 2 lines; getMaxY is the highest row index.
            lineCount += spreadSheet.getMaxY()+1;
        }

        DateTime begin = parameters.dateTimeValue( "Start" );
        DateTime end = parameters.dateTimeValue( "End" );

        if ( begin == null ) {
            begin = application.now();
        }

        // A missing start or end falls back to the current time; a given end is moved one day
        // ahead so the last day is drawn fully.
        if ( end == null ) {
            end = application.now();
        } else {
            end.add( Calendar.DAY_OF_YEAR, 1 );
        }


        int spaceBetweenItems = textHeight;

        int top = textHeight * 4;

        // Height is four text lines, then the data lines, then two lines per legend entry and one
        // spare; with LineHeight 10, 4 lines and 2 colours: 40 + (4 + 4 + 1) * 10 = 130.
        imageMaker.createImage( width, top + ( lineCount
                                      + ( colors.size() * 2 ) + 1 ) * spaceBetweenItems,
                       filename );

        // j counts lines from 1; the first line of a sheet gets its name and each further row an
        // empty label.
        TimeLegend employeeList =
            new TimeLegend( imageMaker, 0, top, lineCount * spaceBetweenItems);

        j = 0;

        for ( i = 0; i < sortedList.size(); i ++ ) {

            name = sortedList.get( i ).stringValue();

            if ( name.equals( "default" ) || name.equals( "message" ) || name.equals( "resources"  ) ) {

                continue;
            }

            j ++;

            spreadSheet.selectWorksheet( name );

            // put the name of the employee into the timeline
            employeeList.add( j, name, -1,1 );

            for ( x = 1; x <= spreadSheet.getMaxY(); x++ ) {

                j ++;
                // put empty result here
                employeeList.add( j, "",  -1,1 );

            }
        }

        // The bars start after the widest label, so the timeline uses the remaining width.
        int startOfTimeLine = employeeList.calculateWidth();

        Time morning = new Time(9,0);
        Time evening = new Time(17,0);

        // Scale and lines use the same 9:00 to 17:00 day window and the same left edge.
        new TimeScale( application, imageMaker, begin, end, startOfTimeLine, -1,
                       width - startOfTimeLine, top, morning, evening );

        TimeLines tl =
            new TimeLines( imageMaker, begin, end, startOfTimeLine, top,
                           width - startOfTimeLine, lineCount * spaceBetweenItems, false, morning, evening );

        // mark the current time
        tl.addMarkerLine( application.getLocalTime().now(), Color.RED );

        j = 0;

        for ( i = 0; i < sortedList.size(); i ++ ) {

            name = sortedList.get( i ).stringValue();

            if ( name.equals( "default" ) || name.equals( "message") || name.equals( "resources" ) ) {

                continue;
            }

            spreadSheet.selectWorksheet( name );

            // Line j matches the label line j given in the previous pass because the same sheets
            // and rows are visited in the same order.
            for ( int y = 0; y <= spreadSheet.getMaxY(); y ++ ) {

                j ++;

                DateTime date = new DateTime(begin);

                tl.add( new TimeLines.Symbol( null, j, date, 0, 0 ) );

                // Only even columns are read, each stepping the date by one day; column 4 is begin
                // plus two days, and its cell draws a one-day bar in the colour of its legend
                // name.
                for ( x = 0; x <= spreadSheet.getMaxX(); x+=2 ) {

                    if ( x != 0 ) {
                        date.add( Calendar.DAY_OF_MONTH, 1 );
                    }

                    DateTime date2 = new DateTime(date);
                    date2.add( Calendar.DAY_OF_MONTH, 1 );

                    Cell cell = spreadSheet.get( x, y );

                    if ( cell != null ) {

                        // A name not yet in colors is added here, which would add a legend entry
                        // not counted in the image height computed above.
                        Color color = NiceColors.getColor( getColor( cell.getString() ) );

                        tl.add( new TimeLines.Line( null, j, 
                                                    new DateTime(date), date2, color, 0, color ) );
                    }
                }
            }
        }

        // The lines, then the labels, then the legend are drawn; the legend starts directly below
        // the last data line.
        tl.draw();

        employeeList.draw();

        drawLegend( imageMaker, startOfTimeLine, top + lineCount * spaceBetweenItems, spaceBetweenItems );

        try {

            imageMaker.save();

        } catch ( IOException ex ) {

            // A failed save is passed to the application, and the File is still returned.
            application.handle( ex );
        }

        return new File( filename );
    }

    /**
     * Each entry moves down two spaces: with y at 100 and a spacing of 10, entries are written at
     * 120, 140, and so on, with a square of the spacing's size left of the text.
     */
    protected void drawLegend( ImageMaker imageMaker, int x, int y,
                               int spaceBetweenItems ) {

        for ( int i = 0; i < colors.size(); i ++ ) {

            y += spaceBetweenItems * 2;

            imageMaker.setColor( Color.black );
            imageMaker.drawString( ( String ) colors.elementAt( i ), x
                          + spaceBetweenItems * 2, y );

            imageMaker.setColor( NiceColors.getColor( i ) );

            imageMaker.fillRect( x, y - spaceBetweenItems, spaceBetweenItems,
                        spaceBetweenItems );
        }
    }

    @Override
    public void registerChart() {

        // Registers this class under the "EmployeeChart" name with the
        // "PerformResourceOverviewChart" key.
        ChartRegistry.registerChart( "EmployeeChart", "PerformResourceOverviewChart",
                                     this.getClass() );

    }
}
