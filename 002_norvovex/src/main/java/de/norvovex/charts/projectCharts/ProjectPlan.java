/*
 * Builds a Gantt-style project plan image for one selected project. evaluate picks the documents
 * to chart according to the project's report level and drops those without planned begin and end
 * dates. It then derives the overall time span and writes one worksheet per row, marking each
 * planned day. createImage reads those worksheets back, lays out legend columns for line number,
 * name, start, end, working days and state from left to right, then draws a time scale and a bar
 * for each marked day and saves the picture that format places in the output. evaluate must run
 * first, because it sets the parameters, the start and end fields and the row maps that
 * createImage reads.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.Time;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.document.CalendarDocument;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Row data lives in the inherited spreadSheet, one worksheet per chart row; the sheets named
 * "default" and "message" are skipped in every loop that walks the sheets.
 */
@SuppressWarnings("deprecation")
public class ProjectPlan extends AbstractProjectileChart implements ImageOnlyChart {

    /**
     * Purple is used for the header captions and for every plan bar.
     */
    private final static Color COLOR_DIAGRAM = new Color( 128, 0, 128 );
    private final static Color COLOR_TEXT = new Color( 102, 102, 102 );
    private final static Color COLOR_TIME_SCALE = Color.lightGray;

    /**
     * Markers written into the even sheet columns: F when a day compares as 1 against
     * application.now(), meaning later, and P otherwise.
     */
    private final static String PAST = "P";
    private final static String FUTURE = "F";
    /**
     * Worksheet names of the two fixed rows. Document rows are named by their caption, so they
     * share the same map keys as these two.
     */
    private final static String TOTAL = "_total";
    private final static String HEADER = "_header";


    /**
     * Earliest planned begin and latest planned end over all charted documents, set by
     * calculateTimeInterval. The day loop in addToSheet, the total row and the time scale all
     * measure from them.
     */
    private DateTime start;
    private DateTime end;


    /**
     * Keys into the ProjectPlanState localization used for the state column.
     */
    public final static String STATE_IN_DEFAULT = "in default";
    public final static String STATE_COMPLETED = "completed";
    public final static String STATE_SCHEDULED = "scheduled";
    public final static String STATE_IN_WORK = "in work";
    public final static String STATE_IN_PLANNING = "in planning";
    public final static String STATE_READY = "ready";

    /**
     * getLevel maps the stored ProjectReportLevel text with valueOf, so that text must equal a
     * constant name exactly, for example PROJECT_LEVEL_2.
     */
    public enum ProjectReportLevel {

        PROJECT_LEVEL_1,        // alle Projekte erster Ebene
        PROJECT_LEVEL_2,        // alle Projekte zweiter Ebene, sonst das Projekt erster Ebene
        ALL_PROCESS,            // alle Vorgaenge
        FREE_CHOOSE;            // Auswahl ueber das Flag ShowInProjReport des Projektes und der Vorgaenge

    }

    /**
     * Kept from evaluate so that createImage can read Width and LineHeight later.
     */
    private Document parameters;

    /**
     * Rows to chart, in sheet order; evaluate replaces it only when a project was selected.
     */
    private CollectionDocument documents = new CollectionDocument (
            application );

    /**
     * Documents whose working days feed the duration of the total row; see getDocumentsForSum.
     */
    private CollectionDocument documentsForSum = new CollectionDocument (
            application );

    /**
     * Maps a sheet name to the link of its document, with null for the header and total rows;
     * createImage reloads each row's document through it.
     */
    private SortedMap<String, DocumentLink> sheetDocumentMap =
        new TreeMap<String, DocumentLink>();

    /**
     * Maps a sheet name to its drawing line: 1 for the header, 2 for the total and 3 onward for
     * documents in collection order.
     */
    private Map<String,Integer> documentLineMap =
        new HashMap<String,Integer>();


    /**
     * Document type names compared against getType().
     */
    private static final String PROJECT = "Project";
    private static final String PROCESS = "Process";
    private static final String JOB = "Job";


    public ProjectPlan() {

        super();

    }


    /**
     * Passes the chart name ProjectPlan to the superclass.
     */
    public ProjectPlan( Application application ) {

        super( application, "ProjectPlan" );

    }


