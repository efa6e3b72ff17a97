/*
 * Filter for the module version listing with no criteria of its own; the constructor only passes
 * the resource to DefaultFilter.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing module versions.
 */
@ApiNote( "Filter criteria for module versions" )
public class ModuleVersionFilter extends DefaultFilter {



   public ModuleVersionFilter( ServerResource resource ) {
      super( resource );
   }

}
