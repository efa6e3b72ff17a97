/*
 * Declares the contact entity of the REST API as getter and setter pairs. It holds the owning
 * company as a string, personal and name fields, department and function, phone, mobile and email,
 * postal address parts, language, and a blocked flag.
 */
package de.norvovex.api.crm;

/**
 * The Contact entity of the REST API, as its bean ContactBean holds it.
 */
public interface Contact {

   String getId();

   void setId( String s );

   /**
    * The company is held as a string reference, not as a Company object.
    */
   String getCompany();

   void setCompany( String s );

   String getGender();

   void setGender( String s );

   String getTitle();

   void setTitle( String s );

   String getContactName();

   void setContactName( String s );

   String getContactFirstName();

   void setContactFirstName( String s );

   String getDepartment();

   void setDepartment( String s );

   String getFunction();

   void setFunction( String s );

   String getPhoneNumber();

   void setPhoneNumber( String s );

   String getHandy();

   void setHandy( String s );

   String getEmail();

   void setEmail( String s );

   String getAddress();

   void setAddress( String s );

   String getPostalCode();

   void setPostalCode( String s );

   String getCity();

   void setCity( String s );

   String getCountry();

   void setCountry( String s );

   String getLanguage();

   void setLanguage( String s );

   /**
    * A boxed Boolean, so blocked can be null as well as true or false.
    */
   Boolean getBlocked();

   void setBlocked( Boolean b );

}
