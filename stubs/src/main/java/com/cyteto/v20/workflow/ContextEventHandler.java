package com.cyteto.v20.workflow;

// Stand-in for the platform's handler run with the context of a workflow step, written from the application's
// implementers.
public interface ContextEventHandler
{
   void execute( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;
}
