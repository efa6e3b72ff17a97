/*
 * Holds a detached in-memory copy of a Currency's six values, each kept in its own SnapshotValue
 * field instead of a data store. A null field means the value was never set or was nulled. Getters
 * then fall back to DEFAULT_ constants, or to false and 0 for the primitive Euro and
 * CurrencyPrecision. The copying constructor fills every field from an original. The persistence,
 * realm and access-rights methods do nothing or return fixed values.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Currency;

public class CurrencySnapshot extends AbstractSnapshotEntity implements Currency {
	
	/**
	 * Each field is null until its setter runs and again after its setNull_ method; a setter
	 * always wraps its argument in a new SnapshotValue, even a null string.
	 */
	private SnapshotValue currency;
private SnapshotValue description;
private SnapshotValue country;
private SnapshotValue euro;
private SnapshotValue currencyPrecision;
private SnapshotValue printConstant;

	/**
	 * Constructor.
	 */
	public CurrencySnapshot() {
		
	}

	/**
	 * Creates a snapshot from the reference.
	 * 
	 * @param original
	 */
	public CurrencySnapshot( Currency original ) {
		
				// Copies through the original's plain getters, not its getNull_ tests, so every
				// field becomes non-null here and has returns true for all six names.
				setCurrency( original.getCurrency() );
		setDescription( original.getDescription() );
		setCountry( original.getCountry() );
		setEuro( original.getEuro() );
		setCurrencyPrecision( original.getCurrencyPrecision() );
		setPrintConstant( original.getPrintConstant() );
	}
	
	@Override
	public String getCurrency() {
		// getNull_Currency is true both for a missing SnapshotValue and for one reporting isNull;
		// in either case DEFAULT_Currency is returned without calling stringValue.
		if( getNull_Currency() ) {
			return DEFAULT_Currency;
		}
		else {
			return currency.stringValue();
		}
	}
	
	@Override
	public void setCurrency( String value ) {
		currency = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Currency() {
		// Unlike has, this also counts a present SnapshotValue whose isNull is true, so a field
		// can be present for has and still null here.
		return currency == null || currency.isNull();
	}

	@Override
	public void setNull_Currency() {
		currency = null;
	}

	@Override
	public String getDescription() {
		if( getNull_Description() ) {
			return DEFAULT_Description;
		}
		else {
			return description.stringValue();
		}
	}
	
	@Override
	public void setDescription( String value ) {
		description = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Description() {
		return description == null || description.isNull();
	}

	@Override
	public void setNull_Description() {
		description = null;
	}

	@Override
	public String getCountry() {
		if( getNull_Country() ) {
			return DEFAULT_Country;
		}
		else {
			return country.stringValue();
		}
	}
	
	@Override
	public void setCountry( String value ) {
		country = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Country() {
		return country == null || country.isNull();
	}

	@Override
	public void setNull_Country() {
		country = null;
	}

	@Override
	public boolean getEuro() {
		if( getNull_Euro() ) {
			// A boolean cannot carry null, so an unset Euro reads as false, and the same holds for
			// precision reading as 0; ask the getNull_ methods to tell these apart.
			return false;
		}
		else {
			return euro.booleanValue();
		}
	}
	
	@Override
	public void setEuro( boolean value ) {
		euro = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Euro() {
		return euro == null || euro.isNull();
	}

	@Override
	public void setNull_Euro() {
		euro = null;
	}

	@Override
	public int getCurrencyPrecision() {
		if( getNull_CurrencyPrecision() ) {
			return 0;
		}
		else {
			return currencyPrecision.intValue();
		}
	}
	
	@Override
	public void setCurrencyPrecision( int value ) {
		currencyPrecision = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_CurrencyPrecision() {
		return currencyPrecision == null || currencyPrecision.isNull();
	}

	@Override
	public void setNull_CurrencyPrecision() {
		currencyPrecision = null;
	}

	@Override
	public String getPrintConstant() {
		if( getNull_PrintConstant() ) {
			return DEFAULT_PrintConstant;
		}
		else {
			return printConstant.stringValue();
		}
	}
	
	@Override
	public void setPrintConstant( String value ) {
		printConstant = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_PrintConstant() {
		return printConstant == null || printConstant.isNull();
	}

	@Override
	public void setNull_PrintConstant() {
		printConstant = null;
	}

	@Override
	public String getId() {
		return getCurrency();
	}
	
	public void setId( String value ) {
		setCurrency( value );
	}
	
	/**
	 * Field names here are lower camel case, unlike the data keys in CurrencyImpl; the result is
	 * true exactly when the field was set and not nulled since, and false for any unknown name. A
	 * null field argument throws NullPointerException.
	 */
	@Override
	public boolean has(String field) {
		if( field.equals( "currency" ) ) {
			return currency != null;
		}
		else
		if( field.equals( "description" ) ) {
			return description != null;
		}
		else
		if( field.equals( "country" ) ) {
			return country != null;
		}
		else
		if( field.equals( "euro" ) ) {
			return euro != null;
		}
		else
		if( field.equals( "currencyPrecision" ) ) {
			return currencyPrecision != null;
		}
		else
		if( field.equals( "printConstant" ) ) {
			return printConstant != null;
		}
		else {
			return false;
		}
	}

	@Override
	public EntityType getEntityType() {
		// A snapshot has no type, realm or validity result: callers get null for each.
		return null;
	}
	
	@Override
	public EntityRealm getRealm() {
		return null;
	}
	
	@Override
	public DocumentValidity checkValid() {
		return null;
	}
	
	/**
	 * Saving, removing and reloading do nothing, so changes to a snapshot stay in memory only.
	 */
	@Override
	public void save() throws ApplicationException, DatastoreException {
		
	}
	
	@Override
	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {

	}
	
	@Override
	public void remove() throws ApplicationException, DatastoreException {
		
	}
	
	@Override
	public boolean getRemoveAllowed() {
		// These are fixed answers, not checks against access rights: removal is refused while
		// update and read are allowed.
		return false;
	}
	
	@Override
	public boolean getUpdateAllowed() {
		return true;
	}

	@Override
	public String getCaption( boolean includeType) {
		return null;
	}
	
	@Override
	public void reload() throws DatastoreException {
		
	}

	/**
	 * Never equal to any entity, including itself.
	 */
	public boolean equals( Entity entity ) {
		return false;
	}

	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean getReadAllowed() {
		return true;
	}

	@Override
	public View createView(Application application) {
		return null;
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		// Access rights are not stored: the setter discards its argument, the getter returns null
		// and rightsHaveChanged is always false.
		return null;
	}

	@Override
	public void setIndividualAccessRights(
			IndividualAccessRights individualAccessRights) {
		
	}

	@Override
	public boolean rightsHaveChanged() {
		return false;
	}
	
}
