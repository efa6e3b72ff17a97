package de.norvovex.api.tracking;

import com.cyteto.v20.util.time.PureDate;

/**
 * The TrackingRestriction entity of the REST API, as its bean TrackingRestrictionBean holds it.
 */
public interface TrackingRestriction {

   String getId();

   void setId( String value );

   String getEmployee();

   void setEmployee( String value );

   /**
    * A restriction holds one employee and one single date, not a range.
    */
   PureDate getDate();

   void setDate( PureDate value );

}
