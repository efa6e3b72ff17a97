// Stand-in for the platform's log message (one entry of a MemoryLog), written from the application's callers.
package com.cyteto.v20.log;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.List;

public class LogMessage
{
   private final LogLevel level;
   private final LocalizeableObject message;
   private final List<String> values = new ArrayList<String>();

   public LogMessage( LogLevel level, LocalizeableObject message )
   {
      this.level = level;
      this.message = message;
   }

   public LogLevel getLevel()
   {
      return level;
   }

   public LocalizeableObject getMessage()
   {
      return message;
   }

   /** Sets the text of an extra column of the message (columns "Value0", "Value1", ... of a log view). */
   public void setValue( int index, String value )
   {
      while ( values.size() <= index )
         values.add( null );
      values.set( index, value );
   }

   /** The message in the user's language. */
   public String toString( Application application )
   {
      return String.valueOf( message );
   }

   public String toString()
   {
      return level + ": " + message;
   }
}
