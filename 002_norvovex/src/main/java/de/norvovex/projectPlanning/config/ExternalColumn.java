package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "External".
 */
public class ExternalColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public ExternalColumn() {
      super( "External", 3 );
   }

}
