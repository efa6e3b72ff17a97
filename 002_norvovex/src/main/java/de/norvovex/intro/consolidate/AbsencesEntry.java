/*
 * Turns a WorkingTime record into a read-only entry in the consolidated overview. createEntry
 * derives the date, a click action and the closed state, which it computes from the date. The
 * entry cannot be edited, closed, reopened or removed.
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

public class AbsencesEntry
        extends AbstractConsolidateEntry {


    /**
     * The entity is not kept; all four permission flags passed to the superclass are false, unlike
     * ActionsEntry, which takes them from the entity's rights.
     */
    public AbsencesEntry(WorkingTime entity,
            ConsolidatePlugin plugin,
            Date time,
            Date endTime,
            boolean hasTime,
            Action action,
            EntryPriority priority,
            boolean closed) {
        super(plugin,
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


    public static AbsencesEntry createEntry(ConsolidatePlugin plugin,
            WorkingTime entity, Date today, LocalizedString caption) {

        // No end time is passed, so the entry covers a single date.
        Date time = entity.getDate();

        // Absences are always shown as whole-day entries without a time of day.
        boolean hasTime = false;

        // The entity id is used both as the action id and as its command.
        Action action =
                new Action(entity.getId(),
                caption,
                entity.getId(),
                true,
                true,
                null,
                null,
                null,
                null,
                "leave_i1_16.gif",
                null,
                (byte) 5);

        // An absence dated before today counts as closed: with today on the 10th, an entry on the
        // 9th is closed and one on the 10th is open.
        return new AbsencesEntry(entity,
                plugin,
                time,
                null,
                hasTime,
                action,
                EntryPriority.PRIORITY_DEFAULT,
                time.before(today));

    }


    /**
     * Closed state comes only from the date, so closing, reopening and removing do nothing.
     */
    public void close() throws ApplicationException, DatastoreException {

        // Not possible

    }


    public void reopen() throws ApplicationException, DatastoreException {

        // Not possible

    }


    public void remove() throws ApplicationException, DatastoreException {

        // Not possible

    }

}
