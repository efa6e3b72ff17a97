/*
 * Names the data keys of a customer record as string constants. Interface fields are implicitly
 * public, static and final, so the modifiers written here add nothing, and any implementing class
 * can use the names unqualified.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface CustomerFields {

	final static String FIELD_CONTACT_NUMBER = "ContactNumber";
	final static String FIELD_CUSTOMER1 = "Customer1";
	final static String FIELD_CUSTOMER2 = "Customer2";
	final static String FIELD_CUSTOMER3 = "Customer3";
	final static String FIELD_CATEGORY = "Category";
	final static String FIELD_REFERENCE = "Reference";
	final static String FIELD_CONTACT_TYPE = "ContactType";
	final static String FIELD_BRANCH = "Branch";
	final static String FIELD_ADDRESS = "Address";
	final static String FIELD_POSTAL_CODE = "PostalCode";
	final static String FIELD_CITY = "City";
	final static String FIELD_COUNTRY = "Country";
	final static String FIELD_LANGUAGE = "Language";
	final static String FIELD_PHONE_NUMBER = "PhoneNumber";
	final static String FIELD_FAX_NUMBER = "FaxNumber";
	final static String FIELD_EMAIL = "Email";
	final static String FIELD_WWW = "WWW";
	/**
	 * FIELD_EMPLOYEE and FIELD_EMPLOYEES are separate keys that differ only by the trailing s, so
	 * mixing them up silently addresses the other field.
	 */
	final static String FIELD_EMPLOYEE = "Employee";
	final static String FIELD_EMPLOYEES = "Employees";
	final static String FIELD_PAYMENT_PERIOD = "PaymentPeriod";
	/**
	 * This is the same key string as the Currency property in CurrencyImpl, and FIELD_COUNTRY
	 * likewise matches its Country key.
	 */
	final static String FIELD_CURRENCY = "Currency";
	final static String FIELD_VALUE_ADDED_TAX = "ValueAddedTax";
	final static String FIELD_HOURLY_PRICE = "HourlyPrice";
	final static String FIELD_TRADE_DISCOUNT = "TradeDiscount";
	final static String FIELD_BANK = "Bank";
	final static String FIELD_SPECIAL = "Special";
	final static String FIELD_PRODUCT = "Product";
	final static String FIELD_OWN_SUPPLIER_NUMBER = "OwnSupplierNumber";
	final static String FIELD_CUSTOMER_NUMBER = "CustomerNumber";
	final static String FIELD_BLOCKED = "Blocked";
	final static String FIELD_REASON_FOR_BLOCKING = "ReasonForBlocking";
	final static String FIELD_PRIVATE = "Private";
	final static String FIELD_ADDRESSES = "Addresses";
	final static String FIELD_CONTACTS = "Contacts";
	final static String FIELD_MARKETING_ACTIONS = "MarketingActions";
	final static String FIELD_NOTE = "Note";
	
}
