// Stand-in for the platform's base of workflow functions, written from the application's functions.
package com.cyteto.v20.workflow.functions;

import com.cyteto.v20.access.User;
import com.cyteto.v20.workflow.ContextEventHandler;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.Map;

public abstract class AbstractFunction implements ContextEventHandler
{
   /**
    * The participant in the workflow variable named by the argument: a participant, a participant id, or a
    * platform user; null when the variable is not set.
    */
   protected WorkflowUser getWorkflowUser( String argName, BsmActionContext context, Map args, Map transientVars )
   {
      Object variable = args.get( argName );
      Object value = variable == null ? null : transientVars.get( variable );
      if ( value == null || value instanceof WorkflowUser )
         return (WorkflowUser) value;
      if ( value instanceof Integer )
         return WorkflowContainer.getInstance().getUser( (Integer) value );
      return value instanceof User ? new BsmWorkflowUser( (User) value ) : null;
   }

   /** The participant group of the name registered as voter group of the client, or null. */
   protected WorkflowUserGroup getWorkflowUserGroup( String name, boolean deep, BsmActionContext context )
   {
      Object group = WorkflowContainer.getInstance().getWorkflowGroup( context.getApplication().getClientId(), name );
      return group instanceof WorkflowUserGroup ? (WorkflowUserGroup) group : null;
   }
}