    /**
     * Loads the source data through a ChartInputDataFilter set up with the Empty chart config,
     * charts the first Project document and fills the sheets; the result tells whether anything
     * was charted.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {

        this.parameters = parameters;

        ChartInputDataFilter filter = new ChartInputDataFilter( application,
                new Filter( application ),
                application.fullname( "./config/charts/Empty.xml" ) );

        Map<String,CollectionDocument> data = filter.getSourceData( parameters );

        CollectionDocument projects = data.get( PROJECT );

        Document project = null;

        if ( projects.getDocumentCount() > 0 ) {

            // Only the first selected project is charted; any further projects in the selection
            // are ignored.
            project = projects.getDocument( 0 );

            documents = new CollectionDocument( application );

            // Documents without both planned dates cannot be placed on the time scale.
            for( Document doc: getDocumentsByLevel( project ) ) {

                if( getPeriodOfDocument( doc ) != null ) {

                    documents.addDocument( doc );

                }

            }

        }

        // Returns false and leaves the sheets empty when no project was selected or no rows
        // survived the level, External and planned-date filters.
        if ( documents.getDocumentCount() > 0 ) {

            documentsForSum = getDocumentsForSum( documents,
                    getLevel( project ) );

            // start and end must be known before addToSheet, which walks every day from start to
            // end.
            calculateTimeInterval();

            int specialRowIndex = 0;

            // The header and total rows span the whole interval, so they get a marked cell for
            // every day.
            TimePeriod period = new TimePeriod( start, end );

            addToSheet( period, HEADER, null, ++specialRowIndex );
            addToSheet( period, TOTAL, null, ++specialRowIndex );

            for( int i = 0;  i < documents.getDocumentCount(); i++ ) {

                Document document = documents.getDocument( i );

                // Non-null here, because only documents with both planned dates were kept.
                TimePeriod docPeriod = getPeriodOfDocument(document);

                addToSheet( docPeriod,
                        document.getCaption(),
                        document.createDocumentLink(),
                        i+1+specialRowIndex );

            }

            return true;

        }

        return false;

    }


    /**
     * Returns null when the field is absent or null; a text that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    public static ProjectReportLevel getLevel( Document project ) {

        ProjectReportLevel level = null;

        if ( project.hasValue( "ProjectReportLevel" ) &&
            !project.getValue( "ProjectReportLevel" ).isNull() ) {

            level = ProjectReportLevel.valueOf(
                    project.stringValue( "ProjectReportLevel" ) );

        }

        return level;

    }


    /**
     * Widens start and end so they cover every document's planned period; documents holds only
     * rows whose period is non-null. Example: periods from day 3 to day 7 and from day 1 to day 4
     * give a start at day 1 and an end at day 7.
     */
    private void calculateTimeInterval() {

        for( Document document: documents ) {

            TimePeriod period = getPeriodOfDocument( document );

            DateTime docStart = period.getStart();
            DateTime docEnd = period.getEnd();

            if( start == null || docStart.compare( start ) < 0 ) {

                start = docStart;

            }

            if( end == null || docEnd.compare( end ) > 0 ) {

                end = docEnd;

            }

        }

    }


    /**
     * Reads BeginDatePlanning and EndDatePlanning for a Process, and ProjectBeginDatePlanning and
     * ProjectEndDatePlanning for a Project. Any other type, or a missing date, yields null, which
     * callers treat as a row that cannot be charted.
     */
    private TimePeriod getPeriodOfDocument( Document document ) {

        String documentType = document.getType();

        TimePeriod period = null;
        DateTime begin = null;
        DateTime end = null;

        if(    documentType.equals( PROCESS ) ) {

            begin = document.dateValue( "BeginDatePlanning" );
            end = document.dateValue( "EndDatePlanning" );

        } else if( documentType.equals( PROJECT ) ) {

            begin = document.dateValue( "ProjectBeginDatePlanning" );
            end = document.dateValue( "ProjectEndDatePlanning" );

        }

        if( begin != null && end != null ) {

            period = new TimePeriod( begin, end );

        }

        return period;

    }


