/*
 * Notifies delegates by mail about a delegation. Subject and body are localized in the
 * "Delegation" context, and the body gets the delegator's display name and the formatted start and
 * end dates. For each delegate, the configured notification type decides the internal and/or
 * external recipients. One mail per delegate goes out through the application's BsmMailer. All
 * sends write into one MemoryLog, which is then shown in the current view for servlet applications
 * or written to the application log otherwise. Nothing is sent when the delegation has no
 * delegator or the setting is NotificationType.NONE.
 */
package de.norvovex.delegation;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.config.ProjectileSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Little helper utilities for the projectile delegation manager.
 *
 */
public class DelegationManagerUtils {

    /**
     * Send mails to all delegates of the given delegation.
     *
     * @param application    The application for which the mails are sent.
     * @param delegation     The delegation for which to send mails.
     * @param subjectUntranslated    The subject of the mail. Must be translate-able, the method itself takes care of this.
     * @param textUntranslated   The text of the mail. Must be translate-able, the method itself takes care of this.
     */
    public static void sendMails(
            Application application,
            Delegation delegation,
            ProjectileSettings projectileSettings,
            DirectoryService directoryService,
            String subjectUntranslated,
            String textUntranslated ) {

        // The subject is only translated as a caption; it takes no arguments.
        String subject = application.getCaption(
                "Delegation",
                subjectUntranslated );

        // Placeholders in the text are filled in this order: $0 is the delegator's display name,
        // $1 the start date and $2 the end date. For example, "...for '$0' in the period of $1 -
        // $2" becomes "...for 'Jane Doe' in the period of <start> - <end>" in the application's
        // locale.
        String text = new LocalizedString(
                "Delegation",
                textUntranslated,
                getName(
                    delegation.getDelegator(),
                    directoryService ),
                format( delegation.getStart() ),
                format( delegation.getEnd() ) ).toString( application );

        // The mail logic is shared with nothing else here; sendMailsSpecific repeats it with its
        // own delegate list.
        sendMailsNonSpecific(application, delegation, projectileSettings, directoryService, subject, text);
    }

    /**
     * Sends the already translated subject and text to each delegate of the delegation, one mail
     * per delegate.
     */
    private static void sendMailsNonSpecific( Application application, Delegation delegation, ProjectileSettings projectileSettings, DirectoryService directoryService, String subject, String text ) {

        if( delegation.getDelegator() != null ) {
            NotificationType notificationType = projectileSettings.getNotifyDelegates();

            // The notification setting is read once and applies to every delegate, so all of them
            // get the same channel mix.
            if (notificationType != NotificationType.NONE) {
                AccessManager accessManager = application.getAccessManager();


                BsmMailer internalMailServer = application.getComponentOfType( BsmMailer.class );
                // A single log collects the result of every send, so the user sees one combined
                // report at the end.
                MemoryLog log = new MemoryLog( application );

                // The sender is the first recipient built for the current user with INTERNAL_MAIL;
                // get(0) requires that call to return at least one recipient.
                MailRecipient sender = getRecipients(accessManager, application.getUser(), NotificationType.INTERNAL_MAIL, directoryService).get(0);

                // Each delegate gets its own envelope and mail. Only that delegate's recipients
                // are on it, so delegates do not see each other.
                for( UserId userId : delegation.getDelegates() ) {

                    MailEnvelope envelope = new SimpleMailEnvelope(sender);
                    // Delegates are stored as UserId, so each one is turned back into a User
                    // through the access manager before recipients are built.
                    for (MailRecipient recipient : getRecipients(accessManager, getUser(accessManager, userId), notificationType, directoryService)) {
                        envelope.addRecipient(recipient);
                    }
                    Mail mail = new SimpleMail(
                            application,
                            envelope,
                            subject,
                            (byte) 1 );
                    mail.addPart( new SimpleMailPart( text ) );

                    // Send results and failures go into the shared log rather than being thrown
                    // here.
                    internalMailServer.send( mail, log );
                }

                // Servlet applications have a current view that can display the log; other
                // applications only get it as text in their log.
                if( application instanceof ServletApplication ) {
                    application.getCurrentView().showLog( log );
                } else {
                    application.log( log.toString( application ) );
                }
            }

        }

    }
    
