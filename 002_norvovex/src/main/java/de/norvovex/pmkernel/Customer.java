/*
 * Entity interface for a customer record, built from paired getters and setters. It covers contact
 * and address strings, a single employee and an employee list, payment and pricing settings with
 * currency and value added tax, and lists of bank, address, contact and marketing entities. It
 * also holds a blocked flag with its reason and a query for the customer's projects.
 */
package de.norvovex.pmkernel;

public interface Customer extends Entity {

    public String getContactNumber();

    public void setContactNumber(String value);

    public String getCustomer1();

    public void setCustomer1(String value);

    public String getCustomer2();

    public void setCustomer2(String value);

    public String getCustomer3();

    public void setCustomer3(String value);

    public String getCategory();

    public void setCategory(String value);

    public String getReference();

    public void setReference(String value);

    public String getContactType();

    public void setContactType(String value);

    public String getBranch();

    public void setBranch(String value);

    public String getAddress();

    public void setAddress(String value);

    public String getPostalCode();

    public void setPostalCode(String value);

    public String getCity();

    public void setCity(String value);

    public String getCountry();

    public void setCountry(String value);

    public String getLanguage();

    public void setLanguage(String value);

    public String getPhoneNumber();

    public void setPhoneNumber(String value);

    public String getFaxNumber();

    public void setFaxNumber(String value);

    public String getEmail();

    public void setEmail(String value);

    public String getWWW();

    public void setWWW(String value);

    public Employee getEmployee();

    public void setEmployee(Employee value);

    public EntityList getEmployees();

    public void setEmployees(EntityList value);

    public int getPaymentPeriod();

    public void setPaymentPeriod(int value);

    public Currency getCurrency();

    public void setCurrency(Currency value);

    public ValueAddedTax getValueAddedTax();

    public void setValueAddedTax(ValueAddedTax value);

    public double getHourlyPrice();

    public void setHourlyPrice(double value);

    /**
     * Bank data is held as a list of entities, not as a single value.
     */
    public EntityList getBank();

    public void setBank(EntityList value);

    public String getSpecial();

    public void setSpecial(String value);

    public String getProduct();

    public void setProduct(String value);

    public String getOwnSupplierNumber();

    public void setOwnSupplierNumber(String value);

    public String getCustomerNumber();

    public void setCustomerNumber(String value);

    /**
     * The blocked state and the reason for blocking are separate properties; nothing in this
     * interface ties one to the other.
     */
    public boolean getBlocked();

    public void setBlocked(boolean value);

    public String getReasonForBlocking();

    public void setReasonForBlocking(String value);

    public boolean getIsPrivate();

    public void setIsPrivate(boolean value);

    public EntityList getAddresses();

    public void setAddresses(EntityList value);

    public EntityList getContacts();

    public void setContacts(EntityList value);

    public EntityList getMarketingActions();

    public void setMarketingActions(EntityList value);

    public String getNote();

    public void setNote(String value);

    /**
     * Unlike the property getters, this is a query with a boolean subprojects argument. It returns
     * an EntityList typed to Project, while the list properties above use a raw EntityList.
     */
    public EntityList<Project> findProjects(boolean subprojects);
}
