// Stand-in for the platform's in-memory log: keeps the messages a job logs so a caller can show or check them.
package com.cyteto.v20.log;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MemoryLog implements Log, Iterable<LogMessage>
{
   private final List<LogMessage> messages = new ArrayList<LogMessage>();
   private LocalizedString name;

   public MemoryLog( Application application )
   {
   }

   public MemoryLog()
   {
   }

   public MemoryLog( com.cyteto.v20.application.LocalTime localTime )
   {
   }

   public synchronized void log( LogMessage message )
   {
      messages.add( message );
   }

   public void log( LogLevel level, LocalizeableObject message )
   {
      log( new LogMessage( level, message ) );
   }

   /** Logs the message as an error. */
   public void log( LocalizeableObject message )
   {
      log( LogLevel.ERROR, message );
   }

   public void log( LogLevel level, Throwable ex )
   {
      log( level, new LocalizedString( null, String.valueOf( ex ) ) );
   }

   public void log( LogLevel level, LocalizeableObject message, Throwable ex )
   {
      log( level, ex == null ? message : new LocalizedString( null, message + ": " + ex ) );
   }

   public void log( Throwable ex )
   {
      log( LogLevel.ERROR, ex );
   }

   public void error( LocalizeableObject message )
   {
      log( LogLevel.ERROR, message );
   }

   public void warn( LocalizeableObject message )
   {
      log( LogLevel.WARNING, message );
   }

   public void info( LocalizeableObject message )
   {
      log( LogLevel.INFO, message );
   }

   public void error( LocalizeableObject message, Throwable ex )
   {
      log( LogLevel.ERROR, message, ex );
   }

   /** Takes over all messages of the other log (a log that keeps its messages). */
   public void logAll( Log other )
   {
      if ( other instanceof MemoryLog && other != this )
         for ( LogMessage message : ( (MemoryLog) other ).getMessageList() )
            log( message );
   }

   /** The messages in the order logged. */
   public synchronized java.util.Iterator<LogMessage> iterator()
   {
      return new java.util.ArrayList<LogMessage>( getMessageList() ).iterator();
   }

   public synchronized List<LogMessage> getMessageList()
   {
      return new ArrayList<LogMessage>( messages );
   }

   /**
    * The first max messages (all for max below 1) as an HTML list, each with its level.
    */
   public com.cyteto.v20.util.html.Html toHtml( com.cyteto.v20.application.Application application, int max )
   {
      StringBuilder html = new StringBuilder( "<ul>" );
      int count = 0;
      for ( LogMessage message : getMessageList() )
      {
         if ( max > 0 && count++ >= max )
            break;
         html.append( "<li>" ).append( message.getLevel() ).append( ": " )
            .append( com.cyteto.v20.util.HtmlUtils.filterHtml( message.toString( application ) ) ).append( "</li>" );
      }
      return new com.cyteto.v20.util.html.Html( html.append( "</ul>" ).toString() );
   }

   /** The messages of the given level. */
   public Iterator<LogMessage> getMessages( LogLevel level )
   {
      List<LogMessage> result = new ArrayList<LogMessage>();
      for ( LogMessage message : getMessageList() )
         if ( message.getLevel() == level )
            result.add( message );
      return result.iterator();
   }

   /** The highest level logged, or null for an empty log. */
   public synchronized LogLevel getMax()
   {
      LogLevel max = null;
      for ( LogMessage message : messages )
         if ( max == null || message.getLevel().compareTo( max ) > 0 )
            max = message.getLevel();
      return max;
   }

   public boolean hasErrors()
   {
      return getMax() == LogLevel.ERROR;
   }

   public synchronized void clear()
   {
      messages.clear();
   }

   public synchronized boolean isEmpty()
   {
      return messages.isEmpty();
   }

   public synchronized int size()
   {
      return messages.size();
   }

   public void setName( LocalizedString name )
   {
      this.name = name;
   }

   public LocalizedString getName()
   {
      return name;
   }

   /** The messages, one a line. */
   public String toString( Application application )
   {
      StringBuilder text = new StringBuilder();
      for ( LogMessage message : getMessageList() )
      {
         if ( text.length() > 0 )
            text.append( '\n' );
         text.append( message.getMessage() );
      }
      return text.toString();
   }

   public String toString()
   {
      return toString( null );
   }
}
