// Stand-in for the platform's BeanShell helpers, written from the application's callers.
package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BshUtils
{
   /**
    * Runs the Java source file as a class (see CompiledBshClass). A query after the file name ("Name.java?a=1&b=2")
    * is handed in as parameters.
    */
   public static void runAsClass( File file, ContextParameters parameters ) throws FileNotFoundException, EvalError
   {
      String path = file.getPath();
      int query = path.indexOf( '?' );
      if ( query >= 0 )
      {
         for ( String pair : path.substring( query + 1 ).split( "&" ) )
            if ( pair.length() > 0 )
               parameters.put( pair.contains( "=" ) ? pair.substring( 0, pair.indexOf( '=' ) ) : pair,
                  pair.contains( "=" ) ? pair.substring( pair.indexOf( '=' ) + 1 ) : "" );
         file = new File( path.substring( 0, query ) );
      }
      CompiledBshClass compiled;
      try
      {
         compiled = new CompiledBshClass( file );
      }
      catch ( FileNotFoundException ex )
      {
         throw ex;
      }
      catch ( IOException ex )
      {
         throw new EvalError( "Cannot read " + file + ": " + ex.getMessage(), null, null );
      }
      compiled.execute( parameters );
   }
}
