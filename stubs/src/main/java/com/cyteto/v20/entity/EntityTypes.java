// Stand-in for the platform's set of entity types com.cyteto.v20.entity.EntityTypes (the platform
// is not available here).
package com.cyteto.v20.entity;

import java.util.List;

/**
 * All entity types a realm knows, looked up by name.
 */
public interface EntityTypes {

   public EntityType get( String name ) throws ClassNotFoundException;

   public List getAll();

   public boolean has( String typeName );

}
