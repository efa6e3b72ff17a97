// Stand-in for the platform's logger holder (host program not in this repository).
package com.cyteto.v20.application;

import com.cyteto.v20.log.Logger;

/**
 * The platform's shared logger (written through log4j's logger "bsm").
 */
public class BsmLogger {

   public static final Logger logger = com.cyteto.v20.BSM.getLogger( "bsm" );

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
