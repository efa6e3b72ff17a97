// Stand-in for the platform's REST layer (com.cyteto.bsm.api.rest, not available here): a reply
// about single entities (read, create, update) or an error reply.
package com.cyteto.bsm.api.rest;

import com.cyteto.v20.application.Application;

public class EntityReply<T> extends Reply<T> {

   public EntityReply( Class<T> entityClass ) {
      super( entityClass );
   }

   public EntityReply( Class<T> entityClass, T entity ) {
      super( entityClass );
      add( entity );
   }

   public EntityReply( Reply<?> other ) {
      super( other );
   }

   public EntityReply( StatusCode statusCode, String message ) {
      super( statusCode, message );
   }

   public EntityReply( Throwable ex, Application application ) {
      super( ex, application );
   }

}
