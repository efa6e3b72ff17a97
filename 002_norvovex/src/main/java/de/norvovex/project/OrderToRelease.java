package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to OrderToRelease documents, which link their project in
 * the field Project.
 */
public class OrderToRelease extends DirectProjectDependant {

    /**
     * All project handling is inherited; this class adds no behaviour of its own.
     */
    public OrderToRelease( Document bobData ) {
        super( bobData );
    }

}
