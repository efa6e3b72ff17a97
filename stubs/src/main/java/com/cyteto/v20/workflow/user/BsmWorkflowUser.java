package com.cyteto.v20.workflow.user;

// Stand-in for the platform's BsmWorkflowUser (com.cyteto.v20.workflow.user), written from the application's callers.
public class BsmWorkflowUser
{
}
