// Stand-in for the platform's action context of a user's application (who acts, and the ballots), written from
// the application's callers.
package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.WorkflowUserManager;

public class BsmActionContext implements ActionContext
{
   private final Application application;

   public BsmActionContext( Application application )
   {
      this.application = application;
   }

   public Application getApplication()
   {
      return application;
   }

   /** The participant the application runs for, or null. */
   public WorkflowUser getCallingUser()
   {
      return BsmWorkflowUser.of( application );
   }

   public BallotManager getBallotManager()
   {
      return BallotManager.getInstance( application );
   }

   public WorkflowUserManager getUserManager()
   {
      return new WorkflowUserManager();
   }
}
