/*
 * Configures a consolidation run over one document type of a datastore. Its result writes a
 * caption for each visited document into the server's document pool. The run is built once in the
 * constructor and returned by getRun, getKey returns the key passed in, and createResult builds a
 * new ConsolidatedCaptionsResult for the stored language on every call.
 */
package de.norvovex.pmkernel.consolidation.captions;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.consolidator.Run;
import com.cyteto.v20.consolidator.base.AbstractConsolidator;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.consolidator.base.SimpleRun;
import com.cyteto.v20.datastore.Datastore;

public class CaptionsConsolidator extends AbstractConsolidator {


    private Run run;
    private String key;
    private String language;


    public CaptionsConsolidator( Datastore datastore,
                                 String language,
                                 String documentType,
                                 String key ) {
        // No loaded fields are set on this run, unlike the hierarchy and process consolidators.
        run = new SimpleRun( datastore,
                             documentType,
                             null );
        this.key = key;
        this.language = language;
    }


    public String getKey() {
        return key;
    }


    public Run getRun() {
        return run;
    }


    protected AbstractResult createResult() {
        return new ConsolidatedCaptionsResult( Server.getServer().getDocumentPool(),
                                               language );
    }

}
