// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): a module of
// the REST API: a name (the path segment after the format) and its entities.
package com.cyteto.v20.rest;

import java.util.ArrayList;
import java.util.List;

public class Module {

   protected String name;

   protected List<Entity> entities = new ArrayList<Entity>();

   public String getName() {
      return name;
   }

   public List<Entity> getEntities() {
      return entities;
   }

}
