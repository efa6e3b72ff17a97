/*
 * Represents a company record as a dynamic bean over EntityBean, answering each Company accessor
 * by reading or writing a named property with get and set. A static rename table, shared by every
 * instance and returned by getRenames, pairs four keys with the property names the accessors use;
 * the retype table gets no entries. Getters cast whatever the property holds, so a stored value of
 * another type fails on read with ClassCastException.
 */
package de.norvovex.api.crm;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyBean
    extends
    EntityBean<Company>
    implements
    Company
{

    private static final long serialVersionUID = 1L;

    /**
     * Pairs "contactNumber" with "id", "customer1" with "name", "special" with "symbol" and
     * "short" with "shortName"; each value matches a key that an accessor below uses.
     */
    private static Map<String, String> renames = new HashMap<>();

    /**
     * Nothing is put into this map, so getRetypes returns an empty map to the base class.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();

    static {
        renames.put( "contactNumber", "id" );
        renames.put( "customer1", "name" );
        renames.put( "special", "symbol" );
        renames.put( "short", "shortName" );
    }

    public CompanyBean() {
        // Company.class names the interface the base class builds this bean for.
        super( Company.class );
    }


    @Override
    protected Map<String, String> getRenames() {
        return renames;
    }


    @Override
    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }


    public String getId() {
        return (String) get( "id" );
    }


    public void setId( String s ) {
        set( "id", s );
    }


    public String getName() {
        return (String) get( "name" );
    }


    public void setName( String s ) {
        set( "name", s );
    }


    public String getCategory() {
        return (String) get( "category" );
    }


    public void setCategory( String s ) {
        set( "category", s );
    }


    /**
     * The cast to List<String> is unchecked: element types are not verified here, so a list
     * holding other objects only fails once an element is used as a String.
     */
    public List<String> getContacts() {
        return (List<String>) get( "contacts" );
    }


    public void setContacts( List<String> l ) {
        set( "contacts", l );
    }


    public String getAddress() {
        return (String) get( "address" );
    }


    public void setAddress( String s ) {
        set( "address", s );
    }


    public String getPostalCode() {
        return (String) get( "postalCode" );
    }


    public void setPostalCode( String s ) {
        set( "postalCode", s );
    }


    public String getCity() {
        return (String) get( "city" );
    }


    public void setCity( String s ) {
        set( "city", s );
    }


    public String getCountry() {
        return (String) get( "country" );
    }


    public void setCountry( String s ) {
        set( "country", s );
    }


    public String getPhoneNumber() {
        return (String) get( "phoneNumber" );
    }


    public void setPhoneNumber( String s ) {
        set( "phoneNumber", s );
    }


    public String getCurrency() {
        return (String) get( "currency" );
    }


    public void setCurrency( String s ) {
        set( "currency", s );
    }


    /**
     * The tax value is kept as a String, so this bean does no number parsing on it.
     */
    public String getValueAddedTax() {
        return (String) get( "valueAddedTax" );
    }


    public void setValueAddedTax( String s ) {
        set( "valueAddedTax", s );
    }


    /**
     * Wrapper Boolean, so a null value passes the cast without an unboxing failure.
     */
    public Boolean getBlocked() {
        return (Boolean) get( "blocked" );
    }


    public void setBlocked( Boolean b ) {
        set( "blocked", b );
    }


    public String getBranch() {
        return (String) get( "branch" );
    }


    public void setBranch( String s ) {
        set( "branch", s );
    }


    public String getShortName() {
        return (String) get( "shortName" );
    }


    public void setShortName( String s ) {
        set( "shortName", s );
    }


    public String getSymbol() {
        return (String) get( "symbol" );
    }


    public void setSymbol( String s ) {
        set( "symbol", s );
    }

}