    /**
     * Writes one chart row into the worksheet named rowCaption, always in row 0. Days from start
     * through end are counted from 0, and each day inside period gets its P/F marker in column
     * 2*day and the value 8 in column 2*day+1. Example: a period covering days 2 and 3 fills
     * columns 4 to 7. createImage reads the even columns back with the same spacing of two columns
     * per day.
     */
    private void addToSheet( TimePeriod period, String rowCaption,
                             DocumentLink link, int line ) {

        spreadSheet.selectWorksheet( rowCaption );

        // A second row with the same caption replaces the earlier link and line number, because
        // both maps are keyed by caption.
        sheetDocumentMap.put( rowCaption, link );
        documentLineMap.put( rowCaption, new Integer( line ) );

        // Copied because add below changes the DateTime in place, and start must keep its value.
        DateTime actual = new DateTime( start );

        int day = 0;
        int row = 0;

        do {

            if(    period.isInside( actual ) ) {

                spreadSheet.selectWorksheet( rowCaption );

                String type = (actual.compare( application.now() ) == 1) ?
                              FUTURE : PAST;

                spreadSheet.set( 2 * day, row, new Cell (type) );
                spreadSheet.set( 2 * day + 1 , row, new Cell (8) );

            }

            if (actual != null) {

                actual.add (java.util.Calendar.DATE, 1);

                day++;

            } else {

                actual = new DateTime( start );

            }

        } while( actual.compare( end ) <= 0 );

    }


