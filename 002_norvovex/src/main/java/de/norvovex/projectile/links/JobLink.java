/*
 * A single-key document link of type "Job", holding either a numeric primary key or a string key;
 * cloneData returns a new link in the same form.
 */
package de.norvovex.projectile.links;

import com.cyteto.v20.document.link.DefaultSingleKey;
import com.cyteto.v20.document.link.LinkData;

public class JobLink extends DefaultSingleKey {

    private static final long serialVersionUID = 1L;

    public static final String DOCUMENT_TYPE = "Job";

    public JobLink( String key ) {
        super( key );
    }


    public JobLink( Long primaryKey ) {
        super( primaryKey );
    }

    @Override
    public LinkData cloneData() {
        // Standard links are copied by primary key; all others are copied by string key.
        return isStandardLink() ? new JobLink( primaryKey ) : new JobLink( key );
    }

    @Override
    public String getType() {
        return DOCUMENT_TYPE;
    }
    
}
