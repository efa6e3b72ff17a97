// Stand-in for the platform's setup of one column of a log view, written from the application's callers.
package com.cyteto.v20.log.gui;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class LogValueConfig
{
   private final String name;
   private final LocalizeableObject caption;
   private int width;
   private boolean showFilter = true;

   public LogValueConfig( String name, LocalizeableObject caption )
   {
      this.name = name;
      this.caption = caption;
   }

   /** The column with the running number of a message. */
   public static LogValueConfig createIndexValue()
   {
      return new LogValueConfig( "Index", new LocalizedString( "Log", "No." ) );
   }

   /** The column with the message text. */
   public static LogValueConfig createMessageValue()
   {
      return new LogValueConfig( "Message", new LocalizedString( "Log", "Message" ) );
   }

   public void setWidth( int width )
   {
      this.width = width;
   }

   public void setShowFilter( boolean showFilter )
   {
      this.showFilter = showFilter;
   }
}
