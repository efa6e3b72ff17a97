/*
 * Works out a day-by-day plan for a project's jobs and derives from it start and end points for
 * jobs and dates for milestones. The static calulateImpl splits the project's flattened jobs and
 * milestones into fixed and plannable sets. It runs calculatePlan once, then writes the resulting
 * points and dates back onto the plannable entities. calculatePlan walks one day at a time from
 * the start date: mayRun decides which jobs their process timings allow, a DayPlan shares each
 * employee's free hours among them, and book records the hours. The maps firsts, lasts and
 * milestoneDates, the plan, and the sets done and skipped are shared state of one run. They are
 * cleared when a run starts, so the getters only reflect the latest run.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.util.MultiCache;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.calculation.Plan;
import de.norvovex.pmkernel.calculation.PlanType;
import de.norvovex.pmkernel.computation.ProjectPlanningStrategyImpl;
import de.norvovex.projectPlanning.CalculationProtocol;
import de.norvovex.projectPlanning.PlanViewConfiguration;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Plans the remaining time of the plannable jobs of a project day by day, forward from a start
 * date or backward from an end date. Each day every employee's working time (less the hours of
 * fixed jobs) is shared among the jobs that may run on that day by the day planning (DayPlan).
 * A job may run once the timings of its process allow it: "EndStart" needs the predecessor
 * finished, "StartStart" needs it started (backward: the successor started, resp. finished).
 * Milestones lie at the end (backward: start) of what leads to them.
 */
public class ProjectPlanner {

    /** Days a calculation runs at most before it gives up on the jobs still unplanned. */
    private static final int MAX_DAYS = 3660;

    /**
     * Tolerance below which hours count as zero, so leftovers from subtracting doubles neither
     * keep a job in planning nor get booked.
     */
    private static final double EPSILON = 0.0000001;

    /**
     * Hours of a full day; book divides booked hours by it to place a job's time point within the
     * day, and DayPlan receives it as well.
     */
    private double workingHoursPerDay;
    /**
     * Read throughout a calculation (tracked time, planning in the past, employee restrictions);
     * calculatePlan dereferences it, so it must be set before.
     */
    private ProjectPlanningStrategy strategy;

    /**
     * Fixed jobs keep their own time points and take hours from their employee's capacity;
     * insertion order is kept in all four sets, and for plannable jobs it is the order in which
     * each day considers them.
     */
    private Set<Job> fixedJobs = new LinkedHashSet<Job>();
    private Set<Job> plannableJobs = new LinkedHashSet<Job>();
    private Set<Milestone> fixedMilestones = new LinkedHashSet<Milestone>();
    private Set<Milestone> plannableMilestones = new LinkedHashSet<Milestone>();

    /**
     * Holds the hours per day and job, both the PLANNED hours from book and the FIXED hours
     * written by getCapacity.
     */
    private Plan plan = new Plan();
    /**
     * For fixed jobs their own time points, for plannable jobs the points set by book or by the
     * zero-hours case in calculatePlan.
     */
    private Map<Job, PersonDayTime> firsts = new HashMap<Job, PersonDayTime>();
    private Map<Job, PersonDayTime> lasts = new HashMap<Job, PersonDayTime>();
    /**
     * Keyed by key() rather than by instance, so different objects standing for the same milestone
     * share one date.
     */
    private Map<String, PersonDayTime> milestoneDates = new HashMap<String, PersonDayTime>();


    public ProjectPlanner( double workingHoursPerDay ) {
        this.workingHoursPerDay = workingHoursPerDay;
    }


    public void setStrategy( ProjectPlanningStrategy strategy ) {
        this.strategy = strategy;
    }


    public void addFixedJob( Job job ) {
        fixedJobs.add( job );
    }


    public void addPlannableJob( Job job ) {
        plannableJobs.add( job );
    }


    public void addFixedMilestone( Milestone milestone ) {
        fixedMilestones.add( milestone );
    }


    public void addPlannableMilestone( Milestone milestone ) {
        plannableMilestones.add( milestone );
    }


    /**
     * The hours per day and job of the last calculation.
     */
    public Plan getPlan() {
        return plan;
    }


    /**
     * First planned time point of the job in the last calculation, null if it was not planned.
     */
    public PersonDayTime getFirst( Job job, ComputationCache computationCache ) {
        return firsts.get( job );
    }


