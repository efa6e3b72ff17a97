package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Project".
 */
public class ProjectColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public ProjectColumn() {
      super( "Project", 20 );
   }

}
