// Stand-in for the platform's consolidator (not in this repository): a request for the result of a
// consolidation, made by an application.
package com.cyteto.v20.consolidator.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.consolidator.optimizer.OptimizedIterator;

public class SimpleRequest {

   private final AbstractConsolidator consolidator;
   private final Application application;
   private OptimizedIterator optimization;

   public SimpleRequest( AbstractConsolidator consolidator, Application application ) {
      this.consolidator = consolidator;
      this.application = application;
   }

   public AbstractConsolidator getConsolidator() {
      return consolidator;
   }

   public Application getApplication() {
      return application;
   }

   /** Restricts the documents the run looks at. */
   public void setOptimization( OptimizedIterator optimization ) {
      this.optimization = optimization;
   }
}
