package com.cyteto.v20.workflow;

// Stand-in for the platform's kinds of entries in a workflow config realm, written from the application's callers.
public enum WorkflowConfigRealmType
{
   WORKFLOW_CONFIG, WORKFLOW_GROUP;
}
