// Stand-in for the platform's chart framework (not in this repository): the input filter of a
// chart: conditions per document type that the chart's source documents must meet.
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Filter {

   protected Application application;
   private final Map<String, List<FilterElement>> elements = new LinkedHashMap<>();

   public Filter( Application application ) {
      this.application = application;
   }

   /** Adds a condition for documents of the type; all conditions of a type must hold. */
   public void addFilter( String documentType, FilterElement element ) {
      elements.computeIfAbsent( documentType, k -> new ArrayList<>() ).add( element );
   }

   /** Whether the document meets every condition given for its type. */
   public boolean accepts( Document document, Document parameters ) {
      List<FilterElement> list = elements.get( document.getType() );
      if( list != null ) {
         for( FilterElement element : list ) {
            if( !element.accepts( document, parameters ) ) {
               return false;
            }
         }
      }
      return true;
   }
}
