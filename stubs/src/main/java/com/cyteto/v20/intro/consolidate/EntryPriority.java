// Stand-in for the platform's intro page consolidation (not in this repository): the priority of an
// entry on the intro page.
package com.cyteto.v20.intro.consolidate;

public enum EntryPriority {

   PRIORITY_DEFAULT
}
