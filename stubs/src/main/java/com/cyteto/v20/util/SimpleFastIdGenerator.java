// Stand-in for the platform's com.cyteto.v20.util.SimpleFastIdGenerator (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

/**
 * Ids made from the clock, unique in this program and after a restart (they grow with time).
 */
public class SimpleFastIdGenerator {

   /** Shared by all generators so that two of them never hand out the same id. */
   private static long last = 0;

   public String newId() {
      synchronized( SimpleFastIdGenerator.class ) {
         last = Math.max( last + 1, System.currentTimeMillis() * 1000 );
         return Long.toString( last, 36 );
      }
   }

}
