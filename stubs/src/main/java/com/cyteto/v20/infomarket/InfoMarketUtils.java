// Stand-in for the platform's InfoMarketUtils (com.cyteto.v20.infomarket), written from the application's callers.
package com.cyteto.v20.infomarket;

public class InfoMarketUtils
{
   /**
    * Prepares the info market for the REST API at server start. The stand-in store gives every keyword and info
    * node its id when it is made, so there is nothing left to prepare.
    */
   public static void ensureRestability()
   {
   }
}
