/*
 * Keeps a customer's values in memory as private fields. Each getter and setter pair only stores
 * and returns its value, with no checks, copies or loading. Identity comes from the id: getCaption
 * joins the entity type text and the id, and toString returns that caption. hashCode and equals
 * both go through one EntityAddress, which is built from this object on first use and then kept.
 * The class is abstract and its fields are private, so subclasses reach the values only through
 * these accessors.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.ValueAddedTax;

/**
 * In-memory base of Customer entities: the plain properties as fields, with id, caption and the
 * entity address for equality; subclasses bind it to its store.
 */
public abstract class CustomerData implements Customer {

    private String contactNumber;

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber( String contactNumber ) {
        this.contactNumber = contactNumber;
    }

    private String customer1;

    public String getCustomer1() {
        return customer1;
    }

    public void setCustomer1( String customer1 ) {
        this.customer1 = customer1;
    }

    private String customer2;

    public String getCustomer2() {
        return customer2;
    }

    public void setCustomer2( String customer2 ) {
        this.customer2 = customer2;
    }

    private String customer3;

    public String getCustomer3() {
        return customer3;
    }

    public void setCustomer3( String customer3 ) {
        this.customer3 = customer3;
    }

    private String category;

    public String getCategory() {
        return category;
    }

    public void setCategory( String category ) {
        this.category = category;
    }

    private String reference;

    public String getReference() {
        return reference;
    }

    public void setReference( String reference ) {
        this.reference = reference;
    }

    private String contactType;

    public String getContactType() {
        return contactType;
    }

    public void setContactType( String contactType ) {
        this.contactType = contactType;
    }

    private String branch;

    public String getBranch() {
        return branch;
    }

    public void setBranch( String branch ) {
        this.branch = branch;
    }

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress( String address ) {
        this.address = address;
    }

    private String postalCode;

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode( String postalCode ) {
        this.postalCode = postalCode;
    }

    private String city;

    public String getCity() {
        return city;
    }

    public void setCity( String city ) {
        this.city = city;
    }

    private String country;

    public String getCountry() {
        return country;
    }

    public void setCountry( String country ) {
        this.country = country;
    }

    private String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage( String language ) {
        this.language = language;
    }

    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber( String phoneNumber ) {
        this.phoneNumber = phoneNumber;
    }

    private String faxNumber;

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber( String faxNumber ) {
        this.faxNumber = faxNumber;
    }

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail( String email ) {
        this.email = email;
    }

    private String wWW;

    public String getWWW() {
        return wWW;
    }

    public void setWWW( String wWW ) {
        this.wWW = wWW;
    }

    private Employee employee;

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee( Employee employee ) {
        this.employee = employee;
    }

    /**
     * The raw EntityList fields employees, bank, addresses, contacts and marketingActions stay
     * null until their setter is called. The getter then hands back the very list object that was
     * set, not a copy, so changes made through the caller's reference show here too.
     */
    private EntityList employees;

    public EntityList getEmployees() {
        return employees;
    }

    public void setEmployees( EntityList employees ) {
        this.employees = employees;
    }

    /**
     * Reads 0 until set. No range is checked, so zero or negative periods are stored as given.
     */
    private int paymentPeriod;

    public int getPaymentPeriod() {
        return paymentPeriod;
    }

    public void setPaymentPeriod( int paymentPeriod ) {
        this.paymentPeriod = paymentPeriod;
    }

    private Currency currency;

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency( Currency currency ) {
        this.currency = currency;
    }

    private ValueAddedTax valueAddedTax;

    public ValueAddedTax getValueAddedTax() {
        return valueAddedTax;
    }

    public void setValueAddedTax( ValueAddedTax valueAddedTax ) {
        this.valueAddedTax = valueAddedTax;
    }

    /**
     * A plain double, 0.0 until set, with no rounding here. A price such as 0.1 is kept as the
     * nearest double value.
     */
    private double hourlyPrice;

    public double getHourlyPrice() {
        return hourlyPrice;
    }

