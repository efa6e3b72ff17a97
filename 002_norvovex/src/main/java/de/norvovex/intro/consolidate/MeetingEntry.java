/*
 * Wraps a Meeting in a consolidate entry whose update and remove permissions come from the
 * meeting. close sets the meeting's closed flag and saves it, remove deletes the meeting, and
 * reopen does nothing. getMayRemove returns false whatever the meeting allows. Entries are built
 * only through createEntry, since the constructor is private.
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

import de.norvovex.pmkernel2.entities.Meeting;

import java.util.Calendar;
import java.util.Date;

/**
 * A consolidate entry for meetings.
 *
 */
public class MeetingEntry extends AbstractConsolidateEntry {

	/**
	 * Kept so that close and remove act on the entity the entry was built from.
	 */
	private Meeting meeting;

	private MeetingEntry( Meeting meeting, ConsolidatePlugin plugin,
		Date date, Date endDate, boolean hasTime, Action action, EntryPriority priority, boolean closed ) {
		
		// The meeting's update permission is used for two of the flags, its remove and read
		// permissions for the last two.
		super( plugin, date, endDate, hasTime, action, priority, closed,
			meeting.getUpdateAllowed(),
			meeting.getUpdateAllowed(),
			meeting.getRemoveAllowed(),
			meeting.getReadAllowed() );

		this.meeting = meeting;
	}


	public void close() throws ApplicationException, DatastoreException {
		
		// The flag is set before saving so that the change is stored.
		meeting.setClosed( true );
		meeting.save();
	}

	@Override
	public boolean getMayRemove() {
		return false;
	}

	@Override
	public void remove() throws ApplicationException, DatastoreException {
		
		meeting.remove();
	}

	public void reopen() throws ApplicationException, DatastoreException {
		
	}

	public static MeetingEntry createEntry( ConsolidatePlugin plugin, Meeting meeting, LocalizedString caption ) {
			
		final Date date = meeting.getStart();
		final DateTime d = new DateTime( date );
		// An hour or minute other than zero marks a time of day: a 14:00 start gives true, a 00:00
		// start gives false.
		final boolean hasTime = d.get( Calendar.HOUR_OF_DAY ) != 0 || d.get( Calendar.MINUTE) != 0;
		// Unlike job and milestone entries, meeting entries carry an end date.
		final Date end = meeting.getEnd();
		final Action action = new Action( meeting.getId(), caption, meeting.getId(), true, true,
				null, null, null, null, "editmode_i1_16.gif", null, (byte) 5 );

		// The entry counts as closed when the meeting's closed flag is set.
		return new MeetingEntry( meeting, plugin, date, end, hasTime, action, EntryPriority.PRIORITY_DEFAULT, meeting.getClosed() );
	}
}

// EOF
