/*
 * Takes the id of one travel application from the query parameter travelApplicationId, after
 * DefaultFilter's constructor has been given the resource; the value is passed through the
 * inherited decode before it is kept.
 */
package de.norvovex.api.tracking;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing travel details.
 */
@ApiNote( "Filter criteria for travel details" )
public class TravelDetailFilter extends DefaultFilter {

   private String travelApplicationId;


   @ApiNote( "Details of the travel application with this id" )
   @ApiSample( "2013-0001" )
   public String getTravelApplicationId() {
      return travelApplicationId;
   }


   public TravelDetailFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      // Without this parameter, or without a resource, travelApplicationId stays null.
      param = decode( resource.getQueryValue( "travelApplicationId" ) );
      if ( J.notNull( param ) ) {
         travelApplicationId = param;
      }
   }

}
