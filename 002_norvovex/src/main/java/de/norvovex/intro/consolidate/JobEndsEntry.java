/*
 * Builds consolidate entries for the planned end dates of jobs. createEntry derives the date, a
 * time-of-day flag and an open action from the job. The constructor passes false for the three
 * flags after the open flag, so the only permission taken from the job is read access. close,
 * reopen and remove do nothing.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.intro.consolidate.AbstractConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.intro.consolidate.EntryPriority;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel2.entities.Job;

import java.util.Calendar;
import java.util.Date;

/**
 * A consolidate entry for ending jobs.
 *
 */
public class JobEndsEntry extends AbstractConsolidateEntry {

	/**
	 * Private, so entries are only built through createEntry.
	 */
	private JobEndsEntry( Job workPackage, ConsolidatePlugin plugin,
		Date date, Date endDate, boolean hasTime, Action action, EntryPriority priority, boolean open ) {
		
		super( plugin, date, endDate, hasTime, action, priority, open, false, false, false, workPackage.getReadAllowed() );
	}


	public static JobEndsEntry createEntry( ConsolidatePlugin plugin, Job workPackage, LocalizedString caption )
		throws DataNotFoundException {

		final Date date = workPackage.getEndDatePlanning();
		final DateTime d = new DateTime( date );
		// Midnight means date only: an end of 09:30 gives true, 00:00 gives false, and seconds are
		// ignored, so 00:00:45 also gives false.
		final boolean hasTime = d.get( Calendar.HOUR_OF_DAY ) != 0 || d.get( Calendar.MINUTE) != 0;
		// The job id is passed as two Action arguments; JobEndsPlugin.actionPerformed reads its
		// action command as a job key.
		final Action action = new Action( workPackage.getId(), caption, workPackage.getId(), true, true,
			null, null, null, null, "job_i1_16.gif", null, (byte) 5 );

		// No end date is given, and the entry is open when getNull_Closed() returns false.
		return new JobEndsEntry( workPackage, plugin, date, null, hasTime, action,
			EntryPriority.PRIORITY_DEFAULT, !workPackage.getNull_Closed() );
	}


	public void close() {
	}


	public void reopen() {
	}	


	public void remove() {
	}
}

// EOF
