package de.norvovex.money;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.projectile.ConfigDocument;

import java.util.HashMap;
import java.util.Map;

public class TaxManager implements ServerComponent {

	private static TaxManager instance;
	
	private volatile Map<CountryKey, Map<TaxKey, TaxEntry>> countries;
	
	
	
	/**
	 * Forces the next getTax call to reload all tax documents.
	 */
	public void reload() {
		countries = null;
	}

	
	
	/**
	 * Returns a new link so callers cannot alter the configured or cached one.
	 */
	private DocumentLink safe( DocumentLink link ) {
		return link == null ? null : new DocumentLink( link );
	}
	
	
	
	public static TaxManager getInstance() {
		// Lazy lookup without synchronization; concurrent calls fetch the same server component.
		if ( instance == null ) {
			instance = 
					Server.getServer().getComponentOfType( TaxManager.class );
		}
		
		return instance;
	}
	
	
	
	public DocumentLink getTax(
			Application application, 
			ConfigDocument config, 
			String country, 
			PureDate date, 
			Document document ) {
		return getTax( application, config, country, date, document, true );
	}
	
	
	
	public DocumentLink getTax(
			Application application, 
			ConfigDocument config, 
			String country, 
			PureDate date, 
			Document document,
			boolean considerDefaultVat ) {
		
		// A configured default tax overrides all country rates.
		if ( considerDefaultVat ) {
			DocumentLink defaultVat = config.getValueAddedTax();
			
			if ( defaultVat != null ) {
				return safe( defaultVat );
			}
		}

		
		if ( countries == null ) {
			load( application );
		}
	
		String clientId = application.getClientId();
		Map<TaxKey, TaxEntry> taxes = countries.get( new CountryKey( clientId, country ) );
		
		if ( taxes == null ) {
			// An unknown client and country pair fails instead of returning null.
			throw new NullPointerException( "no taxes for " + country + " found" );
		}

		Map<String, TaxEntry> validTaxesByType = new HashMap<String, TaxEntry>();
		
		for ( Map.Entry<TaxKey, TaxEntry> entry : taxes.entrySet() ) {
			TaxKey key = entry.getKey();
			TaxEntry tax = entry.getValue();
			PureDate taxDate = key.getDate();
			
			// For each tax type keeps the newest entry dated on or before date.
			if ( taxDate.compareTo( date ) <= 0 ) {
				TaxEntry validTax = validTaxesByType.get( key.getType() );
				if ( validTax == null || taxDate.after( validTax.getDate() ) ) {
					validTaxesByType.put( key.getType(), tax );
				}
			}
		}
		
		
		// Highest amount is the default; the LowestTax property of the document's ValueAddedTax
		// switches to the lowest.
		boolean takeHighestTax = true;
		if ( document.hasValue( "ValueAddedTax" ) ) {
			if ( document.getProperty( "ValueAddedTax", "LowestTax" ) != null ) {
				takeHighestTax = !document.getProperty( "ValueAddedTax", "LowestTax" ).booleanValue();
			}
		}
		
		
		TaxEntry result = null;
		for ( TaxEntry tax : validTaxesByType.values() ) {
			if ( result == null ) {
				result = tax;
			}
			else {
				double resultAmount = result.getAmount();
				double taxAmount = tax.getAmount();
				if ( ( takeHighestTax && taxAmount > resultAmount )
					|| ( !takeHighestTax && taxAmount < resultAmount ) ) {
					result = tax;
				}
			}
		}
		
		// Throws NullPointerException when no tax of the country is valid yet on date.
		return result.getLink();
		
	}
	
	
	
	/**
	 * Loads taxes of all clients at once, keyed by client and country, so one load serves every
	 * client.
	 */
	private synchronized void load( Application application ) {
		Map<CountryKey, Map<TaxKey,TaxEntry>> loaded = new HashMap<CountryKey, Map<TaxKey,TaxEntry>>();
		
		Query query = Query.create( false, "ValueAddedTax" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		
		CollectionDocument documents = application.perform( query, "Default" );

		for ( Document document : documents ) {
			String clientId = document.getClientId();
			String country = document.stringValue( "Country" );
			CountryKey countryKey = new CountryKey( clientId, country );
			Map<TaxKey,TaxEntry> taxes = loaded.get( countryKey );
			
			if ( taxes == null ) {
				taxes = new HashMap<TaxKey,TaxEntry>();
				loaded.put( countryKey, taxes );
			}
			
			PureDate date = new PureDate( document.dateValue( "Date" ) );
			String name = document.stringValue( "ValueAddedTax" );
			TaxKey taxKey = new TaxKey( date, name );
			// Same date and tax name replaces the earlier entry.
			taxes.put( taxKey, new TaxEntry( document ) );
			
		}
		
		countries = loaded;
	}

	
	
	private class CountryKey extends SimpleCompoundKey {
		private static final long serialVersionUID = 1L;

		public CountryKey( String clientId, String country ) {
			super( clientId, country );
		}
	}

	
	
	private class TaxKey extends SimpleCompoundComparable {

		private static final long serialVersionUID = 1L;
	
		
		
		public TaxKey( PureDate date, String type ) {
			super( date, type );
		}

		
		
		public PureDate getDate() {
			return (PureDate) get( 0 );
		}
		
		
		
		public String getType() {
			return (String) get( 1 );
		}
	}

	
	
	private class TaxEntry {
		private PureDate date;
		private double amount;
		private DocumentLink link;
		
		
		
		public TaxEntry( PureDate date, double amount, DocumentLink link ) {
			this.date = date;
			this.amount = amount;
			this.link = safe( link );
		}

		
		
		public DocumentLink getLink() {
			return link;
		}
		
		
		
		public TaxEntry( Document document ) {
			this( 
					new PureDate( document.dateValue( "Date" ) ),
					document.doubleValue( "TaxAmount" ),
					new DocumentLink( document ) );
		}

		
		
		public double getAmount() {
			return amount;
		}
		
		
		
		public PureDate getDate() {
			return date;
		}
	}

	
	
	
}
