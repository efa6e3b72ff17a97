// Stand-in for the platform's "no such document" failure
// com.cyteto.v20.datastore.DataNotFoundException (the platform is not available here).
package com.cyteto.v20.datastore;

public class DataNotFoundException extends DatastoreException {

   private com.cyteto.v20.document.DocumentLink link;

   public DataNotFoundException( String message ) {
      super( message );
   }

   public DataNotFoundException( com.cyteto.v20.locale.LocalizedString message ) {
      super( message.toString() );
   }

   /**
    * No document under the link, with the message shown for it.
    */
   public DataNotFoundException( com.cyteto.v20.document.DocumentLink link, com.cyteto.v20.locale.LocalizedString message ) {
      super( message.toString() );
      this.link = link;
   }

   /**
    * No document under the link.
    */
   public DataNotFoundException( com.cyteto.v20.document.DocumentLink link ) {
      super( "No document " + link );
      this.link = link;
   }

   /** The link that leads to no document (null if not known). */
   public com.cyteto.v20.document.DocumentLink getDocumentLink() {
      return link;
   }

}
