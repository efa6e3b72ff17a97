// Stand-in for the platform's log view with configured columns, written from the application's callers.
package com.cyteto.v20.log.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.log.MemoryLog;

public class ExtendedLogView extends SimpleLogView
{
   private final LogViewConfig config;

   public ExtendedLogView( Application application, MemoryLog log, boolean modal, LogViewConfig config )
   {
      super( application, log, modal );
      this.config = config;
   }
}
