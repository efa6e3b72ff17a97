// Stand-in for the platform's document reference com.cyteto.v20.document.DocumentLink (the platform
// is not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.SQLDatastore;

import java.io.Serializable;

/**
 * Points at one stored document by datastore name, document type and key value. A link made from
 * a document also remembers that document.
 */
public class DocumentLink implements Serializable, Comparable {

   private String datastoreName;
   private String type;
   private Value key;
   private transient Document document;
   private boolean accessControl = true;
   private String caption;

   /** The empty link: no datastore, no type, no key. */
   public static final DocumentLink NULL_LINK = new DocumentLink( null, null, new Value( Value.TYPE_STRING ) );

   public DocumentLink( String datastoreName, String type, Value key ) {
      this.datastoreName = datastoreName;
      this.type = type;
      this.key = key;
   }

   /**
    * A link by a numeric key (see Document.getPrimaryKey).
    */
   public DocumentLink( String datastoreName, String type, Long primaryKey ) {
      this( datastoreName, type, new Value( primaryKey.longValue() ) );
   }

   /** All key values of a link by a compound key (null for a link by one key). */
   private Value[] keys;

   /**
    * A link by a compound key: the values of the type's key fields, in their order.
    */
   public DocumentLink( String datastoreName, String type, Value[] keys ) {
      this( datastoreName, type, keys.length == 0 ? null : keys[0] );
      this.keys = keys.length > 1 ? keys.clone() : null;
   }

   /**
    * The key values: all of a compound key, else the one key.
    */
   public Value[] getKeys() {
      return keys != null ? keys.clone() : new Value[] { key };
   }

   /**
    * A link by a document id: the text of a link of this type gives its key, any other text is
    * the key itself.
    */
   public DocumentLink( String datastoreName, String type, DocumentId id ) {
      this( datastoreName, type, new Value( keyOf( datastoreName + "/" + type + "/", id.format() ) ) );
   }

   private static String keyOf( String prefix, String text ) {
      return text.startsWith( prefix ) ? text.substring( prefix.length() ) : text;
   }

   /**
    * The text of the key field of the given number.
    */
   public String getKey( int index ) {
      return ( keys == null ? key : keys[index] ).stringValue();
   }

   /**
    * The link written as text by toString (Datastore/Type/Key), or as the host's link text
    * (^.|Datastore|Type|1|Key).
    */
   public DocumentLink( String text ) throws MalformedDocumentLinkException {
      String[] parts = text == null ? new String[0] : text.startsWith( "^.|" ) ? linkText( text ) : text.split( "/", 3 );
      if( parts.length != 3 || parts[1].length() == 0 ) {
         throw new MalformedDocumentLinkException( "Not a document link: " + text );
      }
      this.datastoreName = parts[0];
      this.type = parts[1];
      this.key = new Value( parts[2] );
   }

   /** Datastore, type and key of the host's link text ^.|Datastore|Type|1|Key (no parts if not of that form). */
   private static String[] linkText( String text ) {
      String[] parts = text.substring( 3 ).split( "\\|", 4 );
      return parts.length == 4 && parts[2].equals( "1" ) ? new String[] { parts[0], parts[1], parts[3] } : new String[0];
   }

   /** A link to the document; an empty link (no type, no key) for no document. */
   public DocumentLink( Document document ) {
      this( document == null ? null : document.getDatastoreName(), document == null ? null : document.getType(),
            document == null ? null : document.getLinkKey() );
      this.document = document;
      this.storeId = document == null ? 0 : document.getStoreId();
   }

   private long storeId;

   /**
    * The number the datastore keeps the linked document under, when the link was made from a
    * stored document (else 0); it tells apart documents that share a key.
    */
   public long getStoreId() {
      return storeId;
   }

   public DocumentLink( DocumentLink link ) {
      this( link.datastoreName, link.type, link.key );
      this.document = link.document;
      this.keys = link.keys;
      this.storeId = link.storeId;
   }

