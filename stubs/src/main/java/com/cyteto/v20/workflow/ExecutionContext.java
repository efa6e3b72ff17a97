// Stand-in for the platform's context of a workflow step (the values it was started with), written from the
// application's callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.Value;

public interface ExecutionContext
{
   /** The value stored under the name, or null. */
   Value unpersist( String name ) throws com.opensymphony.workflow.WorkflowException;
}
