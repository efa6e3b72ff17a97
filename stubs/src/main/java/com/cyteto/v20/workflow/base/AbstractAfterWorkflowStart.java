package com.cyteto.v20.workflow.base;

// Stand-in for the platform's AbstractAfterWorkflowStart (com.cyteto.v20.workflow.base), written from the application's callers.
public class AbstractAfterWorkflowStart
{
}
