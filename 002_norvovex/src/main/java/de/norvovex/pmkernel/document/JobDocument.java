package de.norvovex.pmkernel.document;

import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel.Job;

/**
 * Job entity for a "Job" or "PlanJob" document; the wrapping itself is done by Job.
 */
public class JobDocument extends Job
{

    /**
     * Job entity of an existing job/plan document.
     */
    public JobDocument ( Document document )
    {
        // Nothing is added here; every field access comes from Job.
        super( document );
    }

}
