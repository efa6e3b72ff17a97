package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "ResourceItem".
 */
public class ResourceColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public ResourceColumn() {
      super( "ResourceItem", 20 );
   }

}
