// Stand-in for the platform's ObjectFactory (com.cyteto.v20.scripting.javascript), written from the application's callers.
package com.cyteto.v20.scripting.javascript;

public class ObjectFactory
{
}
