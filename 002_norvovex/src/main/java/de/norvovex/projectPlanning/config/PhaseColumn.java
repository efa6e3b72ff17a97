package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Phase".
 */
public class PhaseColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public PhaseColumn() {
      super( "Phase", 10 );
   }

}
