package de.norvovex.projectPlanning.net;

/**
 * Adapter to encapsulate job.
 */
public interface JobAdapter {

    /**
     * Exposes the job that this object wraps.
     */
    Job getJob();

}
