/*
 * Declares a call record with Id, CallType, CallMedia and State strings, a date and a note. It
 * also links to a Customer, a Contact and a handling Employee, and holds a raw Collection of
 * issues. Every attribute has a getter, a setter, a boolean getNull_ query and a no-argument
 * setNull_ method, and its DEFAULT_ constant is null. The three entity getters declare
 * DataNotFoundException; getIssues and the plain getters do not.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * Interface for entity Call
 */
public interface Call extends Entity {

	/**
	 * Attribute Id
	 */
    public static final String DEFAULT_Id = null;

    /**
     * Getter/Setter Id
     */
    @Override
    public String getId();

    /**
     * getId overrides a method inherited from Entity. This interface adds setId and the null pair
     * for it, so a call's id is written and cleared through the same four-method pattern as its
     * other attributes.
     */
    public void setId( String p );

    public boolean getNull_Id();

    public void setNull_Id();

	/**
	 * Attribute CallType
	 */
    public static final String DEFAULT_CallType = null;

    /**
     * Getter/Setter CallType
     */
    public String getCallType();

    public void setCallType( String p );

    public boolean getNull_CallType();

    public void setNull_CallType();

	/**
	 * Attribute CallMedia
	 */
    public static final String DEFAULT_CallMedia = null;

    /**
     * Getter/Setter CallMedia
     */
    public String getCallMedia();

    public void setCallMedia( String p );

    public boolean getNull_CallMedia();

    public void setNull_CallMedia();

	/**
	 * Attribute State
	 */
    public static final String DEFAULT_State = null;

    /**
     * Getter/Setter State
     */
    public String getState();

    public void setState( String p );

    public boolean getNull_State();

    public void setNull_State();

	/**
	 * Attribute Date
	 */
    public static final Date DEFAULT_Date = null;

    /**
     * Getter/Setter Date
     */
    public Date getDate();

    public void setDate( Date p );

    public boolean getNull_Date();

    public void setNull_Date();

	/**
	 * Attribute Customer
	 */
    public static final Customer DEFAULT_Customer = null;

    /**
     * Getter/Setter Customer
     */
    public Customer getCustomer() throws DataNotFoundException;

    public void setCustomer( Customer p );

    public boolean getNull_Customer();

    public void setNull_Customer();

	/**
	 * Attribute Contact
	 */
    public static final Contact DEFAULT_Contact = null;

    /**
     * Getter/Setter Contact
     */
    public Contact getContact() throws DataNotFoundException;

    public void setContact( Contact p );

    public boolean getNull_Contact();

    public void setNull_Contact();

	/**
	 * Attribute HandledBy
	 */
    public static final Employee DEFAULT_HandledBy = null;

    /**
     * Getter/Setter HandledBy
     */
    public Employee getHandledBy() throws DataNotFoundException;

    /**
     * HandledBy is typed Employee, so its getter declares DataNotFoundException, just like
     * getCustomer and getContact.
     */
    public void setHandledBy( Employee p );

    public boolean getNull_HandledBy();

    public void setNull_HandledBy();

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

	/**
	 * Attribute Issues
	 */
    public static final Collection DEFAULT_Issues = null;

    /**
     * Getter/Setter Issues
     */
    public Collection getIssues();

    /**
     * Issues is a raw Collection, so the interface fixes neither its element type nor whether it
     * may be empty, and elements read back need a cast.
     */
    public void setIssues( Collection p );

    public boolean getNull_Issues();

    public void setNull_Issues();

}
