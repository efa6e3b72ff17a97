// Stand-in for the platform's resolution network (com.cyteto.v20.util.net; the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.net.base;

import com.cyteto.v20.util.net.Resolvable;

/**
 * A value known from the start: resolved when it is not null.
 */
public class SimpleResolvable<T> implements Resolvable<T> {

   protected T value;

   public SimpleResolvable( T value ) {
      this.value = value;
   }

   @Override
   public boolean hasResult() {
      return value != null;
   }

   @Override
   public T getResult() {
      return value;
   }

   @Override
   public String toString() {
      return String.valueOf( value );
   }

}
