/*
 * Adapts a Projectile instance to the platform's MoneyExchange and ApplicationComponent
 * interfaces, identifying currencies by their print constant strings. Each print constant is
 * resolved to a Currency through projectile, and rates, default and secondary currency and
 * precision all come from it. Conversion hands the date, reduced to a PureDate, to projectile's
 * exchange. Formatting rounds amounts to the precision that getPrecision picks for the currency.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.money.Currency;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Collection;

public class MoneyExchange
implements com.cyteto.v20.application.MoneyExchange, ApplicationComponent, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Source of every currency lookup, exchange and of the application used for error messages;
	 * set once by the constructor.
	 */
	protected Projectile projectile;


	public MoneyExchange( Projectile projectile ) {
		this.projectile = projectile;
	}

	
	/**
	 * Gets the print constants of projectile's currencies.
	 */
	public Collection<String> getCurrencies() {
		return projectile.getCurrencyPrintConstants();
	}


	@Override
	public String getDefaultCurrency() {
		return projectile.getDefaultCurrency().getPrintConstant();
	}
	

	@Override
	public String getAlternativeCurrency() {
		return projectile.getSecondaryCurrency().getPrintConstant();
	}


	@Override
	public double convert(
			double amount,
			String sourceCurrencyPrintConstant,
			String targetCurrencyPrintConstant,
			DateTime date
	) throws NoExchangeRateException {
		// Identical print constants return the amount before any lookup, so a same-currency
		// conversion never needs a rate: convert(10.0, X, X, d) gives 10.0.
		if( sourceCurrencyPrintConstant.equals( targetCurrencyPrintConstant ) ) {
			return amount;
		}
		Currency sourceCurrency = projectile.getCurrencyByPrintConstant(
				sourceCurrencyPrintConstant
				);
		Currency targetCurrency = projectile.getCurrencyByPrintConstant(
				targetCurrencyPrintConstant
				);
		double temp = 0d;
		try {
			temp = projectile.exchange( amount, sourceCurrency, targetCurrency, new PureDate( date ) );
		}
		catch( NullPointerException ex ) {
			throw new NoExchangeRateException( new LocalizedString( "Error", "No exchange rate found: $0 into $1 for date $2", sourceCurrencyPrintConstant, targetCurrencyPrintConstant, date.getDateString()).toString( projectile.getApplication()));
			
		}

		return temp;
	}


	@Override
	public int getPrecision( String currencyPrintConstant ) {
		
		Currency currency = projectile.getCurrencyByPrintConstant( currencyPrintConstant );
		// An unrecognised print constant falls back to the default currency, so its amounts are
		// formatted with the default precision.
		if( currency == null ) {
			currency = projectile.getDefaultCurrency();
		}
		return currency.getPrecision();
	}


	@Override
	public String format(
			double amount,
			String currencyPrintConstant
	) {
		// The number of decimals printed is whatever getPrecision returns for this print constant.
		return StringUtils.printPrecision( amount, getPrecision(currencyPrintConstant ) );
	}


	public String format(
			double amount,
			String currencyPrintConstant,
			NumberFormat userNumberFormat
	) {
		return StringUtils.printPrecision(
				amount, getPrecision(currencyPrintConstant ),
				null,
				userNumberFormat
				);
	}


}
