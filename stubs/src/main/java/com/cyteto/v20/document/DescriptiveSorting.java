// Stand-in for the platform's order by shown name com.cyteto.v20.document.DescriptiveSorting (the
// platform is not available here).
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

import java.util.Comparator;

/**
 * Orders documents by the name they are shown with, ignoring case.
 */
public class DescriptiveSorting extends Sorting {

   public DescriptiveSorting( Application application ) {
      super( application );
   }

   public Comparator<Document> getComparator( Application application ) {
      return new Comparator<Document>() {
         public int compare( Document a, Document b ) {
            return a.getDisplayName( false ).compareToIgnoreCase( b.getDisplayName( false ) );
         }
      };
   }

}
