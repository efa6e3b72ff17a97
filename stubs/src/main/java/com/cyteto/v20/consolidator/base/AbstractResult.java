// Stand-in for the platform's consolidator (not in this repository): what a consolidation sums up,
// one document at a time.
package com.cyteto.v20.consolidator.base;

import com.cyteto.v20.document.Document;

public abstract class AbstractResult {

   /** Takes one document into the result; false ends the run. */
   public abstract boolean iterate( Document document, boolean useAccessControl );

   /** Called after the last document; nothing to do by default. */
   public void finish() {
   }
}
