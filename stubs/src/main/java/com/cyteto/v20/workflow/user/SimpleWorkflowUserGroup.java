package com.cyteto.v20.workflow.user;

// Stand-in for the platform's SimpleWorkflowUserGroup (com.cyteto.v20.workflow.user), written from the application's callers.
public class SimpleWorkflowUserGroup
{
}
