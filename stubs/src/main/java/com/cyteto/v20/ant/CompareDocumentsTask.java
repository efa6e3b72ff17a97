// Stand-in for the platform's installation build task com.cyteto.v20.ant.CompareDocumentsTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

/**
 * Compares the document with another (attribute with): logs each field or property in which they
 * differ and sets the property (attribute property) to true when they are the same, else false.
 */
public class CompareDocumentsTask extends DocumentTask {

   private String with;
   private String property;

   public void setWith( String with ) {
      this.with = with;
   }

   public void setProperty( String property ) {
      this.property = property;
   }

   @Override
   public void execute() {
      Document one = read( document );
      Document other = read( with );
      boolean same = one.getFieldNames().equals( other.getFieldNames() );
      if( !same ) {
         log( "Fields differ: " + one.getFieldNames() + " / " + other.getFieldNames() );
      }
      for( Object name : one.getFieldNames() ) {
         String field = (String) name;
         if( other.has( field ) && !one.getValue( field ).equals( other.getValue( field ) ) ) {
            log( "Value of " + field + " differs: " + one.getValue( field ) + " / " + other.getValue( field ) );
            same = false;
         }
      }
      if( !one.getProperties().equals( other.getProperties() ) ) {
         log( "Properties differ: " + one.getProperties() + " / " + other.getProperties() );
         same = false;
      }
      getProject().setNewProperty( property, String.valueOf( same ) );
   }

   /** Changes nothing: the documents are only read. */
   @Override
   protected void change( Document changed ) {
   }

}
