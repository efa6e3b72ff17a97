/*
 * Builds the currency listing filter from a request; it adds no parameters of its own and leaves
 * all parsing to DefaultFilter.
 */
package de.norvovex.api.baseData;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing currencies.
 */
@ApiNote( "Filter criteria for currencies" )
public class CurrencyFilter extends DefaultFilter {



   public CurrencyFilter( ServerResource resource ) {
      super( resource );
   }

}
