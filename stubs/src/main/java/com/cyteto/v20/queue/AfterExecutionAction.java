// Stand-in for the platform's action run after a queued task, written from the application's callers and
// implementers. A queued action is unlinked from its application while it waits and linked again to run.
package com.cyteto.v20.queue;

import com.cyteto.v20.application.Application;

public interface AfterExecutionAction
{
   void link( Application application );

   void perform( Application application );

   void unlink();
}
