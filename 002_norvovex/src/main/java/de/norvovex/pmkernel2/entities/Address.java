/*
 * Declares an address record as strings (Street, PostalCode, City, Country, AddressCode,
 * AddressType and one also named Address) plus a Customer reference. Each attribute has a getter,
 * a setter, a getNull_ query, a no-argument setNull_ method and a null DEFAULT_ constant. Only
 * getCustomer declares DataNotFoundException, since it returns another entity rather than a stored
 * string.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

/**
 * Interface for entity address
 */
public interface Address extends Entity {

	/**
	 * Attribute Address
	 */
    public static final String DEFAULT_Address = null;

    /**
     * Getter/Setter Address
     */
    public String getAddress();

    public void setAddress( String p );

    public boolean getNull_Address();

    public void setNull_Address();

	/**
	 * Attribute Customer
	 */
    public static final Customer DEFAULT_Customer = null;

    /**
     * Getter/Setter Customer
     */
    public Customer getCustomer() throws DataNotFoundException;

    /**
     * The customer link holds one Customer per address. Its getter, unlike the string getters,
     * declares DataNotFoundException.
     */
    public void setCustomer( Customer p );

    public boolean getNull_Customer();

    public void setNull_Customer();

	/**
	 * Attribute Street
	 */
    public static final String DEFAULT_Street = null;

    /**
     * Getter/Setter Street
     */
    public String getStreet();

    public void setStreet( String p );

    public boolean getNull_Street();

    public void setNull_Street();

	/**
	 * Attribute PostalCode
	 */
    public static final String DEFAULT_PostalCode = null;

    /**
     * Getter/Setter PostalCode
     */
    public String getPostalCode();

    /**
     * PostalCode is a String, so leading zeros and letters can be held, and the type checks no
     * format.
     */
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
	 * Attribute AddressCode
	 */
    public static final String DEFAULT_AddressCode = null;

    /**
     * Getter/Setter AddressCode
     */
    public String getAddressCode();

    public void setAddressCode( String p );

    public boolean getNull_AddressCode();

    public void setNull_AddressCode();

	/**
	 * Attribute AddressType
	 */
    public static final String DEFAULT_AddressType = null;

    /**
     * Getter/Setter AddressType
     */
    public String getAddressType();

    /**
     * AddressType and AddressCode are free strings; the interface declares no allowed set of
     * values for either.
     */
    public void setAddressType( String p );

    public boolean getNull_AddressType();

    public void setNull_AddressType();

}
