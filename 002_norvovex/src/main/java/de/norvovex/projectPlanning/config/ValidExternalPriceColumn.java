package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "ValidExternalPrice".
 */
public class ValidExternalPriceColumn extends SimpleFieldColumn {

   private static final long serialVersionUID = 1L;

   public ValidExternalPriceColumn() {
      // Ten em wide, with the field name as caption under "Document".
      super( "ValidExternalPrice", 10 );
   }

}
