/*
 * Filter for the occupation listing with no criteria of its own; the constructor only passes the
 * resource to DefaultFilter.
 */
package de.norvovex.api.project;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing occupations.
 */
@ApiNote( "Filter criteria for occupations" )
public class OccupationFilter extends DefaultFilter {



   public OccupationFilter( ServerResource resource ) {
      super( resource );
   }

}
