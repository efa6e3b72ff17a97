// Stand-in for the platform's plain log (a memory log made without an application), written from the application's callers.
package com.cyteto.v20.log;

import com.cyteto.v20.common.constants.LogLevel;

public class Log extends MemoryLog
{
   public static final LogLevel ERROR = LogLevel.ERROR;
   public static final LogLevel WARNING = LogLevel.WARNING;
   public static final LogLevel INFO = LogLevel.INFO;

   public Log()
   {
   }
}
