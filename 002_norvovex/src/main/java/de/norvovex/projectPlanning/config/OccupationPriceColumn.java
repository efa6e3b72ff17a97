package de.norvovex.projectPlanning.config;

import de.norvovex.pmkernel.Entity;

/**
 * The planning column of the field "OccupationPrice".
 */
public class OccupationPriceColumn extends SimpleFieldColumn {

   private static final long serialVersionUID = 1L;

   public OccupationPriceColumn() {
      super( "OccupationPrice", 10 );
   }

   /**
    * The value is calculated, it cannot be entered.
    */
   @Override
   public boolean isReadOnly( Entity element, boolean rowEdit ) {
      // Both arguments are ignored: the column is read-only in every row, in row edit too.
      return true;
   }

}
