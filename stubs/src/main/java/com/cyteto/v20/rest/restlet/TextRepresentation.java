// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): a plain text
// answer with its creation and modification time.
package com.cyteto.v20.rest.restlet;

import java.util.Date;

import org.restlet.data.MediaType;
import org.restlet.representation.StringRepresentation;

public class TextRepresentation extends StringRepresentation {

   private final Date created;
   private final Date modified;

   public TextRepresentation( String text, Date created, Date modified ) {
      super( text, MediaType.TEXT_PLAIN );
      this.created = created;
      this.modified = modified;
   }

   public Date getCreated() {
      return created;
   }

   public Date getModified() {
      return modified;
   }

}
