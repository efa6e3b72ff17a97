// Stand-in for the platform's intro page consolidation (not in this repository): ConsolidatePlugin.
package com.cyteto.v20.intro.consolidate;

public interface ConsolidatePlugin {
}
