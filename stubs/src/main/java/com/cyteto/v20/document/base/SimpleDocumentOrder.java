// Stand-in for the platform's document order com.cyteto.v20.document.base.SimpleDocumentOrder (the
// platform is not available here): documents sorted by fields one after the other. Holds only the
// members the project calls.
package com.cyteto.v20.document.base;

import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SimpleDocumentOrder implements Comparator<Document> {

   private final List<String> fields = new ArrayList<String>();
   private final List<Boolean> ascending = new ArrayList<Boolean>();

   /** Sorts next by the field, ascending or descending; the last flag is the platform's (kept out). */
   public void addField( String field, boolean ascending, boolean flag ) {
      fields.add( field );
      this.ascending.add( ascending );
   }

   public int compare( Document a, Document b ) {
      for( int i = 0; i < fields.size(); i++ ) {
         int order = a.getValue( fields.get( i ) ).compareTo( b.getValue( fields.get( i ) ) );
         if( order != 0 ) {
            return ascending.get( i ) ? order : -order;
         }
      }
      return 0;
   }

}
