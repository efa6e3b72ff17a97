/*
 * Holds a unit's description and id as an abstract base for Unit, always reporting the UNIT entity
 * type. Equality and hash code both go through an EntityAddress built from this object on first
 * use and cached.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Unit;

/**
 * The Class UnitData.
 */
public abstract class UnitData implements Unit {

	private String description;

	private String id;

	private EntityAddress entityAddress;

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Unit#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Unit#getEntityType()
	 */
	public EntityType getEntityType() {
		return EntityType.UNIT;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Unit#getId()
	 */
	public String getId() {
		return this.id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Unit#setId(java.lang.String)
	 */
	public void setId(String id) {
		this.id = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Unit#getCaption(boolean)
	 */
	public String getCaption(boolean includeType) {
		// For id "7", false yields " 7" with a leading space; true prepends the UNIT type's
		// toString.
		return (includeType ? getEntityType().toString() : "") + " " + getId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return getEntityAddress().hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Entity))
			return false;
		return getEntityAddress().equals(((Entity) obj).getEntityAddress());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.Unit#getEntityAddress()
	 */
	public EntityAddress getEntityAddress() {
		if (entityAddress == null)
			entityAddress = new EntityAddress(this);
		return entityAddress;
	}

	/**
	 * This class does not override toString, so the result comes from a subclass override or from
	 * Object's class-name-and-hashCode form, which uses the address-based hashCode.
	 */
	public String debug() {
		return toString();
	}

}
