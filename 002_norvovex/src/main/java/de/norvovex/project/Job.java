package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.util.TimeBitUtils;

import java.util.Hashtable;

import de.norvovex.pmkernel.DocumentType;

/**
 * For complex or flow-specific processing related to Job documents. A job may stand without a
 * project; its access rights then stay its own.
 */
public class Job extends DirectProjectDependant implements MaybeProjectIndependent {

    public Job( Document bobData ) {
        super( bobData );
    }

    /**
     * The project document of the job; null for a job without a project, or, with useAccessRights, for a
     * project the user may not read. A broken link throws.
     */
    public Document getProject( boolean useAccessRights ) {
        return follow( "Project", useAccessRights );
    }

    public Document getEmployee() {
        return getEmployee( true );
    }

    /**
     * The planned begin of the job (BeginDatePlanning).
     */
    public DateTime begin() {
        return bobData.dateTimeValue( "BeginDatePlanning" );
    }

    /**
     * The planned end of the job (EndDatePlanning).
     */
    public DateTime end() {
        return bobData.dateTimeValue( "EndDatePlanning" );
    }

    /**
     * Whether the job's EstimatedTime fits into its planned span: the working days from
     * BeginDatePlanning to EndDatePlanning (both counted) of the calendar of the employee's branch
     * (Filiale), for a job without employee of the standard branch, times the working hours of a
     * day of the standard calendar (else of that calendar). A job of an abstract employee, without
     * both dates or without a calendar is not checked. When the time does not fit, the reason is
     * appended to description.
     */
    public static boolean checkEstimatedTime( Document job, Projectile projectile, LocalizeableChain description ) {
        DateTime begin = job.dateTimeValue( "BeginDatePlanning" );
        DateTime end = job.dateTimeValue( "EndDatePlanning" );
        if ( begin == null || end == null ) {
            return true;
        }
        // The employee is read without access rights, so the outcome does not depend on what the
        // current user may read.
        Document employee = new Job( job ).getEmployee( false );
        Calendar calendar = null;
        if ( employee != null ) {
            if ( de.norvovex.entity.entities.Employees.isAbstract( employee.stringValue( "Status" ) ) ) {
                return true;
            }
            calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
        }
        else if ( projectile.getStandardFiliale() != null ) {
            calendar = projectile.getCalendar( projectile.getStandardFiliale() );
        }
        if ( calendar == null ) {
            return true;
        }
        Calendar standard = projectile.getStandardCalendar();
        // Working days come from the branch calendar, but hours per day come from the standard
        // calendar where one exists.
        double workingHoursDay = ( standard != null ? standard : calendar ).getWorkingHoursDay();
        // The end is copied before moving it, so the job's own EndDatePlanning is not changed.
        DateTime endInclusive = new DateTime( end );
        // One day is added so the planned end day itself counts as a working day.
        endInclusive.add( java.util.Calendar.DAY_OF_MONTH, 1 );
        // With a Monday-to-Friday calendar, a Monday begin and Friday end give 5 days. At 8 h that
        // is 40 h, so an EstimatedTime of 45 fails.
        double possibleTime = calendar.getWorkingDays( projectile, employee, begin, endInclusive ) * workingHoursDay;
        double estimatedTime = job.doubleValue( "EstimatedTime" );
        if ( possibleTime < estimatedTime ) {
            description.append( new LocalizedString( "Error", "Estimated time $0 h exceeds the possible time $1 h in duration",
                estimatedTime, possibleTime ) );
            return false;
        }
        return true;
    }

    public Document getEmployee( boolean useAccessRights ) {
        return follow( "Employee", useAccessRights );
    }

    /**
     * Whether the job's employee belongs to the same company (Company) as the job's project; then
     * the salary counts as the job's cost instead of the full cost.
     */
    public boolean compareProjectEmployeeSociety( de.norvovex.pmkernel.cache.ComputationCache cache ) {
        Document employee = getEmployee( false );
        Document project = getProject( false );
        if ( employee == null || project == null ) {
            return false;
        }
        Value employeeCompany = employee.getValue( "Company" );
        // An empty employee Company never matches, even when the project's Company is empty too.
        return !employeeCompany.isNull() && employeeCompany.equals( project.getValue( "Company" ) );
    }

