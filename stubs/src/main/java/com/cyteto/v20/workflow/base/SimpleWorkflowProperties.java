// Stand-in for the platform's standard list of workflow fields, written from the application's callers.
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowProperties;

import java.util.ArrayList;
import java.util.List;

public class SimpleWorkflowProperties implements WorkflowProperties
{
   private final List<WorkflowField> fields = new ArrayList<WorkflowField>();

   public void addField( WorkflowField field )
   {
      fields.add( field );
   }

   public int size()
   {
      return fields.size();
   }

   public WorkflowField get( int index )
   {
      return fields.get( index );
   }
}
