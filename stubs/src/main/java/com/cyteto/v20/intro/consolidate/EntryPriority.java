// Stand-in for the platform's intro page consolidation (not in this repository): EntryPriority.
package com.cyteto.v20.intro.consolidate;

public enum EntryPriority {
   ;
}
