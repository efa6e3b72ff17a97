// Stand-in for the platform's installation build task com.cyteto.v20.ant.SetFieldValueTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Sets the field (attribute name) of the document to the value (text read as the field's type).
 */
public class SetFieldValueTask extends DocumentTask {

   private String name;
   private String value;

   public void setName( String name ) {
      this.name = name;
   }

   public void setValue( String value ) {
      this.value = value;
   }

   @Override
   protected void change( Document changed ) {
      changed.setValue( name, new Value( value, changed.has( name ) ? changed.getType( name ) : Value.TYPE_STRING ) );
   }

}
