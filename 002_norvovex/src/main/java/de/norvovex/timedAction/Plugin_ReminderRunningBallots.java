/*
 * Sends each active employee who has open ballots a reminder that gives the number of open ballots
 * and lists one short line per ballot. The lines cover the employee's own ballots first, then the
 * open ballots of each delegator, each delegator under its own heading. A user-scoped application
 * is built per employee, so the ballot manager reports that employee's ballots. Recipients always
 * receive external mail, and the action, source and recipients arguments are not used.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.standard.BallotsAndMail;

import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.List;

public class Plugin_ReminderRunningBallots extends AbstractPlugin {

    
    
    /**
     * @param timedActions Parent timed action plugins
     *  
     */
    public Plugin_ReminderRunningBallots( TimedActionPlugins timedActions ) {

        // No recipients are supplied by the action; recipients are found by querying employees.
        super( timedActions, "Reminder RunningBallots", NO_RECIPIENTS );

    }
    
    
    
    @Override
    public void performAction( Application application,
                               PlannedAction action,
                               Document source,
                               MailRecipient[] recipients,
                               CollectedMails mails ) {

        // Get access to directory via DirectoryService.
        DirectoryService directoryService = 
            application.getComponentOfType( DirectoryService.class );
        
        // Get all active employees.
        Query query = Query.create( false, "Employee" );
        // Only employees whose Active field is true are considered.
        query.add( Query.exp( "Active", "=", new Value( true ) ) );
        SQLDatastore.earlyLoad( query, "Active" );
        CollectionDocument employees = application.performQuery( query );

        // Process employees
        for (Document employee : employees) {

            // Set up user's application
            UserApplication userApplication = new UserApplication(
                    directoryService.getUser( application.getClientId(), employee.createDocumentLink() )
            );

            // Obtained from the employee's own application, so the open ballots returned are those
            // of that employee.
            BallotManager ballotManager = BallotManager.getInstance( userApplication );

            // Fetched without a user; delegators are later looked up by passing the employee's
            // user and today's date.
            DelegationManager delegationManager = DelegationManager.getInstance();

            // Do not send any mail if no open ballots located
            int amount = ballotManager.getAllOpenBallotCount( userApplication.getLocalTime().today() );
            // Employees whose open-ballot count for today is zero or less get no mail, and no
            // ballots are loaded for them.
            if (amount <= 0) {
                continue;
            }

            MailRecipient jobEmployeeRecipient = new EmployeeExternalMailRecipient(
                    directoryService,
                    application.getClientId(),
                    employee.createDocumentLink()
            );

            // The same caption is used as the subject and as the prefix of the short body, for
            // example "caption: 4".
            String message = application.getCaption( "TimedActions", "Reminder RunningBallots" );

            // Stays null until the first line is added; each append checks for null so the text
            // never starts with a separator.
            String longMessage = null;

            // Any exception while the list is being built is logged, and the mail is still added
            // with whatever text was collected so far, possibly null.
            try {

                // Process own ballots
                for (String ballotId : ballotManager.getOpenBallots()) {
                    Ballot ballot = ballotManager.getBallot( ballotId );
                    // Create context data
                    ContextData contextData = new ContextData( application, ballot );

                    // Add short message for ballot
                    if (longMessage == null) {
                        longMessage = BallotsAndMail.createWorkflowShortMessage( contextData, true );
                    }
                    else {
                        longMessage += "\n" + BallotsAndMail.createWorkflowShortMessage(contextData, true);
                    }
                }

                // Process ballots of delegators
                for (User delegator : (Collection<User>) (Collection) delegationManager.getDelegators( userApplication.getUser(),
                                                                       new PureDate( userApplication.getLocalTime().today() ) )) {

                    // Get display name of delegator
                    String delegatorName = directoryService.getProperty( delegator.getClientId(),
                                                                         delegator,
                                                                         "DisplayName" );

                    // Get open ballots of delegator
                    List<String> openBallots = ballotManager.getOpenBallots( delegator );
                    // Delegators without open ballots get neither a heading nor lines; each
                    // heading that is added is preceded by a blank line.
                    if (openBallots.size() > 0) {
                        if (longMessage == null) {
                            longMessage = new LocalizedString( "Delegation", "Ballots on behalf of $0", delegatorName ).toString( application );
                        } else {
                            longMessage += "\n\n" + new LocalizedString( "Delegation", "Ballots on behalf of $0", delegatorName ).toString( application );
                        }

                        // Process ballots of delegators
                        for (String ballotId : openBallots) {
                            Ballot ballot = ballotManager.getBallot( ballotId );

                            // Create context data
                            ContextData contextData = new ContextData( application, ballot );

                            // Add short message for ballot
                            if (longMessage == null) {
                                longMessage = BallotsAndMail.createWorkflowShortMessage( contextData, true );
                            } else {
                                longMessage += "\n" + BallotsAndMail.createWorkflowShortMessage(contextData, true);
                            }

                        }
                    }
                }
            } catch ( Exception ex ) {
                BsmLogger.logger.fatal( "Error loading ballot", ex );
            }

            // Add mail
            mails.add( jobEmployeeRecipient,
                       message,
                       message + ": " + amount,
                       longMessage );

        }
        
    }

    
    
    /**
     * Does nothing; all mails are produced by the overload that takes an array of recipients.
     */
    public void performAction( Application application,
                               PlannedAction action,
                               Document source,
                               User recipient,
                               CollectedMails mails ) {
        
        
    }
    
}
