// Stand-in for the platform's group of workflow participants, written from the application's callers.
package com.cyteto.v20.workflow;

import java.util.Collection;

public interface WorkflowUserGroup extends Voter
{
   Collection<WorkflowUser> getUsers();
}
