/*
 * Holds the planned time and plan type of each job for one day. put replaces any earlier entry for
 * the same job, and iteration visits the jobs in HashMap order, which is not fixed.
 */
package de.norvovex.pmkernel.calculation;

import de.norvovex.pmkernel.Job;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Day implements Iterable<Job>
{


    private Map<Job,Time> jobs = new HashMap();


    public void put(Job job, double time, PlanType type)
    {
        jobs.put(job, new Time(time, type));
    }


    public Time getTime(Job job)
    {
        return jobs.get(job);
    }


    public Iterator<Job> iterator()
    {
        return jobs.keySet().iterator();
    }


    public String toString()
    {
        return jobs.toString();
    }


}
