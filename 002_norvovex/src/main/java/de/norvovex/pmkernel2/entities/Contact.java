/*
 * Declares a contact-person record. It holds a Customer link, name, title and gender strings,
 * phone, fax and email strings, an inline postal address, two boolean flags, notes and a raw
 * Collection of actions. Each attribute has a getter, a setter, a boolean getNull_ query, a
 * no-argument setNull_ method and a DEFAULT_ constant, which is null for objects and false for the
 * booleans. Only getCustomer declares DataNotFoundException. The address is kept as plain strings
 * on the contact itself, not as a reference to an Address entity.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

/**
 * Interface for entity contact
 */
public interface Contact extends Entity {

	/**
	 * Attribute Number
	 */
    public static final String DEFAULT_Number = null;

    /**
     * Getter/Setter Number
     */
    public String getNumber();

    public void setNumber( String p );

    public boolean getNull_Number();

    public void setNull_Number();

	/**
	 * Attribute Customer
	 */
    public static final Customer DEFAULT_Customer = null;

    /**
     * Getter/Setter Customer
     */
    public Customer getCustomer() throws DataNotFoundException;

    /**
     * A contact names one Customer. getCustomer is the only getter in this interface that declares
     * DataNotFoundException, since every other attribute is a plain value or a collection.
     */
    public void setCustomer( Customer p );

    public boolean getNull_Customer();

    public void setNull_Customer();

	/**
	 * Attribute Gender
	 */
    public static final String DEFAULT_Gender = null;

    /**
     * Getter/Setter Gender
     */
    public String getGender();

    public void setGender( String p );

    public boolean getNull_Gender();

    public void setNull_Gender();

	/**
	 * Attribute Title
	 */
    public static final String DEFAULT_Title = null;

    /**
     * Getter/Setter Title
     */
    public String getTitle();

    public void setTitle( String p );

    public boolean getNull_Title();

    public void setNull_Title();

	/**
	 * Attribute ContactFirstName
	 */
    public static final String DEFAULT_ContactFirstName = null;

    /**
     * Getter/Setter ContactFirstName
     */
    public String getContactFirstName();

    /**
     * First and last names are separate strings and no combined name is declared, so callers join
     * ContactFirstName and ContactName themselves.
     */
    public void setContactFirstName( String p );

    public boolean getNull_ContactFirstName();

    public void setNull_ContactFirstName();

	/**
	 * Attribute ContactName
	 */
    public static final String DEFAULT_ContactName = null;

    /**
     * Getter/Setter ContactName
     */
    public String getContactName();

    public void setContactName( String p );

    public boolean getNull_ContactName();

    public void setNull_ContactName();

	/**
	 * Attribute Department
	 */
    public static final String DEFAULT_Department = null;

    /**
     * Getter/Setter Department
     */
    public String getDepartment();

    public void setDepartment( String p );

    public boolean getNull_Department();

    public void setNull_Department();

	/**
	 * Attribute Function
	 */
    public static final String DEFAULT_Function = null;

    /**
     * Getter/Setter Function
     */
    public String getFunction();

    public void setFunction( String p );

    public boolean getNull_Function();

    public void setNull_Function();

	/**
	 * Attribute PhoneNumber
	 */
    public static final String DEFAULT_PhoneNumber = null;

    /**
     * Getter/Setter PhoneNumber
     */
    public String getPhoneNumber();

    /**
     * PhoneNumber, PhonePrivate, Handy and FaxNumber are all strings. They can therefore hold plus
     * signs, spaces and leading zeros, and no numeric check applies to them.
     */
    public void setPhoneNumber( String p );

    public boolean getNull_PhoneNumber();

    public void setNull_PhoneNumber();

	/**
	 * Attribute PhonePrivate
	 */
    public static final String DEFAULT_PhonePrivate = null;

    /**
     * Getter/Setter PhonePrivate
     */
    public String getPhonePrivate();

    public void setPhonePrivate( String p );

    public boolean getNull_PhonePrivate();

    public void setNull_PhonePrivate();

	/**
	 * Attribute Handy
	 */
    public static final String DEFAULT_Handy = null;

