/*
 * Declares the company entity of the REST API as getter and setter pairs. It holds id, names,
 * symbol, category, branch, address parts, phone, currency and value added tax as strings, a list
 * of contacts and a blocked flag.
 */
package de.norvovex.api.crm;

import java.util.List;

/**
 * The Company entity of the REST API, as its bean CompanyBean holds it.
 */
public interface Company {

   String getId();

   void setId( String s );

   String getName();

   void setName( String s );

   String getCategory();

   void setCategory( String s );

   /**
    * Contacts are the only list here; every other reference is a single string.
    */
   List<String> getContacts();

   void setContacts( List<String> l );

   String getAddress();

   void setAddress( String s );

   String getPostalCode();

   void setPostalCode( String s );

   String getCity();

   void setCity( String s );

   String getCountry();

   void setCountry( String s );

   String getPhoneNumber();

   void setPhoneNumber( String s );

   String getCurrency();

   void setCurrency( String s );

   String getValueAddedTax();

   void setValueAddedTax( String s );

   Boolean getBlocked();

   void setBlocked( Boolean b );

   String getBranch();

   void setBranch( String s );

   String getShortName();

   void setShortName( String s );

   String getSymbol();

   void setSymbol( String s );

}
