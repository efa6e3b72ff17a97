// Stand-in for the platform's pool of loaded documents com.cyteto.v20.cache.DocumentPool (the
// platform is not available here).
package com.cyteto.v20.cache;

import com.cyteto.v20.document.DocumentLink;

/**
 * The captions computed for documents, per client and language.
 */
public interface DocumentPool {

   /**
    * Whether the pool keeps captions at all.
    */
   public void activate( boolean active );

   public void putCaption( String clientId, String language, DocumentLink link, String caption );

   /**
    * The caption put for the document, or null.
    */
   public String getCaption( String clientId, String language, DocumentLink link );

   public void clear();

   /**
    * The pool shared by the whole process.
    */
   public static DocumentPool getInstance() {
      return SimpleDocumentPool.getShared();
   }

}
