package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to ServiceOffer documents, which link their project in
 * the field Project.
 */
public class ServiceOffer extends DirectProjectDependant {

    /**
     * Wraps the ServiceOffer document, whose project link lies in the field Project.
     */
    public ServiceOffer( Document bobData ) {
        super( bobData );
    }

}
