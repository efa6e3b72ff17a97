// Stand-in for the platform's com.cyteto.v20.templating.velocity.VelocityDocumentAdapter (the
// platform is not available here): hands a document to a Velocity template, $document.Field reads
// the field's value as text.
package com.cyteto.v20.templating.velocity;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class VelocityDocumentAdapter {

   private final Document document;

   public VelocityDocumentAdapter( Document document ) {
      this.document = document;
   }

   /** The field's value as text, as Velocity reads $document.Field; null when the document has no such value. */
   public Object get( String field ) {
      if( document == null || !document.hasValue( field ) ) {
         return null;
      }
      Value value = document.getValue( field );
      return value == null || value.isNull() ? null : value.stringValue();
   }

}
