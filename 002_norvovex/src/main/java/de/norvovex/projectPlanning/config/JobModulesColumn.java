package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "JobModules".
 */
public class JobModulesColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public JobModulesColumn() {
      super( "JobModules", 20 );
   }

}