   public String getDatastoreName() {
      return datastoreName;
   }

   public String getType() {
      return type;
   }

   /**
    * A copy of the link without the document it holds.
    */
   public DocumentLink clean() {
      DocumentLink clean = new DocumentLink( datastoreName, type, key );
      clean.storeId = storeId;
      clean.keys = keys;
      return clean;
   }

   /**
    * Whether the link points into the standard (client-independent) datastore "Standard".
    */
   public boolean isStandardLink() {
      return "Standard".equals( datastoreName );
   }

   public int getKeyCount() {
      return keys == null ? 1 : keys.length;
   }

   /**
    * The key as text.
    */
   public String getId() {
      return key == null ? null : key.stringValue();
   }

   public String getDatastore() {
      return datastoreName;
   }

   public void setDatastore( String datastoreName ) {
      this.datastoreName = datastoreName;
   }

   public void setDocumentType( String type ) {
      this.type = type;
   }

   /** A copy of the link that holds no document, only where it points. */
   public DocumentLink unlink() {
      return keys == null ? new DocumentLink( getDatastore(), getDocumentType(), key )
         : new DocumentLink( getDatastore(), getDocumentType(), getKeys() );
   }

   /** A link to be pointed by setDatastore, setDocumentType and setKey. */
   public DocumentLink() {
      this( null, null, (Value) null );
   }

   /**
    * Sets the key value of the given number from its text: as a number where numeric is set, else
    * as text.
    */
   public void setKey( int index, String key, boolean numeric ) {
      setKey( index, numeric ? new Value( Double.parseDouble( key ) ) : new Value( key ) );
   }

   /** Sets the key value of the given number (0 for a link by one key). */
   public void setKey( int index, Value value ) {
      if( keys != null ) {
         keys[index] = value;
      }
      if( index == 0 ) {
         key = value;
      }
   }

   private String server;

   /** The server the linked document is on ("." for this one); the stand-in host has only this one. */
   public void setServer( String server ) {
      this.server = server;
   }

   /**
    * A caption to show for the link until its document is read.
    */
   public void setTempCaption( String caption ) {
      this.caption = caption;
   }

   public String getDocumentType() {
      return type;
   }

   /**
    * Whether reading through this link checks the current user's rights.
    */
   public void setAccessControl( boolean accessControl ) {
      this.accessControl = accessControl;
   }

   public boolean getAccessControl() {
      return accessControl;
   }

   public void setCaption( String caption ) {
      this.caption = caption;
   }

   /**
    * The caption known for the link without reading its document (set, or of the document read
    * through it), or null.
    */
   public String checkCaption() {
      if( caption == null && document != null ) {
         return document.getDisplayName( false );
      }
      return caption;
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

   /** Whether the link names a document: it has a type and a key. */
   public boolean isValid() {
      return type != null && !isNull();
   }

   /**
    * The linked document: the one this link was made from, else the one stored under it in the
    * open datastore of the link's name; null when there is none.
    */
   public Document getDocument() {
      if( document == null && !isNull() ) {
         Datastore datastore = SQLDatastore.getOpen( datastoreName );
         if( datastore != null ) {
            try {
               document = datastore.getDocument( this );
            }
            catch( DatastoreException ex ) {
               document = null;
            }
         }
      }
      return document;
   }

   /**
    * The linked document, or null when it does not exist.
    */
   public Document checkDocument() {
      return getDocument();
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
      return eq( type, other.type ) && eq( key, other.key ) && java.util.Arrays.equals( getKeys(), other.getKeys() )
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
      if( keys != null ) {
         StringBuffer text = new StringBuffer( datastoreName + "/" + type );
         for( int i = 0; i < keys.length; i++ ) {
            text.append( i == 0 ? "/" : "," ).append( keys[i] );
         }
         return text.toString();
      }
      return datastoreName + "/" + type + "/" + (key == null ? "" : key.toString());
   }

}
