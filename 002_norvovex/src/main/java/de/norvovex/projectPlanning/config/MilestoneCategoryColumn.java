package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "MilestoneCategory".
 */
public class MilestoneCategoryColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public MilestoneCategoryColumn() {
      super( "MilestoneCategory", 10 );
   }

}
