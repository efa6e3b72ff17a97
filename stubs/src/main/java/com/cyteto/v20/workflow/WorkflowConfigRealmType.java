// Stand-in for the platform's kinds of entries in a workflow config realm, written from the application's callers.
package com.cyteto.v20.workflow;

public enum WorkflowConfigRealmType
{
   WORKFLOW_CONFIG, WORKFLOW_GROUP;
}
