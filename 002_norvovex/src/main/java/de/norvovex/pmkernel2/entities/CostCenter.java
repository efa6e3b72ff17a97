/*
 * Declares a cost center record of strings and two validity dates. Each attribute has a getter, a
 * setter, a getNull_ query and a no-argument setNull_ method, and every DEFAULT_ constant is null.
 * No attribute refers to another entity, so no getter declares DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.Entity;

import java.util.Date;

/**
 * Interface for entity CostCenter
 */
public interface CostCenter extends Entity {

	/**
	 * Attribute CostCenter
	 */
    public static final String DEFAULT_CostCenter = null;

    /**
     * Getter/Setter CostCenter
     */
    public String getCostCenter();

    public void setCostCenter( String p );

    public boolean getNull_CostCenter();

    public void setNull_CostCenter();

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
	 * Attribute BookingID
	 */
    public static final String DEFAULT_BookingID = null;

    /**
     * Getter/Setter BookingID
     */
    public String getBookingID();

    /**
     * BookingID is a String, so identifiers with letters or leading zeros fit without conversion.
     */
    public void setBookingID( String p );

    public boolean getNull_BookingID();

    public void setNull_BookingID();

	/**
	 * Attribute ValidBeginDate
	 */
    public static final Date DEFAULT_ValidBeginDate = null;

    /**
     * Getter/Setter ValidBeginDate
     */
    public Date getValidBeginDate();

    /**
     * ValidBeginDate and ValidEndDate carry no enforced order. Either can be left unset through
     * its own setNull_ method, so the type can express a range that is open at one end.
     */
    public void setValidBeginDate( Date p );

    public boolean getNull_ValidBeginDate();

    public void setNull_ValidBeginDate();

	/**
	 * Attribute ValidEndDate
	 */
    public static final Date DEFAULT_ValidEndDate = null;

    /**
     * Getter/Setter ValidEndDate
     */
    public Date getValidEndDate();

    public void setValidEndDate( Date p );

    public boolean getNull_ValidEndDate();

    public void setNull_ValidEndDate();

	/**
	 * Attribute ShortText
	 */
    public static final String DEFAULT_ShortText = null;

    /**
     * Getter/Setter ShortText
     */
    public String getShortText();

    public void setShortText( String p );

    public boolean getNull_ShortText();

    public void setNull_ShortText();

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
