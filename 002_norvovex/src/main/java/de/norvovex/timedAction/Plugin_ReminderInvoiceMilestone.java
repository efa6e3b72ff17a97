/*
 * Mails a one-week advance reminder for milestones that carry invoice data. getSources selects the
 * milestones dated exactly seven days after today's midnight. performAction then drops milestones
 * without invoice values and those whose project cannot be loaded or is not in an active workflow
 * state, and mails each recipient about the rest.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

public class Plugin_ReminderInvoiceMilestone extends AbstractPlugin {

    public Plugin_ReminderInvoiceMilestone(
        TimedActionPlugins timedActions
    ) {
        super( timedActions, "Reminder Invoice-Milestone", 
                RECIPIENTS_AS_DEFINED );
    }


    @Override
    public void performAction( 
        Application application, PlannedAction action, Document source,
        MailRecipient[] recipients,
        CollectedMails collectedMails
    ) {
    
        // Both fields must exist on the document and at least one of them must hold a value;
        // otherwise no mail is sent.
        if (!source.hasValue("Percentage") || !source.hasValue("InvoiceAmount")
                || (source.getValue("Percentage").isNull() && source.getValue("InvoiceAmount").isNull()))
            return;
        
        DirectoryService directoryService = 
            application.getComponentOfType( 
                DirectoryService.class );
        
        // The project is loaded with access control off; any failure is logged and ends the action
        // without mail.
        DocumentLink projectLink = source.documentLinkValue("Project");
        projectLink.setAccessControl(false);
        Document project = null;
        try {
            project = application.getDocument(projectLink);
        }
        catch (Exception ex) {
            application.log(ex);
            return;
        }
        
        // do not send mail if project is in non-active state
        ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
        Collection activeStates = projectWorkflowConfig.getActiveStates();
        // The project's Active value must be one of the configured active states.
        if (!activeStates.contains(project.getValue("Active"))) {
            return;
        }

        for ( int i = 0; i < recipients.length; i++ ) {

            MailRecipient recipient = recipients[i];

            // Each recipient gets the same localized subject and a body line that ends in an HTML
            // break tag.
            collectedMails.add( 
                recipient, 
                application.getCaption("TimedActions", 
                    "Reminder Milestone containing invoice data"), 
                source.getDisplayName(), 
                application.getCaption("TimedActions", "Milestone is due in one week:") +
                " " + source.getDisplayName() + "<br>"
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
        
        // Today's local time set to midnight, plus seven days, gives the target date. Only
        // milestones whose Date equals it are returned, so a run on any day picks up exactly the
        // milestones due one week later.
        DateTime now = 
            application.getLocalTime().now();
        now.setMidnight( false );
        
        DateTime week = new DateTime(now);
        week.add( Calendar.DAY_OF_YEAR, 7 );

        Query q = new Query();
        q.setDocumentType("Milestone");
        q.setAccessControl(false);
        q.add( 
            Query.exp( "Date", "=", new Value(week) )
        );
        
        return application.performQuery(q).toList();
    }

}
