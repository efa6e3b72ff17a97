/*
 * Wraps a calendar TimeEntry as a consolidate entry spanning its start and end dates. createEntry
 * works out whether a clock time is shown, builds the click action and marks past appointments as
 * closed. close and reopen do nothing, while remove deletes the time entry.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.intro.consolidate.AbstractConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.intro.consolidate.EntryPriority;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel2.entities.TimeEntry;

import java.util.Calendar;
import java.util.Date;

public class DatesEntry extends AbstractConsolidateEntry {

	private TimeEntry timeEntry;

	public DatesEntry(TimeEntry timeEntry, ConsolidatePlugin plugin,
			Date time, Date endTime, boolean hasTime, Action action,
			EntryPriority priority, boolean closed) {
		
		// Both update-related flags are fixed to false; only the remove and read flags follow the
		// entity's permissions.
		super(plugin, time, endTime, hasTime, action, priority, closed, false, false, timeEntry
                .getRemoveAllowed(), timeEntry.getReadAllowed());
		
		this.timeEntry = timeEntry;
	}

	
	public static DatesEntry createEntry(ConsolidatePlugin plugin,
										 TimeEntry timeEntry,
										 Date today,
										 LocalizedString caption) {
		
		Date time = timeEntry.getDate();
		Date timeEnd = timeEntry.getDateEnd();

		DateTime dateTime = new DateTime(time);
		DateTime dateTimeEnd = new DateTime(timeEnd);
		// A clock time on either end is enough: a start of 00:00 and an end of 14:00 gives true.
		boolean hasTime =
				dateTime.get(Calendar.HOUR_OF_DAY) != 0
				|| dateTime.get(Calendar.MINUTE) != 0
				|| dateTimeEnd.get(Calendar.HOUR_OF_DAY) != 0
				|| dateTimeEnd.get(Calendar.MINUTE) != 0;

		Action action = new Action(
								timeEntry.getId(),
								caption,
								timeEntry.getId(),
								true, true, null, null, null, null,
								"calendar_i1_16.gif", null,
								(byte) 5);


		// closed comes from the start date alone: an appointment starting before today counts as
		// done.
		return new DatesEntry(timeEntry, plugin, time, timeEnd, hasTime,
				action, EntryPriority.PRIORITY_DEFAULT, time.before(today));
	}


	public void close() {
		// not possible
	}

	public void reopen() {
		// not possible
	}

	public boolean getMayRemove() {
		return false;
	}

	public void remove() throws ApplicationException, DatastoreException {
		timeEntry.remove();
	}

}
