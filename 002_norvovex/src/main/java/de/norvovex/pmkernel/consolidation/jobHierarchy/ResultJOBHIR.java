/*
 * Groups Job documents by the key of the project they link to through their Project field,
 * wrapping each job as a JobDocument. Jobs without a Project link are skipped. getJobs returns the
 * live group for one project id, or null when no job named that id.
 */
package de.norvovex.pmkernel.consolidation.jobHierarchy;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.link.Links;

import de.norvovex.pmkernel.document.JobDocument;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResultJOBHIR extends AbstractResult {


    private Map jobsByProject = new HashMap();


    public boolean iterate( Document doc,
                            boolean useAccessControl ) {

        DocumentLink projectLink =
            doc.documentLinkValue( "Project" );

        if ( projectLink != null ) {
            Application app = doc.getApplication();
            String projectId = null;
            // If the link cannot be resolved, the exception is logged and projectId stays null, so
            // the job is still filed under the null key of the HashMap.
            try {
                projectId = Links.getFirstKey( app,
                                               projectLink );
            }
            catch ( DataNotFoundException ex ) {
                app.log( ex );
            }
            // A group is created on the first job for its project; later jobs for the same id go
            // into the same set.
            Set jobs = (Set) jobsByProject.get( projectId );
            if ( jobs == null ) {
                jobs = new HashSet();
                jobsByProject.put( projectId,
                                   jobs );
            }

            jobs.add( new JobDocument( doc ) );
        }

        return true;

    }


    public void finish() {
    }


    public String toString() {
        return jobsByProject.toString();
    }


    public Collection<JobDocument> getJobs( String projectId ) {
        return (Collection<JobDocument>) jobsByProject.get( projectId );
    }

}
