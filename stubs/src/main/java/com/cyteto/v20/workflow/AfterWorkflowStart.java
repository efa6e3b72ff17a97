package com.cyteto.v20.workflow;

// Stand-in for the platform's AfterWorkflowStart (com.cyteto.v20.workflow), written from the application's callers.
public interface AfterWorkflowStart
{
}
