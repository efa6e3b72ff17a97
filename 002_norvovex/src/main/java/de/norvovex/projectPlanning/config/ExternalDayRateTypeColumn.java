package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "ExternalDayRateType".
 */
public class ExternalDayRateTypeColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public ExternalDayRateTypeColumn() {
      super( "ExternalDayRateType", 10 );
   }

}
