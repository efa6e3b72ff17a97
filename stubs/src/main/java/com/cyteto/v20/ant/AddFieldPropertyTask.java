// Stand-in for the platform's installation build task com.cyteto.v20.ant.AddFieldPropertyTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

/**
 * Gives the field (attribute field) of the document the property (attribute name) with the
 * value, unless the field has that property already.
 */
public class AddFieldPropertyTask extends DocumentTask {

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
      if( !changed.getFieldPropertyNames( field ).contains( name ) ) {
         changed.setProperty( field, name, value );
      }
   }

}
