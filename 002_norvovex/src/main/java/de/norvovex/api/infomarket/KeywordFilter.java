/*
 * Reads three optional text parameters, searchText, searchTarget and searchMode, from the request
 * query, each passed through the inherited decode before it is stored.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing keywords.
 */
@ApiNote( "Filter criteria for keywords" )
public class KeywordFilter extends DefaultFilter {

   private String searchText;
   private String searchTarget;
   private String searchMode;


   @ApiNote( "Text to search for" )
   @ApiSample( "invoice" )
   public String getSearchText() {
      return searchText;
   }


   @ApiNote( "Where to search" )
   @ApiSample( "keyword" )
   public String getSearchTarget() {
      return searchTarget;
   }


   @ApiNote( "How to search" )
   @ApiSample( "contains" )
   public String getSearchMode() {
      return searchMode;
   }


   /**
    * A null resource returns right after the super call, leaving all three fields null; otherwise
    * each parameter is handled on its own, so any subset may be sent.
    */
   public KeywordFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      // A field is assigned only when the J.notNull check passes on the decoded value, so an
      // absent parameter leaves it null.
      param = decode( resource.getQueryValue( "searchText" ) );
      if ( J.notNull( param ) ) {
         searchText = param;
      }

      param = decode( resource.getQueryValue( "searchTarget" ) );
      if ( J.notNull( param ) ) {
         searchTarget = param;
      }

      param = decode( resource.getQueryValue( "searchMode" ) );
      if ( J.notNull( param ) ) {
         searchMode = param;
      }
   }

}
