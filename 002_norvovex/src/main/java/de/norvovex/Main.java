/*
 * Dispatches a command line to a module chosen by its first argument. "ci" hands the remaining
 * arguments to MainCi.main, and "server" starts a ProjectileRunner on a port and directory, then
 * blocks the main thread. A missing or unknown module prints the usage text and returns normally.
 */
package de.norvovex;

import de.norvovex.builder.ProjectileRunner;
import de.norvovex.ci.MainCi;

import java.io.File;

/**
 * This is the main application class. 
 *
 */
public class Main {

   public static void main( String... args ) {
      if( args == null || args.length < 1 ) {
         usage( "Argument required" );
         return;
      }
      String module = args[0];
      if( module.equals( "ci" ) ) {
         MainCi.main( getModuleArgs( args ) );
         return;
      }
      if( module.equals( "server" ) ) {
         server( getModuleArgs( args ) );
         return;
      }
      usage( "Unknown module " + module );
   }
   
   /**
    * Runs the application server on a run directory with the REST server on the given port until
    * the process is stopped; the run directory is kept.
    */
   private static void server( String[] args ) {
      // The port must be all digits, so "8080" passes while "-1" or "80a" show usage; a digit
      // string too long for an int still passes here, and parseInt then throws out of main.
      if( args.length < 1 || !args[0].matches( "[0-9]+" ) ) {
         usage( "Port required" );
         return;
      }
      // The run directory defaults to "run" relative to the working directory and is made absolute
      // before use.
      final ProjectileRunner runner =
         new ProjectileRunner( new File( args.length > 1 ? args[1] : "run" ).getAbsoluteFile(), null );
      runner.setDeleteFilesOnStop( false );
      runner.setStartRestServer( true );
      runner.setRunDaemons( true );
      runner.setTomcatPort( Integer.parseInt( args[0] ) );
      // The main thread never returns on its own, so this hook is what stops the server when the
      // JVM shuts down.
      Runtime.getRuntime().addShutdownHook( new Thread() {
         public void run() {
            runner.stopServer();
         }
      } );
      try {
         pr( "Server started: " + runner.startServer() );
         pr( "http://localhost:" + runner.getTomcatPort() + "/projectile/hello" );
         // Joining the current thread waits forever; a failure during startup or the wait prints a
         // stack trace and exits with status 1.
         Thread.currentThread().join();
      } catch( Exception ex ) {
         ex.printStackTrace();
         System.exit( 1 );
      }
   }

   /**
    * Drops the module name, e.g. {"server","8080"} gives {"8080"}; with only the module name the
    * result is an empty array.
    */
   private static String[] getModuleArgs( String[] args ) {
      String[] moduleArgs = new String[args.length - 1];
      for( int i = 0; i < moduleArgs.length; i++ ) {
         moduleArgs[i] = args[i + 1];
      }
      return moduleArgs;
   }

   private static void usage( String message ) {
      // A blank or null message is not printed, so only the usage text appears.
      if( notEmpty( message ) ) {
         pr( message );
         pr( "" );
      }
      pr( "Projectile command line interface" );
      pr( "usage" );
      pr( "" );
      pr( "ci ........... projectile continuus integration tool" );
      pr( "server ....... projectile application server, args: PORT [DIR] (REST port, run dir)" );
   }

   private static boolean notEmpty( String message ) {
      return message != null && message.trim().length() > 0;
   }

   private static void pr( String string ) {
      System.out.println( string );
   }
   
}