    /**
     * Last planned time point of the job in the last calculation, null if it was not planned.
     */
    public PersonDayTime getLast( Job job ) {
        return lasts.get( job );
    }


    /**
     * Goes through key(), so any instance of the same milestone finds the date; null if it got
     * none in the last run.
     */
    public PersonDayTime getMilestoneDate( Milestone milestone ) {
        return milestoneDates.get( key( milestone ) );
    }


    /**
     * Runs one planning calculation from the given date, forward or backward.
     */
    public void calculatePlan(
            Projectile projectile,
            Date from,
            boolean forward,
            MultiCache cache,
            CalculationProtocol protocol,
            ComputationCache computationCache,
            boolean calcWithPassiveEmployees,
            boolean onlyActiveJobs,
            boolean noJobsWithClosedEndDatePlanning ) {

        // Results of a previous run are dropped first, so one planner can be run again with the
        // same added entities.
        plan.clear();
        firsts.clear();
        lasts.clear();
        milestoneDates.clear();

        DayPlan dayPlan = new DayPlan();
        dayPlan.setStrategy( strategy );

        // Both dates are cut to midnight so the before/after comparisons below work on whole days.
        Date today = truncate( new Date() );
        Date day = truncate( from );
        // startDay is where dateMilestones places milestones that nothing leads to; done and
        // skipped are read by getEnd and getJobs during this run.
        startDay = day;
        done.clear();
        skipped.clear();

        // fixed entities keep their dates
        for ( Job job : fixedJobs ) {
            // Fixed jobs are entered first so that getEnd and getBegin see their points from the
            // very first day.
            firsts.put( job, job.getStartTimepoint() );
            lasts.put( job, job.getEndTimepoint() );
        }
        for ( Milestone milestone : fixedMilestones ) {
            PersonDayTime timepoint = milestone.getTimepoint();
            // A fixed milestone with only a date is put at the end of that day (fraction 1.0); one
            // with neither is still entered, mapped to null, which mayRun treats as not yet dated.
            if ( timepoint == null && milestone.getDate() != null ) {
                timepoint = new PersonDayTime( milestone.getDate(), 1.0 );
            }
            milestoneDates.put( key( milestone ), timepoint );
        }

        // remaining hours of the jobs to plan
        Map<Job, Double> remaining = new LinkedHashMap<Job, Double>();
        for ( Job job : plannableJobs ) {
            // Closed jobs are left out when either flag is set; they are not recorded in skipped.
            if ( ( onlyActiveJobs || noJobsWithClosedEndDatePlanning ) && job.getClosed() != null ) {
                continue;
            }
            Employee employee = job.getEmployee();
            if ( employee == null ) {
                // nobody to work on it: the job cannot be planned
                log( protocol, "Not planned: " + job );
                // Skipped jobs are excluded by getJobs, so timings of their process do not wait
                // for them.
                skipped.add( job );
                continue;
            }
            if ( !calcWithPassiveEmployees && !employee.getActive() ) {
                skipped.add( job );
                continue;
            }
            // Negative times are clamped to 0, which makes the job a zero-length job placed on its
            // first allowed day.
            double time = strategy.getConsiderTrackedTime() ? job.getTimeToCompletion() : job.getEstimatedTime();
            remaining.put( job, new Double( Math.max( 0.0, time ) ) );
        }
        log( protocol, "Planning " + remaining.size() + " jobs " + ( forward ? "forward from " : "backward from " ) + day );

        // Ends when every job is placed or after MAX_DAYS days; jobs still remaining are then only
        // logged and get no first or last point.
        for ( int count = 0; count < MAX_DAYS && !remaining.isEmpty(); count++ ) {

            // Milestones are dated before each day's jobs, so a milestone reached by the previous
            // day's work already bounds today's mayRun checks.
            dateMilestones( forward );

            // jobs that may run on this day, by employee
            Map<Employee, Map<Job, Double>> byEmployee = new LinkedHashMap<Employee, Map<Job, Double>>();
            for ( Iterator<Map.Entry<Job, Double>> it = remaining.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Job, Double> entry = it.next();
                Job job = entry.getKey();
                // A blocked job stays in remaining and is tried again on the next day.
                if ( !mayRun( job, day, forward, cache ) ) {
                    continue;
                }
                if ( entry.getValue().doubleValue() <= EPSILON ) {
                    // nothing left to plan: the job takes place at the point it may start
                    PersonDayTime point = new PersonDayTime( day, forward ? 0.0 : 1.0 );
                    firsts.put( job, point );
                    lasts.put( job, point );
                    done.add( job );
                    it.remove();
                    continue;
                }
                // Grouping by employee lets one employee's capacity be shared by all of their jobs
                // that may run today.
                Map<Job, Double> jobs = byEmployee.get( job.getEmployee() );
                if ( jobs == null ) {
                    jobs = new LinkedHashMap<Job, Double>();
                    byEmployee.put( job.getEmployee(), jobs );
                }
                jobs.put( job, entry.getValue() );
            }

            // In forward planning with the no-past switch, days before today book nothing. These
            // days still count towards MAX_DAYS, and zero-hour jobs are still placed on them by
            // the step above.
            boolean pastBlocked = forward && strategy.getNoPlanningInThePast() && day.before( today );

            for ( Map.Entry<Employee, Map<Job, Double>> entry : byEmployee.entrySet() ) {
                if ( pastBlocked ) {
                    break;
                }
                Employee employee = entry.getKey();
                Map<Job, Double> jobs = entry.getValue();
                List<Map<Job, Double>> groups = new ArrayList<Map<Job, Double>>();
                // With restrictions all of the employee's jobs form a single group sharing the
                // capacity; without, each job is a group of its own.
                if ( strategy.getApplyEmployeeRestrictions() ) {
                    groups.add( jobs );
                } else {
                    // without employee restrictions each job has the whole day for itself
                    for ( Map.Entry<Job, Double> job : jobs.entrySet() ) {
                        Map<Job, Double> single = new LinkedHashMap<Job, Double>();
                        single.put( job.getKey(), job.getValue() );
                        groups.add( single );
                    }
                }
                // getCapacity also writes the employee's fixed-job hours for this day into the
                // plan, so it runs once per employee and day even when the groups below do not use
                // its result.
                double capacity = getCapacity( projectile, employee, day, cache, computationCache );
                for ( Map<Job, Double> group : groups ) {
                    // Without restrictions every single-job group gets the full working time and
                    // fixed jobs are not subtracted. For example, with 8h working time two jobs
                    // may each get up to 8h on the same day.
                    double free = strategy.getApplyEmployeeRestrictions() ? capacity : getWorkingTime( projectile, employee, day, cache, computationCache );
                    if ( free <= EPSILON ) {
                        continue;
                    }
                    // Every job may start at the beginning of the day (backward: be worked from
                    // its end).
                    Map<Job, Double> startTimes = new HashMap<Job, Double>();
                    for ( Job job : group.keySet() ) {
                        startTimes.put( job, new Double( forward ? 0.0 : 1.0 ) );
                    }
                    // DayPlan returns hours per job; only entries above EPSILON are booked below.
                    SortedMap<Job, Double> result = dayPlan.plan( group, startTimes, free, computationCache, forward, workingHoursPerDay );
                    double used = 0.0;
                    for ( Map.Entry<Job, Double> planned : result.entrySet() ) {
                        Job job = planned.getKey();
                        double hours = planned.getValue().doubleValue();
                        if ( hours <= EPSILON ) {
                            continue;
                        }
                        used += hours;
                        book( job, day, hours, forward );
                        // For example, 10h remaining and 8h booked leaves 2h; booking 2h the next
                        // day reaches zero and the job is done.
                        double left = remaining.get( job ).doubleValue() - hours;
                        if ( left <= EPSILON ) {
                            remaining.remove( job );
                            done.add( job );
                            left = 0.0;
                        } else {
                            remaining.put( job, new Double( left ) );
                        }
                        log( protocol, day + ": " + job + " " + hours + "h, " + left + "h left" );
                    }
                    // Only matters with restrictions, where the single group shares the capacity.
                    capacity -= used;
                }
            }

            // Moves by one calendar day, including days without working time, which simply book
            // nothing.
            day = addDays( day, forward ? 1 : -1 );
        }

        // Run once more after the loop so milestones that became reachable by the last day's work
        // get their date.
        dateMilestones( forward );

        // These jobs have no entry in firsts or lasts, so calulateImpl leaves their dates
        // unchanged.
        for ( Job job : remaining.keySet() ) {
            log( protocol, "Not planned: " + job );
        }
    }


