package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Occupation".
 */
public class OccupationColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public OccupationColumn() {
      super( "Occupation", 20 );
   }

}
