package de.norvovex.api.tracking;

import java.util.Date;
import java.util.List;

/**
 * The TravelHeader entity of the REST API, as its bean TravelHeaderBean holds it.
 */
public interface TravelHeader {

   String getId();

   void setId( String value );

   String getEmployee();

   void setEmployee( String value );

   Date getTimeBegin();

   void setTimeBegin( Date value );

   Date getTimeEnd();

   void setTimeEnd( Date value );

   /**
    * A header spans a time range and holds its travels as a list of Strings.
    */
   List<String> getTravels();

   void setTravels( List<String> value );

   String getTravelChecked();

   void setTravelChecked( String value );

}
