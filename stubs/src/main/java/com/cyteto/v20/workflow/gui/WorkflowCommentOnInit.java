package com.cyteto.v20.workflow.gui;

// Stand-in for the platform's WorkflowCommentOnInit (com.cyteto.v20.workflow.gui), written from the application's callers.
public interface WorkflowCommentOnInit
{
}
