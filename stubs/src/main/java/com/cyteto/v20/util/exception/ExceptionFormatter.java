// Stand-in for the platform's handler of unexpected exceptions
// com.cyteto.v20.util.exception.ExceptionFormatter (the platform is not available here): writes the
// exception with its causes to the platform log.
package com.cyteto.v20.util.exception;

public class ExceptionFormatter {

   private ExceptionFormatter() {
   }

   public static void handle( Throwable ex ) {
      org.apache.log4j.Logger.getLogger( "bsm" ).error( ex.getMessage(), ex );
   }

}
