// Stand-in for the platform's adapter that hands a platform workflow exception on as an OSWorkflow one,
// written from the application's callers.
package com.cyteto.v20.workflow.osworkflow;

public class AdapterWorkflowException extends com.opensymphony.workflow.WorkflowException
{
   public AdapterWorkflowException( com.cyteto.v20.workflow.WorkflowException cause )
   {
      super( cause.getMessage(), cause );
   }
}
