/*
 * Sets up a run over Job documents that always loads the Project field as well as any fields the
 * caller asks for. Its ResultJOBHIR groups the jobs by project id, and the key names the loaded
 * field set, so runs with different fields stay apart.
 */
package de.norvovex.pmkernel.consolidation.jobHierarchy;

import com.cyteto.v20.consolidator.Run;
import com.cyteto.v20.consolidator.base.AbstractConsolidator;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.consolidator.base.SimpleRun;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * I collect jobs
 */
public class ConsolidatorJOBHIR extends AbstractConsolidator {


    private Run run;
    private Set fields;


    public ConsolidatorJOBHIR( Datastore datastore,
                               Set fields ) {
        run = new SimpleRun( datastore,
                             "Job",
                             null );
        // A null set is replaced by an empty one, but a non-null set is changed in place, so the
        // caller's own set gains Project.
        if ( fields == null ) fields = new HashSet();
        fields.add( "Project" );
        this.fields = fields;
        run.setLoadedFields( fields );
    }


    public String getKey() {
        if ( fields == null || fields.size() == 0 ) return "JobHierarchy";
        return "JobHierarchy:" + CollectionUtils.toString( fields,
                                                           ":" );
    }


    public Run getRun() {
        return run;
    }


    protected AbstractResult createResult() {
        return new ResultJOBHIR();
    }

}
