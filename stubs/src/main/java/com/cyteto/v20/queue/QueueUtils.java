// Stand-in for the platform's QueueUtils (com.cyteto.v20.queue), written from the application's callers.
package com.cyteto.v20.queue;

public class QueueUtils
{
   /**
    * Runs the user's background task and presents its result; the stand-in queue runs it at once.
    */
   public static void performTask( com.cyteto.v20.application.WebBasedApplication application,
      com.cyteto.v20.background.task.BsmUserTask task, Execution execution ) throws Exception
   {
      com.cyteto.v20.background.task.PresentResultAction result = task.callImpl( application );
      if( result != null ) {
         result.perform( application );
      }
   }
}
