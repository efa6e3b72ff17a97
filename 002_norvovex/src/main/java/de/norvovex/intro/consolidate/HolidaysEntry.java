/*
 * Shows a WorkingTime record as a date-only consolidate entry that can't be edited, closed,
 * reopened or removed. createEntry takes the record's date and gives the entry a click action
 * carrying the record id. The entry counts as closed once that date is before today. The record
 * itself is not kept.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.intro.consolidate.AbstractConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.intro.consolidate.EntryPriority;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.entities.WorkingTime;

import java.util.Date;

public class HolidaysEntry extends AbstractConsolidateEntry {

	public HolidaysEntry(WorkingTime entry, ConsolidatePlugin plugin, Date time,
			Date endTime, boolean hasTime, Action action,
			EntryPriority priority, boolean closed) {
		
		// All four permission flags are false, and the close, reopen and remove methods below are
		// empty.
		super(plugin, time, endTime, hasTime, action, priority, closed, false, false, false, false);
	}

	
	public static HolidaysEntry createEntry(ConsolidatePlugin plugin,
                							WorkingTime entry,
                							Date today,
                							LocalizedString caption) {
		
		Date time = entry.getDate();

		// Always date-only, whatever clock time the record's date holds.
		boolean hasTime = false;

		Action action = new Action(entry.getId(), caption, entry
				.getId(), true, true, null, null, null, null,
				"windmill_i1_16.gif", null,
				(byte) 5);

		return new HolidaysEntry(entry, plugin, time, null, hasTime,
				action, EntryPriority.PRIORITY_DEFAULT, time.before(today));
	}


	public void close() throws ApplicationException, DatastoreException {
	}

	public void reopen() throws ApplicationException, DatastoreException {
	}

	public void remove() throws ApplicationException, DatastoreException {
	}

}
