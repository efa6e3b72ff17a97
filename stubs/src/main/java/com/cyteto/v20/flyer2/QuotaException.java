// Stand-in for the platform's file store exception: the folder's quota would be exceeded. Written from the application's callers.
package com.cyteto.v20.flyer2;

public class QuotaException extends Exception
{
   public QuotaException( String message )
   {
      super( message );
   }

   /** The message for the reader of the translator (the messages here are plain text). */
   public String toString( com.cyteto.v20.locale.Translator translator ) {
      return getMessage();
   }

   public String getLocalizedMessage( com.cyteto.v20.locale.Translator translator ) {
      return getMessage();
   }

}
