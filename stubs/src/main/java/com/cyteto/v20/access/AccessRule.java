// Stand-in for the platform's access rule interface com.cyteto.v20.access.AccessRule (the platform
// is not available here).
package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;

/**
 * Grants an access level to documents: 0 none, 1 see, 2 read, 3 write, 4 delete.
 */
public interface AccessRule {

   public byte evaluate( Document document );

}
