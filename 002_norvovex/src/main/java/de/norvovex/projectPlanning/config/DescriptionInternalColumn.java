package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "DescriptionInternal".
 */
public class DescriptionInternalColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public DescriptionInternalColumn() {
      super( "DescriptionInternal", 30 );
   }

}
