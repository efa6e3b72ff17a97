package com.cyteto.v20.workflow.access;

// Stand-in for the platform's WorkflowAcl (com.cyteto.v20.workflow.access), written from the application's callers.
public interface WorkflowAcl
{
}
