/*
 * Reads one optional query parameter, name, through the inherited decode, to narrow the module
 * listing.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing modules.
 */
@ApiNote( "Filter criteria for modules" )
public class ModuleHeadFilter extends DefaultFilter {

   private String name;


   @ApiNote( "Modules whose name contains this text" )
   @ApiSample( "Kernel" )
   public String getName() {
      return name;
   }


   /**
    * A null resource or a value that fails the J.notNull check leaves name null, so no name
    * criterion is carried.
    */
   public ModuleHeadFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      param = decode( resource.getQueryValue( "name" ) );
      if ( J.notNull( param ) ) {
         name = param;
      }
   }

}
