package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "InternalPrice".
 */
public class InternalPriceColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; earlier serialized configurations rely on this value.
    */
   private static final long serialVersionUID = 1L;

   public InternalPriceColumn() {
      super( "InternalPrice", 10 );
   }

}
