package com.cyteto.v20.scripting.javascript;

// Stand-in for the platform's ObjectFactory (com.cyteto.v20.scripting.javascript), written from the application's callers.
public class ObjectFactory
{
}
