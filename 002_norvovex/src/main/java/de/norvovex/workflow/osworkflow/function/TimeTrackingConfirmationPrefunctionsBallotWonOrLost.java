/*
 * Workflow condition that reads the "vote" argument as a boolean and tests a ballot taken from the
 * transient variables. With "true" it passes only when the ballot has a result and was won;
 * otherwise it passes only when the ballot has a result and was lost. A ballot without a result
 * fails in both modes, and a lookup failure is rethrown as an AdapterWorkflowException.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.workflow.workflows.all.Variables;

import java.util.Map;

/**
   Condition that determines whether the "unit_manager" ballot has a result
   and was won (argument "vote" is true) or lost (otherwise).
*/
public class TimeTrackingConfirmationPrefunctionsBallotWonOrLost implements Condition, Variables {
   
   public TimeTrackingConfirmationPrefunctionsBallotWonOrLost() {
   }
   
   @Override
   public boolean passesCondition(
         Map transientVars, 
         Map args,
         PropertySet ps)
   throws WorkflowException {
      
      BsmActionContext context =
         (BsmActionContext)transientVars.get("context");
         
      context.getApplication();
      
      // Will we check, whether we won or whether we lost?
      String voteMode = OsWorkflowUtils.getArg(this, args, "vote");
      // Boolean.valueOf accepts "true" in any letter case; any other text, including null, gives
      // false and selects the lost check.
      boolean won = Boolean.valueOf(voteMode).booleanValue();
      
      for (int b=0; b<2; b++) {
      
         String ballotName = "unit_manager";
         if (b == 1) ballotName = "project_manager";

         try {

            Ballot ballot = OsWorkflowUtils.getBallot(transientVars, ballotName);
            
            // Now check according tho the vote mode:
            if (won) {
               
               // Each branch returns, so the outcome of the unit_manager ballot, read on the first
               // pass, decides the condition.
               return ballot.hasResult() && ballot.isWon();
               
            } else { // !won
               
               return ballot.hasResult() && !ballot.isWon();
               
            }
            
            
         } catch (com.cyteto.v20.workflow.WorkflowException ex) {

            throw new AdapterWorkflowException(ex);

         }        
      }

      
      
      return false;
   }


   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}
