package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "ExternalDayRate".
 */
public class ExternalDayRateColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public ExternalDayRateColumn() {
      super( "ExternalDayRate", 10 );
   }

}
