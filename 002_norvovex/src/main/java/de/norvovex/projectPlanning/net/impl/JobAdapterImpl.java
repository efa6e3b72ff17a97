/*
 * Refers to a job by id and looks it up in the net on first use, then caches it; until found,
 * getJob returns null and retries, and toString shows the bare id.
 */
package de.norvovex.projectPlanning.net.impl;

import de.norvovex.projectPlanning.net.Job;
import de.norvovex.projectPlanning.net.JobAdapter;
import de.norvovex.projectPlanning.net.JobNet;

public class JobAdapterImpl implements JobAdapter {

    private Job job;
    private String jobId;
    private JobNet net;
    
    public JobAdapterImpl (String jobId, JobNet data) {
        this.jobId = jobId;
        this.net = data;
    }


    @Override
    public Job getJob () {
        if (job == null)
            job = net.getJob (jobId);
        return job;
    }


    @Override
    public String toString () {
        if (job == null)
            return jobId;
        else
            return job.toString ();
    }

}
