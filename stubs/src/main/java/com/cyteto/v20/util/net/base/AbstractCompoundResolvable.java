// Stand-in for the platform's resolution network (com.cyteto.v20.util.net; the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.net.base;

import java.util.ArrayList;
import java.util.List;

import com.cyteto.v20.util.net.Resolvable;

/**
 * Combines the results of several nodes. With AND it is resolved once every node is, with OR once
 * any node is; the result is computed from the nodes resolved so far.
 */
public abstract class AbstractCompoundResolvable<T> implements Resolvable<T> {

   public enum Compound { AND, OR }

   protected final Compound compound;
   protected final List<Resolvable<? extends T>> nodes = new ArrayList<Resolvable<? extends T>>();

   protected AbstractCompoundResolvable( Compound compound ) {
      this.compound = compound;
   }

   public void add( Resolvable<? extends T> node ) {
      nodes.add( node );
   }

   @Override
   public boolean hasResult() {
      if ( compound == Compound.AND ) {
         for ( Resolvable<? extends T> node : nodes )
            if ( !node.hasResult() )
               return false;
         return true;
      }
      for ( Resolvable<? extends T> node : nodes )
         if ( node.hasResult() )
            return true;
      return false;
   }

   @Override
   public T getResult() {
      if ( !hasResult() )
         return null;
      List<T> results = new ArrayList<T>();
      for ( Resolvable<? extends T> node : nodes )
         if ( node.hasResult() )
            results.add( node.getResult() );
      return combine( results );
   }

   /**
    * The compound's result from the results of its resolved nodes (possibly none).
    */
   protected abstract T combine( List<T> results );

}
