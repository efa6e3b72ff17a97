// Stand-in for the platform's link shown without its document type
// com.cyteto.v20.document.NoTypeDocumentLink (the platform is not available here).
package com.cyteto.v20.document;

public class NoTypeDocumentLink extends DocumentLink {

   public NoTypeDocumentLink( DocumentLink link ) {
      super( link );
   }

   /**
    * The link as shown: its key only.
    */
   public String toString() {
      return String.valueOf( getKey() );
   }

}
