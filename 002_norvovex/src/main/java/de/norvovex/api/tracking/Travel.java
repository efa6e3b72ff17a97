/*
 * Declares get/set pairs for one travel of the REST API: project and employee as strings, begin
 * and end as Date values with time of day, flat rate, travel type, purpose, destination, cost and
 * checked status as strings, plus an overnight flat rate flag and an overnight stay count.
 */
package de.norvovex.api.tracking;

import java.util.Date;

/**
 * The Travel entity of the REST API, as its bean TravelBean holds it.
 */
public interface Travel {

   String getId();

   void setId( String value );

   String getProject();

   void setProject( String value );

   String getEmployee();

   void setEmployee( String value );

   Date getTimeBegin();

   void setTimeBegin( Date value );

   Date getTimeEnd();

   void setTimeEnd( Date value );

   String getFlatRate();

   void setFlatRate( String value );

   String getTravelType();

   void setTravelType( String value );

   String getPurpose();

   void setPurpose( String value );

   String getDestination();

   void setDestination( String value );

   String getCost();

   void setCost( String value );

   Boolean getFlatRateOvernightStay();

   void setFlatRateOvernightStay( Boolean value );

   Integer getNumberOvernightStay();

   void setNumberOvernightStay( Integer value );

   String getTravelChecked();

   void setTravelChecked( String value );

}
