/*
 * Declares getter and setter pairs for a synchronisation record that pairs an internal entity with
 * an external one. Each side has a class, id, field, value, timestamp and checksum, mirrored name
 * for name, next to a transaction id and time, creation and change audit data, the interface class
 * and instance, and a message with class, code, text and data plus a reply code and data.
 */
package de.norvovex.api.sync;

import java.util.Date;

/**
 * The SyncInfo entity of the REST API, as its bean SyncInfoBean holds it.
 */
public interface SyncInfo {

   String getId();

   void setId( String value );

   String getTransactionId();

   void setTransactionId( String value );

   Date getCreated();

   void setCreated( Date value );

   Date getTransactionTime();

   void setTransactionTime( Date value );

   String getCreatedBy();

   void setCreatedBy( String value );

   Date getLastModified();

   void setLastModified( Date value );

   String getLastModifiedBy();

   void setLastModifiedBy( String value );

   String getInterfaceClass();

   void setInterfaceClass( String value );

   String getInterfaceInstance();

   void setInterfaceInstance( String value );

   String getInternalEntityClass();

   void setInternalEntityClass( String value );

   String getInternalEntityId();

   void setInternalEntityId( String value );

   String getInternalEntityField();

   void setInternalEntityField( String value );

   String getInternalEntityValue();

   void setInternalEntityValue( String value );

   String getExternalEntityClass();

   void setExternalEntityClass( String value );

   String getExternalEntityId();

   void setExternalEntityId( String value );

   String getExternalEntityField();

   void setExternalEntityField( String value );

   String getExternalEntityValue();

   void setExternalEntityValue( String value );

   String getMessageClass();

   void setMessageClass( String value );

   String getMessageCode();

   void setMessageCode( String value );

   String getMessageText();

   void setMessageText( String value );

   String getMessageData();

   void setMessageData( String value );

   String getReplyCode();

   void setReplyCode( String value );

   String getReplyData();

   void setReplyData( String value );

   /**
    * Both entity timestamps are primitive long, unlike the Date fields above, so an implementation
    * always returns a number here and never null.
    */
   long getInternalEntityTimestamp();

   void setInternalEntityTimestamp( long value );

   long getExternalEntityTimestamp();

   void setExternalEntityTimestamp( long value );

   /**
    * Checksums on both sides are plain strings, compared or stored as text.
    */
   String getInternalEntityChecksum();

   void setInternalEntityChecksum( String value );

   String getExternalEntityChecksum();

   void setExternalEntityChecksum( String value );

}
