// Stand-in for the platform's installation build task com.cyteto.v20.ant.RemoveDocumentPropertyTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

/**
 * Removes the property (attribute name) of the document.
 */
public class RemoveDocumentPropertyTask extends DocumentTask {

   private String name;

   public void setName( String name ) {
      this.name = name;
   }

   @Override
   protected void change( Document changed ) {
      changed.removeProperty( name );
   }

}
