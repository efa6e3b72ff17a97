// Stand-in for the platform's context in which a user acts on workflows (component of a user's application),
// written from the application's callers.
package com.cyteto.v20.workflow;

public interface ActionContext
{
}
