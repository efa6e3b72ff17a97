// Stand-in for the platform's resolution network (com.cyteto.v20.util.net; the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.net.impl;

import java.util.ArrayList;
import java.util.List;

import com.cyteto.v20.util.net.Observable;
import com.cyteto.v20.util.net.Observer;

public class ObservableImpl<V, C> implements Observable<V, C> {

   private V value;
   private final List<Observer<V, C>> observers = new ArrayList<Observer<V, C>>();

   public ObservableImpl( V value ) {
      this.value = value;
   }

   @Override
   public V getValue() {
      return value;
   }

   @Override
   public void setValue( V value, C context ) {
      this.value = value;
      for ( Observer<V, C> observer : new ArrayList<Observer<V, C>>( observers ) )
         observer.valueChanged( this, context );
   }

   @Override
   public void addObserver( Observer<V, C> observer ) {
      observers.add( observer );
   }

   @Override
   public String toString() {
      return String.valueOf( value );
   }

}
