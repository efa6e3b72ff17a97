package com.cyteto.v20.workflow.ballot;

// Stand-in for the platform's BallotManager (com.cyteto.v20.workflow.ballot), written from the application's callers.
public class BallotManager
{
}
