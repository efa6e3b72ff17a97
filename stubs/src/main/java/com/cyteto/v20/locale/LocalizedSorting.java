// Stand-in for the platform's sorting by captions com.cyteto.v20.locale.LocalizedSorting (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.locale;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;

import java.util.Comparator;

/**
 * Orders values by their captions in a caption category.
 */
public class LocalizedSorting {

   private final String category;

   public LocalizedSorting( Application application, String category ) {
      this.category = category;
   }

   public Comparator<Value> getComparator( final Application application ) {
      return new Comparator<Value>() {
         public int compare( Value a, Value b ) {
            return caption( a ).compareToIgnoreCase( caption( b ) );
         }

         private String caption( Value value ) {
            String key = value.stringValue() == null ? "" : value.stringValue();
            return category == null ? key : application.getCaption( category, key );
         }
      };
   }

}
