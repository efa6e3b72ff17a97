package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "ExternalPrice".
 */
public class ExternalPriceColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public ExternalPriceColumn() {
      super( "ExternalPrice", 10 );
   }

}
