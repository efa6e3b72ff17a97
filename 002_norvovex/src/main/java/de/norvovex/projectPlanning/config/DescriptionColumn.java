package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Description".
 */
public class DescriptionColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public DescriptionColumn() {
      super( "Description", 30 );
   }

}
