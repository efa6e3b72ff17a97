/*
 * Declares getter and setter pairs for a drive: project, travel, employee, begin and end times,
 * vehicle, route, purpose, distance, passenger count and name, and cost.
 */
package de.norvovex.api.tracking;

import java.util.Date;

/**
 * The Drive entity of the REST API, as its bean DriveBean holds it.
 */
public interface Drive {

   String getId();

   void setId( String value );

   String getProject();

   void setProject( String value );

   String getTravel();

   void setTravel( String value );

   String getEmployee();

   void setEmployee( String value );

   Date getDriveBegin();

   void setDriveBegin( Date value );

   Date getDriveEnd();

   void setDriveEnd( Date value );

   String getVehicle();

   void setVehicle( String value );

   String getRoute();

   void setRoute( String value );

   String getPurpose();

   void setPurpose( String value );

   Double getDistance();

   void setDistance( Double value );

   Integer getPassengerNumber();

   void setPassengerNumber( Integer value );

   String getPassengerName();

   void setPassengerName( String value );

   /**
    * Cost is typed String, not a number like distance, so no arithmetic can be done on it through
    * this interface.
    */
   String getCost();

   void setCost( String value );

}