    /**
     * Create Image
     */
    public File createImage( String filename ) {

        // Four text lines of height are reserved above the rows for the time scale.
        final int timeScaleLines = 4;
        // Prints up to two fraction digits without padding: 12.5 prints as 12.5 and 3.0 as 3.
        final String numberPattern = "###.##";

        // Both values come from the parameters kept by evaluate, so evaluate must run first.
        int width = parameters.intValue( "Width" );
        int textHeight = parameters.intValue( "LineHeight" );

        ImageMaker imageMaker = new ImageMaker();

        int lineCount = 0;

        // Each chart sheet adds getMaxY() + 1 lines; addToSheet only ever writes row 0 into it.
        for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {

            String name = spreadSheet.getWorksheetName( i );

            if( !name.equals( "default" ) && !name.equals( "message" )) {

                spreadSheet.selectWorksheet( name );
                spreadSheet.setWorksheetProperty( "BORDER", "1" );

                lineCount += spreadSheet.getMaxY() + 1 ;

            }

        }

        // Example: a LineHeight of 20 and three chart sheets of one line each give 80 for the
        // scale plus (3 + 5) * 20 = 160 for the rows, 240 pixels in all.
        int timeScaleHeight = timeScaleLines * textHeight;
        imageMaker.createImage( width,
                timeScaleHeight + ( lineCount + 4 + 1 ) * textHeight, filename );

        // Running x offset: each legend column starts where the previous one ended, after that
        // column's calculateWidth has been added.
        int documentWidth = 0;


        // -----------------------------------------------------
        // add the line numbers
        // -----------------------------------------------------

        TimeLegend lineIndexes =
            new TimeLegend( imageMaker, documentWidth, timeScaleHeight,
                            lineCount * textHeight );

        for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {

            String name = spreadSheet.getWorksheetName( i );

            if( !name.equals( "default" ) && !name.equals( "message" ) ) {

                spreadSheet.selectWorksheet( name );

                Integer lineIndex = documentLineMap.get( name );

                // Shows the line number minus one, so the total row reads 1 and the first document
                // row reads 2.
                String indexCaption = "" + (lineIndex.intValue() - 1);

                if( name.equals( HEADER ) ) {

                    // The last argument selects the font: 1 for the header and total rows and 0
                    // for document rows, as in the state column.
                    lineIndexes.add( lineIndex.intValue(), "",
                                     COLOR_DIAGRAM,
                                     1 );

                } else if( name.equals( TOTAL )  ) {

                    lineIndexes.add( lineIndex.intValue(), indexCaption,
                            COLOR_TEXT, 1 );

                } else {

                    lineIndexes.add( lineIndex.intValue(), indexCaption,
                            COLOR_TEXT, 0 );

                }

            }

        }

        documentWidth += lineIndexes.calculateWidth();

        // -----------------------------------------------------
        // add the document names
        // -----------------------------------------------------

        TimeLegend documentNames =
            new TimeLegend( imageMaker, documentWidth, timeScaleHeight,
                            lineCount * textHeight );

        for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {

            String name = spreadSheet.getWorksheetName( i );

            if( !name.equals( "default" ) && !name.equals( "message" ) ) {

                spreadSheet.selectWorksheet( name );

                Integer lineIndex = documentLineMap.get( name );

                if( name.equals( HEADER ) ) {

                    documentNames.add(
                            lineIndex.intValue(), Loc.name( "Process" ).toString(application),
                            COLOR_DIAGRAM, 1 );

                } else if( name.equals( TOTAL ) ) {

                    documentNames.add(
                            lineIndex.intValue(), "Total",
                            COLOR_TEXT, 1 );

                } else {

                    // Rows are reloaded from their links. A row whose document can no longer be
                    // loaded is logged and left blank in this column only; the other columns still
                    // fill it.
                    DocumentLink link = sheetDocumentMap.get( name );

                    Document document = null;

                    try {

                        document = application.load( link );

                    } catch( DataNotFoundException e ) {

                        application.log( e );

                        continue;

                    }

                    // The name column shows the localized Description, not the caption used as the
                    // sheet name.
                    String caption = document.getLocalizedValue( "Description" );

                    documentNames.add(
                            lineIndex.intValue(), caption,
                            COLOR_TEXT, 0 );

                }

            }

        }

        documentNames.setWidth( 125 );
        documentWidth += documentNames.calculateWidth();

        // -----------------------------------------------------
        // add the document start dates
        // -----------------------------------------------------

        TimeLegend documentStarts =
            new TimeLegend( imageMaker, documentWidth, timeScaleHeight,
                            lineCount * textHeight );

        for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {

            String name = spreadSheet.getWorksheetName( i );

            if( !name.equals( "default" ) && !name.equals( "message" ) ) {

                spreadSheet.selectWorksheet( name );

                Integer lineIndex = documentLineMap.get( name );

                if( name.equals( HEADER ) ) {

                    documentStarts.add(
                            lineIndex.intValue(), Loc.name( "Start" ).toString(application),
                            COLOR_DIAGRAM, 1 );

                } else if( name.equals( TOTAL ) ) {

                    // The total row shows the overall start computed in evaluate.
                    documentStarts.add(
                            lineIndex.intValue(), start.getDateString(),
                            COLOR_TEXT, 1 );

                } else {

                    DocumentLink link = sheetDocumentMap.get( name );

                    Document document = null;

                    try {

                        document = application.load( link );

                    } catch( DataNotFoundException e ) {

                        application.log( e );

                        continue;

                    }

                    TimePeriod period = getPeriodOfDocument( document );

                    String startString = period.getStart().getDateString();

                    documentStarts.add(
                            lineIndex.intValue(), startString,
                            COLOR_TEXT, 0 );

                }

            }

        }

        documentWidth += documentStarts.calculateWidth();

        // -----------------------------------------------------
        // add the document end dates
        // -----------------------------------------------------

        TimeLegend documentEnds =
            new TimeLegend( imageMaker, documentWidth, timeScaleHeight,
                            lineCount * textHeight );

        for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {

            String name = spreadSheet.getWorksheetName( i );

            if( !name.equals( "default" ) && !name.equals( "message" ) ) {

                spreadSheet.selectWorksheet( name );

                Integer lineIndex = documentLineMap.get( name );

                if( name.equals( HEADER ) ) {

                    documentEnds.add(
                            lineIndex.intValue(), Loc.name( "End" ).toString(application),
                            COLOR_DIAGRAM, 1 );

                } else if( name.equals( TOTAL ) ) {

                    // The total row shows the overall end computed in evaluate.
                    documentEnds.add(
                            lineIndex.intValue(), end.getDateString(),
                            COLOR_TEXT, 1 );

                } else {

                    DocumentLink link = sheetDocumentMap.get( name );

                    Document document = null;

                    try {

                        document = application.load( link );

                    } catch( DataNotFoundException e ) {

                        application.log( e );

                        continue;

                    }

                    TimePeriod period = getPeriodOfDocument( document );

                    String endString = period.getEnd().getDateString();

                    documentEnds.add(
                            lineIndex.intValue(), endString,
                            COLOR_TEXT, 0 );

                }

            }

        }

        documentWidth += documentEnds.calculateWidth();


        // -----------------------------------------------------
        // add the document durations
        // -----------------------------------------------------

        double daysSum = 0.0;

        // The total duration is the largest working-day figure among documentsForSum, not their
        // sum; rows of 4 and 7 days show 7.
        for( Document document: documentsForSum ) {

            double days = getWorkingDays( document );
            daysSum = Math.max( daysSum, days );

        }

        TimeLegend documentDurations =
            new TimeLegend( imageMaker, documentWidth, timeScaleHeight,
                            lineCount * textHeight );

        for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {

            String name = spreadSheet.getWorksheetName( i );

            if( !name.equals( "default" ) && !name.equals( "message" ) ) {

                spreadSheet.selectWorksheet( name );

                Integer lineIndex = documentLineMap.get( name );

                if( name.equals( HEADER ) ) {

                    documentDurations.add(
                            lineIndex.intValue(),
                            Loc.name( "DurationOfUse" ).toString(application),
                            COLOR_DIAGRAM, 1 );

                } else if( name.equals( TOTAL ) ) {

                    String daysString =
                        new DecimalFormat( numberPattern ).format( daysSum );

                    documentDurations.add(
                            lineIndex.intValue(), daysString,
                            COLOR_TEXT, 1 );

                } else {

                    DocumentLink link = sheetDocumentMap.get( name );

                    Document document = null;

                    try {

                        document = application.load( link );

                    } catch( DataNotFoundException e ) {

                        application.log( e );

                        continue;

                    }

                    // For each row the value is again the largest job figure returned by
                    // getWorkingDays.
                    double days = getWorkingDays(document);

                    String daysString =
                        new DecimalFormat( numberPattern ).format( days );

                    documentDurations.add(
                            lineIndex.intValue(), daysString,
                            COLOR_TEXT, 0 );

                }

            }

        }

        documentWidth += documentDurations.calculateWidth();

        // -----------------------------------------------------
        // add the document status
        // -----------------------------------------------------

        TimeLegend documentStates = new TimeLegend( imageMaker, documentWidth,
                timeScaleHeight, lineCount * textHeight );

        for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {

            String name = spreadSheet.getWorksheetName( i );

            if( !name.equals( "default" ) && !name.equals( "message" ) ) {

                spreadSheet.selectWorksheet( name );

                Integer lineIndex = documentLineMap.get( name );

                if( name.equals( HEADER ) ) {

                    documentStates.add( lineIndex.intValue(),
                            "", COLOR_DIAGRAM, 1 );

                } else {

                    DateTime planEnd;
                    CollectionDocument jobs;
                    int font;

                    if( name.equals( TOTAL ) ) {
                        
                        // The total row judges the jobs of every charted document together,
                        // against the overall end.
                        planEnd = end;
                        
                        jobs = new CollectionDocument( application );
                        
                        for( Document doc: documents ) {
                            
                            jobs.add( getJobs( doc ), false,
                                    (byte) 1 );
                            
                        }
                        
                        font = 1;
                        
                        
                    } else {

                        DocumentLink link = sheetDocumentMap.get( name );

                        Document document = null;

                        try {

                            document = application.load(link);

                        } catch( DataNotFoundException e ) {

                            application.log( e );

                            continue;

                        }

                        planEnd = getPeriodOfDocument(document).getEnd();
                        
                        jobs = getJobs( document );
                        
                        font = 0;
                        
                    }

                    // Null unless every job has a Closed date, and also null when there are no
                    // jobs.
                    DateTime finishedDate = getFinishedDate( jobs );

                    boolean useNewStates = true;

                    String state;
                    
                    if( useNewStates ) {
                        
                        // When not all jobs are closed, the ActualTime summed over the jobs
                        // decides between planning and work.
                        double actualTimeJobs = 0;
                        
                        for( Document job: jobs ) {
                            
                            actualTimeJobs += job.doubleValue( "ActualTime" );
                            
                        }
                        
                        // Example: all jobs closed gives completed; an open job with no booked
                        // time gives in planning; an open job with 2.5 booked gives in work; a row
                        // without jobs is in planning.
                        if( finishedDate != null ) {
                            
                            state = STATE_COMPLETED;
                            
                        } else if( actualTimeJobs == 0.0 ) {
                           
                            state = STATE_IN_PLANNING;
                            
                        } else if( finishedDate == null ) {
                            
                            state = STATE_IN_WORK;
                            
                        } else {
                            
                            state = STATE_READY;
                            
                        }
                        
                    } else {
                    
                        DateTime now = application.now();
                        
                        if( finishedDate != null ) {
                            
                            state = STATE_COMPLETED;
                            
                        } else if( planEnd.compare( now ) == -1 ) { 
                            
                            state = STATE_IN_DEFAULT;
                            
                        } else {
                            
                            state = STATE_SCHEDULED;
                            
                        }
                        
                    }

                    // The state key is localized under ProjectPlanState, and every state text is
                    // drawn in COLOR_TEXT.
                    String stateCaption = new LocalizedString ("ProjectPlanState",
                            state).toString(application);

                    Color stateColor = COLOR_TEXT;

                    documentStates.add( lineIndex.intValue(), stateCaption,
                            stateColor, font );

                }

            }

        }

        documentWidth += documentStates.calculateWidth();


        // -----------------------------------------------------
        // add the time lines behind the document names
        // -----------------------------------------------------

        Time morning = new Time( 9, 0 );
        // A day window from 9:00 to 17:00 is handed to both the time scale and the time lines.
        Time evening = new Time( 17, 0 );

        if( timeScaleLines > 0 ) {

            // The scale fills the area to the right of the legends, width - documentWidth wide and
            // timeScaleHeight tall, so all legend widths must be final before this point.
            new TimeScale( application, imageMaker, start, end, documentWidth, -1,
                    width - documentWidth, timeScaleHeight, morning, evening,
                    COLOR_TIME_SCALE, Color.white, COLOR_TIME_SCALE, Color.white,
                    COLOR_TIME_SCALE, Color.white );

        }

        // The bars share the x range of the scale and sit below it, over lineCount text lines.
        TimeLines dataLines = new TimeLines( imageMaker, start, end, documentWidth,
                timeScaleHeight, width - documentWidth,
                lineCount * textHeight, false, morning, evening );

        int lineCount3 = 0;

        for( int i = 0; i < spreadSheet.getWorksheetCount(); i++ ) {

            String name = spreadSheet.getWorksheetName( i );

            if( !name.equals( "default" ) && !name.equals( "message" ) ) {

                // The header row gets no bar.
                if( !name.equals( HEADER ) ) {

                    lineCount3++;

                    spreadSheet.selectWorksheet( name );

                    Integer lineIndex = documentLineMap.get( name );

                    // The counter incremented above is replaced by the row's stored line, so each
                    // bar lines up with the legend entries on the same line.
                    lineCount3 = lineIndex ;

                    for( int y = 0; y <= spreadSheet.getMaxY(); y++ ) {

                        // Column x stands for day x / 2 counted from start, matching the 2*day
                        // layout of addToSheet; date moves one day forward for every even column
                        // after the first.
                        DateTime date = new DateTime( start );

                        dataLines.add( new TimeLines.Symbol
                                (null, lineCount3, date, 0, 0) );

                        for( int x = 0; x <= spreadSheet.getMaxX(); x = x + 2 ) {

                            if( x != 0 ) date.add( java.util.Calendar.DATE, 1 );

                            // Each bar covers one day, from date to the day after.
                            DateTime date2 = new DateTime( date );
                            date2.add( java.util.Calendar.DATE, 1 );

                            // Only even columns are read, and any non-null marker, past or future,
                            // draws a bar in COLOR_DIAGRAM.
                            Cell cell = spreadSheet.get( x, y );

                            if ( cell != null) {

                                Color color = COLOR_DIAGRAM;

                                // date is copied because the loop keeps moving that same instance
                                // forward in place.
                                dataLines.add( new TimeLines.Line(
                                        null , lineCount3, new DateTime( date ),
                                        date2, color, 0, color ) );

                            }

                        }

                    }

                }

            }

        }

        // Legends and bars are drawn only after all columns are placed, and then the image is
        // saved. A save failure is passed to application.handle, and the File is still returned.
        lineIndexes.draw();
        documentNames.draw();
        documentStarts.draw();
        documentEnds.draw();
        documentDurations.draw();
        documentStates.draw();
        dataLines.draw();

        try {

            imageMaker.save();

        } catch( IOException ex ) {

            application.handle( ex );

        }

        return new File( filename );

    }


