// Stand-in for the platform's installation build task com.cyteto.v20.ant.AddDocumentPropertyTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

/**
 * Gives the document the property (attribute name) with the value, unless it has that property
 * already.
 */
public class AddDocumentPropertyTask extends DocumentTask {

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
      if( changed.getProperty( name ) == null ) {
         changed.setProperty( name, value );
      }
   }

}
