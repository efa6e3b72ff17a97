package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to ProjectwiseOccupation documents, which link their project in
 * the field Project.
 */
public class ProjectwiseOccupation extends DirectProjectDependant {

    /**
     * Only passes the document on; getProject comes from DirectProjectDependant.
     */
    public ProjectwiseOccupation( Document bobData ) {
        super( bobData );
    }

}
