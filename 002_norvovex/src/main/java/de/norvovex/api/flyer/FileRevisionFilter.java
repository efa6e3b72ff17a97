/*
 * Reads the optional fileHistory query parameter of a revision listing request, on top of the
 * common parameters that DefaultFilter reads.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing file revisions.
 */
@ApiNote( "Filter criteria for file revisions" )
public class FileRevisionFilter extends DefaultFilter {

   private String fileHistory;


   @ApiNote( "Revisions of the file with this id" )
   @ApiSample( "12-offer_2Edoc" )
   public String getFileHistory() {
      return fileHistory;
   }


   public FileRevisionFilter( ServerResource resource ) {
      super( resource );
      // With a null resource fileHistory stays null.
      if ( resource == null ) {
         return;
      }
      String param;

      // The value passes through decode before the check. If J.notNull rejects it, the field stays
      // null.
      param = decode( resource.getQueryValue( "fileHistory" ) );
      if ( J.notNull( param ) ) {
         fileHistory = param;
      }
   }

}
