// Stand-in for the platform's workflow config: which workflow class runs, and which voter group decides at each
// ballot level. Written from the application's callers.
package com.cyteto.v20.workflow;

import java.util.List;

public interface WorkflowConfig
{
   String getName();

   /** The name of the workflow class the config runs. */
   String getWorkflowName();

   /** The voter group of each ballot level, first level first. */
   List<WorkflowGroup> getLevels();

   boolean getCommentRequired();

   boolean getLogOnApproval();

   /** The groups notified when the workflow is approved or rejected. */
   List<WorkflowGroup> getNotificationsOnApproval();
}
