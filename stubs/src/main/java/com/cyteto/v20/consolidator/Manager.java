// Stand-in for the platform's consolidator (not in this repository): runs requested consolidations
// and hands out their results.
package com.cyteto.v20.consolidator;

import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.consolidator.base.SimpleRequest;

public class Manager {

   public Manager() {
   }

   /**
    * The result of the requested consolidation, computed now (so never older than maxAge); the
    * timeout is not needed for a run in the caller's thread.
    */
   public static AbstractResult waitForResult( SimpleRequest request, long maxAge, long timeout ) {
      return request.getConsolidator().consolidate( false );
   }
}
