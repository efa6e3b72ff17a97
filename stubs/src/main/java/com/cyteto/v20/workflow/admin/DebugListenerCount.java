// Stand-in for the platform's listener counting what a workflow store check finds, written from the application's
// callers.
package com.cyteto.v20.workflow.admin;

public class DebugListenerCount
{
   private int count;

   public synchronized void found( String what )
   {
      count++;
   }

   public synchronized int getCount()
   {
      return count;
   }
}
