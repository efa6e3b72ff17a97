/*
 * Filter for the keyword category listing that defines no criteria itself; the constructor only
 * hands the resource to DefaultFilter.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing keyword categories.
 */
@ApiNote( "Filter criteria for keyword categories" )
public class KeywordCategoryFilter extends DefaultFilter {



   public KeywordCategoryFilter( ServerResource resource ) {
      super( resource );
   }

}
