package com.cyteto.v20.workflow.osworkflow.functions;

// Stand-in for the platform's CleanupWorkflow (com.cyteto.v20.workflow.osworkflow.functions), written from the application's callers.
public class CleanupWorkflow
{
}
