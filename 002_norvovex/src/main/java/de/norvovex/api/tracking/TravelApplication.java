/*
 * Declares get/set pairs for one travel application: project and employee as strings, the travel's
 * first day as a PureDate, a reason, its travel details as a list of strings, and a checked
 * status.
 */
package de.norvovex.api.tracking;

import com.cyteto.v20.util.time.PureDate;
import java.util.List;

/**
 * The TravelApplication entity of the REST API, as its bean TravelApplicationBean holds it.
 */
public interface TravelApplication {

   String getId();

   void setId( String id );

   String getProject();

   void setProject( String value );

   String getEmployee();

   void setEmployee( String value );

   PureDate getTravelBeginDate();

   void setTravelBeginDate( PureDate value );

   String getReason();

   void setReason( String value );

   List<String> getTravelDetails();

   void setTravelDetails( List<String> value );

   String getTravelApplicationChecked();

   void setTravelApplicationChecked( String value );

}
