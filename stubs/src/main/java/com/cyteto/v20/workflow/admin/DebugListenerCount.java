package com.cyteto.v20.workflow.admin;

// Stand-in for the platform's DebugListenerCount (com.cyteto.v20.workflow.admin), written from the application's callers.
public class DebugListenerCount
{
}
