/*
 * Shows a public holiday as a read-only whole-day entry in the consolidated overview. createEntry
 * takes the holiday's date, builds a click action from its id, and marks the entry closed once the
 * date is before today. All permission flags are false, and close, reopen and remove do nothing.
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

import de.norvovex.calendar.Holiday;

import java.util.Date;

public class BankHolidayEntry
	extends AbstractConsolidateEntry
{


	/**
	 * The holiday entity is not stored; the entry keeps only what it passes to the superclass,
	 * with every permission flag false.
	 */
	public BankHolidayEntry( Holiday entity,
		ConsolidatePlugin plugin,
		Date time,
		Date endTime,
		boolean hasTime,
		Action action,
		EntryPriority priority,
		boolean closed )
	{

		super( plugin,
			time,
			endTime,
			hasTime,
			action,
			priority,
			closed,
			false,
			false,
			false,
                        false);

	}


	public static BankHolidayEntry createEntry( ConsolidatePlugin plugin,
	Holiday entity, Date today, LocalizedString caption)
	{

                // The holiday date passes through DateTime to get a java.util.Date for the
                // superclass and for the comparison with today.
                Date time = new DateTime( entity.getDate() ).getTime();

                // Holidays are always whole-day entries.
                boolean hasTime = false;

                Action action = new Action( entity.getId(),
                        caption,
                        entity.getId(),
                        true,
                        true,
                        null,
                        null,
                        null,
                        null,
                        "windmill_i1_16.gif",
                        null,
                        (byte) 5 );

                // With today on the 10th, a holiday on the 9th is closed and one on the 10th is
                // still open.
                return new BankHolidayEntry( entity,
                        plugin,
                        time,
                        null,
                        hasTime,
                        action,
                        EntryPriority.PRIORITY_DEFAULT,
                        time.before(today) );

	}


	/**
	 * A holiday's state follows only from its date, so closing, reopening and removing have no
	 * effect.
	 */
	public void close() throws ApplicationException, DatastoreException
	{

		// Not possible

	}


	public void reopen() throws ApplicationException, DatastoreException
	{

		// Not possible

	}


	public void remove() throws ApplicationException, DatastoreException
	{

		// Not possible

	}

}
