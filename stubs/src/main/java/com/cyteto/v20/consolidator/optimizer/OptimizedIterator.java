// Stand-in for the platform's consolidator (not in this repository): OptimizedIterator.
package com.cyteto.v20.consolidator.optimizer;

public class OptimizedIterator {
}
