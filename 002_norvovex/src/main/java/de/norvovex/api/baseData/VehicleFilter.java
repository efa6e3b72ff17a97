/*
 * Builds the vehicle listing filter from a request; it adds no parameters of its own and leaves
 * all parsing to DefaultFilter.
 */
package de.norvovex.api.baseData;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing vehicles.
 */
@ApiNote( "Filter criteria for vehicles" )
public class VehicleFilter extends DefaultFilter {



   public VehicleFilter( ServerResource resource ) {
      super( resource );
   }

}
