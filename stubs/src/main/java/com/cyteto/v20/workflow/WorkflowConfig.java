package com.cyteto.v20.workflow;

// Stand-in for the platform's WorkflowConfig (com.cyteto.v20.workflow), written from the application's callers.
public interface WorkflowConfig
{
}
