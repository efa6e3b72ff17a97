// Stand-in for the platform's REST layer (com.cyteto.bsm.api.rest, not available here): the body
// of every REST answer: a status code, a message and the entries of one entity class. The
// resources turn it into JSON or XML (com.cyteto.v20.rest.restlet.BsmResource).
package com.cyteto.bsm.api.rest;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.locale.Translator;

import java.util.ArrayList;
import java.util.List;

public class Reply<T> {

   private StatusCode statusCode = StatusCode.OK;
   private String message;
   private String longMessage;
   private Class<T> entityClass;
   private int maxEntryCount = -1;
   private final List<T> entries = new ArrayList<T>();
   private String schemaBaseUrl;

   public Reply( Class<T> entityClass ) {
      this.entityClass = entityClass;
   }

   /**
    * Holds at most maxEntryCount entries; further ones are dropped. -1 (or any negative count)
    * means no limit.
    */
   public Reply( Class<T> entityClass, int maxEntryCount ) {
      this.entityClass = entityClass;
      this.maxEntryCount = maxEntryCount;
   }

   public Reply( StatusCode statusCode, String message ) {
      this.statusCode = statusCode;
      this.message = message;
   }

   public Reply( StatusCode statusCode, String message, String longMessage ) {
      this( statusCode, message );
      this.longMessage = longMessage;
   }

   /** Takes over status and message of another reply (e.g. Reply.notFound). */
   public Reply( Reply<?> other ) {
      this.statusCode = other.statusCode;
      this.message = other.message;
      this.longMessage = other.longMessage;
   }

   public Reply( Throwable ex, Translator translator ) {
      this.statusCode = statusFor( ex );
      this.message = messageFor( ex );
   }

   public Reply( Throwable ex, Application application ) {
      this.statusCode = statusFor( ex );
      this.message = messageFor( ex );
   }

   static StatusCode statusFor( Throwable ex ) {
      if( ex instanceof DataNotFoundException ) {
         return StatusCode.DATA_NOT_FOUND;
      }
      if( ex instanceof AccessException ) {
         return StatusCode.ACCESS_DENIED;
      }
      return StatusCode.SYSTEM_ERROR;
   }

   static String messageFor( Throwable ex ) {
      return ex.getMessage() != null ? ex.getMessage() : ex.toString();
   }

   public static <T> EntityReply<T> notFound( String what ) {
      return new EntityReply<T>( StatusCode.DATA_NOT_FOUND, "Not found: " + what );
   }

   public static <T> EntityReply<T> unsupported() {
      return new EntityReply<T>( StatusCode.UNSUPPORTED_OPERATION, "Operation is not supported" );
   }

   /** Adds an entry unless the maximum entry count is reached. */
   public boolean add( T entry ) {
      if( maxEntryCount >= 0 && entries.size() >= maxEntryCount ) {
         return false;
      }
      entries.add( entry );
      return true;
   }

   public int size() {
      return entries.size();
   }

   public int getSize() {
      return entries.size();
   }

   public T get( int index ) {
      return entries.get( index );
   }

   /** The first entry, or null. */
   public T getEntity() {
      return entries.isEmpty() ? null : entries.get( 0 );
   }

   /** Makes the entity the only entry. */
   public void setEntity( T entity ) {
      entries.clear();
      entries.add( entity );
   }

   public List<T> getEntries() {
      return entries;
   }

   public Class<T> getEntityClass() {
      return entityClass;
   }

   public int getMaxEntryCount() {
      return maxEntryCount;
   }

   public StatusCode getStatusCode() {
      return statusCode;
   }

   public void setStatusCode( StatusCode statusCode ) {
      this.statusCode = statusCode;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage( String message ) {
      this.message = message;
   }

   public void setLongMessage( String longMessage ) {
      this.longMessage = longMessage;
   }

   public boolean isOk() {
      return statusCode == StatusCode.OK;
   }

   public boolean isError() {
      return statusCode != null && statusCode.isError();
   }

   public String getSchemaBaseUrl() {
      return schemaBaseUrl;
   }

   public void setSchemaBaseUrl( String schemaBaseUrl ) {
      this.schemaBaseUrl = schemaBaseUrl;
   }

}
