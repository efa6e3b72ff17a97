/*
 * Binds a deadline document and finds its project through its Milestone link, via
 * Milestone.Project.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to Deadline documents. 
 */
public class Deadline extends ProjectDependantImpl {

    public Deadline( Document bobData ) {
        super( bobData );
    }

    /**
     * Returns null when access is denied along the path, and throws a RuntimeException when a link
     * points to a missing document.
     */
    @Override
    public Project getProject() {
        try {
            return new Project( bobData.followLinks( "Milestone.Project", false,
                                                     false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData +
                                        "' via" + " Milestone.Project" );
        }
        return null;
    }

}