    /**
     * Books hours of a job on a day and moves its first and last time points.
     */
    private void book( Job job, Date day, double hours, boolean forward ) {
        // Records the hours under PLANNED for the job in the day's entry of the plan.
        plan.getDayPlan( day, true ).put( job, hours, PlanType.PLANNED );
        // For example, 4h at 8 hours per day gives 0.5; 10h is capped at 1.0.
        double part = Math.min( 1.0, hours / workingHoursPerDay );
        if ( forward ) {
            // Forward the first point is set only on the first booked day, at 0.0, while the last
            // point moves to the share of the day used on every booking. Backward mirrors this:
            // last at 1.0, first at 1.0 minus the share.
            if ( !firsts.containsKey( job ) ) {
                firsts.put( job, new PersonDayTime( day, 0.0 ) );
            }
            lasts.put( job, new PersonDayTime( day, part ) );
        } else {
            if ( !lasts.containsKey( job ) ) {
                lasts.put( job, new PersonDayTime( day, 1.0 ) );
            }
            firsts.put( job, new PersonDayTime( day, 1.0 - part ) );
        }
    }


    /**
     * Free hours of the employee on the day: the working time less the hours of fixed jobs.
     */
    private double getCapacity( Projectile projectile, Employee employee, Date day, MultiCache cache, ComputationCache computationCache ) {
        double result = getWorkingTime( projectile, employee, day, cache, computationCache );
        for ( Job job : fixedJobs ) {
            // Only fixed jobs of this employee reduce the capacity.
            if ( job.getEmployee() == null || !job.getEmployee().equals( employee ) ) {
                continue;
            }
            // The per-day hours of a fixed job are stored under "fixed" in the MultiCache, so its
            // span is scanned once per cache.
            Double fixed = (Double) cache.get( "fixed", job );
            if ( fixed == null ) {
                fixed = new Double( getFixedHoursPerDay( projectile, job, cache, computationCache ) );
                cache.put( "fixed", job, fixed );
            }
            PersonDayTime start = job.getStartTimepoint();
            PersonDayTime end = job.getEndTimepoint();
            // The span includes both its start and its end day, compared on midnight-cut dates.
            if ( start != null && end != null && !day.before( truncate( start.getDay() ) ) && !day.after( truncate( end.getDay() ) ) ) {
                // On days without working time nothing is written or subtracted. For example, 4h
                // per fixed day and 8h working time leave 4h free.
                double hours = fixed.doubleValue() * ( getWorkingTime( projectile, employee, day, cache, computationCache ) > 0 ? 1 : 0 );
                plan.getDayPlan( day, true ).put( job, hours, PlanType.FIXED );
                result -= hours;
            }
        }
        // Clamped at 0 so overbooked days yield no negative capacity; the caller then skips them
        // by its EPSILON check.
        return Math.max( 0.0, result );
    }


