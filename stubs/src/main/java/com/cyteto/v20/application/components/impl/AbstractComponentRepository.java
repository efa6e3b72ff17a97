// Stand-in for the platform's component repository base (host program not in this repository).
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.Component;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of component classes that the host creates; subclasses fill it in addClasses.
 */
public abstract class AbstractComponentRepository {

   private Set<Class<? extends Component>> classes;

   protected abstract void addClasses( Set<Class<? extends Component>> classes );

   public abstract boolean isServerContext();

   public abstract boolean isClientContext();

   /**
    * The registered classes in the order they were added (read by the host).
    */
   public synchronized Set<Class<? extends Component>> getComponentClasses() {
      if( classes == null ) {
         Set<Class<? extends Component>> set = new LinkedHashSet<Class<? extends Component>>();
         addClasses( set );
         classes = Collections.unmodifiableSet( set );
      }
      return classes;
   }

}
