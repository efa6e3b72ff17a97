// Stand-in for the platform's configured voter group of a workflow config (e.g. the unit managers), which a
// VoterResolver turns into voters; written from the application's callers.
package com.cyteto.v20.workflow;

public interface WorkflowGroup
{
   String getName();
}
