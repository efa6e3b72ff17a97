package com.cyteto.v20.scripting.bsh;

// Stand-in for the platform's CompiledBshScript (com.cyteto.v20.scripting.bsh), written from the application's callers.
public class CompiledBshScript
{
}
