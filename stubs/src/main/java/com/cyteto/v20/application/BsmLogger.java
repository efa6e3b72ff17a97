// Stand-in for the platform's logger holder (host program not in this repository).
package com.cyteto.v20.application;

import org.apache.log4j.Logger;

/**
 * The platform's shared log4j logger.
 */
public class BsmLogger {

   public static final Logger logger = Logger.getLogger( "bsm" );

   public static void log( Throwable ex ) {
      logger.error( ex.getMessage(), ex );
   }

   public static void log( String message, Throwable ex ) {
      logger.error( message, ex );
   }

   public static void log( String message ) {
      logger.info( message );
   }

}
