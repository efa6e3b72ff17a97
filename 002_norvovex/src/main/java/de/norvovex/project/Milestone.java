package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * For complex or flow-specific processing related to Milestone documents.
 */
public class Milestone extends DirectProjectDependant {

    public Milestone( Document bobData ) {
        super( bobData );
    }

    /**
     * The project of the milestone; null when the Project field is empty or the project cannot be
     * loaded (the error is logged).
     */
    public Document getProjectDocument() {
        Value projectLink = bobData.getValue( "Project" );
        // Both a missing value and an empty link count as having no project.
        if ( projectLink == null || projectLink.isNull() ) {
            return null;
        }
        Application app = bobData.getApplication();
        try {
            // Both failure kinds are only logged here and never thrown, so callers must handle
            // null.
            return app.getDocument( projectLink.documentLinkValue() );
        } catch ( AccessException ex ) {
            app.log( ex );
        } catch ( DataNotFoundException ex ) {
            app.log( ex );
        }
        return null;
    }

}
