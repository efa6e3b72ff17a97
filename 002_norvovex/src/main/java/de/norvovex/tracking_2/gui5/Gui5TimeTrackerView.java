package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerMessages;
import de.norvovex.tracking_2.TimeTrackerView;
import de.norvovex.util.TimeTrackerUtils;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The time tracker view of the Gui5 GUI; its instances are the tracked employees.
 */
public class Gui5TimeTrackerView extends TimeTrackerView {

    public static final Gui5Ref REF = new Gui5Ref( "TimeTracker" );

    private final TimeTrackerBase base;

    /** The rows of the job list (one per job of the tracker), built on first use. */
    private List<Document> jobList;

    /** The columns of the day list, set up from the configuration on first use. */
    private SimpleColumnConfig dayListColumnConfig;

    /** The rows of the day list (per day of the tracker one per period), built on first use. */
    private List<DayListRow> dayList;

    /** Whether the base rejected an edit of the day list on its last carry into the tracker. */
    private boolean dayListRejected;

    public Gui5TimeTrackerView( Application application, TimeTrackerBase base ) {
        // The reference is instantiated with the base's employee, so each tracked employee has a
        // view instance of its own.
        super( base, REF.newInstance( base.getEmployee() ) );
        this.base = base;
        try {
            getDayList();
        }
        catch( Exception ex ) {
            application.log( ex );
        }
    }

    /**
     * Returns the same base that the superclass was given.
     */
    public TimeTrackerBase getTimeTrackerBase() {
        return base;
    }

    /**
     * The entries of the "What" field, key to caption: the tracker's jobs (under their job
     * caption), then the presences (under their "Value.Presence" caption).
     */
    public Map<String, String> getSelection() {
        // Insertion order is kept, so jobs come before presences. A presence key equal to a job
        // key replaces the job's caption but keeps the job's place.
        Map<String, String> selection = new LinkedHashMap<String, String>();
        for( int i = 0; i < base.jobCount(); i++ ) {
            Document job = base.getJob( i );
            selection.put( job.stringValue( "Job" ),
                    TimeTrackerBase.createJobCaption( base.getConfig(), getApplication(), job, null ) );
        }
        for( Value presence : base.getPresences( 0, true ) ) {
            selection.put( presence.stringValue(), getApplication().getCaption( "Value.Presence", presence.stringValue() ) );
        }
        return selection;
    }

    /** The captions of the "What" entries, key to caption (as getSelection). */
    public Map<String, String> getCaptions() {
        // Each call builds the map anew from the base.
        return getSelection();
    }

    /** The keys of the "What" entries, the options of the day list's "What" field. */
    public ValueList getSelectionValues() {
        ValueList values = new ValueList( getApplication() );
        for( String key : getSelection().keySet() ) {
            values.add( key );
        }
        return values;
    }

    /** JOB for a job of the tracker, PRESENCE for a presence, else null. */
    public TTType getType( String what ) {
        return base.getType( what );
    }

    /** Whether what names a job of the tracker. */
    public boolean isJob( String what ) {
        return base.getType( what ) == TTType.JOB;
    }

    /** Whether a job row offers only the occupations used in the job's project. */
    public boolean getOnlyOccupationsUsedInProject() {
        return base.getConfig().getOnlyOccupationsUsedInProject();
    }

    /** Whether a job row offers only the sub-occupations of the job's occupation. */
    public boolean getOnlySubOccupationsJob() {
        return base.getConfig().getOnlySubOccupationsJob();
    }

    /** The occupations used in the project of the job what. */
    public ValueList getProjectOccupations( String what ) {
        return TimeTrackerUtils.getProjectOccupations( what, getApplication() );
    }

    /** The sub-occupations of the occupation of the job what (those with it as parent). */
    public ValueList getSubOccupations( String what ) {
        Document job = loadJob( what );
        // A what that names no job of the tracker gives an empty list without running a query.
        if( job == null ) {
            return new ValueList( getApplication() );
        }
        Query query = Query.create( true, "Occupation" );
        query.add( Query.exp( "ParentOccupation", "=", job.getValue( "Occupation" ) ) );
        return getApplication().perform( query ).getCollection();
    }

