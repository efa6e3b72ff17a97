// Stand-in for the platform's standard memory log, written from the application's callers.
package com.cyteto.v20.log.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.log.MemoryLog;

public class SimpleMemoryLog extends MemoryLog
{
   public SimpleMemoryLog( Application application )
   {
      super( application );
   }

   public SimpleMemoryLog( com.cyteto.v20.application.LocalTime localTime )
   {
      super( localTime );
   }
}
