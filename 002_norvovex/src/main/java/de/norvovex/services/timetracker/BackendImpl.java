/*
 * Serves one employee's time tracking for a single day. initUser finds the employee, builds a
 * TimeTrackerBase with a layered configuration, and stores it in the application data under the
 * TimeTrackerBase class name. The period, timer, job and presence methods read it back through
 * getTimeTracker, so initUser has to run first on the same Application. Read methods turn day 0's
 * periods and the employee's job documents into beans. Write methods change the tracker and then
 * call save(false), which turns save failures into ReturnCode results. getCustomers and
 * getEmployees only wrap the rows of named queries.
 */
package de.norvovex.services.timetracker;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.services.web.WsDate;
import com.cyteto.v20.services.web.WsTime;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.projectile.impl.TimeTrackerImpl;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.ReturnCode;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.TimeTrackerScriptConfigurator;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Has no fields of its own; all per-user state lives in the Application data slot that initUser
 * fills, so one instance can serve any application.
 */
public class BackendImpl
    implements Backend, TimeTrackerConstants {


    /**
     * An empty employeeId selects the employee from Projectile; otherwise getEmployee tries the id
     * as a login and then as a key. It returns EMPLOYEE_NOT_FOUND, MISCONFIG or
     * INVALID_DATE_FORMAT at the first failing step, in that order. A null day means today in the
     * application's local time. The tracker's start and end date are both that date, and storing
     * it replaces any tracker kept earlier for this application.
     */
    @Override
    public Result initUser( Application application, String employeeId,
                            WsDate day ) {

        TimeTrackerBase timeTracker = null;
        Document employee = null;
        DateTime date = null;
        Projectile projectile = ProjectileImpl.getInstance( application );

        if ( StringUtils.isEmpty( employeeId ) ) {
            employee = projectile.getEmployee();
        }
        else {
            employee = getEmployee( application, employeeId );
        }

        if ( employee == null ) {
            return new Result( ReturnCode.EMPLOYEE_NOT_FOUND );
        }

        // Configuration
        TimeTracker standardConfig =
            application
                .getComponentOfType( TTConfigAdapter.class ).getConfig();

        TimeTracker modifiedConfig = new TimeTrackerImpl( standardConfig,
            new TimeTrackerImpl( standardConfig.getRealm(),
                new SimpleNamedDataSupport() ) );

        try {
            // The configurator instance is not kept: it is built only so that an exception from
            // its construction can be returned as MISCONFIG before any tracker exists.
            new TimeTrackerScriptConfigurator( application );
        }
        catch ( Exception ex ) {
            return new Result( ReturnCode.MISCONFIG, ex );
        }

        if ( day == null ) {
            date = application.getLocalTime().today();
        }
        else {
            try {
                date = day.toDateTime();
            }
            catch ( Exception ex ) {
                return new Result( ReturnCode.INVALID_DATE_FORMAT, ex );
            }
        }
        timeTracker = new TimeTrackerBase( application, employee, date, date, true,
            modifiedConfig, projectile );

        // getTimeTracker reads this same key, so every later call on this application works on
        // this instance.
        application.putData( TimeTrackerBase.class.getName(), timeTracker );

        return Result.ok( "Successfully created time tracker service for employee '"
            + employee + "' at date '" + date.getDateString() + "'" );

    }


    /**
     * Lists every period of day 0 as a TimePeriodGet whose index is its position i, the value
     * update and delete expect back. A JOB period whose job is in the tracker's job list gets that
     * job's time to completion, or null when that value is null. A JOB period whose job is not in
     * the list gets 0, and non-job periods get null.
     */
    @Override
    public Result getTimes( Application application ) {

        List<TimePeriodGet> timeTrackings = new ArrayList<>();

        TimeTrackerBase timeTracker = getTimeTracker( application );

        DependentTimePeriod period;
        TimePeriodGet tpBean;

        int dayIndex = 0;
        Double timeToCompletion;
        // update reads with the same arguments (day 0, -2, true, true), so an index reported here
        // addresses the same period there.
        int periodCount = timeTracker.periodCount( dayIndex, -2, true, true );
        for ( int i = 0; i < periodCount; i++ ) {
            timeToCompletion = null;
            period = timeTracker.getPeriod( dayIndex, i, -2, true, true );

            if ( period.getType().equals( TTType.JOB ) ) {
                int jobIndex = timeTracker.getJobIndex( period.getName() );
                if ( jobIndex > -1 ) {
                    Value ttc = timeTracker.getJobTimeToCompletion( jobIndex );
                    if ( ttc != null && !ttc.isNull() ) {
                        timeToCompletion = new Double( ttc.doubleValue() );
                    }
                }
                else {
                    timeToCompletion = new Double( 0 );
                }
            }

            // A period without a start or an end yields a null WsTime instead of failing the whole
            // listing.
            WsTime startTime = period.getStart() == null ? null
                : new WsTime( period.getStart() );

            WsTime endTime = period.getEnd() == null ? null
                : new WsTime( period.getEnd() );

            tpBean = new TimePeriodGet( period.getName(), startTime, endTime );
            tpBean.setDuration( period.getHours() );

            tpBean.setAssessableTime(
                ( ( J.isNull( period.getAssessableTime() ) ) ? null
                    : Double.valueOf(
                        period.getAssessableTime().doubleValue() ) ) );

            tpBean.setNoteA( period.getNote() );
            tpBean.setNoteB( period.getInternalNote() );
            tpBean.setIndex( i );
            tpBean.setDate( new WsDate( timeTracker.getDate( dayIndex ) ) );
            tpBean.setTimeToCompletion( timeToCompletion );
            tpBean.setChecked( period.getChecked() );

            timeTrackings.add( tpBean );
        }

        return Result.times( timeTrackings
            .toArray( new TimePeriodGet[timeTrackings.size()] ) );

    }


    /**
     * The list has three parts in fixed order: one entry per job document of the employee, then
     * one per presence value of day 0, then a PRESENT entry. Numeric job fields become strings
     * through String.valueOf, so an EstimatedTime of 7.5 becomes "7.5".
     */
    @Override
    public Result getJobs( Application application ) {

        List<JobBean> jobs = new ArrayList<>();
        TimeTrackerBase timeTracker = getTimeTracker( application );

        CollectionDocument jobsCD = timeTracker.getJobsForEmployee();

        for ( int j = 0; j < jobsCD.getDocumentCount(); j++ ) {
            Document job = jobsCD.getDocument( j );

            JobBean jobBean = new JobBean();
            jobBean.setId( job.stringValue( "Job" ) );
            jobBean.setDescription( job.stringValue( "Description" ) );
            jobBean.setProjectTimePlanning(
                String.valueOf( job.doubleValue( "EstimatedTime" ) ) );

            // If the project key cannot be found, the error is only logged and the job is still
            // listed without a project id.
            DocumentLink projectLink = job.documentLinkValue( "Project" );
            if ( projectLink != null ) {
                try {
                    String key = Links.getFirstKey( application, projectLink );
                    jobBean.setProjectId( key );
                }
                catch ( DataNotFoundException ex ) {
                    application.log( ex );
                }
            }
            jobBean.setStart(
                new WsDate( job.dateValue( "BeginDatePlanning" ) ) );
            jobBean
                .setEnd( new WsDate( job.dateValue( "EndDatePlanning" ) ) );

            jobBean.setTimeToCompletion(
                String.valueOf( job.doubleValue( "TimeToCompletion" ) ) );

            jobBean.setTrackedTime(
                String.valueOf( job.doubleValue( "ActualTime" ) ) );

            // Project and customer details are optional. A missing or inaccessible project is
            // logged, and the bean keeps whatever fields were set before the exception.
            try {
                Document project = job.followLink( "Project", false );
                if ( project != null ) {
                    jobBean
                        .setProjectDescription(
                            project.stringValue( "Description" ) );
                    jobBean.setProjectNumber( project.stringValue( "Number" ) );

                    // The customer is loaded only when the project's Customer value is not null.
                    if ( !project.get( "Customer" ).isNull() ) {

                        Document customer = application.load(
                            project.documentLinkValue( "Customer" ) );
                        jobBean.setCustomerDescription(
                            customer.getDisplayName( false ) );
                    }
                }
            }
            catch ( DataNotFoundException e ) {
                application.log( e.getMessage() );
            }
            catch ( AccessException e ) {
                application.log( e.getMessage() );
            }

            jobBean.setJobNumber( job.stringValue( "ProcessNumber" ) );

            jobs.add( jobBean );
        }

        // Presence entries carry only an id and the caption found under "Value.Presence"; all
        // their other fields stay null.
        for ( Value value : timeTracker.getPresences( 0, false ) ) {
            JobBean jobBean = new JobBean();
            jobBean.setId( value.stringValue() );
            jobBean.setDescription(
                application.getCaption( "Value.Presence", value.stringValue() ) );
            jobs.add( jobBean );

        }
        // Added without any check, so the list always ends with the PRESENT entry.
        JobBean jobBean = new JobBean();
        jobBean.setId( WorkingTimeType.PRESENT.getName() );
        jobBean.setDescription( application.getCaption( "Value.Presence",
            WorkingTimeType.PRESENT.getName() ) );
        jobs.add( jobBean );

        return Result.jobs( jobs.toArray( new JobBean[jobs.size()] ) );
    }


    /**
     * Starts a JOB timer for the given job key, then saves. Datastore and application errors from
     * save both come back as DATABASE_ERROR.
     */
    @Override
    public Result start( Application application, String job ) {
        TimeTrackerBase timeTracker = getTimeTracker( application );

        // start at the current time of day
        DateTime date = timeTracker.getDate( 0 );
        // Only hour, minute and second are taken from now. A tracker set to another day therefore
        // starts at that day with the current clock time, for example 14:05:30.
        DateTime now = application.getLocalTime().now();
        date.set( Calendar.HOUR_OF_DAY, now.get( Calendar.HOUR_OF_DAY ) );
        date.set( Calendar.MINUTE, now.get( Calendar.MINUTE ) );
        date.set( Calendar.SECOND, now.get( Calendar.SECOND ) );
        timeTracker.start( TTType.JOB, job, date, null, null );
        try {
            timeTracker.save( false );
        }
        catch ( DatastoreException ex ) {
            return new Result( ReturnCode.DATABASE_ERROR, ex );
        }
        catch ( ApplicationException ex ) {
            return new Result( ReturnCode.DATABASE_ERROR, ex );
        }

        return Result.ok();
    }


    /**
     * Uses getTimer to find the running job and returns its failure result unchanged when none
     * runs. Otherwise it stops that job at the current clock time on the tracker's day and saves.
     */
    @Override
    public Result stop( Application application ) {

        Result timerResult = getTimer( application );
        if ( !timerResult.getSuccess() ) {
            return timerResult;
        }

        TimeTrackerBase timeTracker = getTimeTracker( application );

        // stop at the current time of day
        DateTime date = timeTracker.getDate( 0 );
        DateTime now = application.getLocalTime().now();
        date.set( Calendar.HOUR_OF_DAY, now.get( Calendar.HOUR_OF_DAY ) );
        date.set( Calendar.MINUTE, now.get( Calendar.MINUTE ) );
        date.set( Calendar.SECOND, now.get( Calendar.SECOND ) );
        timeTracker.stop( TTType.JOB, timerResult.getTimer().getJob(), date );

        try {
            timeTracker.save( false );
        }
        catch ( DatastoreException ex ) {
            return new Result( ReturnCode.DATABASE_ERROR, ex );
        }
        catch ( ApplicationException ex ) {
            return new Result( ReturnCode.DATABASE_ERROR, ex );
        }

        return Result.ok();
    }


    /**
     * Checks every period of day 0 and keeps the last JOB period whose job is running. With two
     * running jobs, the later one in period order wins. The timer carries that period's name and
     * hours.
     */
    @Override
    public Result getTimer( Application application ) {
        RunningTimer timer = null;
        TimeTrackerBase timeTracker = getTimeTracker( application );
        DependentTimePeriod period;

        int dayIndex = 0;
        int periodCount = timeTracker.periodCount( dayIndex, -2, true, true );
        for ( int i = 0; i < periodCount; i++ ) {
            period = timeTracker.getPeriod( dayIndex, i, -2, true, true );
            if ( period.getType().equals( TTType.JOB )
                && timeTracker.isRunning( TTType.JOB, period.getName() ) ) {

                timer = new RunningTimer( period.getName(),
                    period.getHours() );
            }
        }

        if ( timer == null ) {
            return new Result( ReturnCode.NO_RUNNING_TIMER );
        }
        else {
            return new Result( timer );
        }
    }


    /**
     * Steps run in this order: build the period from the bean, refuse a collision with a billed
     * period of the same job, ask isAddAble, resolve the customer and assessable time, add, set
     * time to completion, save. Save errors become DATABASE_ERROR. Any other exception thrown
     * along the way becomes UNKNOWN_ERROR.
     */
    @Override
    public Result add( Application application, TimePeriodSet timePeriod ) {

        try {
            byte mode = 0;

            TimeTrackerBase timeTracker = getTimeTracker( application );
            DependentTimePeriod period = getDependentTimePeriod( timeTracker,
                timePeriod );

            // Both names are trimmed, so job keys that differ only in surrounding spaces count as
            // the same job.
            String jobKey = period.getName().trim();
            int periodCount = timeTracker.periodCount( 0, 0, true, true );
            for ( int p = 0; p < periodCount; p++ ) {
                DependentTimePeriod dtp = timeTracker.getPeriod( 0, p, 0, true,
                    true );
                if ( dtp.getType() == TTType.JOB ) {

                    String dtpKey = dtp.getName().trim();

                    if ( jobKey.equals( dtpKey ) ) {

                        // A true overlap with a billed period of the same job is refused with code
                        // 45. A plain overlap is refused with 45 only when the periods are also
                        // unitable and the existing one is billed. Overlaps with unbilled periods
                        // pass on to isAddAble.
                        if ( period.trueOverlap( dtp ) ) {

                            if ( dtp.getBilled() ) {
                                return new Result( (byte) 45 );
                            }
                        }
                        else {

                            if ( period.overlaps( dtp ) ) {

                                if ( period.isUniteAble( dtp ) && dtp.getBilled() ) {
                                    return new Result( (byte) 45 );
                                }
                            }
                        }
                    }
                }
            }

            // Any non-zero code from isAddAble is returned as is; only 0 lets the add go on.
            byte returnCode = timeTracker.isAddAble( period );
            if ( returnCode != 0 ) {
                return new Result( returnCode );
            }

            // The customer id is put into a Default "Customer" link as given; the link is not
            // loaded or checked here.
            DocumentLink customerLink = null;
            if ( !StringUtils.isEmpty( timePeriod.getCustomerId() ) ) {
                customerLink = new DocumentLink( "Default",
                    "Customer", new Value( timePeriod.getCustomerId() ) );
            }

            // A value from the bean always wins. Otherwise, only for JOB periods, the configured
            // mode decides: ALL gives the full period hours, EXTERNAL_JOB requires the job's
            // External flag, and EXTERNAL_PROJECT requires the linked project's External flag.
            // Every other case leaves it null. Example: a 2.5 hour period on an external job under
            // EXTERNAL_JOB gets 2.5.
            Value assessableTime = null;
            if ( timePeriod.getAssessableTime() != null ) {
                assessableTime = new Value(
                    timePeriod.getAssessableTime().doubleValue() );
            }
            else {
                // no assessable time given: derive it from the configured mode
                String mode2 = timeTracker.getConfig().getAssessableTimeMode();

                if ( period.getType() == TTType.JOB
                    && mode2 != AssessableTimeMode.NONE.toString() ) {

                    String name = period.getName();
                    DocumentLink jobLink = new DocumentLink( "Default",
                        "Job", new Value( name ) );
                    jobLink.setAccessControl( false );
                    // A DatastoreException while reading the job is swallowed, so assessableTime
                    // stays null and the add still goes ahead.
                    try {
                        Document jobDoc = application.getDocument( jobLink );
                        if ( jobDoc != null ) {

                            if ( mode2.equals( AssessableTimeMode.ALL.toString() ) ) {
                                assessableTime = new Value( period.getHours() );
                            }
                            else if ( mode2.equals( AssessableTimeMode.EXTERNAL_JOB
                                .toString() ) ) {

                                if ( jobDoc.booleanValue( "External" ) ) {
                                    assessableTime = new Value(
                                        period.getHours() );
                                }
                            }
                            else if ( mode2.equals( AssessableTimeMode.EXTERNAL_PROJECT
                                .toString() ) ) {

                                if ( !jobDoc.getValue( "Project" ).isNull() ) {

                                    Document projectDoc = jobDoc
                                        .followLink( "Project", false );
                                    if ( projectDoc != null ) {

                                        if ( projectDoc.booleanValue( "External" ) ) {
                                            assessableTime = new Value(
                                                period.getHours() );
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch ( DatastoreException ex ) {
                    }
                }
            }

            // Only name, type, notes, assessable time, normalized time, start and end, customer
            // and the checked flag come from the request. The remaining slots are null or the
            // fixed mode and true.
            timeTracker.addPeriod( 0, period.getType(), period.getName(),
                period.getNote(), period.getInternalNote(), assessableTime,
                period.getNormalizedTime(),
                new TimePeriod( period.getStart(), period.getEnd() ),
                null,         // billing
                customerLink, // customer
                null,         // user defined
                null,         // travel tariff
                null,         // travel tariff allowance
                null,         // project
                null,         // job part
                mode,
                true,         // visualize
                null,         // start boolean
                null,         // end boolean
                null,         // meal rate
                null,         // meal rate allow
                null,         // travel expenses
                null,         // overnight
                null,         // overnight acc
                null,         // billed time
                null,
                period.getChecked() );

            // Written only when the job is in the tracker's job list; for presences or unknown
            // jobs the bean's value is dropped.
            if ( timePeriod.getTimeToCompletion() != null ) {
                if ( timeTracker.getJobIndex( period.getName() ) > -1 ) {
                    timeTracker.setJobTimeToCompletion(
                        timeTracker.getJobIndex( period.getName() ),
                        new Value( timePeriod.getTimeToCompletion().doubleValue() ), true );
                }
            }

            try {
                timeTracker.save( false );
            }
            catch ( DatastoreException ex ) {
                return new Result( ReturnCode.DATABASE_ERROR, ex );
            }
            catch ( ApplicationException ex ) {
                return new Result( ReturnCode.DATABASE_ERROR, ex );
            }

        }
        catch ( Exception ex ) {
            return new Result( ReturnCode.UNKNOWN_ERROR, ex );
        }

        return Result.ok();
    }


    /**
     * Replaces the period at the getTimes index on day 0. It returns code 33 when no period sits
     * there, and the non-zero code from isModifyAble when the old period may not change. Unlike
     * add, it makes no billed-overlap scan and derives no assessable time; that value comes from
     * the bean or stays null. Only exceptions from save are caught.
     */
    @Override
    public Result update( Application application, int index,
                          TimePeriodSet timePeriod ) {
        TimeTrackerBase timeTracker = getTimeTracker( application );

        DependentTimePeriod period = getDependentTimePeriod( timeTracker,
            timePeriod );

        DependentTimePeriod oldPeriod = timeTracker.getPeriod( 0, index, -2,
            true, true );
        if ( oldPeriod == null ) {
            return new Result( (byte) 33 );
        }
        byte returnCode = timeTracker.isModifyAble( oldPeriod );
        if ( returnCode != 0 ) {
            return new Result( returnCode );
        }

        DocumentLink customerLink = null;
        if ( !StringUtils.isEmpty( timePeriod.getCustomerId() ) ) {
            customerLink = new DocumentLink( "Default",
                "Customer", new Value( timePeriod.getCustomerId() ) );
        }

        // Passes the old period along with the new values, and the customer link is built the same
        // way as in add.
        timeTracker.updatePeriod( 0,
            period.getNote(),
            period.getInternalNote(),
            period.getAssessableTime(),
            period.getNormalizedTime(),
            new TimePeriod( period.getStart(), period.getEnd() ),
            null,          // travel mode
            customerLink,  // customer
            null,          // user defined
            null,          // travel target
            null,          // travel tariff
            null,          // travel tariff allowance
            null,          // project
            oldPeriod,
            null,          // work type
            null,          // job part
            period.getChecked(),
            null,          // billing
            null,          // billed time
            null,          // presence
            null,          // start boolean
            null,          // end boolean
            null,          // overnight
            null,          // overnight acc
            null
        );

        // As in add, time to completion is stored only for a job found in the tracker's job list.
        if ( timePeriod.getTimeToCompletion() != null ) {
            if ( timeTracker.getJobIndex( period.getName() ) > -1 ) {
                timeTracker.setJobTimeToCompletion(
                    timeTracker.getJobIndex( period.getName() ),
                    new Value( timePeriod.getTimeToCompletion().doubleValue() ), true );
            }
        }

        try {
            timeTracker.save( false );
        }
        catch ( DatastoreException ex ) {
            return new Result( ReturnCode.DATABASE_ERROR, ex );
        }
        catch ( ApplicationException ex ) {
            return new Result( ReturnCode.DATABASE_ERROR, ex );
        }

        return Result.ok();
    }


    /**
     * Removes the period at index from day 0. It returns code 33 when none exists there, and any
     * non-zero code from isDeleteAble, before anything is removed.
     */
    @Override
    public Result delete( Application application, int index ) {
        TimeTrackerBase timeTracker = getTimeTracker( application );

        DependentTimePeriod period = timeTracker.getDay( 0 ).getPeriod( index,
            -2, true, true );

        if ( period == null ) {
            return new Result( (byte) 33 );
        }

        byte returnCode = timeTracker.isDeleteAble( period );
        if ( returnCode != 0 ) {
            return new Result( returnCode );
        }

        timeTracker.removePeriod( 0, index );

        try {
            timeTracker.save( false );
        }
        catch ( DatastoreException ex ) {
            return new Result( ReturnCode.DATABASE_ERROR, ex );
        }
        catch ( ApplicationException ex ) {
            return new Result( ReturnCode.DATABASE_ERROR, ex );
        }

        return Result.ok();
    }


    /**
     * Returns the tracker that initUser stored for this application. The period and timer methods
     * call it first and rely on initUser having run.
     */
    public TimeTrackerBase getTimeTracker( Application application ) {

        return (TimeTrackerBase) application
            .getData( TimeTrackerBase.class.getName() );
    }


    /**
     * Login is tried first, and only a unique match is accepted. Zero or several matches fall
     * through to loading the id as an Employee key in "Default", which yields null when no such
     * key exists. Example: an id that matches two logins is then tried as a key.
     */
    private static Document getEmployee( Application application,
                                         String employeeId ) {

        // try login
        Query query = Query.create( false, "Employee" );
        query.add( Query.exp( "Login", "=", new Value( employeeId ) ) );
        CollectionDocument employees = application
            .perform( query, "Default" );
        if ( employees.getDocumentCount() == 1 ) {
            return employees.getDocument( 0 );
        }

        // try employee key
        DocumentLink employeeLink = new DocumentLink( "Default",
            "Employee", new Value( employeeId ) );
        try {
            return application.load( employeeLink );
        }
        catch ( DataNotFoundException ex ) {
            return null;
        }
    }


    /**
     * Builds an unsaved period on the tracker's day 0. The bean's start and end times are combined
     * with that date, and a missing time gives a null start or end. A null checked flag counts as
     * false, and an assessable time is set only when the bean gives one.
     */
    private DependentTimePeriod getDependentTimePeriod(
        TimeTrackerBase timeTracker, TimePeriodSet bean ) {

        DependentTimePeriod period = null;
        byte mode = 0;
        PureDate day = new PureDate( timeTracker.getDate( 0 ) );

        DateTime startDateTime = null;
        if ( bean.getStartTime() != null ) {
            startDateTime = new DateTime( day, bean.getStartTime().toTime() );
        }
        DateTime endDateTime = null;
        if ( bean.getEndTime() != null ) {
            endDateTime = new DateTime( day, bean.getEndTime().toTime() );
        }

        TTType type = TTType.JOB;
        try {
            // The result is not used; success means the id names a WorkingTimeType and so marks a
            // PRESENCE. If it throws, the id is PRESENCE only when it is among day 0's presence
            // values, and JOB otherwise.
            WorkingTimeType.forName( bean.getJobId() );
            type = TTType.PRESENCE;
        }
        catch ( Exception ex ) {

            type = timeTracker.getPresences( 0, false )
                .contains( new Value( bean.getJobId() ) ) ? TTType.PRESENCE
                    : TTType.JOB;
        }

        boolean checked = false;
        if ( bean.getChecked() != null && bean.getChecked() ) {
            checked = true;
        }

        period = new DependentTimePeriod(
            timeTracker.getDate( 0 ), // date
            startDateTime, // start
            endDateTime, // end
            null, // normalized time
            type, // type
            bean.getJobId(), // name
            bean.getNoteA(), // note
            bean.getNoteB(), // internal note
            null, // travel mode
            null, // customer
            null, // user defined
            null, // travel target
            null, // travel tariff
            null, // travel tariff allowance
            null, // project
            null, // meal rate
            null, // work type
            null, // job part
            null, // billing
            null, // billed time
            null, // presence
            null,
            null,
            mode, // visualize
            null, // start boolean
            null, // end boolean
            checked, // checked
            null // status
            );

        if ( bean.getAssessableTime() != null ) {
            period.setAssessableTime(
                new Value( bean.getAssessableTime().doubleValue() ) );
        }

        return period;
    }


    /**
     * Wraps each row of the "CustomersWithProjects" query in a Customer, keeping query order.
     */
    @Override
    public Result getCustomers( Application application ) {
        List<Customer> customers = new ArrayList<>();

        CollectionDocument documents = application.getQueryManager()
            .getQueryResult( application, "CustomersWithProjects", false,
                null );

        for ( Document document : documents ) {
            customers.add( new Customer( document ) );
        }

        return Result.customers(
            customers.toArray( new Customer[customers.size()] ) );
    }


    /**
     * Same shape as getCustomers, with the "Employees" query and Employee beans.
     */
    @Override
    public Result getEmployees( Application application ) {
        List<Employee> customers = new ArrayList<>();

        CollectionDocument documents = application.getQueryManager()
            .getQueryResult( application, "Employees", false, null );

        for ( Document document : documents ) {
            customers.add( new Employee( document ) );
        }

        return Result
            .employees( customers.toArray( new Employee[customers.size()] ) );
    }


    /**
     * Reloads the stored tracker and reports ok unless reload throws.
     */
    @Override
    public Result reload( Application application ) {
        getTimeTracker( application ).reload( false, true );
        return Result.ok();
    }


    /**
     * come, comeAndGo and leave share one shape: call the matching tracker method, then save. Any
     * exception from save, not only datastore ones, becomes UNKNOWN_ERROR.
     */
    @Override
    public Result come( Application application ) {
        TimeTrackerBase timeTracker = getTimeTracker( application );
        timeTracker.come();

        try {
            timeTracker.save( false );
        }
        catch ( Exception ex ) {
            return new Result( ReturnCode.UNKNOWN_ERROR, ex );
        }

        return Result.ok();
    }


    @Override
    public Result comeAndGo( Application application ) {
        TimeTrackerBase timeTracker = getTimeTracker( application );
        timeTracker.comeAndGo();

        try {
            timeTracker.save( false );
        }
        catch ( Exception ex ) {
            return new Result( ReturnCode.UNKNOWN_ERROR, ex );
        }

        return Result.ok();
    }


    @Override
    public Result leave( Application application ) {
        TimeTrackerBase timeTracker = getTimeTracker( application );
        timeTracker.leave();

        try {
            timeTracker.save( false );
        }
        catch ( Exception ex ) {
            return new Result( ReturnCode.UNKNOWN_ERROR, ex );
        }

        return Result.ok();
    }

}
