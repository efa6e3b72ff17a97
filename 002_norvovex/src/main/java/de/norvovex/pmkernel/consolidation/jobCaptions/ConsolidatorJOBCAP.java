/*
 * Caption consolidation for Job documents under the key JobCaptions, with captions written in the
 * language of the datastore's application.
 */
package de.norvovex.pmkernel.consolidation.jobCaptions;

import com.cyteto.v20.datastore.Datastore;

import de.norvovex.pmkernel.consolidation.captions.CaptionsConsolidator;

/**
 * I collect jobs
 */
public class ConsolidatorJOBCAP extends CaptionsConsolidator {


    public ConsolidatorJOBCAP( Datastore datastore ) {
        super( datastore,
               datastore.getApplication().getLanguage(),
               "Job",
               "JobCaptions" );
    }

}
