/*
 * A single-key document link of type "Employee", holding either a numeric primary key or a string
 * key; cloneData returns a new link in the same form.
 */
package de.norvovex.projectile.links;

import com.cyteto.v20.document.link.DefaultSingleKey;
import com.cyteto.v20.document.link.LinkData;

public class EmployeeLink extends DefaultSingleKey {

    private static final long serialVersionUID = 1L;

    public static final String DOCUMENT_TYPE = "Employee";

    public EmployeeLink( String key ) {
        super( key );
    }


    public EmployeeLink( Long primaryKey ) {
        super( primaryKey );
    }

    @Override
    public LinkData cloneData() {
        // Standard links are copied by primary key; all others are copied by string key.
        return isStandardLink() ? new EmployeeLink( primaryKey ) : new EmployeeLink( key );
    }

    @Override
    public String getType() {
        return DOCUMENT_TYPE;
    }
}
