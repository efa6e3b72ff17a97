/*
 * Declares a currency record with Currency, Description, Country and PrintConstant strings, a
 * boolean Euro flag and an int precision. Each is reachable through a getter, a setter, a getNull_
 * query and a no-argument setNull_ method. The interface shares its simple name with
 * java.util.Currency, so code using both must qualify one of them.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.Entity;

/**
 * Interface for entity Currency
 */
public interface Currency extends Entity {

	/**
	 * Attribute Currency
	 */
    public static final String DEFAULT_Currency = null;

    /**
     * Getter/Setter Currency
     */
    public String getCurrency();

    public void setCurrency( String p );

    public boolean getNull_Currency();

    public void setNull_Currency();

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
	 * Attribute Euro
	 */
    public static final boolean DEFAULT_Euro = false;

    /**
     * Getter/Setter Euro
     */
    public boolean getEuro();

    /**
     * Euro is a primitive boolean with default false, so its getNull_ query is the declared way to
     * tell an unset flag from false.
     */
    public void setEuro( boolean p );

    public boolean getNull_Euro();

    public void setNull_Euro();

	/**
	 * Attribute CurrencyPrecision
	 */
    public static final int DEFAULT_CurrencyPrecision = 0;

    /**
     * Getter/Setter CurrencyPrecision
     */
    public int getCurrencyPrecision();

    /**
     * CurrencyPrecision is an int defaulting to 0, so a result of 0 alone does not show whether a
     * precision was set; getNull_CurrencyPrecision answers that.
     */
    public void setCurrencyPrecision( int p );

    public boolean getNull_CurrencyPrecision();

    public void setNull_CurrencyPrecision();

	/**
	 * Attribute PrintConstant
	 */
    public static final String DEFAULT_PrintConstant = null;

    /**
     * Getter/Setter PrintConstant
     */
    public String getPrintConstant();

    public void setPrintConstant( String p );

    public boolean getNull_PrintConstant();

    public void setNull_PrintConstant();

}
