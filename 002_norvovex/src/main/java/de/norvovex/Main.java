package de.norvovex;

import de.norvovex.ci.MainCi;

/**
 * This is the main application class. 
 *
 */
public class Main {

   public static void main( String... args ) {
      // A null array only arises when main is called directly from code; the launcher always
      // passes a non-null array.
      if( args == null || args.length < 1 ) {
         usage( "Argument required" );
         return;
      }
      String module = args[0];
      if( module.equals( "ci" ) ) {
         MainCi.main( getModuleArgs( args ) );
         return;
      }
      usage( "Unknown module " + module );
   }
   
   private static String[] getModuleArgs( String[] args ) {
      // The first argument names the module, so it is dropped; for ["ci", "-v"] the module
      // receives ["-v"].
      String[] moduleArgs = new String[args.length - 1];
      for( int i = 0; i < moduleArgs.length; i++ ) {
         moduleArgs[i] = args[i + 1];
      }
      return moduleArgs;
   }

   private static void usage( String message ) {
      // A null or blank message prints only the general usage text.
      if( notEmpty( message ) ) {
         pr( message );
         pr( "" );
      }
      pr( "Projectile command line interface" );
      pr( "usage" );
      pr( "" );
      pr( "ci ........... projectile continuus integration tool" );
   }

   private static boolean notEmpty( String message ) {
      return message != null && message.trim().length() > 0;
   }

   private static void pr( String string ) {
      System.out.println( string );
   }
   
}
