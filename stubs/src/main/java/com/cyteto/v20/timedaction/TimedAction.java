// Stand-in for the platform's stored timed action (host program not in this repository): a planned
// action that recurs from its first occurrence on.
package com.cyteto.v20.timedaction;

import java.util.Date;

public interface TimedAction extends PlannedAction {

   /** When the action ran (or runs) first. */
   public Date getFirstOccurrence();

}
