// Stand-in for the platform's intro page consolidation (not in this repository): AbstractConsolidateEntry.
package com.cyteto.v20.intro.consolidate;

public abstract class AbstractConsolidateEntry implements ConsolidateEntry {
}
