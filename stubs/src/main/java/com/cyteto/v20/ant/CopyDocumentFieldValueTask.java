// Stand-in for the platform's installation build task com.cyteto.v20.ant.CopyDocumentFieldValueTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Copies the value of the field (attribute name) of the document into the same field of another
 * document (attribute to).
 */
public class CopyDocumentFieldValueTask extends DocumentTask {

   private String name;
   private String to;

   public void setName( String name ) {
      this.name = name;
   }

   public void setTo( String to ) {
      this.to = to;
   }

   @Override
   protected String changedDocument() {
      return to;
   }

   @Override
   protected void change( Document changed ) {
      changed.setValue( name, new Value( read( document ).getValue( name ) ) );
   }

}
