/*
 * Sends reminder mails about licence documents whose licence end date or service end date falls
 * exactly a configured number of days after today. getSources supplies every "Lizenz" document
 * whose "Inactiv" field is false, and each one arrives in performAction as source. performAction
 * reads the look-ahead and the mail channel from the "License"/"Default" config document. It
 * builds the subject and body, from the planned action's Velocity templates when they are set, and
 * queues a text entry and a licence link per channel for each responsible returned by
 * License.getResponsibles. The incoming recipients array is never read.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.util.License;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Plugin_ReminderLicense extends AbstractPlugin {


    public Plugin_ReminderLicense( TimedActionPlugins timedActions ) {

        super( timedActions, "Reminder License", AbstractPlugin.NO_RECIPIENTS );

    }


    @Override
    public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails ) {

        // These defaults apply when the config document lacks a field or cannot be read: remind 7
        // days ahead, by internal mail only.
        int expiration = 7;
        String notificationType = NotificationType.INTERNAL_MAIL.getName();

        // Each field is read only when it is present, so a config holding just "Expiration" keeps
        // internal mail. Any exception while loading keeps both defaults and is only logged.
        try {

            Document config = ConfigDatastore.readConfigDocument( "License", "Default" );
            if( J.notNull( config.getValue( "Expiration" ) ) ) {
                expiration = config.intValue( "Expiration" );
            }
            if( J.notNull( config.getValue( "NotificationType" ) ) ) {
                notificationType = config.stringValue( "NotificationType" );
            }

        }
        catch( Exception ex ) {
            application.log( "Could not load configuration License_Default" );
        }

        // A channel of NONE ends the run before any date work or loading.
        if( notificationType.equals( NotificationType.NONE.getName() ) ) {
            return;
        }

        // The target is today plus the look-ahead. With 7 days and a run on the 3rd, only licences
        // ending on the 10th match, because the test below is an equality check, not a range.
        DateTime date = application.getLocalTime().today();
        date.add( Calendar.DATE, expiration );

        DateTime licenseEndDate = source.dateTimeValue( "EndDate" );
        DateTime serviceEndDate = source.dateTimeValue( "ServiceEndDate" );

        // Either end date may be null; a reminder goes out when at least one of them equals the
        // target date.
        if( ( licenseEndDate != null && date.equals( licenseEndDate ) ) ||
                ( serviceEndDate != null && date.equals( serviceEndDate ) ) ) {

            // Model for the Velocity templates. Only one of "licenseEnd" and "serviceEnd" is put,
            // and the licence end date wins whenever it is non-null.
            Map<String, Object> data = new HashMap<>();
            data.put( "license", source );
            data.put( "date", date.getDateString() );
            if( licenseEndDate != null ) {
                data.put( "licenseEnd", licenseEndDate.getDateString() );
            }
            else if( serviceEndDate != null ) {
                data.put( "serviceEnd", serviceEndDate.getDateString() );
            }

            // A null template falls back to the caption, or to a plain "<name> expires on <date>"
            // text; a non-null template is merged with the data map.
            String subject = action.getMailSubject();
            if( subject == null ) {
                subject = application.getCaption( "TimedActions", "Reminder License" );
            }
            else {
                subject = VelocityUtils.mergeString( application, subject, data );
            }
            String message = action.getMailMessage();
            if( message == null ) {
                message = source.getDisplayName() + " expires on " + date.getDateString();
            }
            else {
                message = VelocityUtils.mergeString( application, message, data );
            }
            // The link is created once and queued beside every text entry.
            DocumentLink docLink = source.createDocumentLink();

            try {

                // Component lookups and the loading of responsibles sit inside the try. A failure
                // on one responsible is logged and stops queuing for the rest of this licence.
                AccessManager accessManager = application.getComponentOfType( AccessManager.class );
                DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

                ValueList responsibles = License.getResponsibles( source );

                // Internal recipients are built from the loaded person document and external ones
                // from the link. ALL queues both, giving four entries per responsible. An unknown
                // channel name queues nothing.
                for( int i = 0; i < responsibles.size(); i++ ) {
                    DocumentLink link = responsibles.get( i ).documentLinkValue();
                    Document document = application.load( link );
                    if( notificationType.equals( NotificationType.ALL.getName() ) ) {
                        MailRecipient recipient = new EntityBasedInternalRecipient( directoryService, accessManager, document );
                        mails.add( recipient, subject, "", message );
                        mails.add( recipient, subject, "", docLink );
                        recipient = new EntityBasedExternalRecipient( directoryService, application.getClientId(), link );
                        mails.add( recipient, subject, "", message );
                        mails.add( recipient, subject, "", docLink );
                    }
                    else if( notificationType.equals( NotificationType.INTERNAL_MAIL.getName() ) ) {
                        MailRecipient recipient = new EntityBasedInternalRecipient( directoryService, accessManager, document );
                        mails.add( recipient, subject, "", message );
                        mails.add( recipient, subject, "", docLink );
                    }
                    else if( notificationType.equals( NotificationType.EXTERNAL_MAIL.getName() ) ) {
                        MailRecipient recipient = new EntityBasedExternalRecipient( directoryService, application.getClientId(), link );
                        mails.add( recipient, subject, "", message );
                        mails.add( recipient, subject, "", docLink );
                    }
                }
            }
            catch( Exception ex ) {
                application.log( ex );
            }

        }

    }


    /**
     * Only filters out inactive licences; the date match is done per document in performAction.
     */
    @Override
    public Collection<Document> getSources( com.cyteto.v20.application.Application application, PlannedAction action ) {

        Query query = Query.create( false, "Lizenz" );
        query.add( Query.exp( "Inactiv", "=", new Value( false ) ) );
        return application.perform( query ).toList();
    }


}
