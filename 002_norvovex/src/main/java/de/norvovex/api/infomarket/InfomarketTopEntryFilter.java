/*
 * Reads the optional topList query parameter into a TopList value so a top-list listing can be
 * narrowed; a null resource or a missing parameter leaves the field null.
 */
package de.norvovex.api.infomarket;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing information market top lists.
 */
@ApiNote( "Filter criteria for information market top lists" )
public class InfomarketTopEntryFilter extends DefaultFilter {

   private TopList topList;


   @ApiNote( "Only this top list (CATEGORY or AUTHOR); both when not given" )
   @ApiSample( "CATEGORY" )
   public TopList getTopList() {
      return topList;
   }


   public InfomarketTopEntryFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      String param;

      param = resource.getQueryValue( "topList" );
      if ( J.notNull( param ) ) {
         // The raw value, read without decode, is upper-cased before Enum.valueOf, so "author"
         // yields AUTHOR, while a name matching no constant throws IllegalArgumentException out of
         // the constructor.
         topList = TopList.valueOf( param.toUpperCase() );
      }
   }

}
