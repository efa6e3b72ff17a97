// Stand-in for the Restlet extension org.restlet.ext.fileupload (Restlet is not served by any
// registry here): parses a multipart/form-data request body with commons-fileupload.
package org.restlet.ext.fileupload;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.restlet.Request;
import org.restlet.representation.Representation;

/**
 * Parses with a fixed UTF-8 character encoding and a content length of -1 (unknown), whereas
 * Restlet's own request context reports the entity's character set and size.
 */
public class RestletFileUpload extends FileUpload {

   public RestletFileUpload( FileItemFactory factory ) {
      super( factory );
   }

   public List<FileItem> parseRequest( Request request ) throws FileUploadException {
      final Representation entity = request.getEntity();
      return parseRequest( new RequestContext() {

         @Override
         public String getCharacterEncoding() {
            return "UTF-8";
         }

         @Override
         public String getContentType() {
            return entity == null ? null : String.valueOf( entity.getMediaType() );
         }

         @Override
         @Deprecated
         public int getContentLength() {
            return -1;
         }

         @Override
         public InputStream getInputStream() throws IOException {
            return entity.getStream();
         }
      } );
   }

}
