// Stand-in for the platform's checks of the workflow store, written from the application's callers. Steps and
// values are kept inside their workflow instance here, so none can exist without one.
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.admin.DebugListenerCount;

public class WF
{
   /** Nothing to convert: the store keeps no persistent layout. */
   public static void autoUpdate( Application application )
   {
   }

   /** Running workflows of the client with no ballot; with fix they are ended. */
   public static void findWorkflowsWithoutBallot( Application application, DebugListenerCount listener, boolean fix )
   {
      WorkflowContainer container = WorkflowContainer.getInstance();
      for ( WorkflowContainer.Instance instance : container.getWorkflows( application.getClientId() ) )
         if ( instance.getResult() == null && instance.ballot == null )
         {
            listener.found( instance.getId() );
            if ( fix )
               container.close( instance.getId(), "cancelled" );
         }
   }

   /** Workflows of the client without any step; with fix they are removed. */
   public static void findWorkflowsWithoutSteps( Application application, boolean fix, int maxAge,
      DebugListenerCount listener )
   {
      WorkflowContainer container = WorkflowContainer.getInstance();
      for ( WorkflowContainer.Instance instance : container.getWorkflows( application.getClientId() ) )
         if ( instance.getSteps().isEmpty() )
         {
            listener.found( instance.getId() );
            if ( fix )
               container.removeWorkflow( instance.getId() );
         }
   }

   /** Undecided ballots of ended workflows of the client. */
   public static void findBallotsWithoutWorkflow( Application application, DebugListenerCount listener, boolean fix )
   {
      for ( WorkflowContainer.Instance instance : WorkflowContainer.getInstance().getWorkflows( application.getClientId() ) )
         if ( instance.getResult() != null && instance.ballot != null && !instance.ballot.hasResult() )
            listener.found( instance.ballot.getId() );
   }

   public static void findStepsWithoutWorkflows( Application application, boolean fix, int maxAge,
      DebugListenerCount listener )
   {
   }

   public static void findValuesWithoutWorkflow( Application application, DebugListenerCount listener, boolean fix )
   {
   }
}
