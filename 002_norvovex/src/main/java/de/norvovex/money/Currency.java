package de.norvovex.money;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

public class Currency {

	/**
	 * Used where no currency document applies; its identity is the id "EURO", not the print
	 * constant "EUR".
	 */
	public final static Currency FALLBACK = new Currency("EURO", "EUR", 2, false);
	
	private String id;
	private String printConstant;
	private int precision;
	private boolean euroMember;

	
	
	/**
	 * Reads the fields Currency, PrintConstant, CurrencyPrecision and Euro of a currency document.
	 */
	public Currency( Document currencyDocument ) {
		this( currencyDocument.stringValue("Currency"), 
			currencyDocument.stringValue("PrintConstant"),
			currencyDocument.intValue("CurrencyPrecision"),
			currencyDocument.booleanValue("Euro") );
	}
	
	
	
	public Currency( String id, String printConstant, int precision, boolean euroMember ) {
		this.id = id; 
		this.printConstant = printConstant;
		this.precision = precision;
		this.euroMember = euroMember;
	}
	
	
	
	public DocumentLink createLink() {
		return new DocumentLink( "Default", 
					"Currency", 
					new Value( id ) );
	}
	

	
	public String getId() {
		return id;
	}

	
	
	public String getPrintConstant() {
		return printConstant;
	}
	
	
	
	/**
	 * Hash and equality use only the id, so two instances with the same id but different print
	 * constants count as equal.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	
	
	@Override
	public boolean equals(Object o) {
		if ( o instanceof Currency ) {
			return ((Currency) o).id.equals(id);
		}
		else {
			return false;
		}
	}



	public int getPrecision() {
		return precision;
	}
	
	
	
	public boolean isEuroMember() {
		return euroMember;
	}
	
	
	
	/**
	 * Prints the print constant, not the id, so the text is unsuitable as a lookup key for
	 * getCurrencyById.
	 */
	public String toString() {
		return printConstant;
	}
	
	
}
