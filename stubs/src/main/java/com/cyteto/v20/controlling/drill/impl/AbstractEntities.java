// Stand-in for the platform's controlling drill-down (not in this repository): base of the entity
// sets; holds the entities without duplicates.
package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.controlling.drill.DrillEntities;
import com.cyteto.v20.controlling.drill.DrillInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

public abstract class AbstractEntities implements DrillEntities {

   protected final Collection instances = new LinkedHashSet();

   public Collection getInstances() {
      return instances;
   }

   @SuppressWarnings( "unchecked" )
   public void add( DrillInstance drillInstance ) {
      instances.add( drillInstance );
   }

   @SuppressWarnings( "unchecked" )
   public Collection getValues() {
      Collection values = new ArrayList();
      for( Object instance : instances ) {
         values.add( ( (DrillInstance)instance ).getValue() );
      }
      return values;
   }
}
