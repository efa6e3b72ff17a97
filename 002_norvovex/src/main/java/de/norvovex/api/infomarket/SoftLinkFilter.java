/*
 * Reads the optional keyword query parameter, through the inherited decode, to restrict a
 * soft-link listing to one keyword.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing soft links.
 */
@ApiNote( "Filter criteria for soft links" )
public class SoftLinkFilter extends DefaultFilter {

   private String keyword;


   @ApiNote( "Soft links of the keyword with this id" )
   @ApiSample( "17" )
   public String getKeyword() {
      return keyword;
   }


   /**
    * With a null resource, or when J.notNull rejects the decoded value, keyword stays null and no
    * keyword restriction is carried.
    */
   public SoftLinkFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      param = decode( resource.getQueryValue( "keyword" ) );
      if ( J.notNull( param ) ) {
         keyword = param;
      }
   }

}
