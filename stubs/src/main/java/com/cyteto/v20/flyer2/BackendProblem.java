package com.cyteto.v20.flyer2;

// Stand-in for the platform's BackendProblem (com.cyteto.v20.flyer2), written from the application's callers.
public class BackendProblem extends Exception
{
}
