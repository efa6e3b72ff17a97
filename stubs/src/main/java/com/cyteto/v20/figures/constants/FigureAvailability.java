// Stand-in for the platform's key figure framework (not in this repository): where a field's key
// figure is offered.
package com.cyteto.v20.figures.constants;

public enum FigureAvailability {

   NONE, VIEW, REPORT, ALL;

   /** The availability of that name (any case); null for an unknown name. */
   public static FigureAvailability forName( String name ) {
      if( name != null ) {
         for( FigureAvailability availability : values() ) {
            if( availability.name().equalsIgnoreCase( name.trim() ) ) {
               return availability;
            }
         }
      }
      return null;
   }
}
