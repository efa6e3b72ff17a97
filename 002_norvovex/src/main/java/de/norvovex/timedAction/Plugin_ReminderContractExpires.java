/*
 * Sends a contract expiry reminder on the day that lies one Period before a contract's DateEnd.
 * getSources loads every Contract document with access control off. performAction moves each
 * DateEnd back by its Period, compares the result with today and, on a match, mails each recipient
 * a message naming the time left.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

public class Plugin_ReminderContractExpires extends AbstractPlugin {

    public Plugin_ReminderContractExpires(
        TimedActionPlugins timedActions
    ) {
        super( timedActions, "Reminder Contract expires", 
                RECIPIENTS_AS_DEFINED );
    }


    @Override
    public void performAction( 
        Application application, PlannedAction action, Document source,
        MailRecipient[] recipients,
        CollectedMails collectedMails
    ) {
        // A contract without an end date never produces a mail.
        if ( !source.getValue("DateEnd").isNull() ) {

            DateTime contractEnd = source.dateValue("DateEnd");
            String period = source.stringValue("Period");
            // Moves the reminder day back by the period; Weekly moves it seven days and Quartal
            // three months. Any other Period value leaves DateEnd unchanged, so the reminder falls
            // on the end day itself and the span text below stays empty.
            if ( period.equals("Daily") )
                contractEnd.add(Calendar.DAY_OF_YEAR, -1);
            else if ( period.equals("Weekly") )
                contractEnd.add(Calendar.DAY_OF_YEAR, -7);
            else if ( period.equals("Monthly") )
                contractEnd.add(Calendar.MONTH, -1);
            else if ( period.equals("Quartal") )
                contractEnd.add(Calendar.MONTH, -3);
            else if ( period.equals("Halfyearly") )
                contractEnd.add(Calendar.MONTH, -6);
            else if ( period.equals("Yearly") )
                contractEnd.add(Calendar.YEAR, -1);

            Value now = new Value(
                new DateTime()
            );
            // Mail is sent only on an exact date match. A contract is reminded only on a run that
            // falls on the shifted date, and a day with no run produces no reminder for it.
            if ( now.dateValue().compare( contractEnd ) == 0 ) {

                // The message is the display name, the localized "will expire in", then the span
                // caption chosen by the same Period values as above.
                String message = 
                    source.getDisplayName() + " " + 
                    application.getCaption("TimedActions", "will expire in") + 
                    " ";
                if ( period.equals("Daily") )
                    message += application.getCaption("TimedActions", 
                        "one day");
                else if ( period.equals("Weekly") )
                    message += application.getCaption("TimedActions", 
                        "one week");
                else if ( period.equals("Monthly") )
                    message += application.getCaption("TimedActions", 
                        "one month");
                else if ( period.equals("Quartal") )
                    message += application.getCaption("TimedActions", 
                        "three months");
                else if ( period.equals("Halfyearly") )
                    message += application.getCaption("TimedActions", 
                        "half a year");
                else if ( period.equals("Yearly") )
                    message += application.getCaption("TimedActions", 
                        "one year");

                for ( int i = 0; i < recipients.length; i++ ) {

                    collectedMails.add( 
                        recipients[i],
                        application.getCaption("TimedActions", 
                            "Reminder Contract expires"),
                        source.getDisplayName(),
                        message
                    );
                }
            }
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

        // Every contract is returned without filtering; the date test is done per document in
        // performAction.
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Contract");
        q.setSpecialProperty("SQL_LoadAll", new Value(true));
        
        return application.performQuery(q).toList();
    }
}
