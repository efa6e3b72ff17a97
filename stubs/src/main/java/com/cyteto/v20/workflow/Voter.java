// Stand-in for the platform's voter of a ballot (a user or a group of users), written from the application's
// callers.
package com.cyteto.v20.workflow;

public interface Voter
{
   /** Whether the user votes as (or as a member of) this voter. */
   boolean isVoter( WorkflowUser user );
}
