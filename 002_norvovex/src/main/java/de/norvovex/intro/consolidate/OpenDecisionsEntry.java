/*
 * Wraps one OpenDecision as a consolidate-view entry dated at its follow-up date. createEntry
 * derives the timed flag, the click Action and the closed state from the entity. close and reopen
 * write the entity's Checked flag back and save it, and remove deletes the entity itself.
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

import de.norvovex.pmkernel2.entities.OpenDecision;

import java.util.Calendar;
import java.util.Date;

public class OpenDecisionsEntry extends AbstractConsolidateEntry {


    /**
     * The wrapped entity; close, reopen and remove all act on it and persist through it.
     */
    private OpenDecision openDecision;


    private OpenDecisionsEntry(
            OpenDecision openDecision,
            ConsolidatePlugin consolidatePlugin,
            Date date,
            Date endDate,
            boolean hasTime,
            Action action,
            EntryPriority entryPriority,
            boolean closed) {

        // The update permission fills two of the four permission arguments, followed by the remove
        // and read permissions.
        super(
                consolidatePlugin,
                date,
                endDate,
                hasTime,
                action,
                entryPriority,
                closed,
                openDecision.getUpdateAllowed(),
                openDecision.getUpdateAllowed(),
                openDecision.getRemoveAllowed(),
                openDecision.getReadAllowed() );

        this.openDecision = openDecision;

    }



    public static OpenDecisionsEntry createEntry(
            ConsolidatePlugin plugin,
            OpenDecision entity,
            LocalizedString caption ) {

        Date date = entity.getFollowUpDate();
        DateTime dateTime = new DateTime( date );
        // An entry counts as timed when the follow-up is not at midnight: 14:30 gives true and
        // 00:00 gives false, so a follow-up set exactly at midnight shows as an all-day entry.
        boolean hasTime =
                dateTime.get( Calendar.HOUR_OF_DAY ) != 0
                || dateTime.get( Calendar.MINUTE ) != 0;

        Action action = new Action(
                entity.getId(),
                caption,
                entity.getId(),
                true,
                true,
                null,
                null,
                null,
                null,
                "attention_i1_16.gif",
                null,
                (byte) 5
                );

        // Closed mirrors the Checked flag, the same flag that OpenDecisionsPlugin filters on when
        // closed entries are not loaded.
        OpenDecisionsEntry entry =
                new OpenDecisionsEntry( entity, plugin, date, null, hasTime, action, EntryPriority.PRIORITY_DEFAULT, entity.getChecked() );

        return entry;

    }



    public void close() throws ApplicationException,
            DatastoreException {

        openDecision.setChecked( true );
        openDecision.save();

    }



    public void reopen() throws ApplicationException,
            DatastoreException {

        // Undoes close by clearing Checked, so the decision matches the open-only query again.
        openDecision.setChecked( false );
        openDecision.save();

    }



    public boolean getMayRemove() {

        return false;

    }
    

    public void remove() throws ApplicationException,
            DatastoreException {

        openDecision.remove();

    }

}
