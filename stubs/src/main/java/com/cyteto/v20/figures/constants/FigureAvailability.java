// Stand-in for the platform's key figure framework (not in this repository): where a field's key
// figure is offered.
package com.cyteto.v20.figures.constants;

public enum FigureAvailability {

   NONE, VIEW, REPORT, ALL;

   /**
    * The availability of that name (any case).
    *
    * @throws ClassNotFoundException for an unknown name
    */
   public static FigureAvailability forName( String name ) throws ClassNotFoundException {
      if( name != null ) {
         for( FigureAvailability availability : values() ) {
            if( availability.name().equalsIgnoreCase( name.trim() ) ) {
               return availability;
            }
         }
      }
      throw new ClassNotFoundException( "No figure availability " + name );
   }
}
