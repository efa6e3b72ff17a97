// Stand-in for the platform's lookup of workflow participants by id (returned by BsmActionContext.getUserManager):
// finds the participants the workflow engine has seen (initiators and voters).
package com.cyteto.v20.workflow.user;

import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowUser;

public class WorkflowUserManager
{
   public WorkflowUser getUser( String clientId, UserAndGroupId id )
   {
      return WorkflowContainer.getInstance().getUser( id.getId() );
   }
}
