/*
 * Visits every active employee. When the month and day of the employee's Birthdate match today in
 * the application's local time, it queues one mail per defined recipient naming that employee. The
 * year plays no part, so the reminder repeats every year. An employee without a Birthdate field or
 * value is skipped.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

/**
 * Timed action that reminds the defined recipients of the employees whose birthday is today.
 */
public class Plugin_ReminderBirthday extends AbstractPlugin {

    public Plugin_ReminderBirthday( TimedActionPlugins timedActions ) {
        super( timedActions, "Reminder Birthday", RECIPIENTS_AS_DEFINED );
    }


    @Override
    public void performAction( Application application, PlannedAction action, Document source,
        MailRecipient[] recipients, CollectedMails collectedMails ) {
        if ( !source.hasValue( "Birthdate" ) || source.getValue( "Birthdate" ).isNull() ) {
            return;
        }
        // Both dates go into Calendar objects so that month and day can be compared field by
        // field; both use the default time zone and locale.
        Calendar birthday = Calendar.getInstance();
        birthday.setTime( source.dateValue( "Birthdate" ).getTime() );
        Calendar today = Calendar.getInstance();
        today.setTime( application.getLocalTime().today().getTime() );
        // Example: a Birthdate of 14 March in any year matches when today is 14 March, and 15
        // March does not. A 29 February birthdate only matches in leap years.
        if ( birthday.get( Calendar.MONTH ) != today.get( Calendar.MONTH )
            || birthday.get( Calendar.DAY_OF_MONTH ) != today.get( Calendar.DAY_OF_MONTH ) ) {
            return;
        }
        String subject = action.getMailSubject();
        if ( subject == null ) {
            // The default subject is the localized caption "Reminder Birthday".
            subject = application.getCaption( "TimedActions", "Reminder Birthday" );
        }
        for ( int i = 0; i < recipients.length; i++ ) {
            // The body is the display name followed by the localized text "has birthday today".
            collectedMails.add( recipients[i], subject, source.getDisplayName(),
                source.getDisplayName() + " " + application.getCaption( "TimedActions", "has birthday today" ) );
        }
    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        Query q = Query.create( false, "Employee" );
        q.add( Query.exp( "Active", "=", new Value( true ) ) );
        return application.performQuery( q ).toList();
    }
}
