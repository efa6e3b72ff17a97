// Stand-in for the platform's entity realm com.cyteto.v20.entity.EntityRealm (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.entity;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import java.util.Collection;

/**
 * Creates entities from documents and finds stored entities by type and id.
 */
public interface EntityRealm {

   public Entity create( Document document );

   /**
    * The stored entity of that type and id, or null when there is none.
    */
   public Entity find( String clientId, EntityType type, String id );

   /**
    * The stored entity at the address, or null when there is none.
    */
   public default Entity find( String clientId, EntityAddress address ) {
      return find( clientId, address.getType(), address.getId() );
   }

   /**
    * All stored entities of that type.
    */
   public Collection findAll( Application application, EntityType type );

}
