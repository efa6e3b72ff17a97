/*
 * Stores computed time-tracking figures per job: tracked time for an optional period, time after
 * the last estimation, and the last estimation as of a date. Tracked times and last estimations
 * use compound keys built from the job id and dates, so different Job objects with the same id
 * share entries. Times after the last estimation are keyed by the Job object itself. The maps are
 * plain HashMaps without locking.
 */
package de.norvovex.pmkernel.cache;

import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.consolidator.LastEstimation;
import de.norvovex.pmkernel.Job;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimeTrackingCache
{
    
    
    /**
     * A cache that keeps nothing: all four put methods are empty, and putTrackedTime(Job, double)
     * calls the overridden four-argument form. As a result, every get returns null and
     * isLastEstimationCached returns false.
     */
    public static final TimeTrackingCache NO_CACHE = new TimeTrackingCache()
    {
        public void putTrackedTime(Job job, Date start, Date end, double time)
        {
        }
        
        
        public void putTimeAfterLastEstimation(Job job, double time)
        {
        }
        
        
        public void putLastEstimation(
            Job job, Date date, LastEstimation lastEstimation)
        {
        }
        
        
        public void putLastEstimation(
            String jobId, Date date, LastEstimation lastEstimation)
        {
        }
    };
    
    
    /**
     * Key made of the job id and date. The Job and String constructors produce the same key for
     * the same id, so both overload families reach the same entries. As an inner class, each key
     * also holds a reference to its enclosing cache.
     */
    class LastEstimationKey extends SimpleCompoundKey
    {
        
        public LastEstimationKey(Job job, Date date)
        {
            super(job.getId(), date);
        }
        
        
        public LastEstimationKey(String jobId, Date date)
        {
            super(jobId, date);
        }
        
    }
    
    
    /**
     * Key made of the job id, start and end. Start and end may be null, as used for a job's total
     * tracked time.
     */
    class PeriodicTrackedTimeKey extends SimpleCompoundKey
    {
        
        public PeriodicTrackedTimeKey(Job job, Date start, Date end)
        {
            super(job.getId(), start, end);
        }
        
        
        public PeriodicTrackedTimeKey(String jobId, Date start, Date end)
        {
            super(jobId, start, end);
        }
        
    }
    
    
    private Map<PeriodicTrackedTimeKey,Double> periodicTrackedTimes =
        new HashMap();
    
    
    /**
     * A raw map keyed by the Job object itself, so hits depend on Job equality rather than on the
     * id.
     */
    private Map timesAfterLastEstimation = new HashMap();
    
    
    private Map<LastEstimationKey,LastEstimation> lastEstimations =
        new HashMap();
    
    
    //------------------------------------------------------------------------
    
    
    public void putTrackedTime(Job job, double time)
    {
        // Null start and end mark the unbounded total. This is a separate entry from any entry
        // with dates.
        putTrackedTime(job, null, null, time);
    }
    
    
    public Double getTrackedTime(Job job)
    {
        return getTrackedTime(job, null, null);
    }
    
    
    public void putTrackedTime(Job job, Date start, Date end, double time)
    {
        periodicTrackedTimes.put(
            new PeriodicTrackedTimeKey(job, start, end), time);
    }
    
    
    public Double getTrackedTime(Job job, Date start, Date end)
    {
        return periodicTrackedTimes.get(
            new PeriodicTrackedTimeKey(job, start, end));
    }
    
    
    //------------------------------------------------------------------------
    
    
    public void putTimeAfterLastEstimation(Job job, double time)
    {
        timesAfterLastEstimation.put(job, new Double(time));
    }
    
    
    public Double getTimeAfterLastEstimation(Job job)
    {
        // Returns null when no time is cached for the job.
        return (Double)timesAfterLastEstimation.get(job);
    }
    
    
    //------------------------------------------------------------------------
    
    
    public void putLastEstimation(
        Job job, Date date, LastEstimation lastEstimation)
    {
        lastEstimations.put(new LastEstimationKey(job, date), lastEstimation);
    }
    
    
    public void putLastEstimation(
        String jobId, Date date, LastEstimation lastEstimation)
    {
        lastEstimations.put(
            new LastEstimationKey(jobId, date), lastEstimation);
    }
    
    
    public LastEstimation getLastEstimation(Job job, Date date)
    {
        return lastEstimations.get(new LastEstimationKey(job, date));
    }
    
    
    public LastEstimation getLastEstimation(String jobId, Date date)
    {
        return lastEstimations.get(new LastEstimationKey(jobId, date));
    }
    
    
    /**
     * This is true even when a null LastEstimation was stored, which lets callers tell "cached as
     * none" apart from "not cached", something getLastEstimation alone cannot do.
     */
    public boolean isLastEstimationCached(Job job, Date date)
    {
        return lastEstimations.containsKey(new LastEstimationKey(job, date));
    }
    
    
    public boolean isLastEstimationCached(String jobId, Date date)
    {
        return lastEstimations.containsKey(new LastEstimationKey(jobId, date));
    }
    
    
    //------------------------------------------------------------------------
    
    
}
