// Stand-in for the platform's realm of workflow configs and voter groups, written from the application's callers.
package com.cyteto.v20.workflow;

public interface WorkflowConfigRealm
{
   /** The config or group of the client stored under the name, or null. */
   Object find( String clientId, WorkflowConfigRealmType type, String name );

   /** The workflow config of the client stored under the name, or null if there is none or the verifier rejects it. */
   WorkflowConfig find( String clientId, WorkflowConfigRealmType type, String name, WorkflowConfigVerifier verifier );
}
