package com.cyteto.v20.workflow;

// Stand-in for the platform's workflow participant (a user as seen by the workflow engine), written from the
// application's callers.
public interface WorkflowUser
{
   /** The platform user this participant stands for. */
   Object getRealUser();

   Integer getId();

   String getName();
}