    /**
     * For a Process or Project, asks each job's employee calendar for the working days between the
     * job's planned begin and end, and returns the largest figure. Other types, and jobs without a
     * loadable employee, contribute nothing, so the result is 0 when no job qualifies.
     */
    private double getWorkingDays( Document document ) {

            double ret = 0 ;

            if( document.getType().equals( PROCESS ) ||
                document.getType().equals( PROJECT ) ) {

                CollectionDocument jobs = getJobs( document );

                for( Document job: jobs ) {

                    Document employee = null;

                    try {

                        // If following the Employee link fails, the failure is logged and the job
                        // is skipped.
                        employee = job.followLink( "Employee", false );

                    } catch( Exception e ) {

                        application.log( e );

                    }

                    if( employee != null ) {

                        DateTime jobBegin = job.dateTimeValue( "BeginDatePlanning" );
                        DateTime jobEnd = job.dateTimeValue( "EndDatePlanning" );
                        jobEnd.setMidnight( true );

                        Employee employeeDocument =
                            new EmployeeDocument( employee );

                        Document calendarDoc =
                            ((CalendarDocument) employeeDocument.getCalendar()).getDocument() ;

                        Calendar calUtil = new Calendar( calendarDoc );

                        Projectile projectile = application.getComponentOfType( Projectile.class );

                        double workingDays =
                            calUtil.getWorkingDays( projectile, employee, jobBegin, jobEnd );

                        // Example: jobs of 3 and 5 working days give 5.
                        ret = Math.max( ret, workingDays );

                    }

                }

            }

            return ret;

     }


