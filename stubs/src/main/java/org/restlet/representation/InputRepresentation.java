// Stand-in for Restlet (org.restlet, not served by any registry here): a body read once from a
// stream, e.g. the body of an HTTP request.
package org.restlet.representation;

import java.io.InputStream;

import org.restlet.data.MediaType;

public class InputRepresentation extends Representation {

   private final InputStream stream;

   public InputRepresentation( InputStream stream, MediaType mediaType ) {
      super( mediaType );
      this.stream = stream;
   }

   @Override
   public InputStream getStream() {
      return stream;
   }

}
