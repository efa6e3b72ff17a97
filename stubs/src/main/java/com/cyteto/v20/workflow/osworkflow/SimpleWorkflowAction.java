// Stand-in for the platform's workflow action given by the id of an OSWorkflow action, written from the
// application's callers.
package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.workflow.WorkflowAction;

public class SimpleWorkflowAction implements WorkflowAction
{
   private final int id;
   private final String name;

   public SimpleWorkflowAction( int id, String name )
   {
      this.id = id;
      this.name = name;
   }

   public int getId()
   {
      return id;
   }

   public String getName()
   {
      return name;
   }
}
