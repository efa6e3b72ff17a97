/*
 * Goes through every user of the application's client, loads each of that user's open ballots, and
 * checks each one with OsWorkflowUtils.checkIsStillValid. It logs each ballot for which the check
 * returns false. The source document and recipients are not read, the plugin is registered with
 * NO_RECIPIENTS, and no mail is collected. A ballot that fails to load is logged and skipped, so
 * one bad ballot does not stop the run.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;

import de.norvovex.timedAction.base.AbstractPlugin;

/**
 * This TimedAction are checking all available Workflows if they are still
 * allowed and available. If not they are canceled.
 *
 */
public class Plugin_CleanupWorkflowsNotStillValid extends AbstractPlugin {

    
    public Plugin_CleanupWorkflowsNotStillValid(TimedActionPlugins timedActions) {
        super(timedActions, "CleanUpWorkflowsNotStillValid", NO_RECIPIENTS);
    }

        
    @Override
    public void performAction(Application application, PlannedAction action,
            Document source, MailRecipient[] receipients, CollectedMails mails) {
        // The BallotManager component supplies both the open ballot ids per user and the ballot
        // objects themselves.
        BallotManager ballotManager = application.getComponentOfType(
                BallotManager.class);
        
        java.util.Iterator<User> i = application.getAccessManager().getUsers(application.getClientId());
        while (i.hasNext()) {
            User user = i.next();
            
            // The open ballots are returned as id strings, and each one is loaded individually
            // below.
            java.util.List<String> ownBallots = ballotManager.getOpenBallots(user);
            if (ownBallots.size() > 0) {
                for (String id : ownBallots) {
                    Ballot ballot = null;
                    try {
                        ballot = ballotManager.getBallot(id);
                        // The cleanup log line is written only when the validity check returns
                        // false. For a valid ballot nothing is logged.
                        if (!OsWorkflowUtils.checkIsStillValid(application, ballot)){
                            application.log("Cleaned up workflow for ballot: " + ballot.getId() + " " + ballot.getDescription());
                        }
                    } catch (WorkflowException e) {
                        // A WorkflowException while loading or checking affects only this id. The
                        // loop continues with the next ballot.
                        application.log(e, "Cannot load ballot, id: " + id);
                    }
                }
            }
        }
    }
    
}
