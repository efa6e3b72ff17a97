package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "HourlyPriceBonus".
 */
public class HourlyPriceBonusColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public HourlyPriceBonusColumn() {
      super( "HourlyPriceBonus", 10 );
   }

}
