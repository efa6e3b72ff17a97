// Stand-in for Restlet (org.restlet, not served by any registry here): a text body, sent as
// UTF-8.
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

public class StringRepresentation extends Representation {

   private final String text;

   public StringRepresentation( CharSequence text, MediaType mediaType ) {
      super( mediaType );
      this.text = text == null ? "" : text.toString();
   }

   @Override
   public InputStream getStream() throws IOException {
      return new ByteArrayInputStream( text.getBytes( "UTF-8" ) );
   }

   @Override
   public String getText() {
      return text;
   }

}
