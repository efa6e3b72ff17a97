// Stand-in for the platform's document identifier com.cyteto.v20.document.DocumentId (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

/**
 * The identity of a document as text: its key (as Document.getId gives it), the text of its link
 * (Datastore/Type/Key) for a compound key.
 */
public class DocumentId {

   private final String id;

   public DocumentId( String id ) {
      this.id = id;
   }

   public DocumentId( DocumentLink link ) {
      this( link.getKeyCount() > 1 ? link.toString() : link.getKey( 0 ) );
   }

   public String format() {
      return id;
   }

   /**
    * Whether both identify the same document (null: no).
    */
   public boolean equalId( DocumentId other ) {
      return other != null && other.id.equals( id );
   }

   public boolean equals( Object o ) {
      return o instanceof DocumentId && ((DocumentId) o).id.equals( id );
   }

   public int hashCode() {
      return id.hashCode();
   }

   public String toString() {
      return id;
   }

}
