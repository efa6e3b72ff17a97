// Stand-in for the platform's check whether a workflow config applies (e.g. to a document's unit), written from
// the application's callers.
package com.cyteto.v20.workflow;

public interface WorkflowConfigVerifier
{
   boolean verify( WorkflowConfig config );
}
