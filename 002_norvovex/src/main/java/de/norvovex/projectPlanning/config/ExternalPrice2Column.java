package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "ExternalPrice2".
 */
public class ExternalPrice2Column extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public ExternalPrice2Column() {
      super( "ExternalPrice2", 10 );
   }

}
