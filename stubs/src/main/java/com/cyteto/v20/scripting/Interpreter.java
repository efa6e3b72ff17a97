// Stand-in for the platform's script interpreter of an application (JavaScript), written from the application's
// callers.
package com.cyteto.v20.scripting;

public interface Interpreter
{
   void start();

   /** Makes the object known to scripts under the name. */
   void exportObject( String name, Object object );

   /** Runs the code; the name identifies it in error messages. */
   Object run( String name, String code ) throws Exception;

   void stop();
}
