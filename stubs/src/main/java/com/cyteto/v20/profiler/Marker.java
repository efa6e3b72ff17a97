// Stand-in for the platform's profiler (not in this repository): a named marker that counts how
// often a block was entered and the time spent inside it.
package com.cyteto.v20.profiler;

public class Marker {

   private final String name;
   private int depth;
   private long started;
   private long count;
   private long nanos;

   public Marker( String name ) {
      this.name = name;
   }

   public synchronized void enter() {
      if( depth++ == 0 ) {
         started = System.nanoTime();
      }
      count++;
   }

   public synchronized void leave() {
      if( depth > 0 && --depth == 0 ) {
         nanos += System.nanoTime() - started;
      }
   }

   public String toString() {
      return name + ": " + count + " calls, " + ( nanos / 1000000 ) + " ms";
   }
}
