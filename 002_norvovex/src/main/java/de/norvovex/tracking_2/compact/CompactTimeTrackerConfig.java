/*
 * Drives a compact tracking grid with one row per job of the employee and one column per day, each
 * cell holding that job's booked hours for the day. showView builds a TimeTrackerBase spanning 14
 * days back to 7 days ahead and shows a TrackingView fed by this config. The view takes its column
 * layout from getRowTemplate and its rows from createRows, which read job periods through the
 * shared Data cache. save removes the job periods behind every edited cell, then calls
 * DayListView.storeFieldValues with this object as the adapter; getValue, hasValue and
 * getNewFieldCount expose the grid as day entries. Many other adapter methods return fixed values
 * or do nothing.
 */
package de.norvovex.tracking_2.compact;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.ButtonConfig;
import com.cyteto.v20.gui.TrackingView;
import com.cyteto.v20.gui.TrackingViewConfig;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.DayListView;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.TimeTrackerDayListViewAdapter;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.gui5.Gui5TimeTrackerView;

import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CompactTimeTrackerConfig implements TrackingViewConfig, TimeTrackerConstants, TimeTrackerDayListViewAdapter {

    private Gui5Ref ref;
    private Application application;
    private TimeTrackerBase base;
    /**
     * Per-load cache of job periods, row documents and entry-to-row mappings. createRows clears
     * and refills it, and save and clear keep it in step with base.
     */
    private Data data;
    /**
     * Built lazily by getRowTemplate. createRow uses the field directly, so getRowTemplate must
     * have run before createRows.
     */
    private DocumentTemplate rowTemplate;
    private boolean useWorkTimes;
    /**
     * When true, cells hold decimal hours as a plain number; otherwise they hold a DateTime
     * carrying hours and minutes (see getDurationValue).
     */
    private boolean useIndustrialMinutes;
    private boolean presetOccupation;
    private boolean presetLocation;


    public CompactTimeTrackerConfig ( Application application, TimeTrackerBase base ) {

        this.application = application;
        this.base = base;
        this.ref = new Gui5Ref ( "CompactTimeTracker", base.getEmployee() );
        Projectile projectile = application.getComponentOfType ( Projectile.class );
        TimeTracker config = base.getConfig();
        useWorkTimes = projectile.getSystemDocument().getOptionWorkTime();
        useIndustrialMinutes = projectile.getSettings().getUseIndustrialMinutes();
        presetOccupation = config.getPresetOccupation();
        presetLocation = config.getPresetLocation();
        data = new Data();

    }


    public static void showView ( Application application ) {

        Projectile projectile = application.getComponentOfType ( Projectile.class );
        // The span is taken from the current time: 14 days back for the start and 7 days ahead for
        // the end.
        DateTime start = new DateTime();
        start.add ( Calendar.DAY_OF_YEAR, -14 );
        DateTime end = new DateTime();
        end.add ( Calendar.DAY_OF_YEAR, +7 );
        TimeTrackerBase base = new TimeTrackerBase ( application,
                                                     projectile.getUser (),
                                                     start,
                                                     end,
                                                     true,
                                                     application.getComponentOfType ( TTConfigAdapter.class ),
                                                     projectile );
        // Failures while building the config or the view are shown to the user instead of
        // propagating; base is built before this block.
        try {

            CompactTimeTrackerConfig config = new CompactTimeTrackerConfig ( application, base );
            application.show ( new TrackingView ( application, config ) );

        } catch ( Exception ex ) {

            application.show ( ex );

        }

    }


    public Gui5Ref getGui5Ref () {

        return ref;

    }


    public String getCaption () {

        // The caption is the entity's localized name followed by the employee's caption.
        LocalizedString caption = Loc.name ( ref.getEntity() );
        caption.append ( application.getCaption ( base.getEmployee().createDocumentLink(), false ) );
        return caption.toString ( application );

    }


    public String getGridCaption () {

        return "";

    }


    public List<ButtonConfig> getActionButtons () {

        return null;

    }


    public ListConfig getListConfig () {

        return null;

    }


    public ColumnConfig getColumnConfig () {

        return null;

    }


    public Iterable<Document> createRows () {

        // Each call rebuilds the cache from base, so the rows reflect the current periods.
        data.clear();
        data.setPeriods ( base );
        List<Document> rows = new ArrayList<Document>();
        // Shared by all rows, so each day's free entry numbers run on consecutively from one job
        // row to the next.
        Map<Integer, Integer> indices = new HashMap<Integer, Integer>();
        CollectionDocument jobs = base.getJobsForEmployee();

        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {

            Document row = jobs.get ( i );
            // A job with no periods in the span gets null from Data.getPeriods, which produces a
            // row of empty day cells.
            Document view = createRow ( row, data.getPeriods ( row.stringValue ( "Job" ) ), indices );

            if ( view != null ) {

                rows.add ( view );

            }

        }

        // The rows are stored so that Data.getRow and getRowCount can answer adapter queries.
        data.setRows ( rows );
        return rows;

    }


    private Document createRow ( Document jobRow, Map<Integer, List<DependentTimePeriod>> periods, Map<Integer, Integer> indices ) {

        // Rows are created in the Temp datastore from the cached template.
        Document row = rowTemplate.createNew ( application, application.getDatastore ( "Temp" ) );
        row.setValue ( "JobId", jobRow.stringValue ( "Job" ) );
        row.setValue ( "Job", jobRow.createDocumentLink() );
        row.setValue ( "Project", jobRow.getValue ( "Project" ) );

        double sum = 0;
        DateTime curDate = base.getStartDay();

        for ( int i = 0; i < base.getDayCount(); i++ ) {

            double time = 0;
            List<DependentTimePeriod> p = periods != null ? periods.get ( i ) : null;
            // indices holds the next free entry number for each day. On first use it starts at
            // that day's job period count. Example: a day with 2 job periods gives the first
            // empty-cell row entry 2 and the next one entry 3.
            Integer index = indices.get ( i );

            if ( index == null ) {

                index = data.getPeriodCount ( i );
                indices.put ( i, index );

            }

            if ( p != null ) {

                time = getTime ( p );

            }

            sum += time;
            // Days without time get an empty value of type TYPE_DOUBLE instead of a zero duration.
            row.setValue ( "Day" + i, time > 0 ? getDurationValue ( time ) : new Value ( Value.TYPE_DOUBLE ) );

            // Only rows whose cell is empty get an entry slot, recorded in Data so that getValue
            // can find the row for an entry beyond the existing periods.
            if ( time == 0 ) {

                data.addEntryIndex ( row, i, index );
                indices.put ( i, index + 1 );

            }

            if ( p != null ) {

                // One billed period is enough to mark the job's day. The key pairs the period name
                // with its day, and the loop stops at the first hit.
                for ( DependentTimePeriod per : p ) {

                    if ( Gui5TimeTrackerView.getBilled ( per ) ) {

                        data.getBilledTimeTrackings().add ( new SimpleCompoundKey ( per.getName(), per.getDay() ) );
                        break;

                    }

                }

            }

            // A cell stays editable only when base allows additions on that day and none of its
            // periods is locked, billed, checked or to be billed. Otherwise the Day field is
            // disabled.
            boolean modifiable = true;

            if ( base.isAddable ( i ) ) {

                modifiable = p == null || isModifyable ( p );

            } else {

                modifiable = false;

            }

            if ( !modifiable ) {

                row.setProperty ( "Day" + i, FieldProperty.Enabled, false );

            }

            curDate.add ( Calendar.DAY_OF_MONTH, 1 );

        }

        // Sum totals the hours of every day in the span and uses the same duration form as the
        // cells.
        row.setValue ( "Sum", getDurationValue ( sum ) );
        // A fresh row is marked unchanged and untouched, so only later user edits make needSave
        // true in save.
        row.setUnchanged();
        row.setUntouched();
        return row;

    }


    /**
     * Returns false at the first period that has a nonzero isModifyAble code or is billed, checked
     * or to be billed. A null or empty list counts as modifiable.
     */
    private boolean isModifyable ( List<DependentTimePeriod> p ) {

        if ( p != null ) {

            for ( DependentTimePeriod per : p ) {

                if ( ( base.isModifyAble ( per ) != 0 || Gui5TimeTrackerView.getBilled ( per ) ) || ( Gui5TimeTrackerView.getChecked ( base.getConfig(),
                        per ) || Gui5TimeTrackerView.getToBeBilled ( per ) ) ) {

                    return false;

                }

            }

        }

        return true;

    }


    /**
     * Converts decimal hours to a cell value. With industrial minutes off, 7.75 gives h = 7 and m
     * = round(60 * 0.75) = 45, so the result is a DateTime at 07:45:00. The minute part is always
     * made non-negative by abs.
     */
    private Value getDurationValue ( double duration ) {

        if ( useIndustrialMinutes ) {

            return new Value ( duration );

        } else {

            DateTime d = null;
            int h = ( int ) duration;
            int m = Math.abs ( ( int ) Value.round ( 60 * ( duration - h ), 0 ) );
            d = new DateTime();
            d.set ( Calendar.HOUR_OF_DAY, h );
            d.set ( Calendar.MINUTE, m );
            d.set ( Calendar.SECOND, 0 );
            return new Value ( d );

        }

    }


    public DocumentTemplate getRowTemplate () {

        if ( rowTemplate == null ) {

            // The Sum column and every Day column share one type code, chosen by
            // useIndustrialMinutes.
            byte type = useIndustrialMinutes ? ( byte ) 2 : ( byte ) 6;

            Document doc = new Document ( application );
            doc.setType ( "CompactTrackingRow" );
            doc.addValue ( "JobId", ( byte ) 0 );
            doc.setProperty ( "JobId", FieldProperty.Visible, false );
            doc.setProperty ( "JobId", FieldProperty.Enabled, false );
            doc.addValue ( "Project", ( byte ) 8 );
            doc.setProperty ( "Project", FieldProperty.Enabled, false );
            doc.setProperty ( "Project", FieldProperty.AllowedDocumentType, "Project" );
            doc.addValue ( "Job", ( byte ) 8, true );
            doc.setProperty ( "Job", FieldProperty.Enabled, false );
            doc.setProperty ( "Job", FieldProperty.AllowedDocumentType, "Job" );
            doc.addValue ( "Sum", type );
            doc.setProperty ( "Sum", FieldProperty.Enabled, false );
            doc.setProperty ( "Sum", FieldProperty.Caption, "Accumulated" );
            doc.setProperty ( "Sum", "Width", 75 );
            // Column captions show the short weekday, day and month in the user's locale.
            SimpleDateFormat format = new SimpleDateFormat ( "EEE. dd.MM.", application.getLocale() );
            DateTime curDate = base.getStartDay();

            // Creates one Day<i> column per day of the span. The index i is the same day index
            // used by base, Data and createRow.
            for ( int i = 0; i < base.getDayCount(); i++ ) {

                doc.addValue ( "Day" + i, type );
                doc.setProperty ( "Day" + i, FieldProperty.Caption, format.format ( curDate.getTime() ) );
                doc.setProperty ( "Day" + i, "Width", 70 );
                doc.setProperty ( "Day" + i, "ShowSum", true );
                int w = curDate.get ( Calendar.DAY_OF_WEEK );

                // Saturday and Sunday columns get a tinted background.
                if ( ( w == Calendar.SATURDAY ) || ( w == Calendar.SUNDAY ) ) {

                    doc.setProperty ( "Day" + i, "BackgroundColor", "#EBEBFF" );

                }

                curDate.add ( Calendar.DAY_OF_MONTH, 1 );

            }

            // Built once per config object and reused by every later createRows call.
            rowTemplate = new DocumentBasedTemplate ( doc, "Temp", false );

        }

        return rowTemplate;

    }


    /**
     * No custom actions are handled; every action returns false.
     */
    public boolean handleAction ( View view, Application application, String action, List<Document> rows ) {

        return false;

    }


    /**
     * Returns true only when base has nothing left scheduled for save afterwards.
     */
    public boolean save ( View view, Application application, List<Document> list ) {

        boolean dataChanged = false;
        // The list from the view replaces the cached rows, so Data lookups and getRowCount see the
        // edited documents.
        data.setRows ( list );

        for ( Document row : list ) {

            if ( row.needSave() ) {

                for ( int i = 0; i < base.getDayCount(); i++ ) {

                    Value time = row.getValue ( "Day" + i );

                    // Any changed day cell removes all periods of that job on that day from both
                    // base and Data before the values are stored.
                    if ( time.hasChanged() ) {

                        clear ( i, row.stringValue ( "JobId" ) );
                        dataChanged = true;

                    }

                }

            }

        }

        if ( dataChanged ) {

            TimeTracker config = base.getConfig();
            boolean shiftPeriods = config.getShiftPeriods();
            boolean jobTimesOverlap = config.getJobTimesOverlap();

            // Shifting periods and overlapping job times are forced on for the store and the save.
            // The finally block restores them even if either call throws; exceptions are logged,
            // not rethrown.
            try {

                config.setShiftPeriods ( true );
                config.setJobTimesOverlap ( true );

                DayListView.storeFieldValues ( base, this, -1, -1, false );
                Gui5TimeTrackerView.save ( view, base, application, false, true, useWorkTimes );

            } catch ( Exception ex ) {

                application.log ( ex );

            } finally {

                config.setShiftPeriods ( shiftPeriods );
                config.setJobTimesOverlap ( jobTimesOverlap );

            }

        }

        return base.getScheduledForSave().size() == 0;

    }


    public boolean isSortable ( String column ) {

        return true;

    }


    @Override
    public void addLogMessage ( LogMessage logMessage, boolean firstOption, boolean secondOption ) {
    }


    @Override
    public boolean hasValue ( String fieldId, int day, int entry ) {

        // Entries below the row count have a value only for the What and Time fields; any higher
        // entry has none.
        if ( entry < data.getRowCount() ) {

            String field = getFieldName ( fieldId );
            return field.equals ( "What" ) || field.equals ( "Time" );

        } else {

            return false;

        }

    }


    /**
     * Takes the second underscore-separated part of ids that start with Field_ and drops a leading
     * New. For example, Field_NewTime gives Time and Field_What gives What; other ids give null.
     */
    private String getFieldName ( String id ) {

        if ( id.startsWith ( "Field_" ) ) {

            String f = id.split ( "_" )[ 1 ];

            if ( f != null && !f.isEmpty() ) {

                if ( f.startsWith ( "New" ) ) {

                    f = f.substring ( 3 );

                }

                return f;

            }

        }

        return null;

    }


    /**
     * Entries inside a day's cached job periods resolve to that period: What is its name, which is
     * the job id, and Time is that job row's Day cell. Higher entries go through the entry-index
     * map to an empty-cell row and return its JobId or Day cell. Unknown fields or entries give
     * null.
     */
    @Override
    public Value getValue ( String fieldId, int day, int entry ) {

        Value ret = null;
        String field = getFieldName ( fieldId );

        if ( field != null ) {

            DependentTimePeriod p = data.getPeriod ( day, entry );

            if ( p != null ) {

                if ( field.equals ( "What" ) ) {

                    ret = new Value ( p.getName() );

                } else if ( field.equals ( "Time" ) ) {

                    Document row = data.getRow ( p.getName() );
                    ret = row.getValue ( "Day" + day );

                }

            } else {

                Document row = data.getRow ( day, entry );

                if ( row != null ) {

                    if ( field.equals ( "What" ) ) {

                        ret = row.getValue ( "JobId" );

                    } else if ( field.equals ( "Time" ) ) {

                        ret = row.getValue ( "Day" + day );

                    }

                }

            }

        }

        return ret;

    }


    @Override
    public void removeLog () {
    }


    @Override
    public void showError ( String category, String message ) {
    }


    @Override
    public void showWarning ( String message ) {
    }


    /**
     * Writes through the adapter are ignored; cell values come only from the row documents.
     */
    @Override
    public void setValue ( String field, int day, int entry, Value value ) {
    }


    /**
     * Adds up the hours of all given periods; a null list gives 0.
     */
    private double getTime ( List<DependentTimePeriod> p ) {

        double sum = 0;

        if ( p != null ) {

            for ( DependentTimePeriod per : p ) {

                sum += per.getHours();

            }

        }

        return sum;

    }


    private void clear ( int day, String job ) {

        int count = base.periodCount ( day, 0, true, true );
        // Indices are pushed in ascending order and popped in reverse, so removal runs from the
        // highest index down and earlier indices stay valid. For example, matches at 1 and 3
        // remove 3 first, then 1.
        Stack<Integer> toClear = new Stack<Integer>();

        for ( int i = 0; i < count; i++ ) {

            DependentTimePeriod p = base.getPeriod ( day, i, 0, true, true );

            if ( p.getType() == TTType.JOB && p.getName().equals ( job ) ) {

                toClear.push ( i );

            }

        }

        int size = toClear.size();

        for ( int i = size; i > 0; i-- ) {

            int index = toClear.pop();
            base.removePeriod ( day, index );
            // Data mirrors each removal and then rebuilds that day's entry map.
            data.removePeriod ( day, index );

        }

    }


    public Toolbar createToolbar () {

        // The toolbar holds a Save and a Reload action for this view.
        Toolbar toolbar = new Toolbar();
        toolbar.addAction ( createAction ( "Save", "save", true, null, "Save changes" ) );
        toolbar.addAction ( createAction ( "Reload", "reload", true, "Document", "Reload" ) );
        return toolbar;

    }


    /**
     * Builds a view action bound to this view's Gui5Ref. The caption is looked up by category and
     * id, and the category defaults to TimeTracker.
     */
    private Action createAction ( String action, String iconId, boolean iconOnly, String category, String id ) {

        Action ret = new Action ( ActionString.viewAction ( getGui5Ref(), action ) );
        ret.setIcon ( GUI5.iconUrl ( iconId, false ) );

        if ( category == null ) {

            category = "TimeTracker";

        }

        ret.setCaption ( application.getCaption ( category, id ) );
        ret.setIconOnly ( iconOnly );
        return ret;

    }


    @Override
    public NumberFormat getUserNumberFormat () {

        return null;

    }


    @Override
    public Format getInternalNoteFormat () {

        return null;

    }


    @Override
    public Comparable<?> getInternalNoteMin () {

        return null;

    }


    @Override
    public Comparable<?> getInternalNoteMax () {

        return null;

    }


    @Override
    public String getInternalNoteFormatString () {

        return null;

    }


    @Override
    public boolean getInternalNoteNull () {

        return false;

    }


    @Override
    public EntityFinder getEntityFinder () {

        return null;

    }


    /**
     * Every entry in this grid is treated as a job.
     */
    @Override
    public boolean isJob ( String what ) {

        return true;

    }


    @Override
    public boolean getRemainingTimeInput () {

        return false;

    }


    @Override
    public boolean getUpdateOccupation () {

        return false;

    }


    @Override
    public boolean getPresetDuration () {

        return false;

    }


    @Override
    public boolean getImprovedView () {

        return false;

    }


    /**
     * Gives the number of extra entry slots for a day: rows minus that day's job periods. Example:
     * 5 job rows and 2 periods on day d give 3.
     */
    @Override
    public int getNewFieldCount ( int d ) {

        return data.getRowCount() - data.getPeriodCount ( d );

    }


    @Override
    public int getAddNewJobsCount () {

        return 0;

    }


    @Override
    public Set<SimpleCompoundKey> getBilledTimeTrackings () {

        return data.getBilledTimeTrackings();

    }


    @Override
    public String getInternalName ( String what ) {

        return null;

    }


    /**
     * Entries are already job ids, so the id is returned unchanged.
     */
    @Override
    public String getJobId ( String what ) {

        return what;

    }


    @Override
    public String getManualDateTimeString ( DateTime dateTime ) {

        return null;

    }


    @Override
    public boolean getPresetLocation () {

        return presetLocation;

    }


    @Override
    public boolean getPresetOccupation () {

        return presetOccupation;

    }


    @Override
    public void setRemainingTimeInput ( boolean remainingTimeInput ) {
    }


    @Override
    public void showLog ( MemoryLog log ) {
    }


    @Override
    public void showError ( String message ) {
    }

}
