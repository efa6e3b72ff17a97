package com.cyteto.v20.workflow.ballot.base;

// Stand-in for the platform's SimpleVote (com.cyteto.v20.workflow.ballot.base), written from the application's callers.
public class SimpleVote
{
}
