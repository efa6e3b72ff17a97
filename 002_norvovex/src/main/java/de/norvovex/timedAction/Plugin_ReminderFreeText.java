/*
 * Sends a free-text reminder: each recipient gets the planned action's own subject and message,
 * and the localized "No Subject" caption replaces a null subject. The source document is not read,
 * and getSources returns null instead of a collection of documents.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_ReminderFreeText extends AbstractPlugin {

    public Plugin_ReminderFreeText(
        TimedActionPlugins timedActions
    ) {
        super( timedActions, "Reminder", RECIPIENTS_AS_DEFINED );
    }


    @Override
    public void performAction( 
        Application application, PlannedAction action, Document source,
        MailRecipient[] recipients,
        CollectedMails collectedMails
    ) {
        String subject = action.getMailSubject();
        if (subject == null) {
            subject = application.getCaption("TimedActions", "No Subject");
        }
        for ( int i = 0; i < recipients.length; i++ ) {

            // The subject string fills both of the first two text arguments, followed by the
            // action's message.
            collectedMails.add( 
                recipients[i],
                subject,
                subject,
                action.getMailMessage()
            );
        }
    }


    /**
     * Empty variant with a User recipient; mails come only from the array variant.
     */
    public void performAction( 
        Application application,
        PlannedAction action,
        Document source,
        User recipient,
        CollectedMails mails
    ) {
    }


    @Override
    public Collection getSources(
            Application application,
            PlannedAction action
    ) {
        return null;
    }
}
