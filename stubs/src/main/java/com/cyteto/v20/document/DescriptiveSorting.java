// Stand-in for the platform's order by shown name com.cyteto.v20.document.DescriptiveSorting (the
// platform is not available here).
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

import java.util.Comparator;

/**
 * Orders documents by the name they are shown with, ignoring case.
 */
public class DescriptiveSorting extends Sorting implements Comparator<Value> {

   private final Application application;

   /** Orders by the shown text without an application: a link by its own text. */
   public DescriptiveSorting() {
      this( null );
   }

   public DescriptiveSorting( Application application ) {
      super( application );
      this.application = application;
   }

   /**
    * Orders values by their shown text: a link by the shown name of its document, ignoring case.
    */
   public int compare( Value a, Value b ) {
      return text( a ).compareToIgnoreCase( text( b ) );
   }

   private String text( Value value ) {
      if( value == null || value.isNull() ) {
         return "";
      }
      DocumentLink link = value.documentLinkValue();
      return link != null && application != null ? application.getCaption( link ) : value.toString();
   }

   public Comparator<Document> getComparator( Application application ) {
      return new Comparator<Document>() {
         public int compare( Document a, Document b ) {
            return a.getDisplayName( false ).compareToIgnoreCase( b.getDisplayName( false ) );
         }
      };
   }

}
