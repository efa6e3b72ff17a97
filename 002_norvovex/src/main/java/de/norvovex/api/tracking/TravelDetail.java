/*
 * Declares get/set pairs for one detail of a travel application, which it names by a string: a
 * travel resource, a start and end location with begin and end times, a second such set of
 * locations and times, outward and return values, and a note.
 */
package de.norvovex.api.tracking;

import java.util.Date;

/**
 * The TravelDetail entity of the REST API, as its bean TravelDetailBean holds it.
 */
public interface TravelDetail {

   String getId();

   void setId( String value );

   String getTravelApplication();

   void setTravelApplication( String value );

   String getTravelResource();

   void setTravelResource( String value );

   String getLocationStart();

   void setLocationStart( String value );

   String getLocationEnd();

   void setLocationEnd( String value );

   Date getTimeBegin();

   void setTimeBegin( Date value );

   Date getTimeEnd();

   void setTimeEnd( Date value );

   String getLocation2Start();

   void setLocation2Start( String value );

   String getLocation2End();

   void setLocation2End( String value );

   Date getTime2Begin();

   void setTime2Begin( Date value );

   Date getTime2End();

   void setTime2End( Date value );

   String getOutward();

   void setOutward( String value );

   String getReturn();

   void setReturn( String value );

   String getNote();

   void setNote( String value );

}
