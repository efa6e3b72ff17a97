package com.cyteto.v20.flyer2;

// Stand-in for the platform's file store exception: the folder's quota would be exceeded. Written from the application's callers.
public class QuotaException extends Exception
{
   public QuotaException( String message )
   {
      super( message );
   }
}
