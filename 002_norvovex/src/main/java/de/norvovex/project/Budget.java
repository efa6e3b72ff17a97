package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to Budget documents, which link their project in
 * the field Project.
 */
public class Budget extends DirectProjectDependant {

    public Budget( Document bobData ) {
        super( bobData );
    }

}
