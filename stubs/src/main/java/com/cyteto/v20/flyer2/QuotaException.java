// Stand-in for the platform's file store exception: the folder's quota would be exceeded. Written from the application's callers.
package com.cyteto.v20.flyer2;

public class QuotaException extends Exception
{
   public QuotaException( String message )
   {
      super( message );
   }
}
