// Stand-in for the platform's resolver of configured voter groups into voters, written from the application's
// callers.
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;

import java.util.Collection;

public interface VoterResolver
{
   Collection<Voter> getVoters( WorkflowGroup group, Application application, User initiator,
      ExecutionContext context ) throws WorkflowException;
}
