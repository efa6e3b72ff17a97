// Stand-in for the platform's archive transfer hook com.cyteto.v20.archive.impl.TransferUtils (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.archive.impl;

import com.cyteto.v20.document.CollectionDocument;

/**
 * Turns documents read from an archive into the documents the application stores today.
 */
public interface TransferUtils {

   /**
    * The documents with each old "TimeTracking" replaced by what stands for it now; with save the
    * new documents are stored.
    */
   public CollectionDocument transformTimeTrackings( CollectionDocument documents, boolean save );

}
