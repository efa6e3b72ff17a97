/*
 * Holds a value-added-tax record for the ValueAddedTax interface as an abstract base: tax code
 * string, date, description, country, numeric amount and id are plain stored fields with no lazy
 * loading. The entity type is always VALUE_ADDED_TAX. Identity comes from an EntityAddress created
 * from this object on first use and cached; it backs both equals and hashCode, and toString shows
 * the caption with the type.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ValueAddedTax;

import java.util.Date;

/**
 * The Class ValueAddedTaxData.
 */
public abstract class ValueAddedTaxData implements ValueAddedTax {

	/**
	 * Kept as a string; this class does no parsing of it and has no link between it and taxAmount.
	 */
	private String valueAddedTax;

	private Date date;

	private String description;

	private String country;

	/**
	 * Primitive double, 0.0 until setTaxAmount is called, so an unset amount reads the same as a
	 * zero amount.
	 */
	private double taxAmount;

	private String billexTaxCode;

	private String id;

	/**
	 * Built on demand by getEntityAddress and reused afterwards; hashCode and equals depend on it.
	 */
	private EntityAddress entityAddress;

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getValueAddedTax()
	 */
	public String getValueAddedTax() {
		return valueAddedTax;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#setValueAddedTax(java.lang.String)
	 */
	public void setValueAddedTax(String valueAddedTax) {
		this.valueAddedTax = valueAddedTax;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getDate()
	 */
	public Date getDate() {
		return date;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#setDate(java.util.Date)
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#setDescription(java.lang.String)
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getCountry()
	 */
	public String getCountry() {
		return country;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#setCountry(java.lang.String)
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getTaxAmount()
	 */
	public double getTaxAmount() {
		return taxAmount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#setTaxAmount(double)
	 */
	public void setTaxAmount(double taxAmount) {
		this.taxAmount = taxAmount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getBillexTaxCode()
	 */
	public String getBillexTaxCode() {
		return billexTaxCode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norvovex.pmkernel.ValueAddedTax#setBillexTaxCode(java.lang.String)
	 */
	public void setBillexTaxCode(String billexTaxCode) {
		this.billexTaxCode = billexTaxCode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getEntityType()
	 */
	public EntityType getEntityType() {
		return EntityType.VALUE_ADDED_TAX;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getId()
	 */
	public String getId() {
		return this.id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#setId(java.lang.String)
	 */
	public void setId(String id) {
		this.id = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getCaption(boolean)
	 */
	public String getCaption(boolean includeType) {
		// For id "19", false gives " 19" with a leading space; true puts the type's toString
		// first, so the result is that type text followed by " 19".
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
		// Returns false for null or any non-Entity; an Entity of another class with an equal
		// address still compares equal.
		if (!(obj instanceof Entity))
			return false;
		return getEntityAddress().equals(((Entity) obj).getEntityAddress());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norvovex.pmkernel.ValueAddedTax#getEntityAddress()
	 */
	public EntityAddress getEntityAddress() {
		// Creating the address on first use means hashCode, equals and this getter all share one
		// instance; setId after that does not rebuild it.
		if (entityAddress == null)
			entityAddress = new EntityAddress(this);
		return entityAddress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Same text as getCaption(true), so the entity type precedes the id.
		return getCaption(true);
	}

}
