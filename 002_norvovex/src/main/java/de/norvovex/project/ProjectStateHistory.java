package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to ProjectStateHistory documents, which link their project in
 * the field Project.
 */
public class ProjectStateHistory extends DirectProjectDependant {

    /**
     * Only passes the document on; getProject comes from DirectProjectDependant.
     */
    public ProjectStateHistory( Document bobData ) {
        super( bobData );
    }

}