    /**
     * A fixed job's estimated time spread evenly over the working days of its span.
     */
    private double getFixedHoursPerDay( Projectile projectile, Job job, MultiCache cache, ComputationCache computationCache ) {
        PersonDayTime start = job.getStartTimepoint();
        PersonDayTime end = job.getEndTimepoint();
        if ( start == null || end == null ) {
            return 0.0;
        }
        int days = 0;
        // Counts the days with positive working time from the start day to the end day, both
        // included. For example, 12h over three working days gives 4h per day; with no working day
        // the result is 0 instead of a division by zero.
        for ( Date d = truncate( start.getDay() ); !d.after( truncate( end.getDay() ) ); d = addDays( d, 1 ) ) {
            if ( getWorkingTime( projectile, job.getEmployee(), d, cache, computationCache ) > 0 ) {
                days++;
            }
        }
        return days == 0 ? 0.0 : job.getEstimatedTime() / days;
    }


    private double getWorkingTime( Projectile projectile, Employee employee, Date day, MultiCache cache, ComputationCache computationCache ) {
        if ( employee == null ) {
            return 0.0;
        }
        // One cache entry per employee and day, keyed by the employee id and the day in
        // milliseconds; the days passed in are cut to midnight by their callers.
        Object key = employee.getId() + "@" + day.getTime();
        Double result = (Double) cache.get( "workingTime", key );
        if ( result == null ) {
            result = new Double( employee.findPlannedWorkingTime( projectile, day, computationCache, Employee.FindContract.LAST_BEFORE, null ) );
            cache.put( "workingTime", key, result );
        }
        return result.doubleValue();
    }


