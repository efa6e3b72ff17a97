// Stand-in for the platform's logger interface, written from the application's callers and implementers.
package com.cyteto.v20.log;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

public interface Logger
{
   void error( String message );

   void error( String message, Throwable ex );

   void warn( String message );

   void fatal( String message );

   void fatal( String message, Throwable ex );

   void debug( String message );

   void info( String message );

   void info( String message, Throwable ex );

   void log( String message );

   void log( Priority priority, String message, Throwable ex );

   void setLevel( String category, Level level );

   boolean isDebugEnabled();

   boolean isLogLevelEnabled( Priority priority );
}
