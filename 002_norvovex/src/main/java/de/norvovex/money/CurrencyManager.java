package de.norvovex.money;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PureDate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CurrencyManager {
	
	private Map<String,Currency> currenciesById = new HashMap<String,Currency>();
	private Map<String,Currency> currenciesByPrintConstant = new HashMap<String,Currency>();

	private Map<ExchangeRateKey, SortedMap<PureDate,ExchangeRate>> exchangeRates 
		= new HashMap<ExchangeRateKey, SortedMap<PureDate,ExchangeRate>>();

	
	

	/**
	 * Loads every currency and every exchange rate of the client at construction; later changes in
	 * the datastore are not seen by this instance.
	 */
	public CurrencyManager( String clientId ) {
		CollectionDocument documents;
		Document document;
		Query query;
		Application application;
		
		application = new ComponentApplication( clientId );
		
		query = Query.create( false, "Currency" );
		query.setClientId( clientId );
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		
		documents = application.performQuery( query );
		
		for( int i = 0; i < documents.getDocumentCount(); i ++ ) {
			Currency currency;
			
			document = documents.getDocument( i );
			currency = new Currency( document );
			
			// A duplicate id or print constant silently replaces the earlier currency in that map.
			currenciesById.put( currency.getId(), currency );
			currenciesByPrintConstant.put( currency.getPrintConstant(), currency );
		}
		
		
		
		
		
		query = Query.create( false, "ExchangeRate" );
		query.setClientId( clientId );
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		
		documents = application.performQuery( query );
		
		for( int i = 0; i < documents.getDocumentCount(); i ++ ) {
			ExchangeRate exchangeRate;
			
			document = documents.getDocument( i );
			exchangeRate = new ExchangeRate( document );
			
			// Rates are grouped by the from/to id pair; a second rate for the same pair and date
			// overwrites the first.
			SortedMap<PureDate,ExchangeRate> exchangeRatesByDate = getExchangeRatesByDate( new ExchangeRateKey( exchangeRate ), true );
			exchangeRatesByDate.put( exchangeRate.getDate(), exchangeRate );
		}
	}
	
	
	
	/**
	 * Returns the live key set of the map, not a copy.
	 */
	public Collection<String> getCurrencyIds() {
		return currenciesById.keySet();
	}

	
	
	public Collection<String> getCurrencyPrintConstants() {
		return currenciesByPrintConstant.keySet();
	}

	
	
	public Currency getCurrencyById( String currency ) {
		return currenciesById.get( currency );
	}

	
	
	public Currency getCurrencyByPrintConstant( String currency ) {
		return currenciesByPrintConstant.get( currency );
	}

	
	
	/**
	 * Rates come newest first because of the reverse ordered map; an unknown pair yields an empty
	 * collection, never null.
	 */
	public Collection<ExchangeRate> getExchangeRates( Currency fromCurrency, Currency toCurrency ) {
		SortedMap<PureDate, ExchangeRate> exchangeRates = getExchangeRatesByDate( new ExchangeRateKey( fromCurrency, toCurrency ), false );
		if ( exchangeRates == null ) {
			return Collections.emptySet();
		}
		else {
			return exchangeRates.values(); 
		}
	}
	
	
	
	private SortedMap<PureDate, ExchangeRate> getExchangeRatesByDate( ExchangeRateKey key, boolean create ) {
		SortedMap<PureDate,ExchangeRate> exchangeRatesByDate = exchangeRates.get( key );
		if ( exchangeRatesByDate == null && create ) {
			// newest rate first
			exchangeRatesByDate = new TreeMap<PureDate,ExchangeRate>( Collections.reverseOrder() );
			exchangeRates.put( key, exchangeRatesByDate );
		}
		return exchangeRatesByDate;
	}
	
	
	
	public ExchangeRate getExchangeRate( Currency fromCurrency, Currency toCurrency, PureDate date ) {
		return getExchangeRate( fromCurrency, toCurrency, date, false );
	}
	
	
	
	/**
	 * Without exactDate, returns the newest rate dated on or before date, e.g. rates on the 1st
	 * and 15th with date the 10th give the 1st. Returns null if no rate matches or the pair is
	 * unknown.
	 */
	public ExchangeRate getExchangeRate( Currency fromCurrency, Currency toCurrency, PureDate date, boolean exactDate ) {
		SortedMap<PureDate, ExchangeRate> exchangeRatesByDate = getExchangeRatesByDate( new ExchangeRateKey( fromCurrency, toCurrency ), false );
		if ( exchangeRatesByDate != null ) {
			for ( ExchangeRate exchangeRate : exchangeRatesByDate.values() ) {
				if ( exactDate ) {
					if ( exchangeRate.getDate().equals( date ) ) {
						return exchangeRate;
					}
				}
				else {
					if ( !exchangeRate.getDate().after( date ) ) {
						return exchangeRate;
					}
				}
			}
		}
		return null;
	}

	
	
	private class ExchangeRateKey extends SimpleCompoundKey {

		private static final long serialVersionUID = 1L;

		

		public ExchangeRateKey( ExchangeRate exchangeRate ) {
			// Keys by the stored currency ids, so it matches the Currency based constructor only
			// when the linked keys equal Currency ids.
			super( exchangeRate.getFrom(), exchangeRate.geTo() );
		}

		

		public ExchangeRateKey( Currency fromCurrency, Currency toCurrency ) {
			super( fromCurrency.getId(), toCurrency.getId() );
		}
		
	}
	
	
}
