/*
 * Declares a cost record that can form a hierarchy: ParentCost points to another Cost and Subcosts
 * holds a raw Collection. Alongside sit description strings, a ValueAddedTax link typed as a plain
 * Entity, and three boolean flags. Each attribute has a getter, a setter, a getNull_ query, a
 * no-argument setNull_ method and a DEFAULT_ constant. getParentCost and getValueAddedTax declare
 * DataNotFoundException; getSubcosts does not.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

/**
 * Interface for entity Cost
 */
public interface Cost extends Entity {

	/**
	 * Attribute Cost
	 */
    public static final String DEFAULT_Cost = null;

    /**
     * Getter/Setter Cost
     */
    public String getCost();

    public void setCost( String p );

    public boolean getNull_Cost();

    public void setNull_Cost();

	/**
	 * Attribute Description
	 */
    public static final String DEFAULT_Description = null;

    /**
     * Getter/Setter Description
     */
    public String getDescription();

    public void setDescription( String p );

    public boolean getNull_Description();

    public void setNull_Description();

	/**
	 * Attribute ParentCost
	 */
    public static final Cost DEFAULT_ParentCost = null;

    /**
     * Getter/Setter ParentCost
     */
    public Cost getParentCost() throws DataNotFoundException;

    /**
     * setParentCost and setSubcosts are separate calls. The interface does not state that setting
     * a parent adds this cost to the parent's Subcosts, so callers may need to update both sides.
     */
    public void setParentCost( Cost p );

    public boolean getNull_ParentCost();

    public void setNull_ParentCost();

	/**
	 * Attribute Subcosts
	 */
    public static final Collection DEFAULT_Subcosts = null;

    /**
     * Getter/Setter Subcosts
     */
    public Collection getSubcosts();

    public void setSubcosts( Collection p );

    public boolean getNull_Subcosts();

    public void setNull_Subcosts();

	/**
	 * Attribute DatevCostAccount
	 */
    public static final String DEFAULT_DatevCostAccount = null;

    /**
     * Getter/Setter DatevCostAccount
     */
    public String getDatevCostAccount();

    public void setDatevCostAccount( String p );

    public boolean getNull_DatevCostAccount();

    public void setNull_DatevCostAccount();

	/**
	 * Attribute ValueAddedTax
	 */
    public static final Entity DEFAULT_ValueAddedTax = null;

    /**
     * Getter/Setter ValueAddedTax
     */
    public Entity getValueAddedTax() throws DataNotFoundException;

    /**
     * ValueAddedTax is typed as the generic Entity, so any entity implementation fits the setter.
     * Callers must cast the result of getValueAddedTax to use anything beyond Entity's own
     * members.
     */
    public void setValueAddedTax( Entity p );

    public boolean getNull_ValueAddedTax();

    public void setNull_ValueAddedTax();

	/**
	 * Attribute BelongsToReceipt
	 */
    public static final boolean DEFAULT_BelongsToReceipt = false;

    /**
     * Getter/Setter BelongsToReceipt
     */
    public boolean getBelongsToReceipt();

    /**
     * BelongsToReceipt, BelongsToDrive and BelongsToTravel are three independent booleans, each
     * false by default, and the interface does not make them mutually exclusive.
     */
    public void setBelongsToReceipt( boolean p );

    public boolean getNull_BelongsToReceipt();

    public void setNull_BelongsToReceipt();

	/**
	 * Attribute BelongsToDrive
	 */
    public static final boolean DEFAULT_BelongsToDrive = false;

    /**
     * Getter/Setter BelongsToDrive
     */
    public boolean getBelongsToDrive();

    public void setBelongsToDrive( boolean p );

    public boolean getNull_BelongsToDrive();

    public void setNull_BelongsToDrive();

	/**
	 * Attribute BelongsToTravel
	 */
    public static final boolean DEFAULT_BelongsToTravel = false;

    /**
     * Getter/Setter BelongsToTravel
     */
    public boolean getBelongsToTravel();

    public void setBelongsToTravel( boolean p );

    public boolean getNull_BelongsToTravel();

    public void setNull_BelongsToTravel();

	/**
	 * Attribute Note
	 */
    public static final String DEFAULT_Note = null;

    /**
     * Getter/Setter Note
     */
    public String getNote();

    public void setNote( String p );

    public boolean getNull_Note();

    public void setNull_Note();

}
