package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;

import java.util.Collection;

// Stand-in for the platform's resolver of configured voter groups into voters, written from the application's
// callers. The initiator is typed Object until the platform's access stand-ins (User) exist.
public interface VoterResolver
{
   Collection<Voter> getVoters( WorkflowGroup group, Application application, Object initiator,
      ExecutionContext context ) throws WorkflowException;
}
