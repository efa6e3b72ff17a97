package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "ProgressCalculation".
 */
public class ProgressCalculationColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public ProgressCalculationColumn() {
      super( "ProgressCalculation", 10 );
   }

}