    /**
     * The production hourly price of the job's occupation (HourlyPriceProduction); 0 without one.
     */
    public double getHourlyPriceProduction() throws DatastoreException {
        Document occupation = getOccupation( false );
        return occupation == null ? 0.0 : occupation.doubleValue( "HourlyPriceProduction" );
    }

    public Document getOccupation( boolean useAccessRights ) {
        return follow( "Occupation", useAccessRights );
    }

    /**
     * All time bits tracked on the job.
     */
    public CollectionDocument getTimeTrackings() {
        Query query = Query.create( false, DocumentType.TIME_BIT );
        query.add( Query.exp( "Job", "=", new Value( bobData.createDocumentLink() ) ) );
        return application.performQuery( query );
    }

    /**
     * The process document the job belongs to (field Process), read without access control;
     * null for a job outside any process or a process that is gone.
     */
    public static Document fetchProcessForJob( Document job ) {
        // An empty link returns null at once, without a lookup that could throw.
        if ( job.getValue( "Process" ).isNull() ) {
            return null;
        }
        try {
            return job.followLink( "Process", false );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            return null;
        }
    }

    /**
     * Whether time is tracked on the job.
     */
    public static boolean hasTrackedTime( Document job ) {
        return new Job( job ).getTimeTrackings().getDocumentCount() > 0;
    }

