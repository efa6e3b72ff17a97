// Stand-in for the platform's installation build task com.cyteto.v20.ant.RemoveFieldPropertyTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

/**
 * Removes the property (attribute name) of the field (attribute field) of the document.
 */
public class RemoveFieldPropertyTask extends DocumentTask {

   private String field;
   private String name;

   public void setField( String field ) {
      this.field = field;
   }

   public void setName( String name ) {
      this.name = name;
   }

   @Override
   protected void change( Document changed ) {
      changed.removeProperty( changed.getIndex( field ), name );
   }

}
