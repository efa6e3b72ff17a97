/*
 * Manages delegation documents. On creation, the current user becomes the delegator, and the
 * delegator's relatives and friends are copied into the document's rights. Deletion is refused
 * while absences recorded under the delegation exist. Editing Start or End moves the other bound
 * so that they stay in order. After an update, mails go to added and removed delegates and about
 * date changes, as the notification setting allows. Accept change rejects a delegator listed among
 * the delegates.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.delegation.Delegation;
import de.norvovex.delegation.DelegationManagerUtils;
import de.norvovex.delegation.ProjectileDelegationManager;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Delegation extends DefaultTemplateActionListener {

    public void afterCreate( ActionEvent actionEvent, Document document ) throws Exception {

        Application application = document.getApplication();

        // set delegator
        Projectile projectile = application.getComponentOfType(Projectile.class);
        Document delegator = projectile.getUser();
        document.setValue("Delegator", new DocumentLink(delegator));

        // set delegator access rights to document
        IndividualAccessRights newAccessRights = new IndividualAccessRights( document.getAccessRights() );
        // Relatives and friends are taken from the delegator; the other rights come from the
        // document, and the whole rights object is then set on the document.
        IndividualAccessRights delegatorAccessRights = delegator.getAccessRights();
        newAccessRights.setRelatives( delegatorAccessRights.getRelatives() );
        newAccessRights.setFriends(delegatorAccessRights.getFriends());

        document.setAccessRights( newAccessRights );

    }

    public void beforeDelete( ActionEvent actionEvent, Document document ) throws Exception {

        Application application = document.getApplication();

        // Protect delegation if there are absences recorded using this delegation
        boolean protect = ProjectileDelegationManager.protectDelegation( application, document );
        // The refusal is signalled by throwing an ApplicationException with a localized error
        // message.
        if ( protect ) {
            throw new ApplicationException( new LocalizedString( "Error", "There are absences recorded for employee. Delegation cannot be deleted" ) );
        }

    }

    public void onChange_Start( ActionEvent actionEvent, Document document ) throws Exception {

        Value start = document.get("Start");
        if (!start.isNull()) {

            Value end = document.get("End");
            // Example: if Start is set to day 10 while End is day 8, End also becomes day 10; an
            // empty End takes Start's value too.
            if (end.isNull() || end.dateValue().compare(start.dateValue()) < 0 ) {
                document.set("End", start);
            }

        }

    }

    public void onChange_End( ActionEvent actionEvent, Document document ) throws Exception {

        Value end = document.get("End");
        if (!end.isNull()) {

            Value start = document.get("Start");
            // Mirror of the Start rule: if End is set to day 5 while Start is day 8, Start becomes
            // day 5, and an empty Start takes End's value.
            if (start.isNull() || start.dateValue().compare(end.dateValue()) > 0 ) {
                document.set("Start", end);
            }

        }

    }

    public void afterUpdate( ActionEvent actionEvent, Document document ) throws Exception {

        Application application = document.getApplication();
        sendMailsOnChange( application, document );

    }

    private void sendMailsOnChange( Application application, Document document ) {

        // get settings
        ProjectileSettings projectileSettings = application.getComponentOfType(ProjectileSettings.class);
        // A NONE setting turns off all mails, so nothing below is compared or sent.
        NotificationType notificationType = projectileSettings.getNotifyDelegates();

        // send mail if notification enabled
        if (notificationType != NotificationType.NONE) {

            // get old document
            Document oldDocument = document.getDocumentBeforeUpdate();

            // get delegates
            ValueList delegates = document.collectionValue("Delegates");
            // The state before the update is the baseline for finding which dates and delegates
            // changed.
            ValueList oldDelegates = oldDocument.collectionValue("Delegates");

            // check which attributes changed
            boolean dateChanges = !oldDocument.dateValue("Start").equals(document.dateValue("Start")) ||
                    !oldDocument.dateValue("End").equals(document.dateValue("End"));
            // Delegates are compared as whole value lists; the per-delegate differences are worked
            // out below only when they differ.
            boolean delegatesChanges = !delegates.equals(oldDelegates);

            if (dateChanges || delegatesChanges) {

                // get directory service
                DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);

                // send mails if the delegates changed
                if (delegatesChanges) {

                    // send delegation changed mails
                    String subject = "Delegation was changed";

                    // collect new delegates
                    ValueList addDelegates = new ValueList();
                    ValueList deleteDelegates = new ValueList();
                    // Example: old delegates A and B with new delegates B and C give addDelegates
                    // C and deleteDelegates A; B gets no delegate-change mail.
                    for (Value delegatesValue : delegates) {
                        if (!oldDelegates.contains(delegatesValue)) {
                            addDelegates.add(delegatesValue);
                        }
                    }
                    // collect removed delegates
                    for (Value oldDelegatesValue : oldDelegates) {
                        if (!delegates.contains(oldDelegatesValue)) {
                            deleteDelegates.add(oldDelegatesValue);
                        }
                    }

                    // create mails for new delegates
                    if (addDelegates != null && !addDelegates.isEmpty()) {
                        String addText = "You were appointed as delegate for '$0' in the period of $1 - $2";
                        // Added and removed delegates get separate texts, but both mails use the
                        // same subject.
                        DelegationManagerUtils.sendMailsSpecific(application, document, projectileSettings, directoryService,
                                subject, addText, addDelegates);
                    }

                    // create mails for removed delegates
                    if (deleteDelegates != null && !deleteDelegates.isEmpty()) {
                        String deleteText = "You are no longer a delegate for '$0' in the period of $1 - $2";
                        DelegationManagerUtils.sendMailsSpecific(application, document, projectileSettings, directoryService,
                                subject, deleteText, deleteDelegates);
                    }

                }

                // send mails for date changes
                if (dateChanges) {

                    // create mails for the delegation
                    String subject = "Delegation was changed";
                    String text = "An appointment for delegation has changed for '$0' in the period of $1 - $2";
                    // The date-change mail is built from the updated document. If both the dates
                    // and the delegates changed, both kinds of mail are sent.
                    DelegationManagerUtils.sendMails(application, new Delegation(directoryService, document),
                            projectileSettings, directoryService, subject, text);

                }

            }

        }

    }

    /**
     * Starts from the validity already on the document, so earlier errors are kept. It adds an
     * error on Delegates when the delegator is also a delegate, and returns false whenever any
     * validity exists.
     */
    public boolean acceptChange( ActionEvent actionEvent, Document document ) {

        // get validity
        DocumentValidity validity = document.getValidity();

        // get delegates and check if the delegator is a delegate
        ValueList delegates = document.collectionValue("Delegates");
        Value delegator = document.get("Delegator");
        // The delegator's value is checked against every entry of the Delegates collection.
        if (delegates.contains(delegator)) {

            // create validity if not created
            if (validity == null) {
                validity = new DocumentValidity(document);
            }

            // invalidate the field 'Delegates'
            validity.invalidateField("Delegates", (byte) 2,
                    new LocalizedString("Delegation", "Delegator cannot be Delegate"));

        }

        // validity exists
        if (validity != null) {
            // The validity is written back even if it only held earlier errors, so the result is
            // false in that case too.
            document.setValidity(validity);
            return false;
        }

        // validity does not exist
        return true;

    }

}
