package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to RequestAndOffer documents, which link their project in
 * the field Project.
 */
public class RequestAndOffer extends DirectProjectDependant {

    /**
     * Adds nothing; DirectProjectDependant supplies getProject through the Project field.
     */
    public RequestAndOffer( Document bobData ) {
        super( bobData );
    }

}
