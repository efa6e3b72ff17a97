// Stand-in for the platform's workflow action run after a ballot, written from the application's callers.
package com.cyteto.v20.workflow;

public interface WorkflowAction
{
   int getId();

   String getName();
}
