/*
 * Declares a bank record made only of strings (Bank, Number, BankNumber, BankName, Note). Each is
 * reachable through a getter, a setter, a getNull_ query and a no-argument setNull_ method, and
 * every DEFAULT_ constant is null. No method here refers to another entity, so none declares
 * DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.entity.Entity;

/**
 * Interface for entity Bank
 */
public interface Bank extends Entity {

	/**
	 * Attribute Bank
	 */
    public static final String DEFAULT_Bank = null;

    /**
     * Getter/Setter Bank
     */
    public String getBank();

    public void setBank(String p);

    public boolean getNull_Bank();

    public void setNull_Bank();

	/**
	 * Attribute Number
	 */
    public static final String DEFAULT_Number = null;

    /**
     * Getter/Setter Number
     */
    public String getNumber();

    /**
     * Number and BankNumber are held as strings, so they can keep leading zeros and no numeric
     * range applies to them.
     */
    public void setNumber(String p);

    public boolean getNull_Number();

    public void setNull_Number();

	/**
	 * Attribute BankNumber
	 */
    public static final String DEFAULT_BankNumber = null;

    /**
     * Getter/Setter BankNumber
     */
    public String getBankNumber();

    public void setBankNumber(String p);

    public boolean getNull_BankNumber();

    public void setNull_BankNumber();

	/**
	 * Attribute BankName
	 */
    public static final String DEFAULT_BankName = null;

    /**
     * Getter/Setter BankName
     */
    public String getBankName();

    public void setBankName(String p);

    public boolean getNull_BankName();

    public void setNull_BankName();

	/**
	 * Attribute Note
	 */
    public static final String DEFAULT_Note = null;

    /**
     * Getter/Setter Note
     */
    public String getNote();

    public void setNote(String p);

    public boolean getNull_Note();

    public void setNull_Note();

}
