package com.cyteto.v20.workflow;

// Stand-in for the platform's list of the fields of a workflow, written from the application's callers.
public interface WorkflowProperties
{
   void addField( WorkflowField field );

   int size();

   WorkflowField get( int index );
}
