// Stand-in for the platform's installation build task com.cyteto.v20.ant.UpdateCollectionsTask (the platform's
// installation build is not available here).
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Brings the collection fields of the document up to date with those of another document
 * (attribute from): each collection field of that document is added where missing and gets the
 * entries it lacks.
 */
public class UpdateCollectionsTask extends DocumentTask {

   private String from;

   public void setFrom( String from ) {
      this.from = from;
   }

   @Override
   protected void change( Document changed ) {
      Document source = read( from );
      for( Object name : source.getFieldNames() ) {
         String field = (String) name;
         if( source.getType( field ) == Value.TYPE_COLLECTION ) {
            if( !changed.has( field ) ) {
               changed.setValue( field, new Value( Value.TYPE_COLLECTION ) );
            }
            for( Value entry : source.getValue( field ).collectionValue() ) {
               if( !changed.getValue( field ).collectionValue().contains( entry ) ) {
                  changed.getValue( field ).collectionValue().add( entry );
               }
            }
         }
      }
   }

}
