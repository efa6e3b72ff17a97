package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Probability".
 */
public class ProbabilityColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public ProbabilityColumn() {
      super( "Probability", 5 );
   }

}
