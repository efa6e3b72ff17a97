// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): a module of
// the REST API as the System module lists it (/{format}/System/Module).
package com.cyteto.v20.rest.modules.system;

import java.util.ArrayList;
import java.util.List;

public class Module {

   private String id;
   private List<String> entities = new ArrayList<String>();

   public String getId() {
      return id;
   }

   public void setId( String id ) {
      this.id = id;
   }

   /** Each entity as "Name (list, create, read, update, delete)" with what it offers. */
   public List<String> getEntities() {
      return entities;
   }

   public void setEntities( List<String> entities ) {
      this.entities = entities;
   }

}
