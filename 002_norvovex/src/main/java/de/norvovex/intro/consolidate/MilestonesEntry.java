/*
 * Builds consolidate entries for milestone dates. createEntry derives the date, a time-of-day flag
 * and an open action from the milestone. The constructor passes false for the update, edit and
 * remove flags, so only read access comes from the milestone. close, reopen and remove do nothing.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.intro.consolidate.AbstractConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.intro.consolidate.EntryPriority;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel2.entities.Milestone;

import java.util.Calendar;
import java.util.Date;

/**
 * A consolidate entry for milestones.
 *
 */
public class MilestonesEntry extends AbstractConsolidateEntry {

	/**
	 * Public, so entries can be built without going through createEntry.
	 */
	public MilestonesEntry( Milestone milestone, ConsolidatePlugin plugin,
		Date date, Date endDate, boolean hasTime, Action action, EntryPriority priority, boolean open ) {
		
		super( plugin, date, endDate, hasTime, action, priority, open, false, false, false, milestone.getReadAllowed() );
	}


	public static MilestonesEntry createEntry( ConsolidatePlugin plugin, Milestone milestone, Date today, LocalizedString caption ) {

		final Date date = milestone.getDate();
		final DateTime d = new DateTime( date );
		// A milestone at 00:00 counts as date only; one at 16:15 gives true.
		final boolean hasTime = d.get( Calendar.HOUR_OF_DAY ) != 0 || d.get( Calendar.MINUTE) != 0;
		final Action action = new Action( milestone.getId(), caption, milestone.getId(), true, true,
			null, null, null, null, "milestone_i1_16.gif", null, (byte) 5 );

		// No end date is given, and the flag after the priority is false for every milestone.
		return new MilestonesEntry( milestone, plugin, date, null, hasTime, action, EntryPriority.PRIORITY_DEFAULT, false );
	}


	public void close() {
	}


	public void reopen() {
	}


	public void remove() {
	}
}

// EOF
