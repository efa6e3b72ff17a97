// Stand-in for the platform's workflow start service: starts the workflow in the WorkflowContainer (for the user
// of the application it belongs to, where that is a user's, e.g. an employee's that another user applies for);
// a start that fails is logged in the application and the callback is not run.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowStarting;

import java.util.Map;

public class SimpleWorkflowStarting implements WorkflowStarting, ServerComponent
{
   private final Application application;

   public SimpleWorkflowStarting( Application application )
   {
      this.application = application;
   }

   public void reload()
   {
   }

   public void startWorkflow( Application application, WorkflowConfig config, Map<String, Object> args,
      AfterWorkflowStart afterStart )
   {
      try
      {
         WorkflowContainer.getInstance().start( this.application.getUser() != null ? this.application : application,
            config, args );
         if ( afterStart != null )
            afterStart.wasStarted();
      }
      catch ( Exception ex )
      {
         application.log( ex );
      }
   }

   public void startWorkflowNoDialog( WorkflowConfig config, Map<String, Object> args, AfterWorkflowStart afterStart,
      Application application )
   {
      startWorkflow( application, config, args, afterStart );
   }

   public void startWorkflowNoDialog( WorkflowConfig config, Map<String, Object> args, AfterWorkflowStart afterStart )
   {
      startWorkflow( application, config, args, afterStart );
   }
}
