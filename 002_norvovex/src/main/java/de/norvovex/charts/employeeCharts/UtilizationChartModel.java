/*
 * Holds per-employee day loads for a fixed start-to-end period; addEmployee builds them and the
 * getters read them back. For each employee, addEmployee stores the days without planned working
 * time and, for each relevant job, the job's planned time per day divided by the employee's
 * planned working time that day. The getters look up the maps without null checks, so addEmployee
 * must already have run for the employee and kept the job. getTimeEntries stands apart: it reads
 * tracked time bookings straight from the datastore.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per employee and job, holds the daily load for the period from start to end: the planned job
 * time divided by that day's planned working time, so 1.0 means a fully booked day; and the days
 * without planned working time, on which the employee counts as absent.
 */
public class UtilizationChartModel {

    /**
     * The job maps are LinkedHashMaps, so getDisplayedJobs returns jobs in the order allJobs
     * iterated them.
     */
    private Map<Employee, Map<Job, DateListImpl<Double>>> employees = new HashMap<Employee, Map<Job, DateListImpl<Double>>>();
    private Map<Employee, List<Date>> absences = new HashMap<Employee, List<Date>>();
    private Date start;
    private Date end;

    public UtilizationChartModel( Date start, Date end ) {
        this.start = start;
        this.end = end;
    }

    public void addEmployee( Projectile projectile, Employee employee, Set<Job> allJobs,
                             TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache,
                             boolean takeEmployeesWithoutJob ) {
        // A job counts only when its project's activity is passive, open, advance or active; any
        // other state skips it.
        Set<String> relevantStates = new HashSet<>();
        relevantStates.add( ProjectActivity.PASSIVE.toString() );
        relevantStates.add( ProjectActivity.OPEN.toString() );
        relevantStates.add( ProjectActivity.ADVANCE.toString() );
        relevantStates.add( ProjectActivity.ACTIVE.toString() );
        DateList<Double> plannedWorkingTimes = employee.findPlannedWorkingTimes( projectile, start, end,
            computationCache, Employee.FindContract.ONLY_SUITABLE );
        Map<Job, DateListImpl<Double>> jobs = new LinkedHashMap<>();
        employees.put( employee, jobs );
        List<Date> noPlannedWorkingTimes = new ArrayList<>();
        for ( Date date : DateUtils.dates( start, end ) ) {
            Double plannedWorkingTime = plannedWorkingTimes.get( date );
            // Planned working time at or below 0.0001 counts as none, which keeps rounding
            // leftovers out. Such days become absences and never get a load.
            if ( plannedWorkingTime == null || plannedWorkingTime <= 0.0001 ) {
                noPlannedWorkingTimes.add( date );
            }
        }
        absences.put( employee, noPlannedWorkingTimes );

        for ( Job job : allJobs ) {
            // A job is skipped when its planning window lies wholly outside start to end;
            // otherwise only the overlap of the two is visited.
            if ( job.getBeginDatePlanning().after( end ) || job.getEndDatePlanning().before( start )
                 || !relevantStates.contains( job.getProject().getActive() ) ) {
                continue;
            }
            DateListImpl<Double> dayLoads = new DateListImpl<>( start, end );
            Date jobStart = DateUtils.getMax( start, job.getBeginDatePlanning() );
            Date jobEnd = DateUtils.getMin( end, job.getEndDatePlanning() );
            for ( Date date : DateUtils.dates( jobStart, jobEnd ) ) {
                // The planned job time from the start to the end of the day (0.0 to 1.0) is
                // divided by the day's planned working time: 4 hours on the job against an 8-hour
                // day gives 0.5.
                double time = job.getPlannedTime( projectile, new PersonDayTime( date, 0.0 ),
                    new PersonDayTime( date, 1.0 ), computationCache, true );
                Double plannedWorkingTime = plannedWorkingTimes.get( date );
                if ( plannedWorkingTime != null && plannedWorkingTime > 0.0001 ) {
                    dayLoads.put( date, time / plannedWorkingTime );
                }
            }
            if ( dayLoads.size() > 0 ) {
                jobs.put( job, dayLoads );
            }
        }
    }

    public Set<Job> getDisplayedJobs( Employee employee ) {
        // Returns the live key set of the stored map, and throws NullPointerException for an
        // employee addEmployee has not seen.
        return employees.get( employee ).keySet();
    }

    /**
     * The employee's load in the job on the date; null for a day without load.
     */
    public Double getLoad( Employee employee, Job job, Date date ) {
        // The job must be one of getDisplayedJobs(employee); for any other job the inner lookup
        // throws.
        return employees.get( employee ).get( job ).get( date );
    }

    /**
     * The employee's overall load on the date: the sum of the job loads.
     */
    public double getLoad( Employee employee, Date date ) {
        // Example: job loads 0.5 and 0.75 on the same day sum to 1.25, more than a fully booked
        // day.
        double result = 0;
        for ( DateList<Double> dayLoads : employees.get( employee ).values() ) {
            Double dayLoad = dayLoads.get( date );
            if ( dayLoad != null ) {
                result += dayLoad.doubleValue();
            }
        }
        return result;
    }

    /**
     * The days without planned working time of the employee.
     */
    public List<Date> getAbsences( Employee employee ) {
        return absences.get( employee );
    }

    /**
     * The time tracked on the job from begin to end, per day: keyed by the day and the job's id.
     */
    public static Map<SimpleCompoundKey, Double> getTimeEntries( Employee employee, Job job, Date begin, Date end ) {
        // Takes the bookings from begin to end inclusive and moves each to its day with
        // setMidnight, so bookings of one day share a key. Their Time values add up: 2.0 and 1.5
        // on one day give 3.5.
        Map<SimpleCompoundKey, Double> entries = new HashMap<>();
        Query query = Query.create( false, DocumentType.TIME_BIT );
        query.add( Query.exp( "Job", "=", new Value( job.getDocument().createDocumentLink() ) ) );
        query.add( Query.exp( "Date", ">=", new Value( new DateTime( begin ) ) ) );
        query.add( Query.exp( "Date", "<=", new Value( new DateTime( end ) ) ) );
        for ( Document timeBit : job.getDocument().getApplication().performQuery( query ) ) {
            DateTime day = new DateTime( timeBit.dateTimeValue( "Date" ) );
            day.setMidnight( false );
            SimpleCompoundKey key = new SimpleCompoundKey( day.getTime(), job.getId() );
            Double time = entries.get( key );
            entries.put( key, ( time == null ? 0.0 : time ) + timeBit.doubleValue( "Time" ) );
        }
        return entries;
    }
}
