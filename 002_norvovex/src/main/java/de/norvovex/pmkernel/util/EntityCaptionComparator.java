package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel.Entity;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders entities by their captions, ignoring case; an entity without a caption comes first.
 */
public class EntityCaptionComparator implements Comparator<Entity>, Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean includeType;

    /**
     * @param includeType whether the captions start with the entity type
     */
    public EntityCaptionComparator( boolean includeType ) {
        this.includeType = includeType;
    }

    public int compare( Entity a, Entity b ) {
        String captionA = a.getCaption( includeType );
        String captionB = b.getCaption( includeType );
        if ( captionA == null || captionB == null ) {
            // A null caption sorts before any caption, and two null captions compare equal.
            return captionA == null ? ( captionB == null ? 0 : -1 ) : 1;
        }
        // Case is ignored, so "abc" and "ABC" compare equal; a sorted set would keep only one of
        // them.
        return captionA.compareToIgnoreCase( captionB );
    }

}
