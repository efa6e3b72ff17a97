// Stand-in for the platform's log interface (what a job logs its messages to), written from the application's
// callers. The memory log is the implementation the callers make.
package com.cyteto.v20.log;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;

public interface Log
{
   LogLevel ERROR = LogLevel.ERROR;
   LogLevel WARNING = LogLevel.WARNING;
   LogLevel INFO = LogLevel.INFO;

   void log( LogMessage message );

   void log( LogLevel level, LocalizeableObject message );
}
