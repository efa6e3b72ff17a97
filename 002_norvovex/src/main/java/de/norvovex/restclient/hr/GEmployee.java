/*
 * Exposes an employee's fields as typed getters and setters over the GBean value map, each pair
 * reading and writing one JSON key, so a bean filled by RestClient.fromJson can be read and a
 * changed one sent back through toJson. Values keep the type JSON gave them until read: strings
 * come through toString, booleans through their text, lists through getStrings and dates through
 * pureDate.
 */
package de.norvovex.restclient.hr;

import com.cyteto.v20.util.time.PureDate;

import de.norvovex.api.hr.Employee;
import de.norvovex.restclient.util.GBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Employee as read from and written to the REST API.
 */
public class GEmployee extends GBean implements Employee {

   public String getId() {
      return getString( "id" );
   }

   public void setId( String id ) {
      set( "id", id );
   }

   public String getDisplayName() {
      return getString( "displayName" );
   }

   public void setDisplayName( String displayName ) {
      set( "displayName", displayName );
   }

   public String getPersonalNumber() {
      return getString( "personalNumber" );
   }

   public void setPersonalNumber( String personalNumber ) {
      set( "personalNumber", personalNumber );
   }

   public boolean getActive() {
      // A missing key reads as false, as does any text other than "true" in any letter case.
      return getBoolean( "active" );
   }

   /**
    * Stored as a boxed Boolean, which toJson writes as a JSON boolean.
    */
   public void setActive( boolean active ) {
      set( "active", active );
   }

   public String getStatus() {
      return getString( "status" );
   }

   public void setStatus( String status ) {
      set( "status", status );
   }

   public String getFiliale() {
      return getString( "filiale" );
   }

   public void setFiliale( String filiale ) {
      set( "filiale", filiale );
   }

   public String getGender() {
      return getString( "gender" );
   }

   public void setGender( String gender ) {
      set( "gender", gender );
   }

   public String getTitle() {
      return getString( "title" );
   }

   public void setTitle( String title ) {
      set( "title", title );
   }

   public String getFirstName() {
      return getString( "firstName" );
   }

   public void setFirstName( String firstName ) {
      set( "firstName", firstName );
   }

   public String getName() {
      return getString( "name" );
   }

   public void setName( String name ) {
      set( "name", name );
   }

   public String getLanguage() {
      return getString( "language" );
   }

   public void setLanguage( String language ) {
      set( "language", language );
   }

   public String getLocale() {
      return getString( "locale" );
   }

   public void setLocale( String locale ) {
      set( "locale", locale );
   }

   public String getEmail() {
      return getString( "email" );
   }

   public void setEmail( String email ) {
      set( "email", email );
   }

   public String getDepartment() {
      return getString( "department" );
   }

   public void setDepartment( String department ) {
      set( "department", department );
   }

   public String getFunction() {
      return getString( "function" );
   }

   public void setFunction( String function ) {
      set( "function", function );
   }

   public String getGUI() {
      // The JSON key is lower-case "gui" although the accessor says GUI.
      return getString( "gui" );
   }

   public void setGUI( String gui ) {
      set( "gui", gui );
   }

   public String getWorkPhone() {
      return getString( "workPhone" );
   }

   public void setWorkPhone( String workPhone ) {
      set( "workPhone", workPhone );
   }

   public String getHandy() {
      return getString( "handy" );
   }

   public void setHandy( String handy ) {
      set( "handy", handy );
   }

   public List<String> getUnit() {
      // A single non-list value comes back as a one-element list and null elements stay null; each
      // call builds a new list, so changing it does not change the bean.
      return getStrings( "unit" );
   }

   public void setUnit( List<String> unitList ) {
      set( "unit", unitList );
   }

   public PureDate getTrackingRestriction() {
      return pureDate( "trackingRestriction" );
   }

   public void setTrackingRestriction( PureDate trackingRestriction ) {
      set( "trackingRestriction", trackingRestriction );
   }

   @SuppressWarnings( "unchecked" )
   public Map<String,Object> getBsmExtraFields() {
      // A JSON object arrives as a LinkedHashMap from RestClient.value, with nested values
      // converted the same way; the unchecked cast throws ClassCastException only if the key holds
      // something other than a map.
      return (Map<String,Object>)get( "bsmExtraFields" );
   }

   public void setBsmExtraFields( Map<String,Object> bsmExtraFields ) {
      set( "bsmExtraFields", bsmExtraFields );
   }

   public PureDate getBirthdate() {
      return pureDate( "birthdate" );
   }

   public void setBirthdate( PureDate birthdate ) {
      set( "birthdate", birthdate );
   }

   public String getLogin() {
      return getString( "login" );
   }

   public void setLogin( String login ) {
      set( "login", login );
   }

   public String getDefaultRole() {
      return getString( "defaultRole" );
   }

   public void setDefaultRole( String defaultRole ) {
      set( "defaultRole", defaultRole );
   }

   /**
    * A value already held as PureDate, such as one stored by a setter, is returned as is; anything
    * else goes through GBean.getDate, which takes a Date, epoch milliseconds or DATE_FORMAT text
    * and gives null for empty text, and the result is wrapped in a new PureDate. For example, the
    * number 0 becomes new Date(0) and then a PureDate of that.
    */
   private PureDate pureDate( String name ) {
      Object value = get( name );
      if( value == null || value instanceof PureDate ) {
         return (PureDate)value;
      }
      Date date = getDate( name );
      return date == null ? null : new PureDate( date );
   }

}
