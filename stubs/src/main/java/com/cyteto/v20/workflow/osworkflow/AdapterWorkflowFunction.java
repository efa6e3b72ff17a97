package com.cyteto.v20.workflow.osworkflow;

// Stand-in for the platform's AdapterWorkflowFunction (com.cyteto.v20.workflow.osworkflow), written from the application's callers.
public interface AdapterWorkflowFunction
{
}
