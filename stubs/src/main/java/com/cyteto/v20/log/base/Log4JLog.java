// Stand-in for the platform's log that hands each message on to a logger, written from the application's
// callers: the message is put into the application's language and stamped with the local time.
package com.cyteto.v20.log.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.Logger;

public class Log4JLog implements Log
{
   private final LocalTime localTime;
   private final Logger logger;
   private final Application application;

   public Log4JLog( LocalTime localTime, Logger logger, Application application )
   {
      this.localTime = localTime;
      this.logger = logger;
      this.application = application;
   }

   public void log( LogMessage message )
   {
      String text = localTime.now().getTime() + " " + message.toString( application );
      if ( message.getLevel() == LogLevel.ERROR )
         logger.error( text );
      else if ( message.getLevel() == LogLevel.WARNING )
         logger.warn( text );
      else if ( message.getLevel() == LogLevel.DEBUG )
         logger.debug( text );
      else
         logger.info( text );
   }

   public void log( LogLevel level, LocalizeableObject message )
   {
      log( new LogMessage( level, message ) );
   }
}
