// Stand-in for the platform's view showing a log, written from the application's callers.
package com.cyteto.v20.log.gui;

import com.cyteto.v20.log.MemoryLog;

public interface LogView
{
   MemoryLog getLog();

   /** Empties the log shown. */
   void clear();

   void redisplay();
}
