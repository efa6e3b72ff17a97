// Stand-in for the platform's installation build task com.cyteto.v20.ant.AddCollectionEntryTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Adds the text value as an entry to the collection field (attribute name) of the document,
 * unless the collection holds it already.
 */
public class AddCollectionEntryTask extends DocumentTask {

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
      if( !changed.has( name ) ) {
         changed.setValue( name, new Value( Value.TYPE_COLLECTION ) );
      }
      if( !changed.getValue( name ).collectionValue().contains( new Value( value ) ) ) {
         changed.getValue( name ).collectionValue().add( new Value( value ) );
      }
   }

}
