/*
 * Holds the working state of one planning run: for each job, the time nodes for its allowed start,
 * its end constraint and its real end, plus its recorded real start, work end, remaining time and
 * per-date bookings. add(Job) builds a job's nodes from the relations already registered, so all
 * relations must be added before the jobs. plan books time against a job, and the Context it
 * passes lets RemainingTimeObserver write realStart and workEnd, the maps that WaitForTime and
 * MapResolvable nodes are built over. The finish node combines every job's real end, and
 * JobNetImpl plans until it resolves.
 */
package de.norvovex.projectPlanning.net.impl;

import com.cyteto.v20.util.collections.PrettyPrinter;
import com.cyteto.v20.util.net.Observable;
import com.cyteto.v20.util.net.Resolvable;
import com.cyteto.v20.util.net.base.MapResolvable;
import com.cyteto.v20.util.net.impl.ObservableImpl;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.PersonTime;

import de.norvovex.projectPlanning.net.Context;
import de.norvovex.projectPlanning.net.Job;
import de.norvovex.projectPlanning.net.Relation;
import de.norvovex.projectPlanning.net.ResolvableTime;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Data {
    
    /**
     * Per job, the allowed start: built from END_START and START_START predecessors, or the
     * planning start when there are none.
     */
    private Map<Job, ResolvableTime> startResolved = new HashMap<Job, ResolvableTime> ();
    /**
     * Per job, the end constraint from END_END and START_END predecessors, or the planning start
     * when there are none.
     */
    private Map<Job, ResolvableTime> endResolved = new HashMap<Job, ResolvableTime> ();
    /**
     * Per job, the later of its work end and its end constraint; these same nodes are the parts of
     * finish.
     */
    private Map<Job, ResolvableTime> realEnds = new HashMap<Job, ResolvableTime> ();
    /**
     * Written by RemainingTimeObserver on a job's first booking; WaitForTime nodes for START_*
     * relations are built over this map.
     */
    private Map<Job, PersonDayTime> realStart = new HashMap<Job, PersonDayTime> ();
    /**
     * Written when a job's remaining time falls below the observer's threshold; each real-end node
     * reads it through a MapResolvable.
     */
    private Map<Job, PersonDayTime> workEnd = new HashMap<Job, PersonDayTime> ();
    /**
     * Each starts at the job's total time and is lowered by plan; the map itself is handed to the
     * distributor.
     */
    private Map<Job, Observable<Double, Context>> remaining =
        new HashMap<Job, Observable<Double, Context>> ();
    /**
     * Per job, the time booked on each date; a second booking on the same date replaces the first.
     */
    private Map<Job, Map<Date, Double>> plans =
        new HashMap<Job, Map<Date, Double>> ();
    
    private PersonDayTime start;
    private ProjectPlanningDirection direction;
    /**
     * Has one part per job, its real end, so it resolves only when those parts let it.
     */
    private LatestTime finish;

    private Set<Relation> relations = new HashSet<Relation> ();
    private Map<String, Job> jobs = new HashMap<String, Job> ();
    

    public Data (PersonDayTime start,
                 ProjectPlanningDirection direction) {
        this.start = start;
        this.direction = direction;
        finish = new LatestTime (direction);
    }

    public PersonDayTime getRealStart (Job job) {
        return realStart.get (job);
    }


    protected void setRealStart (Job job, PersonDayTime start) {
        realStart.put (job, start);
    }


    protected void setWorkEnd (Job job, PersonDayTime end) {
        workEnd.put (job, end);
    }


    /**
     * Predecessors are read from relations at this point, so a relation added after the job does
     * not shape its nodes. The job's own end node is reused for its real end, so endResolved and
     * realEnds share it.
     */
    public void add (Job job) {
        jobs.put (job.getId (), job);
        Observable<Double, Context> remainingTime =
            new ObservableImpl<Double, Context> (job.getTotalTime ());
        remainingTime.addObserver (new RemainingTimeObserver (job));
        remaining.put (job, remainingTime);
        startResolved.put (job, createStartResolvedNode (job));
        ResolvableTime jobEndResolved = createEndResolvedNode (job);
        endResolved.put (job, jobEndResolved);
        ResolvableTime realEnd = createRealEndNode (job, jobEndResolved, 0, 0);
        finish.add (realEnd);
        realEnds.put (job, realEnd);
    }


    public void add (Relation relation) {
        relations.add (relation);
    }


    public void plan (Job job, Date date, double time, PersonTime start,
                      PersonTime end) {
        // Example: remaining 5.0 and time 2.0 give 3.0. The Context carries this Data, the date
        // and the work window, which the observer uses to record the real start and work end.
        double newRemaining = remaining.get (job).getValue ();
        newRemaining -= time;
        Context context = new Context (this, date,
                                       start, end);
        remaining.get (job).setValue (newRemaining,
                                      context);
        getPlan (job).put (date, time);
    }


    private Map<Date, Double> getPlan (Job job) {
        Map<Date, Double> plan = plans.get (job);
        if (plan == null) {
            plan = new HashMap<Date, Double> ();
            plans.put (job, plan);
        } // if
        return plan;
    }


    private ResolvableTime createStartResolvedNode (Job job) {
        return createResolvedNode (true, job);
    }


    private ResolvableTime createEndResolvedNode (Job job) {
        return createResolvedNode (false, job);
    }


    /**
     * END_START and START_START predecessors constrain the start, END_END and START_END the end;
     * END_* use the predecessor's real end, START_* its real start. Example: a job with END_START
     * from A and START_START from B gets a start node combining A's real end and B's real start,
     * and an end node fixed at the planning start.
     */
    private ResolvableTime createResolvedNode (boolean createStart, Job job) {
        Map<Job, Relation> predecessors = getPredecessors (job);
        List<ResolvableTime> times = new ArrayList<ResolvableTime> ();
        for (Map.Entry<Job, Relation> entry : predecessors.entrySet ()) {
            Job predecessor = entry.getKey ();
            Relation relation = entry.getValue ();
            Relation.RelationType type = relation.getType ();
            double absoluteBuffer = relation.getAbsoluteBufferDays ();
            double relativeBuffer = relation.getRelativeBuffer ();
            if (type == Relation.RelationType.END_END) {
                if (!createStart)
                    times.add (createRealEndNode (predecessor,
                                                  absoluteBuffer,
                                                  relativeBuffer));
            } else if (type == Relation.RelationType.END_START) {
                if (createStart)
                    times.add (createRealEndNode (predecessor,
                                                  absoluteBuffer,
                                                  relativeBuffer));
            } else if (type == Relation.RelationType.START_END) {
                if (!createStart)
                    times.add (createRealStartNode (predecessor,
                                                    absoluteBuffer,
                                                    relativeBuffer));
            } else if (type == Relation.RelationType.START_START) {
                if (createStart)
                    times.add (createRealStartNode (predecessor,
                                                    absoluteBuffer,
                                                    relativeBuffer));
            } // if
        } // for
        // With no constraint the planning start is used, one constraint is returned as is, and
        // several are merged so all of them count and the latest under the direction wins.
        if (times.size () == 0) {
            return new FixedTime (start);
        } else if (times.size () == 1) {
            return times.get (0);
        } else {
            LatestTime resolved = new LatestTime (direction);
            for (ResolvableTime time : times)
                resolved.add (time);
            return resolved;
        } // if
    }


    /**
     * Collects relations whose second job is the given one, keyed by the first job.
     */
    private Map<Job, Relation> getPredecessors (Job job) {
        Map<Job, Relation> predecessors = new HashMap<Job, Relation> ();
        for (Relation relation : relations) {
            // A predecessor linked by two relations keeps only one of them, whichever the set
            // yields last.
            if (relation.getJob2 ().equals (job))
                predecessors.put (relation.getJob1 (), relation);
        } // for
        return predecessors;
    }


    /**
     * Returns a node over realStart keyed by the predecessor, which has a value only after the
     * predecessor's first booking.
     */
    private ResolvableTime
        createRealStartNode (Job job,
                             double absoluteBuffer, double relativeBuffer) {
        return new WaitForTime (realStart, job);
    }


    private ResolvableTime
        createRealEndNode (Job job,
                           double absoluteBuffer, double relativeBuffer) {
        return createRealEndNode (job, null, absoluteBuffer, relativeBuffer);
    }


    /**
     * Combines the job's workEnd entry with its end constraint, so a job's real end is never
     * before either.
     */
    private ResolvableTime createRealEndNode (Job job,
                                              ResolvableTime endResolvedNode,
                                              double absoluteBuffer,
                                              double relativeBuffer) {
        MapResolvable<Job, PersonDayTime> workEndNode =
            new MapResolvable<Job, PersonDayTime> (workEnd, job);
        // When called for a predecessor, a fresh end node is built, which again walks that job's
        // predecessors from relations, so the result does not depend on the order in which jobs
        // were added.
        if (endResolvedNode == null)
            endResolvedNode = createEndResolvedNode (job);
        LatestTime realEnd = new LatestTime (direction);
        realEnd.add (workEndNode);
        realEnd.add (endResolvedNode);
        return realEnd;
    }


    public PersonDayTime getStart () {
        return start;
    }


    public LatestTime getFinish () {
        return finish;
    }


    public Collection<Job> getJobs () {
        return jobs.values ();
    }


    public ResolvableTime getRealEnd (Job job) {
        return realEnds.get (job);
    }


    public Resolvable<PersonDayTime> getResolvedStart (Job job) {
        return startResolved.get (job);
    }


    /**
     * Returns the live map, not a copy; the distributor reads the same observables that plan
     * changes.
     */
    public Map<Job, Observable<Double, Context>> getRemainingTimes () {
        return remaining;
    }


    public ProjectPlanningDirection getDirection () {
        return direction;
    }


    public Job getJob (String jobId) {
        return jobs.get (jobId);
    }


    @Override
    public String toString () {
        // Sections carry numbered labels; each entry is the map or set held by this object.
        Map<String, Object> printData = new HashMap<String, Object> ();
        printData.put ("01 Relations",
                       relations);
        printData.put ("02 StartResolved",
                       startResolved);
        printData.put ("03 RealStart",
                       realStart);
        printData.put ("04 EndResolved",
                       endResolved);
        printData.put ("05 WorkEnd",
                       workEnd);
        printData.put ("06 RealEnd",
                       realEnds);
        printData.put ("07 Plan",
                       plans);
        PrettyPrinter pp = new PrettyPrinter ();
        StringWriter sw = new StringWriter ();
        PrintWriter pw = new PrintWriter (sw);
        pp.print (printData, pw, 0);
        return sw.toString ();
    }


}
