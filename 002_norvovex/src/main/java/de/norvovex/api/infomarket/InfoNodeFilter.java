/*
 * Reads the optional keyword, category and sorting query parameters of an info node listing
 * request, on top of the common parameters that DefaultFilter reads. All three are kept as decoded
 * text.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing info nodes.
 */
@ApiNote( "Filter criteria for info nodes" )
public class InfoNodeFilter extends DefaultFilter {

   private String keyword;
   private String category;
   private String sorting;


   @ApiNote( "Info nodes of the keyword with this id" )
   @ApiSample( "17" )
   public String getKeyword() {
      return keyword;
   }


   @ApiNote( "Info nodes of this category" )
   @ApiSample( "Howto" )
   public String getCategory() {
      return category;
   }


   @ApiNote( "Sort order of the info nodes" )
   @ApiSample( "date" )
   public String getSorting() {
      return sorting;
   }


   public InfoNodeFilter( ServerResource resource ) {
      super( resource );
      // With a null resource all three fields stay null.
      if ( resource == null ) {
         return;
      }
      String param;

      // Each value passes through decode before the check. If J.notNull rejects a value, its field
      // stays null, and the getter then returns null.
      param = decode( resource.getQueryValue( "keyword" ) );
      if ( J.notNull( param ) ) {
         keyword = param;
      }

      param = decode( resource.getQueryValue( "category" ) );
      if ( J.notNull( param ) ) {
         category = param;
      }

      param = decode( resource.getQueryValue( "sorting" ) );
      if ( J.notNull( param ) ) {
         sorting = param;
      }
   }

}
