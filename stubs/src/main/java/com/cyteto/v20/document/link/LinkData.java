// Stand-in for the platform's typed content of a document link com.cyteto.v20.document.link.LinkData
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.link;

import java.io.Serializable;

/**
 * What a document link points at: the document type and its key.
 */
public interface LinkData extends Serializable {

   /** The document type. */
   String getType();

   /** A copy of the same form. */
   LinkData cloneData();

}
