// Stand-in for the platform's voter group of a workflow config, given by its name (e.g. "UnitManagers"), which the
// workflow's VoterResolver understands.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.workflow.WorkflowGroup;

public class SimpleWorkflowGroup implements WorkflowGroup
{
   private final String name;

   public SimpleWorkflowGroup( String name )
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public String toString()
   {
      return name;
   }
}
