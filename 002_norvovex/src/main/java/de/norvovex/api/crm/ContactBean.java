/*
 * Represents a contact record as a dynamic bean on EntityBean, implementing each Contact accessor
 * as a get or set of a named property. One static rename map and one retype map are shared by
 * every instance and reach the base class through getRenames and getRetypes; only "number" is
 * renamed, to "id", and no retypes are added. Each getter casts the stored value, so a value of
 * the wrong type makes the read throw ClassCastException.
 */
package de.norvovex.api.crm;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class ContactBean
    extends
    EntityBean<Contact>
    implements
    Contact
{

    private static final long serialVersionUID = 1L;

    /**
     * The single entry pairs "number" with "id", the key getId and setId use.
     */
    private static Map<String, String> renames = new HashMap<>();

    /**
     * No entries are added, so getRetypes yields an empty map.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();

    static {
        renames.put( "number", "id" );
    }

    public ContactBean() {
        // Contact.class tells EntityBean which interface this bean implements.
        super( Contact.class );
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


    /**
     * Holds the company as a String, the same type ContactFilter accepts as a company id, rather
     * than as a nested Company.
     */
    public String getCompany() {
        return (String) get( "company" );
    }


    public void setCompany( String s ) {
        set( "company", s );
    }


    public String getGender() {
        return (String) get( "gender" );
    }


    public void setGender( String s ) {
        set( "gender", s );
    }


    public String getTitle() {
        return (String) get( "title" );
    }


    public void setTitle( String s ) {
        set( "title", s );
    }


    public String getContactName() {
        return (String) get( "contactName" );
    }


    public void setContactName( String s ) {
        set( "contactName", s );
    }


    public String getContactFirstName() {
        return (String) get( "contactFirstName" );
    }


    public void setContactFirstName( String s ) {
        set( "contactFirstName", s );
    }


    public String getDepartment() {
        return (String) get( "department" );
    }


    public void setDepartment( String s ) {
        set( "department", s );
    }


    public String getFunction() {
        return (String) get( "function" );
    }


    public void setFunction( String s ) {
        set( "function", s );
    }


    public String getPhoneNumber() {
        return (String) get( "phoneNumber" );
    }


    public void setPhoneNumber( String s ) {
        set( "phoneNumber", s );
    }


    /**
     * Kept under the key "handy" as it stands; it is a separate property from phoneNumber.
     */
    public String getHandy() {
        return (String) get( "handy" );
    }


    public void setHandy( String s ) {
        set( "handy", s );
    }


    public String getEmail() {
        return (String) get( "email" );
    }


    public void setEmail( String s ) {
        set( "email", s );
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


    public String getLanguage() {
        return (String) get( "language" );
    }


    public void setLanguage( String s ) {
        set( "language", s );
    }


    /**
     * Boolean wrapper, so a null value passes the cast with no unboxing failure.
     */
    public Boolean getBlocked() {
        return (Boolean) get( "blocked" );
    }


    public void setBlocked( Boolean b ) {
        set( "blocked", b );
    }

}