    /**
     * Renders the evaluated data to the default image file name and embeds it together with the
     * standard parameter info. evaluate must have succeeded first, since createImage reads start,
     * end and the sheets.
     */
    public void format( DocumentWriter output ) {

        String filename = ChartUtils.getDefaultImageFileName(
                application, chartParameters);

        setImage( createImage( filename ) );
        output.add( new Image( filename ) );
        ChartUtils.addDefaultParameterInfo( this, output );

    }


    /**
     * Picks the candidate rows for the project's report level, keeps those that isExternal accepts
     * and sorts them descriptively, except for FREE_CHOOSE, which keeps collection order. A
     * project without a level yields an empty collection.
     */
    public static CollectionDocument getDocumentsByLevel( Document project ) {

        Application application = project.getApplication();

        CollectionDocument documentsByLevel =
            new CollectionDocument( application );

        ProjectReportLevel level = getLevel( project );

        if( level != null ) {

            Project projectUtil = new Project( project );

            if( level == ProjectReportLevel.PROJECT_LEVEL_1 ) {

                CollectionDocument subs = projectUtil.getSubprojects( false, false );

                for ( Document sub: subs ) {

                    documentsByLevel.addDocument( sub );

                }

            } else if( level == ProjectReportLevel.PROJECT_LEVEL_2 ) {

                // Level 2 shows the children of each first-level subproject, or the subproject
                // itself when it has none. Example: A with children A1 and A2, plus B with no
                // children, gives A1, A2 and B.
                CollectionDocument subs1 = projectUtil.getSubprojects( false, false );

                for( Document sub1: subs1 ) {

                    CollectionDocument subs2 =
                        new Project( sub1 ).getSubprojects( false, false );

                    if( subs2.getDocumentCount() > 0 ) {

                        for ( Document sub2: subs2 ) {

                            documentsByLevel.addDocument( sub2 );

                        }

                    } else {

                        documentsByLevel.addDocument( sub1 );

                    }

                }

            } else if( level == ProjectReportLevel.ALL_PROCESS ) {

                CollectionDocument jobs = projectUtil.getJobs( true, false );

                for( Document job: jobs ) {

                    // Each job contributes its process, so one process can be reached through
                    // several jobs.
                    Document process = getProcess( job );

                    documentsByLevel.addDocument( process,
                            (byte) 1 );

                }

            } else if( level == ProjectReportLevel.FREE_CHOOSE ) {

                // FREE_CHOOSE collects the project, each subproject and the processes of their
                // jobs, each only if its ShowInProjReport flag is set.
                if( isFreeChoose( project ) ) {

                    documentsByLevel.addDocument( project );

                }

                CollectionDocument jobs = projectUtil.getJobs( false, false );

                for( Document job: jobs ) {

                    Document process = getProcess( job );

                    if( isFreeChoose( process ) ) {

                        documentsByLevel.addDocument( process,
                                (byte) 1 );

                    }

                }

                CollectionDocument subs = projectUtil.getSubprojects( true, false );

                for( Document sub: subs ) {

                    if( isFreeChoose( sub ) ) {

                        documentsByLevel.addDocument( sub );

                    }

                    CollectionDocument jobsSub = new Project( sub ).getJobs( false, false );

                    for( Document job: jobsSub ) {

                        Document process = getProcess( job );

                        if( isFreeChoose( process ) ) {

                            documentsByLevel.addDocument( process,
                                    (byte) 1 );

                        }

                    }

                }

            }

        }

        CollectionDocument ret = new CollectionDocument( application );

        // Only documents accepted by isExternal are kept.
        for( Document doc: documentsByLevel ) {

            if( isExternal( doc ) ) {

                ret.addDocument( doc );

            }

        }

        if( level != ProjectReportLevel.FREE_CHOOSE ) {

            ret.sort( application.getDescriptiveSorting() );

        }

        return ret;

    }


