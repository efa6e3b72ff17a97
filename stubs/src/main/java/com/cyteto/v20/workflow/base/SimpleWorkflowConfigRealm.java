// Stand-in for the platform's realm of workflow configs and voter groups: looks them up in the WorkflowContainer.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowConfigVerifier;
import com.cyteto.v20.workflow.WorkflowContainer;

public class SimpleWorkflowConfigRealm implements WorkflowConfigRealm, ServerComponent
{
   public void reload()
   {
   }

   public Object find( String clientId, WorkflowConfigRealmType type, String name )
   {
      WorkflowContainer container = WorkflowContainer.getInstance();
      return type == WorkflowConfigRealmType.WORKFLOW_GROUP ? container.getWorkflowGroup( clientId, name )
         : container.getWorkflowConfig( clientId, name );
   }

   public WorkflowConfig find( String clientId, WorkflowConfigRealmType type, String name,
      WorkflowConfigVerifier verifier )
   {
      Object found = find( clientId, type, name );
      if ( !( found instanceof WorkflowConfig ) || verifier != null && !verifier.verify( (WorkflowConfig) found ) )
         return null;
      return (WorkflowConfig) found;
   }
}
