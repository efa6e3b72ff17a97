package com.cyteto.v20.workflow.eventlog;

// Stand-in for the platform's EventLog (com.cyteto.v20.workflow.eventlog), written from the application's callers.
public interface EventLog
{
}