    /** The service customers of the project of the job what; empty without them. */
    public ValueList getServiceCustomers( String what ) {
        try {
            Document job = loadJob( what );
            // The link is tested for null before it is followed. Any failure is logged and gives
            // the empty list.
            if( job != null && !job.getValue( "Project" ).isNull() ) {
                Document project = job.followLink( "Project" );
                if( project != null && project.hasValue( "ServiceCustomers" ) ) {
                    return project.collectionValue( "ServiceCustomers" );
                }
            }
        }
        catch( Exception ex ) {
            getApplication().log( ex );
        }
        return new ValueList( getApplication() );
    }

    /**
     * The customers a job row may name: those of the "TTCustomerQuery" of the default TimeTracker
     * configuration; empty without it.
     */
    public ValueList getCustomers( String what ) {
        ValueList customers = new ValueList( getApplication() );
        ClientsDatastore clientsDatastore = getApplication().getComponentOfType( ClientsDatastore.class );
        Document timeTrackerDefault = clientsDatastore.getConfigDocument( "TimeTracker", "Default" );
        // A missing field and a null value both mean no customers. If the query fails to parse or
        // run, the failure is logged and the customers added before it are returned.
        if( timeTrackerDefault.hasValue( "TTCustomerQuery" ) && !timeTrackerDefault.getValue( "TTCustomerQuery" ).isNull() ) {
            try {
                Query query = QueryManager.parse( timeTrackerDefault.stringValue( "TTCustomerQuery" ), getApplication(), false );
                for( Document customer : getApplication().perform( query ) ) {
                    customers.add( customer.createDocumentLink() );
                }
            }
            catch( Exception ex ) {
                getApplication().log( ex );
            }
        }
        return customers;
    }

    /** The tickets of the job what (whose "Jobs" hold it); for no job, all tickets. */
    public ValueList getJobTickets( String what ) {
        Query query = Query.create( true, "Ticket" );
        if( what != null ) {
            // Matches tickets whose "Jobs" hold a link to the job what in the datastore "Default".
            query.add( Query.exp( "Jobs", "contains", new Value( new DocumentLink( "Default", "Job", new Value( what ) ) ) ) );
        }
        return getApplication().perform( query ).getCollection();
    }

    /** The first job of the ticket that is a job of the tracker, as a "What" value; else null. */
    public Value getJobForTicket( Value ticket ) {
        try {
            Document document = getApplication().load( ticket.documentLinkValue() );
            // The order of the ticket's "Jobs" decides which one is taken. Jobs that are not the
            // tracker's are passed over.
            for( Value job : document.collectionValue( "Jobs" ) ) {
                String key = job.documentLinkValue().getKey().stringValue();
                if( isJob( key ) ) {
                    return new Value( key );
                }
            }
        }
        catch( Exception ex ) {
            getApplication().log( ex );
        }
        // A Value holding a null string is returned rather than null, so callers always get a
        // Value.
        return new Value( (String) null );
    }

    private Document loadJob( String what ) {
        int jobIndex = base.getJobIndex( what );
        // getJobIndex gives a negative index for a what that names no job.
        return jobIndex < 0 ? null : base.getJob( jobIndex );
    }

    /**
     * The columns of the day list, in the configured order (DayList.createColumnConfig).
     */
    public SimpleColumnConfig getDayListColumnConfig() {
        if( dayListColumnConfig == null ) {
            dayListColumnConfig = new SimpleColumnConfig( getApplication() );
            // Built once, with the day that is current on first use. A later change of the current
            // day does not rebuild the columns.
            DayList.createColumnConfig( base.getCurrentDay(), 0, dayListColumnConfig, base, getApplication(),
                    new MemorySensitiveCache<String, ValueList>(), getSelectionValues(), null );
        }
        return dayListColumnConfig;
    }

    /** Whether the day list has a column of that field. */
    public boolean hasDayListColumn( String field ) {
        for( ListColumn column : getDayListColumnConfig().getColumns() ) {
            if( column.getField().equals( field ) ) {
                return true;
            }
        }
        return false;
    }

    /** The group the time of a row is summed in: 1 for a job, 2 for a presence, 0 for none. */
    public Value getSumGroup( TTType type, String what ) {
        // The number is the index into the sums of updateDayCaption. Group 0 is summed but never
        // shown in the caption.
        return new Value( type == TTType.JOB ? 1 : type == TTType.PRESENCE ? 2 : 0 );
    }

