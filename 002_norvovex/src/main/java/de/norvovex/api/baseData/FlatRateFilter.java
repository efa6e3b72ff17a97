/*
 * Builds the flat rate listing filter from a request; it adds no parameters of its own and leaves
 * all parsing to DefaultFilter.
 */
package de.norvovex.api.baseData;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing flat rates.
 */
@ApiNote( "Filter criteria for flat rates" )
public class FlatRateFilter extends DefaultFilter {



   public FlatRateFilter( ServerResource resource ) {
      super( resource );
   }

}
