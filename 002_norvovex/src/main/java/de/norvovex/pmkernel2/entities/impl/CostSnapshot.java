/*
 * Holds a detached copy of a Cost's ten values, each in its own SnapshotValue field, using the
 * same scheme as the cost center snapshot. Getters return a DEFAULT_ constant when the wrapper is
 * missing or reports isNull, setters always build a new wrapper, and setNull_ drops it. The copy
 * constructor pulls each value through the original's getters. The parent and tax references are
 * loaded there, and a DataNotFoundException for either leaves that field unset instead of ending
 * construction. The three boolean flags have no DEFAULT_ constant and fall back to false.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Cost;

import java.util.Collection;

public class CostSnapshot extends AbstractSnapshotEntity
	implements Cost {


	/**
	 * A null reference means never set, cleared, or, for parentCost and valueAddedTax, not
	 * loadable during copying. has() tests only the reference, while getNull_ also tests the
	 * wrapper's isNull.
	 */
	private SnapshotValue cost;

	private SnapshotValue description;

	private SnapshotValue parentCost;

	private SnapshotValue subcosts;

	private SnapshotValue datevCostAccount;

	private SnapshotValue valueAddedTax;

	private SnapshotValue belongsToReceipt;

	private SnapshotValue belongsToDrive;

	private SnapshotValue belongsToTravel;

	private SnapshotValue note;

	
	public CostSnapshot () {
	}

	
	/**
	 * The original must not be null. Every field except the two references is set unconditionally,
	 * so has() is true for eight of the ten names after copying, and for all ten when both lookups
	 * succeed.
	 */
	public CostSnapshot ( Cost original ) {
	
		setCost( original.getCost() );
	

		setDescription( original.getDescription() );
	

		// If the parent cannot be loaded, the exception is swallowed and parentCost stays unset,
		// so has("parentCost") then returns false.
		try {
    setParentCost( original.getParentCost() );
    } catch ( DataNotFoundException ex ) {
      }
	

		// Wrapped as returned by the original, with no element type checked.
		setSubcosts( original.getSubcosts() );
	

		setDatevCostAccount( original.getDatevCostAccount() );
	

		// Same handling as the parent: a DataNotFoundException leaves valueAddedTax null, so
		// has("valueAddedTax") is false and the getter answers DEFAULT_ValueAddedTax.
		try {
    setValueAddedTax( original.getValueAddedTax() );
    } catch ( DataNotFoundException ex ) {
      }
	

		// Booleans are copied as plain values, so an unset flag in the original arrives here as
		// whatever its getter returns and is then marked present.
		setBelongsToReceipt( original.getBelongsToReceipt() );
	

		setBelongsToDrive( original.getBelongsToDrive() );
	

		setBelongsToTravel( original.getBelongsToTravel() );
	

		setNote( original.getNote() );
	
	}

	

			

	public String getCost() {
        if( getNull_Cost()) {
        	return DEFAULT_Cost;
        } else {
			return cost.stringValue();
        }
	}


	/**
	 * Every setter replaces the wrapper, even for a null argument, so has() reports the field as
	 * present afterwards.
	 */
	public void setCost( String value ) {
		this.cost = new SnapshotValue( value );
	}

	/**
	 * True for a missing wrapper or one that reports isNull; each getter consults its null test
	 * before unwrapping.
	 */
	public boolean getNull_Cost() {
        return cost == null || cost.isNull();
    }

	public void setNull_Cost() {
		this.cost = null;
	}

			

	public String getDescription() {
        if( getNull_Description()) {
        	return DEFAULT_Description;
        } else {
			return description.stringValue();
        }
	}


	public void setDescription( String value ) {
		this.description = new SnapshotValue( value );
	}

	public boolean getNull_Description() {
        return description == null || description.isNull();
    }

	public void setNull_Description() {
		this.description = null;
	}

			

	/**
	 * setParentCost accepts only a Cost, so the cast holds for any value stored through it; an
	 * unset or cleared parent gives DEFAULT_ParentCost.
	 */
	public Cost getParentCost() throws DataNotFoundException {
        if( getNull_ParentCost()) {
        	return DEFAULT_ParentCost;
        } else {
			return (Cost) parentCost.entityValue();
        }
	}


	public void setParentCost( Cost value ) {
		this.parentCost = new SnapshotValue( value );
	}

	public boolean getNull_ParentCost() {
        return parentCost == null || parentCost.isNull();
    }

	public void setNull_ParentCost() {
		this.parentCost = null;
	}

			

	/**
	 * Returns the raw Collection held by the wrapper, or DEFAULT_Subcosts when none is held.
	 */
	public Collection getSubcosts() {
        if( getNull_Subcosts()) {
        	return DEFAULT_Subcosts;
        } else {
			return subcosts.collectionValue();
        }
	}


	public void setSubcosts( Collection value ) {
		this.subcosts = new SnapshotValue( value );
	}

	public boolean getNull_Subcosts() {
        return subcosts == null || subcosts.isNull();
    }

	public void setNull_Subcosts() {
		this.subcosts = null;
	}

			

	public String getDatevCostAccount() {
        if( getNull_DatevCostAccount()) {
        	return DEFAULT_DatevCostAccount;
        } else {
			return datevCostAccount.stringValue();
        }
	}


	public void setDatevCostAccount( String value ) {
		this.datevCostAccount = new SnapshotValue( value );
	}

	public boolean getNull_DatevCostAccount() {
        return datevCostAccount == null || datevCostAccount.isNull();
    }

	public void setNull_DatevCostAccount() {
		this.datevCostAccount = null;
	}

			

	public Entity getValueAddedTax() throws DataNotFoundException {
        if( getNull_ValueAddedTax()) {
        	return DEFAULT_ValueAddedTax;
        } else {
			// Returns the wrapped entity as a plain Entity, without the cast that getParentCost
			// applies.
			return valueAddedTax.entityValue();
        }
	}


	public void setValueAddedTax( Entity value ) {
		this.valueAddedTax = new SnapshotValue( value );
	}

	public boolean getNull_ValueAddedTax() {
        return valueAddedTax == null || valueAddedTax.isNull();
    }

	public void setNull_ValueAddedTax() {
		this.valueAddedTax = null;
	}

			

	/**
	 * An unset flag falls back to the literal false, not a DEFAULT_ constant, so a new
	 * CostSnapshot and one after setBelongsToReceipt(false) both return false; only
	 * getNull_BelongsToReceipt or has tell them apart. The drive and travel flags work the same
	 * way.
	 */
	public boolean getBelongsToReceipt() {
        if( getNull_BelongsToReceipt()) {
        	return false;
        } else {
			return belongsToReceipt.booleanValue();
        }
	}


	/**
	 * The boolean is wrapped in a new SnapshotValue, so even false marks the flag as present.
	 */
	public void setBelongsToReceipt( boolean value ) {
		this.belongsToReceipt = new SnapshotValue( value );
	}

	public boolean getNull_BelongsToReceipt() {
        return belongsToReceipt == null || belongsToReceipt.isNull();
    }

	public void setNull_BelongsToReceipt() {
		this.belongsToReceipt = null;
	}

			

	public boolean getBelongsToDrive() {
        if( getNull_BelongsToDrive()) {
        	return false;
        } else {
			return belongsToDrive.booleanValue();
        }
	}


	public void setBelongsToDrive( boolean value ) {
		this.belongsToDrive = new SnapshotValue( value );
	}

	public boolean getNull_BelongsToDrive() {
        return belongsToDrive == null || belongsToDrive.isNull();
    }

	public void setNull_BelongsToDrive() {
		this.belongsToDrive = null;
	}

			

	public boolean getBelongsToTravel() {
        if( getNull_BelongsToTravel()) {
        	return false;
        } else {
			return belongsToTravel.booleanValue();
        }
	}


	public void setBelongsToTravel( boolean value ) {
		this.belongsToTravel = new SnapshotValue( value );
	}

	public boolean getNull_BelongsToTravel() {
        return belongsToTravel == null || belongsToTravel.isNull();
    }

	public void setNull_BelongsToTravel() {
		this.belongsToTravel = null;
	}

			

	public String getNote() {
        if( getNull_Note()) {
        	return DEFAULT_Note;
        } else {
			return note.stringValue();
        }
	}


	public void setNote( String value ) {
		this.note = new SnapshotValue( value );
	}

	public boolean getNull_Note() {
        return note == null || note.isNull();
    }

	public void setNull_Note() {
		this.note = null;
	}

			

	/**
	 * The id is the cost value, so setId and setCost share one field and has("cost") reports both.
	 */
	public String getId() {
        return getCost();
	}


	public void setId( String value ) {
        setCost( value );
	}

	/**
	 * Returns true when the field holds a value, not when it was never set or was cleared; names
	 * are the lower camel case field names, and unknown names give false.
	 */
	@Override
	public boolean has ( String field ) {

		// Names are matched case-sensitively with equals on the argument, so the capitalised
		// CostFields keys such as "Cost" return false, and a null name throws
		// NullPointerException.
		if ( field.equals( "cost" ) ) {
			return this.cost != null;
		} 

		if ( field.equals( "description" ) ) {
			return this.description != null;
		} 

		if ( field.equals( "parentCost" ) ) {
			return this.parentCost != null;
		} 

		if ( field.equals( "subcosts" ) ) {
			return this.subcosts != null;
		} 

		if ( field.equals( "datevCostAccount" ) ) {
			return this.datevCostAccount != null;
		} 

		if ( field.equals( "valueAddedTax" ) ) {
			return this.valueAddedTax != null;
		} 

		if ( field.equals( "belongsToReceipt" ) ) {
			return this.belongsToReceipt != null;
		} 

		if ( field.equals( "belongsToDrive" ) ) {
			return this.belongsToDrive != null;
		} 

		if ( field.equals( "belongsToTravel" ) ) {
			return this.belongsToTravel != null;
		} 

		if ( field.equals( "note" ) ) {
			return this.note != null;
		} 
		return false;
	}

	@Override
	public EntityType getEntityType() {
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

	@Override
	public void save () throws ApplicationException, DatastoreException {
	}

	@Override
	public void save ( UpdateHints updateHints ) throws ApplicationException, 
			DatastoreException {
	}

	@Override
	public void remove () throws ApplicationException, DatastoreException {
	}

	@Override
	public boolean getRemoveAllowed () {
		return false;
	}
	
	@Override
	public boolean getUpdateAllowed () {
		return true;
	}
	
	@Override
	public String getCaption ( boolean includeType ) {
		return null;
	}

	@Override
	public void reload () throws DatastoreException {
	}

	public boolean equals ( Entity entity ) {
		return false;
	}

	public boolean isPersistent () {
		return false;
	}

	@Override
	public boolean getReadAllowed () {
		return true;
	}

	@Override
	public View createView( Application application ) {
		return null;
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights () {
		return null;
	}

	@Override
	public void setIndividualAccessRights (
		IndividualAccessRights individualAccessRights ) {
	}

	@Override
	public boolean rightsHaveChanged () {
		return false;
	}
}
