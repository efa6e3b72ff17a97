/*
 * Sets up a run over Project documents that loads TopProject and ParentProject plus any fields the
 * caller asks for. Its ResultPROHIR records each project's parent and writes its caption. The key
 * lists the loaded fields, and each createResult call binds the new result to the server's
 * document pool and the stored language.
 */
package de.norvovex.pmkernel.consolidation.projectHierarchy;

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
 * I collect projects
 */
public class ConsolidatorPROHIR extends AbstractConsolidator {


    private Run run;
    private Set fields;
    private String language;


    public ConsolidatorPROHIR( Datastore datastore,
                             String language,
                             Set fields ) {
        this.language = language;
        run = new SimpleRun( datastore,
                             "Project",
                             null );
        // A null set is replaced by a new one; otherwise the caller's set is modified in place
        // before the run gets it.
        if ( fields == null ) fields = new HashSet();
        fields.add( "TopProject" );
        fields.add( "ParentProject" );
        this.fields = fields;
        run.setLoadedFields( fields );
    }


    public String getKey() {
        if ( fields == null || fields.size() == 0 ) return "ProjectHierarchy";
        return "ProjectHierarchy:" + CollectionUtils.toString( fields,
                                                        ":" );
    }


    public Run getRun() {
        return run;
    }


    protected AbstractResult createResult() {
        return new ResultPROHIR( Server.getServer().getDocumentPool(),
                                 language );
    }

}