    /**
     * The colour rows of jobs of funded projects are marked with: "MarkFundedJobs" ("#rrggbb")
     * of the default TimeTracker configuration; null (no marking) without it.
     */
    public Color getMarkFundedJobs() {
        ClientsDatastore clientsDatastore = getApplication().getComponentOfType( ClientsDatastore.class );
        // Without a ClientsDatastore or a default configuration, no rows are marked.
        Document timeTrackerDefault = clientsDatastore == null ? null : clientsDatastore.getConfigDocument( "TimeTracker", "Default" );
        if( timeTrackerDefault == null || !timeTrackerDefault.hasValue( "MarkFundedJobs" )
                || timeTrackerDefault.getValue( "MarkFundedJobs" ).isNull() ) {
            return null;
        }
        // Color.decode throws NumberFormatException on a value it cannot read. "#FFCC00" gives
        // Color(255, 204, 0).
        return Color.decode( timeTrackerDefault.stringValue( "MarkFundedJobs" ) );
    }

    /**
     * The day list: per day of the tracker a "DayListRow" view per period (jobs and presences, in
     * the order of their start) with the values DayList sets, grouped under the day's caption. The
     * view shows their rows in the list field "DayList" of its document.
     */
    public List<DayListRow> getDayList() throws Exception {
        if( dayList == null ) {
            Application application = getApplication();
            boolean industrial = base.getProjectile().getDefault().getUseIndustrialMinutes();
            NumberFormat numberFormat = NumberFormat.getNumberInstance( application.getLocale() );
            Map<String, String> jobNames = new java.util.HashMap<String, String>();
            Map<String, String> jobIds = new java.util.HashMap<String, String>();
            getDayListColumnConfig();
            dayList = new ArrayList<DayListRow>();
            getDocument( true ).addValue( "DayList", (byte) 7 );
            for( int day = 0; day < base.getDayCount(); day++ ) {
                // getPeriod has to be called with the same arguments as periodCount so that i
                // stays in range. updateDayListBase looks the period up again with them.
                for( int i = 0; i < base.periodCount( day, -2, true, true ); i++ ) {
                    DependentTimePeriod entry = base.getPeriod( day, i, -2, true, true );
                    Document row = DayList.getDayRowTemplate( application, industrial ).createNew( application,
                            application.getDatastore( "Temp" ) );
                    // DayIndex and EntryIndex are how updateDayCaption and updateDayListBase find
                    // the row's day and period again.
                    row.setValue( "DayIndex", new Value( day ) );
                    row.setValue( "EntryIndex", new Value( i ) );
                    row.setValue( "Type", new Value( entry.getType().getName() ) );
                    row.setValue( "SumGroup", getSumGroup( entry.getType(), entry.getName() ) );
                    row.setValue( "Day", new Value( base.getDate( day ) ) );
                    // Periods with hours only get no Start and End.
                    if( !entry.isHoursOnly() ) {
                        row.setValue( "Start", new Value( entry.getStart() ) );
                        row.setValue( "End", new Value( entry.getEnd() ) );
                    }
                    DayList.setName( row, application, entry );
                    if( entry.getType() == TTType.JOB ) {
                        DayList.getJobCaption( entry.getName(), jobNames, jobIds, base, application );
                    }
                    DayList.setDuration( entry, entry, row, numberFormat, industrial );
                    DayList.setTime( entry, "AssessableTime", entry, row, industrial );
                    row.setValue( "Note", entry.get( "Note" ) );
                    for( String field : new String[] { "InternalNote", "Customer", "Occupation", "Location", "Contract", "CostUnit" } ) {
                        DayList.setTextValue( base, entry, row, field, true );
                    }
                    DayList.setTicket( base, entry, row );
                    dayList.add( new DayListRow( row, this ) );
                    // The document's "DayList" field holds the rows in the same order as dayList.
                    getDocument().collectionValue( "DayList" ).add( new DocumentLink( row ) );
                }
            }
            // Captions are set only after all rows exist, since each caption sums every row of its
            // day.
            for( int day = 0; day < base.getDayCount(); day++ ) {
                updateDayCaption( day );
            }
        }
        return dayList;
    }

    /**
     * Sets the caption of the day of the row (the "Date" the day list groups by) anew from the
     * times of its rows.
     */
    public void updateDayCaption( DayListRow row ) {
        updateDayCaption( row.getDocument().intValue( "DayIndex" ) );
    }

