// Stand-in for the platform's installation build task com.cyteto.v20.ant.SetFieldPropertyTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

/**
 * Sets the property (attribute name) of the field (attribute field) of the document to the value.
 */
public class SetFieldPropertyTask extends DocumentTask {

   private String field;
   private String name;
   private String value;

   public void setField( String field ) {
      this.field = field;
   }

   public void setName( String name ) {
      this.name = name;
   }

   public void setValue( String value ) {
      this.value = value;
   }

   @Override
   protected void change( Document changed ) {
      changed.setProperty( field, name, value );
   }

}
