package com.cyteto.v20.workflow;

// Stand-in for the platform's Ballot (com.cyteto.v20.workflow), written from the application's callers.
public interface Ballot
{
}
