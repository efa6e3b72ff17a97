/*
 * Filter for the ballot listing with no criteria of its own; the constructor only passes the
 * resource to DefaultFilter.
 */
package de.norvovex.api.team;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing ballots.
 */
@ApiNote( "Filter criteria for ballots" )
public class BallotFilter extends DefaultFilter {



   public BallotFilter( ServerResource resource ) {
      super( resource );
   }

}
