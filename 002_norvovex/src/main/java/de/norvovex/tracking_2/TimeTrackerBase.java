package de.norvovex.tracking_2;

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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.breaks.BreaksManager;
import de.norvovex.tracking_2.breaks.impl.BreaksManagerImpl;
import de.norvovex.tracking_2.breaks.impl.StandardBreaksConfig;
import de.norvovex.tracking_2.config.AssessableTimeMode;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The time tracker of one employee over a range of days: reads the job periods ("TimeBit"
 * documents of the employee's jobs) and the presences ("WorkingTime" documents) of each day,
 * lets them be added, changed, removed, started and stopped under the configured rules, and
 * writes the changes back on save.
 */
public class TimeTrackerBase implements TimeTrackerConstants, JobAccessProvider {

   /** isAddAble and friends: the day lies outside the tracker's days. */
   private static final byte OUT_OF_RANGE = TimeTrackerMessages.OUT_OF_RANGE;

   /** The period lies in the future, which the configuration does not allow. */
   private static final byte IN_FUTURE = TimeTrackerMessages.IN_FUTURE;

   /** A job period names no job of the employee. */
   private static final byte UNKNOWN_JOB = TimeTrackerMessages.UNKNOWN_JOB;

   /** The job period overlaps another one, which the configuration does not allow. */
   private static final byte OVERLAP = TimeTrackerMessages.OVERLAP;

   /** A presence names no known presence. */
   private static final byte UNKNOWN_PRESENCE = TimeTrackerMessages.UNKNOWN_PRESENCE;

   /** The period is billed or checked and stays as it is. */
   private static final byte LOCKED = TimeTrackerMessages.LOCKED;

   private Application application;

   private Document employee;

   private TimeTracker config;

   private Projectile projectile;

   /** The view showing the tracker, if any. */
   private TimeTrackerView timeTrackerView;

   /** The index of the day the tracker shows. */
   private int currentDay;

   /** Whether only the employee's favourite jobs are tracked. */
   private boolean favoritesOnly;

   /** Whether the range is limited to the days given (else it may grow by the periods found). */
   private boolean limit;

   private DateTime startDay;

   private int dayCount;

   private List<Day> days;

   private CollectionDocument jobs;

   /** Job index to changed state and time to completion, written on save. */
   private Map<Integer, Value> jobStates = new HashMap<Integer, Value>();

   private Map<Integer, Value> jobTimesToCompletion = new HashMap<Integer, Value>();

   /** What the last plausibility check found. */
   private MemoryLog messages;

   /**
    * No configuration is passed; the main constructor then takes it from the TTConfigAdapter
    * component.
    */
   public TimeTrackerBase( Application application, Document employee, DateTime start, DateTime end, boolean limit ) {
      this( application, employee, start, end, limit, (TimeTracker) null,
            application.getComponentOfType( Projectile.class ) );
   }

   public TimeTrackerBase( Application application, Document employee, DateTime start, DateTime end, boolean limit,
         TTConfigAdapter configAdapter, Projectile projectile ) {
      this( application, employee, start, end, limit, configAdapter == null ? null : configAdapter.getConfig(), projectile );
   }

   /**
    * A tracker over the employee's favourite jobs only (those whose "Favorite" is set) when
    * favoritesOnly.
    */
   public TimeTrackerBase( Application application, Document employee, DateTime start, DateTime end, boolean limit,
         TTConfigAdapter configAdapter, Projectile projectile, boolean favoritesOnly ) {
      this( application, employee, start, end, limit, configAdapter == null ? null : configAdapter.getConfig(), projectile,
            favoritesOnly );
   }

   public TimeTrackerBase( Application application, Document employee, DateTime start, DateTime end, boolean limit,
         TimeTracker config, Projectile projectile ) {
      this( application, employee, start, end, limit, config, projectile, false );
   }

   public TimeTrackerBase( Application application, Document employee, DateTime start, DateTime end, boolean limit,
         TimeTracker config, Projectile projectile, boolean favoritesOnly ) {
      this.favoritesOnly = favoritesOnly;
      this.application = application;
      this.employee = employee;
      this.limit = limit;
      this.projectile = projectile;
      // A configuration may still be null here. The rules then treat future tracking and
      // overlapping job times as not allowed.
      if( config == null ) {
         TTConfigAdapter adapter = application.getComponentOfType( TTConfigAdapter.class );
         config = adapter == null ? null : adapter.getConfig();
      }
      this.config = config;
      startDay = new DateTime( start );
      // Midnight on both ends so daysTill counts calendar days.
      startDay.setMidnight( false );
      DateTime endDay = new DateTime( end == null ? start : end );
      endDay.setMidnight( false );
      // Monday to Friday gives daysTill 4, so 5 days. An end before the start still gives one day.
      dayCount = Math.max( 1, startDay.daysTill( endDay ) + 1 );
      // load() needs startDay and dayCount, so it must come after them.
      load();
      // Today's index where today is in range, else the first day (getDayIndex answers -1).
      currentDay = Math.max( 0, getDayIndex( application.now() ) );
   }

   // - Reading -----------------------------------------------------------------------------------

   /**
    * Moves the tracker to the days from start to end (a null start keeps the first day, a null end
    * makes it one day); where reload, the days are read anew from the store, else the days kept
    * in both ranges keep their periods and unsaved changes.
    */
   public void setTime( DateTime start, DateTime end, boolean reload ) {
      // The old days are kept because load() replaces the list.
      List<Day> old = days;
      if( start != null ) {
         startDay = new DateTime( start );
         startDay.setMidnight( false );
      }
      // A null end uses the start just set, or the one kept, so the range is one day.
      DateTime endDay = new DateTime( end == null ? startDay : end );
      endDay.setMidnight( false );
      dayCount = Math.max( 1, startDay.daysTill( endDay ) + 1 );
      load();
      // Without reload, each old Day whose date lies in the new range replaces its freshly read
      // one and keeps unsaved periods. Days outside the range are dropped with their changes.
      // load() has already cleared job states and times to completion in either case.
      if( !reload ) {
         for( Day day : old ) {
            int index = getDayIndex( day.getDate() );
            if( index >= 0 ) {
               day.setDayIndex( index );
               days.set( index, day );
            }
         }
      }
   }

   private void load() {
      days = new ArrayList<Day>();
      for( int i = 0; i < dayCount; i++ ) {
         DateTime date = new DateTime( startDay );
         // Calendar rolls over month and year ends, so Jan 31 plus 1 gives Feb 1.
         date.add( Calendar.DAY_OF_MONTH, i );
         days.add( new Day( date, this, i ) );
      }
      // Forces getJobsForEmployee to query again, so a changed favourite filter or job list is
      // seen.
      jobs = null;
      jobStates.clear();
      jobTimesToCompletion.clear();

      DateTime endDay = getDate( dayCount - 1 );
      CollectionDocument employeeJobs = getJobsForEmployee();
      // One time bit query per job, so loading grows with the employee's job count.
      for( int j = 0; j < employeeJobs.getDocumentCount(); j++ ) {
         Query query = Query.create( false, DocumentType.TIME_BIT );
         // Access control is off, so every bit of these jobs is read whatever the user may see.
         query.setAccessControl( false );
         query.add( Query.exp( "Job", "=", new Value( employeeJobs.getDocument( j ).createDocumentLink() ) ) );
         query.add( Query.exp( "Date", ">=", new Value( startDay ) ) );
         query.add( Query.exp( "Date", "<=", new Value( endDay ) ) );
         for( TimeTracking timeTracking : TimeTracking.getTimeTrackings( application.performQuery( query ) ) ) {
            Day day = getDay( getDayIndex( timeTracking.getDate() ) );
            for( int i = 0; i < timeTracking.getPeriodCount(); i++ ) {
               // Loaded periods pass false, where addPeriod and start pass true; save writes only
               // changed entries.
               day.add( timeTracking.getDependentPeriod( i ), timeTracking.getTimeBit( i ), false );
            }
         }
      }

      Query query = Query.create( false, "WorkingTime" );
      query.setAccessControl( false );
      query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
      query.add( Query.exp( "Date", ">=", new Value( startDay ) ) );
      query.add( Query.exp( "Date", "<=", new Value( endDay ) ) );
      CollectionDocument workingTimes = application.performQuery( query );
      for( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
         Document workingTime = workingTimes.getDocument( i );
         int dayIndex = getDayIndex( workingTime.dateValue( "Date" ) );
         // Presences dated outside the days are skipped.
         if( dayIndex >= 0 ) {
            getDay( dayIndex ).add( createPresence( workingTime ), workingTime, false );
         }
      }
   }

   private DependentTimePeriod createPresence( Document workingTime ) {
      DateTime date = workingTime.dateValue( "Date" );
      // Without "Times" the presence has no start or end and is hours-only, its hours taken from
      // "Duration".
      TimePeriod times = TimePeriod.parse( workingTime.stringValue( "Times" ), date );
      DateTime start = times == null ? null : times.getStart();
      DateTime end = times == null ? null : times.getEnd();
      Double duration = start == null && end == null ? Double.valueOf( workingTime.doubleValue( "Duration" ) ) : null;
      // A missing "Mode" counts as 0.
      byte mode = workingTime.hasValue( "Mode" ) ? (byte) workingTime.intValue( "Mode" ) : (byte) 0;
      DependentTimePeriod period = new DependentTimePeriod( date, start, end, duration, TTType.PRESENCE,
            workingTime.stringValue( "Presence" ), workingTime.stringValue( "Note" ), null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, mode, null, null, false, null );
      // The stored "Running" flag reopens the period, so a presence still running is found by
      // findOpen after a reload.
      if( workingTime.booleanValue( "Running" ) ) {
         period.open();
      }
      return period;
   }

   /**
    * Reads the days again from the store; unsaved changes are dropped.
    */
   public void reload( boolean jobsToo, boolean periods ) {
      load();
   }

   // - Days ----------------------------------------------------------------------------------------

   public Application getApplication() {
      return application;
   }

   public Document getEmployee() {
      return employee;
   }

   public Projectile getProjectile() {
      return projectile;
   }

   /**
    * The configuration the tracker works by (null where no time tracker configuration is set).
    */
   public TimeTracker getConfig() {
      return config;
   }

   /**
    * The configured assessable time mode; NONE where the tracker has no configuration or no mode.
    */
   public AssessableTimeMode getAssessableTimeMode() {
      String mode = config == null ? null : config.getAssessableTimeMode();
      try {
         return mode == null ? AssessableTimeMode.NONE : AssessableTimeMode.forName( mode );
      }
      catch( ClassNotFoundException e ) {
         // An unknown mode name becomes an unchecked exception, so callers such as
         // showAssessableTimeField need not declare one.
         throw new IllegalStateException( e.getMessage() );
      }
   }

   /**
    * The caption a job is shown under in the time tracker: the job's caption; "" for no job.
    * The id map of the callers' caption caches is not needed to build it.
    */
   public static String createJobCaption( TimeTracker config, Application application, Document job, Map<String, String> jobIds ) {
      return job == null ? "" : application.getCaption( job.createDocumentLink() );
   }

   public int getDayCount() {
      return dayCount;
   }

   public DateTime getStartDay() {
      return new DateTime( startDay );
   }

   /**
    * The date of the day at that index (a new value at midnight).
    */
   public DateTime getDate( int dayIndex ) {
      return days.get( dayIndex ).getDate();
   }

   public Day getDay( int dayIndex ) {
      return days.get( dayIndex );
   }

   /**
    * The index of the day of date, or -1 outside the tracker's days.
    */
   /**
    * The day of the date, or null where the tracker has none.
    */
   public Day getDay( DateTime date ) {
      int dayIndex = getDayIndex( date );
      return dayIndex < 0 ? null : getDay( dayIndex );
   }

   /**
    * The view showing this tracker, or null.
    */
   public TimeTrackerView getTimeTrackerView() {
      return timeTrackerView;
   }

   public void setTimeTrackerView( TimeTrackerView view ) {
      this.timeTrackerView = view;
   }

   /**
    * The index of the day the tracker shows: today where it is one of the tracker's days, else the
    * first (the last where the days were moved below it).
    */
   public int getCurrentDay() {
      // setTime does not move currentDay, so after a range shrinks it may point past the end. With
      // currentDay 6 and 3 days, this answers 2.
      return Math.min( currentDay, dayCount - 1 );
   }

   public void setCurrentDay( int dayIndex ) {
      // An index outside the days is ignored and the shown day stays.
      if( dayIndex >= 0 && dayIndex < dayCount ) {
         currentDay = dayIndex;
      }
   }

   /**
    * Shows the day an action "SelectDay_<day index>" names; true where the action was such a change
    * of the day (the rest of the action is then not for the day shown before). With reload the
    * tracker's days are read anew first.
    */
   public boolean checkDayChange( java.awt.event.ActionEvent event, boolean reload ) {
      String command = event.getActionCommand();
      if( command == null || !command.startsWith( "SelectDay_" ) ) {
         return false;
      }
      if( reload ) {
         // A reload drops all unsaved changes of the tracker.
         reload( false, true );
      }
      // A suffix that is not a number throws NumberFormatException. An index out of range leaves
      // the day unchanged, yet the call still answers true.
      setCurrentDay( Integer.parseInt( command.substring( "SelectDay_".length() ) ) );
      return true;
   }

   /**
    * The employee's calendar (of the employee's branch, else the default one), or null.
    */
   public de.norvovex.calendar.Calendar getCalendar() {
      de.norvovex.pmkernel.Calendar calendar = new de.norvovex.pmkernel.document.EmployeeDocument( employee ).getCalendar();
      // A calendar that is not a CalendarDocument gives null.
      return calendar instanceof de.norvovex.pmkernel.document.CalendarDocument
            ? new de.norvovex.calendar.Calendar( ( (de.norvovex.pmkernel.document.CalendarDocument) calendar ).getDocument() ) : null;
   }

   // - Shown columns -------------------------------------------------------------------------------

   /**
    * Whether the day list shows the assessable time: where the configuration has an assessable
    * time mode.
    */
   public boolean showAssessableTimeField() {
      return getAssessableTimeMode() != AssessableTimeMode.NONE;
   }

   public boolean showContract() {
      return showColumn( "contract" );
   }

   public boolean showCostUnit() {
      return showColumn( "costUnit" );
   }

   public boolean showCustomer() {
      return showColumn( "customer" );
   }

   public boolean showLocation() {
      return showColumn( "location" );
   }

   public boolean showOccupation() {
      return showColumn( "occupation" );
   }

   public boolean showTicket() {
      return showColumn( "ticket" );
   }

   /**
    * Whether the configured order of the day list's columns (else the "TimeTracker_Columns"
    * collection) holds the column.
    */
   private boolean showColumn( String column ) {
      // Without a configuration no optional column is shown.
      return config != null
            && de.norvovex.tracking_2.gui5.DayList.getOrderOfColumns( application, config ).contains( new Value( column ) );
   }

   public int getDayIndex( DateTime date ) {
      int index = startDay.daysTill( date );
      // -1 for days before the first or from dayCount on.
      return index >= 0 && index < dayCount ? index : -1;
   }

   public int periodCount( int dayIndex, int mode, boolean jobs, boolean presences ) {
      return getDay( dayIndex ).periodCount( mode, jobs, presences );
   }

   public DependentTimePeriod getPeriod( int dayIndex, int index, int mode, boolean jobs, boolean presences ) {
      return getDay( dayIndex ).getPeriod( index, mode, jobs, presences );
   }

   /**
    * The periods of that type with a start and end on the day (the hours-only ones count in
    * getUnfixedTime).
    */
   public com.cyteto.v20.util.TimePeriods getPeriods( int dayIndex, TTType type ) {
      com.cyteto.v20.util.TimePeriods periods = new com.cyteto.v20.util.TimePeriods();
      Day day = getDay( dayIndex );
      for( int i = 0; i < day.periodCount( -2, true, true ); i++ ) {
         DependentTimePeriod period = day.getPeriod( i, -2, true, true );
         if( period.getType() == type && !period.isHoursOnly() ) {
            periods.add( new TimePeriod( period.getStart(), period.getEnd() ) );
         }
      }
      return periods;
   }

   /**
    * The hours of the day's hours-only periods of that type (tracked without start and end).
    */
   public double getUnfixedTime( int dayIndex, TTType type ) {
      double hours = 0;
      Day day = getDay( dayIndex );
      for( int i = 0; i < day.periodCount( -2, true, true ); i++ ) {
         DependentTimePeriod period = day.getPeriod( i, -2, true, true );
         if( period.getType() == type && period.isHoursOnly() ) {
            hours += period.getHours();
         }
      }
      return hours;
   }

   /**
    * The time of day new periods start at: the employee's "WorkStart", else 8:00 (as the mobile
    * time tracker presets it).
    */
   public DateTime getDefaultStartTime() {
      // The time is set on the tracker's first day, not on the day shown.
      DateTime start = new DateTime( startDay );
      start.set( Calendar.HOUR_OF_DAY, 8 );
      start.set( Calendar.MINUTE, 0 );
      // Only the hour and minute come from "WorkStart"; seconds stay 0 from the midnight start. A
      // WorkStart of 7:30 gives 7:30 on the first day.
      if( employee != null && employee.hasValue( "WorkStart" ) && !employee.getValue( "WorkStart" ).isNull() ) {
         DateTime workStart = employee.getValue( "WorkStart" ).timeValue();
         start.set( Calendar.HOUR_OF_DAY, workStart.get( Calendar.HOUR_OF_DAY ) );
         start.set( Calendar.MINUTE, workStart.get( Calendar.MINUTE ) );
      }
      return start;
   }

   /**
    * The presences the employee may book on the day (the "Presence" collection); with
    * withPresent also "Present".
    */
   public List<Value> getPresences( int dayIndex, boolean withPresent ) {
      List<Value> presences = new ArrayList<Value>();
      ValueList collection = application.getCollectionManager().getCollection( "Presence" );
      // Without a "Presence" collection the list is empty, and then only "Present" is a known
      // presence for isAddAble.
      if( collection != null ) {
         for( int i = 0; i < collection.size(); i++ ) {
            if( withPresent || !WorkingTimeType.PRESENT.getName().equals( collection.get( i ).stringValue() ) ) {
               presences.add( collection.get( i ) );
            }
         }
      }
      return presences;
   }

   // - Jobs ----------------------------------------------------------------------------------------

   /**
    * The jobs of the employee (the "Job" documents whose "Employee" is the employee).
    */
   public CollectionDocument getJobsForEmployee() {
      // Cached until load() clears it; indexes into this list key the job maps.
      if( jobs == null ) {
         Query query = Query.create( false, "Job" );
         query.setAccessControl( false );
         query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) ) );
         if( favoritesOnly ) {
            query.add( Query.exp( "Favorite", "=", new Value( true ) ) );
         }
         jobs = application.performQuery( query );
      }
      return jobs;
   }

   /**
    * Whether the jobs listed are limited to the active ones: the tracker lists every job of the
    * employee (only the favorites where asked for), so not.
    */
   public boolean activeOnly() {
      return false;
   }

   public int jobCount() {
      return getJobsForEmployee().getDocumentCount();
   }

   public Document getJob( int jobIndex ) {
      return getJobsForEmployee().getDocument( jobIndex );
   }

   /**
    * The index of the employee's job with that key, or -1.
    */
   public int getJobIndex( String jobKey ) {
      CollectionDocument jobs = getJobsForEmployee();
      for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
         // The key is trimmed but the stored "Job" value is not; a null key matches nothing and
         // gives -1.
         if( jobs.getDocument( i ).stringValue( "Job" ).equals( jobKey == null ? null : jobKey.trim() ) ) {
            return i;
         }
      }
      return -1;
   }

   /**
    * The job's time to completion as the day of the index shows it: the tracker keeps one for all
    * its days.
    */
   public Value getJobTimeToCompletion( int jobIndex, int dayIndex ) {
      return getJobTimeToCompletion( jobIndex );
   }

   public Value getJobTimeToCompletion( int jobIndex ) {
      Value changed = jobTimesToCompletion.get( Integer.valueOf( jobIndex ) );
      // An unsaved change overrides the stored value until save clears the map.
      return changed != null ? changed : getJob( jobIndex ).getValue( "TimeToCompletion" );
   }

   /**
    * Sets the job's time to completion, written as an estimation of the first day on save.
    */
   public void setJobTimeToCompletion( int jobIndex, Value timeToCompletion, boolean changed ) {
      // Kept in memory only; save() writes it as an estimation dated the first day.
      jobTimesToCompletion.put( Integer.valueOf( jobIndex ), timeToCompletion );
   }

   public Value getJobState( int jobIndex ) {
      Value changed = jobStates.get( Integer.valueOf( jobIndex ) );
      return changed != null ? changed : getJob( jobIndex ).getValue( "State" );
   }

   public void setJobState( int jobIndex, Value state, boolean changed ) {
      // Kept in memory only; save() writes it together with the job's time to completion.
      jobStates.put( Integer.valueOf( jobIndex ), state );
   }

   /**
    * Sets the state of the employee's job with that key; nothing for a job not of the employee.
    */
   public void setJobState( String jobKey, Value state, boolean changed ) {
      int jobIndex = getJobIndex( jobKey );
      if( jobIndex >= 0 ) {
         setJobState( jobIndex, state, changed );
      }
   }

   // - Job access ----------------------------------------------------------------------------------

   /**
    * The access of the user to the employee's job: 9 where the user may change the job document,
    * 8 where the user may only read it, the document access below that; -1 for a job not of the
    * employee.
    */
   public int getJobAccess( String jobName ) {
      int jobIndex = getJobIndex( jobName );
      if( jobIndex < 0 ) {
         return -1;
      }
      byte access = getJob( jobIndex ).getAccess();
      // For example, write access or more gives 9, read access gives 8, and anything below is
      // passed on as it is.
      return access >= com.cyteto.v20.access.AccessManager.WRITE ? 9 : access >= com.cyteto.v20.access.AccessManager.READ ? 8 : access;
   }

   /**
    * Whether the job document of that key loads; where not, the message ($0: the job key) goes to
    * the log.
    */
   public boolean jobExists( String jobName, String message ) {
      // The job is loaded by key with access control off, so a job the user cannot read still
      // counts as existing.
      DocumentLink link = new DocumentLink( "Default", "Job", new Value( jobName ) );
      link.setAccessControl( false );
      try {
         // A null document answers false without a log message; only a failed load logs.
         return application.getDocument( link ) != null;
      }
      catch( DatastoreException | AccessException ex ) {
         application.log( message.replace( "$0", jobName ) );
         return false;
      }
   }

   public int getJobIndexInternal( String jobName ) {
      return getJobIndex( jobName );
   }

   /**
    * The job of the index, null for none (-1).
    */
   public Document getJobInternal( int index ) {
      return index < 0 || index >= jobCount() ? null : getJob( index );
   }

   /**
    * Whether the employee's job is closed on the day: its "Closed" date lies on or before it. A job
    * not of the employee counts as closed.
    */
   public boolean isJobClosed( String jobName, DateTime day ) {
      Document job = getJobInternal( getJobIndex( jobName ) );
      if( job == null ) {
         return true;
      }
      // A job closed on the very day counts as closed: Closed on the 10th with the day the 10th is
      // not after it, so true.
      return !job.getValue( "Closed" ).isNull() && !job.dateValue( "Closed" ).getTime().after( day.getTime() );
   }

   /**
    * Whether the job is closed on the day the tracker shows.
    */
   public boolean isJobClosed( String jobName ) {
      return isJobClosed( jobName, getDate( getCurrentDay() ) );
   }

   /**
    * The hours booked on the job (its stored "TimeBit" documents).
    */
   public double getWorkingTimeJob( String jobName ) {
      // Only stored time bits count; unsaved periods of the tracker do not. A job not of the
      // employee gives 0.
      Document job = getJobInternal( getJobIndex( jobName ) );
      double hours = 0;
      if( job != null ) {
         Query query = Query.create( false, DocumentType.TIME_BIT );
         query.setAccessControl( false );
         query.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
         CollectionDocument timeBits = application.performQuery( query );
         for( int i = 0; i < timeBits.getDocumentCount(); i++ ) {
            hours += timeBits.getDocument( i ).doubleValue( "Time" );
         }
      }
      return hours;
   }

   /**
    * The actual time of the process of the job (a job list row names its job in "JobDocument"); 0
    * without a process.
    */
   public double getProcessCurrentTime( DocumentLink job ) {
      Document document = job.checkDocument();
      // A job list row points to its job through "JobDocument", which is followed before asking
      // for the process.
      if( document != null && document.hasValue( "JobDocument" ) && !document.getValue( "JobDocument" ).isNull() ) {
         document = document.documentLinkValue( "JobDocument" ).checkDocument();
      }
      de.norvovex.pmkernel.Process process = document == null ? null
            : new de.norvovex.pmkernel.document.JobDocument( document ).getProcess();
      return process == null ? 0 : process.getActualTime();
   }

   /**
    * The free jobs (Job with Free set) the employee may take over, as links: with
    * filterOccupation only those whose occupation is one of the employee's skills, with
    * filterUnit those whose employee shares a unit with the employee, with filterProject those
    * of projects whose team holds the employee, with filterAbstract those of abstract employees
    * (Status "Abstract"), with filterReleased those released for the time tracker; the extra
    * expression narrows further.
    */
   public ValueList getFreeJobs( boolean filterOccupation, boolean filterUnit, boolean filterProject,
         boolean filterAbstract, boolean filterReleased, com.cyteto.v20.datastore.QueryExpression extra ) {
      Query query = Query.create( false, "Job" );
      query.add( Query.exp( "Free", "=", new Value( true ) ) );
      if( filterReleased ) {
         query.add( Query.exp( "AutomatedReleaseForTimeTracker", "=", new Value( true ) ) );
      }
      if( extra != null ) {
         query.add( extra );
      }
      ValueList skills = employee.collectionValue( "Skills" );
      ValueList units = employee.collectionValue( "Unit" );
      Value employeeLink = new Value( employee.createDocumentLink() );
      ValueList result = new ValueList();
      for( Document job : application.performQuery( query ) ) {
         if( filterOccupation && !skills.contains( job.getValue( "Occupation" ) ) ) {
            continue;
         }
         Document jobEmployee = null;
         // The job's employee is loaded only when a filter needs it.
         if( filterUnit || filterAbstract ) {
            try {
               // A link that cannot be followed counts as no employee, so the unit and abstract
               // filters drop the job.
               jobEmployee = job.getValue( "Employee" ).isNull() ? null : job.followLink( "Employee", false );
            }
            catch( AccessException | DataNotFoundException ex ) {
               jobEmployee = null;
            }
         }
         if( filterUnit && ( jobEmployee == null || !units.containsAny( jobEmployee.collectionValue( "Unit" ) ) ) ) {
            continue;
         }
         if( filterAbstract && ( jobEmployee == null || !"Abstract".equals( jobEmployee.stringValue( "Status" ) ) ) ) {
            continue;
         }
         if( filterProject ) {
            Document project = null;
            try {
               project = job.getValue( "Project" ).isNull() ? null : job.followLink( "Project", false );
            }
            catch( AccessException | DataNotFoundException ex ) {
               project = null;
            }
            // A missing or unreadable project drops the job.
            if( project == null || !project.collectionValue( "ProjectTeam" ).contains( employeeLink ) ) {
               continue;
            }
         }
         result.add( job.createDocumentLink() );
      }
      return result;
   }

   /**
    * What the tracker offers to book on: the tracker itself knows its jobs and presences.
    */
   public TimeTrackerBase getModel() {
      return this;
   }

   /**
    * JOB for a job of the employee, PRESENCE for a presence of the "Presence" collection, else
    * null.
    */
   public TTType getType( String name ) {
      // Jobs are tried first, so a name that is both a job key and a presence counts as a job.
      if( getJobIndex( name ) >= 0 ) {
         return TTType.JOB;
      }
      for( Value presence : getPresences( 0, true ) ) {
         if( presence.stringValue().equals( name ) ) {
            return TTType.PRESENCE;
         }
      }
      return null;
   }

   // - Rules ---------------------------------------------------------------------------------------

   /**
    * 0 where the period may be added, else the code of the rule it breaks: it must lie on one of
    * the tracker's days, not in the future unless the configuration allows future tracking, name a
    * job of the employee or a known presence, and not overlap another job period unless the
    * configuration allows job times to overlap.
    */
   public byte isAddAble( DependentTimePeriod period ) {
      return isAddAble( period, null );
   }

   /**
    * As isAddAble( period ), not counting the period replaced (overlaps with it are fine).
    */
   private byte isAddAble( DependentTimePeriod period, DependentTimePeriod replaced ) {
      // The checks run in this order, and the first one broken gives the code: range, future, job,
      // overlap, presence.
      int dayIndex = getDayIndex( period.getDay() );
      if( dayIndex < 0 ) {
         return OUT_OF_RANGE;
      }
      boolean allowFuture = config != null && config.getAllowFutureTracking();
      // The future is judged by the period's start against now. A period starting one minute from
      // now is refused; one starting now passes.
      if( !allowFuture && period.getStart().getTime().after( application.now().getTime() ) ) {
         return IN_FUTURE;
      }
      if( period.getType() == TTType.JOB ) {
         if( getJobIndex( period.getName() ) < 0 ) {
            return UNKNOWN_JOB;
         }
         boolean overlapAllowed = config != null && config.getJobTimesOverlap();
         // Hours-only periods are never tested for overlap, and only job periods of the same day
         // are compared.
         if( !overlapAllowed && !period.isHoursOnly() ) {
            Day day = getDay( dayIndex );
            for( int i = 0; i < day.periodCount( -2, true, false ); i++ ) {
               DependentTimePeriod other = day.getPeriod( i, -2, true, false );
               // Compared by identity, so the period itself and the one it replaces never count as
               // overlapping.
               if( other != period && other != replaced && !other.isHoursOnly() && period.trueOverlap( other ) ) {
                  return OVERLAP;
               }
            }
         }
      }
      else if( period.getType() == TTType.PRESENCE ) {
         // "Present" is accepted even where the "Presence" collection lacks it. Custom periods get
         // no name check.
         if( !WorkingTimeType.PRESENT.getName().equals( period.getName() )
               && !getPresences( dayIndex, true ).contains( new Value( period.getName() ) ) ) {
            return UNKNOWN_PRESENCE;
         }
      }
      return 0;
   }

   /**
    * 0 where the period may be removed: it lies on one of the tracker's days and is neither
    * billed nor checked.
    */
   public byte isDeleteAble( DependentTimePeriod period ) {
      if( getDayIndex( period.getDay() ) < 0 ) {
         return OUT_OF_RANGE;
      }
      // Billed or checked periods cannot be removed or changed.
      if( period.getBilled() || period.getChecked() ) {
         return LOCKED;
      }
      return 0;
   }

   /**
    * 0 where the period may be changed: as for removing it.
    */
   public byte isModifyAble( DependentTimePeriod period ) {
      return isDeleteAble( period );
   }

   // - Changes -------------------------------------------------------------------------------------

   /**
    * Adds a period to the day: from period's start to its end, or, without period, of duration
    * hours. Returns 0, or the code of the rule the period breaks (see isAddAble); then nothing is
    * added.
    */
   public byte addPeriod( int dayIndex, TTType type, String name, String note, String internalNote, Value assessableTime,
         Value normalizedTime, TimePeriod period, Double duration, DocumentLink customer, DocumentLink occupation,
         String location, DocumentLink contract, DocumentLink costUnit, DocumentLink ticket, byte mode, boolean visualize,
         Double industrialHours, String networkSection, String travelType, String travelResource, String clearance,
         Integer kilometers, Double partPercent, Double planPercent, String diamantExportState, boolean checked ) {
      // Tested before getDate so that a bad index answers a code instead of throwing.
      if( dayIndex < 0 || dayIndex >= dayCount ) {
         return OUT_OF_RANGE;
      }
      // The name is trimmed so the key matches in getJobIndex. The day always comes from dayIndex;
      // period gives only the times.
      DependentTimePeriod newPeriod = new DependentTimePeriod( getDate( dayIndex ), period == null ? null : period.getStart(),
            period == null ? null : period.getEnd(), duration, type, name == null ? null : name.trim(), note, internalNote,
            null, null, customer, occupation, location, contract, costUnit, ticket, networkSection, travelType, travelResource,
            clearance, kilometers, partPercent, planPercent, mode, assessableTime, industrialHours, checked,
            diamantExportState );
      newPeriod.setNormalizedTime( normalizedTime );
      byte result = isAddAble( newPeriod );
      if( result == 0 ) {
         // true marks the new period for save.
         getDay( dayIndex ).add( newPeriod, null, true );
      }
      return result;
   }

   /**
    * Changes oldPeriod of the day to the values given (a new start and end with period, or new
    * hours with duration). Returns 0, or the code of the rule the change breaks; then nothing
    * changes.
    */
   public byte updatePeriod( int dayIndex, String note, String internalNote, Value assessableTime, Value normalizedTime,
         TimePeriod period, Double duration, DocumentLink customer, DocumentLink occupation, String location,
         DocumentLink contract, DocumentLink costUnit, DocumentLink ticket, DependentTimePeriod oldPeriod,
         java.util.Set<TimePeriod> oldPeriodPieces, Double industrialHours, boolean checked, String networkSection,
         String travelType, String travelResource, String clearance, Integer kilometers, Double partPercent,
         Double planPercent, String diamantExportState ) {
      Day day = getDay( dayIndex );
      int index = day.getPeriodIndex( oldPeriod );
      // An oldPeriod not on that day answers OUT_OF_RANGE.
      if( index < 0 ) {
         return OUT_OF_RANGE;
      }
      byte result = isModifyAble( oldPeriod );
      if( result != 0 ) {
         return result;
      }
      // A given period sets the new times. Without one, the old times are kept, unless the old
      // period was hours-only or a duration is given, which makes the new period hours-only. For
      // example, old 9:00 to 11:00 with duration 3 gives a 3-hour period with no times. Type,
      // name, mode and colours always stay as they were.
      DependentTimePeriod newPeriod = new DependentTimePeriod( getDate( dayIndex ),
            period == null ? ( oldPeriod.isHoursOnly() || duration != null ? null : oldPeriod.getStart() ) : period.getStart(),
            period == null ? ( oldPeriod.isHoursOnly() || duration != null ? null : oldPeriod.getEnd() ) : period.getEnd(),
            duration != null ? duration : Double.valueOf( oldPeriod.getHours() ), oldPeriod.getType(), oldPeriod.getName(),
            note, internalNote, oldPeriod.getColor(), oldPeriod.getBGColor(), customer, occupation, location, contract,
            costUnit, ticket, networkSection, travelType, travelResource, clearance, kilometers, partPercent, planPercent,
            oldPeriod.getMode(), assessableTime, industrialHours, checked, diamantExportState );
      newPeriod.setNormalizedTime( normalizedTime );
      // The old period is passed as replaced so that it never overlaps its own successor.
      result = isAddAble( newPeriod, day.getPeriod( index, -2, true, true ) );
      if( result == 0 ) {
         // On a refusal the old period stays as it was.
         day.replace( index, newPeriod );
      }
      return result;
   }

   /**
    * Removes the index-th period of the day (counted over all periods of the day).
    */
   public void removePeriod( int dayIndex, int index ) {
      // Removes whatever is at the index; callers test isDeleteAble first.
      getDay( dayIndex ).remove( index );
   }

   // - Running periods -----------------------------------------------------------------------------

   private DependentTimePeriod findOpen( TTType type, String name ) {
      // The first open match in day order, over all the tracker's days.
      for( Day day : days ) {
         for( int i = 0; i < day.periodCount( -2, true, true ); i++ ) {
            DependentTimePeriod period = day.getPeriod( i, -2, true, true );
            if( period.isOpen() && period.getType() == type && ( name == null || name.equals( period.getName() ) ) ) {
               return period;
            }
         }
      }
      return null;
   }

   /**
    * Whether a period of that type and name (any name for null) runs.
    */
   public boolean isRunning( TTType type, String name ) {
      return findOpen( type, name ) != null;
   }

   /**
    * Starts a period of that type and name at time on the first day; a running job is stopped
    * there first. Returns 0, or the code of the rule the period breaks.
    */
   public byte start( TTType type, String name, DateTime time, String note, String internalNote ) {
      // A time outside the days starts on the first day.
      return start( getDayIndex( time ) < 0 ? 0 : getDayIndex( time ), type, name, time, note );
   }

   /**
    * Starts a period of that type and name at time on the day; a running period of the same type
    * is stopped there first. Returns 0, or the code of the rule the period breaks.
    */
   public byte start( int dayIndex, TTType type, String name, DateTime time, String note ) {
      // At most one period of a type runs at a time. The running one is stopped before the new one
      // is tested, so a refused start still ends it.
      DependentTimePeriod running = findOpen( type, null );
      if( running != null ) {
         stop( type, running.getName(), time );
      }
      // Start and end are both the start time until stop closes the period.
      DependentTimePeriod period = new DependentTimePeriod( getDate( dayIndex ), time, time, null, type,
            name == null ? null : name.trim(), note, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, (byte) 0, null, null, false, null );
      period.open();
      byte result = isAddAble( period );
      if( result == 0 ) {
         getDay( dayIndex ).add( period, null, true );
      }
      return result;
   }

   /**
    * Stops the running period of that type and name at time.
    */
   public void stop( TTType type, String name, DateTime time ) {
      DependentTimePeriod period = findOpen( type, name );
      if( period != null ) {
         period.close( time );
         // Every day is told, since the day holding the period is not looked up here.
         for( Day day : days ) {
            day.changed( period );
         }
      }
   }

   /**
    * The employee comes: a presence "Present" starts now.
    */
   public void come() {
      // No second "Present" starts while one runs.
      if( !isRunning( TTType.PRESENCE, WorkingTimeType.PRESENT.getName() ) ) {
         DateTime now = application.now();
         start( getDayIndex( now ) < 0 ? 0 : getDayIndex( now ), TTType.PRESENCE, WorkingTimeType.PRESENT.getName(), now, null );
      }
   }

   /**
    * The employee leaves: the running presence ends now, and so does a running job.
    */
   public void leave() {
      DateTime now = application.now();
      // The job is stopped before the presence, both at the same instant.
      DependentTimePeriod job = findOpen( TTType.JOB, null );
      if( job != null ) {
         stop( TTType.JOB, job.getName(), now );
      }
      stop( TTType.PRESENCE, WorkingTimeType.PRESENT.getName(), now );
   }

   /**
    * Leaves where the employee is present, else comes.
    */
   public void comeAndGo() {
      if( isRunning( TTType.PRESENCE, WorkingTimeType.PRESENT.getName() ) ) {
         leave();
      }
      else {
         come();
      }
   }

   // - Saving --------------------------------------------------------------------------------------

   /**
    * Writes the changes: deletes the documents of removed periods, stores each new or changed job
    * period as a "TimeBit" and each presence as a "WorkingTime", and changed job states and times
    * to completion as estimations of the first day. The jobs whose time bits changed get their
    * totals (ActualTime) anew. The tracker's own rules (isDeleteAble) decide what it removes: the
    * time bits are read-only to the user outside it (restriction TrackedTime).
    */
   public void save( boolean check ) throws DatastoreException, ApplicationException {
      // Each job once, in the order first found, for the totals recomputed below.
      java.util.Set<DocumentLink> changedJobs = new java.util.LinkedHashSet<DocumentLink>();
      for( Day day : days ) {
         for( Document document : day.getRemoved() ) {
            // Removed documents that carry a "Job" are time bits, whose jobs need their totals
            // anew.
            if( document.hasValue( "Job" ) ) {
               changedJobs.add( document.documentLinkValue( "Job" ) );
            }
            try {
               document.delete( true, false, "Shredder" );
            }
            catch( AccessException ex ) {
               // An AccessException is wrapped so that save declares only these two exceptions.
               throw new ApplicationException( ex );
            }
         }
         day.getRemoved().clear();
         for( Day.Entry entry : day.getEntries() ) {
            if( entry.changed ) {
               // Each changed entry gets a freshly built document; unchanged entries are not
               // written.
               entry.stored = entry.period.getType() == TTType.JOB ? createTimeBit( entry.period ) : createWorkingTime( entry.period );
               entry.stored.save( true );
               // Reset so that a second save does not write the entry again.
               entry.changed = false;
               if( entry.period.getType() == TTType.JOB ) {
                  changedJobs.add( entry.stored.documentLinkValue( "Job" ) );
               }
            }
         }
      }
      for( DocumentLink job : changedJobs ) {
         // This runs after all bits are written, so the totals include them.
         de.norvovex.project.Job.updateWorkflowInformation( application.load( job ) );
      }
      for( Integer jobIndex : jobIndexes() ) {
         // Estimations are dated on the first day of the tracker, whichever day is shown.
         TimeTracking.updateEstimation( application, getDate( 0 ), getJob( jobIndex.intValue() ).createDocumentLink(),
               getJobState( jobIndex.intValue() ), getJobTimeToCompletion( jobIndex.intValue() ) );
      }
      // Cleared only when every write succeeded; after an exception the changes stay for another
      // save.
      jobStates.clear();
      jobTimesToCompletion.clear();
   }

   /**
    * The periods changed since the last save, which save() stores.
    */
   public List<DependentTimePeriod> getScheduledForSave() {
      List<DependentTimePeriod> scheduled = new ArrayList<DependentTimePeriod>();
      for( Day day : days ) {
         for( Day.Entry entry : day.getEntries() ) {
            if( entry.changed ) {
               scheduled.add( entry.period );
            }
         }
      }
      return scheduled;
   }

   /**
    * Whether periods may be added to the day: one of the tracker's days, not in the future unless
    * the configuration allows future tracking.
    */
   public boolean isAddable( int dayIndex ) {
      if( dayIndex < 0 || dayIndex >= dayCount ) {
         return false;
      }
      boolean allowFuture = config != null && config.getAllowFutureTracking();
      // Days are compared at midnight against now, so today may be added to and tomorrow not,
      // unless future tracking is allowed.
      return allowFuture || !getDate( dayIndex ).getTime().after( application.now().getTime() );
   }

   /**
    * The messages of the last plausibility check (breaks inserted, limits violated ...).
    */
   public MemoryLog getMessages() {
      return messages;
   }

   /**
    * Adds a message about the day of the index to the tracker's messages.
    */
   public void addMessage( int dayIndex, com.cyteto.v20.common.constants.LogLevel level,
         com.cyteto.v20.locale.LocalizedString message ) {
      // Made on first use, since the log exists only after a plausibility check or a first
      // message.
      if( messages == null ) {
         messages = new MemoryLog( application );
      }
      messages.log( level, message );
   }

   /**
    * Checks each changed day against the configured break rules (StandardBreaksConfig of the
    * configuration): on the presences "Present" where the employee comes and leaves, else on the
    * job periods. The breaks manager may insert breaks; then the customer plausibility check of
    * the configuration (if any) checks the day's periods. What they find goes to getMessages().
    * True where the days may be saved.
    */
   public boolean plausibilityCheck() {
      // Each check starts an empty log, so only its own findings are shown.
      messages = new MemoryLog( application );
      boolean allowed = true;
      // Without a configuration nothing is checked and saving is allowed.
      if( config != null ) {
         BreaksManager breaksManager = new BreaksManagerImpl( new StandardBreaksConfig( config ), application );
         CustomerPlausiCheck customerPlausiCheck = de.norvovex.tracking_2.util.TTUtils.getCustomerPlausiCheck( this );
         String mode = config.getAssessableTimeMode() == null ? AssessableTimeMode.NONE.toString() : config.getAssessableTimeMode();
         for( int i = 0; i < dayCount; i++ ) {
            Day day = getDay( i );
            // Unchanged days are not checked.
            if( day.isChanged() ) {
               // Where the day has "Present" periods, the break rules work on the presences, else
               // on the job periods.
               boolean presences = day.getPeriods( TTType.PRESENCE, WorkingTimeType.PRESENT.getName() ).size() > 0;
               // &= goes on over all days, so the messages of every day are gathered even after
               // one fails.
               allowed &= breaksManager.validate( getDate( i ), day, application, mode, presences, false );
               if( customerPlausiCheck != null ) {
                  MemoryLog log = new MemoryLog( application );
                  List<DependentTimePeriod> periods = new ArrayList<DependentTimePeriod>();
                  for( Day.Entry entry : day.getEntries() ) {
                     periods.add( entry.period );
                  }
                  customerPlausiCheck.check( new PlausiData( PlausiData.Type.Single, employee, log, periods ) );
                  // Only errors block saving; warnings pass into the messages.
                  allowed &= !log.hasErrors();
                  messages.logAll( log );
               }
            }
         }
      }
      return allowed;
   }

   /**
    * Saves where the plausibility check allows it; true where the days were saved.
    */
   public boolean saveAndCheck() {
      try {
         // A failed check writes nothing.
         if( !plausibilityCheck() ) {
            return false;
         }
         save( false );
         return true;
      }
      catch( Exception ex ) {
         // An exception in save may come after some documents were already written.
         application.log( ex );
         return false;
      }
   }

   private List<Integer> jobIndexes() {
      // States first, then indexes that have only a time to completion, each once.
      List<Integer> indexes = new ArrayList<Integer>( jobStates.keySet() );
      for( Integer index : jobTimesToCompletion.keySet() ) {
         if( !indexes.contains( index ) ) {
            indexes.add( index );
         }
      }
      return indexes;
   }

   private Document createTimeBit( DependentTimePeriod period ) throws DatastoreException {
      int jobIndex = getJobIndex( period.getName() );
      // A period of a job no longer in the employee's list stops the save here.
      if( jobIndex < 0 ) {
         throw new DataNotFoundException( "No job '" + period.getName() + "' of " + employee );
      }
      return period.createTimeBit( application, getJob( jobIndex ).createDocumentLink() );
   }

   private Document createWorkingTime( DependentTimePeriod period ) {
      Document workingTime = application.createDocument( "WorkingTime" );
      workingTime.setValue( "Employee", new Value( employee.createDocumentLink() ) );
      workingTime.setValue( "Date", new Value( period.getDay() ) );
      workingTime.setValue( "Presence", new Value( period.getName() ) );
      // Times are written only for periods with a start and an end; "Duration" is always written.
      if( !period.isHoursOnly() ) {
         workingTime.setValue( "Times", new Value( new TimePeriod( period.getStart(), period.getEnd() ).toString() ) );
      }
      workingTime.setValue( "Duration", new Value( period.getHours() ) );
      workingTime.setValue( "Mode", new Value( (int) period.getMode() ) );
      // Stored so that load() reopens a presence that is still running.
      workingTime.setValue( "Running", new Value( period.isOpen() ) );
      if( period.getNote() != null ) {
         workingTime.setValue( "Note", new Value( period.getNote() ) );
      }
      return workingTime;
   }

}