    /**
     * Any failure while following the Process link is logged and yields null.
     */
    public static Document getProcess( Document job ) {

        Document process = null;

        try {

            process = job.followLink( "Process", false );

        } catch( Exception e ) {

            job.getApplication().log( e );

        }

        return process;

    }


    /**
     * For a Process, loads every link in its Jobs collection, logging and skipping links that
     * cannot be found. For a Project, takes the project's jobs. In both cases only external jobs
     * are kept, and any other type gives an empty collection.
     */
    public static CollectionDocument getJobs( Document document ) {

        Application application = document.getApplication();

        CollectionDocument jobs = new CollectionDocument( application );

        if( document.getType().equals( PROCESS ) ) {

            for( Value value:
                 document.collectionValue( "Jobs" ) ) {

                try {

                    Document job = application.load(value.documentLinkValue() );

                    if( isExternal( job ) ) {

                        jobs.addDocument( job,
                                (byte) 1 );

                    }

                } catch ( DataNotFoundException e ) {

                    application.log(e);

                }

            }

        } else if( document.getType().equals( PROJECT ) ) {

            CollectionDocument projectJobs =
                new Project( document ).getJobs( true, false );

            for( Document job: projectJobs ) {

                if( isExternal( job ) ) {

                    jobs.addDocument( job,
                            (byte) 1 );

                }

            }

        }

        return jobs;

    }


