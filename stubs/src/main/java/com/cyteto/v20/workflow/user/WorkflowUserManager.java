// Stand-in for the platform's lookup of workflow participants by id (returned by BsmActionContext.getUserManager):
// finds the participants the workflow engine has seen (initiators and voters).
package com.cyteto.v20.workflow.user;

import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowUser;

public class WorkflowUserManager
{
   /** The participant of the id; an unknown id is an error. */
   public WorkflowUser getUser( String clientId, UserAndGroupId id ) throws com.cyteto.v20.workflow.WorkflowException
   {
      WorkflowUser user = WorkflowContainer.getInstance().getUser( id.getId() );
      if ( user == null )
         throw new com.cyteto.v20.workflow.WorkflowException( "No workflow participant " + id.getId() );
      return user;
   }
}
