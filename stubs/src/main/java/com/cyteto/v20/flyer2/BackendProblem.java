// Stand-in for the platform's file store exception: the store could not read or write a file. Written from the application's callers.
package com.cyteto.v20.flyer2;

public class BackendProblem extends Exception
{
   public BackendProblem( String message )
   {
      super( message );
   }
}
