/*
 * Declares the contract for a customer record in the Entity model. Every field comes as a DEFAULT_
 * constant plus four methods: a typed getter, a setter, a boolean getNull_ query and a no-argument
 * setNull_ call. Plain text is held as String, single linked records as plain Entity, and
 * multi-valued fields as raw Collection. Only getEmployee, getCurrency and getValueAddedTax
 * declare the checked DataNotFoundException, so code reading those three must catch or rethrow it,
 * while every other getter can be called without a try block.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

public interface Customer extends Entity {

	/**
	 * Interface fields are implicitly public static final. Every reference-typed default here is
	 * null, so a getter result compared with its DEFAULT_ value cannot separate an untouched field
	 * from one set to null; getNull_ is the separate query this interface offers for that
	 * question.
	 */
	String DEFAULT_ContactNumber = null;
	String DEFAULT_Customer1 = null;
	String DEFAULT_Customer2 = null;
	String DEFAULT_Customer3 = null;
	String DEFAULT_Category = null;
	String DEFAULT_Reference = null;
	String DEFAULT_ContactType = null;
	String DEFAULT_Branch = null;
	String DEFAULT_Address = null;
	String DEFAULT_PostalCode = null;
	String DEFAULT_City = null;
	String DEFAULT_Country = null;
	String DEFAULT_Language = null;
	String DEFAULT_PhoneNumber = null;
	String DEFAULT_FaxNumber = null;
	String DEFAULT_Email = null;
	String DEFAULT_WWW = null;
	/**
	 * The single Employee link and the Employees collection are separate fields, each with its own
	 * getter, setter and null methods, so clearing one through setNull_ leaves the other as
	 * declared.
	 */
	Entity DEFAULT_Employee = null;
	Collection DEFAULT_Employees = null;
	/**
	 * Primitive defaults such as 0, 0.0 and false are compile-time constants, so Java inlines them
	 * into the classes that read them; changing one here needs those callers recompiled to see the
	 * new value.
	 */
	int DEFAULT_PaymentPeriod = 0;
	Entity DEFAULT_Currency = null;
	Entity DEFAULT_ValueAddedTax = null;
	double DEFAULT_HourlyPrice = 0.0;
	double DEFAULT_TradeDiscount = 0.0;
	Collection DEFAULT_Bank = null;
	String DEFAULT_Special = null;
	String DEFAULT_Product = null;
	String DEFAULT_OwnSupplierNumber = null;
	String DEFAULT_CustomerNumber = null;
	boolean DEFAULT_Blocked = false;
	String DEFAULT_ReasonForBlocking = null;
	boolean DEFAULT_Private = false;
	Collection DEFAULT_Addresses = null;
	Collection DEFAULT_Contacts = null;
	Collection DEFAULT_MarketingActions = null;
	String DEFAULT_Note = null;
	String getContactNumber();
	void setContactNumber( String value );
	boolean getNull_ContactNumber();
	void setNull_ContactNumber();
	String getCustomer1();
	void setCustomer1( String value );
	boolean getNull_Customer1();
	void setNull_Customer1();
	String getCustomer2();
	void setCustomer2( String value );
	boolean getNull_Customer2();
	void setNull_Customer2();
	String getCustomer3();
	void setCustomer3( String value );
	boolean getNull_Customer3();
	void setNull_Customer3();
	String getCategory();
	void setCategory( String value );
	boolean getNull_Category();
	void setNull_Category();
	String getReference();
	void setReference( String value );
	boolean getNull_Reference();
	void setNull_Reference();
	String getContactType();
	void setContactType( String value );
	boolean getNull_ContactType();
	void setNull_ContactType();
	String getBranch();
	void setBranch( String value );
	boolean getNull_Branch();
	void setNull_Branch();
	String getAddress();
	void setAddress( String value );
	boolean getNull_Address();
	void setNull_Address();
	String getPostalCode();
	void setPostalCode( String value );
	boolean getNull_PostalCode();
	void setNull_PostalCode();
	String getCity();
	void setCity( String value );
	boolean getNull_City();
	void setNull_City();
	String getCountry();
	void setCountry( String value );
	boolean getNull_Country();
	void setNull_Country();
	String getLanguage();
	void setLanguage( String value );
	boolean getNull_Language();
	void setNull_Language();
	String getPhoneNumber();
	void setPhoneNumber( String value );
	boolean getNull_PhoneNumber();
	void setNull_PhoneNumber();
	String getFaxNumber();
	void setFaxNumber( String value );
	boolean getNull_FaxNumber();
	void setNull_FaxNumber();
	String getEmail();
	void setEmail( String value );
	boolean getNull_Email();
	void setNull_Email();
	String getWWW();
	void setWWW( String value );
	boolean getNull_WWW();
	void setNull_WWW();
	/**
	 * The getter declares the checked DataNotFoundException, unlike getNull_Employee, so reading
	 * the linked record can fail where the null query cannot. Return and parameter are plain
	 * Entity, so the compiler accepts any Entity in the setter and callers must cast to reach
	 * type-specific methods.
	 */
	Entity getEmployee() throws DataNotFoundException;
	void setEmployee( Entity value );
	boolean getNull_Employee();
	void setNull_Employee();
	/**
	 * A raw Collection carries no element type, so the compiler checks nothing about what goes in
	 * and every element read back needs a cast.
	 */
	Collection getEmployees();
	void setEmployees( Collection value );
	boolean getNull_Employees();
	void setNull_Employees();
	/**
	 * An int cannot be null: a field at its default and one set to 0 both read 0 here, so
	 * getNull_PaymentPeriod is the member left to ask whether a value counts as absent.
	 */
	int getPaymentPeriod();
	void setPaymentPeriod( int value );
	boolean getNull_PaymentPeriod();
	void setNull_PaymentPeriod();
	Entity getCurrency() throws DataNotFoundException;
	void setCurrency( Entity value );
	boolean getNull_Currency();
	void setNull_Currency();
	Entity getValueAddedTax() throws DataNotFoundException;
	void setValueAddedTax( Entity value );
	boolean getNull_ValueAddedTax();
	void setNull_ValueAddedTax();
	double getHourlyPrice();
	void setHourlyPrice( double value );
	boolean getNull_HourlyPrice();
	void setNull_HourlyPrice();
	double getTradeDiscount();
	void setTradeDiscount( double value );
	boolean getNull_TradeDiscount();
	void setNull_TradeDiscount();
	Collection getBank();
	void setBank( Collection value );
	boolean getNull_Bank();
	void setNull_Bank();
	String getSpecial();
	void setSpecial( String value );
	boolean getNull_Special();
	void setNull_Special();
	String getProduct();
	void setProduct( String value );
	boolean getNull_Product();
	void setNull_Product();
	String getOwnSupplierNumber();
	void setOwnSupplierNumber( String value );
	boolean getNull_OwnSupplierNumber();
	void setNull_OwnSupplierNumber();
	String getCustomerNumber();
	void setCustomerNumber( String value );
	boolean getNull_CustomerNumber();
	void setNull_CustomerNumber();
	boolean getBlocked();
	void setBlocked( boolean value );
	boolean getNull_Blocked();
	void setNull_Blocked();
	String getReasonForBlocking();
	void setReasonForBlocking( String value );
	boolean getNull_ReasonForBlocking();
	void setNull_ReasonForBlocking();
	boolean getPrivate();
	void setPrivate( boolean value );
	boolean getNull_Private();
	void setNull_Private();
	Collection getAddresses();
	void setAddresses( Collection value );
	boolean getNull_Addresses();
	void setNull_Addresses();
	Collection getContacts();
	void setContacts( Collection value );
	boolean getNull_Contacts();
	void setNull_Contacts();
	Collection getMarketingActions();
	void setMarketingActions( Collection value );
	boolean getNull_MarketingActions();
	void setNull_MarketingActions();
	String getNote();
	void setNote( String value );
	boolean getNull_Note();
	void setNull_Note();
}
