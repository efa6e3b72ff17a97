// Stand-in for the platform's installation build task com.cyteto.v20.ant.MoveFieldTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

/**
 * Moves the field (attribute name) of the document so that it follows the field after.
 */
public class MoveFieldTask extends DocumentTask {

   private String name;
   private String after;

   public void setName( String name ) {
      this.name = name;
   }

   public void setAfter( String after ) {
      this.after = after;
   }

   @Override
   protected void change( Document changed ) {
      changed.moveField( name, after );
   }

}
