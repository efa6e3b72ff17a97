// Stand-in for the platform's file store exception: the file is locked by another user. Written from the application's callers.
package com.cyteto.v20.flyer2;

public class LockException extends RuntimeException
{
   public LockException( String message )
   {
      super( message );
   }
}
