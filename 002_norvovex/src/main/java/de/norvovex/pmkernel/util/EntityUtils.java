package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.DocumentBasedEntity;

/**
 * Helpers for kernel entities.
 */
public class EntityUtils {

    private EntityUtils() {
    }

    /**
     * The application of the document the entity wraps; null for an entity without a document.
     */
    public static Application getApplication( Entity entity ) {
        // A document-based entity may hold no document, and any other entity has none; both give
        // null.
        if ( entity instanceof DocumentBasedEntity && ( (DocumentBasedEntity) entity ).getDocument() != null ) {
            return ( (DocumentBasedEntity) entity ).getDocument().getApplication();
        }
        return null;
    }

}
