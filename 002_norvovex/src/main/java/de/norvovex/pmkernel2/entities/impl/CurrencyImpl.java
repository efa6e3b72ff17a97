/*
 * Implements the Currency entity over a named data object held by the base class. Each property
 * reads or writes one string key in that inherited data, and each has a paired null test and null
 * setter on the same key. The four constructors differ only in where the data comes from. All of
 * them register the entity as PMKernelEntityRealmType.CURRENCY with the type name "Currency". The
 * Currency value also serves as the entity id.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

public class CurrencyImpl extends AbstractEntityImpl implements Currency {

	/**
	 * Base constructor. Use if you have pre-fabricated data support.
	 * 
	 * @param realm	The realm this entity will be attached to
	 * @param data	The pre-fabricated data support
	 */
	public CurrencyImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, PMKernelEntityRealmType.CURRENCY, data, "Currency" );
	}
	
	/**
	 * Constructor. Creates the entity backed by a document.
	 * 
	 * @param realm
	 * @param document
	 */
	public CurrencyImpl( EntityRealm realm, Document document ) {
		// The realm is cast to AbstractEntityRealm to build the document-backed data support, so
		// any other EntityRealm implementation fails here with ClassCastException.
		super( realm, PMKernelEntityRealmType.CURRENCY, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "Currency" );
	}

	/**
	 * Constructor. Creates the entity with empty data.
	 * 
	 * @param realm
	 */
	public CurrencyImpl( EntityRealm realm ) {
		super( realm, PMKernelEntityRealmType.CURRENCY, new SimpleNamedDataSupport(), "Currency" );
	}
	
	/**
	 * "Copy constructor".
	 * 
	 * @param realm
	 * @param entity
	 */
	public CurrencyImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		// Hands over whatever entity.getData() returns, without copying it here, and tags it as a
		// Currency under the given realm; a null entity throws NullPointerException.
		super( realm, PMKernelEntityRealmType.CURRENCY, entity.getData(), "Currency" );
	}

	@Override
	public String getCurrency() {
		return data.stringValue( "Currency" );
	}
	
	@Override
	public void setCurrency( String value ) {
		data.setValue( "Currency", value );
	}

	@Override
	public boolean getNull_Currency() {
		return data.getNull( "Currency" );
	}

	@Override
	public void setNull_Currency() {
		data.setNull( "Currency" );
	}

	@Override
	public String getDescription() {
		return data.stringValue( "Description" );
	}
	
	@Override
	public void setDescription( String value ) {
		data.setValue( "Description", value );
	}

	@Override
	public boolean getNull_Description() {
		return data.getNull( "Description" );
	}

	@Override
	public void setNull_Description() {
		data.setNull( "Description" );
	}

	@Override
	public String getCountry() {
		return data.stringValue( "Country" );
	}
	
	@Override
	public void setCountry( String value ) {
		data.setValue( "Country", value );
	}

	@Override
	public boolean getNull_Country() {
		return data.getNull( "Country" );
	}

	@Override
	public void setNull_Country() {
		data.setNull( "Country" );
	}

	@Override
	public boolean getEuro() {
		// Euro and CurrencyPrecision come back as primitives through booleanValue and intValue,
		// which cannot carry null, so getNull_Euro and getNull_CurrencyPrecision are the way to
		// learn whether the key is null.
		return data.booleanValue( "Euro" );
	}
	
	@Override
	public void setEuro( boolean value ) {
		data.setValue( "Euro", value );
	}

	@Override
	public boolean getNull_Euro() {
		return data.getNull( "Euro" );
	}

	@Override
	public void setNull_Euro() {
		data.setNull( "Euro" );
	}

	@Override
	public int getCurrencyPrecision() {
		return data.intValue( "CurrencyPrecision" );
	}
	
	@Override
	public void setCurrencyPrecision( int value ) {
		data.setValue( "CurrencyPrecision", value );
	}

	@Override
	public boolean getNull_CurrencyPrecision() {
		return data.getNull( "CurrencyPrecision" );
	}

	@Override
	public void setNull_CurrencyPrecision() {
		data.setNull( "CurrencyPrecision" );
	}

	@Override
	public String getPrintConstant() {
		return data.stringValue( "PrintConstant" );
	}
	
	@Override
	public void setPrintConstant( String value ) {
		data.setValue( "PrintConstant", value );
	}

	@Override
	public boolean getNull_PrintConstant() {
		return data.getNull( "PrintConstant" );
	}

	@Override
	public void setNull_PrintConstant() {
		data.setNull( "PrintConstant" );
	}

	@Override
	public String getId() {
		// The currency code doubles as the identifier: getId and setId read and write the same
		// "Currency" key, so changing the id changes the currency and the reverse.
		return getCurrency();
	}
	
	public void setId( String value ) {
		setCurrency( value );
	}
	
}
