// Stand-in for the platform's registry of relations
// com.cyteto.v20.document.relation.RelationManager (the platform is not available here).
package com.cyteto.v20.document.relation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The relations known to the server, by name.
 */
public class RelationManager {

   private static final RelationManager INSTANCE = new RelationManager();

   private final Map relations = new LinkedHashMap();

   private RelationManager() {
   }

   public static RelationManager getInstance() {
      return INSTANCE;
   }

   public synchronized void add( Relation relation ) {
      relations.put( relation.getName(), relation );
   }

   public synchronized Relation get( String name ) {
      return (Relation) relations.get( name );
   }

}
