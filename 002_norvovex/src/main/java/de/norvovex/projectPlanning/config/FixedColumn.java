package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Fixed".
 */
public class FixedColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public FixedColumn() {
      super( "Fixed", 3 );
   }

}
