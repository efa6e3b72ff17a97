package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "CalculatedTime".
 */
public class CalculatedTimeColumn extends SimpleFieldColumn {

   private static final long serialVersionUID = 1L;

   public CalculatedTimeColumn() {
      super( "CalculatedTime", 8 );
   }

   /**
    * Overridden to true, as in the other time-field columns here.
    */
   @Override
   public boolean isTimeColumn() {
      return true;
   }

}