    /**
     * Whether the employee already works in the process of the job: another job of the process
     * is the employee's or, where several employees may track on free jobs (multiEmp), holds
     * time the employee tracked. False for a job outside any process.
     */
    public static boolean employeeAlreadyInProcess( Document job, Document employee, boolean multiEmp ) {
        Document process = fetchProcessForJob( job );
        if ( process == null || employee == null ) {
            return false;
        }
        Application application = job.getApplication();
        Query query = Query.create( false, "Job" );
        query.add( Query.exp( "Process", "=", new Value( process.createDocumentLink() ) ) );
        Value employeeLink = new Value( employee.createDocumentLink() );
        for ( Document other : application.performQuery( query ) ) {
            // The job itself is recognised by its link, so its own Employee does not count as
            // "another job".
            if ( other.createDocumentLink().equals( job.createDocumentLink() ) ) {
                continue;
            }
            if ( employeeLink.equals( other.getValue( "Employee" ) ) ) {
                return true;
            }
            if ( multiEmp ) {
                // Time bits are only queried for the other jobs when multiEmp is set. An assigned
                // Employee is checked first because it needs no query.
                for ( Document timeBit : new Job( other ).getTimeTrackings() ) {
                    if ( employeeLink.equals( timeBit.getValue( "Employee" ) ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Refreshes the job's totals that its workflows read after time bits changed: ActualTime (sum
     * of the tracked Time) and AssessableTime (sum of the AssessableTime), each only where the job
     * has the field; the job is saved when a total changed.
     */
    public static void updateWorkflowInformation( Document job )
        throws com.cyteto.v20.application.ApplicationException, DatastoreException {
        double time = 0;
        double assessable = 0;
        for ( Document timeBit : new Job( job ).getTimeTrackings() ) {
            time += timeBit.doubleValue( "Time" );
            assessable += timeBit.doubleValue( "AssessableTime" );
        }
        boolean changed = false;
        // Fields the job type lacks are left alone. Comparing first means a job whose totals
        // already match is not saved.
        if ( job.hasValue( "ActualTime" ) && job.doubleValue( "ActualTime" ) != time ) {
            job.setValue( "ActualTime", new Value( time ) );
            changed = true;
        }
        if ( job.hasValue( "AssessableTime" ) && job.doubleValue( "AssessableTime" ) != assessable ) {
            job.setValue( "AssessableTime", new Value( assessable ) );
            changed = true;
        }
        if ( changed ) {
            job.save( true );
        }
    }

    /**
     * The cost of the time tracked on the job from start to end (days included; null: open at
     * that end). Internal: each time bit's NormalizedTime at the hourly salary (salary) or full
     * cost of the job's employee on its date (with considerJobPrice the job's and its occupation's
     * prices first, JobPricing.getHourlyPrice); external: its AssessableTime at the job's
     * ExternalPrice.
     */
    public double getWorkCostDouble( boolean internal, boolean salary, DateTime start, DateTime end,
                                     de.norvovex.pmkernel.cache.ComputationCache cache, boolean considerJobPrice )
        throws DatastoreException {
        double cost = 0;
        for ( Document timeBit : getTimeTrackings() ) {
            DateTime date = timeBit.dateValue( "Date" );
            // Dates are compared by day only, so bits on the start or end day count whatever their
            // clock time. Undated bits never count.
            if ( date == null || ( start != null && date.dateOnly().compare( start.dateOnly() ) < 0 )
                    || ( end != null && date.dateOnly().compare( end.dateOnly() ) > 0 ) ) {
                continue;
            }
            if ( internal ) {
                // The hourly price is looked up at each bit's own date, so a price change inside
                // the period applies from its date on.
                cost += timeBit.doubleValue( "NormalizedTime" ) * de.norvovex.project.pricing.JobPricing.getHourlyPrice(
                    application, bobData, date, salary, cache, considerJobPrice, considerJobPrice ).doubleValue();
            } else {
                // External cost uses the job's single ExternalPrice for every bit, whatever its
                // date.
                cost += timeBit.doubleValue( "AssessableTime" ) * bobData.doubleValue( "ExternalPrice" );
            }
        }
        return cost;
    }

    public double getPlannedTimeCostDouble( DateTime start, DateTime end,
            de.norvovex.pmkernel.cache.ComputationCache cache ) throws DatastoreException {
        return getPlannedTimeCost( start, end, cache, false );
    }

    /**
     * The planned turnover of the job from start to end (null: open at that end): its estimated
     * time of the period (getEstimatedWorkingTime) at its external price (ExternalJobPricing).
     */
    public double getPlannedTimeCost( DateTime start, DateTime end, de.norvovex.pmkernel.cache.ComputationCache cache,
            boolean ignoreResourceCost ) throws DatastoreException {
        // The price is taken at start only, even when the period spans a price change.
        return getEstimatedWorkingTime( start, end ) * externalPrice( start, cache, ignoreResourceCost );
    }

    /**
     * The target turnover of the job from start to end: its target time of the period
     * (getTargetWorkingTime) at its external price (ExternalJobPricing).
     */
    public double getTargetCostDouble( DateTime start, DateTime end, de.norvovex.pmkernel.cache.ComputationCache cache )
        throws DatastoreException {
        return getTargetWorkingTime( start, end, false, false, null, null ) * externalPrice( start, cache, false );
    }

    private double externalPrice( DateTime date, de.norvovex.pmkernel.cache.ComputationCache cache,
            boolean ignoreResourceCost ) throws DatastoreException {
        de.norvovex.projectile.Projectile projectile = application
                .getComponentOfType( de.norvovex.projectile.Projectile.class );
        return de.norvovex.project.pricing.ExternalJobPricing.getExternalPrice( bobData, projectile.getSettings(), date,
                cache, ignoreResourceCost );
    }

    /** Whether the job's effort is bought in from outside (External). */
    public static boolean isExternalEffort( Document job ) {
        return job.hasValue( "External" ) && job.booleanValue( "External" );
    }

    private Document follow( String field, boolean useAccessRights ) {
        // An empty link returns null without a lookup.
        if ( bobData.getValue( field ).isNull() ) {
            return null;
        }
        try {
            return bobData.followLink( field, useAccessRights );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData + "' via " + field + " " +
                                        bobData.getValue( field ) );
        }
    }

    /**
     * The share of the job's EstimatedTime between start and end (either may be null), prorated
     * by the working days of the employee's branch calendar over the planning period.
     */
    public double getEstimatedWorkingTime( DateTime start, DateTime end ) throws DatastoreException {
        return getEstimatedWorkingTime( start, end, false, false, null, null, "EstimatedTime" );
    }

    public double getEstimatedWorkingTime( DateTime start, DateTime end, boolean b1, boolean b2,
            Hashtable cache, Document employee ) throws DatastoreException {
        return getEstimatedWorkingTime( start, end, b1, b2, cache, employee, "EstimatedTime" );
    }

    /**
     * The planned time of the job in each of the periods (TimePeriod), in hours: its EstimatedTime
     * prorated as by getEstimatedWorkingTime( start, end ). A job without employee or planning
     * dates throws.
     */
    public double[] getCapacity( java.util.Vector periodIntervals ) throws DataNotFoundException {
        double[] capacity = new double[ periodIntervals.size() ];
        for ( int i = 0; i < capacity.length; i++ ) {
            com.cyteto.v20.util.TimePeriod period = (com.cyteto.v20.util.TimePeriod) periodIntervals.elementAt( i );
            try {
                capacity[ i ] = getEstimatedWorkingTime( period.getStart(), period.getEnd() );
            }
            catch ( DataNotFoundException ex ) {
                throw ex;
            }
            catch ( DatastoreException ex ) {
                throw new DataNotFoundException( ex.getMessage() );
            }
        }
        return capacity;
    }

    /**
     * The same proration for the job's TargetTime.
     */
    public double getTargetWorkingTime( DateTime start, DateTime end, boolean b1, boolean b2,
            Hashtable cache, Document employee ) throws DatastoreException {
        return getEstimatedWorkingTime( start, end, b1, b2, cache, employee, "TargetTime" );
    }

    /**
     * Prorates the time field of the job over the working days between start and end within its
     * planning period (BeginDatePlanning to EndDatePlanning, end day included). The employee is
     * the given one, else the job's. The two flags and the cache are not used here.
     */
    public double getEstimatedWorkingTime( DateTime start, DateTime end, boolean b1, boolean b2,
            Hashtable cache, Document employee, String timeField ) throws DatastoreException {
        if ( bobData == null ) {
            throw new DataNotFoundException( "Job not found" );
        }
        if ( !bobData.hasValue( timeField ) ) {
            throw new IllegalArgumentException( "Field '" + timeField + "' is not available in document Job" );
        }
        // A negative time counts as 0, so proration never yields negative hours.
        double totalTime = Math.max( bobData.doubleValue( timeField ), 0.0 );
        // Without bounds, the whole time is returned before employee, calendar or planning dates
        // are needed.
        if ( start == null && end == null ) {
            return totalTime;
        }
        if ( employee == null ) {
            employee = getEmployee( false );
        }
        if ( employee == null ) {
            throw new DatastoreException( new LocalizedString( "Error",
                    "Employee of job was not set: $0", bobData.getDisplayName() ) );
        }
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
        if ( calendar == null ) {
            throw new DatastoreException( new LocalizedString( "Error",
                    "Calendar of employee was not found: $0", employee.getDisplayName() ) );
        }

        DateTime planStart = bobData.dateTimeValue( "BeginDatePlanning" );
        DateTime planEnd = bobData.dateTimeValue( "EndDatePlanning" );
        if ( planStart == null ) {
            throw new DatastoreException( new LocalizedString( "Error",
                    "Begin date of job was not set: $0", bobData.getDisplayName() ) );
        }
        if ( planEnd == null ) {
            throw new DatastoreException( new LocalizedString( "Error",
                    "End date of job was not set: $0", bobData.getDisplayName() ) );
        }
        // The dates are copied before being moved, so the job's fields stay unchanged.
        planStart = new DateTime( planStart );
        planEnd = new DateTime( planEnd );
        // One day is added so EndDatePlanning itself counts.
        planEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        double maxTime = calendar.getWorkingDays( projectile, employee, planStart, planEnd ) * calendar.getWorkingHoursDay();
        // A planning period without working days yields 0, which avoids dividing by zero below.
        if ( maxTime == 0.0 ) {
            return 0.0;
        }
        // The window is clipped to the planning period. Its end is also moved one day on so the
        // requested end day counts.
        if ( start != null && planStart.compare( start ) < 0 ) {
            planStart = new DateTime( start );
        }
        if ( end != null && planEnd.compare( end ) > 0 ) {
            planEnd = new DateTime( end );
            planEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        }
        // A window entirely outside the planning period gives 0.
        if ( planStart.compare( planEnd ) >= 0 ) {
            return 0.0;
        }
        double maxTimeDuring = calendar.getWorkingDays( projectile, employee, planStart, planEnd ) * calendar.getWorkingHoursDay();
        // Hours per day cancel out, so this is the share of working days. With 20 days planned, 5
        // in the window and EstimatedTime 40, the result is 5 / 20 × 40 = 10 h.
        return maxTimeDuring / maxTime * totalTime;
    }

    /**
     * Closes the job: closed now (its date "Closed") and done (State 100 %); the caller saves it.
     */
    public void close() {
        bobData.setValue( "Closed", new Value( new DateTime() ) );
        bobData.setValue( "State", new Value( 100.0 ) );
    }

    /**
     * The days by which the job was closed after its planned end (negative: before it); 0 while it
     * lacks either date.
     */
    public double getDayDifference() {
        DateTime closed = bobData.dateTimeValue( "Closed" );
        DateTime plannedEnd = bobData.dateTimeValue( "EndDatePlanning" );
        if ( closed == null || plannedEnd == null ) {
            return 0.0;
        }
        // 86400000 ms is one day. The result is rounded to whole days, so closing 36 h after the
        // planned end gives 1.5, which rounds to 2.
        return Math.round( ( closed.getTime().getTime() - plannedEnd.getTime().getTime() ) / 86400000.0 );
    }

    public double getAssessableTime() {
        return getAssessableTime( null, null, false );
    }

    public double getAssessableTime( DateTime start, DateTime end ) {
        return getAssessableTime( start, end, false );
    }

    /**
     * The assessable time of the job's time bits dated start..end (both included; null: open at
     * that end). A bit without AssessableTime counts its Time unless noAssessableTimeIsZero.
     */
    public double getAssessableTime( DateTime start, DateTime end, boolean noAssessableTimeIsZero ) {
        double sum = 0.0;
        for ( Document timeBit : findTimeBits( start, true, end, true ) ) {
            sum += TimeBitUtils.getAssessableTime( timeBit, noAssessableTimeIsZero );
        }
        return sum;
    }

    /**
     * The time tracked on the job between start and end (null: open at that end; each bound
     * included when its flag is set): the Time of its time bits, or with takeAssessableTime their
     * assessable time. The cache is not used here.
     */
    public double getWorkingTime( DateTime start, boolean includeStart, DateTime end, boolean includeEnd,
            Hashtable cache, boolean takeAssessableTime ) {
        double sum = 0.0;
        for ( Document timeBit : findTimeBits( start, includeStart, end, includeEnd ) ) {
            sum += takeAssessableTime ? TimeBitUtils.getAssessableTime( timeBit, false ) : timeBit.doubleValue( "Time" );
        }
        return sum;
    }

    /**
     * State and remaining time of each job and of all together, keyed by the job's link string
     * and by "Total": { State in percent, planned time to completion (EstimatedTime less
     * ActualTime, not below 0), updated time to completion (the job's TimeToCompletion, else the
     * planned one) }. The total state is weighted by EstimatedTime (plain average when no job has
     * an estimate), the times are summed.
     */
    public static Hashtable getOverallStateAndTimeLeft( java.util.Vector jobs ) {
        Hashtable result = new Hashtable();
        double estimatedSum = 0.0;
        double weightedState = 0.0;
        double stateSum = 0.0;
        double plannedLeftSum = 0.0;
        double updatedLeftSum = 0.0;
        for ( int i = 0; i < jobs.size(); i++ ) {
            Document job = (Document) jobs.get( i );
            // An empty State counts as 0 in the total.
            double state = job.getValue( "State" ).isNull() ? 0.0 : job.doubleValue( "State" );
            double estimated = job.doubleValue( "EstimatedTime" );
            double plannedLeft = Math.max( estimated - job.doubleValue( "ActualTime" ), 0.0 );
            // An explicit TimeToCompletion wins even when it is 0.
            double updatedLeft = job.getValue( "TimeToCompletion" ).isNull() ? plannedLeft : job.doubleValue( "TimeToCompletion" );
            // A job listed twice keeps one entry here but is counted twice in the sums.
            result.put( new com.cyteto.v20.document.DocumentLink( job ).toString(), new Double[] { state, plannedLeft, updatedLeft } );
            estimatedSum += estimated;
            weightedState += state * estimated;
            stateSum += state;
            plannedLeftSum += plannedLeft;
            updatedLeftSum += updatedLeft;
        }
        // Job states of 50 % at 10 h and 100 % at 30 h give (500 + 3000) / 40 = 87.5 %. Without
        // estimates the plain average is 75 %, and an empty list gives 0.
        double totalState = estimatedSum > 0.0 ? weightedState / estimatedSum : ( jobs.isEmpty() ? 0.0 : stateSum / jobs.size() );
        result.put( "Total", new Double[] { totalState, plannedLeftSum, updatedLeftSum } );
        return result;
    }

    /**
     * The actual begin and end (dates of the first and last time bit; null without time bits) of
     * each job and of all together, keyed like getOverallStateAndTimeLeft: { begin, end }.
     */
    public static Hashtable getOverallBeginAndEnd( java.util.Vector jobs ) {
        Hashtable result = new Hashtable();
        DateTime totalBegin = null;
        DateTime totalEnd = null;
        for ( int i = 0; i < jobs.size(); i++ ) {
            Document job = (Document) jobs.get( i );
            DateTime begin = null;
            DateTime end = null;
            for ( Document timeBit : new Job( job ).getTimeTrackings() ) {
                DateTime date = timeBit.dateTimeValue( "Date" );
                if ( date == null ) {
                    continue;
                }
                // Full date-times are compared, so the earliest and latest bit win even on the
                // same day.
                if ( begin == null || date.compare( begin ) < 0 ) {
                    begin = date;
                }
                if ( end == null || date.compare( end ) > 0 ) {
                    end = date;
                }
            }
            result.put( new com.cyteto.v20.document.DocumentLink( job ).toString(), new DateTime[] { begin, end } );
            if ( begin != null && ( totalBegin == null || begin.compare( totalBegin ) < 0 ) ) {
                totalBegin = begin;
            }
            if ( end != null && ( totalEnd == null || end.compare( totalEnd ) > 0 ) ) {
                totalEnd = end;
            }
        }
        result.put( "Total", new DateTime[] { totalBegin, totalEnd } );
        return result;
    }

    /**
     * The resource time tracked on the job dated begin..end (both included; null: open at that
     * end): the Time of its time bits marked with the InternalNote "1", where the job has a
     * ResourceItem (as OrderChartsUtils counts it); 0 without one.
     */
    public static double getTrackedResourceTime( Document job, DateTime begin, DateTime end ) {
        double sum = 0.0;
        // Without ResourceItem, no time bits are queried at all.
        if ( job.getValue( "ResourceItem" ).isNull() ) {
            return sum;
        }
        for ( Document timeBit : new Job( job ).findTimeBits( begin, true, end, true ) ) {
            // Written this way round, a bit without InternalNote is simply not counted.
            if ( "1".equals( timeBit.stringValue( "InternalNote" ) ) ) {
                sum += timeBit.doubleValue( "Time" );
            }
        }
        return sum;
    }

    private CollectionDocument findTimeBits( DateTime start, boolean includeStart, DateTime end, boolean includeEnd ) {
        Query query = Query.create( false, DocumentType.TIME_BIT );
        query.add( Query.exp( "Job", "=", new Value( bobData.createDocumentLink() ) ) );
        if ( start != null ) {
            // Each flag decides whether a bit dated exactly on that bound is included.
            query.add( Query.exp( "Date", includeStart ? ">=" : ">", new Value( start ) ) );
        }
        if ( end != null ) {
            query.add( Query.exp( "Date", includeEnd ? "<=" : "<", new Value( end ) ) );
        }
        return application.performQuery( query );
    }

    /**
     * The employees suited for jobs of the occupation at the date (JobUtils.getSuitableEmployees with
     * the plannable employee states); all active employees without occupation.
     */
    public static CollectionDocument getSuitableEmployees( Application application,
        com.cyteto.v20.document.DocumentLink occupation, java.util.Date date ) throws DatastoreException {
        Document occupationDocument = null;
        // A null or empty link, an unreadable occupation or a missing occupation all leave
        // occupationDocument null. The failures are only logged.
        if ( occupation != null && !occupation.isNull() ) {
            try {
                occupationDocument = application.getDocument( occupation );
            } catch ( AccessException ex ) {
                application.log( ex );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        }
        Projectile projectile = application.getComponentOfType( Projectile.class );
        return de.norvovex.pmkernel.util.JobUtils.getSuitableEmployees( application,
            projectile.getPlannableEmployeeStates(), occupationDocument, date );
    }

    /**
     * Creates the process of the job: a Process document of the job's project with the job's
     * description and the job in its list Jobs; the job links it in its field Process and both are
     * saved.
     */
    public static void createProcessForJob( Document job ) throws DatastoreException, com.cyteto.v20.application.ApplicationException,
        com.cyteto.v20.util.autonumber.AutoNumberException, com.cyteto.v20.util.autonumber.NumberExceededException {
        Application application = job.getApplication();
        // The process is created in the job's own datastore.
        Document process = application.createDocument( job.getDatastore(), "Process" );
        process.setValue( "Project", job.getValue( "Project" ) );
        process.setValue( "Description", job.getValue( "Description" ) );
        process.autoNumber( "ProcessId" );
        process.collectionValue( "Jobs" ).add( new Value( job.createDocumentLink() ) );
        // The process is saved before the job gets its link, so the job is never left linked to a
        // process that failed to save.
        process.save( true );
        job.setValue( "Process", new Value( process.createDocumentLink() ) );
        job.save( true );
    }

    /**
     * The times of the job as a Status: the time tracked on it (its time bits), the state in
     * percent (State, else the tracked time out of the tracked time and the time still to
     * completion), the remark lines (none) and the estimated time (EstimatedTime).
     */
    public Status getActualTime() {
        return getActualTime( getTimeTrackings() );
    }

    /**
     * As getActualTime(); useAccessRights is not used, the time bits are read without.
     */
    public Status getActualTime( boolean useAccessRights ) {
        return getActualTime();
    }

    /**
     * As getActualTime() over the given time bits of the job (null: none).
     */
    public Status getActualTime( CollectionDocument timeBits ) {
        double time = 0.0;
        // A null collection counts as no time bits, giving time 0.
        for ( int i = 0; timeBits != null && i < timeBits.getDocumentCount(); i++ ) {
            time += timeBits.getDocument( i ).doubleValue( "Time" );
        }
        double estimatedTime = bobData.doubleValue( "EstimatedTime" );
        double state;
        // An explicit State wins. Otherwise, 6 h tracked and 2 h remaining give 6 / 8 = 75 %. With
        // nothing tracked and nothing remaining the state is 0, which avoids dividing by zero.
        if ( bobData.hasValue( "State" ) && !bobData.getValue( "State" ).isNull() ) {
            state = bobData.doubleValue( "State" );
        } else {
            double remaining = bobData.hasValue( "TimeToCompletion" ) && !bobData.getValue( "TimeToCompletion" ).isNull()
                ? bobData.doubleValue( "TimeToCompletion" ) : Math.max( estimatedTime - time, 0.0 );
            state = time + remaining > 0 ? time / ( time + remaining ) * 100.0 : 0.0;
        }
        return new Status( new Value( time ), new Value( state ), new java.util.Vector(), new Value( estimatedTime ) );
    }

    /**
     * The normalized time of the job's time bits (NormalizedTime, else their Time).
     */
    public double getNormalizedTime() {
        return getNormalizedTime( null, null );
    }

    /**
     * The normalized time of the job's time bits dated begin..end (both included; null: open).
     */
    public double getNormalizedTime( DateTime begin, DateTime end ) {
        double sum = 0.0;
        for ( Document timeBit : findTimeBits( begin, true, end, true ) ) {
            // A bit without NormalizedTime falls back to its Time, so it is not counted as zero.
            sum += timeBit.getValue( "NormalizedTime" ).isNull() ? timeBit.doubleValue( "Time" )
                : timeBit.doubleValue( "NormalizedTime" );
        }
        return sum;
    }

    /**
     * The time of the job's billed time bits (Billed) dated begin..end (both included; null: open).
     */
    public double getBilledTime( DateTime begin, DateTime end ) {
        double sum = 0.0;
        for ( Document timeBit : findTimeBits( begin, true, end, true ) ) {
            if ( timeBit.booleanValue( "Billed" ) ) {
                sum += timeBit.doubleValue( "Time" );
            }
        }
        return sum;
    }

    /**
     * The time of the job's confirmed time bits (those on a ConfirmationLine) dated begin..end
     * (both included; null: open).
     */
    public double getConfirmationTime( DateTime begin, DateTime end ) {
        double sum = 0.0;
        for ( Document timeBit : findTimeBits( begin, true, end, true ) ) {
            // A bit counts as confirmed as soon as it links a ConfirmationLine.
            if ( !timeBit.getValue( "ConfirmationLine" ).isNull() ) {
                sum += timeBit.doubleValue( "Time" );
            }
        }
        return sum;
    }

    /**
     * The planned cost of the job from start to end (null: open at that end): its estimated time
     * of the period at its internal hourly price on start (JobPricing.getHourlyPrice, the job's
     * and its occupation's prices first), or externally its planned turnover
     * (getPlannedTimeCost with ignoreResourceCost).
     */
    public double getCostDouble( boolean internal, DateTime start, DateTime end,
                                 de.norvovex.pmkernel.cache.ComputationCache cache, boolean ignoreResourceCost )
        throws DatastoreException {
        if ( !internal ) {
            return getPlannedTimeCost( start, end, cache, ignoreResourceCost );
        }
        return getEstimatedWorkingTime( start, end ) * de.norvovex.project.pricing.JobPricing.getHourlyPrice(
            application, bobData, start == null ? new DateTime() : start, false, cache, true, true ).doubleValue();
    }

    /**
     * The pricing of the job over all its periods: of its tracked time where tracked is set,
     * else of its planned time.
     */
    public de.norvovex.project.pricing.JobPricing getJobPricing( de.norvovex.pmkernel.cache.ComputationCache cache,
                                                                 boolean tracked ) throws DatastoreException {
        return new de.norvovex.project.pricing.JobPricing( bobData, cache, tracked, null, null, false );
    }

    /**
     * The expression that leaves out the jobs in standby mode (StandbyMode set).
     */
    public static com.cyteto.v20.datastore.QueryExpression getStandbyExpression() {
        // This compares with != true, so jobs whose StandbyMode is false pass.
        return Query.exp( "StandbyMode", "!=", new Value( true ) );
    }

    /**
     * As getEstimatedWorkingTime( start, end, b1, b2, cache, employee, timeField ) with the working
     * hours of the planning period (maxTime) and the calendar given (timeField null: EstimatedTime).
     */
    public double getEstimatedWorkingTime( DateTime start, DateTime end, boolean b1, boolean b2, double maxTime,
            Calendar calendar, Document employee, Hashtable cache, String timeField ) throws DatastoreException {
        if ( timeField == null ) {
            timeField = "EstimatedTime";
        }
        double totalTime = Math.max( bobData.doubleValue( timeField ), 0.0 );
        if ( start == null && end == null ) {
            return totalTime;
        }
        DateTime planStart = bobData.dateTimeValue( "BeginDatePlanning" );
        DateTime planEnd = bobData.dateTimeValue( "EndDatePlanning" );
        // Here a zero maxTime or missing planning dates give 0 instead of throwing, and a zero
        // maxTime is never divided by.
        if ( maxTime == 0.0 || planStart == null || planEnd == null ) {
            return 0.0;
        }
        planStart = new DateTime( planStart );
        planEnd = new DateTime( planEnd );
        // As in the other overload, the end day is counted by moving the end one day on. The given
        // window end is treated the same way.
        planEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        if ( start != null && planStart.compare( start ) < 0 ) {
            planStart = new DateTime( start );
        }
        if ( end != null && planEnd.compare( end ) > 0 ) {
            planEnd = new DateTime( end );
            planEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        }
        if ( planStart.compare( planEnd ) >= 0 ) {
            return 0.0;
        }
        Projectile projectile = application.getComponentOfType( Projectile.class );
        // maxTime must be the working hours of the whole planning period with this same calendar.
        // A value from another period or calendar skews the share.
        return calendar.getWorkingDays( projectile, employee, planStart, planEnd ) * calendar.getWorkingHoursDay()
            / maxTime * totalTime;
    }

}
