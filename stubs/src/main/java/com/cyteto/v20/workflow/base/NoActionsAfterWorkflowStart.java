// Stand-in for the platform's callback that does nothing after a workflow start, written from the application's
// callers.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.workflow.AfterWorkflowStart;

public class NoActionsAfterWorkflowStart implements AfterWorkflowStart
{
   public void wasStarted()
   {
   }
}
