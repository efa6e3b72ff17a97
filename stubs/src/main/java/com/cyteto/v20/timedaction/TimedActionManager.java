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
    * Runs the event at once on its source through the plugin that handles it (once for each
    * recipient where the plugin splits by user); nothing if none does. The mails it collects are
    * sent through the host's mailer and returned.
    */
   public CollectedMails performEvent( Document source, ApplicationEvent event ) {
      CollectedMails mails = new CollectedMails();
      TimedActionPlugins plugins = getTimedActions();
      TimedActionPlugin plugin = plugins == null ? null : plugins.getPlugin( event );
      if( plugin != null ) {
         Application application = source.getApplication();
         MailRecipient[] recipients = plugin.getRecipients( application, event, source, true, true );
         recipients = recipients == null ? new MailRecipient[0] : recipients;
         if( plugin.getSplitByUser() ) {
            for( MailRecipient recipient : recipients ) {
               plugin.performAction( application, event, source, recipient, mails );
            }
         } else {
            plugin.performAction( application, event, source, recipients, mails );
         }
         event.notifyFinished();
         for( CollectedMails.Entry entry : mails.getEntries() ) {
            com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope envelope = new com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope( null );
            envelope.addRecipient( entry.getRecipient() );
            com.cyteto.v20.mail.mail2.base.SimpleMail mail = new com.cyteto.v20.mail.mail2.base.SimpleMail( application, envelope,
               entry.getSubject(), (byte) 0 );
            mail.addPart( new com.cyteto.v20.mail.mail2.base.SimpleMailPart( entry.getHeader() + "\n" + entry.getBody() ) );
            com.cyteto.v20.mail.BsmMailer.getInstance().send( mail, new com.cyteto.v20.log.MemoryLog() );
         }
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
