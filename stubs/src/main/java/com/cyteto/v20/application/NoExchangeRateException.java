// Stand-in for the platform's missing exchange rate failure (host program not in this repository).
package com.cyteto.v20.application;

public class NoExchangeRateException extends Exception {

   private static final long serialVersionUID = 1L;

   public NoExchangeRateException( String message ) {
      super( message );
   }

}
