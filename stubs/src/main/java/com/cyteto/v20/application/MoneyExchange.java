// Stand-in for the platform's money exchange interface (host program not in this repository);
// the product implements it.
package com.cyteto.v20.application;

import com.cyteto.v20.util.DateTime;

/**
 * Converts and formats amounts between currencies given by their print constants.
 */
public interface MoneyExchange {

   public String getDefaultCurrency();

   public String getAlternativeCurrency();

   public double convert( double amount, String sourceCurrency, String targetCurrency, DateTime date )
      throws NoExchangeRateException;

   public int getPrecision( String currency );

   public String format( double amount, String currency );

}
