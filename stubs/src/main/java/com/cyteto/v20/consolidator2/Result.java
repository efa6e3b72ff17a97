// Stand-in for the platform's consolidator (not in this repository): the figures a consolidator
// sums up for one request while it runs over the documents.
package com.cyteto.v20.consolidator2;

public interface Result {

   /** A new, empty result of the same kind. */
   Result createNewInitialResult();
}
