/*
 * Reads the optional activeOnly query parameter of a unit listing request as a boolean, on top of
 * the common parameters that DefaultFilter reads.
 */
package de.norvovex.api.hr;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing units.
 */
@ApiNote( "Filter criteria for units" )
public class UnitFilter extends DefaultFilter {

   /**
    * A primitive, so it is false unless activeOnly is given.
    */
   private boolean activeOnly;


   @ApiNote( "Only active units" )
   @ApiSample( "true" )
   public boolean getActiveOnly() {
      return activeOnly;
   }


   public UnitFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      // The value is read without decode and converted by Value.toBoolean.
      param = resource.getQueryValue( "activeOnly" );
      if ( J.notNull( param ) ) {
         activeOnly = Value.toBoolean( param );
      }
   }

}
