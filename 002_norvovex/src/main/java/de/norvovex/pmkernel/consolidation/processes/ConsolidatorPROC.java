/*
 * Sets up a run over Job documents that loads ProcessId, ProcessNumber and Description plus any
 * fields the caller asks for. Its ResultPROC rebuilds processes from the jobs that reference them.
 * The key names the field set, and createResult ties each new result to the server's document pool
 * and the stored language for the process captions it writes.
 */
package de.norvovex.pmkernel.consolidation.processes;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.consolidator.Run;
import com.cyteto.v20.consolidator.base.AbstractConsolidator;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.consolidator.base.SimpleRun;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * I collect processes as described by the jobs.
 */
public class ConsolidatorPROC extends AbstractConsolidator {


    private Run run;
    private Set fields;
    private String language;


    public ConsolidatorPROC( Datastore datastore,
                             String language,
                             Set fields ) {
        this.language = language;
        run = new SimpleRun( datastore,
                             "Job",
                             null );
        // A null set becomes a new empty one, while a given set is extended in place with the
        // three required fields before it is stored and handed to the run.
        if ( fields == null ) fields = new HashSet();
        fields.add( "ProcessId" );
        fields.add( "ProcessNumber" );
        fields.add( "Description" );
        this.fields = fields;
        run.setLoadedFields( fields );
    }


    public String getKey() {
        if ( fields == null || fields.size() == 0 ) return "Processes";
        return "Processes:" + CollectionUtils.toString( fields,
                                                        ":" );
    }


    public Run getRun() {
        return run;
    }


    protected AbstractResult createResult() {
        return new ResultPROC( Server.getServer().getDocumentPool(),
                               language );
    }

}