    /**
     * The caption of a day: its date with the hours of its jobs and those of its presences, e.g.
     * "12.12.2026 Job 7:45 h, Presence 8:00 h".
     */
    private void updateDayCaption( int day ) {
        // Indexed by SumGroup, which getSumGroup keeps within 0 to 2.
        double[] sums = new double[3];
        for( DayListRow row : dayList ) {
            Document document = row.getDocument();
            if( document.intValue( "DayIndex" ) == day ) {
                sums[document.intValue( "SumGroup" )] += hours( document.getValue( "Time" ) );
            }
        }
        // Hours are summed before formatting, e.g. job rows of 3.5 h and 4.25 h give "Job 7:45 h".
        String caption = base.getDate( day ).getDateString() + " "
                + getApplication().getCaption( "TimeTracker", "Job" ) + " " + hhmm( sums[1] ) + ", "
                + getApplication().getCaption( "TimeTracker", "Presence" ) + " " + hhmm( sums[2] );
        for( DayListRow row : dayList ) {
            if( row.getDocument().intValue( "DayIndex" ) == day ) {
                row.getDocument().setValue( "Date", new Value( caption ) );
            }
        }
    }

    /** The hours of a row's time: decimal hours, or those of the time of day it carries. */
    private static double hours( Value time ) {
        // A row without a time counts as 0 hours.
        if( time == null || time.isNull() ) {
            return 0;
        }
        if( time.getType() == Value.TYPE_DOUBLE ) {
            return time.doubleValue();
        }
        // A time of day counts hours and minutes only, e.g. 01:30 gives 1.5; seconds are dropped.
        return time.dateTimeValue().get( Calendar.HOUR_OF_DAY ) + time.dateTimeValue().get( Calendar.MINUTE ) / 60.0;
    }

    private static String hhmm( double hours ) {
        // Rounded to whole minutes, so 7.999 h gives 480 minutes and "8:00 h".
        long minutes = Math.round( hours * 60 );
        return String.format( "%d:%02d h", minutes / 60, minutes % 60 );
    }

    /**
     * The job list: a "JobListRow" document per job of the tracker with its key, link, state,
     * time to completion and favorite flag.
     */
    public List<Document> getJobList() {
        if( jobList == null ) {
            jobList = new ArrayList<Document>();
            for( int i = 0; i < base.jobCount(); i++ ) {
                Document job = base.getJob( i );
                Document row = new Document( getApplication() );
                row.setType( "JobListRow" );
                row.setValue( "Job", new Value( job.stringValue( "Job" ) ) );
                row.setValue( "JobLink", new Value( job.createDocumentLink() ) );
                row.setValue( "State", base.getJobState( i ) );
                row.setValue( "TimeToCompletion", base.getJobTimeToCompletion( i ) );
                row.setValue( "Favorite", new Value( job.booleanValue( "Favorite" ) ) );
                jobList.add( row );
            }
        }
        return jobList;
    }

    /**
     * Carries the job list's edits into the tracker: each row's state and time to completion go
     * to its job in the base, a changed favorite flag is stored on the job.
     */
    public void updateJobListBase() {
        for( Document row : getJobList() ) {
            int jobIndex = base.getJobIndex( row.stringValue( "Job" ) );
            // Rows whose job is no longer one of the tracker's are skipped.
            if( jobIndex < 0 ) {
                continue;
            }
            // Only values that differ from the base are written back.
            if( !Objects.equals( row.getValue( "State" ), base.getJobState( jobIndex ) ) ) {
                base.setJobState( jobIndex, row.getValue( "State" ), true );
            }
            if( !Objects.equals( row.getValue( "TimeToCompletion" ), base.getJobTimeToCompletion( jobIndex ) ) ) {
                base.setJobTimeToCompletion( jobIndex, row.getValue( "TimeToCompletion" ), true );
            }
            Document job = base.getJob( jobIndex );
            // The favorite flag is saved on the job at once, apart from save(). A failure is
            // shown, and the other rows are still processed.
            if( job.booleanValue( "Favorite" ) != row.booleanValue( "Favorite" ) ) {
                job.setValue( "Favorite", new Value( row.booleanValue( "Favorite" ) ) );
                try {
                    job.save( true );
                }
                catch( Exception ex ) {
                    getApplication().show( ex );
                }
            }
        }
    }

