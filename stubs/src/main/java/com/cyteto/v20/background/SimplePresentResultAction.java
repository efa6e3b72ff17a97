// Stand-in for the platform's SimplePresentResultAction under its background package name, written from the
// application's callers: the same result presentation as com.cyteto.v20.queue.SimplePresentResultAction.
package com.cyteto.v20.background;

import com.cyteto.v20.locale.LocalizeableObject;

public abstract class SimplePresentResultAction extends com.cyteto.v20.queue.SimplePresentResultAction
{
   private static final long serialVersionUID = 1L;

   public SimplePresentResultAction( LocalizeableObject description )
   {
      super( description );
   }
}
