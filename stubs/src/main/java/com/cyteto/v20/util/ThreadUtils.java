// Stand-in for the platform's com.cyteto.v20.util.ThreadUtils (the platform is not available here).
// Holds only the members the project calls.
package com.cyteto.v20.util;

/**
 * Lets long-running work see whether its thread was asked to stop (the thread was interrupted).
 */
public class ThreadUtils {

   /** Names of the classes whose threads serve a user (in the foreground); added by those classes. */
   public static final java.util.Set<String> foregroundClasses =
      java.util.Collections.synchronizedSet( new java.util.HashSet<String>() );

   /**
    * True if the current thread was asked to stop; the request stays set.
    */
   public static boolean hasStopRequest() {
      return Thread.currentThread().isInterrupted();
   }

   /**
    * Ends the work of the current thread (unchecked exception) if it was asked to stop.
    */
   public static void checkForStopRequest() {
      if( hasStopRequest() ) {
         throw new IllegalStateException( "Stop requested" );
      }
   }

}
