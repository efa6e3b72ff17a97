/*
 * Builds the value added tax listing filter from a request; it adds no parameters of its own and
 * leaves all parsing to DefaultFilter.
 */
package de.norvovex.api.baseData;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing value added taxes.
 */
@ApiNote( "Filter criteria for value added taxes" )
public class ValueAddedTaxFilter extends DefaultFilter {



   public ValueAddedTaxFilter( ServerResource resource ) {
      super( resource );
   }

}
