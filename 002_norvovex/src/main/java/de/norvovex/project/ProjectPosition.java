package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to ProjectPosition documents, which link their project in
 * the field Project.
 */
public class ProjectPosition extends DirectProjectDependant {

    /**
     * Only passes the document on; getProject comes from DirectProjectDependant.
     */
    public ProjectPosition( Document bobData ) {
        super( bobData );
    }

}
