// Stand-in for the platform's entity type com.cyteto.v20.entity.EntityType (the platform is not
// available here).
package com.cyteto.v20.entity;

/**
 * A kind of entity; its name is the type of the documents that hold such entities.
 */
public interface EntityType {

   public String getName();

   /**
    * The class that wraps a document of this type; it has a constructor (EntityRealm, Document).
    */
   public Class getDefaultImplementation();

}
