package de.norvovex.restclient.sync;

import de.norvovex.restclient.util.GBean;

/**
 * Sync record of the REST API (module Sync, entity SyncInfo): a mapping, conflict or log message
 * of an external interface, with the properties the sync service reads and writes.
 */
public class GSyncInfo extends GBean {

   public String getId() {
      return getString( "id" );
   }

   public void setId( String value ) {
      set( "id", value );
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

   public String getReplyCode() {
      return getString( "replyCode" );
   }

   public void setReplyCode( String value ) {
      set( "replyCode", value );
   }

   public long getInternalEntityTimestamp() {
      return getLong( "internalEntityTimestamp" );
   }

   public void setInternalEntityTimestamp( long value ) {
      set( "internalEntityTimestamp", value );
   }

   public long getExternalEntityTimestamp() {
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
