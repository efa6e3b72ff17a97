// Stand-in for the platform's installation build task com.cyteto.v20.ant.AddFieldTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.TemplateValues;

/**
 * Adds a field (attribute name) of a type (attribute type, a type name as in a document type
 * definition: STRING, DOUBLE, DATETIME ...; STRING by default) to the document, with an empty
 * value and the field property Type; nothing when the document has the field.
 */
public class AddFieldTask extends DocumentTask {

   private String name;
   private String type = "STRING";

   public void setName( String name ) {
      this.name = name;
   }

   public void setType( String type ) {
      this.type = type;
   }

   @Override
   protected void change( Document changed ) {
      if( !changed.has( name ) ) {
         changed.setValue( name, new Value( TemplateValues.type( type ) ) );
         changed.setProperty( name, "Type", type );
      }
   }

}
