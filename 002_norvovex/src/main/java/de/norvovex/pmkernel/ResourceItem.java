package de.norvovex.pmkernel;

import java.util.Date;

/**
 * Resource with amount, prices, period, responsible person and linked units and employees.
 */
public interface ResourceItem extends Entity
{

	/**
	 * Returns the resource.
	 * @return the resource
	 */

	public String getResource();

	/**
	 * Sets the resource.
	 * @param resource the resource
	 */

	public void setResource( String resource );


	/**
	 * Returns the description.
	 * @return the description
	 */

	public String getDescription();

	/**
	 * Sets the description.
	 * @param description the description
	 */

	public void setDescription( String description );

	/**
	 * Returns the amount.
	 * @return the amount
	 */
	public double getAmount();

	/**
	 * Sets the amount.
	 * @param amount the amount
	 */
	public void setAmount( double amount );


	/**
	 * Returns the entity.
	 * @return the entity
	 */
	public String getEntity();

	/**
	 * Sets entity.
	 * @param entity the entity
	 */
	public void setEntity( String entity );


	/**
	 * Returns the type.
	 * @return the type
	 */
	public String getType();

	/**
	 * Sets the type.
	 * @param str the type
	 */
	public void setType( String str );


	/**
	 * Returns the occupation class.
	 * @return the occupation class
	 */
	public Occupation getOccupation();


	/**
	 * Sets the occupation class.
	 * @param occupation the occupation
	 */
	public void setOccupation( Occupation occupation );

	/**
	 * Returns the price locally
	 * @return the price
	 */
	public double getPriceInternal();

	/**
	 * Sets the price locally
	 * @param price the price
	 */
	public void setPriceInternal( double price );

	/**
	 * Returns the price externally
	 * @return the price
	 */
	public double getPriceExternal();

	/**
	 * Sets the price externally
	 * @param price the price
	 */
	public void setPriceExternal( double price );


	/**
	 * Returns start ResourceItem
	 * @return start ResourceItem
	 */
	public Date getStart();

	/**
	 * sets Start ResourceItem
	 * @param date start date
	 */
	public void setStart( Date date );

	/**
	 * Returns end ResourceItem
	 * @return end
	 */
	public Date getEnd();

	/**
	 * sets end date
	 * @param date end date
	 */
	public void setEnd( Date date );

	/**
	 * Employee responsible for this resource.
	 */
	public Employee getResponsible();

	public void setResponsible( Employee responsible );

	/*
	 *
	 * @return filiale
	 */

	public String getFiliale();


	/**
	 * sets filiale
	 * @param filiale
	 */

	public void setFiliale( String filiale );

	/**
	 * @return units
	 */

	public EntityList getUnit();


	/**
	 * sets entitylist
	 * @param unit
	 */

	public void setUnit( EntityList unit );

	/**
	 * @return linked employees
	 */

	public EntityList getEmployees();

	/**
	 * sets employees
	 * @param employees
	 */

	public void setEmployees( EntityList employees );

	/*
	 * whether ResourceItem may overlap
	 */

	public boolean getOverlap();


	/**
	 * sets true or false if ResourceItem allow
	 * an Overlapping
	 */

	public void setOverlap( boolean overlap );


	/**
	 * Free text note on the resource.
	 */
	public String getNote();
	public void setNote( String str );




}
