// Stand-in for the platform's log helpers, written from the application's callers.
package com.cyteto.v20.log.util;

import com.cyteto.v20.common.constants.LogLevel;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

public class LogUtils
{
   /** The log4j priority of a log level. */
   public static Priority log4jPriority( LogLevel level )
   {
      if ( level == LogLevel.DEBUG )
         return Level.DEBUG;
      if ( level == LogLevel.INFO )
         return Level.INFO;
      if ( level == LogLevel.WARNING )
         return Level.WARN;
      return Level.ERROR;
   }
}