    /**
     * Same mailing as sendMails, but the recipients are the users linked in delegationsList rather
     * than the delegates stored in the delegation document. The document still supplies the
     * delegator, the dates and the client id used to resolve those links.
     */
    public static void sendMailsSpecific( Application application, Document delegationDocument, ProjectileSettings projectileSettings, DirectoryService directoryService, String subjectUntranslated, String textUntranslated, ValueList delegationsList ) {
        Delegation delegation = new Delegation(directoryService, delegationDocument);

        String subject = application.getCaption(
                "Delegation",
                subjectUntranslated );

        String text = new LocalizedString(
                "Delegation",
                textUntranslated,
                getName( delegation.getDelegator(), directoryService ),
                format( delegation.getStart() ),
                format( delegation.getEnd() ) ).toString( application );
        
        if (delegationDocument != null) {

            NotificationType notificationType = projectileSettings.getNotifyDelegates();
            if (notificationType != NotificationType.NONE) {
                AccessManager accessManager = application.getAccessManager();


                BsmMailer internalMailServer = application.getComponentOfType( BsmMailer.class );
                MemoryLog log = new MemoryLog( application );

                MailRecipient sender = getRecipients(accessManager, application.getUser(), NotificationType.INTERNAL_MAIL, directoryService).get(0);

                // The list is resolved into a set of UserIds first, so a user linked twice in the
                // list gets only one mail.
                for( UserId userId : getDelegatesIDs( delegationsList, delegationDocument, directoryService ) ) {

                    MailEnvelope envelope = new SimpleMailEnvelope(sender);
                    for (MailRecipient recipient : getRecipients(accessManager, getUser(accessManager, userId), notificationType, directoryService)) {
                        envelope.addRecipient(recipient);
                    }
                    Mail mail = new SimpleMail(
                            application,
                            envelope,
                            subject,
                            (byte) 1 );
                    mail.addPart( new SimpleMailPart( text ) );

                    internalMailServer.send( mail, log );
                }

                if( application instanceof ServletApplication ) {
                    application.getCurrentView().showLog( log );
                } else {
                    application.log( log.toString( application ) );
                }
            }
        }
    }

    /**
     * Resolves each document link in the list to a user within the delegation document's client
     * and collects their UserIds in a HashSet. Duplicates collapse, and an empty list gives an
     * empty set.
     */
    private static Set<UserId> getDelegatesIDs(
            ValueList delegates,
            Document delegationDocument,
            DirectoryService directoryService ) {

        Set<UserId> result = new HashSet<UserId>();

        String clientId = delegationDocument.getClientId();

        for( Value v : delegates ) {
            User delegate = directoryService.getUser(
                    clientId,
                    v.documentLinkValue() );
            result.add( new UserId( delegate ) );
        }

        return result;

    }

    /**
     * Formats the date as a date-only string through DateTime, so the mail shows no time part.
     */
    private static String format( PureDate date ) {
        return new DateTime( date ).getDateString();
    }

    /**
     * A null user gives an empty name, so the $0 placeholder is filled with nothing instead of
     * failing.
     */
    private static String getName( User user, DirectoryService directoryService ) {

        if( user == null ) {
            return "";
        }

        return directoryService.getProperty(
                user.getClientId(),
                user,
                "DisplayName" );

    }

    /**
     * Looks the user up by the client id and id carried in the UserId.
     */
    private static User getUser( AccessManager accessManager, UserId userId ) {
        return accessManager.getUserById( userId.getClientId(), userId.getId() );
    }

    /**
     * Builds up to two recipients for one user: an internal one if the type is internal and an
     * external one if it is external. A type that is neither gives an empty list.
     */
    private static List<MailRecipient> getRecipients(AccessManager accessManager, User user, NotificationType notificationType, DirectoryService directoryService) {
        List<MailRecipient> recipients = new ArrayList<MailRecipient>();
        // If the user maps to an employee document, the entity-based recipients are used.
        // Otherwise the code falls back to the plain user, with the internal mailbox or the user's
        // own e-mail address.
        Document employeeDocument = directoryService.remapUser( user );

        if (NotificationType.isInternal( notificationType )) {
            if (employeeDocument != null) {
                recipients.add(new EntityBasedInternalRecipient(directoryService, accessManager, employeeDocument));
            } else {
                recipients.add(new InternalMailRecpient(accessManager, user));
            }
        }

        // Internal and external are checked independently, so a type that counts as both yields
        // two recipients for the same user.
        if (NotificationType.isExternal( notificationType )) {
            if (employeeDocument != null) {
                recipients.add(new EntityBasedExternalRecipient(directoryService, employeeDocument));
            } else {
                recipients.add(new EMailRecipient(user.getEmail()));
            }
        }
        return recipients;
    }
}
