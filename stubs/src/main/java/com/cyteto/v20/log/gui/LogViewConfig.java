// Stand-in for the platform's column setup of a log view, written from the application's callers.
package com.cyteto.v20.log.gui;

import com.cyteto.v20.application.Application;

import java.util.ArrayList;
import java.util.List;

public class LogViewConfig
{
   private final List<LogValueConfig> valueConfigs = new ArrayList<LogValueConfig>();
   private boolean showLogLevelFilter = true;

   public LogViewConfig( Application application )
   {
   }

   public void addValueConfig( LogValueConfig valueConfig )
   {
      valueConfigs.add( valueConfig );
   }

   public void setShowLogLevelFilter( boolean showLogLevelFilter )
   {
      this.showLogLevelFilter = showLogLevelFilter;
   }
}
