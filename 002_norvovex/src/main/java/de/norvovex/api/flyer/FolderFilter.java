/*
 * Reads the optional name query parameter of a folder listing request, on top of the common
 * parameters that DefaultFilter reads.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing folders.
 */
@ApiNote( "Filter criteria for folders" )
public class FolderFilter extends DefaultFilter {

   private String name;


   @ApiNote( "Folders with this name" )
   @ApiSample( "Offers" )
   public String getName() {
      return name;
   }


   public FolderFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      // The value passes through decode. If J.notNull rejects it, name stays null, as it also does
      // for a null resource.
      param = decode( resource.getQueryValue( "name" ) );
      if ( J.notNull( param ) ) {
         name = param;
      }
   }

}