    /**
     * Null gives false; a Process, Project or Job returns its External flag; a document of any
     * other type counts as external.
     */
    public static boolean isExternal( Document document ) {

            boolean ret = true;

            if( document == null ) {

                ret = false;

            } else if( document.getType().equals( PROCESS ) ||
                       document.getType().equals( PROJECT ) ||
                       document.getType().equals( JOB ) ) {

                ret =document.booleanValue("External");

            }

            return ret;

    }


    /**
     * True only when the document exists and has ShowInProjReport set to true.
     */
    public static boolean isFreeChoose( Document document ) {

        return document != null &&
               document.hasValue( "ShowInProjReport" ) &&
               document.booleanValue( "ShowInProjReport" );

    }


    /**
     * Returns the latest Closed date when every job is closed, and null as soon as one job has no
     * Closed value or when there are no jobs. Example: jobs closed on day 5 and day 9 give day 9;
     * add one open job and the result is null.
     */
    public static DateTime getFinishedDate( CollectionDocument jobs ) {

        DateTime finishedDate = null;

        for( Document job: jobs ) {

            if( job.getValue( "Closed" ).isNull() ) {

                finishedDate = null;

                break;

            }

            DateTime closed = job.dateTimeValue( "Closed" );

            if( finishedDate == null || closed.compare( finishedDate ) == 1 ) {

                finishedDate = closed;

            }

        }

        return finishedDate;

    }


    /**
     * Rows charted by the last evaluate.
     */
    public CollectionDocument getDocuments() {
        return documents;
    }


    /**
     * For FREE_CHOOSE, keeps every project row, plus only those process rows that belong to a
     * project and are not the process of any job of a listed project. A process reached through a
     * listed project's jobs is therefore not taken again on its own. Other levels return the same
     * collection instance.
     */
    public static CollectionDocument getDocumentsForSum(
            CollectionDocument documents, ProjectReportLevel level ) {

        Application application = documents.getApplication();

        CollectionDocument documentsForSum =
            new CollectionDocument( application );

        if( level == ProjectReportLevel.FREE_CHOOSE ) {

            Set<DocumentLink> processSet = new HashSet<DocumentLink>();

            for( Document document: documents ) {

                if( document.getType().equals( PROJECT ) ) {

                    documentsForSum.addDocument( document );

                    CollectionDocument jobs = getJobs( document );

                    for( Document job: jobs ) {

                        Document process = getProcess( job );

                        // getProcess may return null here, and such a job leads to no process.
                        if( process != null ) {

                            processSet.add( process.createDocumentLink() );

                        }

                    }

                }

            }

            // Example: project A is listed and one of its jobs points to process P, so P is left
            // out here even though it is a row; a listed process Q of an unlisted project stays.
            for( Document document: documents ) {

                if( document.getType().equals( PROCESS ) &&
                    !document.getValue( "Project" ).isNull() &&
                    !processSet.contains( document.createDocumentLink() ) ) {

                    documentsForSum.addDocument( document,
                            (byte) 1 );

                }

            }

        } else {

            documentsForSum = documents;

        }

        return documentsForSum;

    }


    /**
     * Makes the chart available under ProjectChart with the key PerformProjectPlan, bound to this
     * class.
     */
    @Override
    public void registerChart() {

        ChartRegistry.registerChart( "ProjectChart",
                                     "PerformProjectPlan",
                                     this.getClass() );

    }

}
