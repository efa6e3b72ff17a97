// Stand-in for the platform's SimplePresentResultAction (com.cyteto.v20.queue), written from the application's
// callers: a result presentation with a description; subclasses present the result in perform.
package com.cyteto.v20.queue;

import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.locale.LocalizeableObject;

public abstract class SimplePresentResultAction implements PresentResultAction
{
   private static final long serialVersionUID = 1L;

   private final LocalizeableObject description;

   /** Whether the result is done with once presented (else it is kept to be presented again). */
   protected boolean removeResult = true;

   public SimplePresentResultAction( LocalizeableObject description )
   {
      this.description = description;
   }
}
