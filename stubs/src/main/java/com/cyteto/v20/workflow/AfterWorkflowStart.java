// Stand-in for the platform's callback run once a workflow has started, written from the application's callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.workflow.base.NoActionsAfterWorkflowStart;

public interface AfterWorkflowStart
{
   AfterWorkflowStart NO_ACTION = new NoActionsAfterWorkflowStart();

   void wasStarted();
}