    /**
     * Stores the tracker's changes, with check only after the plausibility check; what it
     * reports is shown on this view.
     */
    public boolean save( boolean check ) {
        // The day list's edits are carried into the base first so that its save includes them. A
        // rejected row makes the result false even though the base was saved.
        updateDayListBase();
        return save( this, base, getApplication(), check, true, true ) && !dayListRejected;
    }

    /**
     * Carries the day list's edits into the tracker: a row whose time differs from its period's
     * gets the new hours.
     */
    private void updateDayListBase() {
        // Reset on each carry, so a rejection from an earlier save does not stick.
        dayListRejected = false;
        if( dayList == null ) {
            return;
        }
        // All periods are fetched by their indices before any update. An update that reorders a
        // day's periods therefore cannot change which period a later row maps to.
        List<DependentTimePeriod> periods = new ArrayList<DependentTimePeriod>();
        for( DayListRow row : dayList ) {
            Document document = row.getDocument();
            periods.add( base.getPeriod( document.intValue( "DayIndex" ), document.intValue( "EntryIndex" ), -2, true, true ) );
        }
        for( int i = 0; i < dayList.size(); i++ ) {
            Document document = dayList.get( i ).getDocument();
            DependentTimePeriod period = periods.get( i );
            double hours = hours( document.getValue( "Time" ) );
            // Times are compared in whole minutes: 7.999 h and 8 h are both 480, so nothing is
            // updated. A time of 0 or none is passed over and leaves the period unchanged.
            if( hours <= 0 || Math.round( hours * 60 ) == Math.round( period.getHours() * 60 ) ) {
                continue;
            }
            // a period with a start keeps it and ends that many hours later
            DateTime end = period.isHoursOnly() ? null : period.getStart();
            if( end != null ) {
                // E.g. a start of 08:00 and a time of 1.5 h give 90 minutes, so the period ends at
                // 09:30.
                end.add( Calendar.MINUTE, (int) Math.round( hours * 60 ) );
            }
            // A period with hours only gets the new hours; any other gets the new TimePeriod. All
            // other values are passed on from the period unchanged.
            byte result = base.updatePeriod( document.intValue( "DayIndex" ), period.getNote(), period.getInternalNote(),
                    period.getAssessableTime(), period.getNormalizedTime(), end == null ? null : new TimePeriod( period.getStart(), end ),
                    end == null ? Double.valueOf( hours ) : null, period.getCustomer(),
                    period.getOccupation(), period.getLocation(), period.getContract(), period.getCostUnit(),
                    period.getTicket(), period, null, null, period.getChecked(), period.getNetworkSection(),
                    period.getTravelType(), period.getTravelResource(), period.getClearance(), period.getKilometers(),
                    null, period.getPercentagePlan(), period.getDiamantExportState() );
            if( result != 0 ) {
                // E.g. "The time overlaps another tracked time: " followed by the period's name.
                // The remaining rows are still carried.
                showError( TimeTrackerMessages.get( result ).toString( getApplication() ) + ": " + period.getName() );
                dayListRejected = true;
            }
        }
    }

    /** Whether the period is billed (then it is not changed). */
    public static boolean getBilled( DependentTimePeriod period ) {
        return period.getBilled();
    }

    /** Whether the period is checked (then it is not changed). */
    public static boolean getChecked( TimeTracker config, DependentTimePeriod period ) {
        return period.getChecked();
    }

    /** Whether the period is marked to be billed. */
    public static boolean getToBeBilled( DependentTimePeriod period ) {
        return period.getToBeBilled();
    }

    /**
     * Stores the tracker's changes; with check only after the plausibility check allows it. What
     * the check or the save reports is shown on the view when showMessages. The working times of
     * the days are stored with the job periods either way.
     */
    public static boolean save( View view, TimeTrackerBase base, Application application, boolean check,
                                boolean showMessages, boolean workTimes ) {
        try {
            // With check false the plausibility check is skipped and the base is saved directly.
            if( check && !base.plausibilityCheck() ) {
                if( showMessages ) {
                    view.showLog( base.getMessages() );
                }
                return false;
            }
            base.save( false );
            return true;
        }
        catch( Exception ex ) {
            // Without showMessages a failure is only logged, and the caller sees false.
            if( showMessages ) {
                application.show( ex );
            }
            else {
                application.log( ex );
            }
            return false;
        }
    }
}
