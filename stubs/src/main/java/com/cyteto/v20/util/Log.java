// Stand-in for the platform's plain log made without an application (the older name of the memory log),
// written from the application's callers.
package com.cyteto.v20.util;

import com.cyteto.v20.log.MemoryLog;

public class Log extends MemoryLog
{
   public Log()
   {
   }
}
