// Stand-in for the platform's view listing the messages of a log, written from the application's callers.
package com.cyteto.v20.log.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.log.MemoryLog;

public class SimpleLogView extends View implements LogView
{
   private final MemoryLog log;

   public SimpleLogView( Application application, MemoryLog log, boolean modal )
   {
      super( application );
      this.log = log;
   }

   public MemoryLog getLog()
   {
      return log;
   }

   public void clear()
   {
      super.clear();
      log.clear();
   }
}
