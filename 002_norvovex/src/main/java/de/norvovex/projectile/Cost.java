/*
 * Holds six cost amounts in one currency (internal estimated and actual, plus external estimated
 * and actual in Brutto and Netto) and converts them into another currency on request.
 * setExchangeRateFor must run first. It asks the Projectile for one or two rates and stores them
 * in euro and otherCurrency. Each getExchanged method then builds a new Value from a stored amount
 * and passes it to exchangedValue, which applies the Euro leg when it is set and then the target
 * leg.
 */
package de.norvovex.projectile;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.money.Currency;
import de.norvovex.money.ExchangeRate;

public class Cost {

    /**
     * All six amounts are in currency, and the plain getters return them unconverted.
     */
    protected Value internalEstimated,
      internalActual,
      externalEstimatedBrutto,
      externalActualBrutto,
      externalEstimatedNetto,
      externalActualNetto;

    protected Currency currency;
    protected ExchangeRate euro; // Rate from own currency to Euro, only set when exchanging via Euro
    protected ExchangeRate otherCurrency; // Rate to the target currency

    protected Projectile projectile;

    public Cost( Value internalEstimated, Value internalActual,
                 Value externalEstimatedBrutto, Value externalActualBrutto,
                 Value externalEstimatedNetto, Value externalActualNetto,
                 Projectile projectile, Currency currency) {

        this.internalEstimated = internalEstimated;
        this.internalActual = internalActual;
        this.externalEstimatedBrutto = externalEstimatedBrutto;
        this.externalActualBrutto = externalActualBrutto;
        this.externalEstimatedNetto = externalEstimatedNetto;
        this.externalActualNetto = externalActualNetto;
        this.projectile = projectile;
        this.currency = currency;
    }

	/**
	 * Takes the currency from projectile, so projectile must be non-null here. The other
	 * constructor only stores it.
	 */
	public Cost( Value internalEstimated, Value internalActual,
			 Value externalEstimatedBrutto, Value externalActualBrutto,
			 Value externalEstimatedNetto, Value externalActualNetto,
			 Projectile projectile ) {
		
    	this.internalEstimated = internalEstimated;
    	this.internalActual = internalActual;
    	this.externalEstimatedBrutto = externalEstimatedBrutto;
    	this.externalActualBrutto = externalActualBrutto;
    	this.externalEstimatedNetto = externalEstimatedNetto;
    	this.externalActualNetto = externalActualNetto;
    	this.projectile = projectile;
    	this.currency = projectile.getDefaultCurrency(); // Set as default
	}

    public void setExchangeRateFor( Currency newCurrency ) {
    	setExchangeRateFor( newCurrency, new PureDate( new DateTime() ) );
    }
	
	public void setExchangeRateFor( Currency newCurrency, PureDate date ) {

		Currency euroCurrency = projectile.getEuroCurrency();

		boolean isEuroCurrency = newCurrency.isEuroMember() || currency.isEuroMember();
		
        // Exchange via Euro only if neither side is Euro itself
        if( isEuroCurrency &&
                ( newCurrency.equals( euroCurrency ) || currency.equals( euroCurrency ) ) ) {
        	isEuroCurrency = false;
        }

		// Example: own currency is a Euro member other than Euro itself and the target is a
		// non-member. The flag stays true, so the rates become own→Euro in euro and Euro→target in
		// otherCurrency. If either side is Euro itself, or neither side is a member, one direct
		// rate is fetched instead.
		if( isEuroCurrency ) {
			otherCurrency = projectile.getExchangeRate( euroCurrency, newCurrency, date );
			euro = projectile.getExchangeRate( currency, euroCurrency, date );
		}
		else {
			// Clearing euro matters when rates are set again, because otherwise exchangedValue
			// would still apply an earlier Euro leg.
			euro = null;
			otherCurrency = projectile.getExchangeRate( currency, newCurrency, date );
		}
	}

	public Currency getCurrency() {
		return currency;
	}

	public Value getInternalEstimated() {
		return internalEstimated;
	}	

	public Value getInternalActual() {
		return internalActual;
	}
	
	public Value getExternalEstimatedBrutto() {
		return externalEstimatedBrutto;
	}
	
	public Value getExternalActualBrutto() {
		return externalActualBrutto;
	}
	
	public Value getExternalEstimatedNetto() {
		return externalEstimatedNetto;
	}
	
	public Value getExternalActualNetto() {
		return externalActualNetto;
	}
	
	/**
	 * setValue acts on the new Value, not on the field. This fails if setExchangeRateFor has not
	 * run, because otherCurrency is then null.
	 */
	public Value getExchangedInternalEstimated() {
		
		Value exchanged = new Value( internalEstimated );
		exchangedValue( exchanged );

		return exchanged;
	}

	public Value getExchangedInternalActual() {
		
		Value exchanged = new Value( internalActual );
		exchangedValue( exchanged );

		return exchanged;
	}

	public Value getExchangedExternalEstimatedBrutto() {

		Value exchanged = new Value( externalEstimatedBrutto );
		exchangedValue( exchanged );
		
		return exchanged;
	}
	
	public Value getExchangedExternalActualBrutto() {
		
		Value exchanged = new Value( externalActualBrutto );
		exchangedValue( exchanged );

		return exchanged;
	}

	public Value getExchangedExternalEstimatedNetto() {

		Value exchanged = new Value( externalEstimatedNetto );
		exchangedValue( exchanged );

		return exchanged;
	}
	
	public Value getExchangedExternalActualNetto() {

		Value exchanged = new Value( externalActualNetto );
		exchangedValue( exchanged );

		return exchanged;
	}

	/**
	 * Keeps the document with the latest Date that is strictly before date. An equal date is
	 * skipped, and null comes back when none is earlier or the collection is empty. Example: Dates
	 * on days 1, 10 and 20 with date on day 15 give the day-10 document.
	 */
	protected static Document getExchangeRate( CollectionDocument allExchange, DateTime date ) {

		DateTime next = null;
		Document exchangeRate = null;

		for( int i = 0; i < allExchange.getDocumentCount(); i++ ) {

			DateTime actual = allExchange.getDocument( i ).dateTimeValue( "Date" );

			if( actual.compare( date ) == -1 ) { // Only dates before the given date
				// A later entry with the same Date as the kept one does not replace it, since only
				// a result of 1 counts.
				if( next == null || actual.compare( next ) == 1 ) { // Keep the latest one
					next = actual;
					exchangeRate = allExchange.getDocument( i );
				}
			}
		}
		return exchangeRate;
	}
	
	protected void exchangedValue( Value exchange ) {

		if( euro != null ) { // Only set when exchanging via Euro
			// This leg must come first, because euro maps the own currency to Euro and
			// otherCurrency then maps Euro to the target.
			exchange( euro, exchange );
		}

		exchange( otherCurrency, exchange );
	}

	protected static void exchange( ExchangeRate exchangeRate, Value exchange ) {
		// Overwrites the given Value with the rate applied to its double amount.
		exchange.setValue( exchangeRate.exchange( exchange.doubleValue() ) );
	}
}
