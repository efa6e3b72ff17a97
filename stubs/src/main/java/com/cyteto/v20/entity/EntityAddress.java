// Stand-in for the platform's address of an entity com.cyteto.v20.entity.EntityAddress (the
// platform is not available here): the entity's type and id, written "Type:Id".
package com.cyteto.v20.entity;

public class EntityAddress {

   private final EntityType type;
   private final String id;

   public EntityAddress( EntityType type, String id ) {
      this.type = type;
      this.id = id;
   }

   /** The address of the entity. */
   public EntityAddress( Entity entity ) {
      this( entity.getEntityType(), entity.getId() );
   }

   public EntityType getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   public boolean equals( Object other ) {
      return other instanceof EntityAddress && toString().equals( other.toString() );
   }

   public int hashCode() {
      return toString().hashCode();
   }

   public String toString() {
      return type.getName() + ":" + id;
   }

}
