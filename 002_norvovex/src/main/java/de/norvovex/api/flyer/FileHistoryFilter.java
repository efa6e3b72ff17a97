/*
 * Reads the optional folder and fileName query parameters of a file listing request, on top of the
 * common parameters that DefaultFilter reads.
 */
package de.norvovex.api.flyer;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.bsm.api.rest.annotations.ApiSample;
import com.cyteto.v20.J;
import de.norvovex.api.DefaultFilter;
import org.restlet.resource.ServerResource;

/**
 * Query parameters for listing files.
 */
@ApiNote( "Filter criteria for files" )
public class FileHistoryFilter extends DefaultFilter {

   private String folder;
   private String fileName;


   @ApiNote( "Files of the folder with this id" )
   @ApiSample( "12" )
   public String getFolder() {
      return folder;
   }


   @ApiNote( "Files whose name contains this text" )
   @ApiSample( "offer" )
   public String getFileName() {
      return fileName;
   }


   public FileHistoryFilter( ServerResource resource ) {
      super( resource );
      // With a null resource both fields stay null, so the filter can be built without a request.
      if ( resource == null ) {
         return;
      }
      String param;

      // Each value passes through decode before the check. A value that J.notNull rejects leaves
      // its field null, and the getter then returns null.
      param = decode( resource.getQueryValue( "folder" ) );
      if ( J.notNull( param ) ) {
         folder = param;
      }

      param = decode( resource.getQueryValue( "fileName" ) );
      if ( J.notNull( param ) ) {
         fileName = param;
      }
   }

}
