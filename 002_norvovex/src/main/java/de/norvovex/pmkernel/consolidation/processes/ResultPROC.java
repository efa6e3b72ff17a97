/*
 * Rebuilds Process objects from Job documents: jobs with the same ProcessId value are gathered
 * into one Process, and each new process gets a caption in the document pool. It reuses the pool
 * and language fields of ConsolidatedCaptionsResult but overrides iterate, so the jobs themselves
 * get no captions here.
 */
package de.norvovex.pmkernel.consolidation.processes;

import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.consolidation.captions.ConsolidatedCaptionsResult;
import de.norvovex.pmkernel.model.EntityListImpl;

import java.util.HashMap;
import java.util.Map;

public class ResultPROC extends ConsolidatedCaptionsResult {


    /**
     * Keyed by the ProcessId string of the first job seen for each process.
     */
    private Map processes = new HashMap();


    public ResultPROC( DocumentPool documentPool,
                       String language ) {
        super( documentPool,
               language );
    }


    public boolean iterate( Document doc,
                            boolean useAccessControl ) {

        String processId = doc.stringValue( "ProcessId" );
        Process process = (Process) processes.get( processId );
        Job job =
            new Job( doc );
        // For the first job with this id, the Process starts with a one-job list. Its caption is
        // stored under a Process-type link in the job's datastore, keyed by the process id, so the
        // caption is taken while the process holds only this job.
        if ( process == null ) {
            process =
                new Process( doc.getDatastore() );
            EntityList jobs = new EntityListImpl<>( process );
            jobs.add( job );
            process.setJobs( jobs );
            processes.put( processId,
                           process );
            DocumentLink processLink =
                new DocumentLink( doc.getDatastore().getName(),
                                  "Process",
                                  new Value( processId ) );
            documentPool.putCaption( doc.getClientId(),
                                     language,
                                     processLink,
                                     process.getCaption( false ) );
        }
        else {
            // Later jobs are appended to the existing list, which is set back on the process; no
            // new caption is written.
            EntityList jobs = process.getJobs();
            jobs.add( job );
            process.setJobs( jobs );
        }

        return true;

    }


    public String toString() {
        return processes.toString();
    }


    public Process getProcess( String processId ) {
        return (Process) processes.get( processId );
    }

}
