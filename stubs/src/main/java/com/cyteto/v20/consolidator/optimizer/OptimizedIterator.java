// Stand-in for the platform's consolidator (not in this repository): restrictions (value ranges of
// fields) that let a consolidation skip documents.
package com.cyteto.v20.consolidator.optimizer;

public class OptimizedIterator {
}
