package de.norvovex.money;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.time.PureDate;

public class ExchangeRate {

	private String from;
	private String to;
	private PureDate date;
	private double factor;
	private double rate;
	
	
	
	/**
	 * A failed currency lookup is only logged, leaving from or to null for this rate.
	 */
	public ExchangeRate( Document document ) {
		
		Application application = document.getApplication();
		
		try {
			from = Links.getFirstKey( application, document.documentLinkValue( "FromCurrency" ) );
		}
		catch( DataNotFoundException ex ) {
			application.log( ex );
		}

		try {
			to = Links.getFirstKey( application, document.documentLinkValue( "ToCurrency" ) );
		}
		catch( DataNotFoundException ex ) {
			application.log( ex );
		}

		date = new PureDate( document.dateValue( "Date" ) );
		factor = document.doubleValue( "Factor" );
		rate = document.doubleValue( "Rate" );
	}
	
	
	
	public String getFrom() {
		return from;
	}
	
	

	public String geTo() {
		return to;
	}
	
	

	public PureDate getDate() {
		return date;
	}
	
	
	
	/**
	 * Multiplies by factor and rate, e.g. amount 100, factor 1, rate 1.1 gives 110.
	 */
	public double exchange( double amount ) {
		return factor * rate * amount;
	}
	
	
	
	/**
	 * Inverse of exchange; a zero rate or factor divides by zero and yields infinity or NaN.
	 */
	public double exchangeBack( double amount ) {
		return amount / rate / factor;
	}
}
