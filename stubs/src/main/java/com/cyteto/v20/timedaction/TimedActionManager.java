// Stand-in for the platform's timed action manager (host program not in this repository): runs
// transient background actions in its worker thread and application events through the product's
// plugins.
package com.cyteto.v20.timedaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.TimedActionPlugins;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimedActionManager {

   private static final Logger logger = Logger.getLogger( "bsm.timedaction" );

   private final ExecutorService worker = Executors.newSingleThreadExecutor( new ThreadFactory() {
      public Thread newThread( Runnable runnable ) {
         Thread thread = new Thread( runnable, "timed actions" );
         thread.setDaemon( true );
         return thread;
      }
   } );

   private TimedActionPlugins timedActions;

   /**
    * The product's plugins (null until the host has created them).
    */
   public synchronized TimedActionPlugins getTimedActions() {
      return timedActions;
   }

   public synchronized void setTimedActions( TimedActionPlugins timedActions ) {
      this.timedActions = timedActions;
   }

   /**
    * Runs the action once in the background, after those added before it.
    */
   public void addTransientAction( final Runnable action ) {
      worker.execute( new Runnable() {
         public void run() {
            try {
               action.run();
            } catch( Throwable ex ) {
               logger.error( "Background action failed", ex );
            }
         }
      } );
   }

   /**
    * Runs the event at once on its source through the plugin that handles it; nothing if none does.
    * The mails it collects are returned.
    */
   public CollectedMails performEvent( Document source, ApplicationEvent event ) {
      CollectedMails mails = new CollectedMails();
      TimedActionPlugins plugins = getTimedActions();
      TimedActionPlugin plugin = plugins == null ? null : plugins.getPlugin( event );
      if( plugin != null ) {
         Application application = source.getApplication();
         MailRecipient[] recipients = plugin.getRecipients( application, event, source, true, true );
         plugin.performAction( application, event, source, recipients == null ? new MailRecipient[0] : recipients, mails );
         event.notifyFinished();
      }
      return mails;
   }

   /**
    * Stops the worker, letting a running action end.
    */
   public void shutdown() {
      worker.shutdown();
      try {
         worker.awaitTermination( 10, TimeUnit.SECONDS );
      } catch( InterruptedException ex ) {
         Thread.currentThread().interrupt();
      }
   }

}
