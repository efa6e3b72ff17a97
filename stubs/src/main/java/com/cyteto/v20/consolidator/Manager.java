// Stand-in for the platform's consolidator (not in this repository): runs requested consolidations
// and hands out their results.
package com.cyteto.v20.consolidator;

import com.cyteto.v20.consolidator.base.AbstractResult;
import com.cyteto.v20.consolidator.base.SimpleRequest;
import com.cyteto.v20.util.TimeoutException;

public class Manager {

   public Manager() {
   }

   /**
    * The result of the requested consolidation, computed now (so never older than maxAge); a run in
    * the caller's thread always ends with its result, so the timeout is never reached here.
    */
   public static AbstractResult waitForResult( SimpleRequest request, long maxAge, long timeout )
      throws TimeoutException {
      return request.getConsolidator().consolidate( false );
   }
}
