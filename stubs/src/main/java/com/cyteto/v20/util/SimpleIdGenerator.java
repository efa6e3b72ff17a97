// Stand-in for the platform's com.cyteto.v20.util.SimpleIdGenerator (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util;

/**
 * Ids 1, 2, 3 ... unique within one generator.
 */
public class SimpleIdGenerator {

   private long last = 0;

   public synchronized long newId() {
      return ++last;
   }

}
