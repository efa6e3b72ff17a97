// Stand-in for the platform's installation build task com.cyteto.v20.ant.RemoveFieldTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

/**
 * Removes the field (attribute name) and its properties from the document.
 */
public class RemoveFieldTask extends DocumentTask {

   private String name;

   public void setName( String name ) {
      this.name = name;
   }

   @Override
   protected void change( Document changed ) {
      changed.removeValue( name );
   }

}
