// Stand-in for the platform's field of a document com.cyteto.v20.document.template.impl.DocumentBasedField
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.template.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;

/**
 * The definition of a field of the document: its template's field with the properties the
 * document sets for it.
 */
public class DocumentBasedField extends SimpleDocumentField {

   public DocumentBasedField( Document document, String name ) {
      super( field( document, name ) );
      for( Object property : document.getFieldPropertyNames( name ) ) {
         Value value = document.getProperty( name, (String) property );
         if( value != null ) {
            setProperty( (String) property, value.stringValue() );
         }
      }
   }

   private static DocumentField field( Document document, String name ) {
      DocumentField field = document.getField( name );
      return field != null ? field : new SimpleDocumentField( name, document.getValue( name ).getType() );
   }

}
