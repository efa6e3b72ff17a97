// Stand-in for the platform's OSWorkflow function that ends a workflow and closes its ballots, written from the
// application's callers.
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.workflow.WorkflowContainer;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.Map;

public class CleanupWorkflow implements FunctionProvider
{
   public void execute( Map transientVars, Map args, PropertySet ps ) throws WorkflowException
   {
      WorkflowEntry entry = (WorkflowEntry) transientVars.get( "entry" );
      if ( entry == null )
         throw new WorkflowException( "No workflow entry to clean up" );
      WorkflowContainer.getInstance().close( String.valueOf( entry.getId() ), "finished" );
   }
}