    /**
     * Getter/Setter Handy
     */
    public String getHandy();

    public void setHandy( String p );

    public boolean getNull_Handy();

    public void setNull_Handy();

	/**
	 * Attribute FaxNumber
	 */
    public static final String DEFAULT_FaxNumber = null;

    /**
     * Getter/Setter FaxNumber
     */
    public String getFaxNumber();

    public void setFaxNumber( String p );

    public boolean getNull_FaxNumber();

    public void setNull_FaxNumber();

	/**
	 * Attribute Email
	 */
    public static final String DEFAULT_Email = null;

    /**
     * Getter/Setter Email
     */
    public String getEmail();

    public void setEmail( String p );

    public boolean getNull_Email();

    public void setNull_Email();

	/**
	 * Attribute Address
	 */
    public static final String DEFAULT_Address = null;

    /**
     * Getter/Setter Address
     */
    public String getAddress();

    /**
     * Address here is a String, not the Address entity interface of the same package. The two
     * share a name but not a type, so one cannot be assigned to the other.
     */
    public void setAddress( String p );

    public boolean getNull_Address();

    public void setNull_Address();

	/**
	 * Attribute PostalCode
	 */
    public static final String DEFAULT_PostalCode = null;

    /**
     * Getter/Setter PostalCode
     */
    public String getPostalCode();

    public void setPostalCode( String p );

    public boolean getNull_PostalCode();

    public void setNull_PostalCode();

	/**
	 * Attribute City
	 */
    public static final String DEFAULT_City = null;

    /**
     * Getter/Setter City
     */
    public String getCity();

    public void setCity( String p );

    public boolean getNull_City();

    public void setNull_City();

	/**
	 * Attribute Country
	 */
    public static final String DEFAULT_Country = null;

    /**
     * Getter/Setter Country
     */
    public String getCountry();

    public void setCountry( String p );

    public boolean getNull_Country();

    public void setNull_Country();

	/**
	 * Attribute Blocked
	 */
    public static final boolean DEFAULT_Blocked = false;

    /**
     * Getter/Setter Blocked
     */
    public boolean getBlocked();

    /**
     * Blocked is a primitive boolean defaulting to false. getNull_Blocked is the only way this
     * interface offers to tell an unset flag from an explicit false.
     */
    public void setBlocked( boolean p );

    public boolean getNull_Blocked();

    public void setNull_Blocked();

	/**
	 * Attribute ReasonForBlocking
	 */
    public static final String DEFAULT_ReasonForBlocking = null;

    /**
     * Getter/Setter ReasonForBlocking
     */
    public String getReasonForBlocking();

    /**
     * ReasonForBlocking is independent of Blocked. The interface neither requires a reason when
     * Blocked is true nor clears it when Blocked is false.
     */
    public void setReasonForBlocking( String p );

    public boolean getNull_ReasonForBlocking();

    public void setNull_ReasonForBlocking();

	/**
	 * Attribute Private
	 */
    public static final boolean DEFAULT_Private = false;

    /**
     * Getter/Setter Private
     */
    public boolean getPrivate();

    /**
     * Private follows the same boolean pattern as Blocked, with false as its default and
     * getNull_Private to detect the unset case.
     */
    public void setPrivate( boolean p );

    public boolean getNull_Private();

    public void setNull_Private();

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
	 * Attribute NotesKey
	 */
    public static final String DEFAULT_NotesKey = null;

    /**
     * Getter/Setter NotesKey
     */
    public String getNotesKey();

    public void setNotesKey( String p );

    public boolean getNull_NotesKey();

    public void setNull_NotesKey();

	/**
	 * Attribute Actions
	 */
    public static final Collection DEFAULT_Actions = null;

    /**
     * Getter/Setter Actions
     */
    public Collection getActions();

    /**
     * Actions is a raw Collection, so its element type is not declared and elements read back need
     * a cast. The Action interface in this package separately holds a Contact reference, and
     * nothing in either interface keeps the two sides in step.
     */
    public void setActions( Collection p );

    public boolean getNull_Actions();

    public void setNull_Actions();

}
