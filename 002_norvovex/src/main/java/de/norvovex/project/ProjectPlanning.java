package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to ProjectPlanning documents, which reach their
 * project through their Job.
 */
public class ProjectPlanning extends ProjectDependantImpl {

    public ProjectPlanning( Document bobData ) {
        super( bobData );
    }

    @Override
    public Project getProject() {
        // Missing rights give null, while a broken link throws.
        try {
            // A link to a missing Job or Project throws DataNotFoundException, which is turned
            // into an unchecked exception below.
            return new Project( bobData.followLinks( "Job.Project", false, false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            // Unchecked because getProject declares no exceptions, so createRights gets it
            // unhandled.
            throw new RuntimeException( "Broken link from '" + bobData + "' via" + " Job.Project" );
        }
        // Reached only when access to a linked document is denied.
        return null;
    }

}
