// Stand-in for the platform's cron job base (host program not in this repository).
package com.cyteto.v20.cron.base;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A job the host's scheduler runs; an interrupt asks a running job to stop at its next check.
 */
public abstract class AbstractCronJob implements InterruptableJob {

   private volatile boolean interrupted = false;

   public void execute( JobExecutionContext context ) throws JobExecutionException {
      interrupted = false;
      executeImpl( context );
   }

   protected abstract void executeImpl( JobExecutionContext context ) throws JobExecutionException;

   /**
    * Asks the virtual machine to free unused memory (between the steps of a long job).
    */
   protected static void freemem() {
      System.gc();
   }

   public void interrupt() {
      interrupted = true;
   }

   public boolean isInterrupted() {
      return interrupted;
   }

}
