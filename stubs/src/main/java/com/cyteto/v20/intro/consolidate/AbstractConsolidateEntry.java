// Stand-in for the platform's intro page consolidation (not in this repository): base of the intro
// page entries, holding date, action, priority, state and permissions.
package com.cyteto.v20.intro.consolidate;

import java.util.Date;

public abstract class AbstractConsolidateEntry implements ConsolidateEntry {

   private final ConsolidatePlugin plugin;
   private final Date date;
   private final Date endDate;
   private final boolean hasTime;
   /** The action that opens the entry (an application action). */
   private final Object action;
   private final EntryPriority priority;
   private final boolean closed;
   private final boolean mayClose;
   private final boolean mayReopen;
   private final boolean mayRemove;
   private final boolean mayRead;

   public AbstractConsolidateEntry( ConsolidatePlugin plugin, Date date, Date endDate, boolean hasTime, Object action,
         EntryPriority priority, boolean closed, boolean mayClose, boolean mayReopen, boolean mayRemove, boolean mayRead ) {
      this.plugin = plugin;
      this.date = date;
      this.endDate = endDate;
      this.hasTime = hasTime;
      this.action = action;
      this.priority = priority;
      this.closed = closed;
      this.mayClose = mayClose;
      this.mayReopen = mayReopen;
      this.mayRemove = mayRemove;
      this.mayRead = mayRead;
   }

   public boolean getMayRemove() {
      return mayRemove;
   }
}
