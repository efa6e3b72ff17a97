// Stand-in for the platform's document check com.cyteto.v20.document.DocumentValidator (the
// platform is not available here).
package com.cyteto.v20.document;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Checks a document against its type: every required field must hold a value.
 */
public class DocumentValidator {

   public DocumentValidator() {
   }

   /**
    * The fields found missing (level 2), or null when the document is valid or its type unknown.
    */
   public DocumentValidity validate( Document document ) {
      DocumentTemplate template = document.getTemplate();
      if( template == null ) {
         return null;
      }
      DocumentValidity validity = null;
      for( int i = 0; i < template.size(); i++ ) {
         String name = template.getName( i );
         DocumentField field = template.getField( name );
         if( field.isRequired() && !document.hasValue( name ) ) {
            if( validity == null ) {
               validity = new DocumentValidity( document, (byte) 0, null );
            }
            validity.invalidateField( name, (byte) 2, new LocalizedString( "Error", "$0 must not be empty", name ) );
         }
      }
      return validity;
   }

}
