// Stand-in for the platform's installation build task com.cyteto.v20.ant.CopyDocumentFieldValuesTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Copies the values of all fields of the document, but its key, into the same fields of another
 * document (attribute to).
 */
public class CopyDocumentFieldValuesTask extends DocumentTask {

   private String to;

   public void setTo( String to ) {
      this.to = to;
   }

   @Override
   protected String changedDocument() {
      return to;
   }

   @Override
   protected void change( Document changed ) {
      Document source = read( document );
      for( Object name : source.getFieldNames() ) {
         if( !name.equals( source.getType() ) ) {
            changed.setValue( (String) name, new Value( source.getValue( (String) name ) ) );
         }
      }
   }

}
