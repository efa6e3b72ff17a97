/*
 * Filter for the information market statistics listing with no criteria of its own; its
 * constructor only passes the resource on to DefaultFilter.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing information market statistics.
 */
@ApiNote( "Filter criteria for information market statistics" )
public class InfomarketStatisticsFilter extends DefaultFilter {



   public InfomarketStatisticsFilter( ServerResource resource ) {
      super( resource );
   }

}
