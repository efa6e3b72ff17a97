// Stand-in for the platform's realm of workflow configs and voter groups, written from the application's callers.
package com.cyteto.v20.workflow;

public interface WorkflowConfigRealm
{
   /** The config or group of the client stored under the name, or null. */
   Object find( String clientId, WorkflowConfigRealmType type, String name );

   /** Like find, but a config the verifier rejects is not returned. */
   Object find( String clientId, WorkflowConfigRealmType type, String name, WorkflowConfigVerifier verifier );
}
