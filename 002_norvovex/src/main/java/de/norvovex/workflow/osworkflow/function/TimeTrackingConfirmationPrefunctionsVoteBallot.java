/*
 * Casts the calling user's vote into two ballots, first "unit_manager" and then "project_manager",
 * using the agree/disagree flag given by the "vote" argument. For each ballot, every registered
 * voter entry that matches the calling user receives one SimpleVote, and that entry is counted.
 * The ballot is written back through the ballot manager only when at least one vote was cast.
 * Users not registered on a ballot are skipped without error, while an invalid vote aborts the
 * function.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.UnregisteredVoterException;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.workflow.workflows.all.Variables;

import java.util.Iterator;
import java.util.Map;

public class TimeTrackingConfirmationPrefunctionsVoteBallot extends
        AbstractProjectileFunction implements Variables {

    public void execute(
    		Map transientVars, 
    		Map args,
            PropertySet ps) throws WorkflowException {

        try {
	
            // get the context
            BsmActionContext context =
                (BsmActionContext) transientVars.get("context");
            context.getApplication();
	
            // get all necessary information from the args
            String voteName = OsWorkflowUtils.getArg(this, args, "vote");
            // Boolean.valueOf is true only for the text "true" in any letter case, so "TRUE" gives
            // true, but "yes", an empty string or null all count as a negative vote.
            boolean agree = Boolean.valueOf(voteName).booleanValue();
                        
            WorkflowUser user = context.getCallingUser();
            
            // do this for unit and project manager ballot
            for (int i = 0; i < 2; i++) {
                
                // get the right ballot
                String ballotName = "unit_manager";
                // The loop runs exactly twice: pass 0 uses the unit manager ballot and pass 1
                // switches to the project manager ballot.
                if (i == 1) {
                    ballotName = "project_manager";
                }
                
                Ballot ballot;
                try {
                	
                    ballot = OsWorkflowUtils.getBallot(transientVars,
                            ballotName);
                    
                } catch (com.cyteto.v20.workflow.WorkflowException e) {
                    // A framework failure while loading either ballot stops the whole function, so
                    // a vote already stored on the first ballot stays stored when the second one
                    // fails.
                    throw new AdapterWorkflowException(e);
                }

                // The counter is reset for each ballot, so it decides the store below per ballot
                // and not across both.
                int numberOfVotes = 0;
                Iterator j = ballot.getRegisteredVoters().iterator();
                while(j.hasNext()){
                	Voter voter = (Voter) j.next();
                
                	// Only entries for the calling user get a vote. If the user matches two
                	// registered entries, two votes are cast and the counter reaches 2.
                	if (voter.isVoter(user)) {
                		try {
                            Vote vote = new SimpleVote(
                                user, // user 
                                null, // ballot choice 
                                agree, // positive 
                                null, // reason
                                null, // exception cause
                                null, // key figure
                                null); // key figure
                		
                            // The counter is raised only after vote returns normally, so a
                            // swallowed UnregisteredVoterException leaves it unchanged.
                            ballot.vote(vote, context, false);
                			numberOfVotes++;
                		} catch (UnregisteredVoterException e) {
                			// do nothing, if user is not registered		
                		} catch (VoteInvalidException e) {
                			// An invalid vote is not skipped: it aborts the loop, and later voter
                			// entries and the second ballot are not processed.
                			throw new WorkflowException(e);
                		}                		
                	}
                }
                // Storing only when the count is above zero keeps ballots on which the user holds
                // no registration from being written back unchanged.
                if (numberOfVotes > 0) {
                    context.getBallotManager().store(ballot);
                }
            }
        } catch (com.cyteto.v20.workflow.WorkflowException e) {
            throw new AdapterWorkflowException(e);
        }
    }

    /**
     * @see com.cyteto.v20.workflow.ContextEventHandler#execute(com.cyteto.v20.workflow.ContextData)
     */
    public void execute(ContextData contextData) throws WorkflowException {
        // no nothing here
    }     

}
