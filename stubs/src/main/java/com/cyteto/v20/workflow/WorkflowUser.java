// Stand-in for the platform's workflow participant (a user as seen by the workflow engine), written from the
// application's callers.
package com.cyteto.v20.workflow;

public interface WorkflowUser
{
   /** The platform user this participant stands for. */
   Object getRealUser();

   Integer getId();

   String getName();
}
