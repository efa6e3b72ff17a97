package com.cyteto.v20.workflow;

import com.cyteto.v20.workflow.base.NoActionsAfterWorkflowStart;

// Stand-in for the platform's callback run once a workflow has started, written from the application's callers.
public interface AfterWorkflowStart
{
   AfterWorkflowStart NO_ACTION = new NoActionsAfterWorkflowStart();

   void wasStarted();
}
