/*
 * Turns an Action entity into an overview entry that can be closed, reopened and removed. The
 * entity's checked flag is the entry's closed state. close and reopen flip that flag and save the
 * entity, and remove deletes the entity. The entity's update, remove and read rights become the
 * entry's permission flags.
 */
package de.norvovex.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.intro.consolidate.AbstractConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.intro.consolidate.EntryPriority;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel2.entities.Action;
import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;

import java.util.Calendar;
import java.util.Date;

public class ActionsEntry
        extends AbstractConsolidateEntry {

    /**
     * Kept for close, reopen and remove, which change and save this entity directly.
     */
    private Action entity;


    public ActionsEntry(Action entity,
            ConsolidatePlugin plugin,
            Date time,
            Date endTime,
            boolean hasTime,
            com.cyteto.v20.application.Action action,
            EntryPriority priority,
            boolean closed) {
        // The update right is passed twice, filling two separate permission slots of the
        // superclass.
        super(plugin,
                time,
                endTime,
                hasTime,
                action,
                priority,
                closed,
                entity.getUpdateAllowed(),
                entity.getUpdateAllowed(),
                entity.getRemoveAllowed(),
                entity.getReadAllowed());
        this.entity = entity;

    }


    public static ActionsEntry createEntry(Application application,
        ConsolidatePlugin plugin,
        Action entity,
        LocalizedString caption) {

        Date time = entity.getDate();

        DateTime dateTime = new DateTime(time);

        // A timestamp at exactly midnight counts as having no time: 09:30 gives true and 00:00
        // gives false.
        boolean hasTime = (dateTime.get(Calendar.HOUR_OF_DAY) != 0
                || dateTime.get(Calendar.MINUTE) != 0);

        String contactName = "";

        try {

            Contact contact = entity.getContact();

            if (contact != null) {

                contactName = contact.getCaption(false);

            }

        }
        catch (DataNotFoundException e) {
            // No contact
        }

        String customerName = "";


        DocumentTemplate actionTemplate = application.getTemplate("Action");

        Value set = actionTemplate.getField("Customer").getProperty("SetCustomer");

        if (set != null && !set.isNull() && set.booleanValue()) {

            try {
                Customer customer = entity.getCustomer();

                if (customer != null) {
                    customerName = customer.getCaption(false) + " ";
                }

            }
            catch (DataNotFoundException ex) {
                //no customer
            }

        }

        com.cyteto.v20.application.Action action =
                new com.cyteto.v20.application.Action(entity.getId(),
                caption,
                entity.getId(),
                true,
                true,
                null,
                null,
                null,
                null,
                "phone_i1_16.gif",
                null,
                (byte) 5);

        // The entry counts as closed when the action is checked.
        return new ActionsEntry(entity,
                plugin,
                time,
                null,
                hasTime,
                action,
                EntryPriority.PRIORITY_DEFAULT,
                entity.getChecked());

    }


    public void close() throws ApplicationException, DatastoreException {

        entity.setChecked(true);

        entity.save();

    }


    public void reopen() throws ApplicationException, DatastoreException {

        entity.setChecked(false);

        entity.save();

    }


    /**
     * Reports removal as not allowed, whatever remove right the entity has.
     */
    public boolean getMayRemove() {

        return false;

    }


    /**
     * Deletes the underlying action itself, not just the overview entry.
     */
    public void remove() throws ApplicationException, DatastoreException {

        entity.remove();

    }

}
