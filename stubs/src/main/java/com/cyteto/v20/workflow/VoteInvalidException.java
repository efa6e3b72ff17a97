package com.cyteto.v20.workflow;

// Stand-in for the platform's VoteInvalidException (com.cyteto.v20.workflow), written from the application's callers.
public class VoteInvalidException extends Exception
{
}
