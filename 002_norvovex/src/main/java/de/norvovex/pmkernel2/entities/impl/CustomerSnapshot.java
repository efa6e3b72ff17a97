/*
 * Holds a detached, in-memory copy of a customer record, with each field kept in its own
 * SnapshotValue slot. The copy constructor reads every value through the Customer getters and
 * stores it through the matching setters on this object. Each field has four accessors that share
 * one slot: the getter returns a per-field default when the slot is empty, the setter wraps a new
 * value, getNull_ tests for emptiness, and setNull_ clears the slot. The save, remove and reload
 * methods do nothing, so every change stays inside this object. The other entity methods return
 * fixed values, most of them null.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Customer;

import java.util.Collection;

public class CustomerSnapshot extends AbstractSnapshotEntity implements Customer {
  
  /**
   * Each slot has three states: null (never set, or cleared by setNull_), a SnapshotValue whose
   * isNull() is true, or a SnapshotValue holding a real value. The getters and getNull_ treat the
   * first two states the same way, while has() only tells null apart from non-null.
   */
  private SnapshotValue contactNumber;
  private SnapshotValue customer1;
  private SnapshotValue customer2;
  private SnapshotValue customer3;
  private SnapshotValue category;
  private SnapshotValue reference;
  private SnapshotValue contactType;
  private SnapshotValue branch;
  private SnapshotValue address;
  private SnapshotValue postalCode;
  private SnapshotValue city;
  private SnapshotValue country;
  private SnapshotValue language;
  private SnapshotValue phoneNumber;
  private SnapshotValue faxNumber;
  private SnapshotValue email;
  /**
   * The lowercase w is part of the name that has() accepts, as "wWW".
   */
  private SnapshotValue wWW;
  private SnapshotValue employee;
  private SnapshotValue employees;
  private SnapshotValue paymentPeriod;
  private SnapshotValue currency;
  private SnapshotValue valueAddedTax;
  private SnapshotValue hourlyPrice;
  private SnapshotValue tradeDiscount;
  private SnapshotValue bank;
  private SnapshotValue special;
  private SnapshotValue product;
  private SnapshotValue ownSupplierNumber;
  private SnapshotValue customerNumber;
  private SnapshotValue blocked;
  private SnapshotValue reasonForBlocking;
  /**
   * This field is capitalized because "private" is a Java keyword. has() looks it up under the key
   * "Private".
   */
  private SnapshotValue Private;
  private SnapshotValue addresses;
  private SnapshotValue contacts;
  private SnapshotValue marketingActions;
  private SnapshotValue note;
  
  /**
   * Leaves every slot null, so every getter returns its default and has() is false for every field
   * name until a setter runs.
   */
  public CustomerSnapshot() {}
  
  /**
   * Copies the fields in declaration order. Because each setter always stores a new SnapshotValue,
   * a field is present in has() after the copy even if the original returned only a default for
   * it. For example, if the original has no city, its getCity() default is stored here as a real
   * value.
   */
  public CustomerSnapshot( Customer original ) {
    setContactNumber( original.getContactNumber() );
    setCustomer1( original.getCustomer1() );
    setCustomer2( original.getCustomer2() );
    setCustomer3( original.getCustomer3() );
    setCategory( original.getCategory() );
    setReference( original.getReference() );
    setContactType( original.getContactType() );
    setBranch( original.getBranch() );
    setAddress( original.getAddress() );
    setPostalCode( original.getPostalCode() );
    setCity( original.getCity() );
    setCountry( original.getCountry() );
    setLanguage( original.getLanguage() );
    setPhoneNumber( original.getPhoneNumber() );
    setFaxNumber( original.getFaxNumber() );
    setEmail( original.getEmail() );
    setWWW( original.getWWW() );
    // getEmployee may throw DataNotFoundException. Catching it lets the copy carry on, leaves the
    // employee slot null, and makes the snapshot return DEFAULT_Employee and has("employee")
    // false.
    try {
      setEmployee( original.getEmployee() );
      } catch ( DataNotFoundException ex ) {
      }
    // Primitive values such as the payment period come through as plain numbers. An unset value in
    // the original arrives as whatever its getter returns for it, and is then stored as a set slot
    // here.
    setEmployees( original.getEmployees() );
    setPaymentPeriod( original.getPaymentPeriod() );
    // Same handling as employee: if the currency lookup fails, the slot stays empty and the copy
    // continues.
    try {
      setCurrency( original.getCurrency() );
      } catch ( DataNotFoundException ex ) {
      }
    // Same handling again: if the value-added tax lookup fails, the copy continues without it.
    try {
      setValueAddedTax( original.getValueAddedTax() );
      } catch ( DataNotFoundException ex ) {
      }
    setHourlyPrice( original.getHourlyPrice() );
    setTradeDiscount( original.getTradeDiscount() );
    setBank( original.getBank() );
    setSpecial( original.getSpecial() );
    setProduct( original.getProduct() );
    setOwnSupplierNumber( original.getOwnSupplierNumber() );
    setCustomerNumber( original.getCustomerNumber() );
    setBlocked( original.getBlocked() );
    setReasonForBlocking( original.getReasonForBlocking() );
    setPrivate( original.getPrivate() );
    setAddresses( original.getAddresses() );
    setContacts( original.getContacts() );
    setMarketingActions( original.getMarketingActions() );
    setNote( original.getNote() );
    }
  
  @Override
  public String getContactNumber() {
    // Checking getNull_ first means an empty slot never reaches stringValue(). Both a cleared slot
    // and a held null return the inherited DEFAULT_ContactNumber.
    if ( getNull_ContactNumber() ) return DEFAULT_ContactNumber;
    return contactNumber.stringValue();
    }
  
  @Override
  public void setContactNumber( String value ) {
    // Replaces the slot instead of changing the old SnapshotValue. Even set(null) leaves a
    // non-null slot, so has("contactNumber") becomes true.
    contactNumber = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_ContactNumber() {
    // The null check must come before isNull() so that a cleared slot does not cause a
    // NullPointerException.
    return contactNumber == null || contactNumber.isNull();
    }
  
  @Override
  public void setNull_ContactNumber() {
    // Unlike setContactNumber(null), this removes the slot entirely, so has("contactNumber") turns
    // false as well as getNull_ turning true.
    contactNumber = null;
    }
  
  @Override
  public String getCustomer1() {
    if ( getNull_Customer1() ) return DEFAULT_Customer1;
    return customer1.stringValue();
    }
  
  @Override
  public void setCustomer1( String value ) {
    customer1 = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Customer1() {
    return customer1 == null || customer1.isNull();
    }
  
  @Override
  public void setNull_Customer1() {
    customer1 = null;
    }
  
  @Override
  public String getCustomer2() {
    if ( getNull_Customer2() ) return DEFAULT_Customer2;
    return customer2.stringValue();
    }
  
  @Override
  public void setCustomer2( String value ) {
    customer2 = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Customer2() {
    return customer2 == null || customer2.isNull();
    }
  
  @Override
  public void setNull_Customer2() {
    customer2 = null;
    }
  
  @Override
  public String getCustomer3() {
    if ( getNull_Customer3() ) return DEFAULT_Customer3;
    return customer3.stringValue();
    }
  
  @Override
  public void setCustomer3( String value ) {
    customer3 = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Customer3() {
    return customer3 == null || customer3.isNull();
    }
  
  @Override
  public void setNull_Customer3() {
    customer3 = null;
    }
  
  @Override
  public String getCategory() {
    if ( getNull_Category() ) return DEFAULT_Category;
    return category.stringValue();
    }
  
  @Override
  public void setCategory( String value ) {
    category = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Category() {
    return category == null || category.isNull();
    }
  
  @Override
  public void setNull_Category() {
    category = null;
    }
  
  @Override
  public String getReference() {
    if ( getNull_Reference() ) return DEFAULT_Reference;
    return reference.stringValue();
    }
  
  @Override
  public void setReference( String value ) {
    reference = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Reference() {
    return reference == null || reference.isNull();
    }
  
  @Override
  public void setNull_Reference() {
    reference = null;
    }
  
  @Override
  public String getContactType() {
    if ( getNull_ContactType() ) return DEFAULT_ContactType;
    return contactType.stringValue();
    }
  
  @Override
  public void setContactType( String value ) {
    contactType = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_ContactType() {
    return contactType == null || contactType.isNull();
    }
  
  @Override
  public void setNull_ContactType() {
    contactType = null;
    }
  
  @Override
  public String getBranch() {
    if ( getNull_Branch() ) return DEFAULT_Branch;
    return branch.stringValue();
    }
  
  @Override
  public void setBranch( String value ) {
    branch = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Branch() {
    return branch == null || branch.isNull();
    }
  
  @Override
  public void setNull_Branch() {
    branch = null;
    }
  
  @Override
  public String getAddress() {
    if ( getNull_Address() ) return DEFAULT_Address;
    return address.stringValue();
    }
  
  @Override
  public void setAddress( String value ) {
    address = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Address() {
    return address == null || address.isNull();
    }
  
  @Override
  public void setNull_Address() {
    address = null;
    }
  
  @Override
  public String getPostalCode() {
    if ( getNull_PostalCode() ) return DEFAULT_PostalCode;
    return postalCode.stringValue();
    }
  
  @Override
  public void setPostalCode( String value ) {
    postalCode = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_PostalCode() {
    return postalCode == null || postalCode.isNull();
    }
  
  @Override
  public void setNull_PostalCode() {
    postalCode = null;
    }
  
  @Override
  public String getCity() {
    if ( getNull_City() ) return DEFAULT_City;
    return city.stringValue();
    }
  
  @Override
  public void setCity( String value ) {
    city = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_City() {
    return city == null || city.isNull();
    }
  
  @Override
  public void setNull_City() {
    city = null;
    }
  
  @Override
  public String getCountry() {
    if ( getNull_Country() ) return DEFAULT_Country;
    return country.stringValue();
    }
  
  @Override
  public void setCountry( String value ) {
    country = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Country() {
    return country == null || country.isNull();
    }
  
  @Override
  public void setNull_Country() {
    country = null;
    }
  
  @Override
  public String getLanguage() {
    if ( getNull_Language() ) return DEFAULT_Language;
    return language.stringValue();
    }
  
  @Override
  public void setLanguage( String value ) {
    language = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Language() {
    return language == null || language.isNull();
    }
  
  @Override
  public void setNull_Language() {
    language = null;
    }
  
  @Override
  public String getPhoneNumber() {
    if ( getNull_PhoneNumber() ) return DEFAULT_PhoneNumber;
    return phoneNumber.stringValue();
    }
  
  @Override
  public void setPhoneNumber( String value ) {
    phoneNumber = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_PhoneNumber() {
    return phoneNumber == null || phoneNumber.isNull();
    }
  
  @Override
  public void setNull_PhoneNumber() {
    phoneNumber = null;
    }
  
  @Override
  public String getFaxNumber() {
    if ( getNull_FaxNumber() ) return DEFAULT_FaxNumber;
    return faxNumber.stringValue();
    }
  
  @Override
  public void setFaxNumber( String value ) {
    faxNumber = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_FaxNumber() {
    return faxNumber == null || faxNumber.isNull();
    }
  
  @Override
  public void setNull_FaxNumber() {
    faxNumber = null;
    }
  
  @Override
  public String getEmail() {
    if ( getNull_Email() ) return DEFAULT_Email;
    return email.stringValue();
    }
  
  @Override
  public void setEmail( String value ) {
    email = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Email() {
    return email == null || email.isNull();
    }
  
  @Override
  public void setNull_Email() {
    email = null;
    }
  
  @Override
  public String getWWW() {
    if ( getNull_WWW() ) return DEFAULT_WWW;
    // Reached only when the slot holds a non-null value; otherwise DEFAULT_WWW is returned above.
    return wWW.stringValue();
    }
  
  @Override
  public void setWWW( String value ) {
    wWW = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_WWW() {
    return wWW == null || wWW.isNull();
    }
  
  @Override
  public void setNull_WWW() {
    wWW = null;
    }
  
  @Override
  public Entity getEmployee() throws DataNotFoundException {
    // The empty-slot check returns the default without calling entityValue(). Only a filled slot
    // can throw DataNotFoundException, which this getter passes on to the caller.
    if ( getNull_Employee() ) return DEFAULT_Employee;
    return employee.entityValue();
    }
  
  @Override
  public void setEmployee( Entity value ) {
    // Stores whatever Entity is passed, including null. The copy constructor's catch blocks are
    // what keep a failed lookup from reaching this setter.
    employee = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Employee() {
    return employee == null || employee.isNull();
    }
  
  @Override
  public void setNull_Employee() {
    employee = null;
    }
  
  @Override
  public Collection getEmployees() {
    if ( getNull_Employees() ) return DEFAULT_Employees;
    // Returns the collection held by the slot, or DEFAULT_Employees when the slot is empty.
    return employees.collectionValue();
    }
  
  @Override
  public void setEmployees( Collection value ) {
    employees = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Employees() {
    return employees == null || employees.isNull();
    }
  
  @Override
  public void setNull_Employees() {
    employees = null;
    }
  
  @Override
  public int getPaymentPeriod() {
    // An int cannot be null, so an empty slot reads as 0 here, the same as a stored 0. Call
    // getNull_PaymentPeriod to tell the two apart.
    if ( getNull_PaymentPeriod() ) return 0;
    return paymentPeriod.intValue();
    }
  
  @Override
  public void setPaymentPeriod( int value ) {
    paymentPeriod = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_PaymentPeriod() {
    return paymentPeriod == null || paymentPeriod.isNull();
    }
  
  @Override
  public void setNull_PaymentPeriod() {
    paymentPeriod = null;
    }
  
  @Override
  public Entity getCurrency() throws DataNotFoundException {
    if ( getNull_Currency() ) return DEFAULT_Currency;
    return currency.entityValue();
    }
  
  @Override
  public void setCurrency( Entity value ) {
    currency = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Currency() {
    return currency == null || currency.isNull();
    }
  
  @Override
  public void setNull_Currency() {
    currency = null;
    }
  
  @Override
  public Entity getValueAddedTax() throws DataNotFoundException {
    if ( getNull_ValueAddedTax() ) return DEFAULT_ValueAddedTax;
    return valueAddedTax.entityValue();
    }
  
  @Override
  public void setValueAddedTax( Entity value ) {
    valueAddedTax = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_ValueAddedTax() {
    return valueAddedTax == null || valueAddedTax.isNull();
    }
  
  @Override
  public void setNull_ValueAddedTax() {
    valueAddedTax = null;
    }
  
  @Override
  public double getHourlyPrice() {
    // A stored 0.0 and an empty slot look the same through this getter; getNull_HourlyPrice tells
    // them apart.
    if ( getNull_HourlyPrice() ) return 0.0;
    return hourlyPrice.doubleValue();
    }
  
  @Override
  public void setHourlyPrice( double value ) {
    hourlyPrice = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_HourlyPrice() {
    return hourlyPrice == null || hourlyPrice.isNull();
    }
  
  @Override
  public void setNull_HourlyPrice() {
    hourlyPrice = null;
    }
  
  @Override
  public double getTradeDiscount() {
    if ( getNull_TradeDiscount() ) return 0.0;
    // Same rule as the hourly price: 0.0 is returned both for an empty slot and for a stored zero.
    return tradeDiscount.doubleValue();
    }
  
  @Override
  public void setTradeDiscount( double value ) {
    tradeDiscount = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_TradeDiscount() {
    return tradeDiscount == null || tradeDiscount.isNull();
    }
  
  @Override
  public void setNull_TradeDiscount() {
    tradeDiscount = null;
    }
  
  @Override
  public Collection getBank() {
    if ( getNull_Bank() ) return DEFAULT_Bank;
    // The bank details are a collection here, not a single string, and they share the collection
    // path used by employees and addresses.
    return bank.collectionValue();
    }
  
  @Override
  public void setBank( Collection value ) {
    bank = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Bank() {
    return bank == null || bank.isNull();
    }
  
  @Override
  public void setNull_Bank() {
    bank = null;
    }
  
  @Override
  public String getSpecial() {
    if ( getNull_Special() ) return DEFAULT_Special;
    return special.stringValue();
    }
  
  @Override
  public void setSpecial( String value ) {
    special = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Special() {
    return special == null || special.isNull();
    }
  
  @Override
  public void setNull_Special() {
    special = null;
    }
  
  @Override
  public String getProduct() {
    if ( getNull_Product() ) return DEFAULT_Product;
    return product.stringValue();
    }
  
  @Override
  public void setProduct( String value ) {
    product = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Product() {
    return product == null || product.isNull();
    }
  
  @Override
  public void setNull_Product() {
    product = null;
    }
  
  @Override
  public String getOwnSupplierNumber() {
    if ( getNull_OwnSupplierNumber() ) return DEFAULT_OwnSupplierNumber;
    return ownSupplierNumber.stringValue();
    }
  
  @Override
  public void setOwnSupplierNumber( String value ) {
    ownSupplierNumber = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_OwnSupplierNumber() {
    return ownSupplierNumber == null || ownSupplierNumber.isNull();
    }
  
  @Override
  public void setNull_OwnSupplierNumber() {
    ownSupplierNumber = null;
    }
  
  @Override
  public String getCustomerNumber() {
    if ( getNull_CustomerNumber() ) return DEFAULT_CustomerNumber;
    return customerNumber.stringValue();
    }
  
  @Override
  public void setCustomerNumber( String value ) {
    customerNumber = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_CustomerNumber() {
    return customerNumber == null || customerNumber.isNull();
    }
  
  @Override
  public void setNull_CustomerNumber() {
    customerNumber = null;
    }
  
  @Override
  public boolean getBlocked() {
    // An empty slot reads as false, the same as a stored false. So getBlocked() alone cannot show
    // whether blocking was ever captured.
    if ( getNull_Blocked() ) return false;
    return blocked.booleanValue();
    }
  
  @Override
  public void setBlocked( boolean value ) {
    blocked = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Blocked() {
    return blocked == null || blocked.isNull();
    }
  
  @Override
  public void setNull_Blocked() {
    blocked = null;
    }
  
  @Override
  public String getReasonForBlocking() {
    if ( getNull_ReasonForBlocking() ) return DEFAULT_ReasonForBlocking;
    return reasonForBlocking.stringValue();
    }
  
  @Override
  public void setReasonForBlocking( String value ) {
    reasonForBlocking = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_ReasonForBlocking() {
    return reasonForBlocking == null || reasonForBlocking.isNull();
    }
  
  @Override
  public void setNull_ReasonForBlocking() {
    reasonForBlocking = null;
    }
  
  @Override
  public boolean getPrivate() {
    if ( getNull_Private() ) return false;
    // The same false-on-empty rule as blocked applies to the private flag.
    return Private.booleanValue();
    }
  
  @Override
  public void setPrivate( boolean value ) {
    Private = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Private() {
    return Private == null || Private.isNull();
    }
  
  @Override
  public void setNull_Private() {
    Private = null;
    }
  
  @Override
  public Collection getAddresses() {
    if ( getNull_Addresses() ) return DEFAULT_Addresses;
    return addresses.collectionValue();
    }
  
  @Override
  public void setAddresses( Collection value ) {
    addresses = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Addresses() {
    return addresses == null || addresses.isNull();
    }
  
  @Override
  public void setNull_Addresses() {
    addresses = null;
    }
  
  @Override
  public Collection getContacts() {
    if ( getNull_Contacts() ) return DEFAULT_Contacts;
    return contacts.collectionValue();
    }
  
  @Override
  public void setContacts( Collection value ) {
    contacts = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Contacts() {
    return contacts == null || contacts.isNull();
    }
  
  @Override
  public void setNull_Contacts() {
    contacts = null;
    }
  
  @Override
  public Collection getMarketingActions() {
    if ( getNull_MarketingActions() ) return DEFAULT_MarketingActions;
    return marketingActions.collectionValue();
    }
  
  @Override
  public void setMarketingActions( Collection value ) {
    marketingActions = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_MarketingActions() {
    return marketingActions == null || marketingActions.isNull();
    }
  
  @Override
  public void setNull_MarketingActions() {
    marketingActions = null;
    }
  
  @Override
  public String getNote() {
    if ( getNull_Note() ) return DEFAULT_Note;
    return note.stringValue();
    }
  
  @Override
  public void setNote( String value ) {
    note = new SnapshotValue( value );
    }
  
  @Override
  public boolean getNull_Note() {
    return note == null || note.isNull();
    }
  
  @Override
  public void setNull_Note() {
    note = null;
    }
  
  @Override
  public String getId() {
    // The id is the contact number, so an unset contact number gives DEFAULT_ContactNumber as the
    // id.
    return getContactNumber();
    }
  
  public void setId( String value ) {
    // Writes the same slot as setContactNumber, so the id and the contact number always change
    // together.
    setContactNumber( value );
    }
  
  /**
   * Matches exact, case-sensitive Java field names, so "wWW" and "Private" must be spelled as
   * shown. It returns true for any non-null slot, even one holding a null value, and false for an
   * unknown name. A null argument throws NullPointerException from field.equals.
   */
  @Override
  public boolean has( String field ) {
    if ( field.equals( "contactNumber" ) ) return contactNumber != null;
    if ( field.equals( "customer1" ) ) return customer1 != null;
    if ( field.equals( "customer2" ) ) return customer2 != null;
    if ( field.equals( "customer3" ) ) return customer3 != null;
    if ( field.equals( "category" ) ) return category != null;
    if ( field.equals( "reference" ) ) return reference != null;
    if ( field.equals( "contactType" ) ) return contactType != null;
    if ( field.equals( "branch" ) ) return branch != null;
    if ( field.equals( "address" ) ) return address != null;
    if ( field.equals( "postalCode" ) ) return postalCode != null;
    if ( field.equals( "city" ) ) return city != null;
    if ( field.equals( "country" ) ) return country != null;
    if ( field.equals( "language" ) ) return language != null;
    if ( field.equals( "phoneNumber" ) ) return phoneNumber != null;
    if ( field.equals( "faxNumber" ) ) return faxNumber != null;
    if ( field.equals( "email" ) ) return email != null;
    if ( field.equals( "wWW" ) ) return wWW != null;
    if ( field.equals( "employee" ) ) return employee != null;
    if ( field.equals( "employees" ) ) return employees != null;
    if ( field.equals( "paymentPeriod" ) ) return paymentPeriod != null;
    if ( field.equals( "currency" ) ) return currency != null;
    if ( field.equals( "valueAddedTax" ) ) return valueAddedTax != null;
    if ( field.equals( "hourlyPrice" ) ) return hourlyPrice != null;
    if ( field.equals( "tradeDiscount" ) ) return tradeDiscount != null;
    if ( field.equals( "bank" ) ) return bank != null;
    if ( field.equals( "special" ) ) return special != null;
    if ( field.equals( "product" ) ) return product != null;
    if ( field.equals( "ownSupplierNumber" ) ) return ownSupplierNumber != null;
    if ( field.equals( "customerNumber" ) ) return customerNumber != null;
    if ( field.equals( "blocked" ) ) return blocked != null;
    if ( field.equals( "reasonForBlocking" ) ) return reasonForBlocking != null;
    if ( field.equals( "Private" ) ) return Private != null;
    if ( field.equals( "addresses" ) ) return addresses != null;
    if ( field.equals( "contacts" ) ) return contacts != null;
    if ( field.equals( "marketingActions" ) ) return marketingActions != null;
    if ( field.equals( "note" ) ) return note != null;
    return false;
    }
  
  @Override
  public EntityType getEntityType() {
    // A snapshot reports no entity type or realm, so callers that need either must get it from the
    // original entity.
    return null;
    }
  
  @Override
  public EntityRealm getRealm() {
    return null;
    }
  
  @Override
  public DocumentValidity checkValid() {
    // No validation is done here; callers get null instead of a DocumentValidity.
    return null;
    }
  
  /**
   * Does nothing, so values changed through the setters are never written anywhere from this
   * object.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {
    }
  
  @Override
  public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
    }
  
  @Override
  public void remove() throws ApplicationException, DatastoreException {
    }
  
  @Override
  public boolean getRemoveAllowed() {
    return false;
    }
  
  @Override
  public boolean getUpdateAllowed() {
    // Always true, so callers may use the setters. The changes only affect this in-memory copy.
    return true;
    }
  
  @Override
  public String getCaption( boolean includeType ) {
    // Returns null whether or not includeType is set.
    return null;
    }
  
  @Override
  public void reload() throws DatastoreException {
    }
  
  /**
   * This overloads equals for an Entity parameter instead of overriding Object.equals(Object).
   * Collections and hashing still use Object's identity equality, while this overload returns
   * false for every Entity, including this one.
   */
  public boolean equals( Entity entity ) {
    return false;
    }
  
  public boolean isPersistent() {
    // Reports false whatever has been set.
    return false;
    }
  
  @Override
  public boolean getReadAllowed() {
    return true;
    }
  
  @Override
  public View createView( Application application ) {
    // No view is built for a snapshot.
    return null;
    }
  
  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    // Always returns null; the matching setter below ignores its argument, so rights set on a
    // snapshot are not kept.
    return null;
    }
  
  @Override
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
    }
  
  @Override
  public boolean rightsHaveChanged() {
    // Always false, because the snapshot never records any change to access rights.
    return false;
    }
  
  }
