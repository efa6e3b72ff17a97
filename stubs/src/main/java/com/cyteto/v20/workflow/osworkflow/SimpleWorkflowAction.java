package com.cyteto.v20.workflow.osworkflow;

// Stand-in for the platform's SimpleWorkflowAction (com.cyteto.v20.workflow.osworkflow), written from the application's callers.
public class SimpleWorkflowAction
{
}
