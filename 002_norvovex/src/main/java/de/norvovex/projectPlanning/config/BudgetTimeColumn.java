package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "BudgetTime".
 */
public class BudgetTimeColumn extends SimpleFieldColumn {

   private static final long serialVersionUID = 1L;

   public BudgetTimeColumn() {
      super( "BudgetTime", 8 );
   }

   /**
    * Overridden to true, as in the other time-field columns here.
    */
   @Override
   public boolean isTimeColumn() {
      return true;
   }

}
