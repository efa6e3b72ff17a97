package de.norvovex.projectPlanning.config;

import de.norvovex.pmkernel.Entity;

/**
 * The planning column of the field "HasProjectPlannings".
 */
public class HasProjectPlannings extends SimpleFieldColumn {

   private static final long serialVersionUID = 1L;

   public HasProjectPlannings() {
      super( "HasProjectPlannings", 3 );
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
