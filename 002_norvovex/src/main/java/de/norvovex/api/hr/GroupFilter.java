/*
 * Reads the optional rolesOnly query parameter of a group listing request as a boolean, on top of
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
 * Query parameters for listing groups.
 */
@ApiNote( "Filter criteria for groups" )
public class GroupFilter extends DefaultFilter {

   /**
    * A primitive, so it is false when rolesOnly is missing or the resource is null.
    */
   private boolean rolesOnly;


   @ApiNote( "Only groups that are roles" )
   @ApiSample( "false" )
   public boolean getRolesOnly() {
      return rolesOnly;
   }


   public GroupFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      // The value is read without decode and converted by Value.toBoolean.
      param = resource.getQueryValue( "rolesOnly" );
      if ( J.notNull( param ) ) {
         rolesOnly = Value.toBoolean( param );
      }
   }

}
