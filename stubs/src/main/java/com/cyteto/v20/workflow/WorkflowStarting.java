// Stand-in for the platform's service that starts workflows, written from the application's callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;

import java.util.Map;

public interface WorkflowStarting
{
   /** Starts the workflow of the config with the given variables for the application's user. */
   void startWorkflow( Application application, WorkflowConfig config, Map<String, Object> args,
      AfterWorkflowStart afterStart );

   /** Like startWorkflow, with no dialog for the initiator. */
   void startWorkflowNoDialog( WorkflowConfig config, Map<String, Object> args, AfterWorkflowStart afterStart,
      Application application );

   /** Like startWorkflow, with no dialog, in the application the service belongs to. */
   void startWorkflowNoDialog( WorkflowConfig config, Map<String, Object> args, AfterWorkflowStart afterStart );
}