    public void setHourlyPrice( double hourlyPrice ) {
        this.hourlyPrice = hourlyPrice;
    }

    private EntityList bank;

    public EntityList getBank() {
        return bank;
    }

    public void setBank( EntityList bank ) {
        this.bank = bank;
    }

    private String special;

    public String getSpecial() {
        return special;
    }

    public void setSpecial( String special ) {
        this.special = special;
    }

    private String product;

    public String getProduct() {
        return product;
    }

    public void setProduct( String product ) {
        this.product = product;
    }

    private String ownSupplierNumber;

    public String getOwnSupplierNumber() {
        return ownSupplierNumber;
    }

    public void setOwnSupplierNumber( String ownSupplierNumber ) {
        this.ownSupplierNumber = ownSupplierNumber;
    }

    private String customerNumber;

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber( String customerNumber ) {
        this.customerNumber = customerNumber;
    }

    /**
     * Reads false until set. It is stored apart from reasonForBlocking, so setting one leaves the
     * other as it was.
     */
    private boolean blocked;

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked( boolean blocked ) {
        this.blocked = blocked;
    }

    private String reasonForBlocking;

    public String getReasonForBlocking() {
        return reasonForBlocking;
    }

    public void setReasonForBlocking( String reasonForBlocking ) {
        this.reasonForBlocking = reasonForBlocking;
    }

    private boolean isPrivate;

    public boolean getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate( boolean isPrivate ) {
        this.isPrivate = isPrivate;
    }

    private EntityList addresses;

    public EntityList getAddresses() {
        return addresses;
    }

    public void setAddresses( EntityList addresses ) {
        this.addresses = addresses;
    }

    private EntityList contacts;

    public EntityList getContacts() {
        return contacts;
    }

    public void setContacts( EntityList contacts ) {
        this.contacts = contacts;
    }

    private EntityList marketingActions;

    public EntityList getMarketingActions() {
        return marketingActions;
    }

    public void setMarketingActions( EntityList marketingActions ) {
        this.marketingActions = marketingActions;
    }

    private String note;

    public String getNote() {
        return note;
    }

    public void setNote( String note ) {
        this.note = note;
    }

    /**
     * Call setId before the entity goes into a hash-based collection or is compared, because
     * hashCode and equals build the cached address on their first call.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId( String id ) {
        this.id = id;
    }

    /**
     * Fixed as CUSTOMER whatever the field values hold. getCaption reads the type through this
     * method, so an override in a subclass would change the caption too.
     */
    public EntityType getEntityType() {
        return EntityType.CUSTOMER;
    }

    /**
     * The id, with the entity type in front when asked for.
     */
    public String getCaption( boolean includeType ) {
        // Example: with id "42" and includeType true, the result is the type text, a space and 42.
        // With false it is " 42", still with the leading space. A null id shows up as the text
        // null, by string concatenation.
        return ( includeType ? getEntityType().toString() : "" ) + " " + getId();
    }

    private EntityAddress entityAddress;

    /**
     * Made once from this entity and kept, for hashCode and equals; set the id before first use.
     */
    public EntityAddress getEntityAddress() {
        // Built on the first call only. Later calls return the same object, so the address is
        // never replaced, even if the id changes afterwards.
        if ( entityAddress == null ) {
            entityAddress = new EntityAddress( this );
        }
        return entityAddress;
    }

    public int hashCode() {
        // Goes through the address, so entities that equals calls equal also share a hash code.
        // The first call here creates the address.
        return getEntityAddress().hashCode();
    }

    public boolean equals( Object obj ) {
        // instanceof is false for null, so equals(null) returns false without touching the
        // argument.
        if ( !( obj instanceof Entity ) ) {
            return false;
        }
        // Any Entity can be compared, not just customers; whether the types must match is left to
        // EntityAddress.equals. The other entity's getEntityAddress is called as well, which may
        // build its own address.
        return getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
    }

    public String toString() {
        // Gives the same text as getCaption(true), with the type in front of the id.
        return getCaption( true );
    }

}
