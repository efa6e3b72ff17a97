/*
 * Reads the showMine and id query parameters of a profile listing request, on top of the common
 * parameters that DefaultFilter reads. id is split into a list, and its presence decides the
 * default for showMine.
 */
package de.norvovex.api.hr;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import de.norvovex.api.DefaultFilter;
import java.util.ArrayList;
import java.util.List;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing profiles.
 */
@ApiNote( "Filter criteria for profiles" )
public class ProfileFilter extends DefaultFilter {

   /**
    * Defaults to true when neither showMine nor id is given.
    */
   private boolean showMine = true;
   /**
    * Starts as an empty list, so getId never returns null; the constructor only adds to it.
    */
   private List<String> id = new ArrayList<String>();


   @ApiNote( "Find only the profile of authenticated user" )
   @ApiSample( "true" )
   public boolean getShowMine() {
      return showMine;
   }


   @ApiNote( "Profiles of the users with these ids, separated by commas" )
   @ApiSample( "17,18" )
   public List<String> getId() {
      return id;
   }


   public ProfileFilter( ServerResource resource ) {
      super( resource );
      if ( resource == null ) {
         return;
      }
      // Ids without an explicit showMine turn showMine off, so the given profiles are shown.
      boolean showMineIsGiven = false;
      String param = resource.getQueryValue( "showMine" );
      if ( J.notNull( param ) ) {
         // Value.toBoolean converts the raw value, and the flag records that the caller chose
         // showMine explicitly.
         showMine = Value.toBoolean( param );
         showMineIsGiven = true;
      }
      param = decode( resource.getQueryValue( "id" ) );
      if ( J.notNull( param ) ) {
         // The decoded value is split on commas and each piece is trimmed; for example "17, 18"
         // yields 17 and 18.
         for ( String s : J.tokenize( param, "," ) ) {
            id.add( s.trim() );
         }
         // For example, ?id=17 gives showMine false, while ?id=17&showMine=true keeps it true.
         if ( !showMineIsGiven ) {
            showMine = false;
         }
      }
   }

}
