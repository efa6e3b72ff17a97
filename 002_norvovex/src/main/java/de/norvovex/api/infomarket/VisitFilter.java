/*
 * Filter for the visit listing with no criteria of its own; the constructor only passes the
 * resource to DefaultFilter.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing visits.
 */
@ApiNote( "Filter criteria for visits" )
public class VisitFilter extends DefaultFilter {



   public VisitFilter( ServerResource resource ) {
      super( resource );
   }

}
