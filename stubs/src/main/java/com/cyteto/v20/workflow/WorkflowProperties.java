// Stand-in for the platform's list of the fields of a workflow, written from the application's callers.
package com.cyteto.v20.workflow;

public interface WorkflowProperties
{
   void addField( WorkflowField field );

   int size();

   WorkflowField get( int index );
}
