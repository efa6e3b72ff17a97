package com.cyteto.v20.scripting;

// Stand-in for the platform's Interpreter (com.cyteto.v20.scripting), written from the application's callers.
public interface Interpreter
{
}
