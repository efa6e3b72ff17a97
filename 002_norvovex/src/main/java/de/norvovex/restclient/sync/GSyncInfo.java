/*
 * Holds one sync record as named values in the GBean map, with a typed getter and setter per JSON
 * key, each pair using the same key. The keys cover the record's own audit data, the interface and
 * transaction it belongs to, the internal and external entity it links, each with class, id,
 * field, value, timestamp and checksum, and a message with its reply. SyncInfoManager fills these
 * beans from the API and sends them back, and conversion to Date, long or String happens anew on
 * each get.
 */
package de.norvovex.restclient.sync;

import de.norvovex.api.sync.SyncInfo;
import de.norvovex.restclient.util.GBean;

import java.util.Date;

/**
 * Sync record as read from and written to the REST API (module Sync, entity SyncInfo): a mapping,
 * conflict or log message of an external interface.
 */
public class GSyncInfo extends GBean implements SyncInfo {

   public String getId() {
      return getString( "id" );
   }

   public void setId( String value ) {
      set( "id", value );
   }

   public String getTransactionId() {
      return getString( "transactionId" );
   }

   public void setTransactionId( String value ) {
      set( "transactionId", value );
   }

   public Date getCreated() {
      // JSON dates arrive as text and are parsed on every call with DATE_FORMAT, so text that
      // doesn't match throws IllegalArgumentException here; empty text gives null and a number is
      // taken as epoch milliseconds.
      return getDate( "created" );
   }

   public void setCreated( Date value ) {
      set( "created", value );
   }

   public Date getTransactionTime() {
      return getDate( "transactionTime" );
   }

   public void setTransactionTime( Date value ) {
      set( "transactionTime", value );
   }

   public String getCreatedBy() {
      return getString( "createdBy" );
   }

   public void setCreatedBy( String value ) {
      set( "createdBy", value );
   }

   public Date getLastModified() {
      return getDate( "lastModified" );
   }

   public void setLastModified( Date value ) {
      set( "lastModified", value );
   }

   public String getLastModifiedBy() {
      return getString( "lastModifiedBy" );
   }

   public void setLastModifiedBy( String value ) {
      set( "lastModifiedBy", value );
   }

   public String getInterfaceClass() {
      return getString( "interfaceClass" );
   }

   public void setInterfaceClass( String value ) {
      set( "interfaceClass", value );
   }

   public String getInterfaceInstance() {
      return getString( "interfaceInstance" );
   }

   public void setInterfaceInstance( String value ) {
      set( "interfaceInstance", value );
   }

   public String getInternalEntityClass() {
      return getString( "internalEntityClass" );
   }

   public void setInternalEntityClass( String value ) {
      set( "internalEntityClass", value );
   }

   public String getInternalEntityId() {
      return getString( "internalEntityId" );
   }

   public void setInternalEntityId( String value ) {
      set( "internalEntityId", value );
   }

   public String getInternalEntityField() {
      return getString( "internalEntityField" );
   }

   public void setInternalEntityField( String value ) {
      set( "internalEntityField", value );
   }

   public String getInternalEntityValue() {
      // Returned as text even when JSON sent a number: a JSON 5.0 is stored as Long 5 and comes
      // back here as "5".
      return getString( "internalEntityValue" );
   }

   public void setInternalEntityValue( String value ) {
      set( "internalEntityValue", value );
   }

   public String getExternalEntityClass() {
      return getString( "externalEntityClass" );
   }

   public void setExternalEntityClass( String value ) {
      set( "externalEntityClass", value );
   }

   public String getExternalEntityId() {
      return getString( "externalEntityId" );
   }

   public void setExternalEntityId( String value ) {
      set( "externalEntityId", value );
   }

   public String getExternalEntityField() {
      return getString( "externalEntityField" );
   }

   public void setExternalEntityField( String value ) {
      set( "externalEntityField", value );
   }

   public String getExternalEntityValue() {
      return getString( "externalEntityValue" );
   }

   public void setExternalEntityValue( String value ) {
      set( "externalEntityValue", value );
   }

   public String getMessageClass() {
      return getString( "messageClass" );
   }

   public void setMessageClass( String value ) {
      set( "messageClass", value );
   }

   public String getMessageCode() {
      return getString( "messageCode" );
   }

   public void setMessageCode( String value ) {
      set( "messageCode", value );
   }

   public String getMessageText() {
      return getString( "messageText" );
   }

   public void setMessageText( String value ) {
      set( "messageText", value );
   }

   public String getMessageData() {
      // A JSON object under this key would come back as the map's toString, such as "{a=1}", not
      // as JSON text.
      return getString( "messageData" );
   }

   public void setMessageData( String value ) {
      set( "messageData", value );
   }

   public String getReplyCode() {
      return getString( "replyCode" );
   }

   public void setReplyCode( String value ) {
      set( "replyCode", value );
   }

   public String getReplyData() {
      return getString( "replyData" );
   }

   public void setReplyData( String value ) {
      set( "replyData", value );
   }

   public long getInternalEntityTimestamp() {
      // A missing or empty value reads as 0, a number is cut to a long, so a JSON 12.5 stored as
      // Double gives 12, and other text goes through Long.parseLong, which throws
      // NumberFormatException if it is not a whole number.
      return getLong( "internalEntityTimestamp" );
   }

   public void setInternalEntityTimestamp( long value ) {
      set( "internalEntityTimestamp", value );
   }

   public long getExternalEntityTimestamp() {
      // Converted by the same rules as the internal timestamp, with 0 when the key is missing.
      return getLong( "externalEntityTimestamp" );
   }

   public void setExternalEntityTimestamp( long value ) {
      set( "externalEntityTimestamp", value );
   }

   public String getInternalEntityChecksum() {
      return getString( "internalEntityChecksum" );
   }

   public void setInternalEntityChecksum( String value ) {
      set( "internalEntityChecksum", value );
   }

   public String getExternalEntityChecksum() {
      return getString( "externalEntityChecksum" );
   }

   public void setExternalEntityChecksum( String value ) {
      set( "externalEntityChecksum", value );
   }

}
