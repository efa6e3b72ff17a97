// Stand-in for the platform's key figure framework (not in this repository): how old a cached key
// figure value may be: a number of hours, or a mode (current, as shown in a view or a report).
package com.cyteto.v20.figures;

import com.cyteto.v20.figures.constants.FigureAgeMode;

public class FigureAgeDefinition {

   private final double maxAgeHours;
   private final FigureAgeMode mode;

   public FigureAgeDefinition( double maxAgeHours ) {
      this.maxAgeHours = maxAgeHours;
      this.mode = null;
   }

   public FigureAgeDefinition( int maxAgeHours ) {
      this( (double)maxAgeHours );
   }

   public FigureAgeDefinition( FigureAgeMode mode ) {
      this.maxAgeHours = mode == FigureAgeMode.CURRENT ? 0.0 : Double.MAX_VALUE;
      this.mode = mode;
   }

   /** Whether a value computed at that time is young enough (never for an age of 0). */
   boolean accepts( java.util.Date computed ) {
      if( computed == null || maxAgeHours <= 0.0 ) {
         return false;
      }
      return ( System.currentTimeMillis() - computed.getTime() ) / 3600000.0 <= maxAgeHours;
   }
}
