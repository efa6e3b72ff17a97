package com.cyteto.v20.scripting.groovy;

// Stand-in for the platform's GroovyUtils (com.cyteto.v20.scripting.groovy), written from the application's callers.
public class GroovyUtils
{
}
