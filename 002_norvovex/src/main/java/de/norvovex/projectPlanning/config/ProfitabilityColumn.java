package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "Profitability".
 */
public class ProfitabilityColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public ProfitabilityColumn() {
      super( "Profitability", 8 );
   }

}
