// Stand-in for the platform's consolidator (not in this repository): AbstractConsolidator.
package com.cyteto.v20.consolidator.base;

public abstract class AbstractConsolidator {
}
