// Stand-in for the platform's log message with optional icons, written from the application's callers.
package com.cyteto.v20.log.base;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.LogMessage;

public class SimpleLogMessage extends LogMessage
{
   public SimpleLogMessage( LogLevel level, LocalizeableObject message )
   {
      this( level, message, null );
   }

   public SimpleLogMessage( LogLevel level, LocalizeableObject message, String[] icons )
   {
      super( level, message );
   }
}
