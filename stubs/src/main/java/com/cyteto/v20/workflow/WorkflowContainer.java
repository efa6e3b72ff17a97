package com.cyteto.v20.workflow;

// Stand-in for the platform's WorkflowContainer (com.cyteto.v20.workflow), written from the application's callers.
public class WorkflowContainer
{
}
