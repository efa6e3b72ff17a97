// Stand-in for the platform's com.cyteto.v20.util.RegisteredSet (the platform is not available here):
// a set of things registered somewhere else; each one taken out of the set (remove, clear) is handed
// to unregister, which a subclass fills. Holds only the members the project calls.
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.HashSet;

public class RegisteredSet extends HashSet<Object> {

   private static final long serialVersionUID = 1L;

   /** Undoes the registration of the object (nothing here). */
   public void unregister( Object object ) {
   }

   public boolean remove( Object object ) {
      boolean removed = super.remove( object );
      if( removed ) {
         unregister( object );
      }
      return removed;
   }

   public void clear() {
      for( Object object : new ArrayList<Object>( this ) ) {
         remove( object );
      }
   }

}
