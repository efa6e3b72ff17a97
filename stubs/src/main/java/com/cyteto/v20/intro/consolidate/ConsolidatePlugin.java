// Stand-in for the platform's intro page consolidation (not in this repository): a source of dated
// entries (dates, todos, job ends, ...) that the intro page collects for a time span.
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.List;

public interface ConsolidatePlugin {

   String getName();

   /** The entries between begin and end; closed ones too when allEntries. */
   List<? extends ConsolidateEntry> loadEntries( Date begin, Date end, boolean allEntries );

   /** The earliest open entry before today, null when there is none. */
   Date findEarliestOverdue();

   boolean getSupportsNewEntry();

   void createNew( DateTime day, String title );

   boolean getSupportsAutoClose();

   void actionPerformed( ActionEvent event ) throws Exception;
}
