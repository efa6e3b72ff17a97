// Stand-in for the platform's timed action manager (host program not in this repository): runs
// transient background actions in its worker thread, the stored timed actions at their times and
// application events through the product's plugins.
package com.cyteto.v20.timedaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.TimedActionPlugins;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimedActionManager {

   private static final Logger logger = Logger.getLogger( "bsm.timedaction" );

   private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor( new ThreadFactory() {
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
         perform( application, plugin, event, source, mails );
         event.notifyFinished();
         send( application, mails );
      }
      return mails;
   }

   private void perform( Application application, TimedActionPlugin plugin, PlannedAction action, Document source,
         CollectedMails mails ) {
      MailRecipient[] recipients = plugin.getRecipients( application, action, source, true, true );
      recipients = recipients == null ? new MailRecipient[0] : recipients;
      if( plugin.getSplitByUser() ) {
         for( MailRecipient recipient : recipients ) {
            plugin.performAction( application, action, source, recipient, mails );
         }
      } else {
         plugin.performAction( application, action, source, recipients, mails );
      }
   }

   private void send( Application application, CollectedMails mails ) {
      for( CollectedMails.Entry entry : mails.getEntries() ) {
         com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope envelope = new com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope( null );
         envelope.addRecipient( entry.getRecipient() );
         com.cyteto.v20.mail.mail2.base.SimpleMail mail = new com.cyteto.v20.mail.mail2.base.SimpleMail( application, envelope,
            entry.getSubject(), (byte) 0 );
         mail.addPart( new com.cyteto.v20.mail.mail2.base.SimpleMailPart( entry.getHeader() + "\n" + entry.getBody() ) );
         com.cyteto.v20.mail.BsmMailer.getInstance().send( mail, new com.cyteto.v20.log.MemoryLog() );
      }
   }

   /**
    * Looks for due stored timed actions (documents TimedAction of the server) every interval seconds
    * (setting bsm.timedactions.interval, 60) in the worker thread.
    */
   public void start( final com.cyteto.v20.application.Server server ) {
      long interval = Long.getLong( "bsm.timedactions.interval", 60 );
      worker.scheduleWithFixedDelay( new Runnable() {
         public void run() {
            try {
               runDue( server );
            } catch( Throwable ex ) {
               logger.error( "Timed actions failed", ex );
            }
         }
      }, interval, interval, TimeUnit.SECONDS );
   }

   /**
    * Runs each stored timed action whose time has come (its NextOccurrence, at first its
    * FirstOccurrence) in its user's application through its plugin: once, or once for each source
    * the plugin names; then sends the mails and sets its LastOccurrence and its NextOccurrence by
    * its Period (none: it has run).
    */
   void runDue( com.cyteto.v20.application.Server server ) throws Exception {
      TimedActionPlugins plugins = getTimedActions();
      Date now = new Date();
      for( Document document : server.perform( com.cyteto.v20.datastore.Query.create( false, "TimedAction" ) ) ) {
         com.cyteto.v20.timedaction.impl.TimedActionDocument action = new com.cyteto.v20.timedaction.impl.TimedActionDocument( document );
         Value next = document.getValue( "NextOccurrence" );
         Date due = next != null && !next.isNull() ? next.dateValue().getTime()
            : document.getValue( "LastOccurrence" ).isNull() ? action.getFirstOccurrence() : null;
         TimedActionPlugin plugin = plugins == null ? null : plugins.getPlugin( action );
         if( due == null || due.after( now ) || plugin == null
               || document.hasValue( "Event" ) && !document.getValue( "Event" ).isNull() ) {
            continue;
         }
         Application application = action.getUser() == null ? server : new com.cyteto.v20.application.UserApplication( action.getUser() );
         CollectedMails mails = new CollectedMails();
         try {
            java.util.Collection<Document> sources = plugin.getSources( application, action );
            if( sources == null ) {
               perform( application, plugin, action, null, mails );
            } else {
               for( Document source : sources ) {
                  perform( application, plugin, action, source, mails );
               }
            }
            action.notifyFinished();
            send( application, mails );
         } catch( Exception ex ) {
            logger.error( "Timed action " + action.getName() + " failed", ex );
         }
         document.setValue( "LastOccurrence", new Value( new com.cyteto.v20.util.DateTime( now ) ) );
         Date following = following( document, due, now );
         document.setValue( "NextOccurrence", following == null ? new Value( Value.TYPE_DATETIME )
            : new Value( new com.cyteto.v20.util.DateTime( following ) ) );
         document.save();
      }
   }

   /**
    * The first time after now of the action's Period (Hourly, Daily, Weekdaily on the days ticked
    * Monday ... Sunday, Weekly, Monthly, Yearly; every Occurrence periods) from its last due time;
    * null for another period.
    */
   private static Date following( Document document, Date due, Date now ) {
      String period = document.getValue( "Period" ).isNull() ? "" : document.getValue( "Period" ).stringValue();
      String occurrence = document.hasValue( "Occurrence" ) && !document.getValue( "Occurrence" ).isNull()
         ? document.getValue( "Occurrence" ).stringValue() : "";
      int step = occurrence.matches( "\\d+" ) && Integer.parseInt( occurrence ) > 0 ? Integer.parseInt( occurrence ) : 1;
      int field = period.equals( "Hourly" ) ? Calendar.HOUR_OF_DAY : period.equals( "Daily" ) || period.equals( "Weekdaily" )
         ? Calendar.DAY_OF_MONTH : period.equals( "Weekly" ) ? Calendar.WEEK_OF_YEAR : period.equals( "Monthly" ) ? Calendar.MONTH
         : period.equals( "Yearly" ) ? Calendar.YEAR : -1;
      String[] days = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( due );
      for( int i = 0; field >= 0 && i < 100000; i++ ) {
         calendar.add( field, period.equals( "Weekdaily" ) ? 1 : step );
         String day = days[calendar.get( Calendar.DAY_OF_WEEK ) - 1];
         if( calendar.getTime().after( now ) && ( !period.equals( "Weekdaily" )
               || document.hasValue( day ) && document.getValue( day ).booleanValue() ) ) {
            return calendar.getTime();
         }
      }
      return null;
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
