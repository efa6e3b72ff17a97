/*
 * Filter for the star listing with no criteria of its own; the constructor only passes the
 * resource to DefaultFilter.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing stars.
 */
@ApiNote( "Filter criteria for stars" )
public class StarFilter extends DefaultFilter {



   public StarFilter( ServerResource resource ) {
      super( resource );
   }

}
