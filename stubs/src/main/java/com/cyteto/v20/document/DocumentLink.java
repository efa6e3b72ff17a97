// Stand-in for the platform's document reference com.cyteto.v20.document.DocumentLink (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import java.io.Serializable;

/**
 * Points at one stored document by datastore name, document type and key value. A link made from
 * a document also remembers that document.
 */
public class DocumentLink implements Serializable, Comparable {

   private final String datastoreName;
   private final String type;
   private final Value key;
   private transient Document document;

   public DocumentLink( String datastoreName, String type, Value key ) {
      this.datastoreName = datastoreName;
      this.type = type;
      this.key = key;
   }

   public DocumentLink( Document document ) {
      this( document.getDatastoreName(), document.getType(), document.getKeyValue() );
      this.document = document;
   }

   public DocumentLink( DocumentLink link ) {
      this( link.datastoreName, link.type, link.key );
      this.document = link.document;
   }

   public String getDatastoreName() {
      return datastoreName;
   }

   public String getType() {
      return type;
   }

   /**
    * The key value of the linked document.
    */
   public Value getKey() {
      return key;
   }

   public boolean isNull() {
      return key == null || key.isNull();
   }

   /**
    * The linked document when this link was made from it or resolved before, else null.
    */
   public Document getDocument() {
      return document;
   }

   public void setDocument( Document document ) {
      this.document = document;
   }

   public int compareTo( Object o ) {
      return toString().compareTo( o.toString() );
   }

   public boolean equals( Object o ) {
      if( !(o instanceof DocumentLink) ) {
         return false;
      }
      DocumentLink other = (DocumentLink) o;
      return eq( type, other.type ) && eq( key, other.key )
             && eq( datastoreName == null ? "Default" : datastoreName,
                    other.datastoreName == null ? "Default" : other.datastoreName );
   }

   private static boolean eq( Object a, Object b ) {
      return a == null ? b == null : a.equals( b );
   }

   public int hashCode() {
      return (type == null ? 0 : type.hashCode()) * 31 + (key == null ? 0 : key.hashCode());
   }

   /**
    * Datastore/Type/Key.
    */
   public String toString() {
      return datastoreName + "/" + type + "/" + (key == null ? "" : key.toString());
   }

}
