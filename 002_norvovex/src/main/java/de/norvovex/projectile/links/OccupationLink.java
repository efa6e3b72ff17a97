/*
 * A single-key document link of type "Occupation", holding either a numeric primary key or a
 * string key; cloneData returns a new link in the same form.
 */
package de.norvovex.projectile.links;

import com.cyteto.v20.document.link.DefaultSingleKey;
import com.cyteto.v20.document.link.LinkData;

public class OccupationLink extends DefaultSingleKey {

    private static final long serialVersionUID = 1L;

    public static final String DOCUMENT_TYPE = "Occupation";

    public OccupationLink( String key ) {
        super( key );
    }


    public OccupationLink( Long primaryKey ) {
        super( primaryKey );
    }

    @Override
    public LinkData cloneData() {
        // When isStandardLink() holds, the copy is built from primaryKey; otherwise it is built
        // from the string key.
        return isStandardLink() ? new OccupationLink( primaryKey ) : new OccupationLink( key );
    }

    @Override
    public String getType() {
        return DOCUMENT_TYPE;
    }
}
