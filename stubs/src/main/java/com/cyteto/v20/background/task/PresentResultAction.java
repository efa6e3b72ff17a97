// Stand-in for the platform's action that presents the result of a finished background task to its user,
// written from the application's callers.
package com.cyteto.v20.background.task;

import com.cyteto.v20.application.Application;

import java.io.Serializable;

public interface PresentResultAction extends Serializable
{
   void perform( Application application );

   /** Attaches the action again to the application (after unlink()); nothing to do unless it holds one. */
   default void link( Application application ) {
   }

   /** Detaches the action from its application while its task waits. */
   default void unlink() {
   }
}
