// Stand-in for the platform's installation build task com.cyteto.v20.ant.RemoveCollectionEntryTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Removes the entries equal to the text value from the collection field (attribute name) of the
 * document.
 */
public class RemoveCollectionEntryTask extends DocumentTask {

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
      while( changed.getValue( name ).collectionValue().remove( new Value( value ) ) ) {
         ;
      }
   }

}
