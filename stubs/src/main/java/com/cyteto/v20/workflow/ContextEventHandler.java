// Stand-in for the platform's handler run with the context of a workflow step, written from the application's
// implementers.
package com.cyteto.v20.workflow;

public interface ContextEventHandler
{
   void execute( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;
}
