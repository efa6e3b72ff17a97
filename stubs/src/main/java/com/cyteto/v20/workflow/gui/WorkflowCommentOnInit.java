// Stand-in for the platform's marker of views that ask for a comment when a workflow is started, written from
// the application's callers.
package com.cyteto.v20.workflow.gui;

public interface WorkflowCommentOnInit
{
}
