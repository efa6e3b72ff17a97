/*
 * Filter for the like listing with no criteria of its own; the constructor only passes the
 * resource to DefaultFilter.
 */
package de.norvovex.api.team;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing likes.
 */
@ApiNote( "Filter criteria for likes" )
public class LikeFilter extends DefaultFilter {



   public LikeFilter( ServerResource resource ) {
      super( resource );
   }

}