    /**
     * Whether the timings of the job's process let it run on the day.
     */
    private boolean mayRun( Job job, Date day, boolean forward, MultiCache cache ) {
        Process process = job.getProcess();
        if ( process == null ) {
            return true;
        }
        // the timings of a process are read once per calculation
        String category = forward ? "incoming" : "outgoing";
        EntityList<ProjectTiming> timings = (EntityList<ProjectTiming>) cache.get( category, key( process ) );
        if ( timings == null ) {
            timings = forward ? process.getIncomingTimings( null ) : process.getOutgoingTimings( null );
            cache.put( category, key( process ), timings );
        }
        for ( int i = 0; i < timings.size(); i++ ) {
            ProjectTiming timing = timings.getEntity( i );
            Linkable other = forward ? timing.getSource() : timing.getTarget();
            String order = timing.getProjectOrder();
            Date bound;
            if ( other.getEntityType() == EntityType.MILESTONE ) {
                PersonDayTime date = milestoneDates.get( key( other ) );
                // An undated milestone blocks the job only if it takes part in the calculation;
                // otherwise the timing is ignored.
                if ( date == null ) {
                    if ( isPlanned( other ) ) {
                        return false;
                    }
                    continue;
                }
                bound = date.getDay();
            } else if ( other.getEntityType() == EntityType.PROCESS ) {
                // forward the start of this process waits for the predecessor's end ("...Start")
                // resp. its start ("StartStart"); backward the end waits for the successor
                boolean needsWhole = forward ? "EndStart".equals( order ) : "EndStart".equals( order ) || "StartStart".equals( order );
                boolean needsBegin = forward ? "StartStart".equals( order ) : "EndEnd".equals( order );
                if ( !needsWhole && !needsBegin ) {
                    continue;
                }
                List<Job> jobs = getJobs( (Process) other );
                // A process with no jobs in the calculation imposes nothing.
                if ( jobs.isEmpty() ) {
                    continue;
                }
                PersonDayTime point = needsWhole ? getEnd( jobs, forward ) : getBegin( jobs, forward );
                // Null means the other process has not finished (or begun) yet, so the job waits.
                if ( point == null ) {
                    return false;
                }
                bound = point.getDay();
            } else {
                continue;
            }
            // After the buffer is applied, the day must lie strictly after the bound forward
            // (strictly before backward). For example, a predecessor last booked on the 10th, with
            // a buffer that leaves the date as is, lets the job start on the 11th.
            bound = truncate( timing.applyMinBufferTime( bound, forward ) );
            if ( forward ? !day.after( bound ) : !day.before( bound ) ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Jobs of the process that take part in the calculation.
     */
    private List<Job> getJobs( Process process ) {
        List<Job> result = new ArrayList<Job>();
        String key = key( process );
        for ( Job job : plannableJobs ) {
            // Processes are matched by key, not instance. Plannable jobs marked skipped are left
            // out, while fixed jobs always count.
            if ( job.getProcess() != null && key.equals( key( job.getProcess() ) ) && !skipped.contains( job ) ) {
                result.add( job );
            }
        }
        for ( Job job : fixedJobs ) {
            if ( job.getProcess() != null && key.equals( key( job.getProcess() ) ) ) {
                result.add( job );
            }
        }
        return result;
    }


    /**
     * In planning direction the point where all jobs are done, null while one is still open.
     */
    private PersonDayTime getEnd( List<Job> jobs, boolean forward ) {
        PersonDayTime result = null;
        for ( Job job : jobs ) {
            PersonDayTime point = forward ? lasts.get( job ) : firsts.get( job );
            // Fixed jobs count as finished at their own points, plannable ones only once in done.
            // Forward the latest last point wins, backward the earliest first point.
            if ( point == null || !( fixedJobs.contains( job ) || done.contains( job ) ) ) {
                return null;
            }
            if ( result == null || ( forward ? point.after( result ) : point.before( result ) ) ) {
                result = point;
            }
        }
        return result;
    }


    /**
     * In planning direction the point where the first job begins, null while none has begun.
     */
    private PersonDayTime getBegin( List<Job> jobs, boolean forward ) {
        PersonDayTime result = null;
        for ( Job job : jobs ) {
            // Any job with a point counts, fixed ones from the start of the run. Forward the
            // earliest first point wins, backward the latest last point.
            PersonDayTime point = forward ? firsts.get( job ) : lasts.get( job );
            if ( point != null && ( result == null || ( forward ? point.before( result ) : point.after( result ) ) ) ) {
                result = point;
            }
        }
        return result;
    }


    /**
     * Plannable jobs whose remaining hours reached zero in this run.
     */
    private Set<Job> done = new LinkedHashSet<Job>();

    /**
     * Plannable jobs left out for lacking an employee or having a passive one.
     */
    private Set<Job> skipped = new LinkedHashSet<Job>();

    /**
     * Midnight of the calculation's start date, set by calculatePlan.
     */
    private Date startDay;

    /**
     * Dates the plannable milestones whose predecessors (backward: successors) are all dated.
     */
    private void dateMilestones( boolean forward ) {
        boolean changed = true;
        // Passes repeat until one dates nothing, so a chain of milestones gets dated within a
        // single call.
        while ( changed ) {
            changed = false;
            for ( Milestone milestone : plannableMilestones ) {
                if ( milestoneDates.containsKey( key( milestone ) ) ) {
                    continue;
                }
                EntityList<ProjectTiming> timings = forward ? milestone.getIncomingTimings( null ) : milestone.getOutgoingTimings( null );
                PersonDayTime result = null;
                boolean complete = true;
                for ( int i = 0; i < timings.size() && complete; i++ ) {
                    ProjectTiming timing = timings.getEntity( i );
                    Linkable other = forward ? timing.getSource() : timing.getTarget();
                    PersonDayTime point = null;
                    if ( other.getEntityType() == EntityType.MILESTONE ) {
                        point = milestoneDates.get( key( other ) );
                        // Undated milestones outside the calculation are ignored, as in mayRun; an
                        // undated one inside it keeps this milestone waiting.
                        if ( point == null && !isPlanned( other ) ) {
                            continue;
                        }
                    } else if ( other.getEntityType() == EntityType.PROCESS ) {
                        List<Job> jobs = getJobs( (Process) other );
                        if ( jobs.isEmpty() ) {
                            continue;
                        }
                        // A process always has to be finished entirely here, whatever the order of
                        // the timing.
                        point = getEnd( jobs, forward );
                    } else {
                        continue;
                    }
                    if ( point == null ) {
                        complete = false;
                    } else {
                        // Forward the latest buffered point wins, backward the earliest.
                        point = timing.applyMinBufferTime( point, forward );
                        if ( result == null || ( forward ? point.after( result ) : point.before( result ) ) ) {
                            result = point;
                        }
                    }
                }
                if ( complete ) {
                    // nothing leads to the milestone: it lies where the calculation starts
                    Date day = result == null ? startDay : result.getDay();
                    // Forward the milestone sits at the end of its day (1.0), backward at its
                    // start (0.0).
                    milestoneDates.put( key( milestone ), new PersonDayTime( day, forward ? 1.0 : 0.0 ) );
                    changed = true;
                }
            }
        }
    }


    /**
     * Whether the entity takes part in the calculation.
     */
    private boolean isPlanned( Linkable entity ) {
        // Scans both milestone sets by key; a process never matches, since the key includes the
        // entity type.
        String key = key( entity );
        for ( Milestone milestone : plannableMilestones ) {
            if ( key.equals( key( milestone ) ) ) {
                return true;
            }
        }
        for ( Milestone milestone : fixedMilestones ) {
            if ( key.equals( key( milestone ) ) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Identity of a process or milestone across the instances that stand for it.
     */
    private static String key( Entity entity ) {
        // Entity type, project id (when a process or milestone has a project) and id, joined by
        // slashes.
        String project = "";
        if ( entity instanceof Process && ( (Process) entity ).getProject() != null ) {
            project = ( (Process) entity ).getProject().getId();
        } else if ( entity instanceof Milestone && ( (Milestone) entity ).getProject() != null ) {
            project = ( (Milestone) entity ).getProject().getId();
        }
        return entity.getEntityType() + "/" + project + "/" + entity.getId();
    }


    private static Date truncate( Date date ) {
        // Midnight of the same day in the default time zone of Calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        return calendar.getTime();
    }


    private static Date addDays( Date date, int days ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        // Adds calendar days and keeps the time of day, so a midnight date stays at midnight.
        calendar.add( Calendar.DATE, days );
        return calendar.getTime();
    }


    private static void log( CalculationProtocol protocol, String text ) {
        // Does nothing without a protocol or its log; texts go out untranslated at INFO level.
        if ( protocol != null && protocol.getLog() != null ) {
            protocol.getLog().log( LogLevel.INFO, Loc.untranslated( text ) );
        }
    }


    /**
     * Calculates the plan of a project and writes the planned dates into its jobs and milestones:
     * fixed jobs and milestones stay, the others get the dates of the calculation.
     */
    public static void calulateImpl(
            Application application,
            Project project,
            PlanViewConfiguration configuration,
            boolean applyEmployeeRestrictions,
            boolean usePassiveEmployees,
            boolean addOnlyActiveJobs,
            boolean removeClosedJobs,
            Date startPoint,
            boolean forward,
            double workingHoursDay,
            CalculationProtocol protocol ) {

        Projectile projectile = ProjectileImpl.getInstance( application );
        // A configuration that is itself a strategy is used directly and gets its
        // employee-restriction switch overwritten by the argument; otherwise a default strategy is
        // built.
        ProjectPlanningStrategy strategy = configuration instanceof ProjectPlanningStrategy
                ? (ProjectPlanningStrategy) configuration
                : new ProjectPlanningStrategyImpl( projectile.getDefault() );
        strategy.setApplyEmployeeRestrictions( applyEmployeeRestrictions );

        ProjectPlanner planner = new ProjectPlanner( workingHoursDay );
        planner.setStrategy( strategy );

        // Jobs and milestones are requested; the loop below uses no other entity types.
        FlatListConfiguration fc = new FlatListConfiguration();
        fc.addJobs();
        fc.addMilestones();
        fc.setIncludeDeadlines( false );
        fc.addProjects();
        fc.setIncludeProjects( false );
        List<Job> plannable = new ArrayList<Job>();
        List<Milestone> milestones = new ArrayList<Milestone>();
        for ( Object o : project.flatten( fc ) ) {
            Entity entity = (Entity) o;
            if ( entity.getEntityType() == EntityType.JOB ) {
                Job job = (Job) entity;
                // With removeClosedJobs closed jobs are dropped entirely; otherwise they are
                // treated as fixed, like jobs marked fixed, so they keep their dates and take
                // capacity.
                if ( removeClosedJobs && job.getClosed() != null ) {
                    continue;
                }
                if ( job.getFixed() || job.getClosed() != null ) {
                    planner.addFixedJob( job );
                } else {
                    planner.addPlannableJob( job );
                    plannable.add( job );
                }
            } else if ( entity.getEntityType() == EntityType.MILESTONE ) {
                Milestone milestone = (Milestone) entity;
                if ( milestone.getFixed() ) {
                    planner.addFixedMilestone( milestone );
                } else {
                    planner.addPlannableMilestone( milestone );
                    milestones.add( milestone );
                }
            }
        }

        // A new MultiCache per call keeps cached working times, fixed hours and timings from
        // outliving this calculation.
        planner.calculatePlan( projectile, startPoint, forward, new MultiCache(), protocol,
                ComputationCache.getInstance( application ), usePassiveEmployees, addOnlyActiveJobs, removeClosedJobs );

        // Only jobs that got both points are updated; the others keep their current dates.
        for ( Job job : plannable ) {
            PersonDayTime first = planner.getFirst( job, null );
            PersonDayTime last = planner.getLast( job );
            if ( first != null && last != null ) {
                job.setStartTimepoint( first );
                job.setEndTimepoint( last );
            }
        }
        // A milestone without a date keeps its current values; otherwise both its time point and
        // its day are set.
        for ( Milestone milestone : milestones ) {
            PersonDayTime date = planner.getMilestoneDate( milestone );
            if ( date != null ) {
                milestone.setTimepoint( date );
                milestone.setDate( date.getDay() );
            }
        }
    }

}
