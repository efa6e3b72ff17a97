// Stand-in for the platform's state of a ballot as shown to a voter (level, mode, workflow), written from the
// application's callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;

public class BallotStatus
{
   private final Ballot ballot;
   private final WorkflowContainer workflowContainer;

   public BallotStatus( Application application, DirectoryService directoryService, Ballot ballot,
      WorkflowContainer workflowContainer )
   {
      this.ballot = ballot;
      this.workflowContainer = workflowContainer;
   }

   /** The ballot level of the workflow as text (1 for the first), 0 when the workflow no longer exists. */
   public String getLevel()
   {
      WorkflowContainer.Instance instance = workflowContainer.getWorkflow( ballot.getWorkflowId() );
      return String.valueOf( instance == null ? 0 : instance.level );
   }

   /** The decision state of the ballot: "open", "won" or "lost". */
   public String getMode()
   {
      return !ballot.hasResult() ? "open" : ballot.isWon() ? "won" : "lost";
   }

   public String getWorkflowDescription()
   {
      String name = workflowContainer.getWorkflowName( ballot.getWorkflowId() );
      return ( name != null ? name : "" ) + " " + ballot.getDescription();
   }
}
