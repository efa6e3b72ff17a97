/*
 * Computes critical-path values for the jobs and milestones of one project: earliest and latest
 * start and end timepoints, and for jobs the total and free buffer in working days. calculate
 * flattens the project and stores fixed or closed jobs with their own timepoints and zero buffers.
 * It then runs one ProjectPlanner twice, once anchored at the start date and once at the end date,
 * copying the earliest values after the first run and the latest values after the second. Buffers
 * are then derived from these maps by getWorkingDays over each job's employee calendar, and the
 * getters only read the maps built by the last calculate call.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.MultiCache;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.EntityUtils;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CriticalPathPlan {

    /**
     * Keyed by job or milestone; for a milestone the start and end maps hold the same timepoint,
     * since calculate stores one planner date in both.
     */
    private StrictMap<Entity, PersonDayTime> earliestStarts;
    private StrictMap<Entity, PersonDayTime> latestStarts;
    private StrictMap<Entity, PersonDayTime> earliestEnds;
    private StrictMap<Entity, PersonDayTime> latestEnds;
    /**
     * Only jobs get buffer entries: fixed and closed jobs get 0.0, and plannable jobs get a
     * working-day count that can be negative.
     */
    private StrictMap<Job, Double> freeBufferTimes;
    private StrictMap<Job, Double> totalBufferTimes;

    /**
     * Rebuilds every result map from scratch, so the results of an earlier call are discarded.
     * start and end anchor the two planner runs and also act as fallback timepoints for entities
     * the planner leaves unplaced. The three boolean flags go unchanged to both calculatePlan
     * runs, and workingHoursPerDay goes only to the ProjectPlanner constructor.
     */
    public void calculate(Projectile application, Project project, Date start, Date end, ProjectPlanningStrategy strategy, boolean calcWithPassiveEmployees, boolean onlyActiveJobs, boolean noJobsWithClosedEndDatePlanning, double workingHoursPerDay) {

        // planning period: from the very beginning of the start day to the end of the end day
        PersonDayTime planningStart = new PersonDayTime(start, 0.0);
        // A person time of 1.0 marks the end of the day, so the fallback for the latest values
        // covers the whole end date.
        PersonDayTime planningEnd = new PersonDayTime(end, 1.0);

        earliestStarts = new StrictHashMap<Entity, PersonDayTime>();
        latestStarts = new StrictHashMap<Entity, PersonDayTime>();
        earliestEnds = new StrictHashMap<Entity, PersonDayTime>();
        latestEnds = new StrictHashMap<Entity, PersonDayTime>();
        freeBufferTimes = new StrictHashMap<Job, Double>();
        totalBufferTimes = new StrictHashMap<Job, Double>();

        HashSet<Employee> employees = new HashSet<Employee>();
        HashSet<Job> plannableJobs = new HashSet<Job>();
        HashSet<Milestone> plannableMilestones = new HashSet<Milestone>();
        HashSet<Milestone> fixedMilestones = new HashSet<Milestone>();
        HashSet<Job> fixedJobs = new HashSet<Job>();
        // Selects which entity kinds project.flatten returns; the loop below acts only on jobs and
        // milestones and skips any other type.
        FlatListConfiguration fc = new FlatListConfiguration();
        fc.addJobs();
        fc.addMilestones();
        fc.setIncludeDeadlines(false);
        fc.addProjects();
        fc.setIncludeProjects(false);
        List entities = project.flatten(fc);
        Iterator entityIterator = entities.iterator();
        while (entityIterator.hasNext()) {
            Entity entity = (Entity) entityIterator.next();

            if (entity.getEntityType() == EntityType.JOB) {

                Job job = (Job) entity;

                // A closed job is handled like a fixed one: all four timepoints are its stored
                // start and end, and both buffers are 0.0. It is also excluded from plannableJobs,
                // so the buffer loop at the end never overwrites these values.
                if (job.getFixed() || job.getClosed() != null) {

                    fixedJobs.add(job);
                    earliestStarts.put(job, job.getStartTimepoint());
                    // The latest start of a fixed job is its stored start timepoint.
                    latestStarts.put(job, job.getStartTimepoint());
                    earliestEnds.put(job, job.getEndTimepoint());
                    latestEnds.put(job, job.getEndTimepoint());
                    freeBufferTimes.put(job, new Double(0.0));
                    totalBufferTimes.put(job, new Double(0.0));

                } else {

                    plannableJobs.add(job);
                }

                employees.add(job.getEmployee());

            } else if (entity.getEntityType() == EntityType.MILESTONE) {

                Milestone milestone = (Milestone) entity;

                // Milestones are split only by their fixed flag; the maps are filled for plannable
                // milestones after the planner has run.
                if (milestone.getFixed())
                    fixedMilestones.add(milestone);
                else
                    plannableMilestones.add(milestone);
            }
        }

        ProjectPlanner plan = new ProjectPlanner(workingHoursPerDay);
        plan.setStrategy(strategy);
        HashSet<Process> processes = new HashSet<Process>();
        // Fixed jobs are registered with the planner first, and each one widens its process
        // planning dates to include its own.
        Iterator it = fixedJobs.iterator();
        while (it.hasNext()) {
            Job fixedJob = (Job) it.next();
            plan.addFixedJob(fixedJob);
            Process process = fixedJob.getProcess();
            // widen the process planning dates so that they cover the fixed job
            process.setBeginDatePlanning(DateUtils.getMin(fixedJob.getBeginDatePlanning(), process.getBeginDatePlanning()));
            process.setEndDatePlanning(DateUtils.getMax(fixedJob.getEndDatePlanning(), process.getEndDatePlanning()));
            processes.add(process);
        }
        it = plannableJobs.iterator();
        while (it.hasNext()) {
            Job plannableJob = (Job) it.next();
            plan.addPlannableJob(plannableJob);
            processes.add(plannableJob.getProcess());
        }
        it = plannableMilestones.iterator();
        while (it.hasNext()) {
            Milestone milestone = (Milestone) it.next();
            plan.addPlannableMilestone(milestone);
        }
        it = fixedMilestones.iterator();
        while (it.hasNext()) {
            Milestone milestone = (Milestone) it.next();
            plan.addFixedMilestone(milestone);
        }

        // check whether any job of each process has a planned begin or end date
        it = processes.iterator();
        while (it.hasNext()) {
            Process process = (Process) it.next();
            boolean hasBeginDate = false;
            boolean hasEndDate = false;
            EntityList jobs = process.getJobs();
            for (int iJob = 0; (!hasBeginDate || !hasEndDate) && iJob < jobs.size(); iJob++) {
                Job job = (Job) jobs.getEntity(iJob);
                if (job.getBeginDatePlanning() != null) {
                    hasBeginDate = true;
                }
                if (job.getEndDatePlanning() != null) {
                    hasEndDate = true;
                }
            }

        }

        // The same MultiCache and ComputationCache serve both planner runs.
        MultiCache cache = new MultiCache();
        ComputationCache computationCache = ComputationCache.getInstance(EntityUtils.getApplication(project));

        // First run, anchored at start with the flag true. Its results must be copied out before
        // the second run reuses the same planner.
        plan.calculatePlan(application, start, true, cache, null, computationCache, calcWithPassiveEmployees, onlyActiveJobs, noJobsWithClosedEndDatePlanning);

        it = plannableJobs.iterator();
        while (it.hasNext()) {
            Job job = (Job) it.next();
            PersonDayTime first = plan.getFirst(job, computationCache);
            // A job the planner leaves unplaced falls back to planningStart for both its earliest
            // start and its earliest end.
            if (first == null)
                first = planningStart;
            earliestStarts.put(job, first);
            PersonDayTime last = plan.getLast(job);
            if (last == null)
                last = planningStart;
            earliestEnds.put(job, last);
        }
        it = plannableMilestones.iterator();
        while (it.hasNext()) {
            Milestone milestone = (Milestone) it.next();
            PersonDayTime date = plan.getMilestoneDate(milestone);
            if (date == null)
                date = planningStart;
            earliestStarts.put(milestone, date);
            earliestEnds.put(milestone, date);
        }

        // Second run, anchored at end with the flag false. getFirst and getLast now give the
        // values stored as latest start and end, so this call must stay after the earliest values
        // have been read.
        plan.calculatePlan(application, end, false, cache, null, computationCache, calcWithPassiveEmployees, onlyActiveJobs, noJobsWithClosedEndDatePlanning);

        it = plannableJobs.iterator();
        while (it.hasNext()) {

            Job job = (Job) it.next();
            PersonDayTime first = plan.getFirst(job, computationCache);
            if (first == null)
                first = planningEnd;
            latestStarts.put(job, first);
            PersonDayTime last = plan.getLast(job);
            if (last == null)
                last = planningEnd;
            latestEnds.put(job, last);
        }
        it = plannableMilestones.iterator();
        while (it.hasNext()) {
            Milestone milestone = (Milestone) it.next();
            PersonDayTime date = plan.getMilestoneDate(milestone);
            if (date == null)
                date = planningEnd;
            latestStarts.put(milestone, date);
            latestEnds.put(milestone, date);
        }

        // earliest project end, used as fallback for jobs without successors
        PersonDayTime earliestProjectEnd = null;
        // Takes the latest of all earliest ends, including fixed jobs and milestones, since all of
        // them are in earliestEnds.
        for (PersonDayTime earliestEnd : earliestEnds.values()) {
            earliestProjectEnd = (PersonDayTime) ComparableUtils.getMax(earliestProjectEnd, earliestEnd);
        }

        it = plannableJobs.iterator();
        while (it.hasNext()) {
            Job job = (Job) it.next();
            Employee employee = job.getEmployee();
            // compute total buffer
            PersonDayTime earliestStart = getEarliestStart(job);
            PersonDayTime latestStart = getLatestStart(job);
            // Total buffer is the larger of the start slack and the end slack. Example with full
            // working days: earliest start Monday 0.0 and latest start Wednesday 0.0 give 1.0 for
            // Monday, 1.0 for Tuesday and 0.0 for Wednesday, so 2.0. With an end slack of 1.5 the
            // total buffer is 2.0.
            double diff = getWorkingDays(application, employee, earliestStart, latestStart);
            PersonDayTime earliestEnd = getEarliestEnd(job);
            PersonDayTime latestEnd = getLatestEnd(job);
            double diff2 = getWorkingDays(application, employee, earliestEnd, latestEnd);
            totalBufferTimes.put(job, new Double(Math.max(diff, diff2)));
            // compute free buffer
            Set successors = getSuccessors(job);
            // Free buffer runs from this job's earliest end to the earliest start among the
            // successors found through its process's outgoing timings.
            PersonDayTime minSuccessorStarts = null;
            Iterator it2 = successors.iterator();
            while (it2.hasNext()) {
                Entity successorJob = (Entity) it2.next();
                minSuccessorStarts = (PersonDayTime) ComparableUtils.getMin(minSuccessorStarts, getEarliestStart(successorJob));
            }
            // no successors: fall back to the earliest project end
            if (minSuccessorStarts == null) {
                minSuccessorStarts = earliestProjectEnd;
            }
            // Comes out negative when a successor's earliest start lies before this job's earliest
            // end, because getWorkingDays keeps the sign.
            diff = getWorkingDays(application, employee, earliestEnd, minSuccessorStarts);
            freeBufferTimes.put(job, new Double(diff));
        }
    }

    /**
     * Returns the value from the last calculate call; the getters read fields that stay null until
     * calculate has run.
     */
    public PersonDayTime getEarliestStart(Entity entity) {
        return earliestStarts.get(entity);
    }

    public PersonDayTime getLatestStart(Entity entity) {
        return latestStarts.get(entity);
    }

    public PersonDayTime getEarliestEnd(Entity entity) {
        return earliestEnds.get(entity);
    }

    public PersonDayTime getLatestEnd(Entity entity) {
        return latestEnds.get(entity);
    }

    /**
     * Unboxes the stored Double; entries exist only for jobs collected by the last calculate call.
     */
    public double getFreeBufferTime(Job entity) {
        return freeBufferTimes.get(entity).doubleValue();
    }

    public double getTotalBufferTime(Job entity) {
        return totalBufferTimes.get(entity).doubleValue();
    }

    /**
     * Counts the working days between two timepoints using the employee's calendar. Each day
     * yielded by the date iterator adds its DayMode fraction, cut down to 1.0 minus the from
     * person time on the first day, to the to person time on the last day, and to their difference
     * when both fall on one day. Example: from Monday 0.25 to Monday 0.75 on a half holiday gives
     * 0.5 * 0.5 = 0.25.
     */
    private double getWorkingDays(Projectile application, Employee employee, PersonDayTime from, PersonDayTime to) {
        // The timepoints are swapped so the iterator always runs forward; the sign is restored at
        // the end, so the result is negative when to lies before from.
        boolean negative = to.before(from);
        if (negative) {
            PersonDayTime exchanger = from;
            from = to;
            to = exchanger;
        }
        Calendar calendar = employee.getCalendar();
        double result = 0.0;
        Date currentDate = from.getDay();
        Iterator iterator = DateUtils.iterator(from.getDay(), to.getDay(), java.util.Calendar.DAY_OF_MONTH, 1);
        while (iterator.hasNext()) {

            currentDate = (Date) iterator.next();

            DayMode mode = calendar.getDayMode(application, currentDate);
            // Turns the DayMode percentage into a fraction: 1.0 for a full working day, 0.5 for a
            // half holiday, and 0.0 for a weekend or full holiday.
            double currentDayTime = DayMode.getWorkingTime(mode) / 100.0;
            if (from != null && currentDate.equals(from.getDay())) {
                if (to != null && currentDate.equals(to.getDay())) {
                    currentDayTime *= to.getPersonTime() - from.getPersonTime();
                } else {
                    currentDayTime *= 1.0 - from.getPersonTime();
                }
            } else if (to != null && currentDate.equals(to.getDay())) {
                currentDayTime *= to.getPersonTime();
            }
            // sumup
            result += currentDayTime;
        }
        if (negative)
            return -result;
        else
            return result;
    }

    /**
     * Collects every job of each process that an outgoing timing of the job's process targets,
     * plus each milestone target. Other target types are ignored and the Set drops duplicates, so
     * all jobs of one process get the same successors.
     */
    private Set getSuccessors(Job job) {
        Set result = new HashSet();
        EntityList outgoingTimings = job.getProcess().getOutgoingTimings(null);
        for (int iTiming = 0; iTiming < outgoingTimings.size(); iTiming++) {
            ProjectTiming projectTiming = (ProjectTiming) outgoingTimings.getEntity(iTiming);
            Linkable timingTarget = projectTiming.getTarget();
            if (timingTarget.getEntityType() == EntityType.PROCESS) {
                EntityList successors = ((Process) timingTarget).getJobs();
                for (int iJob = 0; iJob < successors.size(); iJob++)
                    result.add(successors.getEntity(iJob));
            } else if (timingTarget.getEntityType() == EntityType.MILESTONE) {
                result.add(timingTarget);
            }
        }
        return result;
    }

    /**
     * Lists one line per job, sorted by toString, with earliest start, latest start, earliest end,
     * latest end, free buffer and total buffer in that order. Jobs with the same toString text
     * collapse into one line because they share a TreeMap key.
     */
    public String debug() {

        StringBuffer result = new StringBuffer();

        SortedMap jobsSorted = new TreeMap();
        Iterator it = earliestStarts.keySet().iterator();
        while (it.hasNext()) {
            // Only jobs are listed; milestones in earliestStarts are skipped.
            Entity entity = (Entity) it.next();
            if (entity.getEntityType() != EntityType.JOB)
                continue;
            Job job = (Job) entity;
            jobsSorted.put(job.toString(), job);
        }

        it = jobsSorted.values().iterator();
        while (it.hasNext()) {
            Job job = (Job) it.next();
            result.append(job.toString());
            result.append(" faz/saz/fez/sez/fp/gp=");
            result.append(" " + getEarliestStart(job));
            result.append(" " + getLatestStart(job));
            result.append(" " + getEarliestEnd(job));
            result.append(" " + getLatestEnd(job));
            result.append(" " + getFreeBufferTime(job));
            result.append(" " + getTotalBufferTime(job));
            result.append('\n');
        }

        return result.toString();
    }
}
