package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;

/**
 * For documents that reach their project through another document: the project of the document
 * linked in the given field.
 */
public class LinkProjectDependant extends ProjectDependantImpl {

    /**
     * Name of the field holding the intermediate link; ".Project" is appended to reach the project
     * through the linked document.
     */
    private final String link;

    public LinkProjectDependant( Document bobData, String link ) {
        super( bobData );
        // The link name is fixed at construction; the same field is read on every getProject call.
        this.link = link;
    }

    @Override
    public Project getProject() {
        // Without a linked document there is no project; missing rights give null, while a
        // broken link throws.
        if ( bobData.getValue( link ).isNull() ) {
            return null;
        }
        try {
            return new Project( bobData.followLinks( link + ".Project", false, false, true, false ) );
        } catch ( AccessException ex ) {
            // fall through
        } catch ( DataNotFoundException ex ) {
            throw new RuntimeException( "Broken link from '" + bobData + "' via " + link + ".Project" );
        }
        return null;
    }

}
