/*
 * Builds the folder upload listing filter from a request; it adds no parameters of its own and
 * leaves all parsing to DefaultFilter.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing folder uploads.
 */
@ApiNote( "Filter criteria for folder uploads" )
public class FolderUploadFilter extends DefaultFilter {



   public FolderUploadFilter( ServerResource resource ) {
      super( resource );
   }

}
