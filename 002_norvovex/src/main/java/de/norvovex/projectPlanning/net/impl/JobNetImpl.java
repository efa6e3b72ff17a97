/*
 * Collects jobs and relations, then plans them date by date, forwards from a start date or
 * backwards from it. start builds a fresh Data for each run, inverting jobs and relations for
 * backward planning, then walks dates until Data's finish node resolves. On each date it keeps
 * offering the eligible jobs to the JobTimeDistributor and books the returned times through
 * Data.plan, whose observer records real starts and work ends that may let successors begin on the
 * same date. getRealStart and getRealEnd read from that Data once start has run.
 */
package de.norvovex.projectPlanning.net.impl;

import com.cyteto.v20.util.collections.PrettyPrinter;
import com.cyteto.v20.util.net.Resolvable;
import com.cyteto.v20.util.time.DateIterator;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.PersonTime;

import de.norvovex.projectPlanning.net.Job;
import de.norvovex.projectPlanning.net.JobNet;
import de.norvovex.projectPlanning.net.JobTimeDistributor;
import de.norvovex.projectPlanning.net.Relation;
import de.norvovex.projectPlanning.net.ResolvableTime;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JobNetImpl implements JobNet {

    /**
     * Splits each date's time among the jobs that may work on it and supplies the hours of one
     * person day.
     */
    private JobTimeDistributor distribution;
    /**
     * Replaced on each call to start; the getters read from the latest run.
     */
    private Data data;

    /**
     * Keyed by id, so adding a second job with the same id replaces the first; relations find
     * their jobs here by id.
     */
    private Map<String, Job> jobs = new HashMap<String, Job> ();
    private Set<Relation> relations = new HashSet<Relation> ();


    public JobNetImpl (JobTimeDistributor distribution) {
        this.distribution = distribution;
    }
    
    @Override
    public void start (Date startOfPlanning, boolean forward) {
        ProjectPlanningDirection direction =
            new ProjectPlanningDirection (forward);
        // Forward planning starts in the morning (0.0) of the given date, backward planning in its
        // evening (1.0).
        PersonDayTime start = direction.getDayStart (startOfPlanning);
        data = new Data (start, direction);
        // Relations go in before jobs because Data.add(Job) reads them to build each job's nodes.
        for (Relation relation : relations)
            data.add (forward ? relation : relation.invert ());
        for (Job job : jobs.values ()) {
            data.add (forward ? job : job.invert ());
        } // for

        // Steps one day at a time, later or earlier by direction, with no end date; the while
        // condition ends the walk.
        DateIterator d = direction.getDates (data.getStart ().getDay ());

        while (!data.getFinish ().hasResult ()) {
            Date date = d.next ();
            Set<Job> doneToday = new HashSet<Job> ();
            Map<Job, PersonTime> jobsToday = new HashMap<Job, PersonTime> ();

            // Repeats within one date because booking a job may record its real start or work end
            // and so make a successor's start resolvable today; a pass that finds no new job ends
            // the date.
            do {
                jobsToday.clear ();
                for (Job job : data.getJobs ()) {
                    if (! doneToday.contains (job)) {
                        ResolvableTime realEnd = data.getRealEnd (job);
                        // Jobs whose real end has already resolved are finished and are skipped.
                        if (!realEnd.hasResult ()) {
                            Resolvable<PersonDayTime> resolvedStart =
                                    data.getResolvedStart (job);
                            if (resolvedStart.hasResult ()) {
                                PersonDayTime resolvedStartDate =
                                    resolvedStart.getResult ();
                                // Gives where in the day work may begin: the resolved time on the
                                // start day itself, a whole day once the start lies behind, or
                                // null before it.
                                PersonTime startTime =
                                    direction.mayStartToday (date,
                                                             resolvedStartDate);
                                if (startTime != null) {
                                    jobsToday.put (job, startTime);
                                    // Marks the job so later passes on this date leave it out, so
                                    // each job is booked at most once per date.
                                    doneToday.add (job);
                                } // if may start today
                            } // if start date is known
                        } // if has result
                    } // if done today
                } // for

                if (jobsToday.size () > 0) {
                    Map<Job, Double> timesToday =
                        distribution.distribute (date,
                                                 jobsToday,
                                                 data.getRemainingTimes (),
                                                 direction);
                    for (Map.Entry<Job, Double> entry : timesToday.entrySet ()) {
                        Job job = entry.getKey ();
                        double time = entry.getValue ();
                        PersonTime workStart = jobsToday.get (job);
                        // Converts hours to a fraction of a person day, e.g. 4 hours with 8 hours
                        // per day gives 0.5.
                        PersonTime workTime =
                            new PersonTime (time / distribution.getPersonDayHours ());
                        // Example: forward, starting at 0.25 with 0.5 of work, ends at 0.75; the
                        // result is clamped to the day.
                        PersonTime workEnd = direction.add (workStart, workTime);
                        data.plan (job, date, time, workStart, workEnd);
                    } // for
                } // if
            } while (jobsToday.size () > 0);
        } // while
        
    }


    @Override
    public void add (Job job) {
        jobs.put (job.getId (), job);
    }


    /**
     * @see de.norvovex.projectPlanning.net.JobNet#getRealStart(de.norvovex.projectPlanning.net.Job)
     */
    @Override
    public PersonDayTime getRealStart (Job job) {
        return data.getRealStart (job);
    }


    /**
     * @see de.norvovex.projectPlanning.net.JobNet#getRealEnd(de.norvovex.projectPlanning.net.Job)
     */
    @Override
    public PersonDayTime getRealEnd (Job job) {
        return data.getRealEnd (job).getResult ();
    }


    public void link (Job job1, Job job2, Relation relation) {
    }


    /**
     * @see de.norvovex.projectPlanning.net.JobNet#link(de.norvovex.projectPlanning.net.Relation.RelationType, double, double, de.norvovex.projectPlanning.net.Job, de.norvovex.projectPlanning.net.Job)
     */
    @Override
    public void link (Relation.RelationType type,
                      double absoluteBufferDays, double relativeBuffer,
                      Job job1, Job job2) {
        // The adapters hold only ids and this net, so a job added after the link is still found
        // when the relation first asks for it.
        relations.add (new RelationImpl (type,
                                         absoluteBufferDays, relativeBuffer,
                                         new JobAdapterImpl (job1.getId (), this),
                                         new JobAdapterImpl (job2.getId (), this)));
    }


    @Override
    public Job getJob (String jobId) {
        return jobs.get (jobId);
    }


    @Override
    public String toString () {
        Map<String, Object> printData = new HashMap<String, Object> ();
        printData.put ("Jobs",
                       jobs);
        printData.put ("Relations",
                       relations);
        PrettyPrinter pp = new PrettyPrinter ();
        StringWriter sw = new StringWriter ();
        PrintWriter pw = new PrintWriter (sw);
        pp.print (printData, pw, 0);
        return sw.toString ();
    }


}
